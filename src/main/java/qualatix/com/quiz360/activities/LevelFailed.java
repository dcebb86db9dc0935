/*
 * Shows the screen after a failed level: it counts the failure, reads the question count, correct
 * answers and time left from the launching intent, and picks a title and message from them. A
 * chain of animations then runs in a fixed order: the circle slides up and fills to the percentage
 * of correct answers, the point rows appear one after another, the progress bar slides in and
 * fills toward the next level threshold, and only then does the continue button become enabled.
 * The answered questions are stored as JSON in preferences, so a recreated activity can rebuild
 * the list in the bottom sheet. Both continue and back start UpdateQuestionStatsService; continue
 * also opens GamePlay.
 */
package qualatix.com.quiz360.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.grabner.circleprogress.CircleProgressView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.quiz.adapters.QuestionAdapter2;

import app.game.MessageUtils;
import app.game.LevelThresholds;
import app.game.PreferenceHelper;
import app.game.SlideAnimationFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.services.GetUserRanking;
import qualatix.com.quiz360.services.UpdateQuestionStatsService;
import qualatix.com.quiz360.utils.Utils;

/**
 * Holds the views used by the animation chain and the values that onCreate computes once and the
 * later animation steps read.
 */
public class LevelFailed extends AppCompatActivity {

    CoordinatorLayout rootLayout;
    SoundPool soundPool;
    HashMap<Integer, Integer> soundIds;
    /**
     * Passed to setUnitVisible so the "%" unit is drawn next to the circle's value.
     */
    Boolean unitVisible = true;
    /**
     * Key under which initSounds stores the id of the loaded sound in soundIds.
     */
    int soundKey = 1;
    TextView levelCompletedText;
    TextView userMessage;
    TextView timeBonusText, timeBonusValue, totalPointsText, totalPointsValue, nextBadgeScoreText;
    RelativeLayout shareImageLayout, headerLayout, progressBarLayout, circleViewLayout;

    View bottomSheetView;
    BottomSheetBehavior mBottomSheetBehavior;
    /**
     * Written by the bottom sheet callback; onBackPressed reads it to decide between collapsing
     * the sheet and leaving the screen.
     */
    boolean sheetExpanded = false;
    /**
     * Values below 1000 are treated as time having run out.
     */
    long timeLeft;
    private FirebaseAnalytics mFirebaseAnalytics;
    int questionCount, correctAnswers;
    /**
     * correctPercent is the rounded share of correct answers, from 0 upward, shown by the circle
     * and used to pick the message.
     */
    int userScore, userLevel, correctPercent;

    CircleProgressView circleView;
    RoundCornerProgressBar progressBar;
    ImageView titleView;
    /**
     * Assigned in onCreateOptionsMenu and shown only while the question sheet is expanded.
     */
    MenuItem closeListItem;
    RecyclerView.Adapter questionsAdapter;
    RecyclerView questionsList;
    RecyclerView.LayoutManager layoutManager;
    PreferenceHelper prefs;
    Typeface typeface;
    /**
     * recreated is true only when a saved bundle carries the flag written in onSaveInstanceState;
     * it makes onCreate read the question list from preferences instead of ApplicationData.
     */
    boolean animationsEnabled = true, recreated;

    FrameLayout continueButton;
    SlideAnimationFactory animationFactory;

