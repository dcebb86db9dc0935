/*
 * Shows the result screen after a quiz round. onCreate reads the round's outcome from Intent
 * extras and picks a scoring routine by gameType and isSuccess. That routine writes the new score,
 * stage and counters through PreferenceHelper and ApplicationData, and a background service is
 * started to report the points. The round's questions are then rebuilt for review, cached as JSON
 * in preferences so a recreated activity can restore them, and a bottom sheet loads and posts
 * per-question comments through Retrofit. The isRecreated flag, saved in onSaveInstanceState,
 * keeps a configuration change from adding points or starting the score service a second time.
 * Progress-bar animations, a time-limit popup and Firebase Analytics events complete the screen.
 */
package qualatix.com.quiz360.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSmoothScroller;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ironsource.mediationsdk.IronSource;

import app.quiz.adapters.CommentAdapter;
import app.quiz.adapters.ReviewAdapter;

import app.game.LevelThresholds;
import app.game.PreferenceHelper;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import app.quiz.question.LevelUpPopupFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.customviews.CustomScrollLayoutManager;
import qualatix.com.quiz360.model.ChallengeData;
import qualatix.com.quiz360.model.Comment;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.model.QuestionReviewItem;
import qualatix.com.quiz360.model.StageEndedData;
import qualatix.com.quiz360.model.WikipediaSearchResultItem;
import qualatix.com.quiz360.services.GetUserRanking;
import qualatix.com.quiz360.services.UpdateChallengeScoreService;
import qualatix.com.quiz360.services.UpdateQuestionStatsService;
import qualatix.com.quiz360.services.UpdateScoreService;
import qualatix.com.quiz360.utils.Utils;

import androidx.transition.Transition;
import androidx.transition.TransitionManager;

public class GameOverActivity extends AppCompatActivity {
    RecyclerView questionsRecyclerView;
    ReviewAdapter questionsAdapter;
    /**
     * gameType selects the scoring and logging branch in onCreate. timeLimit is the stored limit
     * read when the time popup opens, and newTimeLimit is the popup's current selection;
     * newTimeLimit stays 0 until a timer button is tapped.
     */
    int gameType, lives, questionNumber, levelThreshold, newTimeLimit, timeLimit;
    /**
     * The question whose comments are open in the bottom sheet. showComments sets it, and
     * postComment and createComment read it for the language id and the adapter.
     */
    QuestionReviewItem reviewItem;
    Button retryInternetButton;
    BottomSheetBehavior bottomSheetBehavior;
    RecyclerView.SmoothScroller scrollHelper;
    EditText commentEditText;
    RecyclerView.LayoutManager commentsLayoutManager;
    CustomScrollLayoutManager questionsLayoutManager;
    ConstraintLayout commentsLayout, timeSettingLayout, bottomSheetContent;
    ProgressBar commentsProgressBar, internetProgressBar;
    Group noInternetGroup;
    ApplicationData application;
    /**
     * Backing list for CommentAdapter. A successful server response replaces it, and createComment
     * appends locally posted comments to it.
     */
    List<Comment> comments;
    CommentAdapter commentsAdapter;
    FrameLayout closeBottomSheetButton;
    ImageView commentsHeaderImage, draggableBackground;
    Gson jsonHelper;
    TextView explainView, commentsCountView;
    RecyclerView commentsRecyclerView;
    private FirebaseAnalytics analytics;
    /**
     * questionId and challengeId are -1 until set, and findChallengeById treats any id of 0 or
     * less as no challenge. commentsTopMargin is 0 until showComments captures the layout's
     * original margin. pointsWon holds the challenge points credited this round, and earnedPoints
     * holds the stage points.
     */
    int newScore, questionId = -1, correctAnswers, questionCount, userLevel, previousLevel, userScore, commentsTopMargin, scorePercent, challengeId = -1, stage, retryCount, earnedPoints, stagePoints, millionaireStatus, millionairePoints, pointsWon;
    /**
     * timeLeft is in milliseconds: applyStageCompletion divides it by 1000, and the analytics
     * methods compare it against 1000.
     */
    long timeLeft, stageTimeBonus;
    String language;
    /**
     * isRecreated is true only when the activity is restored from saved state. startReported makes
     * the result sound play at most once per instance.
     */
    boolean isSuccess, settingsPopupShown, isRecreated, startReported;
    ChallengeData challenge;
    PreferenceHelper preferences;

