/*
 * Runs one timed challenge of ten questions on an Android screen, showing each question in one of
 * three fragment kinds and ending in GameOverActivity. onCreate finds the challenge by id in
 * ApplicationData.challengeList and points ApplicationData.questionPool at its questions, then
 * starts fresh or resumes from the saved status. showNextQuestion loads a copy of the next
 * question, picks and swaps in the fragment for its type, shuffles the answers and restarts the
 * CountDownTimer. Each fragment reports back through its own listener callback, which scores the
 * answer with checkAnswer, waits for animations on Handler delays, advances questionIndex and
 * calls showNextQuestion again. One two-minute clock covers all the questions; it stops between
 * questions and in onStop, where progress is written into the challenge status and the whole
 * challenge list is saved to preferences.
 */
package qualatix.com.quiz360.activities;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ironsource.mediationsdk.IronSource;

import app.quiz.question.ImageQuestionFragment;
import app.quiz.question.QuestionFragment;
import app.quiz.question.YesNoQuestionFragment;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import com.google.gson.Gson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.game.PreferenceHelper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.ChallengeData;
import qualatix.com.quiz360.model.QuestionData;

/**
 * Implements all three answer callbacks, so whichever fragment is on screen reports here; each
 * callback uses the fragment field that matches the current question type.
 */
public class ChallengeGamePlay extends FragmentActivity implements ImageQuestionFragment.ImageQuestionListener, QuestionFragment.AnswerListener, YesNoQuestionFragment.OnAnswerListener {

    FragmentManager fragmentManager;
    PreferenceHelper preferences;
    QuestionFragment textQuestionFragment;
    ImageQuestionFragment imageQuestionFragment;
    YesNoQuestionFragment yesNoQuestionFragment;
    String categoryName, challengeName;
    TextView timerText;
    ConstraintLayout gameStatusLayout;
    /**
     * questionCount is set to 10 in onCreate. livesLeft starts at 3 and can reach -1 before the
     * game ends. questionNumberForDisplay is one-based and is raised just before each question is
     * shown.
     */
    int gameType = -1, challengeId, questionCount, livesLeft, questionNumberForDisplay;
    Gson jsonConverter;
    ImageView liveIcon1, liveIcon2, liveIcon3, timerBackground;
    String mainColor, secondaryColor;
    /**
     * Milliseconds left on the shared clock; each 100 ms tick updates it, and it is the starting
     * value whenever the timer is restarted after a question or after onStop.
     */
    long timeLeft;
    /**
     * initialFragmentAdded is saved in onSaveInstanceState and sends a recreated activity back to
     * the main screen; screenViewSent limits the screen-view event to one per instance.
     */
    boolean extraLifeEnabled, screenViewSent, initialFragmentAdded;
    ChallengeData challenge;
    ImageView overlay;
    ImageView[] liveIcons;
    RoundCornerProgressBar timerProgressBar;
    CountDownTimer countDownTimer;
    ImageButton backButton;
    /**
     * Set by exitGame, so a showNextQuestion call still queued on a Handler does nothing once the
     * player has left.
     */
    boolean exiting = false;
    /**
     * questionIndex is the zero-based position in questionPool. fragmentType is 0 for text, 1 for
     * image and 2 for yes/no, with -1 meaning none yet; lastFragmentType keeps the previous value
     * so fragments are swapped only when the kind changes.
     */
    int questionIndex = 0, maxTimeMillis = 0, correctAnswers = 0, lastFragmentType = -1, fragmentType = -1;
    QuestionData currentQuestion;
    private FirebaseAnalytics analytics;
    /**
     * Set in onStop so that onResume knows to restart the timer from timeLeft.
     */
    boolean stopped = false;


    /**
     * Marks the pool entry as used, then returns a Gson round-trip copy, so shuffling answers and
     * setting the correct index change only the copy and leave the pool entry's answer order as
     * stored.
     */
    private QuestionData loadQuestion(int index) {
        ApplicationData.questionPool.get(index).setIsUsed(true);
        return jsonConverter.fromJson(jsonConverter.toJson(ApplicationData.questionPool.get(index)), QuestionData.class);
    }

