/*
 * Shows the result screen after a quiz level is finished. It scores the level from the intent
 * extras and preferences, stores the new stage and score, and lists the answered questions in a
 * bottom sheet. onCreate does the scoring and setup, then starts a chain of animations: circle
 * slide-in, the circle fill, animateViewsSequentially, slideInProgressLayout and
 * animateProgressAndScore. The last step enables Continue and may show the level-up dialog. The
 * "isRecreated" flag saved in onSaveInstanceState stops a recreated screen (after rotation, for
 * example) from crediting points or advancing the stage twice, and makes the question list load
 * from preferences instead.
 */
package qualatix.com.quiz360.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.grabner.circleprogress.CircleProgressView;

import com.google.gson.Gson;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.game.LevelThresholds;
import app.game.MessageUtils;
import app.game.PreferenceHelper;
import app.game.SlideAnimationFactory;

import app.quiz.adapters.QuestionAdapter2;
import app.quiz.question.NewLevelDialogFragment;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.services.UpdateQuestionStatsService;
import qualatix.com.quiz360.services.UpdateScoreService;
import qualatix.com.quiz360.utils.Utils;

public class LevelCompleted extends AppCompatActivity {

    RecyclerView questionsList;
    RecyclerView.Adapter questionsAdapter;
    RecyclerView.LayoutManager layoutManager;
    View bottomSheet;

    ApplicationData app;
    FrameLayout continueButton;
    CircleProgressView circleView;
    Typeface unitTypeface;
    /**
     * Passed to the circle view as its unit visibility, so the "%" sign is shown next to the
     * percentage.
     */
    Boolean showUnit = true;
    RoundCornerProgressBar progressBar;
    TextView nextBadgeScoreText;
    SlideAnimationFactory animationHelper;
    TextView levelCompletedText;
    TextView timeBonusText;
    TextView timeBonusValue;
    TextView totalPointsText;
    TextView totalPointsValue;
    TextView wellDoneText;
    RelativeLayout headerLayout;
    RelativeLayout progressBarLayout;
    RelativeLayout circleViewLayout;
    ImageView upperSep;
    ImageView middleSep;
    ImageView lowerSep;
    /**
     * Percentage of correct answers, rounded; it is the final value the circle view animates to.
     */
    int scorePercent;
    /**
     * Stored total score plus this level's points, unless the activity was recreated; shown
     * against the next level threshold in animateProgressAndScore.
     */
    int score;
    int questionCount;
    int correctAnswers;
    long timeLeft;
    int points;
    /**
     * Level read from preferences before Utils.updateUserLevel runs; comparing it with level
     * decides whether the level-up dialog appears.
     */
    int userLevel;
    /**
     * Level returned by Utils.updateUserLevel; level + 1 picks the threshold for the progress bar.
     */
    int level;
    private FirebaseAnalytics analytics;
    BottomSheetBehavior bottomSheetBehavior;
    /**
     * Updated only by the bottom sheet callback on the expanded and collapsed states;
     * onBackPressed reads it to collapse the sheet before leaving.
     */
    boolean sheetExpanded = false;
    /**
     * Assigned in onCreateOptionsMenu; the bottom sheet callback shows it on expand and hides it
     * on collapse.
     */
    MenuItem closeListItem;
    PreferenceHelper prefs;
    ImageView titleImage;
    /**
     * True only when onCreate receives a saved bundle carrying "isRecreated", written by
     * onSaveInstanceState.
     */
    boolean recreated;
    /**
     * Read from the "level_animations" preference; when false the delays in
     * animateViewsSequentially drop to zero and the slide-ins are skipped.
     */
    boolean animationsEnabled = true;

