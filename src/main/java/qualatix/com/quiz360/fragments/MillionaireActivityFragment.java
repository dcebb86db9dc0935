/*
 * Runs a timed, fifteen-step quiz ladder for one challenge and reports the outcome to the host
 * activity through GameListener. onCreate looks up the challenge by the id in the arguments and
 * points ApplicationData.questionPool at its questions. onCreateView binds the views, marks the
 * challenge status 1 and starts the first question. From there, a tapped answer goes through
 * onAnswerSelected, a delayed checkAnswer, and then either advanceAfterAnswer, which shows the
 * ladder and waits for the start button, or an end result. The fields currentLevel, questionCount,
 * questionActive and stopCount carry the game across clicks, timers, posted Handler runnables and
 * lifecycle callbacks.
 */
package qualatix.com.quiz360.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import chart.CustomBarChartRenderer;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.github.mikephil.charting.charts.BarChart;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import app.game.GameUtils;
import app.game.PreferenceHelper;

import java.util.ArrayList;
import java.util.Random;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.ChallengeData;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.utils.Utils;

/**
 * Also serves as the click listener for the four answer views and the four lifeline buttons,
 * dispatching on view id in onClick.
 */
public class MillionaireActivityFragment extends Fragment implements View.OnClickListener {
    /**
     * Used only to deep-copy questions in loadQuestion by serialising them to JSON and reading
     * them back.
     */
    Gson gson;
    private FirebaseAnalytics analytics;
    PreferenceHelper preferences;
    //Views
    BarChart audienceChart;
    LinearLayout activeInnerLayout;
    ImageView topBorder;
    LinearLayout pointsLayout;
    TextView titleText;
    TextView getPointsText;
    TextView currentPointsText;
    TextView activeStepText;
    TextView pointsText;
    ConstraintLayout stagesStatusLayout;
    ConstraintLayout activeStepLayout;
    ConstraintLayout bottomButtonsLayout;
    Button friendButton;
    Button audienceButton;
    Button fiftyButton;
    Button replaceQuestionButton;
    Button startButton;
    //Steps views
    TextView step1Text;
    TextView step2Text;
    TextView step3Text;
    TextView step4Text;
    TextView step5Text;
    TextView step6Text;
    TextView step7Text;
    TextView step8Text;
    TextView step9Text;
    TextView step10Text;
    TextView step11Text;
    TextView step12Text;
    TextView step13Text;
    TextView step14Text;
    TextView step15Text;
    //Timer views
    RoundCornerProgressBar timerProgressBar;
    TextView timerText;
    ImageView timerImage;
    //Question views
    TextView questionText;
    TextView answer1Text;
    TextView answer2Text;
    TextView answer3Text;
    TextView answer4Text;

    TextView answer1IdText;
    TextView answer2IdText;
    TextView answer3IdText;
    TextView answer4IdText;

    ImageButton getPointsButton;
    ImageButton musicButton;
    //Question and chart wrapper
    Group questionGroup;
    Group chartGroup;
    //Friend wrapper
    Group friendGroup;
    CircleImageView userImage;
    TextView friendNameText;
    TextView friendMessageText;
    TextView friendAnswerText;
    CircleImageView friendImage;
    LinearLayout step8Layout;
    ImageView currentPointsIcon;
    ImageButton closeChartButton;
    ImageButton closeFriendButton;

    //Data elements
    int stopCount;
    /**
     * Index into ApplicationData.questionPool of the question to load next. Both a correct answer
     * and the replace lifeline advance it, so after a replacement it runs one ahead of
     * currentLevel.
     */
    int questionCount = 0;
    /**
     * Number of questions answered correctly, from 0 to 15. Values 0 to 14 index prizeLadder for
     * the prize being played for, and 15 means the ladder is complete.
     */
    int currentLevel = 0;
    ChallengeData challenge;
    QuestionData currentQuestion = null;
    String language;
    /**
     * Prize for each of the fifteen steps, indexed by currentLevel; entries 4 and 9 are the
     * amounts getGuaranteedPoints keeps after a loss.
     */
    int[] prizeLadder = new int[]{20, 40, 60, 80, 100, 140, 180, 220, 260, 300, 350, 400, 450, 500, 600};
    boolean backgroundMusicEnabled;
    /**
     * True from startQuestion until an answer is chosen or the next-question screen is shown; it
     * gates the replace lifeline and the stop counting in onStop.
     */
    boolean questionActive;
    int timeLimitSeconds = 60;
    //Timer elements
    long remainingMillis;
    CountDownTimer countDownTimer;

    /**
     * Set on the first audience request so the chart data, renderer and animation are built only
     * once.
     */
    boolean chartShown;
    boolean friendShown;

    int gameType = -1;
    int challengeId;

    private GameListener listener;

    /**
     * Called on every answer tap before the delayed check, so a second tap cannot start another
     * evaluation while the first is pending.
     */
    private void disableAnswers() {
        answer1Text.setEnabled(false);
        answer2Text.setEnabled(false);
        answer3Text.setEnabled(false);
        answer4Text.setEnabled(false);
    }

    private void enableAnswers() {
        answer1Text.setEnabled(true);
        answer2Text.setEnabled(true);
        answer3Text.setEnabled(true);
        answer4Text.setEnabled(true);
    }

    /**
     * Ends the game from the current level. Example: with currentLevel 7, getGuaranteedPoints
     * returns prizeLadder[4] = 100, so the status becomes 2 and onPointsWon(100) is sent; with
     * currentLevel 3 it returns 0, so the status becomes 3 and onGameLost is sent. The timer is
     * cancelled first so its onFinish cannot report a second result.
     */
    private void submitResult() {
        cancelTimer();
        int retainedPoints = getGuaranteedPoints();
        if (retainedPoints > 0) {
            challenge.getChallengeStatus().setStatus(2);
            if (getActivity() != null && listener != null) {
                listener.onPointsWon(retainedPoints);
            }
        } else {
            challenge.getChallengeStatus().setStatus(3);
            if (getActivity() != null && listener != null) {
                listener.onGameLost();
            }
        }
    }

    /**
     * Marks the shared pool entry as used, then returns a separate object built through a Gson
     * round trip. shuffleAnswers rewrites the answers and correct index on that copy, so the pool
     * entry keeps its original order.
     */
    private QuestionData loadQuestion(int questionIndex) {
        ApplicationData.questionPool.get(questionIndex).setIsUsed(true);
        return gson.fromJson(gson.toJson(ApplicationData.questionPool.get(questionIndex)), QuestionData.class);
    }

