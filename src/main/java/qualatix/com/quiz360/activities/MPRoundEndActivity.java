/*
 * Shows the end-of-round screen of a two-player quiz game. onCreate reads the shared
 * ApplicationData.lastGame and the intent extras to fill in both players' avatars, names, flags,
 * the round-win score and the round label. It also decodes the opponent's answers for the current
 * round into ApplicationData.mpAnswers and fills two RecyclerViews through their adapters. After
 * 1.4 seconds it fades in either the next-round button or the close button, depending on whose
 * turn it is. Between onResume and onPause three non-exported broadcast receivers turn game events
 * into a popup above the close button, and onStop detaches the shared banner ad.
 */
package qualatix.com.quiz360.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;

import de.hdodenhof.circleimageview.CircleImageView;

import com.google.gson.reflect.TypeToken;

import app.quiz.adapters.RoundQuestionAdapter;
import app.quiz.adapters.RoundStatusAdapter;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import app.game.GameRoundFinder;
import app.game.PreferenceHelper;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import views.GamePopupView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.GameRoundData;
import qualatix.com.quiz360.model.MPUserAnswerData;
import qualatix.com.quiz360.utils.Utils;

public class MPRoundEndActivity extends Activity {
    @SuppressLint("StaticFieldLeak")
    RecyclerView questionsList;
    RecyclerView.Adapter questionsAdapter;
    RecyclerView.LayoutManager questionsLayoutManager;

    @SuppressLint("StaticFieldLeak")
    RecyclerView gameStatusList;
    RecyclerView.Adapter gameStatusAdapter;
    RecyclerView.LayoutManager gameStatusLayoutManager;

