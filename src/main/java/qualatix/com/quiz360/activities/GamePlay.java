/*
 * Runs one timed quiz round: an intro overlay counts down, then questions from
 * ApplicationData.answeredQuestions are shown one at a time until questionCount have been played
 * (won), lives run out or the shared clock hits zero (lost), and the totals go to
 * GameOverActivity. Each question is copied through Gson, its four answers are shuffled unless it
 * is a yes/no type, and it is shown in one of three fragments chosen by question type. Each
 * fragment's answer callback cancels the clock, scores through checkAnswer, then after a delay
 * advances questionIndex and calls showNextQuestion, which restarts the clock. The single timeLeft
 * value carries across questions, pauses and into the result screen.
 */
package qualatix.com.quiz360.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ironsource.mediationsdk.IronSource;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import app.game.PreferenceHelper;

import app.quiz.question.ImageQuestionFragment;
import app.quiz.question.QuestionFragment;
import app.quiz.question.YesNoQuestionFragment;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.services.GetQuestionsMetadata;
import qualatix.com.quiz360.utils.Utils;

/**
 * Hosts all three question fragment kinds in R.id.question_fragment and implements each fragment's
 * answer listener, so every answer comes back here to be scored.
 */
public class GamePlay extends androidx.fragment.app.FragmentActivity implements ImageQuestionFragment.ImageQuestionListener, QuestionFragment.AnswerListener, YesNoQuestionFragment.OnAnswerListener {

    /**
     * Gson copy of the entry at questionIndex; shuffling and the correct index are written to this
     * copy, while answer outcomes are also mirrored onto the shared list entry.
     */
    QuestionData currentQuestion;
    /**
     * questionCount comes from the intent (default 10); lives comes from the intent (default 3),
     * drops by one per wrong answer and can reach -1 when the extra life is enabled.
     */
    int questionCount, lives;
    TextView timerText, questionNumberText, livesText;
    Gson jsonConverter;
    FragmentManager fragmentManager;
    QuestionFragment multipleChoiceFragment;
    ImageQuestionFragment imageQuestionFragment;
    YesNoQuestionFragment yesNoQuestionFragment;
    CountDownTimer questionTimer;
    /**
     * Milliseconds left on the whole round, not per question: updated on every tick, reused when
     * the next question or onResume restarts the clock, and sent to GameOverActivity.
     */
    long timeLeft;
    TextView levelStartCountdownText, levelNumberText;
    LinearLayout levelStartOverlay;
    /**
     * Round length in seconds from preferences; it also picks the starting timer label in
     * onCreate.
     */
    int timeLimit;
    LinearLayout levelLoLayout, levelCountdownLayout;
    ImageView loaderImage;
    /**
     * questionIndex is the 0-based position in ApplicationData.answeredQuestions, advanced by the
     * answer callbacks; displayedQuestionNumber is the 1-based number shown, raised when a
     * question is displayed.
     */
    int skipCount = 0, questionIndex = 0, displayedQuestionNumber = 0, hintCount = 0, userStage;
    /**
     * Fragment kind codes set by restoreFragmentReference: 0 multiple choice, 1 image, 2 yes/no,
     * -1 before any question; commitQuestionFragment swaps fragments only when the two differ.
     */
    int previousFragmentType = -1, currentFragmentType = -1;
    String lastAnswerText = "";
    int correctAnswers = 0;
    int initialStage = 1;
    CountDownTimer levelStartTimer;
    /**
     * Set when the intro countdown finishes, so onResume no longer restarts it.
     */
    boolean levelCountdownFinished = false;
    PreferenceHelper preferences;
    /**
     * fragmentAdded marks that the first fragment transaction was made and survives recreation;
     * extraLifeEnabled comes from remote config; wasStopped tells onResume a stop happened;
     * backPressed makes pending delayed callbacks show nothing more.
     */
    boolean fragmentAdded, extraLifeEnabled, wasStopped = false, backPressed = false;
    private FirebaseAnalytics analytics;