    private void hideWrongAnswers() {
        //two 1-based answer positions to disable
        int[] indexesWithZero = GameUtils.getOpponentIndices(currentQuestion.getCorrect());
        TextView[] answers = new TextView[]{this.answer1Text, this.answer2Text, this.answer3Text, this.answer4Text};
        TextView[] ids = new TextView[]{answer1IdText, answer2IdText, answer3IdText, answer4IdText};
        // The positions are 1-based, so 1 is subtracted to index the arrays; both the answer and
        // its id label are dimmed, but only the answer view is disabled.
        answers[indexesWithZero[0] - 1].setEnabled(false);
        answers[indexesWithZero[0] - 1].setAlpha(0.3f);
        ids[indexesWithZero[0] - 1].setAlpha(0.3f);
        answers[indexesWithZero[1] - 1].setEnabled(false);
        answers[indexesWithZero[1] - 1].setAlpha(0.3f);
        ids[indexesWithZero[1] - 1].setAlpha(0.3f);
    }

    /**
     * Handles a return after the app was stopped during an active question; the timer was
     * cancelled in onStop and is not resumed. On the first such stop, the replace lifeline is
     * consumed if it is still available, otherwise the game ends with the guaranteed points; a
     * second stop always ends it. The branches cover only counts 1 and 2.
     */
    private void restoreAfterResume() {
        if (questionActive) {

            if (stopCount == 1) {
                if (replaceQuestionButton.isEnabled()) {
                    replaceQuestionButton.setBackgroundResource(R.drawable.million_replace_question_disabled);
                    replaceQuestionButton.setEnabled(false);
                    advanceQuestion();
                } else {
                    submitResult();
                }

            } else if (stopCount == 2) {
                submitResult();
            }
        }
    }

    /**
     * Fades one answer view out over 450 ms, or does nothing once the fragment has no activity.
     * Only the last view in the array gets AnswerFadeListener; the array itself is used just to
     * recognise that last index.
     */
    private void fadeOutAnswer(int i, TextView[] views, View view) {
        if (getActivity() == null) {
            return;
        }
        if (i == views.length - 1) {
            view.animate().alpha(0.0f).setDuration(450L).setListener(new AnswerFadeListener(view));
        } else {
            view.animate().alpha(0.0f).setDuration(450L);
        }
    }

    /**
     * Update callback for the growing half of animatePointsPulse; setTextSize(float) reads the
     * value as scaled pixels.
     */
    private void scalePointsText(ValueAnimator animation) {
        float animatedValue = (float) animation.getAnimatedValue();
        pointsText.setTextSize(animatedValue);
    }

    /**
     * Update callback for the shrinking half of animatePointsPulse, applying each animated size to
     * pointsText the same way.
     */
    private void restorePointsText(ValueAnimator animation) {
        float animatedValue = (float) animation.getAnimatedValue();
        pointsText.setTextSize(animatedValue);
    }

