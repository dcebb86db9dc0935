/*
 * Shows the multiplayer winner screen for the game held in ApplicationData.lastGame, adds 300
 * points to the stored user score once, and plays a timed reveal. After first layout it starts the
 * star spin, crown bounce and particles; after resume it runs a 0-to-300 counter, then a level
 * progress bar, then an optional level-up dialog, an ad check and the fade-in of the rematch
 * button. A recreated flag, restored from saved state or the intent, makes a rebuilt screen skip
 * the award and the intro and go straight to the progress bar. The share button snapshots the
 * scroll view to a cached JPEG and offers it through a chooser.
 */
package qualatix.com.quiz360.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;

import app.animation.BounceInterpolator;
import com.plattysoft.leonids.ParticleSystem;
import app.game.LevelThresholds;
import app.game.PreferenceHelper;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import app.quiz.adapters.RoundStatusAdapter;
import app.quiz.question.LevelUpPopupFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.utils.Utils;

public class MPGameWinner extends AppCompatActivity {


    TextView headerText;

    ImageView winnerImage;
    TextView headerMessage;
    ImageView loserImage;
    ConstraintLayout endLayout;
    ImageView starsImage;
    TextView opScore, userScore, opNameLabel, finalScoreLabel;

    TextView nextLevelLabel, levelNumberLabel, earnedPointsLabel;
    com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar progressBar;
    TextView progressLabel;
    Button playButton;
    ImageButton closeButton;
    RecyclerView statusRecyclerView;
    RoundStatusAdapter statusAdapter;
    RecyclerView.LayoutManager layoutManager;
    /**
     * oldLevel and userLevel are compared to decide on the level-up dialog; currentScore is the
     * score shown and animated, and levelGoal is handed to that dialog.
     */
    int oldLevel, userLevel, currentScore, levelGoal, originalScore;
    FrameLayout userImageLayout;