    /**
     * Cancels both countdowns before leaving so neither can call back into this activity, then
     * opens GameOverActivity with the round's totals and finishes; it differs from showGameOverWon
     * only in the isSuccess extra.
     */
    private void showGameOverLost() {
        if (levelStartTimer != null)
            levelStartTimer.cancel();
        if (questionTimer != null)
            questionTimer.cancel();

        Intent intent = new Intent(GamePlay.this, GameOverActivity.class);
        intent.putExtra("noq", questionCount);
        intent.putExtra("correctAnswers", correctAnswers);
        intent.putExtra("timeLeft", timeLeft);
        intent.putExtra("gameType", 99);
        intent.putExtra("isSuccess", false);
        // Counts questions shown, including the one in play when the round ended, so it can exceed
        // correctAnswers plus wrong answers by one.
        intent.putExtra("questionNumberForDisplay", displayedQuestionNumber);
        intent.putExtra("numOfLives", lives);
        startActivity(intent);
        overridePendingTransition(R.anim.bottom_up, R.anim.stay);
        finish();
    }

    private void showGameOverWon() {
        if (levelStartTimer != null)
            levelStartTimer.cancel();
        if (questionTimer != null)
            questionTimer.cancel();

        Intent intent = new Intent(GamePlay.this, GameOverActivity.class);
        intent.putExtra("noq", questionCount);
        intent.putExtra("correctAnswers", correctAnswers);
        intent.putExtra("timeLeft", timeLeft);
        intent.putExtra("gameType", 99);
        intent.putExtra("isSuccess", true);
        intent.putExtra("questionNumberForDisplay", displayedQuestionNumber);
        intent.putExtra("numOfLives", lives);
        startActivity(intent);
        overridePendingTransition(R.anim.bottom_up, R.anim.stay);
        finish();
    }