    ImageView upperSeparator, middleSeparator, lowerSeparator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // On a fresh launch there is no bundle, so recreated keeps its default of false.
            recreated = savedInstanceState.getBoolean("isRecreated");
        }

        prefs = new PreferenceHelper(this);
        // Defaults to true; when false, the reveal skips the slides and uses shorter delays.
        animationsEnabled = prefs.getBoolean("level_animations", true);
        // The language is applied before the layout is inflated.
        Utils.applyLanguage(this, prefs);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_level_failed);

        ActionBar actionBar = getSupportActionBar();

        // The title is cleared because the custom view supplies the header content.
        actionBar.setTitle("");
        actionBar.setElevation(0f);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.custom_action_bar_no_drawer);

        // The margins of this view are changed by the bottom sheet callback when the sheet expands
        // or collapses.
        titleView = getSupportActionBar().getCustomView().findViewById(R.id.title);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_red)));
        actionBar.setElevation(0f);

        Window window = getWindow();

        // This window flag is needed for setStatusBarColor to have an effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Set the color
        window.setStatusBarColor(getResources().getColor(R.color.bg_red));

        initSounds();

        // The counter grows by one on each call to onCreate.
        int failCount = prefs.getInt("fail_count");
        prefs.putInt("fail_count", failCount + 1);

        String userID = prefs.getString("user_guid");
        int attempShown = prefs.getInt("user_stage");

        rootLayout = (CoordinatorLayout) findViewById(R.id.rootLayout);
        shareImageLayout = (RelativeLayout) findViewById(R.id.shareImageLo);
        progressBarLayout = (RelativeLayout) findViewById(R.id.progress_bar_lo);
        circleViewLayout = (RelativeLayout) findViewById(R.id.circleViewLo);
        upperSeparator = (ImageView) findViewById(R.id.upper_sep);
        middleSeparator = (ImageView) findViewById(R.id.middle_sep);
        lowerSeparator = (ImageView) findViewById(R.id.lower_sep);

        timeBonusText = (TextView) findViewById(R.id.time_bonus_text);
        timeBonusValue = (TextView) findViewById(R.id.time_bonus_value);
        totalPointsText = (TextView) findViewById(R.id.total_points_text);
        totalPointsValue = (TextView) findViewById(R.id.total_points_value);

        // For Hebrew, the two columns swap roles: the value views get the labels and the text
        // views get the zero-point strings. Both branches start every row at 0 points.
        if (prefs.getLanguage().equals("he")) {
            timeBonusValue.setText(getResources().getString(R.string.time_bonus));
            totalPointsValue.setText(getResources().getString(R.string.points));
            timeBonusText.setText("0" + " " + getResources().getString(R.string.pts));
            totalPointsText.setText("0" + " " + getResources().getString(R.string.pts));
        } else {
            timeBonusText.setText(getResources().getString(R.string.time_bonus));
            totalPointsText.setText(getResources().getString(R.string.points));
            timeBonusValue.setText("0" + " " + getResources().getString(R.string.pts));
            totalPointsValue.setText("0" + " " + getResources().getString(R.string.pts));
        }

        nextBadgeScoreText = (TextView) findViewById(R.id.next_badge_score_tv);

        // Missing extras default to 0.
        questionCount = getIntent().getIntExtra("noq", 0);
        correctAnswers = getIntent().getIntExtra("correctAnswers", 0);
        timeLeft = getIntent().getLongExtra("timeLeft", 0);

        // Example: 7 correct out of 10 gives 7 / 10.0 * 100 = 70. With 0 questions and 0 correct,
        // 0 / 0.0 is NaN, and Math.round returns 0.
        correctPercent = (int) Math.round(correctAnswers / ((double)questionCount) * 100);

        levelCompletedText = (TextView) findViewById(R.id.level_completed_tv);
        userMessage = (TextView) findViewById(R.id.user_message);
        headerLayout = (RelativeLayout) findViewById(R.id.header);

        userLevel = prefs.getInt("user_level");
        userScore = prefs.getInt("user_score");

        // If time ran out, the title and message both say so. Otherwise the title from the layout
        // stays, and the message depends on a percentage strictly above 60: 61% gives "you were
        // close", while 60% gives "better luck next time".
        if (timeLeft < 1000) {
            levelCompletedText.setText(R.string.time_up);
            userMessage.setText(R.string.answer_faster_next_time);
        } else {

            if (correctPercent > 60) {
                userMessage.setText(R.string.you_were_close);
            } else {
                userMessage.setText(R.string.better_luck_next_time);
            }
        }

        // A resource flag that selects the larger text sizes below.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        circleView = (CircleProgressView) findViewById(R.id.circleView);

        if (isTablet) {
            // The text is measured in sp: 24 on phones and 48 on tablets, converted to pixels by
            // dpToPx.
            circleView.setTextSize(dpToPx(TypedValue.COMPLEX_UNIT_SP, 48));
        } else {
            circleView.setTextSize(dpToPx(TypedValue.COMPLEX_UNIT_SP, 24));
        }

        circleView.setUnitTextTypeface(typeface);
        circleView.setUnitVisible(unitVisible);
        circleView.setUnit("%");

        if (isTablet) {
            circleView.setUnitSize(dpToPx(TypedValue.COMPLEX_UNIT_SP, 36));
        } else {
            circleView.setUnitSize(dpToPx(TypedValue.COMPLEX_UNIT_SP, 18));
        }

        circleView.setTextTypeface(typeface);
        circleView.setMaxValue(100);

        if (animationsEnabled) {
            // Sets the circle to zero over 10 ms before the real fill runs from the slide-up
            // listener.
            circleView.setValueAnimated(0, 0, 10);
        }

        animationFactory = new SlideAnimationFactory();
        bottomSheetView = findViewById(R.id.bottom_sheet);

        try {
            // If setup of the bottom sheet throws, the exception is only logged to Crashlytics,
            // and onCreate goes on with mBottomSheetBehavior left unassigned.
            mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);

            headerLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // Runs before every draw, so the collapsed sheet always peeks exactly the
                    // current header height; returning true lets the draw go ahead.
                    mBottomSheetBehavior.setPeekHeight(headerLayout.getHeight());
                    return true;
                }

            });

            mBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int i) {

                    // When expanded, the close menu item shows, the title gets an 18 dp left
                    // margin, and the arrow turns to 180 degrees over 750 ms.
                    if (i == BottomSheetBehavior.STATE_EXPANDED) {
                        sheetExpanded = true;
                        closeListItem.setVisible(true);

                        if (titleView != null) {
                            LinearLayout.LayoutParams layoutParams;

                            // The type of the layout params depends on the parent of titleView, so
                            // both LinearLayout and RelativeLayout params get the same margin.
                            if (titleView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();

                                if (layoutParams != null) {
                                    layoutParams.setMargins(Utils.dpToPx(LevelFailed.this, 18), 0, 0, 0);
                                    titleView.setLayoutParams(layoutParams);
                                }

                            } else if (titleView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {

                                RelativeLayout.LayoutParams rlayoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();

                                if (rlayoutParams != null) {
                                    rlayoutParams.setMargins(Utils.dpToPx(LevelFailed.this, 18), 0, 0, 0);
                                    titleView.setLayoutParams(rlayoutParams);
                                }
                            }
                        }

                        ImageView arrow = (ImageView) bottomSheet.findViewById(R.id.arrow);

                        if (arrow != null) {
                            arrow.animate().rotation(180).setDuration(750).start();
                        }

                    } else if (i == BottomSheetBehavior.STATE_COLLAPSED) {
                        // Collapsing undoes the expanded state: the flag is cleared, the close
                        // item is hidden, the margin goes back to 0 and the arrow turns back to 0
                        // degrees.
                        sheetExpanded = false;
                        closeListItem.setVisible(false);
                        LinearLayout.LayoutParams layoutParams;

                        if (titleView != null) {
                            if (titleView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();

                                if (layoutParams != null) {
                                    layoutParams.setMargins(0, 0, 0, 0);
                                    titleView.setLayoutParams(layoutParams);
                                }

                            } else if (titleView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {

                                RelativeLayout.LayoutParams rlayoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();

                                if (rlayoutParams != null) {
                                    rlayoutParams.setMargins(0, 0, 0, 0);
                                    titleView.setLayoutParams(rlayoutParams);
                                }
                            }
                        }

                        ImageView arrow = (ImageView) bottomSheet.findViewById(R.id.arrow);

                        if (arrow != null) {
                            arrow.animate().rotation(0).setDuration(750).start();
                        }

                        // Scrolls the sheet content back to the top, so the next expansion starts
                        // at the first question.
                        bottomSheet.scrollTo(0, 0);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // On a fresh launch, the shared list is written to "lastLevelQuestions" and then parsed
        // back, so the adapter gets a list built from the same JSON that a recreation would read.
        // If the shared list is null, no question list is loaded.
        if (ApplicationData.answeredQuestions != null && !recreated) {
            Gson converter = new Gson();
            String questions = converter.toJson(ApplicationData.answeredQuestions);
            prefs.putString("lastLevelQuestions", questions);
            ArrayList<QuestionData> questionsList = converter.fromJson(questions,
                    new TypeToken< List<QuestionData> >(){}.getType());

            loadQuestions(isTablet, questionsList);

        } else if (recreated) {
            Gson converter = new Gson();

            try {
                String questions = prefs.getString("lastLevelQuestions");

                if (questions != null && !questions.isEmpty()) {
                    ArrayList<QuestionData> questionsList = converter.fromJson(questions,
                            new TypeToken<List<QuestionData>>() {
                            }.getType());

                    if (questionsList != null && !questionsList.isEmpty()) {
                        loadQuestions(isTablet, questionsList);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        continueButton = (FrameLayout)findViewById(R.id.continueBtn);
        // Stays disabled until the progress animation ends in animateProgress.
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling it at once keeps a second tap from starting GamePlay again.
                continueButton.setEnabled(false);
                ApplicationData.playSound(5, LevelFailed.this);

                try {
                    // A failure to start the stats service is logged, and navigation goes on
                    // anyway.
                    Intent svcIntent = new Intent(LevelFailed.this, UpdateQuestionStatsService.class);
                    startService(svcIntent);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // Opens GamePlay and finishes this screen, so back from GamePlay does not return
                // here.
                Intent i = new Intent(LevelFailed.this, GamePlay.class);
                startActivity(i);
                overridePendingTransition(R.anim.activity_slide_in_from_right,
                        R.anim.activity_slide_out_to_left);
                finish();
            }
        });

        Animation slideUp = animationFactory.createSlide(false, 1500, true, true);
        Animation fadeIn = animationFactory.createSlide(true, 1500, true, true);

        // The text fade is delayed by 600 ms.
        fadeIn.setStartOffset(600);

        if (animationsEnabled) {

            // Both text views share one Animation object, so they fade in together.
            levelCompletedText.setAnimation(fadeIn);
            userMessage.setAnimation(fadeIn);

            circleViewLayout.setAnimation(slideUp);

            //animate the circle view
            slideUp.setStartOffset(600);

            // This listener drives the chain: sound 4 plays when the slide starts; when it ends,
            // the circle fills from 0 to correctPercent over 1500 ms, and 1400 ms later the point
            // rows start to appear.
            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    ApplicationData.playSound(4, LevelFailed.this);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    circleView.setValueAnimated(0, correctPercent, 1500);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animateViewsIn();
                        }
                    }, 1400);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        } else {
            // Without animations, the views are shown at once, the circle fills over 600 ms, and
            // the rows start after 550 ms.
            levelCompletedText.setVisibility(View.VISIBLE);
            userMessage.setVisibility(View.VISIBLE);

            circleViewLayout.setVisibility(View.VISIBLE);
            ApplicationData.playSound(4, LevelFailed.this);
            circleView.setValueAnimated(0, correctPercent, 600);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateViewsIn();
                }
            }, 550);
        }

        progressBar = (RoundCornerProgressBar)findViewById(R.id.progress_bar);
        // Starts empty; animateProgress fills it at the end of the chain.
        progressBar.setProgress(0);

        // Both callbacks are empty, so this screen does not react when the random task for
        // "general" at the user's level finishes or fails.
        QuestionsManager questionsManager = new QuestionsManager() {
            @Override
            public void onLoadFinished() {
            }

            @Override
            public void onDatabaseError() {
            }
        };
        questionsManager.startRandomTask(this, "general", userLevel);

        long lastUpdateTime = prefs.getLong("user_rank_update_time");
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        Long elapsedTime = currentTime - lastUpdateTime;

        // The ranking refresh runs only when more than 600 seconds have passed since the stored
        // update time (for example 11 minutes gives 660), the stored score is above 0, and
        // visibleActivity holds a non-empty name.
        if (elapsedTime / 1000 > 600
                && prefs.getInt("user_score") > 0 &&
                ApplicationData.visibleActivity != null && !ApplicationData.visibleActivity.isEmpty()) {

            try {
                Intent getRankingIntent = new Intent(LevelFailed.this, GetUserRanking.class);
                startService(getRankingIntent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }

    private void loadQuestions (boolean isTablet, ArrayList<QuestionData> questions) {

        try {
            // If the adapter constructor throws, the error is logged and questionsAdapter keeps
            // its previous value, which is null on the first call, so the list is not set up.
            questionsAdapter = new QuestionAdapter2(this, questions, false);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (questionsAdapter != null) {
            questionsList = findViewById(R.id.questions_list);
            questionsList.setAdapter(questionsAdapter);
            layoutManager = new LinearLayoutManager(this);
            questionsList.setLayoutManager(layoutManager);

            if (isTablet) {
                // On tablets the peek height is set to 200 pixels here; the pre-draw listener from
                // onCreate also sets the peek height on every draw.
                mBottomSheetBehavior.setPeekHeight(200);
            }
        }
    }

    /**
     * Reveals the separators and point rows one after another, then hands off to
     * slideInScoreLayout.
     */
    private void animateViewsIn() {

        // Each step is 100 ms apart, or 0 ms when animations are off, so with animations off every
        // view starts at once.
        int duration = !animationsEnabled ? 0 : 100;
        int startOffset = duration;

        View[] arrViews = new View[]{
                upperSeparator,
                timeBonusText,
                timeBonusValue,
                middleSeparator,
                totalPointsText,
                totalPointsValue,
                lowerSeparator};

        for (int i = 0; i < arrViews.length; i++) {

            final View target = arrViews[i];

            // values start together with their labels
            if (i != 2 && i != 5) {
                // Traced with 100 ms steps, the offsets are 0, 100, 100, 300, 400, 400, 600:
                // indices 2 and 5 keep the offset of the label just before them.
                startOffset = i * duration;
            }

            // For the last view (index 6), the progress layout is scheduled with the same 600 ms
            // delay as that separator.
            if (i == arrViews.length - 1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        slideInScoreLayout();
                    }
                }, i * duration);
            }

            // Posting on the target view itself ties the delayed start to that view.
            target.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation levelCompletedAnimation = AnimationUtils.loadAnimation(LevelFailed.this,
                            R.anim.bottom_up_and_fade_in);
                    target.startAnimation(levelCompletedAnimation);
                }
            }, startOffset);
        }
    }

    private void slideInScoreLayout() {
        // The progress bar layout waits 1300 ms and then slides in; setFillAfter keeps it at its
        // end position.
        Animation slideInRightAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideInRightAnimation.setStartOffset(1300);
        slideInRightAnimation.setFillAfter(true);

        progressBarLayout.startAnimation(slideInRightAnimation);

        slideInRightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The progress fill starts only after the slide has finished.
                animateProgress();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void animateProgress() {

        if (LevelThresholds.levels == null || LevelThresholds.levels.size() == 0) {
            // The thresholds are loaded on demand if nothing has filled them yet.
            LevelThresholds.initLevels(this, false);
        }

        // The threshold is the entry for the level after the user's current one.
        int nextLevelThreshold = LevelThresholds.levels.get(userLevel + 1);
        nextBadgeScoreText.setText(userScore + " / " + nextLevelThreshold);
        int badgePercents = Math.round(userScore / 100f);
        // Example: a score of 450 and a threshold of 1000 show "450 / 1000" and give round(45000 /
        // 1000) = 45.
        int userPercents = Math.round(userScore * 100f / (float) nextLevelThreshold);

        // With a single value, ObjectAnimator takes the current progress (0) as the start and
        // animates the "progress" property up to userPercents.
        ObjectAnimator animation = ObjectAnimator.ofFloat(progressBar, "progress", userPercents);
        animation.setDuration(1500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // When the fill ends, the ad check runs, the question sheet fades in, and the
                // continue button is faded in and enabled.
                ApplicationData.showAdIfDue(LevelFailed.this);
                Animation fadeIn = AnimationUtils.loadAnimation(LevelFailed.this, R.anim.fade_in);
                fadeIn.setFillAfter(true);

                try {
                    // The sheet fades in only when an adapter was built for the question list.
                    if (questionsAdapter != null && bottomSheetView != null) {
                        bottomSheetView.setAnimation(fadeIn);

                        // The list hint appears only while "show_list_hint" is empty; writing
                        // "showed" first limits it to one showing per install.
                        if (prefs.getString("show_list_hint").equals("")) {
                            prefs.putString("show_list_hint", "showed");
                            new MessageUtils().showListHint(LevelFailed.this);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                continueButton.startAnimation(fadeIn);
                // Enabling the button here makes the finished progress animation the gate for
                // leaving through continue.
                continueButton.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void initSounds() {

        // A pool with one stream on the music stream; the level_failed sound is loaded and its id
        // is stored under soundKey.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap<Integer, Integer>();

        int loadedSound;
        loadedSound = soundPool.load(this, R.raw.level_failed, 1);
        soundIds.put(soundKey, loadedSound);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale is applied first, then the context is wrapped by ViewPump, so its
        // interceptors act on the views this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(applyUserLocale(base)));
    }

    private Context applyUserLocale(Context base) {
        PreferenceHelper prefs = new PreferenceHelper(base);
        // The "lang" preference becomes both the JVM default locale and the locale of the returned
        // context.
        String language = prefs.getString("lang");

        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        // Above API 24 a new configuration context is created; API 24 and lower change the
        // resources configuration in place and return the same context.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return createConfigContext(base, locale);
        } else {
            return updateResourcesContext(base, locale);
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private Context createConfigContext(Context base, Locale locale) {
        // The current configuration is copied, so the base context's configuration is not changed.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private Context updateResourcesContext(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // The deprecated locale field and updateConfiguration are the way to set the locale on
        // these older levels.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Converts size in the given unit to whole pixels using the system display metrics, not the
     * activity's. Example: 24 sp at density 2 and font scale 1 gives 48.
     */
    int dpToPx(int unit, float size) {
        DisplayMetrics p = Resources.getSystem().getDisplayMetrics();
        return (int) TypedValue.applyDimension(unit, size, p);
    }

    /**
     * Opens ShareQuestionActivity with the question text, the four answers, the type and the
     * modified question taken from qd.
     */
    public void shareQuestion(QuestionData qd) {

        Intent intent = new Intent(this, ShareQuestionActivity.class);
        intent.putExtra("question", qd.getQuestion());
        intent.putExtra("ans1", qd.getAnswer1());
        intent.putExtra("ans2", qd.getAnswer2());
        intent.putExtra("ans3", qd.getAnswer3());
        intent.putExtra("ans4", qd.getAnswer4());
        intent.putExtra("questionType", qd.getQuestionType());
        intent.putExtra("modifiedQuestion", qd.getModifiedQuestion());

        if (qd.getImage() != null) {
            intent.putExtra("questionImage", qd.getImage());
        } else {
            // A null image is sent as an empty string, so the receiver always finds a string extra
            // under "questionImage".
            intent.putExtra("questionImage", "");
        }

        startActivity(intent);

    }

    @Override
    public void onBackPressed() {

        // When the sheet is open, back only collapses it; the collapse callback then resets the
        // title, arrow and menu item.
        if (sheetExpanded) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {

            try {
                // Leaving by back starts the stats service just like continue does, but it closes
                // this screen without opening GamePlay.
                Intent svcIntent = new Intent(this, UpdateQuestionStatsService.class);
                startService(svcIntent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            finish();
            overridePendingTransition(R.anim.activity_slide_in_from_right,
                    R.anim.activity_slide_out_to_left);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_level_failed, menu);
        closeListItem = menu.findItem(R.id.closeList);
        // Hidden until the bottom sheet reports that it is expanded.
        closeListItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        int id = item.getItemId();
        if (id == R.id.closeList) {

            // Collapsing triggers the same callback as dragging the sheet down, which hides this
            // item again.
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Marks the bundle, so the next onCreate rebuilds the list from the JSON in preferences.
        outState.putBoolean("isRecreated", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // visibleActivity is empty while no activity is resumed; the ranking check in onCreate
        // needs it to be non-empty.
        ApplicationData.visibleActivity = "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set to this class's simple name while the screen is in the foreground.
        ApplicationData.visibleActivity = getClass().getSimpleName();
    }
}