    /**
     * Stops the clock and closes the screen without going to the result screen and without
     * changing the challenge status, so onStop still saves the lives, time and question reached
     * for a later resume.
     */
    private void exitGame() {
        exiting = true;
        try {
            if (countDownTimer != null)
                countDownTimer.cancel();
        } catch (Exception ignore) {

        }
        ChallengeGamePlay.this.finish();
    }

    /**
     * Marks the challenge ended (status 2 on success, 3 on failure) before finishing, so onStop
     * skips overwriting the saved progress fields and a later onCreate does not treat the
     * challenge as new.
     */
    private void endGame(boolean isSuccess) {
        challenge.getChallengeStatus().setChallengeEnded(true);
        if (isSuccess)
            challenge.getChallengeStatus().setStatus(2);
        else {
            challenge.getChallengeStatus().setStatus(3);
        }
        if (countDownTimer != null)
            countDownTimer.cancel();
        // Every figure the result screen needs travels as an extra; timeLeft is 0 when the clock
        // ran out, because onFinish clears it first.
        Intent intent = new Intent(this, GameOverActivity.class);
        intent.putExtra("noq", questionCount);
        intent.putExtra("correctAnswers", correctAnswers);
        intent.putExtra("timeLeft", timeLeft);
        intent.putExtra("gameType", 7);
        intent.putExtra("isSuccess", isSuccess);
        intent.putExtra("challengeID", challengeId);
        intent.putExtra("questionNumberForDisplay", questionNumberForDisplay);
        intent.putExtra("numOfLives", livesLeft);
        startActivity(intent);
        overridePendingTransition(R.anim.bottom_up, R.anim.stay);
        finish();
    }

    /**
     * Scans challengeList for the matching id and uses the first match both as the question source
     * and as the status holder; when no id matches, questionPool and challenge keep whatever they
     * held before.
     */
    private void loadChallenge() {
        if (challengeId > 0) {
            for (int i = 0; i < ApplicationData.challengeList.size(); i++) {
                if (ApplicationData.challengeList.get(i).getId() == challengeId) {
                    ApplicationData.questionPool = ApplicationData.challengeList.get(i).getQuestionsList();
                    challenge = ApplicationData.challengeList.get(i);
                    break;
                }
            }
        } else {
            // A non-positive id means no challenge was passed in the Intent, which defaults it to
            // -1.
            finish();
        }
    }

    /**
     * Deals the four answers into four random slots by repeatedly drawing one remaining answer
     * number and one remaining free slot. The slot that receives answer1 becomes the correct
     * index, so the stored answer1 is treated as the right answer. Example: first draws
     * answerToPick 2 (answer 3) and indexToPick 0, so slot 0 gets answer3; removing those leaves
     * choices [1,2,4] and slots [1,2,3] for the next draw.
     */
    private void shuffleAnswers() {
        Random generator = new Random();
        // nextInt(4) gives 0 to 3, a position in the four-entry lists below.
        Integer answerToPick = 0 + generator.nextInt((3 - 0) + 1);
        Integer indexToPick = 0 + generator.nextInt((3 - 0) + 1);
        ArrayList<Integer> choices = new ArrayList<>();
        choices.add(1);
        choices.add(2);
        choices.add(3);
        choices.add(4);

        ArrayList<Integer> chosenIndex = new ArrayList<>();
        chosenIndex.add(0);
        chosenIndex.add(1);
        chosenIndex.add(2);
        chosenIndex.add(3);

        //TEMPORARY SLOTS
        int chosenIndexToPut = chosenIndex.get(indexToPick);
        int pickAnswer = choices.get(answerToPick);
        String[] tempAnswers = new String[4];

        //GAME LOGIC:
        //GET A RANDOM INDEX FROM A LIST OF THOSE NUMBERS AT INDEXES O-3
        //DON'T FORGET THESE ARE INDEXES, SO OFFSET BY 1
        //THEY INDEX THE CORRECT AND ANSWERS - ANSWER1, ANSWER2, ETC.

        //MAX RANGE - MIN RANGE + 1) + MIN RANGE
        //((UPPER-LOWER)+1) + LOWER
        for (int j = 1; j <= 4; j++) {
            //SELECT RANDOM ANSWER
            if (pickAnswer == 1) {
                //MARK THIS AS THE CORRECT WITH MATCHING INDEX
                currentQuestion.setCorrect(chosenIndexToPut + 1);
                //PUT THIS ANSER IN THE APPROPRIATE SLOT
                tempAnswers[chosenIndexToPut] = currentQuestion.getAnswer1();
            } else if (pickAnswer == 2) {
                tempAnswers[chosenIndexToPut] = currentQuestion.getAnswer2();
            } else if (pickAnswer == 3) {
                tempAnswers[chosenIndexToPut] = currentQuestion.getAnswer3();
            } else if (pickAnswer == 4) {
                tempAnswers[chosenIndexToPut] = currentQuestion.getAnswer4();
            }
            // The fourth pass places the last pair, and the lists are not shrunk afterwards, which
            // keeps the indices valid for the three draws before it.
            if (j < 4) {
                //REMOVE THE PICKED OPTIONS
                choices.remove(answerToPick.intValue());
                choices.trimToSize();

                chosenIndex.remove(indexToPick.intValue());
                chosenIndex.trimToSize();

                //CHOOSE NEW VALUES FOR INDEX TO USE AND ANSWER TO PUT IN
                answerToPick = 0 + generator.nextInt((choices.size() - 1) - 0 + 1);
                indexToPick = 0 + generator.nextInt((chosenIndex.size() - 1) - 0 + 1);
                //CHOOSE THEM IN DYNAMIC WAY
                chosenIndexToPut = chosenIndex.get(indexToPick);
                pickAnswer = choices.get(answerToPick);
            }
        }
        // The answers are written back only after every slot is filled, so the reads above always
        // see the original order.
        currentQuestion.setAnswer1(tempAnswers[0]);
        currentQuestion.setAnswer2(tempAnswers[1]);
        currentQuestion.setAnswer3(tempAnswers[2]);
        currentQuestion.setAnswer4(tempAnswers[3]);
    }


