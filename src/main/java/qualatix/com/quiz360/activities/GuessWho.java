/*
 * Runs a round-based word-guessing screen. onCreate binds the views and sounds, then loadQuestions
 * fetches a question list over HTTP, and its callback starts the first round through
 * showNextQuestion. Each round creates one target slot per answer letter, deals a shuffled pool of
 * source letters and starts a countdown. Tapping a source letter fills the selected slot, and
 * checkAnswer moves the selection to the first empty slot and compares the finished word with the
 * answer. Power-ups, hint buttons, skip and target taps all change the shared targetLetters,
 * sourceLetters, selectedIndex and points state, and the game ends by opening GameOverActivity.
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
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import app.quiz.question.ContinueGameDialog;
import app.game.PreferenceHelper;
import app.game.WikipediaFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.model.GuessWhoQuestion;
import qualatix.com.quiz360.model.SourceLetter;
import qualatix.com.quiz360.model.TargetLetter;
import qualatix.com.quiz360.utils.Utils;

/**
 * Handles source-letter taps itself through onClick and receives the resume dialog's callbacks;
 * every other button gets its own listener in onCreate or bindPowerUpButtons.
 */
public class GuessWho extends AppCompatActivity implements View.OnClickListener, ContinueGameDialog.ContinueGameListener {

    /**
     * Used both for the length of each round's countdown and as the denominator of the timer
     * progress bar, so changing it keeps the two consistent.
     */
    int timeLimitSeconds = 90;
    /**
     * Number of rounds played; showNextQuestion reads questions by index up to this count, so the
     * server list must hold at least this many entries.
     */
    int questionCount = 5;
    int correctAnswers = 0;
    /**
     * Compared against in showNextQuestion to choose the skip-button labels and in loseLife to
     * choose between revealing the answer and showing the resume dialog.
     */
    int lives = 3;

    ImageButton penPowerUp;
    ImageButton bombPowerUp;
    ImageButton timerPowerUp;
    ImageButton resetLettersButton;

    Group wellDoneGroup;

    Group hint2Group;
    Group hint3Group;

    TextView timerText;
    RoundCornerProgressBar timerProgressBar;
    CountDownTimer countDownTimer;
    /**
     * Milliseconds left at the last timer tick, or zero after the timer finishes; passed to the
     * game-over screen.
     */
    long timeLeft;

    ConstraintLayout answerLayout;
    ConstraintLayout sourceLayout;

    /**
     * Rebuilt each round in setupSourceLetters; position i matches child i of sourceLayout, which
     * useBombPowerUp and applyBombs depend on.
     */
    List<SourceLetter> sourceLetters;
    /**
     * Holds only the slots that take a letter, in answer order; each slot's view tag is its index
     * here.
     */
    List<TargetLetter> targetLetters;

    SoundPool soundPool;
    /**
     * Maps the local sound constants below to the sample ids SoundPool returned when loading.
     */
    private HashMap<Integer, Integer> soundIds;
    boolean soundsEnabled;
    private final int soundClick = 1;
    private final int soundPoints = 2;
    private final int soundError = 3;
    private final int soundUnlock = 4;

    TextView questionNumberText;

    TextView showHint2Text;
    TextView hint2PriceText;
    TextView showHint3Text;
    TextView hint3PriceText;

    List<GuessWhoQuestion> questions;
    GuessWhoQuestion currentQuestion;

    TextView categoryText;
    TextView pointsText;
    TextView endGameText;
    TextView hint1Text;
    TextView hint2Text;
    TextView hint3Text;
    TextView skipLifeText;
    TextView skipText;
    TextView readText;
    Button nextButton;
    Button readMoreButton;

    ConstraintLayout skipButtonLayout;

    int selectedIndex = 0; // Index of currently selected target letter;

    int questionIndex = 0; // 0-based...questionIndex+1 gives you the current question as shown to user

    /**
     * Starting score shown in pointsText; deductPoints lowers it only when its animation ends.
     */
    int points = 400;

    ImageView life1;
    ImageView life2;
    ImageView life3;
    ImageView hint2PriceIcon;
    ImageView hint2PriceLock;
    ImageView hint2HideButton;
    ImageView hint3PriceIcon;
    ImageView hint3PriceLock;
    ImageView hint3HideButton;
    ImageView skipLifeIcon;

    String language;

    WikipediaFetcher wikipediaFetcher;