    /**
     * correctAnswer is the 1-based position on screen; values outside 1 to 4 change nothing. When
     * shouldShowAnswers is true, the answers are faded out 1540 ms later and the prize for the
     * current level is shown with a pulse.
     */
    private void highlightCorrect(int correctAnswer, boolean shouldShowAnswers) {
        if (correctAnswer == 1) {
            answer1Text.setBackgroundResource(R.drawable.million_answer_correct);
            answer1Text.setTextColor(getResources().getColor(R.color.white));
            answer1IdText.setTextColor(getResources().getColor(R.color.white));
        } else if (correctAnswer == 2) {
            answer2Text.setBackgroundResource(R.drawable.million_answer_correct);
            answer2Text.setTextColor(getResources().getColor(R.color.white));
            answer2IdText.setTextColor(getResources().getColor(R.color.white));
        } else if (correctAnswer == 3) {
            answer3Text.setBackgroundResource(R.drawable.million_answer_correct);
            answer3Text.setTextColor(getResources().getColor(R.color.white));
            answer3IdText.setTextColor(getResources().getColor(R.color.white));
        } else if (correctAnswer == 4) {
            answer4Text.setBackgroundResource(R.drawable.million_answer_correct);
            answer4Text.setTextColor(getResources().getColor(R.color.white));
            answer4IdText.setTextColor(getResources().getColor(R.color.white));
        }

        if (shouldShowAnswers) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    revealAnswers();
                    animatePointsPulse();
                    pointsText.setText("" + prizeLadder[currentLevel]);
                }
            }, 1540L);
        }

    }

    /**
     * Paints the chosen wrong answer with the wrong background and white text; checkAnswer calls
     * highlightCorrect right after this so both answers are marked.
     */
    private void highlightWrong(int wrongAnswer) {
        if (wrongAnswer == 1) {
            answer1Text.setBackgroundResource(R.drawable.million_answer_wrong);
            answer1Text.setTextColor(getResources().getColor(R.color.white));
            answer1IdText.setTextColor(getResources().getColor(R.color.white));
        } else if (wrongAnswer == 2) {
            answer2Text.setBackgroundResource(R.drawable.million_answer_wrong);
            answer2Text.setTextColor(getResources().getColor(R.color.white));
            answer2IdText.setTextColor(getResources().getColor(R.color.white));
        } else if (wrongAnswer == 3) {
            answer3Text.setBackgroundResource(R.drawable.million_answer_wrong);
            answer3Text.setTextColor(getResources().getColor(R.color.white));
            answer3IdText.setTextColor(getResources().getColor(R.color.white));
        } else if (wrongAnswer == 4) {
            answer4Text.setBackgroundResource(R.drawable.million_answer_wrong);
            answer4Text.setTextColor(getResources().getColor(R.color.white));
            answer4IdText.setTextColor(getResources().getColor(R.color.white));
        }

    }


    /**
     * The argument keys must match the ones onCreate reads; the challenge id must belong to an
     * entry in ApplicationData.challengeList for onCreateView to find a challenge.
     */
    public static MillionaireActivityFragment newInstance(int challengeID, int gameType, boolean isBackgroundMusicEnabled) {
        Bundle args = new Bundle();
        args.putInt("gameType", gameType);
        args.putInt("challengeID", challengeID);
        args.putBoolean("isBackgroundMusicEnabled", isBackgroundMusicEnabled);
        MillionaireActivityFragment fragment = new MillionaireActivityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Skips to the next pool question without changing currentLevel, so the prize at stake stays
     * the same. The old timer is cancelled first; otherwise it would keep ticking next to the new
     * one and its onFinish would end the game.
     */
    private void advanceQuestion() {
        cancelTimer();
        questionCount++;
        startQuestion();
    }

    /**
     * Restores the normal background and colours and sets every answer and id label to alpha 0.
     * This clears the marks left by the previous question and the 50/50 dimming, and it gives
     * animateAnswersIn a fully hidden start.
     */
    private void resetAnswerViews() {
        answer1Text.setBackgroundResource(R.drawable.million_answer_normal);
        answer1Text.setTextColor(getResources().getColor(R.color.million_answer_normal));
        answer1IdText.setTextColor(getResources().getColor(R.color.million_answer_normal));
        answer1IdText.setAlpha(0f);
        answer1Text.setAlpha(0f);
        answer2Text.setBackgroundResource(R.drawable.million_answer_normal);
        answer2Text.setTextColor(getResources().getColor(R.color.million_answer_normal));
        answer2IdText.setTextColor(getResources().getColor(R.color.million_answer_normal));
        answer2IdText.setAlpha(0f);
        answer2Text.setAlpha(0f);
        answer3Text.setBackgroundResource(R.drawable.million_answer_normal);
        answer3Text.setTextColor(getResources().getColor(R.color.million_answer_normal));
        answer3IdText.setTextColor(getResources().getColor(R.color.million_answer_normal));
        answer3IdText.setAlpha(0f);
        answer3Text.setAlpha(0f);
        answer4Text.setBackgroundResource(R.drawable.million_answer_normal);
        answer4Text.setTextColor(getResources().getColor(R.color.million_answer_normal));
        answer4IdText.setTextColor(getResources().getColor(R.color.million_answer_normal));
        answer4IdText.setAlpha(0f);
        answer4Text.setAlpha(0f);
    }

    /**
     * Swaps the question group for the chart group; the chart itself is configured, filled and
     * animated only on the first call.
     */
    private void showAudienceChart() {
        if (chartShown) {
            chartGroup.setVisibility(View.VISIBLE);
            questionGroup.setVisibility(View.INVISIBLE);
        } else {
            chartShown = true;
            chartGroup.setVisibility(View.VISIBLE);
            questionGroup.setVisibility(View.INVISIBLE);

            configureChart();

            CustomBarChartRenderer renderer = new CustomBarChartRenderer(audienceChart, audienceChart.getAnimator(), audienceChart.getViewPortHandler());
            renderer.setRadius(20f);
            audienceChart.setRenderer(renderer);

            //Add data to chart
            ArrayList<BarEntry> entries = new ArrayList<>();
            // One value per answer position A to D, computed by GameUtils from the question index
            // and the shuffled correct position; each bar is placed at x 1 to 4.
            int[] generatedValues = GameUtils.generateRoundScores(questionCount, currentQuestion.getCorrect());
            entries.add(new BarEntry(1f, generatedValues[0], getResources().getString(R.string.millionaire_a)));
            entries.add(new BarEntry(2f, generatedValues[1], getResources().getString(R.string.millionaire_b)));
            entries.add(new BarEntry(3f, generatedValues[2], getResources().getString(R.string.millionaire_c)));
            entries.add(new BarEntry(4f, generatedValues[3], getResources().getString(R.string.millionaire_d)));
            BarDataSet dataSet = new BarDataSet(entries, "");

            dataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Bar labels are floored to whole percent, for example 42.7 becomes "42%".
                    int v = (int) Math.floor(value);
                    return String.valueOf(v) + "%";
                }
            });

            dataSet.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.white));

            // Finds the tallest bar so it can be drawn yellow; the strict comparison keeps the
            // first position when values tie.
            int maxValueIndex = 0;
            for (int i = 0; i < generatedValues.length; i++) {
                if (generatedValues[i] > generatedValues[maxValueIndex]) {
                    maxValueIndex = i;
                }
            }

            int colors[] = new int[4];
            for (int i = 0; i < 4; i++) {
                if (i == maxValueIndex) {
                    colors[i] = ContextCompat.getColor(getActivity(), R.color.chart_yellow);
                } else {
                    colors[i] = ContextCompat.getColor(getActivity(), R.color.white);
                }
            }

            dataSet.setColors(colors);


            ArrayList dataSets = new ArrayList<>();
            dataSets.add(dataSet);

            // IndexAxisValueFormatter maps an x value to the list entry at that index. The bars
            // sit at x 1 to 4, so entry 0 is a filler and x = 1 reads entry 1 = A, through x = 4
            // reading entry 4 = D.
            ArrayList<String> labels = new ArrayList<String>();
            labels.add(getResources().getString(R.string.millionaire_a));
            labels.add(getResources().getString(R.string.millionaire_a));
            labels.add(getResources().getString(R.string.millionaire_b));
            labels.add(getResources().getString(R.string.millionaire_c));
            labels.add(getResources().getString(R.string.millionaire_d));

            XAxis xAxis = audienceChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            xAxis.setTextSize(18f);
            xAxis.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/SourceSansPro-Semibold.ttf"));
            audienceChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels));
            audienceChart.setExtraBottomOffset(20f);
            xAxis.setGranularity(1f);
            xAxis.setGranularityEnabled(true);

            BarData data = new BarData(dataSets);
            data.setValueTextSize(20f);
            data.setValueTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/SourceSansPro-Semibold.ttf"));

            data.setBarWidth(0.7f);
            audienceChart.setData(data);

            audienceChart.animateY(1500, Easing.Linear);
        }
    }

    /**
     * Takes the first challenge whose id matches and replaces the global questionPool with its
     * question list, which loadQuestion then reads. A non-positive id, or one with no match,
     * leaves challenge null and questionPool as it was; onCreateView dereferences challenge, so a
     * match is a precondition.
     */
    private void findChallenge() {
        if (challengeId <= 0) {
            return;
        }
        for (int i = 0; i < ApplicationData.challengeList.size(); i++) {
            if (ApplicationData.challengeList.get(i).getId() == challengeId) {
                ApplicationData.questionPool = ApplicationData.challengeList.get(i).getQuestionsList();
                challenge = ApplicationData.challengeList.get(i);
                return;
            }
        }
    }

    /**
     * Strips axes labels, grids, legend and description from the chart and turns off touch so it
     * only displays the four bars.
     */
    private void configureChart() {

        audienceChart.setPinchZoom(false);
        audienceChart.setDrawBarShadow(false);
        audienceChart.setDrawValueAboveBar(true);
        audienceChart.getAxisLeft().setDrawLabels(false);
        audienceChart.getAxisRight().setDrawLabels(false);
        audienceChart.getAxisLeft().setDrawGridLines(false);
        audienceChart.getXAxis().setDrawGridLines(false);
        audienceChart.setDrawGridBackground(false);
        audienceChart.setNoDataText("");
        audienceChart.getAxisRight().setDrawGridLines(false);
        audienceChart.getLegend().setEnabled(false);
        audienceChart.getDescription().setEnabled(false);
        audienceChart.setTouchEnabled(false);
    }

    /**
     * Builds a random permutation of the four answers. Each round takes a random remaining source
     * answer from possibilities (values 1 to 4) and a random free slot from allAvailableIndexes (0
     * to 3), then removes both. Despite the names, leftIndex picks from possibilities and
     * rightIndex picks the slot. The stored answer1 is treated as the correct one: when it is
     * placed, correct is set to its new 1-based slot.
     */
    private void shuffleAnswers() {
        Random rand = new Random();
        Integer leftCount = 0;
        Integer rightCount = 3;
        Integer leftIndex = rand.nextInt((rightCount - leftCount) + 1) + leftCount;
        Integer rightIndex = rand.nextInt((rightCount - leftCount) + 1) + leftCount;
        int leftSelection;
        int rightSelection;

        ArrayList<Integer> possibilities = new ArrayList<>();
        possibilities.add(1);
        possibilities.add(2);
        possibilities.add(3);
        possibilities.add(4);

        ArrayList<Integer> allAvailableIndexes = new ArrayList<>();
        allAvailableIndexes.add(0);
        allAvailableIndexes.add(1);
        allAvailableIndexes.add(2);
        allAvailableIndexes.add(3);
        // The answers are collected in a separate array and written back only after the loop, so
        // every getAnswerN call still reads the unshuffled text.
        String[] arrayOfAnswers = new String[4];
        rightSelection = possibilities.get(leftIndex);
        leftSelection = allAvailableIndexes.get(rightIndex);
        for (int i = 1; i <= 4; i++) {
            if (rightSelection == 1) {
                // Example: if answer 1 lands in slot 2, correct becomes 3, so the third answer
                // shown on screen is the correct one.
                currentQuestion.setCorrect(leftSelection + 1);
                arrayOfAnswers[leftSelection] = currentQuestion.getAnswer1();
            } else if (rightSelection == 2) {
                arrayOfAnswers[leftSelection] = currentQuestion.getAnswer2();
            } else if (rightSelection == 3) {
                arrayOfAnswers[leftSelection] = currentQuestion.getAnswer3();
            } else if (rightSelection == 4) {
                arrayOfAnswers[leftSelection] = currentQuestion.getAnswer4();
            }

            // The draws are skipped after the fourth placement; removing the last items would
            // leave empty lists, and nextInt(0) would throw.
            if (i < 4) {
                possibilities.remove((int) leftIndex);
                possibilities.trimToSize();
                allAvailableIndexes.remove((int) rightIndex);
                allAvailableIndexes.trimToSize();
                // The bound works out to the current list size, so each remaining entry is equally
                // likely; for example, with three left, nextInt(3) gives 0 to 2.
                leftIndex = rand.nextInt((possibilities.size() - 1 - leftCount) + 1) + leftCount;
                rightIndex = rand.nextInt((possibilities.size() - 1 - leftCount) + 1) + leftCount;
                leftSelection = allAvailableIndexes.get(rightIndex);
                rightSelection = possibilities.get(leftIndex);
            }
        }
        currentQuestion.setAnswer1(arrayOfAnswers[0]);
        currentQuestion.setAnswer2(arrayOfAnswers[1]);
        currentQuestion.setAnswer3(arrayOfAnswers[2]);
        currentQuestion.setAnswer4(arrayOfAnswers[3]);
    }

    /**
     * Fills the friend panel with a random avatar and name, plus an answer and message derived
     * from the round scores, and shows it in place of the question.
     */
    private void callFriend() {
        friendShown = true;
        setFriendImage();
        setFriendName();
        setFriendAnswer();
        friendGroup.setVisibility(View.VISIBLE);
        questionGroup.setVisibility(View.INVISIBLE);
    }

    private void setFriendImage() {
        Random rand = new Random();
        // Picks a number from 102 to 159 inclusive and looks up the drawable named "av" plus that
        // number, for example av130; getIdentifier returns 0 when no such drawable exists.
        int avatarNumber = rand.nextInt((159 - 102) + 1) + 102;
        int avatarResID = getActivity().getResources().getIdentifier("av" + avatarNumber, "drawable", getActivity().getPackageName());
        friendImage.setImageResource(avatarResID);
    }

    /**
     * Maps the friend's top percentage to a message: above 90 is sure, 76 to 90 think, 51 to 75
     * not sure, 26 to 50 though, and 25 or below don't know.
     */
    private void setFriendMessage(int probability) {
        if (probability > 90) {
            friendMessageText.setText(R.string.millionaire_friend_sure);
        } else if (probability > 75) {
            friendMessageText.setText(R.string.millionaire_friend_think);
        } else if (probability > 50) {
            friendMessageText.setText(R.string.millionaire_friend_not_sure);
        } else if (probability > 25) {
            friendMessageText.setText(R.string.millionaire_friend_though);
        } else {
            friendMessageText.setText(R.string.millionaire_friend_dont_know);
        }
    }

    private void setFriendName() {
        String[] namePool = new String[]{"Alex", "Neo", "Trivia King", "Einstein", "Quiz Champ", "Sherlock", "Genius at Work",
                "Cheers Mate", "The Smart One", "Muffin Top", "Master of Trivia", "Trivia Master", "QuizKing", "QuizWiz"};
        Random rand = new Random();
        // nextInt(14) returns 0 to 13, which covers all fourteen names in the pool.
        int nameIndex = rand.nextInt((13 - 0) + 1) + 0;
        String name = namePool[nameIndex];
        friendNameText.setText(name);
    }

    /**
     * Recomputes scores with GameUtils and uses the highest as the friend's answer and confidence.
     * Example: {10, 55, 20, 15} gives B with 55, so the not-sure message. Ties keep the earlier
     * position. Because maxValue starts at 0, all-zero scores leave answer A with the don't-know
     * message.
     */
    private void setFriendAnswer() {
        int[] values = GameUtils.generateRoundScores(questionCount, currentQuestion.getCorrect());
        int answerIndex = 0;
        int maxValue = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] > maxValue) {
                answerIndex = i;
                maxValue = values[i];
            }
        }

        if (answerIndex == 0) {
            friendAnswerText.setText(R.string.millionaire_a);
        } else if (answerIndex == 1) {
            friendAnswerText.setText(R.string.millionaire_b);
        } else if (answerIndex == 2) {
            friendAnswerText.setText(R.string.millionaire_c);
        } else if (answerIndex == 3) {
            friendAnswerText.setText(R.string.millionaire_d);
        }

        setFriendMessage(maxValue);
    }

    /**
     * Loads the question at questionCount and starts its timer; from 30 on it returns without
     * loading or starting anything. The order matters: views are reset before the new text
     * arrives, the shuffle runs before showQuestion so the screen matches the updated correct
     * index, and the timer starts last. The pool must hold more than questionCount entries.
     */
    final void startQuestion() {
        if (questionCount >= 30) {
            return;
        }
        resetAnswerViews();
        currentQuestion = loadQuestion(questionCount);
        currentQuestion.setIsUsed(true);
        shuffleAnswers();
        showQuestion();
        animateAnswersIn();
        enableAnswers();
        questionActive = true;
        startTimer(timeLimitSeconds * 1000L);
    }

    /**
     * Labels the fifteen ladder rows so that row n shows prizeLadder[n - 1].
     */
    private void bindStepViews(View view) {
        step1Text = (TextView) view.findViewById(R.id.step1);
        step1Text.setText("" + prizeLadder[0]);
        step2Text = (TextView) view.findViewById(R.id.step2);
        step2Text.setText("" + prizeLadder[1]);
        step3Text = (TextView) view.findViewById(R.id.step3);
        step3Text.setText("" + prizeLadder[2]);
        step4Text = (TextView) view.findViewById(R.id.step4);
        step4Text.setText("" + prizeLadder[3]);
        step5Text = (TextView) view.findViewById(R.id.step5);
        step5Text.setText("" + prizeLadder[4]);
        step6Text = (TextView) view.findViewById(R.id.step6);
        step6Text.setText("" + prizeLadder[5]);
        step7Text = (TextView) view.findViewById(R.id.step7);
        step7Text.setText("" + prizeLadder[6]);
        step8Text = (TextView) view.findViewById(R.id.step8);
        step8Text.setText("" + prizeLadder[7]);
        step9Text = (TextView) view.findViewById(R.id.step9);
        step9Text.setText("" + prizeLadder[8]);
        step10Text = (TextView) view.findViewById(R.id.step10);
        step10Text.setText("" + prizeLadder[9]);
        step11Text = (TextView) view.findViewById(R.id.step11);
        step11Text.setText("" + prizeLadder[10]);
        step12Text = (TextView) view.findViewById(R.id.step12);
        step12Text.setText("" + prizeLadder[11]);
        step13Text = (TextView) view.findViewById(R.id.step13);
        step13Text.setText("" + prizeLadder[12]);
        step14Text = (TextView) view.findViewById(R.id.step14);
        step14Text.setText("" + prizeLadder[13]);
        step15Text = (TextView) view.findViewById(R.id.step15);
        step15Text.setText("" + prizeLadder[14]);
    }

    /**
     * Reads the "user_photo" preference. An empty value shows silo_man. A value containing "av"
     * (unless it starts with "http") or "siol_man" anywhere is looked up as a drawable name. Otherwise, a value starting with "http"
     * is loaded by Picasso, and anything else goes to Utils.loadBitmap as a local path.
     */
    private void loadUserImage() {
        String capturedPhoto = preferences.getString("user_photo");

        if (!capturedPhoto.isEmpty() && (capturedPhoto.startsWith("http") || capturedPhoto.indexOf("av") < 0) && capturedPhoto.indexOf("siol_man") < 0) {
            if (capturedPhoto.startsWith("http")) {
                Picasso.get().load(capturedPhoto).placeholder(R.drawable.silo_man).into(userImage);
            } else {
                userImage.setImageBitmap(Utils.loadBitmap(getActivity(), capturedPhoto));
            }
        } else if (capturedPhoto.isEmpty()) {
            userImage.setImageResource(R.drawable.silo_man);
        } else {
            // getIdentifier returns 0 when no drawable has that name.
            int userImageResID = getResources().getIdentifier(capturedPhoto, "drawable", getActivity().getPackageName());
            userImage.setImageResource(userImageResID);
        }
    }

    /**
     * Switches from the ladder screen to the playing screen; hideGameViews does the reverse,
     * including the top border, which shows only on the ladder screen.
     */
    private void showGameViews() {
        timerText.setVisibility(View.VISIBLE);
        timerImage.setVisibility(View.VISIBLE);
        getPointsButton.setVisibility(View.VISIBLE);
        currentPointsText.setVisibility(View.VISIBLE);
        currentPointsIcon.setVisibility(View.VISIBLE);
        getPointsText.setVisibility(View.VISIBLE);
        topBorder.setVisibility(View.INVISIBLE);
        timerProgressBar.setVisibility(View.VISIBLE);
        bottomButtonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after a correct answer below the top step. It shows the new prize, fades the ladder in
     * over 1000 ms, and then swaps to the ladder screen and slides the active-step marker to the
     * new level. Clearing questionActive first keeps onStop from counting this pause and makes the
     * replace button ignore taps.
     */
    private void advanceAfterAnswer() {

        questionActive = false;
        pointsText.setText("" + prizeLadder[currentLevel]);
        stagesStatusLayout.animate().alpha(1.0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                startButton.setText(R.string.next_question);
                hideGameViews();
                activeStepLayout.animate().translationY(computeSlideOffset()).setDuration(500);
                // At level 14 only the last step is left, and its marker is also enlarged by 1.25.
                if (currentLevel == 14) {
                    activeStepLayout.animate().scaleY(1.25f).scaleX(1.25f).setDuration(500);
                }
                questionText.setText("");
                answer1Text.setText("");
                answer2Text.setText("");
                answer3Text.setText("");
                answer4Text.setText("");
                // currentLevel has already been incremented, so ads are offered from the second
                // correct answer on.
                if (currentLevel > 1) {
                    ApplicationData.showAdIfDue(getActivity());
                }
            }
        });
    }

    /**
     * Shows the ladder and hides the timer, the points-collection controls and the lifeline
     * buttons.
     */
    private void hideGameViews() {

        bottomButtonsLayout.setVisibility(View.INVISIBLE);
        stagesStatusLayout.setVisibility(View.VISIBLE);
        timerProgressBar.setVisibility(View.INVISIBLE);
        timerText.setVisibility(View.INVISIBLE);
        timerImage.setVisibility(View.INVISIBLE);
        getPointsButton.setVisibility(View.INVISIBLE);
        currentPointsText.setVisibility(View.INVISIBLE);
        currentPointsIcon.setVisibility(View.INVISIBLE);
        getPointsText.setVisibility(View.INVISIBLE);
        topBorder.setVisibility(View.VISIBLE);
    }

    /**
     * Ticks every 100 ms, showing whole seconds and the share of the full limit left. Example:
     * 45300 ms left shows "45" and sets the progress to 45300 / 60000 * 100 = 75.5. onFinish
     * resolves the game the same way submitResult does.
     */
    private void startTimer(long timerMillis) {

        countDownTimer = new CountDownTimer(timerMillis, 100L) {
            @Override
            public void onFinish() {
                remainingMillis = 0;
                int retainedPoints = getGuaranteedPoints();
                if (retainedPoints > 0) {
                    challenge.getChallengeStatus().setStatus(2);
                    if (getActivity() != null && listener != null) {
                        listener.onPointsWon(retainedPoints);
                    }
                } else {
                    challenge.getChallengeStatus().setStatus(3);
                    if (getActivity() != null && listener != null) {
                        listener.onGameLost();
                    }
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
                timerText.setText("" + millisUntilFinished / 1000);
                timerProgressBar.setProgress(((float) millisUntilFinished / (timeLimitSeconds * 1000)) * 100);
            }
        }.start();
    }

    /**
     * Null-checked because the back callback can run before any timer has been created.
     */
    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Fades the answers in one after another at 300, 600, 900 and 1200 ms, each over 500 ms, so
     * the fourth is fully shown 1700 ms after the call.
     */
    private void animateAnswersIn() {
        answer1Text.animate().alpha(1.0f).setStartDelay(300L).setDuration(500L);
        answer1IdText.animate().alpha(1.0f).setStartDelay(300L).setDuration(500L);
        answer2Text.animate().alpha(1.0f).setStartDelay(600L).setDuration(500L);
        answer2IdText.animate().alpha(1.0f).setStartDelay(600L).setDuration(500L);
        answer3Text.animate().alpha(1.0f).setStartDelay(900L).setDuration(500L);
        answer3IdText.animate().alpha(1.0f).setStartDelay(900L).setDuration(500L);
        answer4Text.animate().alpha(1.0f).setStartDelay(1200L).setDuration(500L);
        answer4IdText.animate().alpha(1.0f).setStartDelay(1200L).setDuration(500L);
    }

    /**
     * Doubles the points text size over 400 ms and shrinks it back over another 400 ms, played in
     * sequence. Both sizes come from the current pixel size passed through Utils.pxToDp, and the
     * end listener sets the start size again.
     */
    private void animatePointsPulse() {

        float startFontSize = Utils.pxToDp(getActivity(), (int) pointsText.getTextSize());
        float targetFontSize = Utils.pxToDp(getActivity(), (int) pointsText.getTextSize()) * 2;

        //scale up
        final ValueAnimator animationUp = ValueAnimator.ofFloat(startFontSize, targetFontSize);
        animationUp.setDuration(400L);
        animationUp.addUpdateListener(a -> scalePointsText(a));

        //scale down

        final ValueAnimator animationDown = ValueAnimator.ofFloat(targetFontSize, startFontSize);
        animationDown.setDuration(400L);
        animationDown.addUpdateListener(a -> restorePointsText(a));
        animationDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animationDown.addListener(null);
                pointsText.setTextSize(startFontSize);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animationUp, animationDown);
        animatorSet.start();
    }


    /**
     * Returns how far the active-step marker moves up, in multiples of the step8Layout height h.
     * Below level 4 it is -L*h, for example -3h at level 3. From 4 to 8 one extra 0.1h is added,
     * so level 5 gives -(4h + 1.1h) = -5.1h. From 9 two extra 0.1h are added, so level 10 gives
     * -10.2h and level 14 gives -14.2h. The height is 0 until layout has run.
     */
    private float computeSlideOffset() {
        float offset = 0f;
        if (currentLevel == 14) {
            offset = -(step8Layout.getHeight() * ((float) currentLevel - 2f) + step8Layout.getHeight() * 1.1f * 2.0f);
        } else if (currentLevel >= 4 && currentLevel < 9) {
            offset = -(step8Layout.getHeight() * ((float) currentLevel - 1f) + step8Layout.getHeight() * 1.1f);
        } else if (currentLevel >= 9) {
            offset = -(step8Layout.getHeight() * ((float) currentLevel - 2f) + step8Layout.getHeight() * 1.1f * 2.0f);
        } else {
            offset = -(step8Layout.getHeight() * ((float) currentLevel));
        }
        return offset;
    }

    /**
     * currentLevel counts correct answers: 0 to 4 keeps nothing, 5 to 9 keeps prizeLadder[4] =
     * 100, and 10 or more keeps prizeLadder[9] = 300.
     */
    private int getGuaranteedPoints() {
        if (currentLevel > 9) {
            return prizeLadder[9];
        } else if (currentLevel > 4) {
            return prizeLadder[4];
        }
        return 0;
    }

    /**
     * buttonPressed is the 1-based position on screen, compared with the correct index that was
     * set during the shuffle.
     */
    private void checkAnswer(int buttonPressed) {

        if (buttonPressed == currentQuestion.getCorrect()) {
            questionCount++;
            currentLevel++;
            // Example: on the first correct answer currentLevel becomes 1, so the active step
            // shows 40 and the current points show 20, the prize just won. At 15 there is no next
            // step, so the labels are left unchanged.
            if (currentLevel < 15) {
                activeStepText.setText("" + prizeLadder[currentLevel]);
                currentPointsText.setText("" + prizeLadder[currentLevel - 1]);
            }
            ApplicationData.playSound(8, getActivity());
            // A correct answer on the last step ends the game as a win 500 ms after the highlight,
            // with status 2 and onGameWon.
            if (currentLevel == 15) {
                highlightCorrect(buttonPressed, false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        challenge.getChallengeStatus().setStatus(2);
                        if (getActivity() != null && listener != null) {
                            listener.onGameWon();
                        }
                    }
                }, 500L);
            } else {
                highlightCorrect(buttonPressed, false);
                advanceAfterAnswer();
            }
        } else {
            highlightWrong(buttonPressed);
            highlightCorrect(currentQuestion.getCorrect(), false);
            // The 1500 ms delay leaves both highlights visible before the game ends with the same
            // guaranteed-points rule as submitResult.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int retainedPoints = getGuaranteedPoints();
                    if (retainedPoints > 0) {
                        challenge.getChallengeStatus().setStatus(2);
                        if (getActivity() != null && listener != null) {
                            listener.onPointsWon(retainedPoints);
                        }
                    } else {
                        challenge.getChallengeStatus().setStatus(3);
                        if (getActivity() != null && listener != null) {
                            listener.onGameLost();
                        }
                    }
                }
            }, 1500L);
        }
    }

    /**
     * Cancels the timer and clears questionActive right away, so neither a timeout nor a stop can
     * act during the 1540 ms suspense before checkAnswer. It also closes any open chart or friend
     * panel and marks the chosen answer with the waiting background.
     */
    private void onAnswerSelected(int buttonPressed) {
        final int answerNumber = buttonPressed;
        cancelTimer();
        questionActive = false;
        ApplicationData.playSound(5, getActivity());
        chartGroup.setVisibility(View.INVISIBLE);
        friendGroup.setVisibility(View.INVISIBLE);
        musicButton.setVisibility(View.VISIBLE);
        questionGroup.setVisibility(View.VISIBLE);
        if (buttonPressed == 1) {
            answer1Text.setBackgroundResource(R.drawable.million_answer_wait);
        } else if (buttonPressed == 2) {
            answer2Text.setBackgroundResource(R.drawable.million_answer_wait);
        } else if (buttonPressed == 3) {
            answer3Text.setBackgroundResource(R.drawable.million_answer_wait);
        } else if (buttonPressed == 4) {
            answer4Text.setBackgroundResource(R.drawable.million_answer_wait);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAnswer(answerNumber);
            }
        }, 1540L);
    }

    /**
     * Adds a question mark unless the text already ends with "..." or ":". For the "fr" language
     * setting a space goes before it, so "Quelle ville" becomes "Quelle ville ?".
     */
    public void showQuestion() {
        String questionText = currentQuestion.getQuestion();
        if (questionText.endsWith("...") || questionText.endsWith("....") || questionText.endsWith(":")) {
            this.questionText.setText(currentQuestion.getQuestion());
        } else {
            if (language.equals("fr")) {
                this.questionText.setText(currentQuestion.getQuestion() + " ?");
            } else {
                this.questionText.setText(currentQuestion.getQuestion() + "?");
            }

        }

        answer1Text.setText(currentQuestion.getAnswer1());
        answer2Text.setText(currentQuestion.getAnswer2());
        answer3Text.setText(currentQuestion.getAnswer3());
        answer4Text.setText(currentQuestion.getAnswer4());
    }

    /**
     * The host activity must implement GameListener, or attaching throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
        if (context instanceof GameListener) {
            listener = (GameListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        // While enabled, this callback takes the back press in place of the default back handling
        // and only cancels the timer. Registering it with this fragment as the lifecycle owner
        // removes it when the fragment is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                cancelTimer();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Each lifeline is disabled and greyed on first use, so each can be used only once per
     * fragment.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ans1) {
            disableAnswers();
            onAnswerSelected(1);
        } else if (view.getId() == R.id.ans2) {
            disableAnswers();
            onAnswerSelected(2);
        } else if (view.getId() == R.id.ans3) {
            disableAnswers();
            onAnswerSelected(3);
        } else if (view.getId() == R.id.ans4) {
            disableAnswers();
            onAnswerSelected(4);
        } else if (view.getId() == R.id.fiftyButton) {
            fiftyButton.setEnabled(false);
            hideWrongAnswers();
            fiftyButton.setBackgroundResource(R.drawable.million_fifty_disabled);
        } else if (view.getId() == R.id.audianceButton) {
            audienceButton.setEnabled(false);
            musicButton.setVisibility(View.INVISIBLE);
            showAudienceChart();
            audienceButton.setBackgroundResource(R.drawable.million_audiance_disabled);
        } else if (view.getId() == R.id.replaceQuestionButton && questionActive) {
            replaceQuestionButton.setEnabled(false);
            replaceQuestionButton.setBackgroundResource(R.drawable.million_replace_question_disabled);
            advanceQuestion();
        } else if (view.getId() == R.id.friendButton) {
            friendButton.setEnabled(false);
            musicButton.setVisibility(View.INVISIBLE);
            friendButton.setBackgroundResource(R.drawable.million_friend_disabled);
            callFriend();
        }
    }

    /**
     * The arguments are read and the challenge is resolved here, before onCreateView needs
     * challenge and the question pool.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        preferences = new PreferenceHelper(getActivity());
        language = preferences.getString("lang");
        if (getArguments() != null) {
            gameType = getArguments().getInt("gameType");
            challengeId = getArguments().getInt("challengeID");
            backgroundMusicEnabled = getArguments().getBoolean("isBackgroundMusicEnabled");
            findChallenge();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_millionaire, container, false);
        audienceChart = (BarChart) view.findViewById(R.id.audienceChart);
        topBorder = (ImageView) view.findViewById(R.id.topBorder);
        pointsLayout = (LinearLayout) view.findViewById(R.id.pointsLo);

        titleText = (TextView) view.findViewById(R.id.title);
        //Points elements
        getPointsText = (TextView) view.findViewById(R.id.getPointsText);
        getPointsButton = (ImageButton) view.findViewById(R.id.getPointsButton);
        // Ends the game with the prize of the last correct answer, read back from the label.
        // Before any correct answer the label is "0", so 0 is reported, still with status 2.
        getPointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //retain points
                cancelTimer();
                challenge.getChallengeStatus().setStatus(2);
                if (getActivity() != null && listener != null) {
                    listener.onPointsWon(Integer.valueOf(currentPointsText.getText().toString()));
                }
            }
        });

        musicButton = (ImageButton) view.findViewById(R.id.musicImageButton);

        if (backgroundMusicEnabled) {
            musicButton.setImageResource(R.drawable.music_on_icon);
        } else {
            musicButton.setImageResource(R.drawable.music_off_icon);
        }

        // Flips the local flag and its icon, then tells the host through onMusicToggled.
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (backgroundMusicEnabled) {
                    backgroundMusicEnabled = false;
                    musicButton.setImageResource(R.drawable.music_off_icon);
                    if (getActivity() != null && listener != null) {
                        listener.onMusicToggled();
                    }
                } else {
                    backgroundMusicEnabled = true;
                    musicButton.setImageResource(R.drawable.music_on_icon);
                    if (getActivity() != null && listener != null) {
                        listener.onMusicToggled();
                    }
                }
            }
        });

        startButton = (Button) view.findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onAnimationStart shows the playing views and loads the next question while the
                // ladder fades out over 500 ms; the ladder is hidden once the fade ends.
                stagesStatusLayout.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        startButton.setText(R.string.next_question);
                        hideStagesStatus();
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        showGameViews();
                        startQuestion();
                    }
                });
            }
        });
        activeInnerLayout = (LinearLayout) view.findViewById(R.id.activeInnerLo);
        activeStepLayout = (ConstraintLayout) view.findViewById(R.id.activeStepLo);
        activeStepText = (TextView) view.findViewById(R.id.activeStep);
        step8Layout = (LinearLayout) view.findViewById(R.id.step8Lo);

        currentPointsText = (TextView) view.findViewById(R.id.currenPoints);
        currentPointsText.setText("0");
        currentPointsIcon = (ImageView) view.findViewById(R.id.currentPointsIcon);
        pointsText = (TextView) view.findViewById(R.id.pointsTv);
        pointsText.setText("" + prizeLadder[0]);
        stagesStatusLayout = (ConstraintLayout) view.findViewById(R.id.stagesStatusLo);
        // The ladder starts hidden because the first question starts directly at the end of
        // onCreateView.
        stagesStatusLayout.setVisibility(View.INVISIBLE);
        bottomButtonsLayout = (ConstraintLayout) view.findViewById(R.id.bottomButtons);


        friendButton = (Button) view.findViewById(R.id.friendButton);
        friendButton.setOnClickListener(this);

        audienceButton = (Button) view.findViewById(R.id.audianceButton);
        audienceButton.setOnClickListener(this);

        fiftyButton = (Button) view.findViewById(R.id.fiftyButton);
        fiftyButton.setOnClickListener(this);

        replaceQuestionButton = (Button) view.findViewById(R.id.replaceQuestionButton);
        replaceQuestionButton.setOnClickListener(this);

        questionGroup = (Group) view.findViewById(R.id.questionGroup);
        chartGroup = (Group) view.findViewById(R.id.chartGroup);

        userImage = (CircleImageView) view.findViewById(R.id.userImage);
        friendGroup = (Group) view.findViewById(R.id.friendGroup);
        friendNameText = (TextView) view.findViewById(R.id.friendName);
        friendMessageText = (TextView) view.findViewById(R.id.friendMessage);
        friendAnswerText = (TextView) view.findViewById(R.id.friendAnswer);
        friendImage = (CircleImageView) view.findViewById(R.id.friendImage);
        closeFriendButton = (ImageButton) view.findViewById(R.id.closeFriend);
        // Both close buttons only swap the panel back for the question and show the music button
        // again; the chart and friend contents stay as built.
        closeFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                friendGroup.setVisibility(View.INVISIBLE);
                questionGroup.setVisibility(View.VISIBLE);
                musicButton.setVisibility(View.VISIBLE);
            }
        });
        closeChartButton = (ImageButton) view.findViewById(R.id.closeChart);
        closeChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chartGroup.setVisibility(View.INVISIBLE);
                questionGroup.setVisibility(View.VISIBLE);
                musicButton.setVisibility(View.VISIBLE);
            }
        });

        timerProgressBar = (RoundCornerProgressBar) view.findViewById(R.id.timerProgressBar);
        timerText = (TextView) view.findViewById(R.id.timer);
        timerImage = (ImageView) view.findViewById(R.id.timerImage);
        questionText = (TextView) view.findViewById(R.id.question_text);
        answer1Text = (TextView) view.findViewById(R.id.ans1);
        answer2Text = (TextView) view.findViewById(R.id.ans2);
        answer3Text = (TextView) view.findViewById(R.id.ans3);
        answer4Text = (TextView) view.findViewById(R.id.ans4);
        answer1IdText = (TextView) view.findViewById(R.id.ans1ID);
        answer2IdText = (TextView) view.findViewById(R.id.ans2ID);
        answer3IdText = (TextView) view.findViewById(R.id.ans3ID);
        answer4IdText = (TextView) view.findViewById(R.id.ans4ID);
        // Must run after the answer views are bound. The answers start at alpha 0 so the first
        // question fades them in.
        bindStepViews(view);
        answer1Text.setAlpha(0f);
        answer2Text.setAlpha(0f);
        answer3Text.setAlpha(0f);
        answer4Text.setAlpha(0f);
        answer1IdText.setAlpha(0f);
        answer2IdText.setAlpha(0f);
        answer3IdText.setAlpha(0f);
        answer4IdText.setAlpha(0f);
        answer1Text.setOnClickListener(this);
        answer2Text.setOnClickListener(this);
        answer3Text.setOnClickListener(this);
        answer4Text.setOnClickListener(this);
        loadUserImage();
        disableAnswers();
        // Status 1 is set when play begins; the later outcomes set 2 (won or kept points) or 3
        // (lost). challenge must have been found in onCreate, or this line throws.
        challenge.getChallengeStatus().setStatus(1);
        startQuestion();
        return view;
    }

    /**
     * Clearing the listener makes every callback site, which checks for null, skip reporting after
     * detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Logs a screen_view analytics event, then applies the stop rules through restoreAfterResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (analytics != null) {
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("screen_name", "Millionaire Fragment");
            analytics.logEvent("screen_view", analyticsBundle);
        }
        restoreAfterResume();
    }

    /**
     * Counts only stops that happen during an active question. The timer is cancelled and not
     * resumed, so restoreAfterResume decides what happens next.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (questionActive) {
            stopCount++;
            cancelTimer();
        }
    }

    /**
     * Hides the id labels at once and fades the four answers out at 0, 200, 400 and 600 ms, each
     * over 450 ms, so the last one finishes at 1050 ms.
     */
    public void revealAnswers() {

        answer1IdText.setAlpha(0f);
        answer2IdText.setAlpha(0f);
        answer3IdText.setAlpha(0f);
        answer4IdText.setAlpha(0f);
        TextView[] views = new TextView[]{answer1Text, answer2Text, answer3Text, answer4Text};
        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            final int index = i;
            view.postDelayed(() -> fadeOutAnswer(index, views, view), i * 200);
        }
    }

    private void hideStagesStatus() {
        stagesStatusLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the superclass state is saved; level, question index and lifeline use live only in
     * fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // Attached to the fade-out of the last answer view
    private class AnswerFadeListener extends AnimatorListenerAdapter {
        private final View view;

        AnswerFadeListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            view.animate().setListener(null);
        }
    }

    /**
     * Implemented by the host activity. onPointsWon gets the points kept, onGameLost and onGameWon
     * report the final outcome, and onMusicToggled follows each change of the music flag.
     */
    public interface GameListener {
        void onPointsWon(int points);

        void onGameLost();

        void onGameWon();

        void onMusicToggled();
    }

}
