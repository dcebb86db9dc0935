/*
 * Runs one round of a head-to-head quiz. It either searches for a random opponent through a
 * Retrofit call, sets up a new game against a chosen friend, or reopens a stored game looked up by
 * id, and then animates both avatars, runs a short countdown and asks totalQuestions questions in
 * turn. Each question is picked by getQuestion, shuffled, shown in one of three fragment kinds and
 * timed by a CountDownTimer. Answers from the fragment callbacks, and timeouts, are appended to
 * ApplicationData.mpAnswerBuffer while the opponent's stored per-question scores are revealed
 * alongside. When questionIndex reaches totalQuestions, setUserResult sums the buffer, updates or
 * creates the GameData, starts UpdateMpRoundResultService and opens the round-end, winner or lost
 * screen, while leaving mid-round stores progress as JSON under "mp_paused_games".
 */
package qualatix.com.quiz360.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.quiz.adapters.RoundStatusAdapter;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;
import com.rodolfonavalon.shaperipplelibrary.ShapeRipple;
import com.squareup.picasso.Picasso;

import app.quiz.question.ImageQuestionFragment;
import app.quiz.question.QuestionFragment;
import app.quiz.question.YesNoQuestionFragment;

import app.game.GameRoundFinder;
import app.game.MessageUtils;
import app.game.PreferenceHelper;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.GameData;
import qualatix.com.quiz360.model.GamePausedData;
import qualatix.com.quiz360.model.GameRoundData;
import qualatix.com.quiz360.model.MPUserAnswerData;
import qualatix.com.quiz360.model.Opponent;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.services.UpdateMpRoundResultService;
import qualatix.com.quiz360.utils.Utils;

import views.GamePopupView;

/**
 * Acts as the listener for all three fragment kinds: onAnswerSelected for the plain
 * multiple-choice fragment, onAnswerSelected2 for the image fragment and onAnswer for the yes/no
 * fragment. Each callback builds an MPUserAnswerData record, cancels the question timer, updates
 * both running scores and posts a delayed showQuestion, so questions follow one another through
 * questionIndex.
 */