    /**
     * Greys lost lives from the highest index down, matching checkAnswer, which tints
     * liveIcons[livesLeft] after each miss; for example, 1 life left greys icons 1 and 2. Any
     * other value tints nothing.
     */
    private void tintLives(int lives) {
        //TINT THE LIVE ICONS depending how much live left
        if (lives == 2) {
            liveIcons[2].getDrawable().mutate().setColorFilter(Color.parseColor(secondaryColor), PorterDuff.Mode.MULTIPLY);
        } else if (lives == 1) {
            liveIcons[1].getDrawable().mutate().setColorFilter(Color.parseColor(secondaryColor), PorterDuff.Mode.MULTIPLY);
            liveIcons[2].getDrawable().mutate().setColorFilter(Color.parseColor(secondaryColor), PorterDuff.Mode.MULTIPLY);
        } else if (lives == 0) {
            liveIcons[0].getDrawable().mutate().setColorFilter(Color.parseColor(secondaryColor), PorterDuff.Mode.MULTIPLY);
            liveIcons[1].getDrawable().mutate().setColorFilter(Color.parseColor(secondaryColor), PorterDuff.Mode.MULTIPLY);
            liveIcons[2].getDrawable().mutate().setColorFilter(Color.parseColor(secondaryColor), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Drives the game one step: it either ends the game or shows the question at questionIndex and
     * restarts the clock. Callers advance questionIndex before calling, and onCreate calls it once
     * for the first or resumed question.
     */
    private void showNextQuestion() {
        try {
            //Check if the game is not over
            //If there are questions left then show the next question
            //otherwise finish
            if (!exiting) {
                // The game is lost once lives fall below zero, or at zero when the remote
                // "extra_life" flag is off. With the flag on, a player at 0 lives keeps going
                // until one more miss brings livesLeft to -1.
                if (livesLeft <= 0 && (livesLeft < 0 || !extraLifeEnabled)) {
                    if (countDownTimer != null)
                        countDownTimer.cancel();
                    //Game Over
                    endGame(false);
                } else {
                    // Reaching questionIndex 10 with lives intact is the only success path.
                    if (questionIndex < questionCount) {
                        currentQuestion = loadQuestion(questionIndex);
                        currentQuestion.setIsUsed(true);
                        // The copy is appended to activeQuestions, which onCreate resets, so the
                        // list holds only the questions shown in this run.
                        ApplicationData.activeQuestions.add(currentQuestion);

                        questionNumberForDisplay += 1;

                        //Elegir y cargar el fragmento apropiado para el tipo de pregunta
                        lastFragmentType = fragmentType;
                        // Must run before the fragment branches below: it sets fragmentType and
                        // refreshes the fragment field from the manager, and a null field causes a
                        // fresh instance to be built.
                        restoreFragment(currentQuestion.getQuestionType());
                        //YES NO Q
                        if (currentQuestion.getQuestionType() == 9 || currentQuestion.getQuestionType() == 10) {
                            // For yes/no questions the correct index is fixed at 1, which onAnswer
                            // produces when the fragment reports true.
                            currentQuestion.setCorrect(1);
                        } else {
                            //Shuffle answers so the correct answer changes position every time
                            shuffleAnswers();
                        }

                        //QUESTION TYPE 1
                        if (currentQuestion.getQuestionType() == 1) {
                            if (textQuestionFragment == null) {
                                textQuestionFragment = QuestionFragment.newInstance(currentQuestion.getQuestion(),
                                        currentQuestion.getAnswer1(), currentQuestion.getAnswer2(),
                                        currentQuestion.getAnswer3(), currentQuestion.getAnswer4(),
                                        currentQuestion.getAskedCount(), currentQuestion.getId(),
                                        2, questionNumberForDisplay, mainColor, secondaryColor);
                                showQuestionFragment();
                            } else {
                                showQuestionFragment();
                                textQuestionFragment.showQuestion(currentQuestion, questionNumberForDisplay);
                            }
                        }
                        //QUESTION TYPE 3 MEANS IT HAS AN IMAGE ASSOCIATED WITH IT
                        else if (currentQuestion.getQuestionType() == 3 || currentQuestion.getQuestionType() == 2 || currentQuestion.getQuestionType() == 7 || currentQuestion.getQuestionType() == 4 || currentQuestion.getQuestionType() == 5 || currentQuestion.getQuestionType() == 6) {
                            if (imageQuestionFragment == null) {
                                imageQuestionFragment = ImageQuestionFragment.newInstance(currentQuestion.getQuestion(),
                                        currentQuestion.getAnswer1(), currentQuestion.getAnswer2(),
                                        currentQuestion.getAnswer3(), currentQuestion.getAnswer4(),
                                        currentQuestion.getImage(), currentQuestion.getQuestionType(), currentQuestion.getAskedCount(), currentQuestion.getId(), 2, questionNumberForDisplay);
                                showQuestionFragment();
                            } else {
                                showQuestionFragment();
                                imageQuestionFragment.showQuestion(currentQuestion, questionNumberForDisplay);
                            }
                        }
                        //YES NO Q
                        else if (currentQuestion.getQuestionType() == 9 || currentQuestion.getQuestionType() == 10) {
                            if (yesNoQuestionFragment == null) {
                                yesNoQuestionFragment = YesNoQuestionFragment.newInstance(currentQuestion.getQuestion(),
                                        currentQuestion.getAnswer1(), currentQuestion.getAnswer2(),
                                        currentQuestion.getAnswer3(), currentQuestion.getAnswer4(),
                                        currentQuestion.getAskedCount(), currentQuestion.getId(), currentQuestion.getQuestionType(), 2, questionNumberForDisplay);
                                showQuestionFragment();
                            } else {
                                showQuestionFragment();
                                yesNoQuestionFragment.loadQuestion(currentQuestion, questionNumberForDisplay);
                            }
                        }
                        //START THE COUNTDOWN
                        startTimer(timeLeft);
                    } else {
                        if (countDownTimer != null)
                            countDownTimer.cancel();
                        //Success game over
                        endGame(true);
                    }
                }

            }
        } catch (Exception e) {
            // Log a non-fatal error. A question that fails to show, such as one past the end of a
            // short list, ends the game as lost rather than leaving it frozen.
            FirebaseCrashlytics.getInstance().recordException(e);
            endGame(false);
        }
    }

    /**
     * Maps a question type to fragmentType and looks up the fragment of that kind by its tag.
     * After a replace, the removed kind's fragment is no longer in the manager, so the lookup
     * returns null and showNextQuestion creates a new instance for that kind. Types that match no
     * branch leave both fields as they were.
     */
    private void restoreFragment(int quizType) {
        if (quizType == 1) {
            fragmentType = 0;
            textQuestionFragment = (QuestionFragment) fragmentManager.findFragmentByTag("question_fragment");
        } else if (quizType == 2 || quizType == 3 || quizType == 4 || quizType == 7 || quizType == 5 || quizType == 6) {
            fragmentType = 1;
            imageQuestionFragment = (ImageQuestionFragment) fragmentManager.findFragmentByTag("image_question_fragment");
        } else if (quizType == 9 || quizType == 10) {
            fragmentType = 2;
            yesNoQuestionFragment = (YesNoQuestionFragment) fragmentManager.findFragmentByTag("yes_no_question_fragment");
        }
    }

    /**
     * Any running timer is cancelled first so only one is ever counting. A tick every 100 ms keeps
     * timeLeft close to the true remaining time when it is saved or the timer is restarted.
     */
    private void startTimer(long timeInMilisecons) {
        if (countDownTimer != null)
            countDownTimer.cancel();
        countDownTimer = new CountDownTimer(timeInMilisecons, 100) {

            @Override
            public void onFinish() {
                timeLeft = 0;
                endGame(false);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                timeLeft = millisUntilFinished;
                // Example: 75300 ms gives 75 seconds, so the text is "1:" + 15300/1000, which is
                // "1:15"; 64000 ms gives "1:0" + 4, "1:04"; 9500 ms gives "00:09".
                int seconds = (int) (millisUntilFinished / 1000);
                if (seconds >= 60) {
                    if (millisUntilFinished == 120000)
                        timerText.setText("2:00");
                    else if (seconds >= 70)
                        timerText.setText("1:" + (millisUntilFinished - 60000) / 1000);
                    else
                        timerText.setText("1:0" + (millisUntilFinished - 60000) / 1000);
                } else {
                    if (seconds >= 10)
                        timerText.setText("00:" + seconds);
                    else
                        timerText.setText("00:0" + seconds);
                }
                // Progress is a percentage of the full two minutes: 60000 ms left shows 50.
                timerProgressBar.setProgress((int) (millisUntilFinished / (float) maxTimeMillis * 100));
            }
        };
        countDownTimer.start();
    }

    /**
     * Reads the saved "lang" preference and returns a context whose resources use that locale; it
     * also changes the JVM default locale for the whole process.
     */
    private Context applyLocale(Context context) {
        String lang = new PreferenceHelper(context).getString("lang");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        // On versions above N a new configuration context is returned; older versions change the
        // existing Resources in place and return the same context.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return createLocaleContext(context, locale);
        }

        return updateLocaleLegacy(context, locale);
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private Context createLocaleContext(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private Context updateLocaleLegacy(Context context, Locale locale) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context;
    }

    /**
     * On the first question of a fresh run the fragment is added; after that, a fragment is
     * replaced into the container only when the question kind differs from the previous one.
     * Otherwise the fragment already on screen is reused, and the caller pushes the new question
     * into it.
     */
    private void showQuestionFragment() {
        // The questionIndex check means a resumed game, which starts past index 0, goes straight
        // to the replace branch, where lastFragmentType of -1 always differs.
        if (questionIndex == 0 && !initialFragmentAdded) {
            initialFragmentAdded = true;
            //Question Type: 1 - multiple choice
            if (fragmentType == 0) {
                // commitAllowingStateLoss lets the transaction go through even when a delayed
                // Handler calls this after the state has been saved.
                fragmentManager.beginTransaction()
                        .add(R.id.question_fragment, textQuestionFragment, "question_fragment").commitAllowingStateLoss();
            } else if (fragmentType == 1) {
                fragmentManager.beginTransaction()
                        .add(R.id.question_fragment, imageQuestionFragment, "image_question_fragment").commitAllowingStateLoss();
            }//Yes No Q
            else if (fragmentType == 2) {
                fragmentManager.beginTransaction()
                        .add(R.id.question_fragment, yesNoQuestionFragment, "yes_no_question_fragment").commitAllowingStateLoss();
            }
        } else if (fragmentType != lastFragmentType) {
            if (fragmentType == 0) {
                fragmentManager.beginTransaction()
                        .replace(R.id.question_fragment, textQuestionFragment, "question_fragment").commitAllowingStateLoss();
            } else if (fragmentType == 1) {
                fragmentManager.beginTransaction()
                        .replace(R.id.question_fragment, imageQuestionFragment, "image_question_fragment").commitAllowingStateLoss();
            }//Yes No Q
            else if (fragmentType == 2) {
                fragmentManager.beginTransaction()
                        .replace(R.id.question_fragment, yesNoQuestionFragment, "yes_no_question_fragment").commitAllowingStateLoss();
            }
        }

    }

    /**
     * Compares the tapped one-based answer with the index set by shuffleAnswers or the yes/no
     * branch. The result is copied onto the pool entry only while questionIndex is still inside
     * the pool.
     */
    private void checkAnswer(int answerNum) {
        //check if the answer is correct
        if (currentQuestion.getCorrect() == answerNum) {
            correctAnswers += 1;
            currentQuestion.setDidAnswerCorrect(true);
            if (ApplicationData.questionPool.size() > questionIndex)
                ApplicationData.questionPool.get(questionIndex).setDidAnswerCorrect(true);
            ApplicationData.playSound(1, this);
        } else {
            livesLeft -= 1;
            currentQuestion.setDidAnswerCorrect(false);
            if (ApplicationData.questionPool.size() > questionIndex)
                ApplicationData.questionPool.get(questionIndex).setDidAnswerCorrect(false);
            ApplicationData.playSound(2, this);
            //TINT THE LOST LIFE ICON
            if (livesLeft >= 0)
                liveIcons[livesLeft].getDrawable().mutate().setColorFilter(Color.parseColor(secondaryColor), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public void onAnswerSelected(final int answerNum) {

        if (countDownTimer != null)
            countDownTimer.cancel();

        checkAnswer(answerNum);

        textQuestionFragment.showResult(answerNum, currentQuestion.getCorrect());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                textQuestionFragment.animateAnswersOut();
            }
        }, 1000);

        // The index is advanced inside the delayed task, so while the result is showing
        // questionIndex still points at the answered question, and onStop saves that position.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                questionIndex += 1;
                showNextQuestion();
            }
        }, 2400);
    }