    CircleImageView userImage;
    CircleImageView opUserImage;
    TextView userName, opUserName, resultText, roundNumber;
    Button nextRoundButton, closeButton;
    ImageView userFlag, opFlag;
    ImageButton backButton;
    FrameLayout opImageLayout, userImageLayout, adContainer;
    ConstraintLayout rootLayout;
    NestedScrollView scrollView;
    /**
     * Read from the "isNewRandomGame" intent extra. When true, onCreate skips decoding the
     * opponent's answers for the current round.
     */
    boolean isNewRandomGame = false;
    /**
     * Set in onCreate from lastGame.isMyTurn(). It stays false when lastGame is null. The delayed
     * runnable uses it to choose which of the two buttons to fade in and enable.
     */
    boolean myTurn;
    /**
     * Holds the one popup on screen at a time. Both show methods remove the previous popup through
     * removeNotificationView before building a new one.
     */
    GamePopupView notificationView;
    String displayName;
    PreferenceHelper prefs;
    private FirebaseAnalytics analytics;
    /**
     * Only a positive "gameId" extra shows a popup, because a missing extra falls back to -1. Any
     * exception is sent to Crashlytics instead of being thrown out of onReceive.
     */
    private BroadcastReceiver newRoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int gameId = intent.getIntExtra("gameId", -1);
                if (gameId > 0) {
                    showNotificationWithAction(intent.getStringExtra("message"), gameId);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };
    /**
     * Handled the same way as a new round: a popup with a play label whose action opens the main
     * tabs screen for that game.
     */
    private BroadcastReceiver newGameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int gameId = intent.getIntExtra("gameId", -1);
                if (gameId > 0) {
                    showNotificationWithAction(intent.getStringExtra("message"), gameId);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };
    /**
     * For an ended game, showNotification is used, so the popup gets no play label and the screen
     * does not scroll to the top.
     */
    private BroadcastReceiver gameEndedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int gameId = intent.getIntExtra("gameId", -1);
                if (gameId > 0) {
                    showNotification(intent.getStringExtra("message"), gameId);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PreferenceHelper(this);
        Utils.applyLanguage(this, prefs);
        setContentView(R.layout.activity_mpround_end);
        try {
            Window window = this.getWindow();
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor((getResources().getColor(R.color.h2h_green_bg_dark)));
            adContainer = (FrameLayout) findViewById(R.id.adView);
            rootLayout = (ConstraintLayout) findViewById(R.id.constraintLayout);
            isNewRandomGame = getIntent().getBooleanExtra("isNewRandomGame", false);
            // Obtain the FirebaseAnalytics instance.
            analytics = FirebaseAnalytics.getInstance(this);
            // The stored user name is passed through Utils.shortenName with a limit of 13 before
            // it is shown.
            displayName = Utils.shortenName(prefs.getString("user_name"), 13);
            String opImageUrl = getIntent().getStringExtra("opImageUrl");
            String opDisplayName = getIntent().getStringExtra("opDisplayName");
            String opCountryName = getIntent().getStringExtra("opCountryName");
            final int score = getIntent().getIntExtra("score", 0);
            scrollView = (NestedScrollView) findViewById(R.id.nestedScrollView);
            opImageLayout = (android.widget.FrameLayout) findViewById(R.id.opImageLo);
            userImageLayout = (android.widget.FrameLayout) findViewById(R.id.userImageLo);
            userImage = ((CircleImageView) findViewById(R.id.userImage));
            opUserImage = ((CircleImageView) findViewById(R.id.opUserImage));
            userName = ((TextView) findViewById(R.id.userName));
            opUserName = ((TextView) findViewById(R.id.opUserName));
            userFlag = ((android.widget.ImageView) findViewById(R.id.userFlag));
            opFlag = ((android.widget.ImageView) findViewById(R.id.opFlag));

            resultText = ((TextView) findViewById(R.id.resultText));
            roundNumber = ((TextView) findViewById(R.id.roundNumber));

            backButton = (ImageButton) findViewById(R.id.backButton);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MPRoundEndActivity.this.finish();
                    overridePendingTransition(R.anim.stay, R.anim.slide_up_out);
                }
            });
            nextRoundButton = (Button) findViewById(R.id.next_round_button);
            closeButton = (Button) findViewById(R.id.close_button);
            // whose turn is it?
            if (ApplicationData.lastGame != null) {
                if (ApplicationData.lastGame.isMyTurn()) {
                    // On the player's turn, lastGame's round number is the round to start next, so
                    // the finished round shown is one less. For example, round number 4 gives a
                    // "start round 4" button and a round 3 label.
                    nextRoundButton.setText(getString(R.string.start_round, ApplicationData.lastGame.getRoundNumber()));
                    int currentRoundNum = ApplicationData.lastGame.getRoundNumber() - 1;
                    roundNumber.setText(buildRoundLabel(getString(R.string.round_with_space), String.valueOf(currentRoundNum)));
                    myTurn = true;
                    nextRoundButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(MPRoundEndActivity.this, MPGamePlayActivity.class);
                            intent.putExtra("game_id", ApplicationData.lastGame.getGameId());
                            startActivity(intent);
                            overridePendingTransition(R.anim.bottom_up, R.anim.stay);
                            finish();
                        }
                    });
                } else {
                    // When the opponent is to play, the label shows lastGame's round number
                    // unchanged, with the plain "round" string rather than the spaced one.
                    roundNumber.setText(buildRoundLabel(getString(R.string.round), String.valueOf(ApplicationData.lastGame.getRoundNumber())));
                    myTurn = false;
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MPRoundEndActivity.this.finish();
                            overridePendingTransition(R.anim.stay, R.anim.slide_up_out);

                        }
                    });
                }
            }

            Utils.loadAvatar(opUserImage, opImageUrl, this);
            opUserName.setText(opDisplayName);

            Utils.loadAvatarImage(userImage, prefs.getString("user_photo"), this);
            userName.setText(displayName);

            Utils.loadIconResource(opFlag, opCountryName, this);
            Utils.loadIconResource(userFlag, prefs.getString("user_country"), this);

            if (ApplicationData.lastGame != null) {
                // The score is shown as user wins, a colon, then opponent wins, for example "3:1".
                // The yellow border goes to whoever leads, and a tie gives both players the plain
                // border.
                resultText.setText(ApplicationData.lastGame.getUserRoundWins() + ":" + ApplicationData.lastGame.getOpRoundWins());
                if (ApplicationData.lastGame.getUserRoundWins() > ApplicationData.lastGame.getOpRoundWins()) {
                    userImageLayout.setBackground(getResources().getDrawable(R.drawable.circle_border_yellow));
                    opImageLayout.setBackground(getResources().getDrawable(R.drawable.circle_border));
                } else if (ApplicationData.lastGame.getUserRoundWins() < ApplicationData.lastGame.getOpRoundWins()) {
                    userImageLayout.setBackground(getResources().getDrawable(R.drawable.circle_border));
                    opImageLayout.setBackground(getResources().getDrawable(R.drawable.circle_border_yellow));
                } else {
                    userImageLayout.setBackground(getResources().getDrawable(R.drawable.circle_border));
                    opImageLayout.setBackground(getResources().getDrawable(R.drawable.circle_border));
                }
            }
            // populate the opponent's answers of the current round
            if (!isNewRandomGame) {
                if (ApplicationData.lastGame.getGameRoundDataList() != null) {
                    // The current round is picked by GameRoundFinder. ApplicationData.mpAnswers is
                    // overwritten only when that round's opponent raw result is non-null and
                    // non-empty; otherwise it keeps its previous value.
                    GameRoundData currentRoundData = GameRoundFinder.findCurrentRound(ApplicationData.lastGame);
                    if (currentRoundData != null) {
                        if (!(currentRoundData.getOpRawResult() == null || currentRoundData.getOpRawResult().isEmpty())) {
                            // Gson needs a TypeToken subclass to capture List<MPUserAnswerData>,
                            // because the generic type is erased at runtime.
                            Type mpAnswerType = new TypeToken<List<MPUserAnswerData>>() {
                            }.getType();
                            ApplicationData.mpAnswers = new Gson().fromJson(currentRoundData.getOpRawResult(), mpAnswerType);
                        }
                    }
                }
            }
            // Instantiate an adapter to work between the questions and the new recyclerview.
            try {
                // If the adapter constructor throws, the exception is recorded and the questions
                // list is left without an adapter or layout manager.
                questionsAdapter = new RoundQuestionAdapter(this, true);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (questionsAdapter != null) {
                questionsList = (RecyclerView) findViewById(R.id.questions_list);
                questionsList.setAdapter(questionsAdapter);
                questionsLayoutManager = new LinearLayoutManager(this);
                questionsList.setLayoutManager(questionsLayoutManager);
            }
            // Instantiate an adapter to work between the statuses and the new recyclerview.
            try {
                // Pass the round statuses to the adapter.
                gameStatusAdapter = new RoundStatusAdapter(this, ApplicationData.lastGame.getGameRoundDataList(), 0);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // After the status list is attached, it is scrolled to its last item. For example, 5
            // rounds scroll to position 4.
            if (gameStatusAdapter != null) {
                // Find a reference to the RecyclerView in the layout.
                gameStatusList = (RecyclerView) findViewById(R.id.gameStatusRecyclerView);
                // Set the status adapter on the RecyclerView
                // so the list can be populated with the game statuses
                gameStatusList.setAdapter(gameStatusAdapter);
                gameStatusLayoutManager = new LinearLayoutManager(this);
                gameStatusList.setLayoutManager(gameStatusLayoutManager);
                // Scroll to the last item
                gameStatusList.scrollToPosition(gameStatusList.getAdapter().getItemCount() - 1);
            }
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            // fillAfter keeps the final frame of the fade, so the button stays visible after the
            // animation ends instead of snapping back.
            fadeIn.setFillAfter(true);
            // fade in the buttons after a delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 1400 ms after onCreate: it lets ApplicationData decide whether an ad is
                    // due, then fades in and enables only the button that matches myTurn.
                    ApplicationData.showAdIfDue(MPRoundEndActivity.this);
                    if (myTurn) {
                        nextRoundButton.startAnimation(fadeIn);
                        nextRoundButton.setEnabled(true);
                    } else {
                        closeButton.startAnimation(fadeIn);
                        closeButton.setEnabled(true);
                    }
                }
            }, 1400);

        } catch (Exception e) {
            // Any failure in the setup above is recorded, and the activity stays open with
            // whatever views were configured before the exception.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            // The permission check is posted on its own 1400 ms timer and in its own try block, so
            // it still runs when the screen setup threw, and its own failures are recorded
            // separately.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        checkNotificationPermission();

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }, 1400);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Orders the label by the stored "lang" value: "es" gives "label (3)", "de" gives "3. label",
     * "jp" gives "3label", and any other value gives "label 3". The text is then bolded from the
     * round index to the end.
     */
    private SpannableString buildRoundLabel(String roundLabel, String roundIndex) {
        String finalText;
        String lang = prefs.getString("lang");
        if (lang.equals("es")) {
            finalText = roundLabel + " (" + roundIndex + ")";
        } else if (lang.equals("de")) {
            finalText = roundIndex + ". " + roundLabel;
        } else if (lang.equals("jp")) {
            finalText = roundIndex + roundLabel;
        } else {
            finalText = roundLabel + " " + roundIndex;
        }
        SpannableString roundLabelStr = new SpannableString(finalText);
        Typeface boldLabelFont = TypefaceUtils.load(getAssets(), "fonts/SourceSansPro-Bold.ttf");
        CalligraphyTypefaceSpan boldTypefaceSpan = new CalligraphyTypefaceSpan(boldLabelFont);
        // set the round label
        if (finalText.indexOf(roundIndex) > 0) {
            roundLabelStr.setSpan(boldTypefaceSpan, finalText.
                    indexOf(roundIndex) - 1, finalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A relative size of 1 leaves the text size unchanged; only the bold typeface visibly
            // changes.
            roundLabelStr.setSpan(new RelativeSizeSpan(1.f), finalText.
                    indexOf(roundIndex) - 1, finalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            roundLabelStr.setSpan(boldTypefaceSpan, finalText.
                    indexOf(roundIndex), finalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            roundLabelStr.setSpan(new RelativeSizeSpan(1.f), finalText.
                    indexOf(roundIndex), finalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return roundLabelStr;
    }

    // Whether the view is shown and at least partly inside the screen bounds.
    public static boolean isViewOnScreen(final View view) {
        if (view == null) {
            return false;
        }
        try {
            if (!view.isShown()) {
                return false;
            }
            // getGlobalVisibleRect fills in the view's visible bounds. intersect then changes that
            // rect in place and returns true only if it overlaps the full display rectangle from
            // the system metrics.
            final Rect actualPosition = new Rect();
            view.getGlobalVisibleRect(actualPosition);

            final Rect screen = new Rect(0, 0, Resources.getSystem().getDisplayMetrics().widthPixels,
                    Resources.getSystem().getDisplayMetrics().heightPixels);
            return actualPosition.intersect(screen);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing visibleActivity and unregistering the three receivers undoes what onResume set
        // up, so no popups are added while the screen is in the background.
        ApplicationData.visibleActivity = "";
        // Unregister the BroadcastReceiver when the activity is not visible
        unregisterReceiver(newGameReceiver);
        unregisterReceiver(gameEndedReceiver);
        unregisterReceiver(newRoundReceiver);
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Ads are shown unless "display_ads" is set to false. The banner is a single static
            // view owned by MainSlidingTabs and is added only if it has no parent, because an
            // Android view can be attached to one parent at a time.
            if (prefs.getBoolean("display_ads", true)) {
                if (MainSlidingTabs.bannerAd != null && MainSlidingTabs.adsShown)
                    if (MainSlidingTabs.bannerAd.getParent() == null) {
                        adContainer.addView(MainSlidingTabs.bannerAd);
                    }
            } else {
                // With ads turned off, the empty ad area just gets a light grey background.
                if (adContainer != null)
                    adContainer.setBackgroundColor(Color.parseColor("#f7f7f7"));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            // Register the BroadcastReceiver when the activity becomes visible
            ApplicationData.visibleActivity = "MPRoundEndActivity";
            // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from within this
            // app.
            registerReceiver(newGameReceiver, new IntentFilter("new_game"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(gameEndedReceiver, new IntentFilter("game_ended"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(newRoundReceiver, new IntentFilter("new_round"), Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        IronSource.onResume(this);
    }

    @Override
    public void onBackPressed() {
        // Back press exits the same way as the back button: finish with the slide-up exit
        // animation.
        MPRoundEndActivity.this.finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_up_out);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Clears the ad container whenever the banner has any parent, which frees the shared
            // banner so another screen can attach it in its own onResume.
            if (adContainer != null) {
                if (MainSlidingTabs.bannerAd != null) {
                    if (MainSlidingTabs.bannerAd.getParent() != null) {
                        adContainer.removeAllViews();
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // The stored language is applied to the base context before the ViewPump wrapping, so
        // resources resolve in that locale. This runs before onCreate, which is why applyLanguage
        // builds its own PreferenceHelper instead of using the prefs field, still null at this
        // point.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(applyLanguage(newBase)));
    }

    private Context applyLanguage(Context context) {
        PreferenceHelper sharedPrefs = new PreferenceHelper(context);
        String language = sharedPrefs.getString("lang");

        // Update the locale when creating the context
        Locale newLocale = new Locale(language);
        // Locale.setDefault changes the default locale for the whole process, not just this
        // activity.
        Locale.setDefault(newLocale);

        // Above API 24 a new configuration context is created with the locale. On older versions
        // the existing resources' configuration is changed in place and the same context is
        // returned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return createLocalizedConfigContext(context, newLocale);
        } else {
            return updateLegacyLocale(context, newLocale);
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private Context createLocalizedConfigContext(Context context, Locale locale) {
        // The configuration is copied so the context's own configuration object is not changed.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private Context updateLegacyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // The deprecated locale field and updateConfiguration are the pre-API-25 way to switch the
        // locale of existing resources.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;

    }

    public void checkNotificationPermission() {
        // Only Android 13 and later need a runtime grant for POST_NOTIFICATIONS, so older versions
        // skip the whole check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Reads the "key_permission_request_count" counter that throttles how often the user
            // is asked.
            int neverAskAgain = prefs.getInt("key_permission_request_count");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not already granted
                if (neverAskAgain < 2 || neverAskAgain % 8 == 0) {
                    // When Android advises showing a rationale, the explanatory dialog comes
                    // first. Otherwise the system permission prompt is shown directly.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                        showPushNotificationDialog(this);
                    } else {
                        // Request permission
                        requestNotificationPermission();
                    }
                } else {
                    prefs.putInt("key_permission_request_count", (neverAskAgain + 1));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 99 matches the one sent by requestNotificationPermission.
        if (requestCode == 99) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
            } else {
                // Permission denied
            }
        }
    }

    /**
     * Builds a popup with a play action for a new game or round, replacing any popup already
     * shown. Its close button removes it from the layout, and its action opens MainSlidingTabs for
     * that game and finishes this screen.
     */
    private void showNotificationWithAction(String message, final int gameId) {
        if (notificationView != null) {
            removeNotificationView();
        }
        notificationView = new GamePopupView(MPRoundEndActivity.this);
        // A generated id is required so the ConstraintSet below can refer to the new view.
        notificationView.setId(View.generateViewId());
        notificationView.messageText.setText(message);
        notificationView.actionButton.setText(getString(R.string.play_short));

        // Set layout parameters
        notificationView.setLayoutParams(new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        ));
        // Add the view to the root layout
        rootLayout.addView(notificationView);

        // Adjust constraints to position it above the closeButton
        ConstraintSet set = new ConstraintSet();
        // The clone is taken after addView, so the new view is part of the constraint set that is
        // then applied back to the root.
        set.clone(rootLayout);

        // Position the notification view just above the close button
        set.connect(notificationView.getId(), ConstraintSet.BOTTOM, closeButton.getId(), ConstraintSet.TOP, 10);
        // The popup's bottom is tied to the top of the close button with a 10 px margin.
        set.applyTo(rootLayout);
        // Apply elevation to ensure it floats on top
        ViewCompat.setElevation(notificationView, 1000);
        // Quickly scroll to the top if the closeButton is not on the screen
        if (!isViewOnScreen(closeButton)) {
            // If the close button is not on screen, the scroll view jumps straight to its top.
            scrollView.scrollTo(0, 0);  // Scroll to the top of the container
        }
        notificationView.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootLayout.removeView(notificationView);
            }
        });
        notificationView.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainSlidingTabs instance on the
                // back stack if there is one, passing the game id as "gameID".
                Intent intent = new Intent(MPRoundEndActivity.this, MainSlidingTabs.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("gameID", gameId);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);
                MPRoundEndActivity.this.finish();
            }
        });
    }

    /**
     * Same popup layout and action as showNotificationWithAction, used for ended games. It does
     * not set the action label and does not scroll.
     */
    private void showNotification(String message, final int gameId) {
        if (notificationView != null) {
            removeNotificationView();
        }
        notificationView = new GamePopupView(MPRoundEndActivity.this);
        notificationView.setId(View.generateViewId());
        notificationView.messageText.setText(message);
        // Set layout parameters
        notificationView.setLayoutParams(new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        ));
        // Add the view to the root layout
        rootLayout.addView(notificationView);

        // Adjust constraints to position it above the closeButton
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);

        // Position the notification view just above the close button
        set.connect(notificationView.getId(), ConstraintSet.BOTTOM, closeButton.getId(), ConstraintSet.TOP, 10);
        // As above, the popup sits just above the close button and is raised to elevation 1000 so
        // it draws over its siblings.
        set.applyTo(rootLayout);
        // Apply elevation to ensure it floats on top
        ViewCompat.setElevation(notificationView, 1000);

        notificationView.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootLayout.removeView(notificationView);
            }
        });
        notificationView.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MPRoundEndActivity.this, MainSlidingTabs.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("gameID", gameId);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);
                MPRoundEndActivity.this.finish();
            }
        });
    }

    /**
     * Positive-button handler of the rationale dialog: it closes the dialog and then shows the
     * system permission prompt.
     */
    private void dismissAndRequestPermission(DialogInterface dialog, int which) {
        dialog.dismiss();
        requestNotificationPermission();
    }

    private void removeNotificationView() {
        // Each call locks a fresh object, so this block does not serialize calls with any other
        // code.
        synchronized (new Object()) {
            try {
                if (notificationView != null) {
                    // Nulling the field after removal means the next show call starts without a
                    // popup reference.
                    rootLayout.removeView(notificationView);
                    notificationView = null;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Request code 99 is checked again in onRequestPermissionsResult.
     */
    private void requestNotificationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                99);
    }

    /**
     * Explains why game notifications are useful. "Yes" leads to the system prompt, and "No" only
     * closes the dialog without changing the request counter.
     */
    private void showPushNotificationDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.push_notification)
                .setMessage(getString(R.string.push_notification_message_games))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> dismissAndRequestPermission(dialog, which))
                .setNegativeButton(android.R.string.no, (dialog, which) -> dismissDialog(dialog, which))
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /**
     * Negative-button handler: it only dismisses the dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