    private FirebaseAnalytics App;
    ObjectAnimator rotationAnimator;
    ScrollView scrollView;
    PreferenceHelper prefs;
    ImageButton shareButton;
    /**
     * True when this screen was already shown once; it stops a second 300-point award and the
     * intro animations.
     */
    boolean recreated;
    ImageView crownImage;
    /**
     * Guards onResume so the score counter starts at most once per instance, even when the screen
     * is resumed again after the share chooser.
     */
    boolean scoreAnimationStarted = false;



    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_mpgame_winner);
        final boolean isWinner = getIntent().getBooleanExtra("isWinner",false);
        if (bundle != null) {
            recreated = bundle.getBoolean("isRecreated");
        }
        // Either source is enough: saved state after a configuration change, or an extra from the
        // caller.
        recreated = recreated || getIntent().getBooleanExtra("isRecreated",false);

        getSupportActionBar().hide(); // Hide the action bar

        int currentapiVersion = Build.VERSION.SDK_INT;

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#42b5a4"));
        // Every later step dereferences lastGame, so the screen closes before any view setup when
        // there is no game to show.
        if (ApplicationData.lastGame == null) {
            finish();
            return;
        }
        prefs = new PreferenceHelper(this);
        Utils.applyLanguage(this, prefs);
        App = FirebaseAnalytics.getInstance(this);

        endLayout = findViewById(R.id.game_end_lo);
        progressLabel = findViewById(R.id.progressLabel);



        progressBar = findViewById(R.id.progress_bar);
        earnedPointsLabel = findViewById(R.id.earnedPoints);
        userImageLayout = findViewById(R.id.userImageLo);
        scrollView = findViewById(R.id.scrollView);
        crownImage = findViewById(R.id.crown);
        starsImage = findViewById(R.id.stars);

        nextLevelLabel = findViewById(R.id.nextLevelLabel);
        closeButton = findViewById(R.id.closeScreen);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApplicationData.lastGame != null) {
                    Intent rematchIntent = new Intent(MPGameWinner.this, MPGamePlayActivity.class);
                    rematchIntent.putExtra("isNewFriendGame", true);
                    rematchIntent.putExtra("opName", ApplicationData.lastGame.getOpDisplayName());
                    rematchIntent.putExtra("opId", ApplicationData.lastGame.getOpID());
                    // Rematch game types are remapped: 1 becomes 3, 2 becomes 4, any other type is
                    // passed on unchanged.
                    if (ApplicationData.lastGame.getGameType() == 1) {
                        rematchIntent.putExtra("gameType",3);
                    } else if (ApplicationData.lastGame.getGameType() == 2) {
                        rematchIntent.putExtra("gameType",4);
                    } else {
                        rematchIntent.putExtra("gameType",ApplicationData.lastGame.getGameType());
                    }
                    rematchIntent.putExtra("opImageUrl", ApplicationData.lastGame.getOpImageUrl());
                    rematchIntent.putExtra("opCountry", ApplicationData.lastGame.getOpCountryName());

                    startActivity(rematchIntent);

                    overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);
                    finish();
                } else {
                    finish();
                }
            }
        });
        finalScoreLabel = findViewById(R.id.finalScoreTv);

        // The button stays transparent until the progress animation ends and fades it in; a
        // recreated screen plays no intro, so it is not hidden first.
        if (!recreated) playButton.setAlpha(0);


        opScore = findViewById(R.id.opScore);
        userScore = findViewById(R.id.userScore);
        levelNumberLabel = findViewById(R.id.levelNumberTextView);
        headerMessage = findViewById(R.id.headerMessage);
        headerText = findViewById(R.id.headerText);
        winnerImage = findViewById(R.id.userWinnerImage);
        loserImage = findViewById(R.id.userLoserImage);
        opNameLabel = findViewById(R.id.opNameTv);
        opNameLabel.setText(Utils.shortenName(ApplicationData.lastGame.getOpDisplayName(),13));


        shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureView(scrollView);
            }
        });
        Utils.loadAvatar(loserImage, ApplicationData.lastGame.getOpImageUrl(), this);
        Utils.loadAvatarImage(winnerImage,prefs.getString("user_photo"),this);

            headerText.setText(getString(R.string.you_won));
            opScore.setText("" + ApplicationData.lastGame.getOpRoundWins());
            userScore.setText("" + ApplicationData.lastGame.getUserRoundWins());
            // Example: a stored 1200 becomes 1500 on the first showing; a recreated screen reads
            // the already saved 1500 and keeps it, so points are not added twice.
            originalScore = prefs.getInt("user_score");
            if (!recreated) {
                currentScore = originalScore + 300;
            } else {
                currentScore = originalScore;
            }
            // This level is computed before the new score is written, and levelGoal is the
            // threshold of the level after it, later passed to LevelUpPopupFragment.
            int level = userLevel = Utils.updateUserLevel(prefs,this);

            levelGoal = LevelThresholds.levels.get(level + 1);

        // Only the first showing persists the score and resets mp_lost_count, which keeps
        // rotations and restores from changing stored values.
        if (!recreated) {
            prefs.putInt("mp_lost_count", 0);
            prefs.putInt("user_score", currentScore);
        }

            // oldLevel is read from preferences, then userLevel is recomputed after the score
            // write; finishScoreReveal shows the level-up dialog only when the second is higher.
            oldLevel = prefs.getInt("user_level");
            userLevel = Utils.updateUserLevel(prefs, this);

            // On API 23 and lower, a scroll to the top is posted so it runs after the pending
            // layout pass.
            if (currentapiVersion <= 23) {
                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, 0);
                    }
                });
            }



        // Positions are only known after layout, so the margin math and the start of the reveal
        // wait for the first global layout.
        finalScoreLabel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                    // Example: a label 60 px tall gets a bottom margin of ceil(60 / 1.5) = 40 px.
                    int marginBottom = (int)Math.ceil(finalScoreLabel.getHeight()/1.5);
                    ((ViewGroup.MarginLayoutParams)finalScoreLabel.getLayoutParams()).bottomMargin = marginBottom;

                    // Moves the earned-points label so its centre sits on the bottom edge of the
                    // user score. Example: userScore at y 100 with height 50, label height 30 at y
                    // 200 gives 100 + 50 - 15 - 200 = -65.
                    int top = (int)(userScore.getY()+userScore.getHeight()-(int)Math.ceil(earnedPointsLabel.getHeight()/2))-(int)earnedPointsLabel.getY();

                    ((ViewGroup.MarginLayoutParams)earnedPointsLabel.getLayoutParams()).topMargin = top;
                    if (Build.VERSION.SDK_INT <= 23) earnedPointsLabel.requestLayout();
                // The margin changes trigger new layouts; removing the listener here keeps them
                // from re-running this block and restarting the animations.
                removeLayoutListener(finalScoreLabel, this);
                    // The first showing starts its intro 350 ms after layout; a recreated screen
                    // instead shows the final level, score and "+ 300" at once and only replays
                    // the progress bar.
                    if (!recreated) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                startStarRotation();
                                bounceView(crownImage);
                                makePracticles(userImageLayout);
                            }
                        }, 350);
                    } else {
                        userLevel = prefs.getInt("user_level");
                        updateLevelLabel(userLevel);
                        int nextLevelGoal = LevelThresholds.levels.get(userLevel + 1);
                        progressLabel.setText(currentScore +" / "+ nextLevelGoal);

                        earnedPointsLabel.setText("+ " + 300);
                        animateLevelProgress();
                    }
            }
        });

        setupStatusList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // visibleActivity holds this class's simple name only while the screen is in the foreground.
        ApplicationData.visibleActivity = "";

        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationData.visibleActivity = this.getClass().getSimpleName();
        // Started here rather than in onCreate so the 2300 ms delay counts from the moment the
        // screen is in the foreground.
        if (!recreated && !scoreAnimationStarted) {
            scoreAnimationStarted = true;
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateScoreCounter(0, 300, earnedPointsLabel);
                }
            }, 2300);
        }
        IronSource.onResume(this);
    }

    /**
     * Displays the userLevel field; the parameter is not read, so callers assign userLevel before
     * calling.
     */
    private void updateLevelLabel(int level) {
        levelNumberLabel.setText(String.valueOf(userLevel));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale context is built first and ViewPump wraps it, so inflation runs in the chosen
        // language.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(wrapLocale(base)));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Read back in onCreate, so the rebuilt screen takes the settled path.
        outState.putBoolean("isRecreated", true);
        super.onSaveInstanceState(outState);
    }

    private void startStarRotation() {

        if (starsImage != null) {
            // One linear full turn over 5.2 s with no repeat; finishScoreReveal stops it early if
            // it is still running.
            rotationAnimator = ObjectAnimator.ofFloat(starsImage, "rotation", 0, 360);
            rotationAnimator.setInterpolator(new LinearInterpolator());
            rotationAnimator.setDuration(5200);
            rotationAnimator.start();
            ApplicationData.playSound(7, this);
        }
    }

    private void stopStarRotation() {
        if (rotationAnimator != null) {
            // Listeners are removed before end() so jumping to the final value fires no callbacks.
            rotationAnimator.removeAllListeners();
            rotationAnimator.end();
            rotationAnimator.cancel();
        }
    }


    private Context wrapLocale(Context context) {
        PreferenceHelper pref = new PreferenceHelper(context);
        String language = pref.getString("lang");
        // The language code comes from the "lang" preference and also becomes the process-wide
        // default locale.
        final Locale locale = new Locale(language);
        Locale.setDefault(locale);
        // API 25 and above get a new configuration context; API 24 and lower mutate the shared
        // resources configuration in place and return the same context.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.N
                ? createLocaleContext(context, locale)
                : updateLegacyLocale(context, locale);
    }


    @TargetApi(Build.VERSION_CODES.N_MR1)
    private Context createLocaleContext(Context context, Locale locale)
    {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private Context updateLegacyLocale(Context context, Locale locale)
    {
        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Builds the per-round status list with mode 2, passing null when the game has no round data;
     * if the adapter constructor throws, the exception is recorded and the list is left unset.
     */
    private void setupStatusList() {
        try {
            if (ApplicationData.lastGame != null && ApplicationData.lastGame.getGameRoundDataList() != null) {
                statusAdapter = new RoundStatusAdapter(this, ApplicationData.lastGame.getGameRoundDataList(),2);
            } else {
                statusAdapter = new RoundStatusAdapter(this, null,2);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        if (statusAdapter != null) {
            statusRecyclerView = findViewById(R.id.gameStatusRecyclerView);
            statusRecyclerView.setAdapter(statusAdapter);
            layoutManager = new LinearLayoutManager(this);
            statusRecyclerView.setLayoutManager(layoutManager);
            // Scrolls to the last round so the final result is visible first.
            statusRecyclerView.scrollToPosition(statusRecyclerView.getAdapter().getItemCount() - 1);
        }
    }
    /**
     * Animates the bar to points as a percentage of levelGoal. Example: 1200 points of 3000 gives
     * progress 40 over 12 × 100 = 1200 ms; 2500 points gives 25 units, above the limit, so 1500
     * ms. A levelGoal of 0 divides a float by zero and rounds to Integer.MAX_VALUE.
     */
    private void animateProgress(int levelGoal, int points) {

        int animDuration = Math.round(((float) points / 100));
        int progressValue = Math.round(((float) points * 100 / levelGoal));
        ObjectAnimator animation = ObjectAnimator.ofFloat(progressBar, "progress", (float)(progressValue));
        if (animDuration < 15) {
            animation.setDuration(animDuration*100);
        } else {
            animation.setDuration(1500);
        }
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Runs before recreated is set so finishScoreReveal still sees the first-showing
                // state and may open the level-up dialog.
                finishScoreReveal();
                recreated = true;
                ApplicationData.showAdIfDue(MPGameWinner.this);

                // This fade runs on every path, including a recreated screen, which ends with the
                // button visible either way.
                ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(playButton, "alpha", 0f, 1f);
                fadeInAnimation.setDuration(500);

                fadeInAnimation.start();
                fadeInAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                    }
                });
            }
        });
    }
    /**
     * The file is cache/images/image.jpeg, overwritten each time at JPEG quality 100; on
     * IOException the trace is printed and no share sheet opens.
     */
    private void saveBitmapToCache(Bitmap bitmap){

        try {
            File cachePath = new File(getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.jpeg"); // overwrites this image every time
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
            shareImage();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void captureView(View view){
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        float fixedBottom = nextLevelLabel.getY();
        // The snapshot is cropped at nextLevelLabel's Y, leaving out the progress area;
        // Bitmap.createBitmap throws IllegalArgumentException if that Y or the view width is 0.
        Bitmap snapshot = Bitmap.createBitmap( view.getWidth(), (int)fixedBottom, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(snapshot);
        view.draw(c);

        saveBitmapToCache(snapshot);
    }

    private void shareImage(){
        File imagePath = new File(getCacheDir(), "images");
        File newFile = new File(imagePath, "image.jpeg");
        // The authority must match a FileProvider declared in the manifest with a path covering
        // the images cache folder, or getUriForFile throws.
        Uri contentUri = FileProvider.getUriForFile(this, "qualatix.com.quiz360.myapp.fileprovider", newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // FileProvider reports the MIME type from the extension, so receivers see a JPEG, and
            // the read grant lets them open the content URI.
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_on)));
        }
    }

    /**
     * The level-up dialog is offered only when the level rose and this is the first showing.
     */
    private void finishScoreReveal() {
        if (userLevel > oldLevel && !recreated) {
            ApplicationData.playSound(6, MPGameWinner.this);
            DialogFragment newLevelFragment = LevelUpPopupFragment.newInstance(levelGoal, oldLevel);
            try {
                // Showing a dialog after the state is saved throws; the error is logged and the
                // reveal continues without the dialog.
                newLevelFragment.show(getSupportFragmentManager(), "new_level_dialog");
            } catch (Exception ex) {
                Log.e("quiz360", "ex: " + ex.getMessage());

            }

        }
        // On the first showing, the button fades in and the star spin stops here.
        if (!recreated) {
            //  When Score Completes
            ObjectAnimator contAnimation = ObjectAnimator.ofFloat(playButton, "alpha", 0f, 1f);
            contAnimation.setDuration(500);
            contAnimation.setInterpolator(new DecelerateInterpolator());
            contAnimation.start();
            stopStarRotation();
        }
    }

    private void removeLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Unregistering makes the caller's layout listener a one-shot.
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }



    private void bounceView(View v) {
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);

        // Use custom animation interpolator to achieve the bounce effect
        BounceInterpolator interpolator = new BounceInterpolator(0.2, 20);
        myAnim.setInterpolator(interpolator);

        v.startAnimation(myAnim);

    }

    private void makePracticles(View view) {
        int[] endDrawables = new int[]{R.drawable.badge_small_star};
        // Emits badge stars from the user image at 175 per second, at most 75 alive, each living
        // up to 10 s, spinning 45 to 90 degrees per second and fading in its last second.
        new ParticleSystem(this, 75,
                endDrawables[0], 10000)
                .setSpeedRange(0.05f, 0.27f)
                .setRotationSpeedRange(45f, 90f)
                .setFadeOut(1000)
                .emit(view, 175);


    }

    /**
     * Starts two animations together: a 4 s scroll down through the screen and a 1 s count from
     * fromScore to finishScore shown as "+ n".
     */
    public void animateScoreCounter(int fromScore, int finishScore,
                 final TextView scoreTv) {
        ObjectAnimator scrollViewAnim = ObjectAnimator.ofInt(scrollView, "scrollY", 0,
                scrollView.getHeight());
        scrollViewAnim.setDuration(4000);
        scrollViewAnim.start();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(fromScore, finishScore);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // set Text of your TextView
                scoreTv.setText("+ " + animation.getAnimatedValue());
            }
        });
        valueAnimator.start();
        // When the count ends, the level progress step begins, continuing the reveal chain.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                    animateLevelProgress();
            }
        });
    }

    /**
     * Shows the current level and "score / next goal", fades in the four progress views together
     * over 200 ms, then animates the bar toward the next level's threshold.
     */
    private void animateLevelProgress() {
        try {
            if (LevelThresholds.levels != null) {
                userLevel = prefs.getInt("user_level");

                updateLevelLabel(userLevel);
                // The threshold for userLevel + 1 is both the label's denominator and the bar's
                // 100% mark in animateProgress.
                int nextLevelGoal = LevelThresholds.levels.get(userLevel + 1);
                progressLabel.setText(currentScore +" / "+ nextLevelGoal);
                ObjectAnimator progressAlpha = ObjectAnimator.ofFloat(progressBar, "alpha", 0f, 1f);
                ObjectAnimator progressLabelAlpha = ObjectAnimator.ofFloat(progressLabel, "alpha", 0f, 1f);
                ObjectAnimator nextLevelGoalAlpha = ObjectAnimator.ofFloat(nextLevelLabel, "alpha", 0f, 1f);
                ObjectAnimator userLevelAlpha = ObjectAnimator.ofFloat(levelNumberLabel, "alpha", 0f, 1f);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(progressAlpha, progressLabelAlpha, nextLevelGoalAlpha, userLevelAlpha);
                animatorSet.setDuration(200);
                animatorSet.start();
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animateProgress(nextLevelGoal, currentScore);
                    }
                });
            }
        } catch (Exception e) {
            // On an exception the rest of the chain never runs, so on a first showing the play
            // button stays transparent and only the close button can leave.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
