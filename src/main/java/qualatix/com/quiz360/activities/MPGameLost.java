/*
 * Shows the loss screen after a multiplayer match, reading the finished match from the static
 * ApplicationData.lastGame and closing at once when it is null. onCreate binds the views, fills in
 * the opponent name, round wins and both avatars, adds a one-shot layout listener that positions
 * the score labels, builds the round list and then calls showScore. showScore reads the stored
 * level and score and, after a delay, runs animateProgress, whose end listener fades in the play
 * button. The isRecreated flag comes from the saved state or the intent and stops the sound, the
 * ad and the button fade from running again after a recreation.
 */
package qualatix.com.quiz360.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;

import app.quiz.adapters.RoundStatusAdapter;

import app.game.PreferenceHelper;
import app.game.LevelThresholds;

import java.util.Locale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.utils.Utils;

public class MPGameLost extends Activity {
    RecyclerView.LayoutManager layoutManager;
    RecyclerView gameStatusRecyclerView;
    RoundStatusAdapter adapter;
    ApplicationData app;
    ImageView winnerImage, loserImage;
    TextView userScoreText, opScoreText, opNameText, finalScoreText, headerText, headerMessage;
    TextView progressLabel, levelNumberText, earnedPointsText;
    PreferenceHelper preferences;
    int userScorePoints, userLevel;
    /**
     * Set once the first onResume has run or the activity is restored; it decides whether the play
     * button starts hidden and whether the sound and ad run.
     */
    boolean isRecreated;