    @Override
    public void onAnswerSelected2(final int answerNum) {
        if (countDownTimer != null)
            countDownTimer.cancel();

        checkAnswer(answerNum);
        imageQuestionFragment.showAnswerResult(answerNum, currentQuestion.getCorrect());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imageQuestionFragment.animateAnswersOut();
            }
        }, 1000);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                questionIndex += 1;
                showNextQuestion();
            }
        }, 2400);

    }

    @Override
    public void onAnswer(boolean answered, String modifiedQ, boolean isBg) {
        //Update the question with the modified text
        currentQuestion.setModifiedQuestion(modifiedQ);
        ApplicationData.questionPool.get(questionIndex).setModifiedQuestion(modifiedQ);
        //Cancel the timer whilst w8ting for animation to finish
        if (countDownTimer != null)
            countDownTimer.cancel();
        //CHECK IF THE ANSWER IS CORRECT
        checkAnswer(answered ? 1 : 2);

        yesNoQuestionFragment.animateButtonsOut();

        // The shorter 1.8 s delay has no separate result step, only the button animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                questionIndex += 1;
                showNextQuestion();
            }
        }, 1800);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (analytics != null) {
            Bundle params = new Bundle();
            params.putInt("challenge_type", gameType);
            params.putInt("chellenge_id", challengeId);
            params.putString("chellenge_name", challengeName);
            params.putString("chellenge_category", categoryName);
            params.putLong("time_left", timeLeft);
            params.putInt("lives_left", livesLeft);
            analytics.logEvent("challenge_game_play_back_pressed", params);
        }
        exitGame();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            initialFragmentAdded = savedInstanceState.getBoolean("isRecreated");

        if (initialFragmentAdded) {
            Intent intent = new Intent(this, MainSlidingTabs.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            preferences = new PreferenceHelper(this);
            setContentView(R.layout.activity_challenge_game_play);

            gameType = getIntent().getIntExtra("gameType", -1);
            challengeId = getIntent().getIntExtra("challengeID", -1);
            // The colour extras are parsed with Color.parseColor throughout, so a missing or
            // malformed value makes parseColor throw.
            mainColor = getIntent().getStringExtra("mainColor");
            secondaryColor = getIntent().getStringExtra("secondaryColor");
            categoryName = getIntent().getStringExtra("categoryNameForAnalytics");
            challengeName = getIntent().getStringExtra("challengeName");

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(mainColor));

            jsonConverter = new Gson();
            //Analytics
            analytics = FirebaseAnalytics.getInstance(this);
            // The remote config value is read once here, so a change during play has no effect on
            // this run.
            extraLifeEnabled = FirebaseRemoteConfig.getInstance().getBoolean("extra_life");
            //Init Fragments
            fragmentManager = getFragmentManager();

            //Get Challenge
            loadChallenge();

            // Reset before the first question so showNextQuestion's appends start from an empty
            // list.
            ApplicationData.activeQuestions = new ArrayList<>();

            timerBackground = (ImageView) findViewById(R.id.timerBG);
            timerBackground.getBackground().setColorFilter(Color.parseColor(secondaryColor), PorterDuff.Mode.SRC_OVER);
            timerText = (TextView) findViewById(R.id.timerTv);
            gameStatusLayout = (ConstraintLayout) findViewById(R.id.gameStatus);
            gameStatusLayout.setBackgroundColor(Color.parseColor(mainColor));

            liveIcon1 = (ImageView) findViewById(R.id.live1);
            liveIcon2 = (ImageView) findViewById(R.id.live2);
            liveIcon3 = (ImageView) findViewById(R.id.live3);

            // Icons are indexed 0 to 2 so that a lives count can be used directly as the index of
            // the next icon to grey.
            liveIcons = new ImageView[3];
            liveIcons[0] = liveIcon1;
            liveIcons[1] = liveIcon2;
            liveIcons[2] = liveIcon3;

            timerProgressBar = (RoundCornerProgressBar) findViewById(R.id.timerProgressBar);

            // Status 0 means the challenge has not been played yet. Any other status resumes from
            // the saved lives, time and question index, while the clock's full length stays at two
            // minutes.
            if (challenge.getChallengeStatus().getStatus() == 0) {
                livesLeft = 3;
                questionCount = 10;
                timeLeft = 120000;
                maxTimeMillis = 120000;
            } else {
                //Resume game
                livesLeft = challenge.getChallengeStatus().getLivesLeft();
                questionCount = 10;
                timeLeft = challenge.getChallengeStatus().getTimeLeft();
                maxTimeMillis = 120000;
                questionIndex = challenge.getChallengeStatus().getQuestionNumber();
                questionNumberForDisplay = questionIndex + 1;
                // Each wrong answer costs exactly one of the 3 starting lives.
                correctAnswers = questionIndex - (3 - livesLeft);
                //Tint the lost lives
                tintLives(livesLeft);
            }

            overlay = (ImageView) findViewById(R.id.overLay);
            overlay.setBackgroundColor(Color.parseColor(mainColor));

            // Marks the challenge in progress, so a later launch takes the resume branch unless
            // endGame sets status 2 or 3.
            challenge.getChallengeStatus().setStatus(1);

            backButton = (ImageButton) findViewById(R.id.backButton);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitGame();
                }
            });

            showNextQuestion();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The IronSource SDK is told about each pause and resume of the activity.
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
        // Fades the cover image over 2.2 s each time the screen resumes.
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(overlay, "alpha", 0f);
        fadeAnim.setDuration(2200);
        fadeAnim.setInterpolator(new DecelerateInterpolator());
        fadeAnim.start();
        if (analytics != null && !screenViewSent) {
            screenViewSent = true;
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Challenge_Game_Play");
            params.putLong("challenge_id", challengeId);
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        }
        // Restarts the clock that onStop cancelled, from the time saved in timeLeft.
        if (stopped) {
            stopped = false;
            startTimer(timeLeft);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the flag that onCreate checks to decide whether to leave for the main screen.
        outState.putBoolean("isRecreated", initialFragmentAdded);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        if (countDownTimer != null)
            countDownTimer.cancel();
        // Progress is saved only for an unfinished challenge, so the status set by endGame is
        // kept. The whole challenge list, including this status, is then serialised to preferences
        // each time.
        if (!challenge.getChallengeStatus().isChallengeEnded()) {
            challenge.getChallengeStatus().setTimeLeft(timeLeft);
            challenge.getChallengeStatus().setLivesLeft(livesLeft);
            challenge.getChallengeStatus().setQuestionNumber(questionIndex);
        }
        preferences.putString("key_daily_chalenges", new Gson().toJson(ApplicationData.challengeList));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale is applied first, then the context is wrapped with ViewPump for view
        // inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(applyLocale(base)));
    }
}