    /**
     * Fades the rows of the points table up one by one, then hands off to slideInProgressLayout,
     * which continues the chain toward animateProgressAndScore.
     */
    private void animateViewsSequentially() {

        View[] views = new View[]{upperSep,timeBonusText, timeBonusValue,middleSep, totalPointsText,totalPointsValue,lowerSep};
        // Step between rows; with animations off every row gets delay 0 and appears at once.
        int delay = animationsEnabled ? 100 : 0;

        int currentDelay = delay;
        for(int i=0; i < views.length;i++) {
            View v = views[i];

            // Indexes 2 and 5 keep the previous delay, so each value appears together with its
            // label. With delay 100: rows 0..6 start at 0, 100, 100, 300, 400, 400 and 600 ms.
            if (i == 2 || i == 5) {
                //No delay for right side
            } else {
                currentDelay = i * delay;
            }
            // The last row (lowerSep) also schedules the progress bar slide-in at the same moment
            // as its own fade, 600 ms with animations on.
            if(i==6) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        slideInProgressLayout();
                    }
                }, i * delay);
            }

            // Each view posts its own runnable, so all rows are scheduled at once and only their
            // delays set the order.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation fadeInAnim = AnimationUtils.loadAnimation(LevelCompleted.this,R.anim.bottom_up_and_fade_in);
                    v.startAnimation(fadeInAnim);
                }
            },currentDelay);
        }
    }


    /**
     * Slides the progress bar row in from the right after a fixed 1200 ms offset, then starts
     * animateProgressAndScore when the slide ends.
     */
    private void slideInProgressLayout() {

        //slide in textLayout
        Animation animSlideIn = AnimationUtils.loadAnimation(LevelCompleted.this,R.anim.slide_in_right);
        animSlideIn.setStartOffset(1200);
        // Keeps the row at its final position after the animation instead of snapping back.
        animSlideIn.setFillAfter(true);
        progressBarLayout.startAnimation(animSlideIn);
        // The listener is attached after startAnimation; the slide only runs on later frames, so
        // onAnimationEnd is still delivered.
        animSlideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animateProgressAndScore();
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Builds the answered-questions list in the bottom sheet. If the adapter constructor throws,
     * the exception is recorded and questionsAdapter stays null, so the list is left empty and
     * animateProgressAndScore skips the sheet fade and the hint.
     */
    private void setupQuestionsList(boolean hasModels,ArrayList<QuestionData> allQuestions) {

        try {
            questionsAdapter = new QuestionAdapter2(this,allQuestions,true);
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if(questionsAdapter != null) {
            questionsList = findViewById(R.id.questions_list);
            questionsList.setAdapter(questionsAdapter);
            layoutManager = new LinearLayoutManager(this);
            questionsList.setLayoutManager(layoutManager);
            // onCreate passes the tablet flag here, so on tablets the peek is set to 200 px; the
            // pre-draw listener set up in onCreate resets the peek to the header height on every
            // draw.
            if(hasModels) {
                bottomSheetBehavior.setPeekHeight(200);
            }
        }
    }

    /**
     * Final step of the chain: fills the progress bar toward the next level threshold, then shows
     * the ad if due, fades in the sheet and Continue button, and shows the level-up dialog when
     * the level rose.
     */
    private void animateProgressAndScore() {

        // Threshold of the level after the current one; LevelThresholds.levels must hold an entry
        // for level + 1.
        final int next_level_score = LevelThresholds.levels.get(level + 1);
        nextBadgeScoreText.setText(score + " / " + next_level_score);
        // Duration grows with score, 100 ms per 100 points, capped at 1500 ms. For example, score
        // 850 gives round(8.5) = 9, so 900 ms. Scores from 1450 up give 15 or more, so 1500 ms.
        // Below 50 the duration is 0.
        int intervals = Math.round(score/100.0f);
        // Progress as a percentage of the threshold. For example, 850 of 2000 gives round(42.5) =
        // 43.
        int scoreAsPercentage = Math.round(score*100.0f / next_level_score);
        // Animates the bar's "progress" property by reflection through its float setter, from the
        // current value (0, set in onCreate) to the percentage.
        ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(progressBar, "progress", new float[] { scoreAsPercentage });
        if(intervals < 15) {
            progressAnimator.setDuration(intervals*100);
        }else {
            progressAnimator.setDuration(1500);
        }
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
        // The listener is added after start(); the end comes later, so onAnimationEnd still fires.
        progressAnimator.addListener(new Animator.AnimatorListener()
        {

            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation)
            {
                ApplicationData.showAdIfDue(LevelCompleted.this);

                //List animation
                Animation fadeInAnim = AnimationUtils.loadAnimation(LevelCompleted.this,R.anim.fade_in);
                fadeInAnim.setFillAfter(true);
                try {
                    if(questionsAdapter != null && bottomSheet != null) {
                        bottomSheet.setAnimation(fadeInAnim);

                        // An empty stored value means the list hint has not yet been shown; the
                        // marker is written before showing it, so later levels skip it.
                        if(prefs.getString("show_list_hint").equals("")) {
                            prefs.putString("show_list_hint", "showed");
                            MessageUtils utils = new MessageUtils();
                            utils.showListHint(LevelCompleted.this);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // The button was disabled in onCreate; it becomes usable only here, after the
                // whole animation chain has finished.
                continueButton.startAnimation(fadeInAnim);
                continueButton.setEnabled(true);

                //If you level up show a dialog
                if(level > userLevel) {
                    ApplicationData.playSound(6,LevelCompleted.this);
                    DialogFragment dialogFragment = NewLevelDialogFragment.newInstance(Utils.formatNumber(score),level);

                    try {
                        // Any failure to show the dialog is ignored so the rest of the screen
                        // keeps working.
                        dialogFragment.show(getFragmentManager(), "new_level_dialog");

                    }catch(Exception e) {}
                }
            }
            @Override
            public void onAnimationCancel(Animator animation)
            {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Treats the level as perfect when every question was answered correctly. Both extras default
     * to 0, so missing extras also count as perfect.
     */
    private void showPerfectLevelText() {

        if(questionCount == correctAnswers) {
            wellDoneText.setText(R.string.prefect_level_double_points);
        }else {
            wellDoneText.setText("");
            wellDoneText.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Copies the question, its four answers, the type and the modified text into extras for
     * ShareQuestionActivity.
     */
    public void shareQuestion(QuestionData cd) {
        Intent intentApp = new Intent(this, ShareQuestionActivity.class);
        intentApp.putExtra("question", cd.getQuestion());
        intentApp.putExtra("ans1", cd.getAnswer1());
        intentApp.putExtra("ans2", cd.getAnswer2());
        intentApp.putExtra("ans3", cd.getAnswer3());
        intentApp.putExtra("ans4", cd.getAnswer4());
        intentApp.putExtra("questionType", cd.getQuestionType());
        intentApp.putExtra("modifiedQuestion", cd.getModifiedQuestion());
        // A null image is sent as an empty string, so "questionImage" is always present as a
        // string extra.
        if(cd.getImage() != null) {
            intentApp.putExtra("questionImage",cd.getImage());
        }else {
            intentApp.putExtra("questionImage","");
        }

        startActivity(intentApp);
    }

    @Override
    public void onBackPressed() {
      // Back first collapses an expanded sheet; only a second press leaves the screen.
      if(sheetExpanded) {
          bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
      } else {
          try {
              Intent intent = new Intent(this,UpdateQuestionStatsService.class);
              startService(intent);
          }catch(Exception e) {
              FirebaseCrashlytics.getInstance().recordException(e);
          }
          // CLEAR_TOP with SINGLE_TOP returns to an existing MainSlidingTabs on the back stack and
          // delivers the intent to that instance instead of stacking a new one.
          Intent activityIntent = new Intent(this,MainSlidingTabs.class);
          activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          startActivity(activityIntent);
          finish();
          overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);
      }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved bundle exists only after a recreation, and it then carries the flag put in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            recreated = savedInstanceState.getBoolean("isRecreated");
        }

        prefs = new PreferenceHelper(this);

        animationsEnabled = prefs.getBoolean("level_animations",true);
        app = (ApplicationData) getApplication();
        analytics = FirebaseAnalytics.getInstance(this);

        //Apply the saved language
        Utils.applyLanguage(this,prefs);
        // The language is applied before the layout is inflated, so the strings load in the chosen
        // language.
        setContentView(R.layout.activity_level_completed);

        //Formatting action bar
        getSupportActionBar().setTitle("");
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_action_bar_no_drawer);
        View customView = getSupportActionBar().getCustomView();
        titleImage = (ImageView) customView.findViewById(R.id.title);

        ColorDrawable colorDrawable
                = new ColorDrawable(getResources().getColor(R.color.bg_green));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setElevation(0);

        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#39bf96"));

        // Missing extras default to 0.
        questionCount = getIntent().getIntExtra("noq",0);
        correctAnswers = getIntent().getIntExtra("correctAnswers",0);
        timeLeft = getIntent().getLongExtra("timeLeft",0);
        // For example, 7 of 10 gives 70. With questionCount 0 the division yields NaN, which
        // Math.round turns into 0.
        scorePercent = (int)Math.round((((double)correctAnswers/(double)questionCount)) * 100);
        int timeLimit = prefs.getInt("time_limit");
        int currentStage = 0;

        //Calculate points
        int pointsPerSecond = timeLimit == 90 ? 2 : timeLimit == 120 ? 1 : 4;
        // Milliseconds are truncated to whole seconds. For example, 23500 ms with a 90 s limit
        // gives 23 × 2 = 46 bonus points.
        long timeBonus = (timeLeft/1000) * pointsPerSecond;
        int pointsPerQuestion = 10;
        // For example, 8 correct answers give 80, doubled to 160 if all 8 questions were right;
        // with the 46-point bonus the level is worth 206.
        int basicPoints = correctAnswers * pointsPerQuestion;
        //If perfect level - double points
        if(questionCount == correctAnswers) {
            basicPoints *= 2;
        }
        points = (int)timeBonus + basicPoints;

        //Add this level's points only if the activity was not recreated
        score = prefs.getInt("user_score");
        // On recreation the stored score already includes this level, so points are added again
        // only on the first creation.
        if(!recreated) {
            score += points;
        }
        currentStage = prefs.getInt("user_stage");
        // The first creation already stored stage + 1, so it is decremented to show the same level
        // number after recreation.
        if(recreated) {
            //If recreated currentStage = next level, do not increment it
            currentStage--;
        }

        //Advance the stage, reset the fail count and add the points
        if(!recreated) {
            // Runs once per finished level: the stage advances, the fail counter resets and points
            // are credited through ApplicationData.
            prefs.putInt("user_stage", currentStage + 1);
            prefs.putInt("fail_count", 0);
            ApplicationData.addScore(points);
        }
        userLevel = prefs.getInt("user_level");
        // Must run after user_level is read above, or the level-up comparison would see the new
        // level on both sides.
        level = Utils.updateUserLevel(prefs,this);

        headerLayout = findViewById(R.id.header);
        progressBarLayout = findViewById(R.id.progress_bar_lo);
        circleViewLayout = findViewById(R.id.circleViewLo);

        //Texts
        upperSep =  findViewById(R.id.upper_sep);
        middleSep =  findViewById(R.id.middle_sep);
        lowerSep =  findViewById(R.id.lower_sep);
        timeBonusText =  findViewById(R.id.time_bonus_text);
        timeBonusValue =  findViewById(R.id.time_bonus_value);
        totalPointsText =  findViewById(R.id.total_points_text);
        totalPointsValue =  findViewById(R.id.total_points_value);
        timeBonusText =  findViewById(R.id.time_bonus_text);
        timeBonusValue =  findViewById(R.id.time_bonus_value);
        totalPointsText = findViewById(R.id.total_points_text);
        totalPointsValue = findViewById(R.id.total_points_value);
        // For Hebrew the label and value strings go into swapped views, so labels end up in the
        // *Value views and amounts in the *Text views.
        if(prefs.getLanguage().equals("he")) {
            timeBonusValue.setText(getResources().getString(R.string.time_bonus));
            timeBonusText.setText(timeBonus + " " + getResources().getString(R.string.pts));
            totalPointsValue.setText(getResources().getString(R.string.points));
            totalPointsText.setText(basicPoints + " " + getResources().getString(R.string.pts));
        }else {
            timeBonusText.setText(getResources().getString(R.string.time_bonus));
            totalPointsText.setText(getResources().getString(R.string.points));
            timeBonusValue.setText(timeBonus + " " + getResources().getString(R.string.pts));
            totalPointsValue.setText(basicPoints + " " + getResources().getString(R.string.pts));
        }

        levelCompletedText = findViewById(R.id.level_completed_tv);
        // Shows the stage as it was before the increment above. For example, a stored 4 shows 4
        // and stores 5; after recreation the stored 5 is decremented back to 4.
        levelCompletedText.setText(getResources().getString(R.string.level_completed,currentStage));
        wellDoneText = findViewById(R.id.well_done_tv);
        showPerfectLevelText();

        continueButton = findViewById(R.id.continueBtn);
        // Stays disabled until animateProgressAndScore finishes.
        continueButton.setEnabled(false);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot start GamePlay again before this activity
                // finishes.
                continueButton.setEnabled(false);
                ApplicationData.playSound(5,LevelCompleted.this);
                try {
                    Intent intent = new Intent(LevelCompleted.this,UpdateQuestionStatsService.class);
                    startService(intent);
                }catch(Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Continue goes straight to the next level.
                Intent activityIntent = new Intent(LevelCompleted.this, GamePlay.class);
                startActivity(activityIntent);
                overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);
                finish();
            }
        });

        //Initialize circle score
        boolean tablet = getResources().getBoolean(R.bool.isTablet);
        circleView = findViewById(R.id.circleView);
        if(tablet) {
            // Text sizes are given in sp and converted to pixels by dpToPx using the system
            // display metrics.
            circleView.setTextSize(dpToPx(TypedValue.COMPLEX_UNIT_SP,48));
        }else {
            circleView.setTextSize(dpToPx(TypedValue.COMPLEX_UNIT_SP,24));
        }

        circleView.setUnitTextTypeface(unitTypeface);
        circleView.setUnitVisible(showUnit);
        circleView.setUnit("%");
        if(tablet) {
            circleView.setUnitSize(dpToPx(TypedValue.COMPLEX_UNIT_SP,36));
        }else {
            circleView.setUnitSize(dpToPx(TypedValue.COMPLEX_UNIT_SP,18));
        }
        circleView.setTextTypeface(unitTypeface);
        circleView.setMaxValue(100);

        if(animationsEnabled) {
            // Resets the circle to 0 before the slide-in, so the later fill starts from empty.
            circleView.setValueAnimated(0, 0, 10L);
        }
        //Animation
        animationHelper = new SlideAnimationFactory();

        bottomSheet = findViewById(R.id.bottom_sheet);
        // init bottom sheet behavior
        try {
            // BottomSheetBehavior.from throws if the view has no bottom sheet behavior in a
            // CoordinatorLayout; the exception is recorded and the sheet setup is skipped.
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

            // Runs before every draw and returns true so drawing proceeds; this keeps the
            // collapsed sheet exactly as tall as the header, even after layout changes.
            headerLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    bottomSheetBehavior.setPeekHeight(headerLayout.getHeight());
                    return true;
                }
            });
            // set callback for changes
            bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Only the expanded and collapsed states are handled; dragging and settling
                    // leave sheetExpanded at its last value.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        sheetExpanded = true;
                        //Show "collapse list" menu item
                        closeListItem.setVisible(true);

                        if(titleImage != null) {
                            //Add a left margin
                            if(titleImage.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                ViewGroup.MarginLayoutParams p = (LinearLayout.LayoutParams) titleImage.getLayoutParams();
                                if(p != null) {
                                    p.setMargins(Utils.dpToPx(LevelCompleted.this,18), 0, 0, 0);
                                    titleImage.setLayoutParams(p);
                                }
                            }else  if(titleImage.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                ViewGroup.MarginLayoutParams p = (RelativeLayout.LayoutParams) titleImage.getLayoutParams();
                                if(p != null) {
                                    p.setMargins(Utils.dpToPx(LevelCompleted.this,18), 0, 0, 0);
                                    titleImage.setLayoutParams(p);
                                }
                            }
                        }

                        // The arrow turns 180 degrees over 750 ms to point the other way while the
                        // sheet is open.
                        ImageView arrow = bottomSheet.findViewById(R.id.arrow);
                        if(arrow != null) {
                            arrow.animate().rotation(180).setDuration(750).start();
                        }

                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        sheetExpanded = false;
                        //Hide "collapse list" menu item
                        closeListItem.setVisible(false);

                        if(titleImage != null) {
                            //Remove the margins
                            if(titleImage.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                ViewGroup.MarginLayoutParams p = (LinearLayout.LayoutParams) titleImage.getLayoutParams();
                                if(p != null) {
                                    p.setMargins(0, 0, 0, 0);
                                    titleImage.setLayoutParams(p);
                                }
                            }else if(titleImage.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                ViewGroup.MarginLayoutParams p = (RelativeLayout.LayoutParams) titleImage.getLayoutParams();
                                if(p != null) {
                                    p.setMargins(0, 0, 0, 0);
                                    titleImage.setLayoutParams(p);
                                }
                            }
                        }
                        ImageView arrow = bottomSheet.findViewById(R.id.arrow);
                        if(arrow != null) {
                            arrow.animate().rotation(0).setDuration(750).start();
                        }

                        //Scroll to the first question in the list
                        bottomSheet.scrollTo(0,0);
                    }
                }
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        //Init list
        Gson gson = new Gson();
        // On the first creation the answered questions are written to preferences as JSON, so a
        // recreated screen can rebuild the list. The list shown is parsed back from that JSON,
        // which gives a new list object rather than the static one.
        if(ApplicationData.activeQuestions != null && !recreated) {
            String answeredQuestionsJson =  gson.toJson(ApplicationData.answeredQuestions);
            prefs.putString("lastLevelQuestions",answeredQuestionsJson);
            ArrayList<QuestionData> allQuestions = (ArrayList<QuestionData>) gson.fromJson(answeredQuestionsJson, new TypeToken<List<QuestionData>>() { }.getType());
            setupQuestionsList(tablet,allQuestions);

        }else if(recreated) {
            try {
                String answeredQuestionsJson = prefs.getString("lastLevelQuestions");
                if(answeredQuestionsJson != null && !answeredQuestionsJson.isEmpty()) {
                    ArrayList<QuestionData> allQuestions = (ArrayList<QuestionData>) gson.fromJson(answeredQuestionsJson, new TypeToken<List<QuestionData>>() {
                    }.getType());
                    if(allQuestions != null && !allQuestions.isEmpty()) {
                        setupQuestionsList(tablet, allQuestions);
                    }
                }
            }catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        if(animationsEnabled) {
            // Both slides last 1500 ms and start after 600 ms. The same text animation object
            // drives both text views, so they move together.
            Animation slideInCircleView = animationHelper.createSlide(false, 1500, true, true);
            Animation slideInText = animationHelper.createSlide(true, 1500, true, true);
            slideInText.setStartOffset(600);
            levelCompletedText.setAnimation(slideInText);
            wellDoneText.setAnimation(slideInText);
            circleViewLayout.setAnimation(slideInCircleView);
            slideInCircleView.setStartOffset(600);
            // The circle's slide-in drives the rest: its start plays the sound, and its end fills
            // the circle over 1500 ms and starts the points rows 1400 ms later.
            slideInCircleView.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    circleView.setValueAnimated(0, scorePercent, 1500L);
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            animateViewsSequentially();
                        }
                    }, 1400);
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    ApplicationData.playSound(7, LevelCompleted.this);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }else{
            // Without animations the views are simply made visible, the circle fills in 600 ms and
            // the rows start after 555 ms. slideInProgressLayout still waits its 1200 ms offset.
            levelCompletedText.setVisibility(View.VISIBLE);
            wellDoneText.setVisibility(View.VISIBLE);
            circleViewLayout.setVisibility(View.VISIBLE);
            ApplicationData.playSound(7,LevelCompleted.this);
            circleView.setValueAnimated(0, scorePercent, 600L);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateViewsSequentially();
                }
            }, 555);
        }

        // Looked up after the animations are scheduled; this is early enough because
        // animateProgressAndScore only runs from posted callbacks, after onCreate returns.
        progressBar = (RoundCornerProgressBar) findViewById(R.id.progress_bar);
        nextBadgeScoreText = (TextView) findViewById(R.id.next_badge_score_tv);
        progressBar.setProgress(0);
        // Both callbacks are empty, so this screen ignores the outcome of startRandomTask.
        QuestionsManager qm = new QuestionsManager() {
            @Override
            public void onDatabaseError() {

            }

            @Override
            public void onLoadFinished() {

            }
        };
        qm.startRandomTask(this, "general",level);
        // The service gets the level's details, including the pre-increment stage. This block has
        // no recreation check, so it also runs after recreation.
        try {
            Intent intent = new Intent(this, UpdateScoreService.class);
            intent.putExtra("correctAnswers",correctAnswers);
            intent.putExtra("level",level);
            intent.putExtra("numberOfQuestions",questionCount);
            intent.putExtra("stage", currentStage);
            intent.putExtra("timeLeft",timeLeft);
            intent.putExtra("timeLimit",timeLimit);
            intent.putExtra("points",points);
            startService(intent);

        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_level_failed, menu);
        // The close item starts hidden and is shown only while the sheet is expanded.
        closeListItem = menu.findItem(R.id.closeList);
        closeListItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.closeList:
                // Collapsing the sheet fires the bottom sheet callback, which hides this item
                // again.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared while paused, so ApplicationData.currentScreen names this activity only while it
        // is in the foreground.
        ApplicationData.currentScreen = "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the simple class name, "LevelCompleted", while the screen is visible.
        ApplicationData.currentScreen = this.getClass().getSimpleName();
    }



    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Set every time state is saved, so any later recreation from this bundle skips the
        // scoring side effects in onCreate.
        savedInstanceState.putBoolean("isRecreated", true);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Reads the language from preferences through the base context, because the activity's own
        // resources do not exist yet.
        String lang = new PreferenceHelper(base).getString("lang");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        // From N_MR1 on, a configuration context carries the locale. On N and earlier the shared
        // Resources configuration is changed in place. Either way the result is wrapped for
        // ViewPump.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            base = createLocaleContext(base, locale);
        }
        else {
            base = updateLegacyLocale(base, locale);
        }
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private Context createLocaleContext(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private Context updateLegacyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Converts a value in the given TypedValue unit (sp in this file) to pixels with the system
     * display metrics, truncating the fraction.
     */
    int dpToPx(int unit, float dp) {
        return (int) TypedValue.applyDimension(unit, dp, Resources.getSystem().getDisplayMetrics());
    }
}
