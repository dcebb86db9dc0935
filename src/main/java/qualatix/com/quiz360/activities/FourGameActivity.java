/*
 * Runs a timed challenge in which four questions must be answered right in a row before one shared
 * clock runs out. showNextQuestion deep-copies the question at questionIndex, shuffles its answers
 * and shows it in one of three fragments chosen by type. That fragment's answer callback cancels
 * the clock, scores the answer through handleAnswer and the four streak marks, then advances after
 * a delay. A streak of four opens GameOverActivity as a success; the clock running out or an
 * exception while loading opens it as a failure. Stopping the activity halts the clock, saves the
 * challenge list and costs the streak on resume.
 */
package qualatix.com.quiz360.activities;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.Gson;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;

import app.game.PreferenceHelper;

import app.quiz.question.ImageQuestionFragment;
import app.quiz.question.QuestionFragment;
import app.quiz.question.YesNoQuestionFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.ChallengeData;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.utils.Utils;

/**
 * Each of the three answer callbacks relies on the question field already holding the question
 * that the reporting fragment shows.
 */
public class FourGameActivity extends AppCompatActivity
        implements ImageQuestionFragment.ImageQuestionListener,
        QuestionFragment.AnswerListener,
        YesNoQuestionFragment.OnAnswerListener {

    private FirebaseAnalytics analytics;

    Gson gson;

    /**
     * Remaining clock time in milliseconds, shared by all questions rather than reset for each
     * one. Every tick writes it, and every new question or resume starts the clock from it, so
     * 30000 is the budget for the whole challenge.
     */
    long timeLeft = 30000;
    /**
     * isRecreated becomes true once the first fragment is added and is saved in the instance
     * state. wasStopped is set in onStop and never cleared in this class, so every resume after
     * the first stop resets the streak. musicOn mirrors the stored music preference.
     */
    boolean isRecreated, wasStopped, musicOn;

    /**
     * questionIndex points into ApplicationData.skippedQuestions and moves only after an answer,
     * while questionsAsked counts shown questions and is passed to the fragments. correctAnswers
     * is the current streak (0 to 4) and doubles as the index of the next mark to fill.
     * totalCorrect keeps counting across resets. fragmentType is 0, 1 or 2 for the plain, image or
     * yes/no fragment, and lastFragmentType is its value for the previous question.
     */
    int gameType = -1, questionIndex = 0, questionsAsked = 0, totalCorrect = 0,
        lastFragmentType = -1, challengeId, fragmentType = -1, correctAnswers = 0;

    /**
     * Read from the launching intent as #RRGGBB strings. The mark methods build a translucent
     * variant by turning "#" into "#33", so "#1E88E5" becomes "#331E88E5" with alpha 0x33.
     */
    String mainColor, secondaryColor;
    /**
     * The element of ApplicationData.challengeList whose id matches the intent's challengeID. It
     * is the list's own element rather than a copy.
     */
    ChallengeData challenge;

    ConstraintLayout gameStatusLayout;

    LinearLayout timeLayout;

    ImageButton musicButton, backButton;
    TextView timerText, questionOneMark, questionTwoMark,
            questionThreeMark, questionFourMark;
    ImageView firstDivider, secondDivider, thirdDivider;
    RoundCornerProgressBar timerProgressBar;

    PreferenceHelper preferences;

    /**
     * The four marks in display order; index i is filled by the (i+1)th correct answer of the
     * current streak.
     */
    List<TextView> markViews;

    /**
     * Working copy of the current question: its answers are reordered and its correct value
     * rewritten. The entry in skippedQuestions only receives the used flag, the correctness result
     * and the modified question text.
     */
    QuestionData question;

    /**
     * restoreFragment reloads each of these by tag before use. A field is null when no fragment
     * with that tag is attached, and showNextQuestion then creates a new instance.
     */
    QuestionFragment questionFragment;
    ImageQuestionFragment imageQuestionFragment;
    YesNoQuestionFragment yesNoQuestionFragment;

    FragmentManager fragmentManager;

    /**
     * stopMusic releases the player and sets this to null, so that playMusic can create a new one.
     */
    MediaPlayer musicPlayer;

    /**
     * Answers, endGame and onStop cancel the clock, and startTimer cancels any earlier one before
     * starting the next.
     */
    CountDownTimer timer;

    /**
     * Puts the fragment for fragmentType into the question container. The first question adds it
     * and sets isRecreated. Later questions replace the container only when the type differs from
     * the previous question, since a same-type fragment is already attached and just gets new
     * content. State-loss commits let the transaction go through even when it runs from a delayed
     * answer callback after state was saved.
     */
    private void showQuestionFragment() {

        // questionIndex is 0 only for the first question, because it is incremented only after an
        // answer.
        if ((questionIndex == 0) && !isRecreated) {
            isRecreated = true;
            if (fragmentType == 0) {
                fragmentManager.beginTransaction().add(R.id.question_fragment,
                        questionFragment, "question_fragment").commitAllowingStateLoss();
            } else if (fragmentType == 1) {
                fragmentManager.beginTransaction().add(R.id.question_fragment,
                        imageQuestionFragment, "image_question_fragment").commitAllowingStateLoss();
            } else if (fragmentType == 2) {
                fragmentManager.beginTransaction().add(R.id.question_fragment,
                        yesNoQuestionFragment, "yes_no_question_fragment").commitAllowingStateLoss();
            }
        } else {
            // An unchanged type means the attached fragment is reused; replacing it would detach
            // the instance that the caller is about to fill with the new question.
            if (fragmentType != lastFragmentType) {
                if (fragmentType == 0) {
                    fragmentManager.beginTransaction().replace(R.id.question_fragment,
                            questionFragment, "question_fragment").commitAllowingStateLoss();
                } else if (fragmentType == 1) {
                    fragmentManager.beginTransaction().replace(R.id.question_fragment,
                            imageQuestionFragment, "image_question_fragment").commitAllowingStateLoss();
                } else if (fragmentType == 2) {
                    fragmentManager.beginTransaction().replace(R.id.question_fragment,
                            yesNoQuestionFragment, "yes_no_question_fragment").commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Handles the plain fragment's answer; ans is compared with question.getCorrect(), which
     * shuffleAnswers set to a slot from 1 to 4. The clock stops first so that it cannot expire
     * during the reveal. The fragment shows the result at once, animates its answers out at 300
     * ms, and the next question loads at 1200 ms. Both delays count from the answer, since the two
     * posts are made together.
     */
    @Override
    public void onAnswerSelected(int ans) {

        if (timer != null) { timer.cancel(); }
        handleAnswer(ans);
        questionFragment.showResult(ans, question.getCorrect());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                questionFragment.animateAnswersOut();
            }
        }, 300);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Advancing here rather than in showNextQuestion keeps the index on the answered
                // question while handleAnswer writes the result back to skippedQuestions.
                questionIndex++;
                showNextQuestion();
            }
        }, 1200);
    }

    /**
     * Same flow as onAnswerSelected, for the image fragment: stop the clock, score, show the
     * result, animate out at 300 ms and advance at 1200 ms.
     */
    @Override
    public void onAnswerSelected2(int ans) {
        if (timer != null) { timer.cancel(); }
        handleAnswer(ans);
        imageQuestionFragment.showAnswerResult(ans, question.getCorrect());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imageQuestionFragment.animateAnswersOut();
            }
        }, 300);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                questionIndex++;
                showNextQuestion();
            }
        }, 1200);
    }

    /**
     * Handles the yes/no fragment, which returns the question text it displayed; that text is
     * stored on both the working copy and the shared entry. Yes maps to 1 and no to 2, and
     * handleAnswer compares this with the correct value that showNextQuestion fixes at 1 for these
     * types. There is no separate result step, so the buttons animate out at once and the next
     * question follows at 1200 ms.
     */
    @Override
    public void onAnswer(boolean didAnswerYes, String answeredQuestion, boolean didAnswerCorrect) {

        question.setModifiedQuestion(answeredQuestion);
        ApplicationData.skippedQuestions.get(questionIndex).setModifiedQuestion(answeredQuestion);
        if (timer != null) { timer.cancel(); }
        handleAnswer(didAnswerYes ? 1 : 2);
        yesNoQuestionFragment.animateButtonsOut();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                questionIndex++;
                showNextQuestion();
            }
        }, 1200);
    }

    /**
     * Scores one answer against question.getCorrect(). A match fills the next mark and extends the
     * streak. A miss clears the marks only if any were filled, so a miss on an empty streak skips
     * the reset animation. Either way the result is recorded on the copy and, when questionIndex
     * is in range, on the shared entry, and a sound plays.
     */
    private void handleAnswer(int ans) {

        // For example, with correct 3 and three marks filled, ans 3 fills the fourth mark and
        // correctAnswers becomes 4, so the next showNextQuestion ends the game as a success.
        if (question.getCorrect() == ans) {

            markCorrect();
            totalCorrect++;
            question.setDidAnswerCorrect(true);
            if (ApplicationData.skippedQuestions.size() > questionIndex) {
                ApplicationData.skippedQuestions.get(questionIndex).setDidAnswerCorrect(true);
            }
            ApplicationData.playSound(1, this);

        } else {

            // A wrong answer breaks the streak of four
            if (correctAnswers > 0) {
                resetMarks();
                correctAnswers = 0;
            }

            question.setDidAnswerCorrect(false);
            if (ApplicationData.skippedQuestions.size() > questionIndex) {
                ApplicationData.skippedQuestions.get(questionIndex).setDidAnswerCorrect(false);
            }
            ApplicationData.playSound(9, this);

        }
    }

    /**
     * Linear search by id. Ids of 0 or below, including the -1 default when the intent lacks the
     * extra, return null without searching, and onCreate then finishes.
     */
    private ChallengeData findChallenge() {

        if (challengeId > 0) {
            for (int i = 0; i < ApplicationData.challengeList.size(); i++) {
                if (ApplicationData.challengeList.get(i).getId() == challengeId) {
                    return ApplicationData.challengeList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Marks the shared entry as used before copying. The index is not range-checked: a get past
     * the end of the list throws, which showNextQuestion catches and turns into a failed game
     * over.
     */
    private QuestionData loadQuestion(int index) {

        ApplicationData.skippedQuestions.get(index).setIsUsed(true);
        // Deep copy through JSON so shuffling does not touch the shared list
        return gson.fromJson(gson.toJson(ApplicationData.skippedQuestions.get(index)), QuestionData.class);
    }

    @Override
    public void onBackPressed() {

        // super finishes the activity; endGame then also stops the music and the clock, which
        // super does not touch.
        super.onBackPressed();
        endGame();
    }

    /**
     * Leaves without opening GameOverActivity and without changing the challenge status.
     */
    private void endGame() {

        stopMusic();
        if (timer != null) { timer.cancel(); }
        finish();
    }

    /**
     * Flips musicOn, updates the icon and stores the value under key_background_music, which
     * onCreate reads with a default of true. Turning music off only pauses it, so the player is
     * kept; turning it on calls playMusic, which restarts the track from the beginning.
     */
    private void toggleMusic(View vi) {

        if (musicOn) {

            musicOn = false;
            musicButton.setImageResource(R.drawable.music_off_icon);
            preferences.putBoolean("key_background_music", musicOn);
            pauseMusic();

        } else {

            musicOn = true;
            musicButton.setImageResource(R.drawable.music_on_icon);
            preferences.putBoolean("key_background_music", musicOn);
            playMusic();
        }
    }

    /**
     * Fills the mark at index correctAnswers, then increments it. The layer with id rounded_button
     * gets a solid main-color fill and a 10 dp translucent stroke, and the number is cleared. This
     * needs correctAnswers below 4; showNextQuestion ends the game once the streak reaches 4.
     */
    private void markCorrect() {

        markViews.get(correctAnswers)
                .setBackground(getResources().getDrawable(R.drawable.four_challenge_correct));
        GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) markViews.get(correctAnswers).getBackground())
                .findDrawableByLayerId(R.id.rounded_button);
        drawable.setStroke(Utils.dpToPx(this, 10), Color.parseColor(mainColor.replace("#", "#33")));
        drawable.setColor(Color.parseColor(mainColor));
        markViews.get(correctAnswers).setTextColor(getResources().getColor(R.color.white));
        markViews.get(correctAnswers).setText("");
        correctAnswers++;
    }

    /**
     * Returns all four marks to their starting look: a white fill, a 2 dp translucent stroke and
     * the number i+1 in the main color. Each mark flips with a staggered start of 50, 100, 150 and
     * 200 ms for marks 1 to 4. The caller zeroes correctAnswers afterwards.
     */
    private void resetMarks() {

        for (int i = 0; i < markViews.size(); i++) {

            markViews.get(i).setBackground(getResources().getDrawable(R.drawable.four_challenge_correct));
            GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) markViews.get(i).getBackground())
                    .findDrawableByLayerId(R.id.rounded_button);
            drawable.setStroke(Utils.dpToPx(this, 2), Color.parseColor(mainColor.replace("#", "#33")));
            drawable.setColor(getResources().getColor(R.color.white));
            markViews.get(i).setTextColor(Color.parseColor(mainColor));

            markViews.get(i).setText("" + (i + 1));
            flipMark(markViews.get(i), true, i + 1);
        }
    }

    /**
     * Pauses without releasing, so a later stopMusic sees a non-playing player and leaves it in
     * place.
     */
    private void pauseMusic() {

        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
    }

    /**
     * Plays only in normal ringer mode; silent and vibrate fall through the switch and nothing
     * plays. An existing player is reused as is, so the countdown clip created in onCreate is the
     * one looped. quiz_theme is created only after stopMusic has released and nulled the player.
     * seekTo(0) makes every call start the track over.
     */
    private void playMusic() {

        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                if (musicPlayer == null) {
                    musicPlayer = MediaPlayer.create(this, R.raw.quiz_theme);
                }

                // MediaPlayer.create returns null when it cannot create the player, so the field
                // may still be null here.
                if (musicPlayer != null) {
                    musicPlayer.setLooping(true);
                    musicPlayer.seekTo(0);
                    musicPlayer.start();
                }
                break;
        }
    }

    /**
     * With delay, the start waits answerNo × 50 ms and the flip lasts 300 ms; without it, the flip
     * starts at once and lasts 400 ms.
     */
    private void flipMark(TextView markView, boolean delay, int answerNo) {

        ObjectAnimator flip = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.flip_anim);
        flip.setTarget(markView);
        if (delay) {
            flip.setStartDelay(answerNo * 50);
            flip.setDuration(300);
        } else {
            flip.setDuration(400);
        }
        flip.start();
    }

    /**
     * Moves the four answers into random slots and rewrites correct to the slot where answer 1
     * lands, so answer 1 must hold the right answer on entry. randList holds the answer numbers
     * not yet placed and correctIndex the free slots 0 to 3. Each round picks one of each, places
     * the answer and removes both picks. Both lists therefore shrink together, and after four
     * rounds every answer has exactly one slot.
     */
    private void shuffleAnswers() {

        Random rand = new Random();

        // nextInt(4) + 0 gives a position from 0 to 3 inclusive.
        Integer randIndex = rand.nextInt((3 - 0) + 1) + 0;
        Integer randIndex2 = rand.nextInt((3 - 0) + 1) + 0;

        ArrayList<Integer> randList = new ArrayList<>();
        randList.add(1);
        randList.add(2);
        randList.add(3);
        randList.add(4);

        ArrayList<Integer> correctIndex = new ArrayList<>();
        correctIndex.add(0);
        correctIndex.add(1);
        correctIndex.add(2);
        correctIndex.add(3);

        String[] mQuestions = new String[4];

        Integer tempIndex = randList.get(randIndex);
        Integer tempIndex2 = correctIndex.get(randIndex2);

        // Answer 1 is the correct one; track where it lands
        for (int i = 1; i <= 4; i++) {

            // For example, answer 3 into slot 0, answer 1 into slot 2, answer 4 into slot 1 and
            // answer 2 into slot 3 give the order 3, 4, 1, 2 with correct = 2 + 1 = 3.
            if (tempIndex == 1) {
                question.setCorrect(tempIndex2 + 1);
                mQuestions[tempIndex2] = question.getAnswer1();
            } else if (tempIndex == 2) {
                mQuestions[tempIndex2] = question.getAnswer2();
            } else if (tempIndex == 3) {
                mQuestions[tempIndex2] = question.getAnswer3();
            } else if (tempIndex == 4) {
                mQuestions[tempIndex2] = question.getAnswer4();
            }

            if (i < 4) {
                // intValue() selects remove by position; passing the Integer itself would call
                // remove(Object) and remove by value.
                randList.remove(randIndex.intValue());
                randList.trimToSize();
                correctIndex.remove(randIndex2.intValue());
                correctIndex.trimToSize();
                randIndex = rand.nextInt((randList.size() - 1 - 0) + 1) + 0;
                // Bounded by randList.size(), which is valid for correctIndex too, since both
                // lists have just lost one element and are the same size.
                randIndex2 = rand.nextInt((randList.size() - 1 - 0) + 1) + 0;
                tempIndex2 = correctIndex.get(randIndex2);
                tempIndex = randList.get(randIndex);
            }
        }

        question.setAnswer1(mQuestions[0]);
        question.setAnswer2(mQuestions[1]);
        question.setAnswer3(mQuestions[2]);
        question.setAnswer4(mQuestions[3]);
    }

    /**
     * Either shows the question at questionIndex or, once the streak is 4, ends the game as a
     * success. A question's type selects its fragment through restoreFragment. Its answers are
     * shuffled, except for types 9 and 10, whose correct value is fixed at 1. It is handed to a
     * new or reused fragment, and the clock restarts with the time left. Any exception on either
     * path, such as running past the end of the question list, is recorded with Crashlytics and
     * ends the game as a failure with the current streak.
     */
    private void showNextQuestion() {

        // An answer's delayed step can run after the player has left the game. It must not load a
        // question or start a clock whose end would open game over.
        if (isFinishing()) { return; }
        try {

            // correctAnswers reaches 4 only through four consecutive markCorrect calls, since any
            // miss zeroes it.
            if (correctAnswers < 4) {

                question = loadQuestion(questionIndex);
                question.setIsUsed(true);
                questionsAsked++;
                // Must be saved before restoreFragment overwrites fragmentType, because
                // showQuestionFragment compares the two to decide whether to replace.
                lastFragmentType = fragmentType;
                restoreFragment(question.getQuestionType());
                if ((question.getQuestionType() != 9) && (question.getQuestionType() != 10)) {

                    shuffleAnswers();
                } else {

                    question.setCorrect(1);
                }

                if (question.getQuestionType() == 1) {

                    // A new fragment receives the question through its factory arguments, so only
                    // a reused one needs showQuestion. showQuestionFragment runs in both cases so
                    // that the instance is in the container.
                    if (questionFragment == null) {
                        questionFragment = QuestionFragment.newInstance(question.getQuestion(),
                                question.getAnswer1(), question.getAnswer2(), question.getAnswer3(),
                                question.getAnswer4(), question.getAskedCount(), question.getId(),
                                3, questionsAsked, mainColor, secondaryColor);
                        showQuestionFragment();
                    } else {

                        showQuestionFragment();
                        questionFragment.showQuestion(question, questionsAsked);
                    }

                } else if (question.getQuestionType() == 2 ||
                        question.getQuestionType() == 3 ||
                        question.getQuestionType() == 4 ||
                        question.getQuestionType() == 5 ||
                        question.getQuestionType() == 6 ||
                        question.getQuestionType() == 7) {

                    if (imageQuestionFragment == null) {

                        imageQuestionFragment = ImageQuestionFragment.newInstance(
                                question.getQuestion(),
                                question.getAnswer1(),
                                question.getAnswer2(),
                                question.getAnswer3(),
                                question.getAnswer4(),
                                question.getImage(),
                                question.getQuestionType(),
                                question.getAskedCount(),
                                question.getId(),
                                3,
                                questionsAsked);
                        showQuestionFragment();
                    } else {

                        showQuestionFragment();
                        imageQuestionFragment.showQuestion(question, questionsAsked);
                    }

                } else if (question.getQuestionType() == 9 ||
                        question.getQuestionType() == 10) {

                    if (yesNoQuestionFragment == null) {
                        yesNoQuestionFragment = YesNoQuestionFragment.newInstance(
                                question.getQuestion(),
                                question.getAnswer1(),
                                question.getAnswer2(),
                                question.getAnswer3(),
                                question.getAnswer4(), question.getAskedCount(),
                                question.getId(),
                                question.getQuestionType(),
                                3,
                                questionsAsked);
                        showQuestionFragment();
                    } else {

                        showQuestionFragment();
                        yesNoQuestionFragment.loadQuestion(question, questionsAsked);
                    }
                }

                // Starts from the remaining timeLeft, so time spent on earlier questions stays
                // spent and answers never refill the clock.
                startTimer(timeLeft);

            } else {

                // Music stops before leaving. Status 2 and the success flag are set, along with
                // the challenge id and noq 4, for GameOverActivity.
                stopMusic();
                challenge.getChallengeStatus().setStatus(2);
                Intent intent = new Intent(this, GameOverActivity.class);
                intent.putExtra("gameType", 2);
                intent.putExtra("isSuccess", true);
                intent.putExtra("challengeID", challengeId);
                intent.putExtra("noq", 4);
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.stay);
                finish();
            }
        } catch (Exception e) {

            // The failure path passes the streak length so the game-over screen can show partial
            // progress.
            FirebaseCrashlytics.getInstance().recordException(e);
            Intent intent = new Intent(this, GameOverActivity.class);
            intent.putExtra("gameType", 2);
            intent.putExtra("isSuccess", false);
            intent.putExtra("challengeID", challengeId);
            intent.putExtra("noq", 4);
            intent.putExtra("correctAnswers", correctAnswers);
            startActivity(intent);
            overridePendingTransition(R.anim.bottom_up, R.anim.stay);
            finish();
        }
    }

    /**
     * Maps the question type to fragmentType: 1 to the plain fragment, 2 to 7 to the image
     * fragment, 9 and 10 to yes/no. It then reloads that fragment field by tag. After a replace
     * has removed a fragment, its lookup gives null, and showNextQuestion builds a fresh instance
     * instead of reusing a detached one. Other types leave fragmentType and every field unchanged.
     */
    private void restoreFragment(int fragType) {

        if (fragType == 1) {
            fragmentType = 0;
            questionFragment = (QuestionFragment) fragmentManager
                    .findFragmentByTag("question_fragment");
        } else if (fragType == 2 ||
                fragType == 3 ||
                fragType == 4 ||
                fragType == 7 ||
                fragType == 5 ||
                fragType == 6) {
            fragmentType = 1;
            imageQuestionFragment = (ImageQuestionFragment) fragmentManager
                    .findFragmentByTag("image_question_fragment");
        } else if (fragType == 9 ||
                fragType == 10) {
            fragmentType = 2;
            yesNoQuestionFragment = (YesNoQuestionFragment) fragmentManager
                    .findFragmentByTag("yes_no_question_fragment");
        }
    }

    /**
     * Counts down from millis with a tick every 100 ms, storing the remainder in timeLeft and
     * showing it in tenths of a second.
     */
    private void startTimer(long millis) {

        // A resume during an answer's delay starts a clock before the next question does; only
        // one may run.
        if (timer != null) { timer.cancel(); }
        timer = new CountDownTimer(millis, 100) {

            @Override
            public void onTick(long millisUntilFinished) {

                timeLeft = millisUntilFinished;
                // Tenths as digits, with a point inserted before the last one: 29950 ms gives
                // "299" and "29.9", 5430 gives "54" and "5.4", and 700 gives "7" and "0.7".
                String time = String.valueOf(millisUntilFinished / 100);
                if (time.length() == 3) {
                    time = time.substring(0, 2) + "." + time.substring(2);
                } else if (time.length() == 2) {
                    time = time.substring(0, 1) + "." + time.substring(1);
                } else if (time.length() == 1) {
                    time = "0." + time.substring(0);
                }
                timerText.setText(time);
            }

            @Override
            public void onFinish() {

                timeLeft = 0;
                stopMusic();
                if (correctAnswers > 0) {
                    challenge.getChallengeStatus().setStatus(2);
                } else {
                    challenge.getChallengeStatus().setStatus(3);
                }
                // onStop has already saved the list with the earlier status, so after a stop the
                // new status must be written again here.
                if (wasStopped) {
                    preferences.putString("key_daily_chalenges", new Gson().toJson(
                            ApplicationData.challengeList));
                }
                Intent intent = new Intent(FourGameActivity.this, GameOverActivity.class);
                intent.putExtra("gameType", 2);
                intent.putExtra("isSuccess", false);
                intent.putExtra("challengeID", challengeId);
                intent.putExtra("noq", 4);
                intent.putExtra("correctAnswers", correctAnswers);
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.stay);
                finish();
            }
        }.start();
    }

    /**
     * Stops and releases only a playing player, then nulls the field; a paused or never-started
     * player is kept and reused by the next playMusic.
     */
    private void stopMusic() {

        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    /**
     * Forwards the lifecycle to IronSource; the clock keeps running until onStop.
     */
    @Override
    protected void onPause() {

        super.onPause();
        IronSource.onPause(this);
    }

    /**
     * After a stop, the player loses the streak and the clock resumes from the time left at the
     * stop; startTimer cancels any clock already running. On the first resume after onCreate,
     * wasStopped is false, so the clock started by showNextQuestion is left alone.
     */
    @Override
    protected void onResume() {

        super.onResume();
        IronSource.onResume(this);
        if (wasStopped) {

            if (correctAnswers > 0) {
                resetMarks();
                correctAnswers = 0;
            }

            startTimer(timeLeft);
        }

        if (musicOn) {
            playMusic();
        }
    }

    /**
     * Saves only isRecreated; onCreate uses it to send a recreated instance back to the main
     * screen instead of rebuilding game state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putBoolean("isRecreated", isRecreated);
        super.onSaveInstanceState(outState);
    }

    /**
     * Marks wasStopped so that the next resume resets the streak. It then writes
     * ApplicationData.challengeList as JSON under key_daily_chalenges, the same key onFinish
     * writes.
     */
    @Override
    protected void onStop() {

        super.onStop();
        stopMusic();
        if (timer != null) { timer.cancel(); }
        wasStopped = true;
        preferences.putString("key_daily_chalenges", new Gson().toJson(
                ApplicationData.challengeList));
    }

    /**
     * Like resetMarks, but without the flip, and it also tints the checkImage layer with a white
     * multiply filter. Runs once in onCreate, after mainColor is read.
     */
    private void setupMarks() {

        for (int i = 0; i < markViews.size(); i++) {

            markViews.get(i).setBackground(getResources().getDrawable(R.drawable.four_challenge_correct));
            LayerDrawable background = (LayerDrawable) markViews.get(i).getBackground();
            GradientDrawable drawable = (GradientDrawable) background.findDrawableByLayerId(R.id.rounded_button);
            drawable.setStroke(Utils.dpToPx(this, 2), Color.parseColor(mainColor.replace("#", "#33")));
            drawable.setColor(getResources().getColor(R.color.white));
            markViews.get(i).setTextColor(Color.parseColor(mainColor));
            background.findDrawableByLayerId(R.id.checkImage).setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            markViews.get(i).setText("" + (i + 1));
        }
    }

    /**
     * The stored language is applied before the activity's resources are used, and the result is
     * wrapped with ViewPump.
     */
    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(ViewPumpContextWrapper.wrap(applyLocale(
                base)));
    }

    /**
     * Builds a Locale from the "lang" preference and makes it the process default. Above API 24 it
     * returns a new configuration context; otherwise it updates the existing resources in place
     * and returns the same context.
     */
    private Context applyLocale(Context context) {

        String lang = new PreferenceHelper(context).getString("lang");
        Locale newLocale = new Locale(lang);
        Locale.setDefault(newLocale);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N)
            return createLocaleConfigContext(context, newLocale);
        else return updateLegacyLocale(context, newLocale);
    }

    /**
     * Level 25 matches the caller's check for versions above N, which is API 24.
     */
    @TargetApi(25)
    private Context createLocaleConfigContext(Context context, Locale locale) {

        Configuration configuration = new Configuration(context.getResources()
                .getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Uses the older locale field and updateConfiguration, which change the shared Resources
     * object in place.
     */
    private Context updateLegacyLocale(Context context, Locale locale) {

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * A recreated instance is bounced to MainSlidingTabs. Otherwise a new game is set up: the
     * intent's colors, game type and challenge id are read, and a missing challenge finishes the
     * activity. Buttons and colors are wired, reviewItems is reset and the challenge status set to
     * 1. The first question is shown, which also starts the clock.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_four_game);
        getSupportActionBar().hide();

        if (savedInstanceState != null) {
            isRecreated = savedInstanceState.getBoolean("isRecreated");
        }

        // A recreated game cannot be resumed, so return to the main screen
        if (isRecreated) {

            Intent intent = new Intent(this, MainSlidingTabs.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {

            preferences = new PreferenceHelper(this);
            // The launching intent must supply both colors in a form that Color.parseColor
            // accepts; they are parsed below.
            mainColor = getIntent().getStringExtra("mainColor");
            secondaryColor = getIntent().getStringExtra("secondaryColor");
            gameType = getIntent().getIntExtra("gameType", -1);
            challengeId = getIntent().getIntExtra("challengeID", -1);
            gson = new Gson();
            fragmentManager = getFragmentManager();

            analytics = FirebaseAnalytics.getInstance(this);
            if (analytics != null) {
                Bundle param = new Bundle();
                param.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Four Game Play");
                analytics.logEvent(
                        FirebaseAnalytics.Event.SCREEN_VIEW, param
                );
            }

            challenge = findChallenge();
            // Must return before the views are looked up, since all later setup and the answer
            // flow use challenge.
            if (challenge == null) { finish(); return; }

            gameStatusLayout = findViewById(R.id.gameStatus);
            timeLayout = findViewById(R.id.timeLo);
            musicButton = findViewById(R.id.musicImageButton);

            backButton = findViewById(R.id.backButton);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endGame();
                }
            });

            // Music defaults to on when the preference has never been stored.
            if (preferences.getBoolean("key_background_music", true)) {

                musicOn = true;
                musicButton.setImageResource(R.drawable.music_on_icon);
            } else {

                musicOn = false;
                musicButton.setImageResource(R.drawable.music_off_icon);
            }
            musicButton.setOnClickListener(vi -> toggleMusic(vi));

            // SRC_OVER paints the secondary color over the time box background.
            timeLayout.getBackground().setColorFilter(Color.parseColor(secondaryColor),
                    PorterDuff.Mode.SRC_OVER);

            timerProgressBar = findViewById(R.id.timerProgressBar);
            timerText = findViewById(R.id.timerTv);

            questionOneMark = findViewById(R.id.questionOneMark);
            questionTwoMark = findViewById(R.id.questionTwoMark);
            questionThreeMark = findViewById(R.id.questionThreeMark);
            questionFourMark = findViewById(R.id.questionFourMark);
            markViews = new ArrayList<>();
            markViews.add(questionOneMark);
            markViews.add(questionTwoMark);
            markViews.add(questionThreeMark);
            markViews.add(questionFourMark);

            firstDivider = findViewById(R.id.firstDivider);
            secondDivider = findViewById(R.id.secondDivider);
            thirdDivider = findViewById(R.id.thirdDivider);

            firstDivider.setBackgroundColor(Color.parseColor(mainColor));
            secondDivider.setBackgroundColor(Color.parseColor(mainColor));
            thirdDivider.setBackgroundColor(Color.parseColor(mainColor));

            gameStatusLayout.setBackgroundColor(Color.parseColor(mainColor));

            Window window = getWindow();
            // The status bar color set below takes effect only when the window draws the system
            // bar backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(mainColor));

            setupMarks();
            // The countdown clip is created here but not started; when music is on, playMusic in
            // onResume reuses and loops it.
            musicPlayer = MediaPlayer.create(this, R.raw.countdown);

            ApplicationData.reviewItems = new ArrayList<>();
            challenge.getChallengeStatus().setStatus(1);
            showNextQuestion();
        }
    }
}