    /**
     * Spins the loader four full turns (1440 degrees) over 4500 ms at constant speed, then fades
     * the loader and the countdown text out together over 700 ms.
     */
    private void startLoaderAnimation() {
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(loaderImage, "rotation", 0f, 1440f);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setDuration(4500);
        rotateAnimator.start();

        // Only the end callback does anything; it still arrives although the listener is attached
        // after start(), because the 4500 ms run ends on a later frame.
        rotateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                ObjectAnimator fadeOutANimatorLoader = ObjectAnimator.ofFloat(loaderImage, "alpha", 1f, 0f);
                fadeOutANimatorLoader.setInterpolator(new LinearInterpolator());
                fadeOutANimatorLoader.setDuration(700);
                fadeOutANimatorLoader.start();

                ObjectAnimator fadeOutAnimatorTitle = ObjectAnimator.ofFloat(levelStartCountdownText, "alpha", 1f, 0f);
                fadeOutAnimatorTitle.setInterpolator(new LinearInterpolator());
                fadeOutAnimatorTitle.setDuration(700);
                fadeOutAnimatorTitle.start();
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
     * Deals the four answers into four random slots without repeats: each pass draws one unused
     * answer number (order) and one unused slot index (place), writes that answer there, then
     * removes both draws so the next pass picks among the rest. The slot that receives answer 1
     * becomes the 1-based correct index, so answer 1 is treated as the right one before shuffling.
     */
    private void shuffleAnswers() {
        Random r = new Random();
        Integer orderNum = r.nextInt(4) + 0;
        Integer placeNum = r.nextInt(4) + 0;

        ArrayList<Integer> orderPossibilities = new ArrayList<Integer>();
        orderPossibilities.add(Integer.valueOf(1));
        orderPossibilities.add(Integer.valueOf(2));
        orderPossibilities.add(Integer.valueOf(3));
        orderPossibilities.add(Integer.valueOf(4));

        ArrayList<Integer> placePossibilities = new ArrayList<Integer>();
        placePossibilities.add(Integer.valueOf(0));
        placePossibilities.add(Integer.valueOf(1));
        placePossibilities.add(Integer.valueOf(2));
        placePossibilities.add(Integer.valueOf(3));

        String[] answerArray = new String[4];

        // Example: orderNum 2 and placeNum 0 give order 3 and place 0, so answer 3 goes to the
        // first slot.
        int order = orderPossibilities.get(orderNum.intValue());
        int place = placePossibilities.get(placeNum.intValue());

        for (int i = 1; i <= 4; i++) {

            if (order == 1) {

                // Slots are 0-based while correct indexes are 1-based, hence place + 1; answer 1
                // landing in slot 2 gives correct 3.
                currentQuestion.setCorrect(place + 1);
                answerArray[place] = currentQuestion.getAnswer1();

            } else if (order == 2) {

                answerArray[place] = currentQuestion.getAnswer2();

            } else if (order == 3) {

                answerArray[place] = currentQuestion.getAnswer3();

            } else if (order == 4) {

                answerArray[place] = currentQuestion.getAnswer4();

            }

            // The fourth pass uses the last remaining pair, so nothing is removed or drawn after
            // it.
            if (i < 4) {

                // intValue() selects remove(int index), so the drawn position is removed rather
                // than an element equal to that Integer value.
                orderPossibilities.remove(orderNum.intValue());
                orderPossibilities.trimToSize();

                placePossibilities.remove(placeNum.intValue());
                placePossibilities.trimToSize();

                orderNum = r.nextInt((orderPossibilities.size() - 1) - 0 + 1) + 0;

                // Both lists shrink in step (4, 3, 2, then 1 item), so the order list's size also
                // bounds the place list here.
                placeNum = r.nextInt((orderPossibilities.size() - 1) - 0 + 1) + 0;

                place = placePossibilities.get(placeNum.intValue());
                order = orderPossibilities.get(orderNum.intValue());

            }

        }

        // All four slots are filled by now, since the four passes used four distinct places.
        currentQuestion.setAnswer1(answerArray[0]);
        currentQuestion.setAnswer2(answerArray[1]);
        currentQuestion.setAnswer3(answerArray[2]);
        currentQuestion.setAnswer4(answerArray[3]);
    }

    /**
     * Either shows the question at questionIndex and restarts the round clock, or ends the round:
     * won once questionCount questions have been played, lost when lives are used up.
     */
    private void showNextQuestion() {

        try {

            // Answer callbacks reach here through delayed runnables that back does not cancel;
            // this check makes them do nothing once the user has left.
            if (!backPressed) {
                // Lives must stay above zero unless the extra life is enabled, where zero still
                // plays; with 1 life a wrong answer leaves 0, which ends the round without the
                // extra life, and with it play goes on until the next wrong answer brings lives to
                // -1.
                if (lives > 0 || (lives >= 0 && extraLifeEnabled)) {

                    if (questionIndex < questionCount) {

                        currentQuestion = loadQuestion(questionIndex);
                        // The copy is marked used and collected in this round's activeQuestions
                        // list.
                        currentQuestion.setIsUsed(true);
                        ApplicationData.activeQuestions.add(currentQuestion);

                        displayedQuestionNumber++;
                        questionNumberText.setText(displayedQuestionNumber + "/" + questionCount);

                        // The previous kind is saved before restoreFragmentReference updates the
                        // current one, so commitQuestionFragment can tell whether a swap is
                        // needed.
                        previousFragmentType = currentFragmentType;
                        restoreFragmentReference(currentQuestion.getQuestionType());

                        // Yes/no types 9 and 10 keep their answers in place with 1 as correct,
                        // matching onAnswer's mapping of a true result to answer 1.
                        if (currentQuestion.getQuestionType() == 9 || currentQuestion.getQuestionType() == 10) {

                            currentQuestion.setCorrect(1);

                        } else {

                            shuffleAnswers();

                        }

                        if (currentQuestion.getQuestionType() == 1) {

                            // A null field means no fragment with that tag is attached, either on
                            // the first question or after another kind replaced it, so a new one
                            // is built from the question; otherwise the attached fragment is
                            // reused and refilled.
                            if (multipleChoiceFragment == null) {

                                multipleChoiceFragment = QuestionFragment.newInstance(currentQuestion.getQuestion(), currentQuestion.getAnswer1(), currentQuestion.getAnswer2(), currentQuestion.getAnswer3(), currentQuestion.getAnswer4(),
                                        currentQuestion.getAskedCount(), currentQuestion.getId(), 0, displayedQuestionNumber, "", "");
                                commitQuestionFragment();

                            } else {

                                // With the same kind as before, commitQuestionFragment does
                                // nothing, so the existing fragment only needs the new question
                                // passed in.
                                commitQuestionFragment();
                                multipleChoiceFragment.showQuestion(currentQuestion, displayedQuestionNumber);

                            }

                        } else if (currentQuestion.getQuestionType() == 3 || currentQuestion.getQuestionType() == 2 || currentQuestion.getQuestionType() == 7 || currentQuestion.getQuestionType() == 4 || currentQuestion.getQuestionType() == 5 || currentQuestion.getQuestionType() == 6) {

                            if (imageQuestionFragment == null) {

                                imageQuestionFragment = ImageQuestionFragment.newInstance(currentQuestion.getQuestion(), currentQuestion.getAnswer1(), currentQuestion.getAnswer2(), currentQuestion.getAnswer3(), currentQuestion.getAnswer4(),
                                        currentQuestion.getImage(), currentQuestion.getQuestionType(), currentQuestion.getAskedCount(), currentQuestion.getId(), 0, displayedQuestionNumber);
                                commitQuestionFragment();

                            } else {

                                commitQuestionFragment();
                                imageQuestionFragment.showQuestion(currentQuestion, displayedQuestionNumber);

                            }

                        } else if (currentQuestion.getQuestionType() == 9 || currentQuestion.getQuestionType() == 10) {

                            if (yesNoQuestionFragment == null) {

                                yesNoQuestionFragment = YesNoQuestionFragment.newInstance(currentQuestion.getQuestion(), currentQuestion.getAnswer1(), currentQuestion.getAnswer2(), currentQuestion.getAnswer3(), currentQuestion.getAnswer4(),
                                        currentQuestion.getAskedCount(), currentQuestion.getId(), currentQuestion.getQuestionType(), 0, displayedQuestionNumber);
                                commitQuestionFragment();

                            } else {

                                commitQuestionFragment();
                                yesNoQuestionFragment.loadQuestion(currentQuestion, displayedQuestionNumber);

                            }

                        }

                        // The clock resumes from timeLeft, so time spent is shared across all
                        // questions.
                        startQuestionTimer(timeLeft);

                    } else {

                        if (questionTimer != null)
                            questionTimer.cancel();

                        showGameOverWon();

                    }

                } else {

                    if (questionTimer != null)
                        questionTimer.cancel();

                    showGameOverLost();

                }
            }

        } catch (Exception e) {
            // Any failure while showing a question, such as a level with fewer questions than
            // questionCount, is recorded and ends the game as lost, as in the other games.
            FirebaseCrashlytics.getInstance().recordException(e);
            showGameOverLost();
        }

    }

    /**
     * Maps the question type to a fragment kind code and reloads that kind's field from the
     * manager by tag; a type in none of the lists leaves currentFragmentType as it was.
     */
    private void restoreFragmentReference(int questionType) {

        if (questionType == 1) {

            currentFragmentType = 0;
            multipleChoiceFragment = (QuestionFragment) fragmentManager.findFragmentByTag("question_fragment");

        } else if (questionType == 2 || questionType == 3 || questionType == 4 || questionType == 7 || questionType == 5 || questionType == 6) {

            currentFragmentType = 1;
            imageQuestionFragment = (ImageQuestionFragment) fragmentManager.findFragmentByTag("image_question_fragment");

        } else if (questionType == 9 || questionType == 10) {

            currentFragmentType = 2;
            yesNoQuestionFragment = (YesNoQuestionFragment) fragmentManager.findFragmentByTag("yes_no_question_fragment");

        }

    }

    private void startQuestionTimer(long timeLeftInMillis) {
        // Counts down the remaining game time; the game is lost when it runs out.
        if (questionTimer != null)
            questionTimer.cancel();
        // Cancelling first keeps a single countdown running, for instance when onResume restarts
        // the clock and a pending answer delay then calls showNextQuestion.
        questionTimer = new CountDownTimer(timeLeftInMillis, 1000) {

            // Formats the remaining time as minutes and seconds by hand; 185000 ms gives 185 s,
            // which falls in the 180 to 189 band and shows 3:05, and 125400 ms shows 2:05 because
            // the subtraction is divided with truncation.
            public void onTick(long millisUntilFinished) {
                // Stored on every tick so a cancel from an answer, stop or back keeps the latest
                // value for the next start.
                timeLeft = millisUntilFinished;
                long totalSeconds = millisUntilFinished / 1000;

                if (totalSeconds >= 60) {

                    if (millisUntilFinished == 240000) {
                        timerText.setText("4:00");
                    } else if (millisUntilFinished == 120000) {
                        timerText.setText("2:00");
                    } else {

                        // The 190, 130 and 70 thresholds split two-digit from one-digit seconds so
                        // a leading zero is added: 200000 ms shows 3:20, 183000 ms shows 3:03.
                        if (totalSeconds >= 190) {
                            timerText.setText("3:" + (millisUntilFinished - 180000) / 1000);
                        } else if (totalSeconds >= 180) {
                            timerText.setText("3:0" + (millisUntilFinished - 180000) / 1000);
                        } else {

                            if (totalSeconds >= 130) {
                                timerText.setText("2:" + (millisUntilFinished - 120000) / 1000);
                            } else if (totalSeconds >= 120) {
                                timerText.setText("2:0" + (millisUntilFinished - 120000) / 1000);
                            } else {

                                if (totalSeconds >= 70) {
                                    timerText.setText("1:" + (millisUntilFinished - 60000) / 1000);
                                } else {
                                    timerText.setText("1:0" + (millisUntilFinished - 60000) / 1000);
                                }

                            }

                        }

                    }

                } else {

                    // Under a minute the label uses a 00: prefix, zero-padded below ten: 45000 ms
                    // shows 00:45, 7000 ms shows 00:07.
                    if (totalSeconds >= 10) {
                        timerText.setText("00:" + totalSeconds);
                    } else {
                        timerText.setText("00:0" + totalSeconds);
                    }

                }
            }

            // Time ran out before an answer; timeLeft is zeroed so the result screen receives 0.
            public void onFinish() {
                timeLeft = 0;
                showGameOverLost();
            }

        }.start();
    }

    /**
     * Returns a context in the language stored under lang and also makes it the JVM default
     * locale; API levels above 24 get a new configuration context, while 24 and below have the
     * resources configuration changed in place.
     */
    private Context wrapContextWithLocale(Context context) {
        String lang = new PreferenceHelper(context).getString("lang");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT > 24) {
            return createLocaleContext(context, locale);
        }

        return updateLegacyLocale(context, locale);
    }