    private void loadQuestions() {
        // The stored token and the current language select the questions the service returns.
        String token = preferences.getString("app_token");

        // Logging level NONE adds the interceptor but logs no request or response data.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder().addInterceptor(logging);

        // Build the retrofit object
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://quizbackend.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        // Build the api interface
        Quiz360ServiceInterface apiInterface = retrofit.create(Quiz360ServiceInterface.class);

        // Retrofit delivers the callbacks below on the Android main thread, so they may touch
        // views directly.
        Call<List<GuessWhoQuestion>> call = apiInterface.getGuessWhoQuestions(token, language, "all");

        call.enqueue(new Callback<List<GuessWhoQuestion>>() {
            @Override
            public void onResponse(Call<List<GuessWhoQuestion>> call, Response<List<GuessWhoQuestion>> response) {
                // An HTTP error status or an empty body is treated the same as a network failure.
                if (!response.isSuccessful() || response.body() == null) {
                    showLoadError();
                    return;
                }
                questions = response.body();
                // Starts round one only once the list has arrived; no round is shown before this.
                showNextQuestion();
            }

            @Override
            public void onFailure(Call<List<GuessWhoQuestion>> call, Throwable t) {
                showLoadError();
            }
        });

    }

    /**
     * Tells the user the questions could not be loaded and closes the screen, since no round can
     * start without them.
     */
    private void showLoadError() {
        Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Packs the final score, remaining time, question index and lives into the extras of the
     * game-over screen; showButton is sent as the isSuccess flag.
     */
    private void openGameOver(boolean showButton, int challengeID) {

        final Intent openGameOverActivity = new Intent(this, GameOverActivity.class);
        openGameOverActivity.putExtra("noq", questionCount);
        openGameOverActivity.putExtra("correctAnswers", correctAnswers);
        openGameOverActivity.putExtra("timeLeft", timeLeft);
        openGameOverActivity.putExtra("gameType", 9);
        openGameOverActivity.putExtra("isSuccess", showButton);
        openGameOverActivity.putExtra("challengeID", challengeID);
        openGameOverActivity.putExtra("questionNumberForDisplay", questionIndex);
        openGameOverActivity.putExtra("numOfLives", lives);
        // Waits 1500 ms before switching screens so the last round's result stays visible briefly,
        // then finishes this activity so back navigation does not return to it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(openGameOverActivity);
                overridePendingTransition(R.anim.bottom_up, R.anim.stay);
                finish();
            }
        }, 1500);

    }

    /**
     * Strips backslash characters from each hint before display.
     */
    private void showHints() {

        hint1Text.setText(currentQuestion.getHint1().replace("\\", ""));
        hint2Text.setText(currentQuestion.getHint2().replace("\\", ""));
        hint3Text.setText(currentQuestion.getHint3().replace("\\", ""));

    }

    /**
     * Starts the round at questionIndex, or opens the game-over screen without success once all
     * questionCount rounds are used. For example, with questionCount 5, indices 0 to 4 play and
     * index 5 ends the game.
     */
    private void showNextQuestion() {


        if (questionIndex + 1 <= questionCount) {

            currentQuestion = questions.get(questionIndex);

            showQuestionCounter(questionIndex + 1);

            categoryText.setText(currentQuestion.getCategory());

            // Asks the fetcher for the article behind the question's wiki link;
            // showWikipediaAbstract later reads the abstract stored on the question.
            wikipediaFetcher.fetch(currentQuestion, language, currentQuestion.getWikilink(), 180);

            // A fresh list must exist before setupAnswerLayout, because registerTargetLetter
            // appends to it and uses its size for the tags.
            targetLetters = new ArrayList<>();

            resetRound();

            // Runs before the answer is normalised on the next line because it needs the original
            // space to split a two-word answer.
            setupAnswerLayout();

            // After this, the answer's length equals the number of target slots, which
            // revealAnswer, checkAnswer and the pen power-up rely on.
            currentQuestion.setAnswer(currentQuestion.getAnswer().replace("'", "").replace("`", "").replace(" ", "").replace("-", "").toUpperCase()); // filter out awkward characters and force conversion to uppercase

            showHints();

            // Uses the normalised answer, so no spaces, hyphens or apostrophes are dealt as source
            // letters.
            setupSourceLetters();

            setSourceClickListeners();

            // With three lives the skip button shows the end-game label and hides the life cost.
            if (lives == 3) {
                skipLifeIcon.setVisibility(View.INVISIBLE);
                skipText.setVisibility(View.INVISIBLE);
                skipLifeText.setVisibility(View.INVISIBLE);
                endGameText.setVisibility(View.VISIBLE);
            }

            startTimer(timeLimitSeconds * 1000);

        } else {
            openGameOver(false, -1);
        }

    }

    /**
     * Clears the text and hides the read-more button when the question holds no abstract or an
     * empty one; otherwise it shows the abstract and the button.
     */
    private void showWikipediaAbstract() {

        if (currentQuestion.getWikipediaAbstract() == null || currentQuestion.getWikipediaAbstract().isEmpty()) {

            readText.setText("");
            readMoreButton.setVisibility(View.INVISIBLE);

        } else {

            readText.setText(currentQuestion.getWikipediaAbstract());
            readMoreButton.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Shows the counter with a smaller slash and an even smaller total. For "3 / 5", the "3 "
     * keeps full size, "/" is drawn at 0.85 and " 5" at 0.7.
     */
    private void showQuestionCounter(int questionNumberForDisplay) {

        String qc = questionNumberForDisplay + " / " + questionCount;

        SpannableString ss1 = new SpannableString(qc);

        ss1.setSpan(new RelativeSizeSpan(0.85f), qc.indexOf("/"), qc.indexOf("/") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss1.setSpan(new RelativeSizeSpan(0.7f), qc.indexOf("/") + 1, qc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        questionNumberText.setText(ss1);

    }

    /**
     * Must run after preferences is set, because it reads the sounds switch, which defaults to
     * off.
     */
    private void initSounds() {

        soundsEnabled = preferences.getBoolean("sounds", false);

        // At most four streams play at once on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

        soundIds = new HashMap<Integer, Integer>();

        soundIds.put(soundClick, soundPool.load(this, R.raw.letters_click, 1));
        soundIds.put(soundPoints, soundPool.load(this, R.raw.letters_points, 1));
        soundIds.put(soundError, soundPool.load(this, R.raw.letters_error, 1));
        soundIds.put(soundUnlock, soundPool.load(this, R.raw.letters_unlock, 1));

    }

    /**
     * Plays only when the user enabled sounds and the ringer is in normal mode, so silent and
     * vibrate modes stay quiet.
     */
    public void playSound(int soundId) {

        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (soundsEnabled) {
            if (mgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                soundPool.play(soundId, 1, 1, 1, 0, 1);
        }
    }


    PreferenceHelper preferences;

    /**
     * Returns a source letter to its tappable look and state; the opposite of disableLetter.
     */
    private void enableSourceLetter(View view) {

        view.setBackgroundResource(R.drawable.letter_enabled);
        ((Button) view).setTextColor(getResources().getColor(R.color.source_letter_enabled));
        view.setEnabled(true);
    }


    // Fills a target letter with the value selected from source
    private void fillCurrentTarget(View view) {
        ((Button) targetLetters.get(selectedIndex).getView()).setText(((Button) view).getText());
        ((Button) targetLetters.get(selectedIndex).getView()).setBackgroundResource(R.drawable.full_letter);
        ((Button) targetLetters.get(selectedIndex).getView()).setTextColor(Color.WHITE);
        ((Button) targetLetters.get(selectedIndex).getView()).setEnabled(true);

    }

    /**
     * Same as fillCurrentTarget but for an explicit slot index, used when the pen power-up places
     * letters out of order.
     */
    private void fillTarget(View view, int idx) {
        ((Button) targetLetters.get(idx).getView()).setText(((Button) view).getText());
        ((Button) targetLetters.get(idx).getView()).setBackgroundResource(R.drawable.full_letter);
        ((Button) targetLetters.get(idx).getView()).setTextColor(Color.WHITE);
        ((Button) targetLetters.get(idx).getView()).setEnabled(true);

    }

    /**
     * commitAllowingStateLoss lets the dialog be added even if the activity state was already
     * saved, at the cost of that transaction possibly being lost on restore.
     */
    private void showResumeDialog() {

        ContinueGameDialog continueDialog = ContinueGameDialog.newInstance("", "");

        getSupportFragmentManager().beginTransaction()
                .add(continueDialog, "resume_game_dialog")
                .commitAllowingStateLoss();

    }

    /**
     * With more than three lives the round ends as a skip: the last life icon is emptied, the
     * answer is revealed, the timer stops and the question counter advances. Otherwise the resume
     * dialog is shown.
     */
    private void loseLife() {

        if (lives > 3) {
            life3.setImageResource(R.drawable.life_empty);
            revealAnswer();
            cancelTimer();
            playSound(soundPoints);
            skipButtonLayout.setVisibility(View.INVISIBLE);
            showWikipediaAbstract();
            wellDoneGroup.setVisibility(View.VISIBLE);
            questionIndex++;
        } else {

            showResumeDialog();
        }

    }

    /**
     * Writes answer letter i into target slot i, which works because the normalised answer has
     * exactly one letter per slot.
     */
    private void revealAnswer() {

        for (int i = 0; i < currentQuestion.getAnswer().length(); i++) {

            ((Button) targetLetters.get(i).getView()).setText(currentQuestion.getAnswer().substring(i, i + 1));
            ((Button) targetLetters.get(i).getView()).setBackgroundResource(R.drawable.full_letter);
            ((Button) targetLetters.get(i).getView()).setTextColor(Color.WHITE);
        }
    }

    /**
     * Ticks every 100 ms. At 45000 ms left on a 90-second limit, the text shows "45" and the bar
     * shows 50 percent.
     */
    private void startTimer(long duration) {

        countDownTimer = new CountDownTimer(duration, 100) {
            @Override
            public void onTick(long l) {
                timeLeft = l;
                timerText.setText("" + l / 1000);
                timerProgressBar.setProgress((float) l / (timeLimitSeconds * 1000) * 100f);

            }

            @Override
            public void onFinish() {
                // When time runs out only timeLeft is zeroed; the round itself is not ended here.
                timeLeft = 0;

            }
        }.start();

    }

    /**
     * Guards against being called before the first round has started a timer.
     */
    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Reads the saved language code and builds a context for that locale, also making it the JVM
     * default locale.
     */
    private Context applyLanguage(Context context) {

        String language_code = new PreferenceHelper(context).getString("lang");

        Locale locale = new Locale(language_code);
        Locale.setDefault(locale);
        // API 25 and above get a new configuration context; older levels have the existing
        // resources' configuration changed in place.
        if (Build.VERSION.SDK_INT > 24) {
            return createLocalizedContext(context, locale);
        } else {
            return updateLegacyLocale(context, locale);
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private Context createLocalizedContext(Context context, Locale locale) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context = context.createConfigurationContext(config);
        return context;
    }

    private Context updateLegacyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Records which letter and which source button fill the selected slot, so that clearing the
     * slot later can re-enable that same button.
     */
    private void assignCurrentTarget(View view) {
        targetLetters.get(selectedIndex).setLetterValue(((Button) view).getText().toString());
        targetLetters.get(selectedIndex).setSourceView(view);
        targetLetters.get(selectedIndex).setAvailable(false);

    }

    /**
     * Adds filler letters drawn from the localized alphabet resource; repeats are possible, and a
     * zero or negative count adds none.
     */
    private void addRandomLetters(int numberOfLetters) {
        Log.e("quiz360log", "numberOfLetters: " + numberOfLetters);

        String alphabet = getString(R.string.alphabet);
        Random random = new Random();
        int max = alphabet.length();

        int randomCharIdx;

        for (int i = 0; i < numberOfLetters; i++) {
            randomCharIdx = random.nextInt(max);
            sourceLetters.add(new SourceLetter(alphabet.substring(randomCharIdx, randomCharIdx + 1), false));
        }

    }

    /**
     * Same as assignCurrentTarget but for an explicit slot index.
     */
    private void assignTarget(View view, int idx) {
        targetLetters.get(idx).setLetterValue(((Button) view).getText().toString());
        targetLetters.get(idx).setSourceView(view);
        targetLetters.get(idx).setAvailable(false);

    }

    /**
     * Splits the answer into windows of bombInterval letters and picks one random index inside
     * each window; the last window takes the remainder. For an eight-letter answer with two bombs
     * and interval 3, the first pick falls in 0 to 2 and the second in 3 to 7.
     */
    private void pickBombIndices(int numberOfBombs, int bombInterval, Random random, List<Integer> indices) {

        String substring;
        int bombRangeMin = 0;
        int bombRangeMax = 0;
        for (int i = 0; i < numberOfBombs; i++) {

            if (i == (numberOfBombs - 1)) {// last interval - interval size is not standard
                substring = currentQuestion.getAnswer().substring(bombInterval * i);
            } else {

                substring = currentQuestion.getAnswer().substring(bombInterval * i, bombInterval * i + bombInterval);
            }

            bombRangeMin = 0;
            bombRangeMax = substring.length() - 1;

            // The window-relative offset is shifted by i * bombInterval to give an index into the
            // whole answer.
            indices.add(random.nextInt((bombRangeMax - bombRangeMin) + 1) + bombRangeMin + (i * bombInterval));

        }
    }

    /**
     * The tag is the slot's index in targetLetters, and onTargetLetterClick reads it back. The
     * slot starts disabled, so it can only be tapped once it has been filled.
     */
    private void registerTargetLetter(View v, int idx) {

        targetLetters.add(new TargetLetter(v));
        v.setTag(idx);
        v.setEnabled(false);
        v.setOnClickListener(view -> onTargetLetterClick(v, view));

    }

    private void showAnimatedPoints(ValueAnimator anim) {

        String pointStr = anim.getAnimatedValue().toString();
        pointsText.setText(pointStr);
    }

    /**
     * Animates the shown score from points down to points minus the cost over 250 ms; the points
     * field itself changes only in onAnimationEnd.
     */
    private void deductPoints(int pointsToDeduct) {
        ValueAnimator pointAnim = ValueAnimator.ofInt(points, points - pointsToDeduct);
        pointAnim.setDuration(250);

        pointAnim.addUpdateListener(animation -> showAnimatedPoints(animation));
        pointAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                points -= pointsToDeduct;
            }
        });
        pointAnim.start();
    }

    /**
     * Moves selectedIndex to the first empty slot and returns false if one exists. When every slot
     * is filled, it joins the letters and compares them with the answer with apostrophes,
     * backticks, spaces and hyphens removed. For slots P, E and empty, selectedIndex becomes 2.
     */
    private Boolean checkAnswer() {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < targetLetters.size(); i++) {

            if (targetLetters.get(i).isAvailable()) {
                selectedIndex = i;
                return false;
            }
            sb.append(targetLetters.get(i).getLetterValue());

        }

        String answer = currentQuestion.getAnswer().replace("'", "").replace("`", "").replace(" ", "").replace("-", "");

        selectedIndex = targetLetters.size(); // all slots filled; further source clicks are ignored

        Log.e("quiz360log", "sb: " + sb.toString());

        if (answer.equals(sb.toString())) {

            Log.e("quiz360log", sb.toString() + " is the correct answer!");

            return true;
        }

        return false;
    }

    /**
     * Greys out a letter and disables it, so a used source letter cannot be tapped again.
     */
    private void disableLetter(View view) {
        view.setBackgroundResource(R.drawable.letter_disabled);
        view.setEnabled(false);
        ((Button) view).setTextColor(Color.parseColor("#336c7e7f"));
    }

    /**
     * Routes every source-letter tap to onClick; called each round after the letters are dealt.
     */
    private void setSourceClickListeners() {

        for (int i = 0; i < sourceLayout.getChildCount(); i++) {
            sourceLayout.getChildAt(i).setOnClickListener(this);
        }

    }

    /**
     * Ignores taps once every slot is full. Otherwise it consumes the letter into the selected
     * slot and lets checkAnswer pick the next slot or detect a win.
     */
    @Override
    public void onClick(View view) {

        if (selectedIndex < targetLetters.size()) {

            playSound(soundClick);

            disableLetter(view);

            assignCurrentTarget(view);

            fillCurrentTarget(view);

            if (checkAnswer()) {

                correctAnswers++;
                cancelTimer();
                playSound(soundPoints);
                skipButtonLayout.setVisibility(View.INVISIBLE);
                showWikipediaAbstract();
                wellDoneGroup.setVisibility(View.VISIBLE);
                // Advancing questionIndex here means the Next button's showNextQuestion loads the
                // following question.
                questionIndex++;

                // With questionCount 5, solving the fifth question makes questionIndex 5, and 5 +
                // 1 > 5 opens the success screen.
                if (questionIndex + 1 > questionCount) {
                    openGameOver(true, -1);
                }
            }
        }

    }

    /**
     * Clears the player's own letters first, then greys out every filler letter that is not part
     * of the answer. Index i matches sourceLayout child i, so the right buttons are disabled.
     */
    private void useBombPowerUp() {

        resetAllTargets();

        for (int i = 0; i < sourceLetters.size(); i++) {
            if (!sourceLetters.get(i).isNeededForAnswer()) {
                disableLetter(sourceLayout.getChildAt(i));
            }
        }

    }

    /**
     * Clears the player's letters, then fills one random slot per window of three answer letters.
     * If those placements complete the word, the round ends as a win.
     */
    private void usePenPowerUp() {

        resetAllTargets();

        Random random = new Random();

        int bombInterval = 3;

        // The division is integer division done before Math.ceil, so for an eight-letter answer 8
        // / 3 gives 2 and two slots are filled.
        int numberOfBombs = (int) Math.ceil(currentQuestion.getAnswer().length() / bombInterval);

        List<Integer> bombIndices = new ArrayList<>();

        pickBombIndices(numberOfBombs, bombInterval, random, bombIndices);

        applyBombs(bombIndices);

        if (checkAnswer()) {

            correctAnswers++;
            cancelTimer();
            playSound(soundPoints);
            skipButtonLayout.setVisibility(View.INVISIBLE);
            showWikipediaAbstract();
            wellDoneGroup.setVisibility(View.VISIBLE);
            questionIndex++;

            if (questionIndex + 1 > questionCount) {
                openGameOver(true, -1);
            }
        }

    }

    /**
     * Each chosen slot is filled from a source button carrying the needed letter and is marked as
     * a bomb, which keeps resetAllTargets from clearing it.
     */
    private void applyBombs(List<Integer> bombIndices) {
        for (int i = 0; i < bombIndices.size(); i++) {

            int idx = findSourceIndex(currentQuestion.getAnswer().substring(bombIndices.get(i), bombIndices.get(i) + 1));

            targetLetters.get(bombIndices.get(i)).setBomb(true);

            disableLetter(sourceLetters.get(idx).getView());

            assignTarget(sourceLayout.getChildAt(idx), bombIndices.get(i));

            fillTarget(sourceLayout.getChildAt(idx), bombIndices.get(i));
        }
    }

    /**
     * Returns the first answer-letter source with the given value, or 0 when none matches.
     */
    private int findSourceIndex(String letterValue) {
        for (int i = 0; i < sourceLetters.size(); i++) {
            if (sourceLetters.get(i).getLetterValue().equals(letterValue) && sourceLetters.get(i).isNeededForAnswer()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Deals 18 minus the answer length in filler letters plus one needed letter per answer
     * character, then shuffles them. A five-letter answer gets 13 fillers for 18 letters in all.
     */
    private void createSourceLetters() {
        addRandomLetters(18 - currentQuestion.getAnswer().length());
        for (int i = 0; i < currentQuestion.getAnswer().length(); i++) {

            sourceLetters.add(new SourceLetter(String.valueOf(currentQuestion.getAnswer().charAt(i)), true));
        }
        Collections.shuffle(sourceLetters);

    }

    // First part of the answer is layed out from 0 to 8; second part, from 9 to 17. THIS IS A VIEW LAYOUT, NOT AN ANSWER STRING!
    private void layoutAnswerWord(String word, boolean firstPart) {

        // The first word uses answer children 0 to 8; the second uses 9 to 17.
        int startPos = (firstPart) ? 0 : 9;

        int multiplier = (firstPart) ? 1 : 2;

        // Slot indices continue from the first word, so they stay unique across both words and
        // match positions in targetLetters.
        int iterations = (firstPart) ? 0 : targetLetters.size();

        for (int i = startPos; i < multiplier * 9; i++) {

            // Children past the end of the word are hidden in the else branch.
            if (word.length() + startPos > i) {

                // avoid "-" character
                if (word.charAt(i - startPos) == '-') {
                    answerLayout.getChildAt(i - startPos).setBackgroundResource(R.drawable.camera_icon);
                } else if (word.charAt(i - startPos) == ' ') {
                    answerLayout.getChildAt(i - startPos).setBackgroundResource(R.drawable.points_icon);
                } else {

                    answerLayout.getChildAt(i).setVisibility(View.VISIBLE);
                    // Only letter characters become target slots; hyphen and space characters get
                    // an icon background and no slot, matching the normalised answer.
                    registerTargetLetter(answerLayout.getChildAt(i), iterations);
                    iterations++;
                }
                if (answerLayout.getChildAt(i) != null) {
                    // Child 9 starts the second row and also gets a top margin of 4 dp.
                    if (i == 9) {
                        ((ConstraintLayout.LayoutParams) answerLayout.getChildAt(i).getLayoutParams()).setMargins(0, Utils.dpToPx(this, 4), Utils.dpToPx(this, 4), 0);
                    } else {
                        ((ConstraintLayout.LayoutParams) answerLayout.getChildAt(i).getLayoutParams()).setMargins(0, 0, Utils.dpToPx(this, 4), 0);
                    }
                }


            } else {
                if (answerLayout.getChildAt(i) != null) {
                    answerLayout.getChildAt(i).setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Restores the opacity of the hint views that the hint buttons faded, so each round starts
     * with its hints covered again.
     */
    private void resetHintAlpha() {

        for (int i = 0; i < hint2Group.getReferencedIds().length; i++) {
            findViewById(hint2Group.getReferencedIds()[i]).setAlpha(1);
            findViewById(hint3Group.getReferencedIds()[i]).setAlpha(1);
        }

    }

    /**
     * Returns a filled slot's letter to its source button, empties the slot, and lets checkAnswer
     * point the selection back at the first empty slot.
     */
    private void onTargetLetterClick(View targetLetterView, View view) {

        enableSourceLetter(targetLetters.get(((int) targetLetterView.getTag())).getSourceView());
        clearTarget(targetLetterView, targetLetters.get((int) targetLetterView.getTag()));
        checkAnswer();

    }

    private void onSkipClicked(View view) {
        loseLife();
    }

    /**
     * Loads the next question or ends the game, then hides the result views and shows the skip
     * button again.
     */
    private void onNextClicked(View view) {
        showNextQuestion();
        wellDoneGroup.setVisibility(View.INVISIBLE);
        readMoreButton.setVisibility(View.INVISIBLE);
        skipButtonLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resets both the model and the view of a slot; disabling the view means empty slots cannot be
     * tapped.
     */
    private void clearTarget(View view, TargetLetter targetLetter) {

        view.setBackgroundResource(R.drawable.empty_letter);
        targetLetter.setLetterValue("");
        targetLetter.setSourceView(null);
        targetLetter.setAvailable(true);
        ((Button) view).setText("");
        ((Button) view).setEnabled(false);

    }

    /**
     * Clears every answer child, including those that held icons, before the new round's layout is
     * applied.
     */
    private void clearAnswerSlots() {
        for (int i = 0; i < answerLayout.getChildCount(); i++) {
            answerLayout.getChildAt(i).setBackgroundResource(R.drawable.empty_letter);
            ((Button) answerLayout.getChildAt(i)).setText("");
        }
    }

    /**
     * Bomb slots and empty slots are skipped, so only letters the player placed go back to their
     * source buttons.
     */
    private void resetAllTargets() {

        for (int i = 0; i < targetLetters.size(); i++) {

            if (targetLetters.get(i).isAvailable() || targetLetters.get(i).isBomb()) {
                continue;
            }

            enableSourceLetter(targetLetters.get(i).getSourceView());

            clearTarget(targetLetters.get(i).getView(), targetLetters.get(i));
        }

        // Called after the loop to move selectedIndex back to the first slot that is now empty.
        checkAnswer();
    }

    /**
     * Puts the hint buttons, answer views and source buttons back into their starting state and
     * selects slot 0 for a new round.
     */
    private void resetRound() {

        resetHintAlpha();

        selectedIndex = 0;

        hint2HideButton.setEnabled(true);
        hint3HideButton.setEnabled(true);

        clearAnswerSlots();

        resetSourceLetters();
    }

    private void resetSourceLetters() {

        for (int i = 0; i < sourceLayout.getChildCount(); i++) {
            sourceLayout.getChildAt(i).setBackgroundResource(R.drawable.letter_enabled);
            ((Button) sourceLayout.getChildAt(i)).setTextColor(getResources().getColor(R.color.source_letter_enabled));
            ((Button) sourceLayout.getChildAt(i)).setEnabled(true);
        }
    }

    /**
     * Splits on the first space only, so for "A B C" the second part is "B C" and its space is
     * handled inside layoutAnswerWord.
     */
    private void setupAnswerLayout() {

        // Two-part answer (i.e. PETIT BATEAU)
        String[] part = currentQuestion.getAnswer()
                .replace("'","")
                .replace("`","")
                .toUpperCase().split(" ", 2);

        Log.e("quiz360log", "parts: " + part.length);
        if (part.length == 2) {

            Log.e("quiz360log", "part[0]: " + part[0]);
            Log.e("quiz360log", "part[1]: " + part[1]);

            layoutAnswerWord(part[0], true);
            layoutAnswerWord(part[1], false);

        }

        // Single-part answer (i.e. PETIT)
        else {
            Log.e("quiz360log", "part[0]: " + part[0]);
            layoutAnswerWord(part[0], true);
            // A single-word answer hides the whole second row.
            for (int i = 9; i < 18; i++) {
                answerLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds letter i to source child i, sets the button text and stores its index as the tag; the
     * layout must have no more children than the letters built.
     */
    private void setupSourceLetters() {

        // Choose random letters from alphabet

        sourceLetters = new ArrayList<>();

        createSourceLetters();

        for (int i = 0; i < sourceLayout.getChildCount(); i++) {

            ((Button) sourceLayout.getChildAt(i)).setText(sourceLetters.get(i).getLetterValue());
            sourceLayout.getChildAt(i).setTag(i);
            sourceLetters.get(i).setView(sourceLayout.getChildAt(i));
        }

    }

    /**
     * The timer power-up button is looked up but given no click listener here.
     */
    private void bindPowerUpButtons() {

        penPowerUp = findViewById(R.id.powerUpPen);
        penPowerUp.setOnClickListener(view -> onPenClicked(view));
        bombPowerUp = findViewById(R.id.powerUpBomb);
        bombPowerUp.setOnClickListener(view -> onBombClicked(view));
        timerPowerUp = findViewById(R.id.powerUpTimer);
        resetLettersButton = findViewById(R.id.resetLetters);
        resetLettersButton.setOnClickListener(view -> onResetClicked(view));

    }

    /**
     * Applies the saved language before any resources load, then wraps the context so ViewPump can
     * intercept view inflation.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(applyLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guess_who);
        getSupportActionBar().hide();

        // Now colour status bar
        Window window = this.getWindow();

        // Lets the window draw the status bar background, which the colour set below needs.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(Color.parseColor("#4bc190"));


        // Must be set before initSounds and loadQuestions, which both read preferences.
        preferences = new PreferenceHelper(this);
        language = preferences.getString("lang");

        wikipediaFetcher = new WikipediaFetcher();

        bindPowerUpButtons();

        categoryText = findViewById(R.id.categoryTv);
        readText = findViewById(R.id.readText);
        readMoreButton = findViewById(R.id.readMoreButton);
        pointsText = findViewById(R.id.pointsText);
        pointsText.setText("" + points);
        life1 = findViewById(R.id.life1);
        life2 = findViewById(R.id.life2);
        life3 = findViewById(R.id.life3);
        hint1Text = findViewById(R.id.hint1);
        hint2Text = findViewById(R.id.hint2);
        hint3Text = findViewById(R.id.hint3);

        timerText = findViewById(R.id.timerTv);
        timerProgressBar = findViewById(R.id.timerProgressBar);

        hint2Group = findViewById(R.id.showHint2Group);
        showHint2Text = findViewById(R.id.showHint2Tv);
        hint2PriceText = findViewById(R.id.hint2PriceTv);
        hint2PriceIcon = findViewById(R.id.hint2PriceIcon);
        hint2PriceLock = findViewById(R.id.hint2PriceLo);
        hint2HideButton = findViewById(R.id.hint2HideButton);
        hint2HideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disabled first so a second tap cannot charge the hint again; resetRound
                // re-enables it.
                hint2HideButton.setEnabled(false);

                AnimatorSet aSet = new AnimatorSet();

                ObjectAnimator hintTextAlpha = ObjectAnimator.ofFloat(showHint2Text, "alpha", 1f, 0f);
                ObjectAnimator pricePointsTextAlpha = ObjectAnimator.ofFloat(hint2PriceText, "alpha", 1f, 0f);
                ObjectAnimator pricePointsIconAlpha = ObjectAnimator.ofFloat(hint2PriceIcon, "alpha", 1f, 0f);
                ObjectAnimator pricePointsLockAlpha = ObjectAnimator.ofFloat(hint2PriceLock, "alpha", 1f, 0f);
                ObjectAnimator hint2HideButtonAlpha = ObjectAnimator.ofFloat(hint2HideButton, "alpha", 1f, 0f);

                // Fades the cover over hint two together with its price views and the button,
                // revealing the hint beneath.
                aSet.playTogether(pricePointsTextAlpha, pricePointsIconAlpha, pricePointsLockAlpha, hint2HideButtonAlpha, hintTextAlpha);
                aSet.setDuration(1500);
                aSet.start();

                playSound(soundUnlock);

                // The second hint costs 15 points and the third costs 30.
                deductPoints(15);

            }
        });

        hint3Group = findViewById(R.id.showHint3Group);
        showHint3Text = findViewById(R.id.showHint3Tv);
        hint3PriceText = findViewById(R.id.hint3PriceTv);
        hint3PriceIcon = findViewById(R.id.hint3PriceIcon);
        hint3PriceLock = findViewById(R.id.hint3PriceLo);
        hint3HideButton = findViewById(R.id.hint3HideButton);
        hint3HideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hint3HideButton.setEnabled(false);

                AnimatorSet aSet = new AnimatorSet();

                ObjectAnimator hint3TextAlpha = ObjectAnimator.ofFloat(showHint3Text, "alpha", 1f, 0f);
                ObjectAnimator pricePointsTextAlpha = ObjectAnimator.ofFloat(hint3PriceText, "alpha", 1f, 0f);
                ObjectAnimator pricePointsIconAlpha = ObjectAnimator.ofFloat(hint3PriceIcon, "alpha", 1f, 0f);
                ObjectAnimator pricePointsLockAlpha = ObjectAnimator.ofFloat(hint3PriceLock, "alpha", 1f, 0f);
                ObjectAnimator hint3HideButtonAlpha = ObjectAnimator.ofFloat(hint3HideButton, "alpha", 1f, 0f);

                aSet.playTogether(pricePointsTextAlpha, pricePointsIconAlpha, pricePointsLockAlpha, hint3HideButtonAlpha, hint3TextAlpha);
                aSet.setDuration(1500);
                aSet.start();

                playSound(soundUnlock);

                deductPoints(30);

            }
        });

        endGameText = findViewById(R.id.endGameTV);

        skipLifeIcon = findViewById(R.id.skipLifeIcon);
        skipLifeText = findViewById(R.id.skipLifeTv);
        skipText = findViewById(R.id.skipText);
        skipButtonLayout = findViewById(R.id.skipButtonLo);
        skipButtonLayout.setOnClickListener(view -> onSkipClicked(view));
        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(view -> onNextClicked(view));

        wellDoneGroup = findViewById(R.id.wellDoneGroup);

        answerLayout = findViewById(R.id.answerLettersBG);
        questionNumberText = findViewById(R.id.questionNumberTv);

        sourceLayout = findViewById(R.id.sourceLettersBG);

        initSounds();

        // Let's get a-quizzing!
        loadQuestions();

    }

    /**
     * Returns all placed letters except bombs to the source area.
     */
    private void onResetClicked(View view) {
        resetAllTargets();
    }

    private void onBombClicked(View view) {
        useBombPowerUp();
    }

    private void onPenClicked(View view) {
        usePenPowerUp();
    }

    /**
     * Only logs the dialog choice; the game state is not changed here.
     */
    @Override
    public void onContinueSelected(boolean playedShownClicked) {
        Log.e("quiz360log", "onContinueOK. dontShowAgain: " + playedShownClicked);
    }

    /**
     * Only logs the dismissal; the game state is not changed here.
     */
    @Override
    public void onDialogDismissed(boolean playedShownClicked) {
        Log.e("quiz360log", "onContinueCancel. dontShowAgain: " + playedShownClicked);
    }
}