    /**
     * The comment is shown locally first and then posted. If the post fails it is taken out of the
     * list and its text is put back into the input.
     */
    private void postComment() {
        // createComment must read the input before clearCommentInput empties it. It also appends
        // the comment to the visible list, so the user sees it before the server replies.
        final Comment comment = createComment();
        // Runs before clearCommentInput so the edit text still has focus and can supply the window
        // token that hideKeyboard needs.
        hideKeyboard();
        clearCommentInput();
        // Scrolls to the entry that createComment has just appended at the end of comments.
        scrollCommentsToEnd();
        String token = preferences.getString("app_token");
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // A separate Retrofit client is built for each post. The Gson converter turns the
        // JsonObject below into the request body.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://quiz-backend.example/api/").addConverterFactory(GsonConverterFactory.create()).client(httpClient.build()).build();
        Quiz360ServiceInterface client = retrofit.create(Quiz360ServiceInterface.class);
        JsonObject comment2 = new JsonObject();
        comment2.addProperty("commentText", comment.getCommentText());
        comment2.addProperty("questionID", questionId);
        comment2.addProperty("lang", preferences.getString("lang"));
        // entID is derived from the language and whether the question is a challenge question.
        // This is the same pairing showComments uses when fetching, so a posted comment is filed
        // where it will be read back.
        comment2.addProperty("entID", Utils.getLanguageId(preferences.getString("lang"), reviewItem.getQuestionData().isChallengeQuestion()));
        retrofit2.Call<Void> call = client.sendComment(token, comment2);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // An unsuccessful status is handled like a network failure: the local entry is
                // withdrawn and the text goes back into the input.
                if (!response.isSuccessful())
                    revertComment(comment);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                revertComment(comment);
            }
        });
    }

    /**
     * List.remove(Object) drops the first element equal to the comment, and the adapter is
     * refreshed only when something was removed. The text is restored in every case so the user
     * can send it again.
     */
    private void revertComment(Comment comment) {
        if (comments != null && comments.remove(comment) && commentsAdapter != null)
            commentsAdapter.notifyDataSetChanged();
        commentEditText.setText(comment.getCommentText());
    }

    /**
     * Lights only the button that matches the stored limit; for example, 90 lights timer90. Any
     * other stored value leaves all four buttons as the layout draws them.
     */
    private void highlightSelectedTimer(Button timer60, Button timer90, Button timer120, Button timer240) {
        if (timeLimit == 60) {
            timer60.setBackgroundResource(R.drawable.settings_timer_on);
            timer60.setTextColor(Color.WHITE);
        } else if (timeLimit == 90) {
            timer90.setBackgroundResource(R.drawable.settings_timer_on);
            timer90.setTextColor(Color.WHITE);
        } else if (timeLimit == 120) {
            timer120.setBackgroundResource(R.drawable.settings_timer_on);
            timer120.setTextColor(Color.WHITE);
        } else if (timeLimit == 240) {
            timer240.setBackgroundResource(R.drawable.settings_timer_on);
            timer240.setTextColor(Color.WHITE);
        }
    }

    /**
     * The level comes from the stored user_stage rather than the stage field, which onCreate sets
     * only after this call. A remaining time of 1000 ms or less is reported as 0: 800 ms is sent
     * as 0, while 4500 ms is sent unchanged.
     */
    private void logLevelFailed() {
        if (analytics == null) return;

        int level = preferences.getInt("user_stage");
        Bundle bundle = new Bundle();
        bundle.putLong("level", level);
        bundle.putInt("lives", lives);
        if (timeLeft <= 1000) {
            bundle.putLong("time_left", 0);
        } else {
            bundle.putLong("time_left", timeLeft);
        }
        analytics.logEvent("level_failed", bundle);
    }

    /**
     * Reads the stage field, which applyStageCompletion fills just before this call in onCreate.
     * Swapping the two calls would log a stale stage.
     */
    private void logLevelUp() {
        if (analytics == null) return;

        Bundle bundle = new Bundle();
        bundle.putLong("level", stage);
        bundle.putLong("time_left", timeLeft);
        bundle.putInt("lives", lives);
        analytics.logEvent("level_up", bundle);
    }

    /**
     * Runs from attachBaseContext, before onCreate, so it creates its own PreferenceHelper because
     * the preferences field is not yet set. Locale.setDefault also changes JVM-wide formatting,
     * including the SimpleDateFormat in createComment. SDK_INT greater than N takes the
     * configuration-context path; N itself and older take the legacy in-place update.
     */
    private Context updateLocaleContext(Context context) {
        PreferenceHelper prefs = new PreferenceHelper(context);
        String langCode = prefs.getString("lang");
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return createLocalizedContext(context, locale);
        } else {
            return updateLegacyLocale(context, locale);
        }
    }

    /**
     * Picks one of three events. A success logs challenge_success. A failure in gameType 1 or 2
     * with pointsWon above 0 logs challenge_partial, and every other failure logs challenge_fail.
     * For example, gameType 2 failed with 2 correct on a 500-point challenge gives pointsWon 100,
     * so the event is challenge_partial.
     */
    private void logChallengeResult(boolean isSuccess) {
        if (analytics == null) return;

        Bundle bundle = new Bundle();
        if (timeLeft <= 1000) {
            bundle.putLong("time_left", 0);
        } else {
            bundle.putLong("time_left", timeLeft);
        }
        // The challenge-specific keys are added only when a challenge object was found; the
        // remaining keys are always sent.
        if (challenge != null) {
            bundle.putInt("challenge_type", challenge.getGameType());
            bundle.putInt("challenge_points", challenge.getPoints());
            bundle.putString("chellenge_category", challenge.getCategory());
        }
        bundle.putInt("chellenge_id", challengeId);
        bundle.putInt("number_of_questions", questionCount);
        bundle.putInt("correct_answers", correctAnswers);
        bundle.putInt("lives", lives);

        if (isSuccess) {
            analytics.logEvent("challenge_success", bundle);
        } else {
            if (gameType == 1 || gameType == 2) {
                if (pointsWon > 0) {
                    analytics.logEvent("challenge_partial", bundle);
                } else {
                    analytics.logEvent("challenge_fail", bundle);
                }
            } else {
                analytics.logEvent("challenge_fail", bundle);
            }
        }
    }

    /**
     * Always returns a Comment. For non-empty input it trims the text, adds the user's name, photo
     * and today's date, appends it to comments and switches the panel from the placeholder to the
     * list. For empty input only the empty text is set, and neither the list nor the UI changes.
     */
    private Comment createComment() {
        Comment comment = new Comment();
        comment.setCommentText(commentEditText.getText().toString());
        if (!TextUtils.isEmpty(comment.getCommentText())) {

            comment.setCommentText(comment.getCommentText().trim());
            comment.setUserName(preferences.getString("user_name"));
            comment.setImageUrl(preferences.getString("user_photo"));

            // The month abbreviation follows the default locale, which updateLocaleContext has set
            // to the app language.
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
            String dateAsString = formatter.format(Calendar.getInstance().getTime());
            comment.setCommentDate(dateAsString);

            // A null or empty list is replaced by a fresh ArrayList. A non-empty list, such as the
            // one from the server response, is appended to in place.
            if (comments != null && comments.size() > 0) {
                comments.add(comment);
            } else {
                comments = new ArrayList<>();
                comments.add(comment);
            }
            // For a question that had no comments and no adapter yet, the adapter and layout
            // manager are created here. Otherwise the existing adapter is handed the updated list.
            if (commentsAdapter == null) {
                commentsAdapter = new CommentAdapter(this, reviewItem, comments);
                commentsLayoutManager = new LinearLayoutManager(this);
                commentsRecyclerView.setLayoutManager(commentsLayoutManager);
                commentsRecyclerView.setAdapter(commentsAdapter);

                draggableBackground.setVisibility(View.GONE);
                LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams(
                        draggableBackground.getLayoutParams().width,
                        draggableBackground.getLayoutParams().height,
                        0);
                draggableBackground.setLayoutParams(linearLp);
            } else {
                ((CommentAdapter) commentsRecyclerView.getAdapter()).setComments(comments);
            }

            // Swaps the panel's layout weights: the placeholder background gets weight 0 and is
            // hidden, and the list gets weight 1. This mirrors the non-empty branch of
            // showComments.
            draggableBackground.setVisibility(View.GONE);
            LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams(
                    draggableBackground.getLayoutParams().width,
                    draggableBackground.getLayoutParams().height,
                    0);
            draggableBackground.setLayoutParams(linearLp);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    commentsRecyclerView.getLayoutParams().width,
                    commentsRecyclerView.getLayoutParams().height,
                    1);
            // Rebuilt LayoutParams carry no margins, so the top margin that showComments captured
            // is reapplied; without it the list would move up under the header.
            layoutParams.setMargins(0, commentsTopMargin, 0, 0);

            commentsRecyclerView.setLayoutParams(layoutParams);
            commentsRecyclerView.setVisibility(View.VISIBLE);
        }
        return comment;
    }

    /**
     * Adds one to fail_count and lowers perfect_stage_count by one, but never below zero: 3
     * becomes 2, and 0 stays 0. applyStageCompletion resets fail_count to 0 on the next completed
     * stage.
     */
    private void recordFailure() {
        int failCount = preferences.getInt("fail_count");
        preferences.putInt("fail_count", failCount + 1);
        int perfectAchievementCount = preferences.getInt("perfect_stage_count");
        if (perfectAchievementCount > 0) {
            preferences.putInt("perfect_stage_count", perfectAchievementCount - 1);
        }
    }

    /**
     * TargetApi only silences lint. The method is reached only when SDK_INT is above N, where
     * createConfigurationContext with setLocale is available.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private Context createLocalizedContext(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Changes the shared Resources configuration in place and returns the same context, unlike the
     * newer path, which returns a new context.
     */
    private Context updateLegacyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Rank refresh runs at most every 600 seconds. It also needs a positive stored score and a
     * non-empty visibleActivity.
     */
    private void updateUserRankIfNeeded() {
        long lastRankUpdate = preferences.getLong("user_rank_update_time");
        Calendar cal = Calendar.getInstance();
        long actualTime = cal.getTimeInMillis();
        // The stored timestamp and the current time are both in milliseconds, so the difference is
        // turned into seconds. For example, an update 700,000 ms ago gives 700 s, which is over
        // the 600 s limit, so a refresh starts.
        long timeDiifInSeconds = (actualTime - lastRankUpdate) / 1000;
        if (timeDiifInSeconds > 60 * 10) {
            if (preferences.getInt("user_score") > 0 && ApplicationData.visibleActivity != null && !ApplicationData.visibleActivity.isEmpty()) {
                try {
                    // startService can throw, for example when the app is not allowed to start a
                    // service at that moment. The error is sent to Crashlytics and the rank
                    // refresh is just skipped.
                    startService(new Intent(this, GetUserRanking.class));
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }
        }
    }

    /**
     * Slides the panel down by its own height over 600 ms. Clicks are disabled while it moves. At
     * the end it is made GONE and its animation cleared; otherwise fillAfter would keep it drawn
     * at the offset. The null check guards the listener, which runs after the animation finishes.
     */
    private void hideTimeSettingsPopup() {

        timeSettingLayout.setClickable(false);
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, timeSettingLayout.getLayoutParams().height);
        animation.setDuration(600);
        animation.setFillAfter(true);
        animation.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (timeSettingLayout != null) {
                    timeSettingLayout.setClickable(true);
                    timeSettingLayout.setVisibility(View.GONE);
                    timeSettingLayout.clearAnimation();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        timeSettingLayout.startAnimation(animation);
    }

    /**
     * Credits the full challenge points. On a recreated instance nothing is added and newScore is
     * just the stored score, so a rotation does not count the points twice.
     */
    private void applyBasicResult() {
        stageTimeBonus = 0;
        pointsWon = challenge.getPoints();
        int preUserScore = preferences.getInt("user_score");
        if (!isRecreated) {
            newScore = preUserScore + challenge.getPoints();
        } else {
            newScore = preUserScore;
        }
        if (!isRecreated) {
            ApplicationData.addScore(challenge.getPoints());
        }
        // previousLevel is read before Utils.updateUserLevel runs. animateUserLevelProgress
        // compares it with userLevel to decide whether to show the level-up popup.
        previousLevel = preferences.getInt("user_level");
        int nextLevel = Utils.updateUserLevel(preferences, this);
        userLevel = nextLevel;
        // levelThreshold is later passed to LevelUpPopupFragment.newInstance when the level rises.
        levelThreshold = LevelThresholds.levels.get(nextLevel).intValue();

    }

    /**
     * The partial-credit table must run before pointsWon is read from the challenge status,
     * because that read depends on it.
     */
    private void applyChallengeResult() {
        stageTimeBonus = 0;
        int preUserScore = preferences.getInt("user_score");
        updateChallengePointsWon();
        pointsWon = challenge.getChallengeStatus().getPointsWon();
        if (!isRecreated) {
            newScore = preUserScore + challenge.getChallengeStatus().getPointsWon();
        } else {
            newScore = preUserScore;
        }
        if (!isRecreated) {
            ApplicationData.addScore(challenge.getChallengeStatus().getPointsWon());
        }
        previousLevel = preferences.getInt("user_level");
        int nextLevel = Utils.updateUserLevel(preferences, this);
        userLevel = nextLevel;
        levelThreshold = LevelThresholds.levels.get(nextLevel).intValue();

    }

    /**
     * Success earns the full points. A failure earns a share that depends on correct answers,
     * using integer division: with 300 points, 0 correct gives 0, 1 gives 30, 2 gives 60 and 3
     * gives 100. A failure with more than 3 correct answers leaves the stored pointsWon as it was.
     */
    private void updateChallengePointsWon() {
        if (isSuccess) {
            challenge.getChallengeStatus().setPointsWon(challenge.getPoints());
        } else {
            if (correctAnswers == 0) {
                challenge.getChallengeStatus().setPointsWon(0);
            } else if (correctAnswers == 1) {
                challenge.getChallengeStatus().setPointsWon(challenge.getPoints() / 10);
            } else if (correctAnswers == 2) {
                challenge.getChallengeStatus().setPointsWon(challenge.getPoints() / 5);
            } else if (correctAnswers == 3) {
                challenge.getChallengeStatus().setPointsWon(challenge.getPoints() / 3);
            }
        }

    }

    /**
     * The amount comes from the millionairePoints extra (default 0), so success and failure both
     * credit whatever the game screen passed in.
     */
    private void applyMillionaireResult() {
        stageTimeBonus = 0;
        int preUserScore = preferences.getInt("user_score");
        challenge.getChallengeStatus().setPointsWon(millionairePoints);
        pointsWon = millionairePoints;
        if (!isRecreated) {
            newScore = preUserScore + millionairePoints;
        } else {
            newScore = preUserScore;
        }
        if (!isRecreated) {
            ApplicationData.addScore(millionairePoints);
        }
        previousLevel = preferences.getInt("user_level");
        int nextLevel = Utils.updateUserLevel(preferences, this);
        userLevel = nextLevel;
        levelThreshold = LevelThresholds.levels.get(nextLevel).intValue();

    }

    /**
     * Worked example with time_limit 60, which falls to the default factor 4. If 12,500 ms are
     * left, the bonus is 12 s × 4 = 48. With 8 of 10 correct, stagePoints is 80 and earnedPoints
     * is 128. With 10 of 10 correct, stagePoints doubles to 200 and earnedPoints is 248.
     */
    private void applyStageCompletion() {
        int timeLimit = preferences.getInt("time_limit");
        // Shorter time limits give a larger bonus per second left
        int timeBonusFactor;
        if (timeLimit == 90) {
            timeBonusFactor = 2;
        } else if (timeLimit == 120) {
            timeBonusFactor = 1;
        } else if (timeLimit == 240) {
            timeBonusFactor = 0;
        } else {
            timeBonusFactor = 4;
        }

        // Integer division drops the partial second before multiplying, so 12,999 ms counts as 12
        // s.
        stageTimeBonus = (timeLeft / 1000) * timeBonusFactor;

        stagePoints = correctAnswers * 10;
        if (questionCount == correctAnswers) {
            stagePoints *= 2;
        }
        earnedPoints = ((int) stageTimeBonus) + stagePoints;
        int preUserScore = preferences.getInt("user_score");
        if (!isRecreated) {
            newScore = preUserScore + earnedPoints;
        } else {
            newScore = preUserScore;
        }
        int nextLevel = Utils.updateUserLevel(preferences, this);
        userLevel = nextLevel;
        // This path takes the threshold entry one index past nextLevel.
        levelThreshold = LevelThresholds.levels.get(nextLevel + 1).intValue();
        // The first run stores user_stage as stage + 1. A recreated instance reads that
        // incremented value, so it steps back one to report the same stage number again.
        stage = preferences.getInt("user_stage");
        if (isRecreated) {
            stage--;
        }
        if (!isRecreated) {
            preferences.putInt("user_stage", stage + 1);
            preferences.putInt("fail_count", 0);
            ApplicationData.addScore(earnedPoints);
            // A fully correct stage adds one to perfect_stage_count. With a positive count, at
            // most one wrong answer also adds one, and more mistakes subtract one. With a zero
            // count and any mistake, the count is unchanged. For example, a count of 2 becomes 3
            // after 9 of 10 correct and 1 after 7 of 10.
            int perfectStageCount = preferences.getInt("perfect_stage_count");
            if (correctAnswers == questionCount) {
                preferences.putInt("perfect_stage_count", perfectStageCount + 1);
            } else if (perfectStageCount > 0) {
                if ((questionCount - correctAnswers) <= 1) {
                    preferences.putInt("perfect_stage_count", perfectStageCount + 1);
                } else if (perfectStageCount > 0) {
                    preferences.putInt("perfect_stage_count", perfectStageCount - 1);
                }
            }
        }
        // previousLevel is read after the first Utils.updateUserLevel call and before this second
        // one, and userLevel takes the result of the second call.
        previousLevel = preferences.getInt("user_level");
        userLevel = Utils.updateUserLevel(preferences, this);
    }

    private void clearCommentInput() {
        // Setting empty text triggers afterTextChanged, which removes the send icon.
        commentEditText.setText("");
        commentEditText.clearFocus();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the currently focused view, so the caller must run this while
        // the edit text still has focus.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Gathers the round figures from the fields that the scoring routine filled, so it must run
     * after scoring. ReviewAdapter receives the result in setupQuestionsList.
     */
    private StageEndedData buildStageEndedData() {
        StageEndedData stageEndedData = new StageEndedData();
        stageEndedData.setCorrectAnswers(correctAnswers);
        stageEndedData.setNumberOfQuestions(questionCount);
        stageEndedData.setMillionaireStatus(millionaireStatus);
        stageEndedData.setMillionairePoints(millionairePoints);
        if (correctAnswers == questionCount) {
            stageEndedData.setPerfectStage(true);
        }
        stageEndedData.setUserCurrentLevel(userLevel);
        stageEndedData.setUserCurrentScore(userScore);
        stageEndedData.setTimeLeft((int) timeLeft);
        // For gameType 99, applyStageCompletion has already advanced user_stage, so a success
        // subtracts one: a stored 6 reports stage 5. A failure did not advance it, so the stored
        // value is used as is.
        if (isSuccess) {
            stageEndedData.setStageNumber(preferences.getInt("user_stage") - 1);
        } else {
            stageEndedData.setStageNumber(preferences.getInt("user_stage"));
        }
        stageEndedData.setCompleted(isSuccess);
        stageEndedData.setTotalQuestionsAnswered(questionNumber);
        stageEndedData.setStagePoints(stagePoints);
        stageEndedData.setStageTimeBonus(stageTimeBonus);
        // Only these two types carry challenge colors; onCreate guarantees a challenge object for
        // them.
        if (gameType == 7 || gameType == 2) {
            stageEndedData.setMaincolor(challenge.getBackgroundColor());
            stageEndedData.setSecondaryColor(challenge.getSecondaryColor());
        }
        return stageEndedData;
    }

    /**
     * Linear search of ApplicationData.challengeList. It returns null when the list is null, when
     * challengeId is 0 or less (including the default -1), or when no id matches; onCreate then
     * closes the screen for gameType values below 99.
     */
    private ChallengeData findChallengeById() {
        if (ApplicationData.challengeList != null && challengeId > 0) {
            for (int i = 0; i < ApplicationData.challengeList.size(); i++) {
                if (ApplicationData.challengeList.get(i).getId() == challengeId) {
                    return ApplicationData.challengeList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Picks the ApplicationData list that holds this round's questions. Types without a mapping
     * return null, and loadLastLevelQuestions then stores no new data.
     */
    private List<QuestionData> getStageQuestions() {
        if (gameType == 99) {
            return ApplicationData.answeredQuestions;
        } else if (gameType == 1) {
            return ApplicationData.questionPool;
        } else if (gameType == 2) {
            return ApplicationData.skippedQuestions;
        } else if (gameType == 7) {
            return ApplicationData.questionPool;
        } else {
            return null;
        }
    }

    /**
     * Starts a random load for the "general" category at the user's level. Both callbacks are
     * empty, so this screen neither waits for the result nor reacts to a database error.
     */
    private void loadGeneralQuestions() {
        QuestionsManager help = new QuestionsManager() {
            @Override
            public void onLoadFinished() {
            }

            @Override
            public void onDatabaseError() {
            }
        };
        help.startRandomTask(this, "general", userLevel);
    }

    /**
     * Requires commentsHeaderImage to be found first, and onCreate does that just before the call.
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect. The
     * comments header gets the same color as the status bar.
     */
    private void setupStatusBar() {
        getSupportActionBar().hide();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (isSuccess) {
            if (gameType == 2) {
                window.setStatusBarColor(Color.parseColor("#00adf5"));
                commentsHeaderImage.setBackgroundColor(Color.parseColor("#00adf5"));
            } else if (gameType == 1) {
                window.setStatusBarColor(Color.parseColor("#9a72ec"));
                commentsHeaderImage.setBackgroundColor(Color.parseColor("#9a72ec"));
            } else {
                int levelCompletedNotTransparent = getResources().getColor(R.color.level_completed_bg_color);
                window.setStatusBarColor(levelCompletedNotTransparent);
                commentsHeaderImage.setBackgroundColor(levelCompletedNotTransparent);
            }
        } else {
            int levelFailedNotTransparent = getResources().getColor(R.color.level_failed_bg_color);
            window.setStatusBarColor(levelFailedNotTransparent);
            commentsHeaderImage.setBackgroundColor(levelFailedNotTransparent);
        }
    }

    /**
     * On a first run, the live question list is serialized to JSON, saved under lastLevelQuestions
     * and parsed back, so both paths feed the same ArrayList type into the adapter. A recreated
     * instance reads only the saved JSON, because the live lists may have changed since. A null or
     * empty result leaves the review list unset.
     */
    private void loadLastLevelQuestions() {
        List<QuestionData> lastLevelQuestions;
        String lastLevel;
        lastLevelQuestions = getStageQuestions();
        if (lastLevelQuestions != null && !isRecreated) {
            lastLevel = jsonHelper.toJson(lastLevelQuestions);
            preferences.putString("lastLevelQuestions", lastLevel);
        } else {
            if (isRecreated) {
                lastLevel = preferences.getString("lastLevelQuestions");
            } else {
                lastLevel = "";
            }
        }
        if (lastLevel == null || lastLevel.isEmpty()) {
            return;
        } else {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // QuestionData objects instead of plain maps.
            com.google.gson.reflect.TypeToken<List<QuestionData>> token = new com.google.gson.reflect.TypeToken<List<QuestionData>>() {
            };
            ArrayList<QuestionData> towForBedroomStage = (ArrayList<QuestionData>) jsonHelper.fromJson(lastLevel, token.getType());
            if (towForBedroomStage == null || towForBedroomStage.isEmpty()) {
                return;
            } else {
                setupQuestionsList(towForBedroomStage);
            }
        }
    }

    /**
     * With reverseLayout, item 0 is placed at the bottom edge and later items stack above it. Any
     * exception during setup is sent to Crashlytics and the review list stays empty.
     */
    private void setupQuestionsList(ArrayList<QuestionData> lastLevelQuestions) {
        try {
            questionsRecyclerView = (RecyclerView) findViewById(R.id.questionsRecyclerView);
            StageEndedData stageEndedData = buildStageEndedData();
            questionsAdapter = new ReviewAdapter(this, stageEndedData, lastLevelQuestions, gameType, challenge);
            questionsLayoutManager = new CustomScrollLayoutManager(this);
            questionsLayoutManager.setReverseLayout(true);
            questionsRecyclerView.setLayoutManager(questionsLayoutManager);
            questionsRecyclerView.setAdapter(questionsAdapter);
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Writes back the limit read when the popup opened, so any selection is discarded. Both this
     * handler and cancelTimerChange log time_limit_cancel.
     */
    private void closeTimerPopup(View v) {
        hideTimeSettingsPopup();
        preferences.putInt("time_limit", timeLimit);
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("current_time_limit", timeLimit);
            analytics.logEvent("time_limit_cancel", bundle);
        }
    }

    private void cancelTimerChange(View v) {
        hideTimeSettingsPopup();
        preferences.putInt("time_limit", timeLimit);
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("current_time_limit", timeLimit);
            analytics.logEvent("time_limit_cancel", bundle);
        }
    }

    /**
     * Stores newTimeLimit only when it is positive; 0 means no button was tapped, and the stored
     * limit stays. The event depends on the values: timeLimit 60 and newTimeLimit 90 log
     * time_limit_update, while tapping 60 again logs time_limit_update_no_change.
     */
    private void saveTimerLimit(View v) {
        hideTimeSettingsPopup();
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("current_time_limit", timeLimit);
            bundle.putInt("new_time_limit", newTimeLimit);
            if (timeLimit != newTimeLimit && newTimeLimit > 0) {
                analytics.logEvent("time_limit_update", bundle);
            } else {
                analytics.logEvent("time_limit_update_no_change", bundle);
            }
        }
        if (newTimeLimit > 0) {
            preferences.putInt("time_limit", newTimeLimit);
        }
    }

    /**
     * Each of the four select methods lights its own button, dims the other three and records the
     * choice in newTimeLimit. Nothing is persisted until saveTimerLimit runs.
     */
    private void selectTimer60(Button timer60, Button timer90, Button timer120, Button timer240, View v) {
        timer60.setBackgroundResource(R.drawable.settings_timer_on);
        timer60.setTextColor(Color.WHITE);
        timer90.setBackgroundResource(R.drawable.settings_timer_off);
        timer90.setTextColor(Color.parseColor("#b9b9c5"));
        timer120.setBackgroundResource(R.drawable.settings_timer_off);
        timer120.setTextColor(Color.parseColor("#b9b9c5"));
        timer240.setBackgroundResource(R.drawable.settings_timer_off);
        timer240.setTextColor(Color.parseColor("#b9b9c5"));
        newTimeLimit = 60;
    }

    private void selectTimer90(Button timer60, Button timer90, Button timer120, Button timer240, View v) {
        timer60.setBackgroundResource(R.drawable.settings_timer_off);
        timer60.setTextColor(Color.parseColor("#b9b9c5"));
        timer90.setBackgroundResource(R.drawable.settings_timer_on);
        timer90.setTextColor(Color.WHITE);
        timer120.setBackgroundResource(R.drawable.settings_timer_off);
        timer120.setTextColor(Color.parseColor("#b9b9c5"));
        timer240.setBackgroundResource(R.drawable.settings_timer_off);
        timer240.setTextColor(Color.parseColor("#b9b9c5"));
        newTimeLimit = 90;
    }

    private void selectTimer120(Button timer60, Button timer90, Button timer120, Button timer240, View v) {
        timer60.setBackgroundResource(R.drawable.settings_timer_off);
        timer60.setTextColor(Color.parseColor("#b9b9c5"));
        timer90.setBackgroundResource(R.drawable.settings_timer_off);
        timer90.setTextColor(Color.parseColor("#b9b9c5"));
        timer120.setBackgroundResource(R.drawable.settings_timer_on);
        timer120.setTextColor(Color.WHITE);
        timer240.setBackgroundResource(R.drawable.settings_timer_off);
        timer240.setTextColor(Color.parseColor("#b9b9c5"));
        newTimeLimit = 120;
    }

    private void selectTimer240(Button timer60, Button timer90, Button timer120, Button timer240, View v) {
        timer60.setBackgroundResource(R.drawable.settings_timer_off);
        timer60.setTextColor(Color.parseColor("#b9b9c5"));
        timer90.setBackgroundResource(R.drawable.settings_timer_off);
        timer90.setTextColor(Color.parseColor("#b9b9c5"));
        timer120.setBackgroundResource(R.drawable.settings_timer_off);
        timer120.setTextColor(Color.parseColor("#b9b9c5"));
        timer240.setBackgroundResource(R.drawable.settings_timer_on);
        timer240.setTextColor(Color.WHITE);
        newTimeLimit = 240;
    }

    private void collapseBottomSheet(View v) {
        if (bottomSheetBehavior != null) {
            // Hides the sheet rather than collapsing it; onBackPressed treats the hidden state as
            // closed.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Detects taps on the send icon. Left-to-right layouts use the end drawable at index 2, and a
     * tap counts when rawX is at least right minus (icon width + 20 dp). For "he" the icon is at
     * index 0 and the test mirrors on the left edge. Returning true consumes the touch; false lets
     * the EditText handle it normally. If the drawable slot is empty, the access throws, the error
     * is sent to Crashlytics and the touch falls through.
     */
    private boolean onCommentDrawableTouch(View v, MotionEvent event) {
        try {
            if (commentEditText.length() > 0 && event.getAction() == MotionEvent.ACTION_UP) {
                if (!language.equals("he")) {
                    if (event.getRawX() >= (commentEditText.getRight() - (commentEditText.getCompoundDrawables()[2].getBounds().width() + Utils.dpToPx(GameOverActivity.this, 20)))) {
                        if (!TextUtils.isEmpty(commentEditText.getText())) {
                            postComment();
                            return true;
                        }
                    }
                } else {
                    if (event.getRawX() <= (commentEditText.getLeft() + (commentEditText.getCompoundDrawables()[0].getBounds().width() + Utils.dpToPx(GameOverActivity.this, 20)))) {
                        if (!TextUtils.isEmpty(commentEditText.getText())) {
                            postComment();
                            return true;
                        }
                    }

                }
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
        return false;
    }

    /**
     * Swaps the spinner for the retry button. loadCommentsWithRetry posts this 1000 ms later so
     * the spinner shows briefly first.
     */
    private void showRetryButton() {
        internetProgressBar.setVisibility(View.INVISIBLE);
        retryInternetButton.setVisibility(View.VISIBLE);
    }

    private void showRetryButtonAfterDelay() {
        internetProgressBar.setVisibility(View.INVISIBLE);
        retryInternetButton.setVisibility(View.VISIBLE);
    }

    /**
     * On the first attempt (retryCount 0), comments load straight away when
     * ApplicationData.soundReady is set, and otherwise only if Utils.isOnline passes. Every later
     * attempt requires the connectivity check. showComments is called with forceAdd true, so it
     * does not reopen or re-expand the sheet.
     */
    private void loadCommentsWithRetry() {
        internetProgressBar.setVisibility(View.VISIBLE);
        retryInternetButton.setVisibility(View.INVISIBLE);
        if (retryCount == 0) {
            if (ApplicationData.soundReady) {
                showComments(reviewItem, true);
            } else {
                if (Utils.isOnline(GameOverActivity.this)) {
                    showComments(reviewItem, true);
                } else {
                    // new Handler() binds to the current thread's looper, which is the main thread
                    // here, so the delayed callback can touch views.
                    new Handler().postDelayed(this::showRetryButtonAfterDelay, 1000);
                }
            }
        } else {
            if (Utils.isOnline(GameOverActivity.this)) {
                showComments(reviewItem, true);
            } else {
                new Handler().postDelayed(this::showRetryButton, 1000);
            }
        }
    }

    /**
     * Resets the panel to a loading state (placeholder weight 1, list weight 0 and hidden, count
     * cleared, spinner shown) and then fetches this question's comments. A successful non-empty
     * response shows the list. An empty or unsuccessful response shows the placeholder and clears
     * older entries. A network failure shows the no-internet group. With forceAdd false the sheet
     * is also made visible and expanded.
     */
    public void showComments(final QuestionReviewItem questionReviewItem, boolean forceAdd) {
        if (!forceAdd) {
            noInternetGroup.setVisibility(View.INVISIBLE);
            commentsLayout.setVisibility(View.VISIBLE);
        }
        // The original top margin is captured once, because every later LayoutParams rebuild drops
        // margins. A margin that really is 0 is just re-read on each call.
        if (commentsTopMargin == 0) {
            commentsTopMargin = ((ViewGroup.MarginLayoutParams) commentsRecyclerView.getLayoutParams()).topMargin;
        }
        LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams(
                draggableBackground.getLayoutParams().width,
                draggableBackground.getLayoutParams().height,
                1);
        draggableBackground.setLayoutParams(linearLp);
        draggableBackground.setVisibility(View.VISIBLE);
        linearLp = new LinearLayout.LayoutParams(
                commentsRecyclerView.getLayoutParams().width,
                commentsRecyclerView.getLayoutParams().height,
                0);
        commentsRecyclerView.setLayoutParams(linearLp);
        commentsRecyclerView.setVisibility(View.GONE);
        commentsCountView.setText("");
        if (commentsProgressBar != null) {
            commentsProgressBar.setVisibility(View.VISIBLE);
        }
        if (commentsRecyclerView != null) {
            commentsRecyclerView.setVisibility(View.INVISIBLE);
        }
        // Set before the request so a comment posted while the list loads targets this question.
        questionId = questionReviewItem.questionData.getId();
        this.reviewItem = questionReviewItem;

        if (!forceAdd) {
            bottomSheetContent.setVisibility(View.VISIBLE);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        String token = preferences.getString("app_token");
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://quiz-backend.example/api/").addConverterFactory(GsonConverterFactory.create()).client(httpClient.build()).build();
        Quiz360ServiceInterface client = retrofit.create(Quiz360ServiceInterface.class);
        retrofit2.Call<List<Comment>> call = client.getComments(token, preferences.getString("lang"), questionReviewItem.questionData.getId(), Utils.getLanguageId(preferences.getString("lang"), questionReviewItem.questionData.isChallengeQuestion()));
        call.enqueue(new Callback<List<Comment>>() {
            @Override
            public void onResponse(Call<List<Comment>> call, Response<List<Comment>> response) {
                noInternetGroup.setVisibility(View.INVISIBLE);
                commentsLayout.setVisibility(View.VISIBLE);
                // The list is shown only for a 2xx response with a non-null, non-empty body; every
                // other response falls to the placeholder branch.
                if (response.isSuccessful() && response.code() < 300 && response.body() != null && response.body().size() > 0) {
                    // The response list becomes the shared list, and createComment appends to this
                    // same object.
                    comments = response.body();
                    commentsCountView.setText("" + comments.size());
                    if (commentsAdapter == null) {
                        commentsAdapter = new CommentAdapter(GameOverActivity.this, questionReviewItem, comments);
                        commentsLayoutManager = new LinearLayoutManager(GameOverActivity.this);
                        commentsRecyclerView.setLayoutManager(commentsLayoutManager);
                        commentsRecyclerView.setAdapter(commentsAdapter);
                    } else {
                        ((CommentAdapter) commentsRecyclerView.getAdapter()).setComments(comments);
                    }

                    draggableBackground.setVisibility(View.GONE);
                    LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams(
                            draggableBackground.getLayoutParams().width,
                            draggableBackground.getLayoutParams().height,
                            0);
                    draggableBackground.setLayoutParams(linearLp);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            commentsRecyclerView.getLayoutParams().width,
                            commentsRecyclerView.getLayoutParams().height,
                            1);
                    layoutParams.setMargins(0, commentsTopMargin, 0, 0);

                    commentsRecyclerView.setLayoutParams(layoutParams);
                    commentsRecyclerView.setVisibility(View.VISIBLE);
                    explainView.setText(R.string.share_something_interesting);
                } else {
                    commentsCountView.setText("");
                    draggableBackground.setVisibility(View.VISIBLE);

                    LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams(
                            draggableBackground.getLayoutParams().width,
                            draggableBackground.getLayoutParams().height,
                            1);
                    draggableBackground.setLayoutParams(linearLp);
                    commentsRecyclerView.setVisibility(View.GONE);
                    linearLp = new LinearLayout.LayoutParams(
                            commentsRecyclerView.getLayoutParams().width,
                            commentsRecyclerView.getLayoutParams().height,
                            0);
                    commentsRecyclerView.setLayoutParams(linearLp);
                    explainView.setText(R.string.share_something_interesting);
                    // Clears entries left from a previously opened question so the reused adapter
                    // shows none for this one.
                    if (commentsAdapter != null) {
                        if (comments != null) {
                            comments.clear();
                        }
                        commentsAdapter.notifyDataSetChanged();
                    }
                    if (commentsRecyclerView != null) {
                        commentsRecyclerView.invalidate();
                    }
                }
                if (commentsProgressBar != null) {
                    commentsProgressBar.setVisibility(View.GONE);
                }
            }

            // A transport failure hides the comments layout and shows the no-internet group with
            // its retry button; the spinner is stopped either way.
            @Override
            public void onFailure(Call<List<Comment>> call, Throwable t) {
                Log.e("quiz360", "onFailure message: " + t.getMessage());
                commentsLayout.setVisibility(View.INVISIBLE);
                noInternetGroup.setVisibility(View.VISIBLE);
                if (commentsProgressBar != null) {
                    commentsProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Copies the question's text, answers and type into extras for ShareQuestionActivity. A null
     * image is sent as an empty string, so the extra is always a String.
     */
    public void shareQuestion(QuestionData currentQuestion) {
        Intent intent = new Intent(GameOverActivity.this, ShareQuestionActivity.class);
        intent.putExtra("question", currentQuestion.getQuestion());
        intent.putExtra("ans1", currentQuestion.getAnswer1());
        intent.putExtra("ans2", currentQuestion.getAnswer2());
        intent.putExtra("ans3", currentQuestion.getAnswer3());
        intent.putExtra("ans4", currentQuestion.getAnswer4());
        intent.putExtra("questionType", currentQuestion.getQuestionType());
        intent.putExtra("modifiedQuestion", currentQuestion.getModifiedQuestion());
        if (currentQuestion.getImage() != null) {
            intent.putExtra("questionImage", currentQuestion.getImage());
        } else {
            intent.putExtra("questionImage", "");
        }
        startActivity(intent);
    }

    /**
     * Reads the stored limit as the baseline and sizes the container to 42% of the screen height
     * (for example, 840 px on a 2000 px screen). It inflates the popup into the container, slides
     * it up from below over 1200 ms and wires its buttons. Inflating with a root attaches the
     * layout and returns that root, so popupView is the container and the lookups below search
     * inside it.
     */
    public void showTimeSettings() {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Time Settings View");
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
        timeLimit = preferences.getInt("time_limit");
        timeSettingLayout = (ConstraintLayout) findViewById(R.id.timeSettingLo);
        timeSettingLayout.setClickable(true);
        timeSettingLayout.getLayoutParams().height = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.42);
        final View popupView = getLayoutInflater().inflate(R.layout.setting_popup_timer_duration, timeSettingLayout);
        TextView timerInnerText = (TextView) popupView.findViewById(R.id.subTitle);
        timerInnerText.setText(getResources().getString(R.string.timer_settings_popup_current, timeLimit));

        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, timeSettingLayout.getLayoutParams().height, 0.0f);
        animation.setDuration(1200);
        animation.setFillAfter(true);
        animation.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                popupView.setVisibility(View.VISIBLE);
            }
        });
        timeSettingLayout.startAnimation(animation);

        ImageButton closeIcon = (ImageButton) popupView.findViewById(R.id.closePopupIcon);
        closeIcon.setOnClickListener(this::closeTimerPopup);

        Button timerCancelBtn = (Button) popupView.findViewById(R.id.cancelButton);
        timerCancelBtn.setOnClickListener(this::cancelTimerChange);

        Button timerUpdateBtn = (Button) popupView.findViewById(R.id.updateButton);
        timerUpdateBtn.setOnClickListener(this::saveTimerLimit);

        Button timer60 = (Button) popupView.findViewById(R.id.timer60);
        Button timer90 = (Button) popupView.findViewById(R.id.timer90);
        Button timer120 = (Button) popupView.findViewById(R.id.timer120);
        Button timer240 = (Button) popupView.findViewById(R.id.timer240);
        // Lights the stored limit before any tap; newTimeLimit stays at its current value until a
        // button is chosen.
        highlightSelectedTimer(timer60, timer90, timer120, timer240);
        // The lambdas capture all four buttons so each handler can restyle the whole set.
        timer60.setOnClickListener((view) -> selectTimer60(timer60, timer90, timer120, timer240, view));
        timer90.setOnClickListener((view) -> selectTimer90(timer60, timer90, timer120, timer240, view));
        timer120.setOnClickListener((view) -> selectTimer120(timer60, timer90, timer120, timer240, view));
        timer240.setOnClickListener((view) -> selectTimer240(timer60, timer90, timer120, timer240, view));
    }

    /**
     * Fills LevelThresholds when empty, then animates the bar toward userScore as a percentage of
     * the next level's threshold. For example, 450 against 1000 gives 45. ObjectAnimator drives
     * the "progress" property through the progress bar's setter over 1500 ms with deceleration.
     */
    public void animateScoreProgress(final ConstraintLayout lo, TextView progressProgressText, RoundCornerProgressBar progress, Button nextLevelButton) {
        if (LevelThresholds.levels == null || LevelThresholds.levels.size() == 0) {
            LevelThresholds.initLevels(this, false);
        }
        int levelThreshold = LevelThresholds.levels.get(userLevel + 1).intValue();
        progressProgressText.setText(userScore + " / " + levelThreshold);
        int sec = Math.round((float) userScore / 100);
        float percent = ((float) userScore * 100) / (float) levelThreshold;
        percent = Math.round(percent);
        ObjectAnimator animation = ObjectAnimator.ofFloat(progress, "progress", percent);
        animation.setDuration(1500);
        animation.setInterpolator(new DecelerateInterpolator());
        // The listener is attached after start(), but the end callback fires later on the main
        // thread, so it is still delivered.
        animation.start();
        animation.addListener(new ObjectAnimator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After the bar fills: check for a due ad, animate the bounds of tryAgainButton,
                // then reveal and enable the next-level button.
                ApplicationData.showAdIfDue(GameOverActivity.this);
                Transition transition = new androidx.transition.ChangeBounds();
                transition.setDuration(600L);
                transition.addTarget(R.id.tryAgainButton);
                TransitionManager.beginDelayedTransition(lo, transition);
                nextLevelButton.setVisibility(View.VISIBLE);
                nextLevelButton.setEnabled(true);
                if (gameType == 99) {
                    try {
                        // The time-limit popup appears only when all these hold: it has not been
                        // shown in this instance, under 1000 ms were left, the round reached
                        // question 9 or earlier, the preference flag is unset, and the stored
                        // level is below 10. The flag is then stored, so later rounds skip it.
                        if (!settingsPopupShown && timeLeft < 1000 && questionNumber <= 9 && !preferences.getBoolean("key_settings_popup_time_limit", false) && preferences.getInt("user_level") < 10) {
                            settingsPopupShown = true;
                            showTimeSettings();
                            preferences.putBoolean("key_settings_popup_time_limit", true);
                        }
                    } catch (Exception exception) {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Fills the bar toward newScore as a share of the next level's threshold. Duration scales with
     * the score: sec is newScore/100 rounded, so 620 gives 600 ms, and any score that rounds to 15
     * or more (1450 and up) is capped at 1500 ms. A score under 50 rounds to 0 and the bar jumps
     * at once.
     */
    public void animateUserLevelProgress(final ConstraintLayout lo, TextView userLevelProgressText, RoundCornerProgressBar progress, Button nextLevelButton, TextView userLevelText) {
        Log.e("quiz360log", "userLevel: " + userLevel);
        Log.e("quiz360log", "prevLevel: " + previousLevel);
        int levelThreshold = LevelThresholds.levels.get(userLevel + 1).intValue();
        userLevelProgressText.setText(newScore + " / " + levelThreshold);
        int sec = Math.round((float) newScore / 100);
        float percent = ((float) newScore * 100) / (float) levelThreshold;
        percent = Math.round(percent);
        ObjectAnimator animation = ObjectAnimator.ofFloat(progress, "progress", percent);
        if (sec < 15) {
            animation.setDuration(sec * 100);
        } else {
            animation.setDuration(1500);
        }
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
        animation.addListener(new ObjectAnimator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ApplicationData.showAdIfDue(GameOverActivity.this);
                Transition transition = new androidx.transition.ChangeBounds();
                transition.setDuration(600L);
                transition.addTarget(R.id.tryAgainButton);
                TransitionManager.beginDelayedTransition(lo, transition);
                nextLevelButton.setVisibility(View.VISIBLE);
                nextLevelButton.setEnabled(true);
                // The level-up popup and sound appear only when the level rose this round and the
                // instance is not recreated, so a rotation does not repeat them.
                // commitAllowingStateLoss is used because this runs from an animation callback
                // that may come after the state was saved.
                if (userLevel > previousLevel && !isRecreated) {
                    ApplicationData.playSound(6, GameOverActivity.this);
                    // Uses the field levelThreshold set by the scoring routine, not the local
                    // value computed above for the bar.
                    LevelUpPopupFragment levelUpFragment = LevelUpPopupFragment.newInstance(GameOverActivity.this.levelThreshold, previousLevel);
                    try {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(levelUpFragment, "new_level_dialog")
                                .commitAllowingStateLoss();
                        if (userLevelText != null) {
                            userLevelText.setText("" + (previousLevel + 1));
                        }
                    } catch (Exception exception) {
                        FirebaseCrashlytics.getInstance().recordException(exception);

                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Colors the bar for gameType 2 and 1, choosing success or failure colors; other types keep
     * the layout's colors.
     */
    public void initLevelProgress(RoundCornerProgressBar progress) {
        if (gameType == 2) {
            if (isSuccess) {
                progress.setProgressColor(Color.parseColor("#0a91d7"));
                progress.setSecondaryProgressColor(Color.parseColor("#00adf5"));
            } else {
                progress.setProgressColor(Color.parseColor("#c64343"));
                progress.setSecondaryProgressColor(getResources().getColor(R.color.bg_red));
            }
        } else if (gameType == 1) {
            if (isSuccess) {
                progress.setProgressColor(Color.parseColor("#624997"));
                progress.setSecondaryProgressColor(Color.parseColor("#9a72ec"));
            } else {
                progress.setProgressColor(Color.parseColor("#c64343"));
                progress.setSecondaryProgressColor(getResources().getColor(R.color.bg_red));
            }
        }
    }

    public void makePracticles(View viewById) {
        // Fires a single particle burst from the given view with the dollar_bill drawable: at most
        // 75 particles alive, each living 10,000 ms and fading over its last 2000 ms.
        new com.plattysoft.leonids.ParticleSystem(this, 75, R.drawable.dollar_bill, 10000L)
                .setSpeedRange(0.05f, 0.27f)
                .setRotationSpeedRange(45.0f, 90.0f)
                .setFadeOut(2000L)
                .oneShot(viewById, 200);
    }

    /**
     * Builds a WikipediaSearchResultItem from the returned extras (articleId defaults to -1) and
     * passes it to ReviewAdapter with the unchanged requestCode. A cancelled result or missing
     * data does nothing, and adapter errors are sent to Crashlytics.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            try {
                WikipediaSearchResultItem wikipediaSearchResultItem = new WikipediaSearchResultItem();
                wikipediaSearchResultItem.setArticleText(data.getStringExtra("articleText"));
                wikipediaSearchResultItem.setArticleTitle(data.getStringExtra("articleTitle"));
                wikipediaSearchResultItem.setArticleID(data.getLongExtra("articleId", -1));
                wikipediaSearchResultItem.setImageUrl(data.getStringExtra("imageUrl"));

                questionsAdapter.applyWikiSearchResult(requestCode, wikipediaSearchResultItem);

            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        }
    }

    /**
     * Back first closes an open bottom sheet. Once the sheet is hidden, back leaves the screen.
     * For gameType 99 the question stats service is started first.
     */
    @Override
    public void onBackPressed() {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            if (gameType == 99) {
                try {
                    startService(new Intent(this, UpdateQuestionStatsService.class));
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }
            Intent intent = new Intent(GameOverActivity.this, MainSlidingTabs.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainSlidingTabs instance and drops the
            // activities above it instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            // Called right after startActivity and finish so the slide animation replaces the
            // default transition.
            overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only this flag is saved. Everything else is rebuilt from the Intent and preferences, and
        // the flag tells the scoring routines to skip adding points.
        if (savedInstanceState != null) {
            isRecreated = savedInstanceState.getBoolean("isRecreated");
        }
        preferences = new PreferenceHelper(this);
        analytics = FirebaseAnalytics.getInstance(this);
        language = preferences.getString("lang");
        userLevel = preferences.getInt("user_level");
        userScore = preferences.getInt("user_score");
        Utils.applyLanguage(this, preferences);
        questionNumber = getIntent().getIntExtra("questionNumberForDisplay", -1);
        isSuccess = getIntent().getBooleanExtra("isSuccess", true);
        gameType = getIntent().getIntExtra("gameType", -1);
        challengeId = getIntent().getIntExtra("challengeID", -1);
        lives = getIntent().getIntExtra("numOfLives", -1);
        millionaireStatus = getIntent().getIntExtra("millionaireStatus", -1);
        millionairePoints = getIntent().getIntExtra("millionairePoints", 0);
        challenge = findChallengeById();
        // Closes the screen when gameType is missing, or when a type below 99 has no matching
        // challenge. The else branch then skips all setup.
        if (gameType < 0 || (challenge == null && gameType < 99)) {
            finish();
        } else {
            questionCount = getIntent().getIntExtra("noq", 0);
            correctAnswers = getIntent().getIntExtra("correctAnswers", 0);
            timeLeft = getIntent().getLongExtra("timeLeft", 0);
            if (questionCount > 0) {
                // Rounded share of correct answers; for example, 7 of 10 gives 70.
                scorePercent = (int) Math.round(((double) correctAnswers / (double) questionCount) * 100);
            } else {
                finish();
            }
            // Success runs one scoring routine for 99, 7, 1 or 2, followed by its log. On failure,
            // types 1 and 2 still run their routines so partial points are credited, while 99 and
            // 7 only log. Order matters: logLevelUp reads the stage field that
            // applyStageCompletion fills.
            if (isSuccess) {
                if (gameType == 99) {
                    applyStageCompletion();
                    logLevelUp();
                } else if (gameType == 7) {
                    applyBasicResult();
                    logChallengeResult(true);
                } else if (gameType == 1) {
                    applyMillionaireResult();
                    logChallengeResult(true);
                } else if (gameType == 2) {
                    applyChallengeResult();
                    logChallengeResult(true);
                }
            } else {
                if (gameType == 1) {
                    applyMillionaireResult();
                    logChallengeResult(false);
                } else if (gameType == 2) {
                    applyChallengeResult();
                    logChallengeResult(false);
                } else if (gameType == 99) {
                    logLevelFailed();
                } else if (gameType == 7) {
                    logChallengeResult(false);
                }
                // On failure, stage comes straight from the stored user_stage, which no failure
                // path advances.
                stage = preferences.getInt("user_stage");
            }
            // The layout must be set before setupStatusBar and any findViewById call.
            setContentView(R.layout.activity_game_over_activity);
            commentsHeaderImage = (ImageView) findViewById(R.id.commentsLoHeader);
            setupStatusBar();
            application = (ApplicationData) getApplication();
            // jsonHelper must exist before loadLastLevelQuestions, which serializes and parses
            // with it.
            jsonHelper = new Gson();
            if (gameType == 99 && !isSuccess) {
                recordFailure();
            }
            // Builds StageEndedData from the fields set by scoring above, so it must follow the
            // scoring step.
            loadLastLevelQuestions();
            loadGeneralQuestions();
            updateUserRankIfNeeded();
            internetProgressBar = (ProgressBar) findViewById(R.id.checkInternetProgressBar);
            retryInternetButton = (Button) findViewById(R.id.retryInternetButton);
            retryInternetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A nonzero retryCount makes loadCommentsWithRetry always check connectivity
                    // before fetching.
                    retryCount++;
                    loadCommentsWithRetry();
                }
            });
            commentsLayout = (ConstraintLayout) findViewById(R.id.commentsLo);
            noInternetGroup = (Group) findViewById(R.id.noInternetGroup);
            noInternetGroup.setVisibility(View.INVISIBLE);
            bottomSheetContent = (ConstraintLayout) findViewById(R.id.bottomSheetContent);
            // The sheet starts hidden; showComments expands it when a question's comments are
            // requested.
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContent);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            commentsCountView = (TextView) findViewById(R.id.commentsCountTv);
            draggableBackground = (ImageView) findViewById(R.id.draggableBG);
            explainView = (TextView) findViewById(R.id.writeCommentExplainTextView);
            commentsProgressBar = (ProgressBar) findViewById(R.id.loadingCommentsProgress);
            closeBottomSheetButton = (FrameLayout) findViewById(R.id.closeBottomSheetButton);
            closeBottomSheetButton.setOnClickListener(this::collapseBottomSheet);
            commentsRecyclerView = (RecyclerView) findViewById(R.id.commentsRecyclerView);
            commentEditText = (EditText) findViewById(R.id.commentEditText);
            // The send icon appears only when the trimmed text is non-empty. It sits on the start
            // side for "he" and on the end side otherwise, which is the position
            // onCommentDrawableTouch tests.
            commentEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().trim().length() > 0) {
                        if (language.equals("he")) {
                            commentEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_send_heb, 0, 0, 0);
                        } else {
                            commentEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.comment_send, 0);
                        }
                    } else {
                        commentEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }
            });
            commentEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            commentEditText.setOnTouchListener(this::onCommentDrawableTouch);
            // Reports points only on the first creation and only after a success or a nonzero
            // partial credit. gameType 99 sends earnedPoints to UpdateScoreService, and other
            // types send pointsWon to UpdateChallengeScoreService. A failed gameType 7 round keeps
            // pointsWon at 0, so no service starts.
            if (!isRecreated) {
                try {
                    if (isSuccess || pointsWon > 0) {
                        Intent intent;
                        if (gameType == 99) {
                            intent = new Intent(this, UpdateScoreService.class);
                            intent.putExtra("points", earnedPoints);
                        } else {
                            intent = new Intent(this, UpdateChallengeScoreService.class);
                            intent.putExtra("points", pointsWon);
                        }
                        intent.putExtra("correctAnswers", correctAnswers);
                        intent.putExtra("level", userLevel);
                        intent.putExtra("numberOfQuestions", questionCount);
                        intent.putExtra("stage", stage);
                        intent.putExtra("timeLeft", timeLeft);
                        intent.putExtra("timeLimit", preferences.getInt("time_limit"));
                        intent.putExtra("gameType", gameType);
                        intent.putExtra("challengeID", challengeId);
                        startService(intent);
                    }
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }
            // Created once here; scrollQuestionsToNext sets its target each time it is used.
            scrollHelper = new LinearSmoothScroller(this) {
                @Override
                protected int getVerticalSnapPreference() {
                    // snap the target item to the start
                    return -1;
                }
            };
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to the ad SDK, which needs the host activity's lifecycle.
        IronSource.onPause(GameOverActivity.this);
        // ApplicationData.visibleActivity is cleared here and set to this class's name in onResume.
        ApplicationData.visibleActivity = "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(GameOverActivity.this);
        ApplicationData.visibleActivity = this.getClass().getSimpleName();
        // The result sound plays once per instance and never after recreation; success and failure
        // use different sound ids.
        if (!isRecreated && !startReported) {
            startReported = true;
            if (isSuccess) {
                ApplicationData.playSound(7, this);
            } else {
                ApplicationData.playSound(4, this);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Set before the superclass call so the flag is part of the saved bundle that onCreate
        // reads back.
        outState.putBoolean("isRecreated", true);
        super.onSaveInstanceState(outState);
    }

    public void scrollQuestionsToNext() {
        if (questionsRecyclerView != null) {
            // Position 1 is the item next to the first one. With the reverse layout it sits just
            // above item 0, and the scroller snaps it to the start.
            scrollHelper.setTargetPosition(1);
            questionsLayoutManager.startSmoothScroll(scrollHelper);
        }
    }

    private void scrollCommentsToEnd() {
        // The last index of comments, where createComment appends, so the new comment scrolls into
        // view.
        commentsRecyclerView.smoothScrollToPosition(comments.size() - 1);
    }

    /**
     * Runs before onCreate. The base context is first switched to the stored language and then
     * wrapped by ViewPump, so inflated views use both.
     */
    @Override
    protected void attachBaseContext(Context base) {
        Context langContext = updateLocaleContext(base);
        super.attachBaseContext(ViewPumpContextWrapper.wrap(langContext));
    }
}