    @TargetApi(25)
    private Context createLocaleContext(Context context, Locale locale) {
        // The configuration is copied so the incoming context's own resources are left untouched.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private Context updateLegacyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Mutates the resources' own configuration object and pushes it back with
        // updateConfiguration, so the same context is returned.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Adds the fragment for the first question and afterwards swaps the container's fragment only
     * when the kind changed; each branch uses the field showNextQuestion just set, under the tag
     * restoreFragmentReference looks up.
     */
    private void commitQuestionFragment() {

        if (questionIndex == 0 && fragmentAdded == false) {

            fragmentAdded = true;

            if (currentFragmentType == 0) {

                // commitAllowingStateLoss lets the transaction go through even after the
                // activity's state was saved, as can happen when it runs from a delayed callback.
                fragmentManager.beginTransaction()
                        .add(R.id.question_fragment, multipleChoiceFragment, "question_fragment")
                        .commitAllowingStateLoss();

            } else if (currentFragmentType == 1) {

                fragmentManager.beginTransaction()
                        .add(R.id.question_fragment, imageQuestionFragment, "image_question_fragment")
                        .commitAllowingStateLoss();

            } else if (currentFragmentType == 2) {

                fragmentManager.beginTransaction()
                        .add(R.id.question_fragment, yesNoQuestionFragment, "yes_no_question_fragment")
                        .commitAllowingStateLoss();

            }

        } else {

            // Same kind as the last question: the attached fragment stays and showNextQuestion
            // refreshes it in place.
            if (currentFragmentType != previousFragmentType) {

                if (currentFragmentType == 0) {

                    fragmentManager.beginTransaction()
                            .replace(R.id.question_fragment, multipleChoiceFragment, "question_fragment")
                            .commitAllowingStateLoss();

                } else if (currentFragmentType == 1) {

                    fragmentManager.beginTransaction()
                            .replace(R.id.question_fragment, imageQuestionFragment, "image_question_fragment")
                            .commitAllowingStateLoss();

                } else if (currentFragmentType == 2) {

                    fragmentManager.beginTransaction()
                            .replace(R.id.question_fragment, yesNoQuestionFragment, "yes_no_question_fragment")
                            .commitAllowingStateLoss();

                }

            }

        }

    }

    /**
     * Compares the chosen 1-based answer with the shuffled correct index, counts a hit or costs a
     * life, records the outcome on the copy and, when the shared list is long enough, on its entry
     * at questionIndex, and plays the matching sound.
     */
    private void checkAnswer(int selectedAnswer) {

        if (currentQuestion.getCorrect() == selectedAnswer) {

            correctAnswers = correctAnswers + 1;
            currentQuestion.setDidAnswerCorrect(true);

            if (ApplicationData.answeredQuestions.size() > questionIndex) {
                ApplicationData.answeredQuestions.get(questionIndex).setDidAnswerCorrect(true);
            }

            playAnswerSound(true);

        } else {

            playAnswerSound(false);
            lives = lives - 1;
            currentQuestion.setDidAnswerCorrect(false);

            if (ApplicationData.answeredQuestions.size() > questionIndex) {
                ApplicationData.answeredQuestions.get(questionIndex).setDidAnswerCorrect(false);
            }

            // Lives can fall to -1 when the extra life is in use; the label then stays at 0.
            if (lives >= 0)
                livesText.setText("" + lives);

        }

    }

    /**
     * Marks the shared entry used and returns a new object made by a Gson round trip, so shuffling
     * and setCorrect change only the copy; an index past the list's end throws, which
     * showNextQuestion's catch turns into a lost round.
     */
    private QuestionData loadQuestion(int index) {

        ApplicationData.answeredQuestions.get(index).setIsUsed(true);
        QuestionData questionData = jsonConverter.fromJson(jsonConverter.toJson(ApplicationData.answeredQuestions.get(index)), QuestionData.class);

        return questionData;

    }

    /**
     * Picks the correct-answer or wrong-answer sound id for ApplicationData.playSound.
     */
    public void playAnswerSound(boolean isCorrectAnswer) {

        if (isCorrectAnswer) {
            ApplicationData.playSound(1, this);
        } else {
            ApplicationData.playSound(2, this);
        }

    }

    /**
     * Multiple-choice callback: stops the clock so timeLeft holds the last tick, scores the
     * answer, shows the result, animates the answers out after 1000 ms and moves to the next
     * question at 2400 ms.
     */
    @Override
    public void onAnswerSelected(int selectedAnswer) {

        if (questionTimer != null)
            questionTimer.cancel();

        checkAnswer(selectedAnswer);

        multipleChoiceFragment.showResult(selectedAnswer, currentQuestion.getCorrect());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                multipleChoiceFragment.animateAnswersOut();
            }
        }, 1000);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // questionIndex advances after the delay, so checkAnswer above still updated the
                // entry for the question just answered.
                questionIndex = questionIndex + 1;

                showNextQuestion();


            }
        }, 2400);

    }




    /**
     * Same sequence as onAnswerSelected, for the image question fragment.
     */
    @Override
    public void onAnswerSelected2(int selectedAnswer) {

        if (questionTimer != null)
            questionTimer.cancel();

        checkAnswer(selectedAnswer);

        imageQuestionFragment.showAnswerResult(selectedAnswer, currentQuestion.getCorrect());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imageQuestionFragment.animateAnswersOut();
            }
        }, 1000);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                questionIndex = questionIndex + 1;

                showNextQuestion();


            }
        }, 2400);

    }

    /**
     * Yes/no callback: saves the user's answer text on both the copy and the shared entry, then
     * scores a true result as answer 1 and false as 2 against the correct index of 1 set in
     * showNextQuestion; the next question follows after 1800 ms.
     */
    @Override
    public void onAnswer(boolean result, String userAnswer, boolean isCorrect) {

        currentQuestion.setModifiedQuestion(userAnswer);
        ApplicationData.answeredQuestions.get(questionIndex).setModifiedQuestion(userAnswer);

        if (questionTimer != null)
            questionTimer.cancel();

        checkAnswer(result ? 1 : 2);

        yesNoQuestionFragment.animateButtonsOut();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                questionIndex = questionIndex + 1;

                showNextQuestion();

            }
        }, 1800);

    }

    /**
     * Sets backPressed so pending delayed callbacks show nothing, cancels both countdowns so they
     * cannot end the round in the background, and closes with a slide transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed = true;


        try {
            if (levelStartTimer != null)
                levelStartTimer.cancel();
        } catch (Exception e) {

        }

        try {
            if (questionTimer != null)
                questionTimer.cancel();
        } catch (Exception e) {

        }

        finish();
        overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            // A saved isRecreated flag means the activity is being rebuilt after the round already
            // put a fragment on screen.
            fragmentAdded = savedInstanceState.getBoolean("isRecreated");

        }

        // A rebuilt round, or no questions while offline, cannot continue, so the user goes back
        // to MainSlidingTabs with any activities above it closed.
        if ((ApplicationData.answeredQuestions == null && !ApplicationData.isOnline) || fragmentAdded) {

            Intent mainIntent = new Intent(GamePlay.this, MainSlidingTabs.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(mainIntent);
            finish();

        } else {

            preferences = new PreferenceHelper(this);
            Utils.applyLanguage(this, preferences);
            setContentView(R.layout.activity_game_play);

            // A fresh list per round collects each question as it is shown.
            ApplicationData.activeQuestions = new ArrayList<QuestionData>();

            jsonConverter = new Gson();

            Window window = GamePlay.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#e16997"));

            analytics = FirebaseAnalytics.getInstance(this);

            // With the remote extra_life flag on, a round at 0 lives still continues, as checked
            // in showNextQuestion.
            extraLifeEnabled = FirebaseRemoteConfig.getInstance().getBoolean("extra_life");
            lives = getIntent().getIntExtra("lives", 3);
            questionCount = getIntent().getIntExtra("questions", 10);
            timeLimit = preferences.getInt("time_limit");

            timerText = (TextView) findViewById(R.id.timer_tv);

            // Initial label for the known limits; any other value prints as seconds, so 45 shows
            // 00:45.
            if (timeLimit == 60) {
                timerText.setText("1:00");
            } else if (timeLimit == 90) {
                timerText.setText("1:30");
            } else if (timeLimit == 120) {
                timerText.setText("2:00");
            } else if (timeLimit == 240) {
                timerText.setText("4:00");
            } else {
                timerText.setText("00:" + timeLimit);
            }

            questionNumberText = (TextView) findViewById(R.id.question_number_tv);

            livesText = (TextView) findViewById(R.id.lives_tv);
            livesText.setText("" + lives);

            fragmentManager = getFragmentManager();

            // The long literal keeps the multiplication in long; 90 s gives 90000 ms.
            timeLeft = timeLimit * 1000L;

            levelStartCountdownText = (TextView) findViewById(R.id.levelStartCountdown);
            levelStartOverlay = (LinearLayout) findViewById(R.id.levelStartOverlay);
            levelLoLayout = (LinearLayout) findViewById(R.id.levelLo);

            // Overlay showing the user's stage number before the game starts.
            userStage = preferences.getInt("user_stage");
            levelNumberText = (TextView) findViewById(R.id.levelNumberOverlay);
            levelNumberText.setText("" + userStage);

            loaderImage = (ImageView) findViewById(R.id.loader);
            startLoaderAnimation();

            levelCountdownLayout = (LinearLayout) findViewById(R.id.levelCountdown);

            // After 800 ms a 3500 ms countdown ticks each second, playing a tick sound and showing
            // whole seconds left (2500 ms shows 2); when it ends the overlay fades and two panels
            // slide off, and only when the top panel's slide ends is the overlay removed and the
            // first question shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    levelStartTimer = new CountDownTimer(3500, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            long secondsLeft = millisUntilFinished / 1000;

                            ApplicationData.playSound(3, GamePlay.this);

                            levelStartCountdownText.setText("" + secondsLeft);

                        }


                        @Override
                        public void onFinish() {

                            levelCountdownFinished = true;

                            ObjectAnimator fadeOutAnimatorOverlay = ObjectAnimator.ofFloat(levelStartOverlay, "alpha", 0f);
                            fadeOutAnimatorOverlay.setDuration(2200);
                            fadeOutAnimatorOverlay.setInterpolator(new DecelerateInterpolator());
                            fadeOutAnimatorOverlay.start();

                            // The countdown panel slides down to the screen height, out of view,
                            // while the top panel moves up by its own height.
                            ObjectAnimator fadeOutAnimatorCountdown = ObjectAnimator.ofFloat(levelCountdownLayout, "y", getResources().getDisplayMetrics().heightPixels);
                            fadeOutAnimatorCountdown.setDuration(1700);
                            fadeOutAnimatorCountdown.setInterpolator(new DecelerateInterpolator());
                            fadeOutAnimatorCountdown.start();

                            ObjectAnimator fadeOutAnimatorLo = ObjectAnimator.ofFloat(levelLoLayout, "y", -levelLoLayout.getHeight());
                            fadeOutAnimatorLo.setDuration(1700);
                            fadeOutAnimatorLo.setInterpolator(new DecelerateInterpolator());
                            fadeOutAnimatorLo.start();

                            fadeOutAnimatorLo.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {

                                    // Posted so the overlay change and the first fragment
                                    // transaction run after the animator callback has returned.
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            levelStartOverlay.setVisibility(View.GONE);
                                            showNextQuestion();
                                        }
                                    });

                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });

                        }


                    };
                    levelStartTimer.start();

                }
            }, 800);

            try {

                // A failure to start the GetQuestionsMetadata service is only recorded, so the
                // round still plays.
                startService(new Intent(this, GetQuestionsMetadata.class));

            } catch (Exception e) {

                FirebaseCrashlytics.getInstance().recordException(e);

            }

        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // visibleActivity holds this activity's simple class name only while the activity is resumed.
        ApplicationData.visibleActivity = "";
        // Forwards the pause to the IronSource SDK, paired with the call in onResume.
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onStop cancelled the timer, so it restarts here from the last tick's time left. An
        // unfinished level-start countdown restarts instead, and the question timer starts only
        // once the first question is showing.
        if (wasStopped) {
            // Neither branch runs when the stop came during the 800 ms intro delay, where the
            // pending runnable starts the countdown later, or during the overlay slide-out, where
            // showNextQuestion starts the clock.
            if (levelStartTimer != null && !levelCountdownFinished)
                levelStartTimer.start();
            else if (levelStartOverlay.getVisibility() == View.GONE)
                startQuestionTimer(timeLeft);
        }

        ApplicationData.visibleActivity = this.getClass().getSimpleName();
        IronSource.onResume(this);
    }

    /**
     * Saves fragmentAdded under isRecreated, which onCreate reads to send a rebuilt activity back
     * to the main screen.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {

        bundle.putBoolean("isRecreated", fragmentAdded);
        super.onSaveInstanceState(bundle);

    }

    /**
     * Cancels both countdowns while hidden; timeLeft keeps the last tick so onResume can resume
     * from it, and wasStopped tells onResume to do so.
     */
    @Override
    protected void onStop() {
        super.onStop();

        wasStopped = true;

        if (levelStartTimer != null)
            levelStartTimer.cancel();
        if (questionTimer != null)
            questionTimer.cancel();

    }

    /**
     * Runs before onCreate, so the stored language applies to every resource this activity loads;
     * the ViewPump wrapper lets its inflation interceptors act on this activity's views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        newBase = wrapContextWithLocale(newBase);
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