public class MPGamePlayActivity extends FragmentActivity
        implements QuestionFragment.AnswerListener,
        YesNoQuestionFragment.OnAnswerListener,
        ImageQuestionFragment.ImageQuestionListener {

    PreferenceHelper prefs;
    /**
     * Restored from the saved state bundle; when true, onCreate leaves at once for the main
     * screen. replaceFragment also sets it after adding the first fragment, and
     * onSaveInstanceState stores it, so an activity rebuilt after its first question was shown is
     * closed rather than resumed.
     */
    boolean recreated;
    /**
     * Set in onStop and consumed in onResume, where it makes the interrupted question count as
     * unanswered before the round moves on.
     */
    boolean wasStopped;
    /**
     * True between an answer and the delayed call that shows the next question.
     */
    boolean answerPending;
    /**
     * Zero-based position of the current question within the round. It grows by one after each
     * answer, timeout or skip, indexes opResults to reveal the opponent's matching score, and ends
     * the round in showQuestion once it reaches totalQuestions. A resumed round starts it one past
     * the stored question.
     */
    int questionIndex;
    /**
     * One-based number handed to the fragments for display; showQuestion increments it before each
     * question, so it equals questionIndex + 1 while a question is shown.
     */
    int questionNumber;
    QuestionData currentQuestion;
    boolean backPressed;
    Gson gson;
    int totalQuestions;
    int correctCount;
    int lives;
    int userStage;
    /**
     * Milliseconds left on the question timer, refreshed on every 100 ms tick and copied into each
     * answer record, where it sets the speed part of the score.
     */
    long timeLeftMillis;
    /**
     * True while the pre-game countdown is ticking; onStop finishes the activity if it is stopped
     * in that window.
     */
    boolean preGameCountingDown;
    /**
     * 0 for the plain fragment, 1 for the image fragment, 2 for yes/no, -1 before any question.
     * replaceFragment compares it with lastFragmentType and only swaps fragments when the kind
     * changes between questions.
     */
    int fragmentType = -1;
    int lastFragmentType = -1;
    RecyclerView statusRecyclerView;
    /**
     * Stored rounds parsed from the "mp_paused_games" preference; null until restorePausedGame
     * reads them or savePausedGame creates a new list.
     */
    ArrayList<GamePausedData> pausedGames = null;
    GamePausedData currentPausedGame = null;
    int timeLimitSeconds;
    /**
     * Next list position used once two or more wrong answers in a row have been given; it starts
     * at 0 and is not reset during the round.
     */
    int nextQuestionIndex = 0;
    boolean isRandomGame;
    boolean isFriendGame;
    TextView userNameTv;
    TextView opNameTv;
    TextView userScoreText;
    TextView opScoreText;
    TextView roundText;
    ImageButton backButton;
    TextView countdownText;
    LinearLayout levelStartCountdown;
    ConstraintLayout levelLo;
    ImageView loader;
    LinearLayout levelCountdown;
    ImageView globe;
    ImageView searchRotate;
    ImageView centerCircle;
    TextView searchingText;
    ShapeRipple ripple;
    ImageView userFoundImage;
    ImageView userFoundImageSmall;
    FrameLayout userFoundImageSmallLo;
    ImageView opFoundImageSmall;
    FrameLayout opFoundImageSmallLo;
    ImageView vsImage;
    TextView userName;
    TextView opUserName;
    Button cancelButton;
    ImageView opFoundImage;
    Group searchLayoutGroup;
    Button startGame;
    ImageView opUserImage;
    ImageView userImageSmall;
    /**
     * Final on-screen positions captured after the first layout pass; animateInitialScreen slides
     * the avatars and the versus image back to these values from off-screen.
     */
    float userImageStartX;
    float opImageStartX;
    float vsImageStartY;
    int screenWidth;
    TextView timerText;
    ImageView backgroundShape;

    QuestionFragment questionFragment;
    YesNoQuestionFragment yesNoQuestionFragment;
    ImageQuestionFragment imageQuestionFragment;

    /**
     * Opponent details taken from the intent for friend games, or from the search response for
     * random games; createNewGame and startRoundEndActivity read them at the end of the round.
     */
    String opImageUrl;
    String opDisplayName;
    String opCountry;
    String userDisplayName;

    // Opponent's answers for the current round, revealed question by question
    ArrayList<MPUserAnswerData> opResults;

    private FirebaseAnalytics mFirebaseAnalytics;

    ImageView userFlag;
    ImageView opFlag;

    Opponent opponent = null;

    int gameType;
    /**
     * Opponent user id: -1 when a friend game intent carries none, and for random games assigned
     * from the search result only after the avatar animation ends.
     */
    int opId;

    /**
     * Cleared by onBackPressed; showQuestion does nothing while it is false, which stops any
     * delayed next-question callback still queued.
     */
    boolean canAnswer = true;
    /**
     * Read by the search response handler after its 3-second delay, so a cancelled search does not
     * fill in the screen of a finishing activity.
     */
    boolean searchCancelled = false;
    /**
     * Per-question timer, recreated for each question by startTimer; timer2 holds the pre-game
     * countdown.
     */
    CountDownTimer timer;
    /**
     * True only after findGameById has found a stored game; savePausedGame requires it, so new
     * random or friend games are not saved mid-round.
     */
    boolean gameLoaded = false;
    FragmentManager fragmentManager;
    RoundStatusAdapter adapter;
    RecyclerView.LayoutManager layoutManager;
    GameData currentGame = null;
    /**
     * Chooses the question source in getQuestions: ApplicationData.orderedCategoryQuestions when
     * both players report the same trimmed country, otherwise ApplicationData.levelQuestions.
     */
    boolean sameCountry;
    /**
     * Running totals shown in the header; userScore adds each correct answer's score, opScore adds
     * the opponent's stored score for the same question index.
     */
    int opScore;
    int userScore;
    CountDownTimer timer2;
    GamePopupView overlayView;
    /**
     * Reset to 0 by a correct answer and incremented by a wrong one; a timeout leaves it
     * unchanged. Once above 1 it switches getQuestion to sequential picking.
     */
    int consecutiveWrongAnswers = 0;

    /**
     * Stops the round on back navigation: no further questions are shown, both timers are
     * cancelled and progress is stored before the activity finishes with a slide transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        backPressed = true;
        canAnswer = false;

        try {
            if (timer2 != null) {
                timer2.cancel();
            }
        }catch (Exception ignore) {

        }

        // Cancelling the question timer before savePausedGame keeps its onFinish from also
        // recording the current question and advancing the index after the round has been stored.
        try {
            if (timer != null) {
                timer.cancel();
            }
        }catch (Exception e2){

        }

        // Stores the round only for stored games with a question on screen; see savePausedGame.
        savePausedGame();

        finish();
        overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( savedInstanceState != null ) {
            recreated = savedInstanceState.getBoolean("isRecreated");
        }

        isRandomGame = getIntent().getBooleanExtra("isNewRandomGame", false);
        isFriendGame = getIntent().getBooleanExtra("isNewFriendGame", false);
        gameType = getIntent().getIntExtra("gameType", 0);

        if (isFriendGame) {
            // Names are cut with Utils.shortenName at a limit of 13, as are the other user and
            // opponent names on this screen.
            opDisplayName = Utils.shortenName(getIntent().getStringExtra("opName"), 13);
            opId = getIntent().getIntExtra("opId", -1);
            opImageUrl = getIntent().getStringExtra("opImageUrl");
            opCountry = getIntent().getStringExtra("opCountry");
        }

        // With no level questions and no paused game there is nothing to play, and a rebuilt
        // activity cannot resume its round, so both cases clear the stack back to MainSlidingTabs.
        // In that branch no layout, preferences or views are set up.
        if ((( ApplicationData.levelQuestions == null ) && ( !ApplicationData.isPaused)) || ( recreated )) {
            Intent intent = new Intent(this, MainSlidingTabs.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        }else {

            boolean loadLocalGameData = false;

            prefs = new PreferenceHelper(this);

            Utils.applyLanguage(this, prefs);

            setContentView(R.layout.activity_mpgame_play);

            // Each round starts with empty shared lists; restorePausedGame may later replace
            // mpAnswerBuffer with the stored answers of a resumed round.
            ApplicationData.usedQuestions = new ArrayList<>();
            ApplicationData.mpAnswerBuffer = new ArrayList<>();

            gson = new Gson();

            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#42b5a4"));

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // Intent values default to 3 lives and 5 questions per round.
            lives = getIntent().getIntExtra("lives", 3);
            totalQuestions = getIntent().getIntExtra("questions", 5);

            findGameElements();

            if (backButton != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }

            userDisplayName = Utils.shortenName(prefs.getString("user_name"), 13);

            timeLimitSeconds = 10;
            timerText.setText("10");

            fragmentManager =  getFragmentManager();

            // Ten seconds gives 10000 ms until the first timer tick overwrites it.
            timeLeftMillis = timeLimitSeconds * 1000L;

            userStage = prefs.getInt("user_stage");

            // Cleared here so that only the lookup below, findGameById or startFriendSearch,
            // decides which game the round-status list shows; for random games it stays null.
            ApplicationData.lastGame = null;

            // New games show a "NEXT" badge in place of an opponent score because the opponent has
            // not played this round yet.
            if ( (isRandomGame) || (isFriendGame) ) {
                opScoreText.setBackground(getResources().getDrawable(R.drawable.next_bg));
                opScoreText.setTextColor(getResources().getColor(R.color.h2h_green_bg));
                opScoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                opScoreText.setGravity(Gravity.CENTER);
                ((ViewGroup.MarginLayoutParams)opScoreText.getLayoutParams()).topMargin = 0;
                opScoreText.setText("NEXT");
            }

            // Exactly one start path runs: a random search, a friend game that may reuse an active
            // game, or a stored game looked up by the intent's "game_id".
            if (isRandomGame) {
                startRandomOpponentSearch();
            }else if (isFriendGame) {
                startFriendSearch();
            }else {
                findGameById(-1);
                loadLocalGameData = true;
            }

            // Built after the lookups because they assign ApplicationData.lastGame; a null
            // adapter, from a recorded construction error, leaves the status list without an
            // adapter.
            adapter = loadRoundStatusAdapter();

            if (adapter != null) {
                statusRecyclerView = findViewById(R.id.gameStatusRecyclerView);
                statusRecyclerView.setAdapter(adapter);
                layoutManager = new LinearLayoutManager(this);
                statusRecyclerView.setLayoutManager(layoutManager);
                statusRecyclerView.scrollToPosition(statusRecyclerView.getAdapter().getItemCount() - 1);
            }

            // Friend games and stored games play the entrance animation once the layout is
            // measured; random games get their own animation when the search response arrives.
            if ( (isFriendGame) || (loadLocalGameData) ) {

                statusRecyclerView.setAlpha(0f);
                startGame.setAlpha(0f);

                String country = prefs.getString("user_country");

                // Countries are compared after trimming; if either is null, sameCountry stays
                // false and the level questions are used.
                if ((opCountry != null) && (country != null)) {
                    if (opCountry.trim().equals(country.trim())) {
                        sameCountry = true;
                    }
                }

                Utils.loadIconResource(userFlag, country, this);
                Utils.loadIconResource(opFlag, opCountry, this);

                // Positions are known only after layout, so the listener captures the final
                // coordinates, removes itself so it runs once, parks the user avatar left of the
                // screen, the opponent avatar at the right edge (screenWidth) and the versus image
                // above the top, then calls animateInitialScreen to bring them back.
                userFoundImageSmallLo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        userImageStartX = userFoundImageSmallLo.getX();
                        opImageStartX = opFoundImageSmallLo.getX();
                        vsImageStartY = vsImage.getY();

                        removeLayoutListener(userFoundImageSmallLo, this);

                        userFoundImageSmallLo.setX(-userFoundImageSmallLo.getWidth());
                        vsImage.setY(-vsImage.getHeight());

                        Resources r = getResources();
                        DisplayMetrics metrics = r.getDisplayMetrics();
                        screenWidth = metrics.widthPixels;

                        opFoundImageSmallLo.setX(screenWidth);
                        userName.setAlpha(0f);
                        opUserName.setAlpha(0f);

                        animateInitialScreen(isFriendGame);
                    }
                });
            }
        }
    }


    /**
     * Shows round 1 with a cancel button, spins the search ring and starts the opponent request;
     * 2160 degrees over 10000 ms is six full turns at constant speed.
     */
    private void startRandomOpponentSearch() {

        roundText.setText(formatString(getString(R.string.round_with_space), "1"));

        centerCircle.setVisibility(View.INVISIBLE);

        startGame.setVisibility(View.INVISIBLE);

        cancelButton.setVisibility(View.VISIBLE);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing here does not stop the queued request, so this flag is what keeps its
                // delayed handler from filling in the screen.
                searchCancelled = true;
                finish();
            }
        });

        Animation animation = new RotateAnimation(0f, 2160f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);

        animation.setDuration(10000);
        animation.setInterpolator(new LinearInterpolator());

        searchRotate.startAnimation(animation);

        createRetroFitService();
    }

    /**
     * Prepares the versus screen for a friend game with no active game yet: small avatars and
     * names are filled in, the versus image fades in over 350 ms and the start button begins the
     * loader and countdown.
     */
    private void startLevelStageFound() {
        userFoundImage.setVisibility(View.VISIBLE);
        opFoundImage.setVisibility(View.VISIBLE);

        userFoundImage.setVisibility(View.INVISIBLE);
        opFoundImage.setVisibility(View.INVISIBLE);

        userFoundImageSmallLo.setVisibility(View.VISIBLE);
        opFoundImageSmallLo.setVisibility(View.VISIBLE);

        loadImageInto(opFoundImageSmall, opImageUrl);
        loadUserImageInto(userFoundImageSmall);

        loadImageInto(opUserImage, opImageUrl);
        loadUserImageInto(userImageSmall);

        userName.setText(userDisplayName);
        opUserName.setText(opDisplayName);

        userName.setVisibility(View.VISIBLE);
        opUserName.setVisibility(View.VISIBLE);

        vsImage.setVisibility(View.VISIBLE);

        ObjectAnimator vsImageAlpaha = ObjectAnimator.ofFloat(vsImage, "alpha", 0f, 1f);
        vsImageAlpaha.setDuration(350);
        vsImageAlpaha.start();

        startGame.setVisibility(View.VISIBLE);
        startGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disabled on the first tap so repeated taps cannot start a second countdown
                // timer.
                startGame.setEnabled(false);

                startGame.setVisibility(View.INVISIBLE);
                loader.setVisibility(View.VISIBLE);
                countdownText.setVisibility(View.VISIBLE);

                animateLoader();

                preGameCountdown();
            }
        });
    }

    /**
     * Finds a stored game in ApplicationData.getGames by id, taking the first match; -1 means read
     * "game_id" from the intent, defaulting to 0. On a match the game gets server status 4,
     * becomes lastGame, and the versus screen, opponent results and any stored progress are set
     * up. With no match the method returns and gameLoaded stays false.
     */
    private void findGameById(int gameId) {

        if (gameId == -1) {
            gameId = getIntent().getIntExtra("game_id", 0);
        }

        currentGame = null;
        for (GameData gData : ApplicationData.getGames() ) {
            if (gData.getGameId() == gameId) {

                currentGame = gData;
                currentGame.serverStatus = 4;
                ApplicationData.lastGame = currentGame;
                break;
            }
        }

        if (currentGame != null) {

            gameLoaded = true;

            roundText.setText(formatString(getString(R.string.round_with_space), String.valueOf(currentGame.getRoundNumber())));
            searchLayoutGroup.setVisibility(View.INVISIBLE);

            currentGame.setOpDisplayName(Utils.shortenName(currentGame.getOpDisplayName(), 13));
            opNameTv.setText(Utils.shortenName(currentGame.getOpDisplayName(), 13));
            userNameTv.setText(userDisplayName);

            userName.setText(userDisplayName);
            opUserName.setText(currentGame.getOpDisplayName());
            opCountry = currentGame.getOpCountryName();

            userName.setVisibility(View.VISIBLE);
            opUserName.setVisibility(View.VISIBLE);

            // Opponent answers are parsed only when the current round holds a non-empty raw
            // result; the "NEXT" badge is shown when that result is null or no current round is
            // found. An empty string leaves opResults null and the score badge as it was.
            if ( currentGame.getGameRoundDataList() != null ) {

                GameRoundData roundData = GameRoundFinder.findCurrentRound(currentGame);

                if ((roundData != null) && ((roundData.getOpRawResult() != null) && (!roundData.getOpRawResult().isEmpty()))) {
                    Type type = new TypeToken<List<MPUserAnswerData>>() {
                    }.getType();

                    opResults = (ArrayList<MPUserAnswerData>) gson.fromJson(roundData.getOpRawResult(), type);
                }

                if (roundData != null) {
                    if (roundData.getOpRawResult() == null) {
                        opScoreText.setBackground(getResources().getDrawable(R.drawable.next_bg));
                        opScoreText.setTextColor(getResources().getColor(R.color.h2h_green_bg));
                        opScoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                        opScoreText.setGravity(Gravity.CENTER);
                        ((ViewGroup.MarginLayoutParams)opScoreText.getLayoutParams()).topMargin = 0;
                        opScoreText.setText("NEXT");
                    }
                }else {
                    opScoreText.setBackground(getResources().getDrawable(R.drawable.next_bg));
                    opScoreText.setTextColor(getResources().getColor(R.color.h2h_green_bg));
                    opScoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    opScoreText.setGravity(Gravity.CENTER);
                    ((ViewGroup.MarginLayoutParams)opScoreText.getLayoutParams()).topMargin = 0;
                    opScoreText.setText("NEXT");
                }
            }

            // Runs after opResults is parsed, because restoring a paused round sums the opponent's
            // scores for the questions already passed.
            restorePausedGame();
            startGameWithOpponent(currentGame);
        }
    }

    /**
     * Looks for a stored entry with the same game id and round number. On a match the stored
     * answer list becomes the shared buffer, both indexes start one past the stored question and
     * both scores are rebuilt. Example: leaving on questionIndex 2 stores 2, so play resumes at
     * index 3 and opScore is opResults[0] + [1] + [2], bounded by the list size.
     */
    private void restorePausedGame() {

        if (currentGame != null) {

            String pausedGamesJson = prefs.getString("mp_paused_games");

            if (!pausedGamesJson.isEmpty()) {

                Type type = new TypeToken<ArrayList<GamePausedData>>() {
                }.getType();

                pausedGames = (ArrayList<GamePausedData>) gson.fromJson(pausedGamesJson, type);

                if (pausedGames != null) {

                    for (int i = 0; i < pausedGames.size(); i++) {
                        if ((pausedGames.get(i).getGameID() == currentGame.getGameId()) &&
                                (pausedGames.get(i).getRoundNumber() == currentGame.getRoundNumber())) {
                            currentPausedGame = pausedGames.get(i);
                            break;
                        }
                    }

                    if (currentPausedGame != null) {

                        ApplicationData.mpAnswerBuffer = currentPausedGame.getUserAnswersList();

                        // The stored question was already written to the buffer as unanswered by
                        // savePausedGame, so it is skipped rather than asked again.
                        questionIndex = currentPausedGame.getQuestionNumber() + 1;
                        questionNumber = questionIndex;
                        userScore = currentPausedGame.getUserScore();

                        if ((opResults != null) && (opResults.size() > 0)) {
                            for (int i = 0; i < questionIndex; i++) {
                                if (opResults.size() > i) {
                                    opScore += opResults.get(i).getScore();
                                }
                            }

                            opScoreText.setText("" + opScore);
                        }

                        userScoreText.setText("" + userScore);
                        startGame.setText(getResources().getString(R.string.continue_match));
                    }
                }
            }
        }
    }

    /**
     * Reuses the first active game whose player2 matches opId by reloading it through
     * findGameById; otherwise it shows a fresh versus screen for round 1.
     */
    private void startFriendSearch() {

        if (ApplicationData.getGames() != null) {
            for (GameData gData : ApplicationData.getGames()) {
                if ((gData.getPlayer2() == opId) && (gData.isActive())) {
                    currentGame = gData;
                    ApplicationData.lastGame = gData;
                    break;
                }
            }
        }

        if (currentGame != null) {

            findGameById(currentGame.getGameId());
        }else  {

            searchLayoutGroup.setVisibility(View.INVISIBLE);
            userNameTv.setText(userDisplayName);
            opNameTv.setText(opDisplayName);
            statusRecyclerView.setVisibility(View.VISIBLE);
            roundText.setText(formatString(Utils.getStringForLocale(Locale.getDefault(), R.string.round, this), "1"));

            startLevelStageFound();
        }
    }

    // New games skip the first four questions; after repeated wrong answers the questions are taken in order from the start
    private QuestionData getQuestion(int index) {

        // For new games the index is shifted by four, so questionIndex 2 reads list item 6. Once
        // consecutiveWrongAnswers exceeds 1, positions come from nextQuestionIndex instead, giving
        // items 0, 1, 2 and on. The returned object is a Gson copy, so shuffling its answers
        // leaves the shared list entry untouched.
        if ( isFriendGame || isRandomGame ) {

            if (consecutiveWrongAnswers > 1) {
                index = nextQuestionIndex;
                nextQuestionIndex++;
            }else {
                index += 4;
            }

            if (isRandomGame) {
                QuestionData data = gson.fromJson(gson.toJson(getQuestions().get(index)),
                        QuestionData.class);

                return data;
            }else {
                QuestionData data = gson.fromJson(gson.toJson(getQuestions().get(index)),
                        QuestionData.class);

                return data;
            }
        }else {
            // For stored games, a current round with its own question list is read at
            // questionIndex with no shift and that entry is marked used; otherwise the same
            // shifted or sequential rule as for new games applies to getQuestions(), marking that
            // entry used.
            if (currentGame.getGameRoundDataList() != null) {
                if ( GameRoundFinder.findCurrentRound(currentGame) != null ) {

                    if ( GameRoundFinder.findCurrentRound(currentGame).getQuestionsList() != null ) {

                        GameRoundFinder.findCurrentRound(currentGame).getQuestionsList().get(index).setIsUsed(true);

                        QuestionData data = gson.fromJson(gson.toJson(GameRoundFinder.findCurrentRound(currentGame).getQuestionsList().get(index)),
                                QuestionData.class);

                        return data;
                    }else {

                        if (consecutiveWrongAnswers > 1) {
                            index = nextQuestionIndex;
                            nextQuestionIndex++;
                        }else {
                            index += 4;
                        }
                        getQuestions().get(index).setIsUsed(true);

                        QuestionData data = gson.fromJson(gson.toJson(getQuestions().get(index)),
                                QuestionData.class);

                        return data;
                    }
                }else {

                    if (consecutiveWrongAnswers > 1) {
                        index = nextQuestionIndex;
                        nextQuestionIndex++;
                    }else {
                        index += 4;
                    }
                    getQuestions().get(index).setIsUsed(true);

                    QuestionData data = gson.fromJson(gson.toJson(getQuestions().get(index)),
                            QuestionData.class);

                    return data;
                }
            }else {

                if (consecutiveWrongAnswers > 1) {
                    index = nextQuestionIndex;
                    nextQuestionIndex++;
                }else {
                    index += 4;
                }

                getQuestions().get(index).setIsUsed(true);

                QuestionData data = gson.fromJson(gson.toJson(getQuestions().get(index)),
                        QuestionData.class);

                return data;
            }
        }
    }

    /**
     * getQuestion, isCorrect and onAnswer all index this list, so sameCountry must not change
     * mid-round or they would read from different lists.
     */
    private List<QuestionData> getQuestions() {

        if (sameCountry) {
            return ApplicationData.orderedCategoryQuestions;
        }else {
            return ApplicationData.levelQuestions;
        }
    }

    /**
     * Joins a label and a number in a language-specific order and sets the number in the bold
     * font. With label "X" and number "2", "es" gives "X (2)", "de" gives "2. X", "jp" gives "2X"
     * and any other language "X 2".
     */
    private SpannableString formatString(String string, String level) {

        String outputString = "";

        String localeLang = prefs.getString("lang");

        if (localeLang.equals("es")) {
            outputString = string + " (" + level + ")";
        }else if (localeLang.equals("de")) {
            outputString = level + ". " + string;
        } else if (localeLang.equals("jp")) {
            outputString = level + string;
        } else {

            outputString = string +  " " + level;
        }

        SpannableString spannableString = new SpannableString(outputString);
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/SourceSansPro-Bold.ttf"));

        // When the number is not at the start, the span begins one character before it, taking in
        // the space or bracket: in "X 2" the number is at 2, so characters 1 to 3 are bold.
        // indexOf finds the first match, so a label holding the same digits moves the span start
        // earlier. RelativeSizeSpan(1f) keeps the size unchanged.
        if (outputString.indexOf(level) > 0) {

            spannableString.setSpan(typefaceSpan, outputString.indexOf(level) - 1,
                    (outputString.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(1f), outputString.indexOf(level) - 1,
                    (outputString.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else {

            spannableString.setSpan(typefaceSpan, outputString.indexOf(level),
                    (outputString.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(1f), outputString.indexOf(level),
                    (outputString.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    /**
     * Shows the question at questionIndex or ends the round. A question is fetched, marked used
     * and logged in ApplicationData.usedQuestions, its fragment kind resolved, its answers
     * shuffled except for types 9 and 10, loaded into the matching fragment and timed. Any
     * exception is recorded to Crashlytics and the round stops advancing.
     */
    private void showQuestion() {

        try {
            if (canAnswer) {
                if (questionIndex < totalQuestions) {

                    currentQuestion = getQuestion(questionIndex);

                    currentQuestion.setIsUsed(true);
                    ApplicationData.usedQuestions.add(currentQuestion);

                    questionNumber++;

                    // Saved before findFragmentInstance changes fragmentType, so replaceFragment
                    // can tell whether the kind differs from the previous question.
                    lastFragmentType = fragmentType;

                    findFragmentInstance(currentQuestion.getQuestionType());

                    // Yes/no types get correct slot 1 without shuffling; their result comes from
                    // the fragment's own boolean in onAnswer.
                    if ((currentQuestion.getQuestionType() == 9)
                            || (currentQuestion.getQuestionType() == 10)) {
                        currentQuestion.setCorrect(1);
                    } else {

                        randomizeQuestionChoices();
                    }

                    // The first question of a kind creates the fragment from that question's data;
                    // later questions of the kind reuse the instance and load the new question
                    // into it after any swap.
                    if (currentQuestion.getQuestionType() == 1) {

                        if (questionFragment == null) {

                            questionFragment = QuestionFragment.newInstance(currentQuestion.getQuestion(),
                                    currentQuestion.getAnswer1(),
                                    currentQuestion.getAnswer2(),
                                    currentQuestion.getAnswer3(),
                                    currentQuestion.getAnswer4(),
                                    currentQuestion.getAskedCount(),
                                    currentQuestion.getId(), 1,
                                    questionNumber,
                                    "",
                                    "");
                            replaceFragment();
                        } else {

                            replaceFragment();

                            questionFragment.showQuestion(currentQuestion, questionNumber);
                        }
                    } else if (currentQuestion.getQuestionType() == 3 ||
                            currentQuestion.getQuestionType() == 2 ||
                            currentQuestion.getQuestionType() == 7 ||
                            currentQuestion.getQuestionType() == 4 ||
                            currentQuestion.getQuestionType() == 5 ||
                            currentQuestion.getQuestionType() == 6) {

                        if (imageQuestionFragment == null) {
                            imageQuestionFragment = ImageQuestionFragment.newInstance(currentQuestion.getQuestion(),
                                    currentQuestion.getAnswer1(),
                                    currentQuestion.getAnswer2(),
                                    currentQuestion.getAnswer3(),
                                    currentQuestion.getAnswer4(),
                                    currentQuestion.getImage(),
                                    currentQuestion.getQuestionType(),
                                    currentQuestion.getAskedCount(),
                                    currentQuestion.getId(),
                                    1,
                                    questionNumber
                            );
                            replaceFragment();
                        } else {

                            replaceFragment();

                            imageQuestionFragment.showQuestion(currentQuestion, questionNumber);
                        }
                    } else if ((currentQuestion.getQuestionType() == 9) || (currentQuestion.getQuestionType() == 10)) {

                        if (yesNoQuestionFragment == null) {

                            yesNoQuestionFragment = YesNoQuestionFragment.newInstance(currentQuestion.getQuestion(),
                                    currentQuestion.getAnswer1(),
                                    currentQuestion.getAnswer2(),
                                    currentQuestion.getAnswer3(),
                                    currentQuestion.getAnswer4(),
                                    currentQuestion.getAskedCount(),
                                    currentQuestion.getId(),
                                    currentQuestion.getQuestionType(),
                                    1,
                                    questionNumber
                            );

                            replaceFragment();
                        } else {

                            replaceFragment();

                            yesNoQuestionFragment.loadQuestion(currentQuestion, questionNumber);
                        }
                    }

                    // A new timer per question; its onFinish records a timeout and advances.
                    startTimer();
                } else {

                    // Reached when questionIndex equals totalQuestions: the timer is stopped so no
                    // extra timeout is recorded, then the round is scored.
                    if (timer != null) {
                        timer.cancel();
                    }

                    setUserResult();
                }
            }
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Finishes the round: the buffer's scores are summed and rounded, e.g. 274 + 0 + 301 gives
     * 575. The order matters: updateGameWithUserData changes a stored game, createNewGame replaces
     * currentGame for new games so updateScore sends its temporary id, and only then is this
     * round's stored entry removed and the next screen chosen.
     */
    private void setUserResult() {

        float userScoreSum = 0;

        for (MPUserAnswerData data : ApplicationData.mpAnswerBuffer) {
            userScoreSum += data.getScore();
        }

        int roundedUserScore = Math.round(userScoreSum);

        updateGameWithUserData(roundedUserScore);

        createNewGame(roundedUserScore);

        updateScore(roundedUserScore);

        // Only the entry matched by restorePausedGame is removed; an emptied list is saved as an
        // empty string, which restorePausedGame treats as nothing stored.
        if (pausedGames != null) {
            if (pausedGames.size() > 0) {
                if (currentPausedGame != null) {
                    pausedGames.remove(currentPausedGame);
                    if ( pausedGames.size() > 0 ) {
                        prefs.putString("mp_paused_games", gson.toJson(pausedGames));
                    }else {
                        prefs.putString("mp_paused_games", "");
                    }
                }
            }
        }

        // A game ends when either side has two round wins; both branches send the "new_game"
        // broadcast.
        if ((currentGame != null) &&
                ((currentGame.getUserRoundWins() == 2) || (currentGame.getOpRoundWins() == 2)) ) {
            startGameWinnerActivity();
            sendBroadcast(new Intent("new_game"));
        }else {
            sendBroadcast(new Intent("new_game"));
            startRoundEndActivity(roundedUserScore);
        }
    }

    /**
     * Starts UpdateMpRoundResultService with the game id, which is negative and temporary for new
     * games, the opponent id, score and round. A fresh random UUID becomes the game's create GUID
     * and is sent as "uid", and the server status is set to 2. "isNewRound" is true when, after
     * the update, the game is active and waiting for the opponent. Errors starting the service are
     * recorded, not thrown.
     */
    private void updateScore(int sum) {

        Intent intent = new Intent(this, UpdateMpRoundResultService.class);
        intent.putExtra("tempID", currentGame.getGameId());
        intent.putExtra("opId", opId);

        if ((isRandomGame) || (isFriendGame)) {
            intent.putExtra("isNewRandomGame", true);
            intent.putExtra("gameType", gameType);
        }

        String uuid = UUID.randomUUID().toString();

        currentGame.setCreateGUID(uuid);
        currentGame.setServerStatus(2);

        intent.putExtra("uid", currentGame.getCreateGUID());
        intent.putExtra("score", sum);

        if (currentGame != null) {
            intent.putExtra("round", currentGame.getRoundNumber());
            intent.putExtra("isNewRound", ((!currentGame.isMyTurn()) && (currentGame.isActive())));
        }else {
            intent.putExtra("isNewRound", true);
        }

        try {
            intent.putExtra("isNewGame", true);
            startService(intent);
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Marks the game inactive; with two user round wins it sets the winner flag, counts a
     * multiplayer win and opens the winner screen, otherwise the lost screen, sliding up over this
     * one.
     */
    private void startGameWinnerActivity() {

        Intent goToNextActivity = null;

        if (currentGame != null) {
            currentGame.setActive(false);
            if (currentGame.getUserRoundWins() == 2) {
                currentGame.setWinner(true);
                ApplicationData.incrementMpWins();
                goToNextActivity = new Intent(MPGamePlayActivity.this, MPGameWinner.class);
            }else {
                currentGame.setWinner(false);
                goToNextActivity = new Intent(MPGamePlayActivity.this, MPGameLost.class);
            }
        }

        ApplicationData.lastGame = currentGame;
        startActivity(goToNextActivity);
        overridePendingTransition(R.anim.bottom_up, R.anim.stay);
        finish();
    }

    /**
     * Random games pass the opponent data held in fields plus myTurn false; other games read image
     * and name from currentGame, which for friend games is the GameData just built by
     * createNewGame from those same fields.
     */
    private void startRoundEndActivity(int sum) {

        Intent fin = new Intent(MPGamePlayActivity.this, MPRoundEndActivity.class);
        fin.putExtra("score", sum);

        if (isRandomGame) {
            fin.putExtra("opImageUrl", opImageUrl);
            fin.putExtra("opDisplayName", opDisplayName);
            fin.putExtra("opCountryName", opCountry);
            fin.putExtra("isNewRandomGame", isRandomGame);
            fin.putExtra("myTurn", false);
        }else {
            fin.putExtra("opImageUrl", currentGame.getOpImageUrl());
            fin.putExtra("opDisplayName", currentGame.getOpDisplayName());
            fin.putExtra("opCountryName", opCountry);
            fin.putExtra("isNewRandomGame", isRandomGame);
        }

        startActivity(fin);
        overridePendingTransition(R.anim.bottom_up, R.anim.stay);
        finish();
    }

    /**
     * Applies the user's round to a stored game in one of two ways. If the opponent already played
     * this round, the round is closed and the higher score gains a round win, with none on a tie;
     * e.g. 720 against 650 adds one user win. Unless someone now has two wins, the round number
     * advances and it becomes the user's turn. If the opponent has not played, the game waits for
     * them and a new round entry holding the user's score and answers is appended.
     */
    private void updateGameWithUserData(int score) {

        if ((currentGame != null) && (currentGame.getGameRoundDataList() != null)) {

            GameRoundData roundData = GameRoundFinder.findCurrentRound(currentGame);

            if ((roundData != null) && ((roundData.getOpRawResult() != null) && (!roundData.getOpRawResult().isEmpty()))) {

                roundData.setActive(false);
                roundData.setUserScore(score);
                roundData.setUserRawResult(gson.toJson(ApplicationData.mpAnswerBuffer));

                if (score > roundData.getOpScore()) {
                    currentGame.setUserRoundWins(currentGame.getUserRoundWins() + 1);
                } else if (score < roundData.getOpScore()) {
                    currentGame.setOpRoundWins(currentGame.getOpRoundWins() + 1);
                }

                // At two wins the round number stays as it is, and setUserResult opens the winner
                // or lost screen.
                if ((currentGame.getUserRoundWins() < 2) && (currentGame.getOpRoundWins() < 2)) {

                    currentGame.setRoundNumber(currentGame.getRoundNumber() + 1);
                    currentGame.setMyTurn(true);
                    currentGame.setActive(true);
                    currentGame.setAddNewRound(true);
                    currentGame.setCreateNewRound(true);
                }

                // The update date is set 1 ms past the newest server update date in the list.
                currentGame.setUpdateDate(new Date(ApplicationData.latestGameUpdate + 1L));

            } else {
                currentGame.setActive(true);
                currentGame.setMyTurn(false);
                currentGame.setAddNewRound(false);
                currentGame.setCreateNewRound(false);

                // Added to the list before its fields are set; the list holds this same object, so
                // the setters below still reach the game's round list.
                GameRoundData newGameRoundData = new GameRoundData();

                if (currentGame.getGameRoundDataList() != null) {
                    currentGame.getGameRoundDataList().add(newGameRoundData);
                }

                newGameRoundData.setUserScore(score);
                newGameRoundData.setActive(true);
                newGameRoundData.setRoundId(currentGame.getRoundNumber());
                newGameRoundData.setRoundNumber(currentGame.getRoundNumber());
                newGameRoundData.setUserRawResult(gson.toJson(ApplicationData.mpAnswerBuffer));
                newGameRoundData.setResponse(false);
            }
        }
    }

    /**
     * Only random and friend games get a local GameData, built as round 1 with the user's score
     * and answers and the opponent taken from the fields, then added and selected through
     * ApplicationData.addGameAndSelect. Its update date follows the same latestGameUpdate + 1 ms
     * rule as stored games.
     */
    private void createNewGame(int score) {

        if ((isRandomGame) || (isFriendGame)) {

            currentGame = new GameData();
            currentGame.setActive(true);
            currentGame.setMyTurn(false);
            currentGame.setOpDisplayName(opDisplayName);
            currentGame.setOpImageUrl(opImageUrl);
            currentGame.setRoundNumber(1);
            currentGame.setOpCountryName(opCountry);
            currentGame.setUpdateDate(new Date(ApplicationData.latestGameUpdate + 1L));
            currentGame.setOpID(opId);
            currentGame.setGameType(gameType);

            GameRoundData newGameRoundData = new GameRoundData();
            newGameRoundData.setUserScore(score);
            newGameRoundData.setActive(true);
            newGameRoundData.setRoundNumber(1);
            newGameRoundData.setUserRawResult(gson.toJson(ApplicationData.mpAnswerBuffer));
            newGameRoundData.setResponse(false);

            // Temporary negative id, sent to the service as "tempID"
            int randomId = new Random().nextInt(Integer.MAX_VALUE) + 1;
            // nextInt(Integer.MAX_VALUE) gives 0 to MAX_VALUE - 1, so after adding 1 and negating
            // the id lies between -Integer.MAX_VALUE and -1 and is never zero or positive.
            currentGame.setGameId(-randomId);

            currentGame.setGameRoundDataList(new ArrayList<>());
            currentGame.getGameRoundDataList().add(newGameRoundData);

            ApplicationData.addGameAndSelect(currentGame);
        }
    }

    private void removeLayoutListener(View observedView, ViewTreeObserver.OnGlobalLayoutListener listener) {

        observedView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Starts a 3500 ms countdown 200 ms after the start tap, ticking each second; the text shows
     * whole seconds, so 3500 ms left shows 3, and each tick plays sound 3. On finish the large
     * images are hidden, the avatars move to the header, the overlay fades over 900 ms and the
     * pre-game views are hidden.
     */
    private void preGameCountdown() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                timer2 = new CountDownTimer(3500, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                        preGameCountingDown = true;

                        long seconds = millisUntilFinished / 1000;
                        ApplicationData.playSound(3, MPGamePlayActivity.this);
                        countdownText.setText(seconds + "");
                    }

                    @Override
                    public void onFinish() {

                        preGameCountingDown = false;

                        userImageSmall.setAlpha(0f);
                        opUserImage.setAlpha(0);

                        moveAvatarsToHeader();

                        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(levelStartCountdown, "alpha", 0);
                        alphaAnim.setDuration(900);
                        alphaAnim.setInterpolator(new DecelerateInterpolator());
                        alphaAnim.start();

                        // Animating y to the screen height moves the countdown panel below the
                        // visible area.
                        ObjectAnimator alphaAnim2 = ObjectAnimator.ofFloat(levelCountdown, "y", getResources().getDisplayMetrics().heightPixels);
                        alphaAnim2.setDuration(400);
                        alphaAnim2.setInterpolator(new DecelerateInterpolator());
                        alphaAnim2.start();

                        backgroundShape.setVisibility(View.INVISIBLE);
                        centerCircle.setVisibility(View.INVISIBLE);
                        roundText.setVisibility(View.INVISIBLE);
                        backButton.setVisibility(View.INVISIBLE);
                        vsImage.setVisibility(View.INVISIBLE);
                        userName.setVisibility(View.INVISIBLE);
                        opUserName.setVisibility(View.INVISIBLE);
                        userFoundImage.setVisibility(View.INVISIBLE);
                        opFoundImage.setVisibility(View.INVISIBLE);
                        userFlag.setVisibility(View.INVISIBLE);
                        opFlag.setVisibility(View.INVISIBLE);

                        statusRecyclerView.setVisibility(View.INVISIBLE);
                    }
                };
                timer2.start();
            }
        }, 200);
    }

    // Shrinks the large avatars onto the small ones in the game header, then shows the first question
    private void moveAvatarsToHeader() {

        AnimatorSet animatorSet = new AnimatorSet();

        int[] opLoLocation = new int[2];
        opFoundImageSmallLo.getLocationOnScreen(opLoLocation);

        int[] userLoLocation = new int[2];
        userFoundImageSmallLo.getLocationOnScreen(userLoLocation);

        int[] opImageLocation = new int[2];
        opUserImage.getLocationOnScreen(opImageLocation);

        int[] userImageLocation = new int[2];
        userImageSmall.getLocationOnScreen(userImageLocation);

        // The scale is header image width over animated layout width; scaling about the centre
        // leaves a margin of half the width difference, which the translations account for.
        // Example: a 200-wide layout at (100, 800) and a 60-wide header image at (30, 40) give
        // scale 0.3, margin 70, resultX = -(70 + 100 - 30) = -140 and resultY = 40 - 800 - 70 =
        // -830.
        float opScale = (float) opUserImage.getWidth() / opFoundImageSmallLo.getWidth();
        float userScale = (float) userImageSmall.getWidth() / userFoundImageSmallLo.getWidth();

        float resultX = -((userFoundImageSmallLo.getWidth() - userImageSmall.getWidth()) / 2
                + userLoLocation[0] - userImageLocation[0]);
        float resultY = (float) (userImageLocation[1] - userLoLocation[1])
                - (userFoundImageSmallLo.getWidth() - userImageSmall.getWidth()) / 2;

        ObjectAnimator opObjectAnimatorSizeX = ObjectAnimator.ofFloat(opFoundImageSmallLo, "scaleX", opScale);
        ObjectAnimator opObjectAnimatorSizeY = ObjectAnimator.ofFloat(opFoundImageSmallLo, "scaleY", opScale);

        // The opponent moves by -resultX, mirroring the user's horizontal move, and reuses the
        // user's vertical move.
        ObjectAnimator opObjectAnimatorX = ObjectAnimator.ofFloat(opFoundImageSmallLo, "translationX", 0f, -resultX);
        ObjectAnimator opObjectAnimatorY = ObjectAnimator.ofFloat(opFoundImageSmallLo, "translationY", 0f, resultY);

        animatorSet.playTogether(opObjectAnimatorSizeX, opObjectAnimatorSizeY,
                ObjectAnimator.ofFloat(userFoundImageSmallLo, "scaleX", userScale),
                ObjectAnimator.ofFloat(userFoundImageSmallLo, "scaleY", userScale),
                opObjectAnimatorX,
                ObjectAnimator.ofFloat(userFoundImageSmallLo, "translationX", 0f, resultX),
                ObjectAnimator.ofFloat(userFoundImageSmallLo, "translationY", 0f, resultY),
                opObjectAnimatorY);

        animatorSet.setDuration(750);
        animatorSet.start();

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The animated copies are hidden and the real header images shown in their place
                // before the first question appears.
                userFoundImageSmallLo.setAlpha(0f);
                opFoundImageSmallLo.setAlpha(0f);
                userImageSmall.setAlpha(1f);
                opUserImage.setAlpha(1f);

                levelStartCountdown.setVisibility(View.GONE);

                showQuestion();
            }
        });
    }

    /**
     * Wraps the base context so the saved language applies before any view inflates and ViewPump
     * can apply the Calligraphy fonts.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(updateLocale(base)));
    }

    /**
     * Reads "lang" through a new PreferenceHelper, since this runs from attachBaseContext before
     * onCreate sets prefs, and makes it the default locale. Above API 24 a configured context is
     * returned; otherwise the resources are updated in place and the same context returned.
     */
    private Context updateLocale(Context context) {

        String lang = new PreferenceHelper(context).getString("lang");

        Locale locale = new Locale(lang);

        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return updateAfterLollipop(context, locale);
        }else {
            return upDateLegacy(context, locale);
        }
    }

    @TargetApi(25)
    private Context updateAfterLollipop(Context context, Locale locale) {

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);

        return context.createConfigurationContext(configuration);
    }

    private Context upDateLegacy(Context context, Locale locale) {

        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();

        configuration.locale = locale;
        res.updateConfiguration(configuration, res.getDisplayMetrics());

        return context;
    }

    // Shuffles the four answers; answer 1 is the correct one before shuffling
    private void randomizeQuestionChoices() {
        // Pairs a random remaining answer with a random remaining slot four times, removing both
        // after each placement; when answer 1 is placed, correct becomes slot + 1. Example: answer
        // 1 drawn for slot 2 sets correct to 3, leaving answers [2, 3, 4] and slots [0, 1, 3] for
        // the next draw.
        Random rnd = new Random();

        Integer min = 0;
        Integer max = 4 - 1;
        Integer random = rnd.nextInt(max - min + 1) + min;
        Integer randomPos = rnd.nextInt(max - min + 1) + min;

        ArrayList<Integer> answers = new ArrayList<>();

        answers.add(1);
        answers.add(2);
        answers.add(3);
        answers.add(4);

        ArrayList<Integer> answerPositions = new ArrayList<>();

        answerPositions.add(0);
        answerPositions.add(1);
        answerPositions.add(2);
        answerPositions.add(3);

        String[] updatedAnswers = new String[4];

        int choice = answers.get(random);
        int selectedChoice = answerPositions.get(randomPos);

        for (int i = 1; i <= 4; i++) {

            if (choice == 1) {
                currentQuestion.setCorrect(selectedChoice + 1);
                updatedAnswers[selectedChoice] = currentQuestion.getAnswer1();
            } else if (choice == 2) {
                updatedAnswers[selectedChoice] = currentQuestion.getAnswer2();
            } else if (choice == 3) {
                updatedAnswers[selectedChoice] = currentQuestion.getAnswer3();
            } else if (choice == 4) {
                updatedAnswers[selectedChoice] = currentQuestion.getAnswer4();
            }

            // After the fourth placement both lists hold one entry and the loop ends, so no
            // further draw is made.
            if (i < 4) {
                answers.remove(random.intValue());
                answers.trimToSize();

                answerPositions.remove(randomPos.intValue());
                answerPositions.trimToSize();

                max = answers.size() - 1;
                random = rnd.nextInt(max - min + 1) + min;
                randomPos = rnd.nextInt(max - min + 1) + min;

                selectedChoice = answerPositions.get(randomPos);

                choice = answers.get(random);
            }
        }

        currentQuestion.setAnswer1(updatedAnswers[0]);
        currentQuestion.setAnswer2(updatedAnswers[1]);
        currentQuestion.setAnswer3(updatedAnswers[2]);
        currentQuestion.setAnswer4(updatedAnswers[3]);
    }

    /**
     * Maps question types to fragment kinds: 1 to the plain fragment, 2 to 7 to the image
     * fragment, 9 and 10 to yes/no; any other type leaves fragmentType unchanged. The field is
     * refreshed from the fragment manager by tag, so it becomes null when no fragment of that kind
     * is attached, and showQuestion then creates a new one.
     */
    private void findFragmentInstance(int questionType) {

        if (questionType == 1) {

            fragmentType = 0;
            questionFragment = (QuestionFragment) fragmentManager.findFragmentByTag("question_fragment");
        } else if (questionType == 2 ||
                questionType == 3 ||
                questionType == 4 ||
                questionType == 7 ||
                questionType == 5 ||
                questionType == 6) {

            fragmentType = 1;
            imageQuestionFragment = (ImageQuestionFragment) fragmentManager.findFragmentByTag("image_question_fragment");

        } else if ((questionType == 9) || (questionType == 10)) {

            fragmentType = 2;
            yesNoQuestionFragment = (YesNoQuestionFragment) fragmentManager.findFragmentByTag("yes_no_question_fragment");
        }
    }

    /**
     * The first question of a fresh activity adds its fragment under the kind's tag; later
     * questions replace the container's fragment only when the kind changes, and a same-kind
     * question keeps the attached one. A resumed round starts with questionIndex above 0, so its
     * first fragment goes through replace, which adds into an empty container.
     * commitAllowingStateLoss lets delayed callbacks commit even after state has been saved.
     */
    private void replaceFragment() {

        if ( (questionIndex == 0) && (!recreated) ) {

            recreated = true;

            if (fragmentType == 0) {
                fragmentManager.beginTransaction()
                        .add(R.id.question_fragment,
                                questionFragment, "question_fragment")
                        .commitAllowingStateLoss();
            } else if (fragmentType == 1) {
                fragmentManager.beginTransaction()
                        .add(R.id.question_fragment,
                                imageQuestionFragment, "image_question_fragment")
                        .commitAllowingStateLoss();
            } else if (fragmentType == 2) {
                fragmentManager.beginTransaction()
                        .add(R.id.question_fragment,
                                yesNoQuestionFragment, "yes_no_question_fragment")
                        .commitAllowingStateLoss();
            }
        } else if (fragmentType != lastFragmentType) {

            if (fragmentType == 0) {
                fragmentManager.beginTransaction()
                        .replace(R.id.question_fragment,
                                questionFragment, "question_fragment")
                        .commitAllowingStateLoss();
            } else if (fragmentType == 1) {
                fragmentManager.beginTransaction()
                        .replace(R.id.question_fragment,
                                imageQuestionFragment, "image_question_fragment")
                        .commitAllowingStateLoss();
            } else if (fragmentType == 2) {
                fragmentManager.beginTransaction()
                        .replace(R.id.question_fragment,
                                yesNoQuestionFragment, "yes_no_question_fragment")
                        .commitAllowingStateLoss();
            }
        }
    }

    private void startTimer() {

        // Ten seconds plus 850 ms, ticking every 100 ms; the display shows whole seconds, so 10850
        // ms shows "10" and 9950 ms shows "9". On finish the question is recorded as unanswered
        // with no score and the next one is shown.
        timer = new CountDownTimer(timeLimitSeconds * 1000 + 850, 100) {

            @Override
            public void onTick(long millisUntilFinished) {

                timeLeftMillis = millisUntilFinished;
                timerText.setText((millisUntilFinished / 1000) + "");
            }

            @Override
            public void onFinish() {

                markAnsweredQuestion();

                timeLeftMillis = 0;

                questionIndex++;

                showQuestion();
            }

        }.start();
    }

    /**
     * Clears the visible-activity marker and forwards the pause to IronSource; onResume sets and
     * forwards them back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        ApplicationData.visibleActivity = "";

        IronSource.onPause(this);
    }

    /**
     * Compares the tapped slot with the correct slot after shuffling, counts a correct answer,
     * sets the answer flag on the copy and on the shared list entry at questionIndex when the list
     * is that long, and plays sound 1 or 2.
     */
    private boolean isCorrect(int answerButton) {

        if (currentQuestion.getCorrect() == answerButton) {

            correctCount++;

            currentQuestion.setDidAnswerCorrect(true);

            if (getQuestions().size() > questionIndex) {
                getQuestions().get(questionIndex).setDidAnswerCorrect(true);
            }

            updateSound(true);

            return true;
        } else {

            updateSound(false);

            currentQuestion.setDidAnswerCorrect(false);

            if (getQuestions().size() > questionIndex) {
                getQuestions().get(questionIndex).setDidAnswerCorrect(false);
            }

            return false;
        }
    }

    public void updateSound(boolean isCorrect) {
        if (isCorrect) {
            ApplicationData.playSound(1, this);
        } else {
            ApplicationData.playSound(2, this);
        }
    }

    /**
     * Used by onResume after a stop: the shown question is recorded as unanswered and the round
     * moves on.
     */
    private void nextQuestion() {

        if (timer != null) {
            timer.cancel();
        }

        markAnsweredQuestion();

        timeLeftMillis = 0;

        questionIndex++;

        showQuestion();
    }

    /**
     * Records a question with no answer: zero time left, not correct, no score, and the correct
     * answer's text looked up from the shuffled slot. For yes/no questions the shown statement is
     * read from the fragment's question field.
     */
    private void markAnsweredQuestion() {

        if (currentQuestion != null) {

            MPUserAnswerData currentData = new MPUserAnswerData();

            currentData.setTimeLeft(0);
            currentData.setId(currentQuestion.getId());
            currentData.setCorrect(false);
            currentData.setQuestion(currentQuestion.getQuestion());

            if (currentQuestion.getCorrect() == 1) {
                currentData.setCorrectAnswerText(currentQuestion.getAnswer1());
            } else if (currentQuestion.getCorrect() == 2) {
                currentData.setCorrectAnswerText(currentQuestion.getAnswer2());
            } else if (currentQuestion.getCorrect() == 3) {
                currentData.setCorrectAnswerText(currentQuestion.getAnswer3());
            } else if (currentQuestion.getCorrect() == 4) {
                currentData.setCorrectAnswerText(currentQuestion.getAnswer4());
            }

            if ((currentQuestion.getQuestionType() == 9)
                    || (currentQuestion.getQuestionType() == 10)) {

                if (yesNoQuestionFragment != null) {
                    currentData.setModifiedQuestion(yesNoQuestionFragment.question);
                }
            } else {
                currentData.setModifiedQuestion(currentQuestion.getModifiedQuestion());
            }

            currentData.setQuestionType(currentQuestion.getQuestionType());
            ApplicationData.mpAnswerBuffer.add(currentData);
        }
    }

    /**
     * Handles a plain multiple-choice answer. A correct answer scores round(timeLeft / 100 + 200),
     * so 7350 ms left gives 273.5, rounded to 274; a wrong one scores nothing. The opponent's
     * score for the same index is revealed alongside. Answers animate out after 1000 ms and the
     * next question comes at 2400 ms.
     */
    @Override
    public void onAnswerSelected(int answer) {

        MPUserAnswerData answerData = new MPUserAnswerData();

        answerData.setTimeLeft(timeLeftMillis);
        answerData.setId(currentQuestion.getId());
        answerData.setQuestion(currentQuestion.getQuestion());
        answerData.setModifiedQuestion(currentQuestion.getModifiedQuestion());
        answerData.setQuestionType(currentQuestion.getQuestionType());

        if (currentQuestion.getCorrect() == 1) {
            answerData.setCorrectAnswerText(currentQuestion.getAnswer1());
        } else if (currentQuestion.getCorrect() == 2) {
            answerData.setCorrectAnswerText(currentQuestion.getAnswer2());
        } else if (currentQuestion.getCorrect() == 3) {
            answerData.setCorrectAnswerText(currentQuestion.getAnswer3());
        } else if (currentQuestion.getCorrect() == 4) {
            answerData.setCorrectAnswerText(currentQuestion.getAnswer4());
        }

        if (timer != null) {
            timer.cancel();
        }

        // isCorrect runs once per answer, after the timer is cancelled, so the sound, flags and
        // correctCount are updated only for this tap.
        if (isCorrect(answer)) {
            consecutiveWrongAnswers = 0;
            answerData.setCorrect(true);
        } else {
            consecutiveWrongAnswers++;
            answerData.setCorrect(false);
        }

        if (answerData.isCorrect()) {
            answerData.setScore(Math.round((float) answerData.getTimeLeft() / 100f + 200f));
            int previousScore = userScore;
            animateCounter(previousScore, answerData.getScore() + previousScore, userScoreText);
            userScore += answerData.getScore();
        }

        if (opResults != null) {
            if (opResults.size() > questionIndex) {
                int previousOpScore = opScore;
                animateCounter(previousOpScore, opResults.get(questionIndex).getScore() + previousOpScore, opScoreText);
                opScore += opResults.get(questionIndex).getScore();
            }
        }

        ApplicationData.mpAnswerBuffer.add(answerData);

        questionFragment.showResult(answer, currentQuestion.getCorrect());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                questionFragment.animateAnswersOut();
            }
        }, 1000);

        // Marks the gap until the delayed advance, so a stop and resume in this gap does not
        // advance a second time through nextQuestion.
        answerPending = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                answerPending = false;
                questionIndex++;
                showQuestion();
            }
        }, 2400);
    }

    /**
     * Same flow and scoring as onAnswerSelected, for the image fragment, with the result drawn by
     * its showAnswerResult.
     */
    @Override
    public void onAnswerSelected2(int answer) {

        MPUserAnswerData answerData = new MPUserAnswerData();

        answerData.setTimeLeft(timeLeftMillis);
        answerData.setId(currentQuestion.getId());
        answerData.setQuestion(currentQuestion.getQuestion());

        if (currentQuestion.getCorrect() == 1) {
            answerData.setCorrectAnswerText(currentQuestion.getAnswer1());
        } else if (currentQuestion.getCorrect() == 2) {
            answerData.setCorrectAnswerText(currentQuestion.getAnswer2());
        } else if (currentQuestion.getCorrect() == 3) {
            answerData.setCorrectAnswerText(currentQuestion.getAnswer3());
        } else if (currentQuestion.getCorrect() == 4) {
            answerData.setCorrectAnswerText(currentQuestion.getAnswer4());
        }

        answerData.setModifiedQuestion(currentQuestion.getModifiedQuestion());
        answerData.setQuestionType(currentQuestion.getQuestionType());

        if (timer != null) {
            timer.cancel();
        }

        if (isCorrect(answer)) {
            consecutiveWrongAnswers = 0;
            answerData.setCorrect(true);
        } else {
            consecutiveWrongAnswers++;
            answerData.setCorrect(false);
        }

        if (answerData.isCorrect()) {
            answerData.setScore(Math.round((float) answerData.getTimeLeft() / 100f + 200f));
            int previousScore = userScore;
            animateCounter(previousScore, answerData.getScore() + previousScore, userScoreText);
            userScore += answerData.getScore();
        }

        if (opResults != null) {
            if (opResults.size() > questionIndex) {
                int previousOpScore = opScore;
                animateCounter(previousOpScore, opResults.get(questionIndex).getScore() + previousOpScore, opScoreText);
                opScore += opResults.get(questionIndex).getScore();
            }
        }

        ApplicationData.mpAnswerBuffer.add(answerData);

        imageQuestionFragment.showAnswerResult(answer, currentQuestion.getCorrect());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imageQuestionFragment.animateAnswersOut();
            }
        }, 1000);

        answerPending = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                answerPending = false;
                questionIndex++;
                showQuestion();
            }
        }, 2400);
    }

    /**
     * Handles a yes/no answer, where the fragment decides correctness and supplies the shown
     * statement. Scoring and the opponent reveal match the other callbacks; the statement is also
     * written to the question copy and to the shared list at questionIndex. The next question
     * follows after 1800 ms.
     */
    @Override
    public void onAnswer(boolean correct, String modifiedQuestion, boolean trueStatement) {

        MPUserAnswerData answerData = new MPUserAnswerData();

        answerData.setTimeLeft(timeLeftMillis);
        answerData.setCorrect(correct);
        answerData.setId(currentQuestion.getId());
        answerData.setModifiedQuestion(modifiedQuestion);
        answerData.setQuestionType(currentQuestion.getQuestionType());
        answerData.setQuestion(currentQuestion.getQuestion());
        answerData.setTrueStatment(trueStatement);

        if (currentQuestion.getCorrect() == 1) {
            answerData.setCorrectAnswerText(currentQuestion.getAnswer1());
        } else if (currentQuestion.getCorrect() == 2) {
            answerData.setCorrectAnswerText(currentQuestion.getAnswer2());
        } else if (currentQuestion.getCorrect() == 3) {
            answerData.setCorrectAnswerText(currentQuestion.getAnswer3());
        } else if (currentQuestion.getCorrect() == 4) {
            answerData.setCorrectAnswerText(currentQuestion.getAnswer4());
        }

        if (answerData.isCorrect()) {
            consecutiveWrongAnswers = 0;
            answerData.setScore(Math.round((float) answerData.getTimeLeft() / 100f + 200f));
            int previousScore = userScore;
            animateCounter(previousScore, answerData.getScore() + previousScore, userScoreText);
            userScore += answerData.getScore();
        } else {
            consecutiveWrongAnswers++;
        }

        if (opResults != null) {
            if (opResults.size() > questionIndex) {
                int previousOpScore = opScore;
                animateCounter(previousOpScore, opResults.get(questionIndex).getScore() + previousOpScore, opScoreText);
                opScore += opResults.get(questionIndex).getScore();
            }
        }

        ApplicationData.mpAnswerBuffer.add(answerData);

        currentQuestion.setModifiedQuestion(modifiedQuestion);
        getQuestions().get(questionIndex).setModifiedQuestion(modifiedQuestion);

        if (timer != null) {
            timer.cancel();
        }

        // Yes/no questions always have answer 1 as the correct one
        isCorrect(correct ? 1 : 2);

        yesNoQuestionFragment.animateButtonsOut();

        answerPending = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                answerPending = false;
                questionIndex++;
                showQuestion();
            }
        }, 1800);
    }

    public void loadImageInto(ImageView view, String url) {
        if (url != null) {
            // Values containing "av" (unless they start with "http") or "siol_man" are treated as
            // drawable resource names, values starting with "http" load over the network with a
            // placeholder, and other values load as a local bitmap. An empty value shows the default
            // image, and null leaves the view unchanged.
            if ((!url.isEmpty()) &&
                    (url.startsWith("http") || url.indexOf("av") < 0) && (url.indexOf("siol_man") < 0)) {
                if (url.startsWith("http")) {
                    Picasso.get().load(url)
                            .placeholder(R.drawable.silo_man).into(view);
                } else {
                    view.setImageBitmap(Utils.loadBitmap(this, url));
                }
            } else if (url.isEmpty()) {
                view.setImageResource(R.drawable.silo_man);
            } else {
                // getIdentifier returns 0 when no drawable has that name.
                view.setImageResource(this.getResources().getIdentifier(url, "drawable", this.getPackageName()));
            }
        }
    }

    /**
     * Applies the same source rules as loadImageInto to the stored "user_photo" value.
     */
    public void loadUserImageInto(ImageView view) {
        String selectedImageUrl = prefs.getString("user_photo");

        if ((!selectedImageUrl.isEmpty()) && (selectedImageUrl.startsWith("http") || selectedImageUrl.indexOf("av") < 0) && (selectedImageUrl.indexOf("siol_man") < 0)) {
            if (selectedImageUrl.startsWith("http")) {
                Picasso.get().load(selectedImageUrl).placeholder(R.drawable.silo_man).into(view);
            } else {
                Bitmap bitmap = Utils.loadBitmap(this, selectedImageUrl);
                view.setImageBitmap(bitmap);
            }
        } else if (selectedImageUrl.isEmpty()) {
            view.setImageResource(R.drawable.silo_man);
        } else {

            int id = this.getResources().getIdentifier(selectedImageUrl, "drawable", this.getPackageName());

            view.setImageResource(id);
        }
    }

    /**
     * Stores the flag that makes onCreate close a rebuilt activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isRecreated", recreated);
        super.onSaveInstanceState(outState);
    }

    /**
     * After a stop, the interrupted question counts as unanswered and the next one is shown,
     * unless an answer's delayed advance is still pending and will move on by itself.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (wasStopped) {
            wasStopped = false;
            if ((currentQuestion != null) && (!answerPending)) {
                nextQuestion();
            }
        }

        ApplicationData.visibleActivity = this.getClass().getSimpleName();

        IronSource.onResume(this);
    }

    /**
     * Cancels both timers so nothing advances while the activity is hidden; stopping during the
     * pre-game countdown closes the activity, since that countdown is not restarted.
     */
    @Override
    protected void onStop() {
        super.onStop();

        wasStopped = true;

        if (timer2 != null) {
            timer2.cancel();

            if (preGameCountingDown) {
                preGameCountingDown = false;
                finish();
            }
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Stores progress for a stored game with a question on screen. Entries for the same game and
     * round are dropped, the current question is added to the buffer as unanswered, and a new
     * entry keeps its index, the buffer and both scores; restorePausedGame resumes one question
     * later.
     */
    private void savePausedGame() {

        if ((currentQuestion != null) && (gameLoaded)) {
            if (pausedGames != null) {
                for (int i = 0; i < pausedGames.size(); i++) {
                    if ((pausedGames.get(i).getGameID() == currentGame.getGameId()) &&
                            (pausedGames.get(i).getRoundNumber() == currentGame.getRoundNumber())) {
                        pausedGames.remove(pausedGames.get(i));
                    }
                }

                GamePausedData pausedData = new GamePausedData();
                pausedData.setGameID(currentGame.getGameId());
                pausedData.setRoundNumber(currentGame.getRoundNumber());
                pausedData.setQuestionNumber(questionIndex);

                MPUserAnswerData currentData = new MPUserAnswerData();

                currentData.setTimeLeft(0);
                currentData.setId(currentQuestion.getId());
                currentData.setCorrect(false);
                currentData.setQuestion(currentQuestion.getQuestion());
                currentData.setCorrectAnswerText(currentQuestion.getAnswer1());

                if ((currentQuestion.getQuestionType() == 9)
                        || (currentQuestion.getQuestionType() == 10)) {

                    if (yesNoQuestionFragment != null) {
                        currentData.setModifiedQuestion(yesNoQuestionFragment.question);
                    }
                } else {
                    currentData.setModifiedQuestion(currentQuestion.getModifiedQuestion());
                }

                currentData.setQuestionType(currentQuestion.getQuestionType());
                ApplicationData.mpAnswerBuffer.add(currentData);

                // The stored list is ApplicationData.mpAnswerBuffer, which includes every answer
                // given so far in this round plus the skipped one.
                pausedData.setUserAnswersList(ApplicationData.mpAnswerBuffer);
                pausedData.setUserScore(userScore);
                pausedData.setOpScore(opScore);

                pausedGames.add(pausedData);

            } else {
                pausedGames = new ArrayList<>();
                GamePausedData pausedData = new GamePausedData();
                pausedData.setGameID(currentGame.getGameId());
                pausedData.setRoundNumber(currentGame.getRoundNumber());
                pausedData.setQuestionNumber(questionIndex);

                MPUserAnswerData currentData = new MPUserAnswerData();

                currentData.setTimeLeft(0);
                currentData.setId(currentQuestion.getId());
                currentData.setCorrect(false);
                currentData.setQuestion(currentQuestion.getQuestion());
                currentData.setCorrectAnswerText(currentQuestion.getAnswer1());

                if ((currentQuestion.getQuestionType() == 9)
                        || (currentQuestion.getQuestionType() == 10)) {

                    if (yesNoQuestionFragment != null) {
                        currentData.setModifiedQuestion(yesNoQuestionFragment.question);
                    }
                } else {
                    currentData.setModifiedQuestion(currentQuestion.getModifiedQuestion());
                }

                currentData.setQuestionType(currentQuestion.getQuestionType());
                ApplicationData.mpAnswerBuffer.add(currentData);

                pausedData.setUserAnswersList(ApplicationData.mpAnswerBuffer);
                pausedData.setUserScore(userScore);
                pausedData.setOpScore(opScore);

                pausedGames.add(pausedData);
            }

            if (pausedGames != null) {
                prefs.putString("mp_paused_games", gson.toJson(pausedGames));
            }
        }
    }

    /**
     * Binds all views; the flags stay hidden until the entrance animation fades them in.
     */
    private void findGameElements() {

        countdownText = findViewById(R.id.levelStartCountdown);
        levelStartCountdown = findViewById(R.id.levelStartOverlay);
        levelLo = findViewById(R.id.levelLo);
        roundText = findViewById(R.id.levelNumberOverlay);
        backButton = findViewById(R.id.backButton);
        loader = findViewById(R.id.loader);
        levelCountdown = findViewById(R.id.levelCountdown);
        opFoundImage = findViewById(R.id.opFoundImage);
        searchLayoutGroup = findViewById(R.id.searchLayoutGroup);
        globe = findViewById(R.id.globe);
        searchRotate = findViewById(R.id.mp_search_rotate);
        centerCircle = findViewById(R.id.preGameCenterCircle);
        searchingText = findViewById(R.id.searchingTv);
        ripple = findViewById(R.id.ripple);
        userFoundImage = findViewById(R.id.userFoundImage);
        userFoundImageSmall = findViewById(R.id.userFoundImageSmall);
        userFoundImageSmallLo = findViewById(R.id.userFoundImageSmallLo);
        opFoundImageSmall = findViewById(R.id.opFoundImageSmall);
        opFoundImageSmallLo = findViewById(R.id.opFoundImageSmallLo);
        vsImage = findViewById(R.id.vsImage);
        opUserName = findViewById(R.id.opUserName);
        userName = findViewById(R.id.userName);
        backgroundShape = findViewById(R.id.backgroundShape);
        cancelButton = findViewById(R.id.cancelButton);
        opUserImage = findViewById(R.id.opUserImage);
        userImageSmall = findViewById(R.id.userImageSmall);
        userScoreText = findViewById(R.id.user_score);
        opScoreText = findViewById(R.id.op_score);
        userFlag = findViewById(R.id.userFlag);
        opFlag = findViewById(R.id.opFlag);

        userFlag.setVisibility(View.INVISIBLE);
        opFlag.setVisibility(View.INVISIBLE);

        userNameTv = findViewById(R.id.userNameTv);
        opNameTv = findViewById(R.id.opNameTv);

        statusRecyclerView = findViewById(R.id.gameStatusRecyclerView);
        timerText = findViewById(R.id.timer_tv);
        startGame = findViewById(R.id.startGame);
    }

    /**
     * Counts the text view from startValue to endValue over one second, e.g. 250 to 524 after a
     * 274-point answer.
     */
    public void animateCounter(int startValue, int endValue, TextView textView) {

        ValueAnimator animator = ValueAnimator.ofInt(startValue, endValue);
        animator.setDuration(1000);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textView.setText(animation.getAnimatedValue().toString());
            }
        });
        animator.start();
    }

    /**
     * Slides both avatars back to their captured positions over 700 ms, drops the versus image in
     * after 300 ms over 850 ms and fades the names in over 550 ms; the set waits 500 ms for friend
     * games and 700 ms otherwise. When it ends, the status list, start button and both flags fade
     * in.
     */
    public void animateInitialScreen(boolean isNewGame) {

        ObjectAnimator objectAnimator0 = ObjectAnimator.ofFloat(userFoundImageSmallLo, "X", userImageStartX);
        objectAnimator0.setDuration(700);

        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(opFoundImageSmallLo, "X", opImageStartX);
        objectAnimator1.setDuration(700);

        ObjectAnimator opAlpha = ObjectAnimator.ofFloat(userName, View.ALPHA, 0f, 1f);
        opAlpha.setDuration(550);

        ObjectAnimator userAlpha = ObjectAnimator.ofFloat(opUserName, View.ALPHA, 0f, 1f);
        userAlpha.setDuration(550);

        ObjectAnimator vsAnimator = ObjectAnimator.ofFloat(vsImage, "Y", vsImageStartY);
        vsAnimator.setStartDelay(300);
        vsAnimator.setDuration(850);

        AnimatorSet animatorSet = new AnimatorSet();

        if (isFriendGame) {
            animatorSet.setStartDelay(500);
        }else {
            animatorSet.setStartDelay(700);
        }

        animatorSet.playTogether(objectAnimator1, objectAnimator0, vsAnimator, opAlpha, userAlpha);
        animatorSet.start();

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(statusRecyclerView, View.ALPHA, 0f, 1f);
                objectAnimator.setDuration(500);

                ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(startGame, View.ALPHA, 0f, 1f);
                objectAnimator1.setDuration(900);

                ObjectAnimator userFlagAlpha = ObjectAnimator.ofFloat(userFlag, View.ALPHA, 0f, 1f);
                userFlag.setAlpha(0);
                userFlag.setVisibility(View.VISIBLE);
                userFlagAlpha.setDuration(550);

                ObjectAnimator opFlagAlpha = ObjectAnimator.ofFloat(opFlag, View.ALPHA, 0f, 1f);
                opFlag.setAlpha(0);
                opFlag.setVisibility(View.VISIBLE);
                opFlagAlpha.setDuration(550);

                AnimatorSet animatorSet2 = new AnimatorSet();
                animatorSet2.playTogether(userFlagAlpha, opFlagAlpha, objectAnimator, objectAnimator1);
                animatorSet2.start();
            }
        });
    }

    /**
     * Spins the loader four full turns (1440 degrees) in 4000 ms, then fades it and the countdown
     * text out over 700 ms; the countdown itself ends after 200 + 3500 ms.
     */
    private void animateLoader() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(loader, "rotation", 0, 1440);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(4000);

        animator.start();

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                ObjectAnimator loaderAlpha = ObjectAnimator.ofFloat(loader, "alpha", 1f, 0f);
                loaderAlpha.setInterpolator(new LinearInterpolator());
                loaderAlpha.setDuration(700);
                loaderAlpha.start();

                ObjectAnimator counterAlpha = ObjectAnimator.ofFloat(countdownText, "alpha", 1f, 0f);
                counterAlpha.setInterpolator(new LinearInterpolator());
                counterAlpha.setDuration(700);
                counterAlpha.start();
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
     * Shows the rounds of ApplicationData.lastGame, or a null list when it has none; a
     * construction error is recorded and null returned.
     */
    private RoundStatusAdapter loadRoundStatusAdapter() {

        RoundStatusAdapter adapter = null;

        try {
            if ((ApplicationData.lastGame != null) && (ApplicationData.lastGame.getGameRoundDataList() != null)) {
                adapter = new RoundStatusAdapter(this, ApplicationData.lastGame.getGameRoundDataList(), 1);
            }else {
                adapter = new RoundStatusAdapter(this, null, 1);
            }
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return adapter;
    }

    /**
     * Requests a random opponent with the stored token, score and language, using 20-second
     * timeouts and logging off. A failure only runs Utils.isOnline, leaving the search animation
     * running. A response is handled 3000 ms later and used only if the search was not cancelled
     * and the body is present.
     */
    private void createRetroFitService() {

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor);

        okBuilder.connectTimeout(20, TimeUnit.SECONDS);
        okBuilder.readTimeout(20, TimeUnit.SECONDS);
        okBuilder.writeTimeout(20, TimeUnit.SECONDS);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://quiz-mp.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okBuilder.build())
                .build();

        Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);

        String token = prefs.getString("app_token");
        int score = prefs.getInt("user_score");
        String lang = prefs.getString("lang");

        Call<Opponent> serviceCall = apiService.getRandomOpponent(token, score, lang);

        serviceCall.enqueue(new Callback<Opponent>() {
            @Override
            public void onFailure(Call<Opponent> call, Throwable t) {
                Utils.isOnline(MPGamePlayActivity.this);
            }

            @Override
            public void onResponse(Call<Opponent> call, Response<Opponent> response) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if ((!searchCancelled) && ((response.isSuccessful()) && (response.body() != null))) {

                            if (searchRotate != null) {
                                searchRotate.clearAnimation();
                            }

                            cancelButton.setVisibility(View.INVISIBLE);
                            searchLayoutGroup.setVisibility(View.INVISIBLE);

                            opponent = response.body();

                            opponent.setDisplayName(Utils.shortenName(opponent.getDisplayName(), 13));

                            opImageUrl = opponent.getImageUrl();
                            opDisplayName = opponent.getDisplayName();
                            opCountry = opponent.getCountry();

                            loadImageInto(opFoundImage, opponent.getImageUrl());

                            loadUserImageInto(userFoundImage);
                            loadImageInto(opUserImage, opponent.getImageUrl());

                            loadUserImageInto(userImageSmall);

                            userNameTv.setText(userDisplayName);
                            opNameTv.setText(opDisplayName);

                            userFoundImage.setVisibility(View.VISIBLE);
                            opFoundImage.setVisibility(View.VISIBLE);

                            ripple.stopRipple();

                            // Shrinks each large avatar to its small slot's width: a 300-wide
                            // image with a 120-wide slot gives scale 0.4, and the point used for
                            // the move is left + 60. The move distances are absolute gaps between
                            // that point and the slot's left and top, negated for the user so that
                            // image moves up and left.
                            AnimatorSet animatorSet = new AnimatorSet();

                            float opLeft = opFoundImage.getLeft();
                            float opImageSmallLoWidth = opFoundImageSmallLo.getWidth();
                            float opImageWidth = opFoundImage.getWidth();

                            float sizeOpProportion = opImageSmallLoWidth / opImageWidth;

                            float opIntermediateX = (opLeft + ((opImageWidth / ( 1 / sizeOpProportion) / 2)));

                            float opResultX = Math.abs(opFoundImageSmallLo.getLeft() - opIntermediateX);

                            float userLeft = userFoundImage.getLeft();
                            float userTop = userFoundImage.getTop();

                            float userImageSmallLoWidth = userFoundImageSmallLo.getWidth();
                            float userImageWidth = userFoundImage.getWidth();

                            float sizeProportion = userImageSmallLoWidth / userImageWidth;

                            float userIntermediateX = (userLeft + (userImageWidth / (1 / sizeProportion)) / 2);
                            float userIntermediateY = (userTop + (userFoundImage.getHeight() /  (1 / sizeProportion) / 2));

                            float resultX = Math.abs(userFoundImageSmallLo.getLeft() - userIntermediateX);
                            float resultY = Math.abs(userFoundImageSmallLo.getTop() - userIntermediateY);

                            resultX = -resultX;
                            resultY = -resultY;

                            ObjectAnimator opObjectAnimatorSizeX = ObjectAnimator.ofFloat(opFoundImage, "scaleX", sizeOpProportion);
                            ObjectAnimator opObjectAnimatorSizeY = ObjectAnimator.ofFloat(opFoundImage, "scaleY", sizeOpProportion);

                            ObjectAnimator opObjectAnimatorX = ObjectAnimator.ofFloat(opFoundImage, "translationX", 0f, opResultX);
                            // The opponent image reuses the user's vertical move and keeps a
                            // positive horizontal one.
                            ObjectAnimator opObjectAnimatorY = ObjectAnimator.ofFloat(opFoundImage, "translationY", 0f, resultY);

                            ObjectAnimator objectAnimatorSizeX = ObjectAnimator.ofFloat(userFoundImage, "scaleX", sizeProportion);
                            ObjectAnimator objectAnimatorSizeY = ObjectAnimator.ofFloat(userFoundImage, "scaleY", sizeProportion);

                            ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(userFoundImage, "translationX", 0f, resultX);
                            ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(userFoundImage, "translationY", 0f, resultY);

                            animatorSet.playTogether(opObjectAnimatorSizeX, opObjectAnimatorSizeY,
                                    objectAnimatorSizeX, objectAnimatorSizeY, opObjectAnimatorX, objectAnimatorX,
                                    objectAnimatorY, opObjectAnimatorY);

                            animatorSet.setDuration(550);
                            animatorSet.start();

                            animatorSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);

                                    // Set only after the animation; updateScore and createNewGame
                                    // read it when the round ends.
                                    opId = opponent.getId();

                                    userName.setText(userDisplayName);
                                    opUserName.setText(opponent.getDisplayName());
                                    userName.setVisibility(View.VISIBLE);
                                    opUserName.setVisibility(View.VISIBLE);

                                    centerCircle.setVisibility(View.VISIBLE);
                                    vsImage.setVisibility(View.VISIBLE);

                                    statusRecyclerView.setVisibility(View.VISIBLE);

                                    loadImageInto(opFoundImageSmall, opponent.getImageUrl());
                                    loadUserImageInto(userFoundImageSmall);

                                    userFoundImageSmallLo.setVisibility(View.VISIBLE);
                                    opFoundImageSmallLo.setVisibility(View.VISIBLE);

                                    ObjectAnimator vsImageAlpaha = ObjectAnimator.ofFloat(vsImage, "alpha", 0f, 1f);
                                    vsImageAlpaha.setDuration(350);
                                    vsImageAlpaha.start();

                                    String country = prefs.getString("user_country");

                                    userFlag.setVisibility(View.VISIBLE);
                                    Utils.loadIconResource(userFlag, country, MPGamePlayActivity.this);

                                    opFlag.setVisibility(View.VISIBLE);
                                    Utils.loadIconResource(opFlag, opponent.getCountry(), MPGamePlayActivity.this);

                                    // Decided here, before the start button is wired, so
                                    // getQuestions uses one list for the whole round.
                                    if ((opponent.getCountry() != null) && (country != null)) {
                                        if (opponent.getCountry().trim().equals(country.trim())) {
                                            sameCountry = true;
                                        }
                                    }

                                    startGame.setVisibility(View.VISIBLE);
                                    startGame.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            startGame.setEnabled(false);

                                            startGame.setVisibility(View.INVISIBLE);
                                            loader.setVisibility(View.VISIBLE);
                                            countdownText.setVisibility(View.VISIBLE);
                                            animateLoader();
                                            preGameCountdown();
                                        }
                                    });
                                }
                            });

                            globe.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 3000);
            }
        });
    }

    /**
     * Prepares a stored game: the large search avatars are hidden, small avatars and header images
     * loaded and the start button wired. The start tap proceeds only when
     * ApplicationData.soundReady is true; otherwise the no-internet message is shown and the
     * button stays.
     */
    private void startGameWithOpponent(GameData gameData) {
        userFoundImage.setVisibility(View.VISIBLE);
        opFoundImage.setVisibility(View.VISIBLE);

        ripple.setVisibility(View.INVISIBLE);
        globe.setVisibility(View.INVISIBLE);

        userFoundImage.setVisibility(View.INVISIBLE);
        opFoundImage.setVisibility(View.INVISIBLE);

        userFoundImageSmall.setVisibility(View.VISIBLE);
        userFoundImageSmallLo.setVisibility(View.VISIBLE);
        opFoundImageSmall.setVisibility(View.VISIBLE);
        opFoundImageSmallLo.setVisibility(View.VISIBLE);

        vsImage.setVisibility(View.VISIBLE);

        loadImageInto(opFoundImageSmall, gameData.getOpImageUrl());
        loadUserImageInto(userFoundImageSmall);

        statusRecyclerView.setVisibility(View.VISIBLE);

        loadImageInto(opUserImage, gameData.getOpImageUrl());
        loadUserImageInto(userImageSmall);

        startGame.setVisibility(View.VISIBLE);
        startGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ApplicationData.soundReady) {

                    removeOverlay();

                    startGame.setEnabled(false);

                    startGame.setVisibility(View.INVISIBLE);
                    loader.setVisibility(View.VISIBLE);
                    countdownText.setVisibility(View.VISIBLE);
                    animateLoader();
                    preGameCountdown();
                }else {
                    MessageUtils.show(MPGamePlayActivity.this, getString(R.string.no_internet_connection),
                            R.color.h2h_green_bg_dark, 0);
                }
            }
        });
    }

    /**
     * Removes the popup overlay from the level layout when one is attached, recording any error.
     */
    private void removeOverlay() {

        synchronized (new Object()) {

            try {
                if (overlayView != null) {
                    levelLo.removeView(overlayView);

                    overlayView = null;
                }
            }catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