    Button playButton;
    ImageButton closeButton;
    RoundCornerProgressBar progressBar;

    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpgame_lost);

        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#e94f4f"));

        // When no match is stored the screen finishes, and the rest of onCreate is skipped, so the
        // views and preferences fields stay unset.
        if (ApplicationData.lastGame == null) {
            this.finish();

        } else {
            preferences = new PreferenceHelper(this);
            Utils.applyLanguage(this, preferences);
            app = (ApplicationData) MPGameLost.this.getApplication();

            analytics = FirebaseAnalytics.getInstance(this);
            if (savedInstanceState != null) {
                isRecreated = savedInstanceState.getBoolean("isRecreated");
            }
            // Either source is enough to count as recreated: a true value in the saved bundle or a
            // true "isRecreated" intent extra.
            isRecreated = isRecreated || getIntent().getBooleanExtra("isRecreated", false);
            earnedPointsText = (TextView) findViewById(R.id.earnedPoints);
            progressLabel = (TextView) findViewById(R.id.progressLabel);
            progressBar = (RoundCornerProgressBar) findViewById(R.id.progress_bar);
            closeButton = (ImageButton) findViewById(R.id.closeScreen);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MPGameLost.this.finish();
                }
            });

            playButton = (Button) findViewById(R.id.playButton);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(MPGameLost.this, MPGamePlayActivity.class);
                        intent.putExtra("isNewFriendGame", true);
                        intent.putExtra("opName", ApplicationData.lastGame.getOpDisplayName());
                        intent.putExtra("opId", ApplicationData.lastGame.getOpID());


                        // The rematch maps the finished game's type: 1 becomes 3 and 2 becomes 4,
                        // so a type-2 game starts a new game with gameType 4; any other type is
                        // passed on unchanged.
                        if (ApplicationData.lastGame.getGameType() == 1) {
                            intent.putExtra("gameType", 3);
                        } else if (ApplicationData.lastGame.getGameType() == 2) {
                            intent.putExtra("gameType", 4);

                        } else {
                            intent.putExtra("gameType", ApplicationData.lastGame.getGameType());


                        }

                        intent.putExtra("opImageUrl", ApplicationData.lastGame.getOpImageUrl());
                        intent.putExtra("opCountry", ApplicationData.lastGame.getOpCountryName());

                        startActivity(intent);
                        MPGameLost.this.overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);
                        MPGameLost.this.finish();
                    } catch (Exception ex) {
                        // Any failure while building or starting the rematch intent is sent to
                        // Crashlytics, and the screen still closes.
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        MPGameLost.this.finish();
                    }
                }
            });

            finalScoreText = (TextView) findViewById(R.id.finalScoreTv);

            // On a first showing the button starts invisible so the end of the progress animation
            // can fade it in; after a recreation it stays visible and that fade is skipped.
            if (!isRecreated) playButton.setAlpha(0f);


            opScoreText = (TextView) findViewById(R.id.opScore);
            userScoreText = (TextView) findViewById(R.id.userScore);
            levelNumberText = (TextView) findViewById(R.id.levelNumberTextView);
            headerMessage = (TextView) findViewById(R.id.headerMessage);
            headerText = (TextView) findViewById(R.id.headerText);
            winnerImage = (ImageView) findViewById(R.id.userWinnerImage);
            loserImage = (ImageView) findViewById(R.id.userLoserImage);
            opNameText = (TextView) findViewById(R.id.opNameTv);
            // The opponent name is shortened by Utils.shortenName with a limit of 13 before
            // display.
            opNameText.setText(Utils.shortenName(ApplicationData.lastGame.getOpDisplayName(), 13));


            opScoreText.setText(ApplicationData.lastGame.getOpRoundWins() + "");
            userScoreText.setText(ApplicationData.lastGame.getUserRoundWins() + "");

            // winnerImage gets the opponent's avatar URL and loserImage the user's photo from
            // preferences.
            Utils.loadAvatar(winnerImage, ApplicationData.lastGame.getOpImageUrl(), this);
            Utils.loadAvatarImage(loserImage, preferences.getString("user_photo"), this);

            headerText.setText(getString(R.string.you_lost));

            finalScoreText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so the margins are set only once; changing
                    // layout params brings further layout passes, which would otherwise run this
                    // again.
                    removeLayoutListener(finalScoreText, this);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) finalScoreText.getLayoutParams();

                    // The bottom margin is the height divided by 1.5 and rounded up, so a 30 px
                    // tall label gets a 20 px margin.
                    int halfFinalScoreTextHeight = (int) Math.ceil(finalScoreText.getHeight() / 1.5);
                    params.bottomMargin = halfFinalScoreTextHeight;

                    // Move the earned points label so it overlaps the bottom of the user score
                    int midOfEarnedPoints = (int) Math.ceil(earnedPointsText.getHeight() / 2);
                    // The target top is the user score's bottom minus half the earned-points
                    // height; the division is on ints, so a 25 px label gives 12. With the score
                    // at y=100, 40 px tall, and a 24 px label, the target is 128.
                    int bottomOfUserScore = (int) (userScoreText.getY() + userScoreText.getHeight() - midOfEarnedPoints);
                    // The offset from the label's current y to that target becomes its top margin,
                    // replacing whatever top margin it had.
                    int distance = bottomOfUserScore - (int) earnedPointsText.getY();

                    ((ViewGroup.MarginLayoutParams) earnedPointsText.getLayoutParams()).topMargin = distance;
                }
            });

            setupGameStatusList();


            showScore();
        }
    }

    /**
     * Builds the round list from the stored match, passing null when there is no round list; any
     * exception from the adapter is recorded and leaves adapter null.
     */
    private void setupGameStatusList() {
        try {
            if (ApplicationData.lastGame != null && ApplicationData.lastGame.getGameRoundDataList() != null)
                adapter = new RoundStatusAdapter(MPGameLost.this, ApplicationData.lastGame.getGameRoundDataList(), 3);
            else {
                adapter = new RoundStatusAdapter(MPGameLost.this, null, 3);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        // With no adapter the recycler view is never looked up or configured.
        if (adapter != null) {
            gameStatusRecyclerView = (RecyclerView) findViewById(R.id.gameStatusRecyclerView);
            gameStatusRecyclerView.setAdapter(adapter);

            layoutManager = new LinearLayoutManager(MPGameLost.this);

            gameStatusRecyclerView.setLayoutManager(layoutManager);
            // Scrolls to the last item so the latest round is the one in view.
            gameStatusRecyclerView.scrollToPosition(gameStatusRecyclerView.getAdapter().getItemCount() - 1);
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only on the first resume: it sets the flag so later resumes skip this block, plays
        // sound 4 and after 600 ms lets ApplicationData decide whether an ad is due.
        if (!isRecreated) {
            isRecreated = true;
            ApplicationData.playSound(4, this);
            final Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ApplicationData.showAdIfDue(MPGameLost.this);
                }
            }, 600L);
        }
        IronSource.onResume(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Always stores true, so a restored instance skips the hidden button, the sound and the
        // ad.
        outState.putBoolean("isRecreated", true);
        super.onSaveInstanceState(outState);
    }

    private void animateProgress(int maxValue, int finalValue) {

        // The duration comes from the score: 730 points gives round(7.3) = 7, so 700 ms, and any
        // result of 15 or more is capped at 1500 ms.
        int secondsToFinish = Math.round(finalValue / 100.0F);
        int totalValue = maxValue;

        // The bar target is a percentage of the threshold: 730 of 1000 gives round(73.0) = 73.
        int value = Math.round(finalValue * 100.0F / totalValue);


        ObjectAnimator animator = ObjectAnimator.ofFloat(progressBar, "progress", value);

        if (secondsToFinish < 15) {
            animator.setDuration((long) secondsToFinish * 100);
        } else {
            animator.setDuration(1500);
        }

        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();

        // The listener is added after start(), which still works because the animation runs on
        // later frames.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only a button still near invisible, as on a first showing, is faded in over 500
                // ms.
                if (playButton.getAlpha() < 0.5) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(playButton, "alpha", 0, 1);
                    animator.setDuration(500);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();
                }
            }
        });
    }

    private void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }


    /**
     * Reads "lang" from preferences and also makes it the process default locale; above API 24 it
     * returns a new configured context, otherwise it changes the given context's resources in
     * place and returns the same context.
     */
    private Context applyLocale(final Context context) {
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        String lang = preferenceHelper.getString("lang");
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        if (Build.VERSION.SDK_INT > 24) {
            return createLocaleContext(context, myLocale);
        } else {
            return updateLocaleLegacy(context, myLocale);
        }
    }

    private void showScore() {
        try {
            // If the level table is not loaded, the level, label and bar are left as they are.
            if (LevelThresholds.levels != null) {

                userLevel = preferences.getInt("user_level");
                updateLevelText(userLevel);
                userScorePoints = preferences.getInt("user_score");
                int currentNext = userLevel + 1;
                // The threshold is the entry for the next level: a user at level 4 with 730 points
                // reads entry 5, for example 1000, and the label reads "730 / 1000". A failure
                // here, such as a missing entry, is caught below and recorded.
                final int threshold = LevelThresholds.levels.get(currentNext);
                progressLabel.setText(userScorePoints + " / " + threshold);
                final Handler handler = new Handler();
                // The bar starts filling 800 ms after the screen is built.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateProgress(threshold, userScorePoints);
                    }
                }, 800);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private Context createLocaleContext(Context context, Locale locale) {
        // Works on a copy of the current configuration, so the context's own resources are left
        // untouched.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private Context updateLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // The older path writes the locale into the resources' own Configuration object and pushes
        // it back with updateConfiguration.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    private void updateLevelText(int level) {
        // Shows the field userLevel, not the parameter; showScore assigns the field before calling
        // this, so both hold the same value.
        levelNumberText.setText(String.valueOf(userLevel));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied before onCreate, using preferences read through the incoming base
        // context, and ViewPump wraps the result.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(applyLocale(newBase)));
    }
}
