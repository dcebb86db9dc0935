/*
 * Runs a three-step wizard that builds a user challenge: details first, then questions, then a
 * summary where it is submitted. The integer `currentStep` (0, 1, 2) decides which fragment sits
 * on top of the challenge container and which navigation buttons are visible. Moving forward adds
 * the next fragment to the back stack only after the current step validates; moving back pops it.
 * One `UserGeneratedChallenge` collects the details read when leaving step 0 and the questions
 * written through a dialog, and the questions fragment reads that same list through the
 * `QuestionsProvider` callback. Submitting turns the challenge into JSON and passes it to a
 * background service.
 */
package qualatix.com.quiz360.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import app.game.MessageUtils;
import app.game.PreferenceHelper;

import app.quiz.question.AddChallengeDetailsFragment;
import app.quiz.question.AddChallengeFinalFragment;
import app.quiz.question.AddChallengeQuestionDialogFragment;
import app.quiz.question.AddChallengeQuestionsFragment;

import com.google.gson.Gson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.model.UserGeneratedChallenge;
import qualatix.com.quiz360.services.SubmitChallengeService;

/* ===================================================== */
/*                  ADD CHALLENGE ACTIVITY              */
/* ===================================================== */
public class AddChallenge extends androidx.fragment.app.FragmentActivity implements AddChallengeQuestionsFragment.QuestionsProvider {

    AddChallengeDetailsFragment detailsFragment;
    AddChallengeQuestionsFragment questionListFragment;
    AddChallengeFinalFragment summaryFragment;
    Button nextButton, prevButton, submitChallengeButton, backToChallengesButton, writeQuestionButton;
    /**
     * Wizard position: 0 is details, 1 is questions, 2 is summary. goToNextStep and
     * goToPreviousStep keep it matched to the fragment back stack, and updateNavigationButtons and
     * canProceedCurrentStep both branch on it.
     */
    int currentStep = 0;
    /**
     * Created once in onCreate and filled in step by step; this same object is serialised when the
     * user submits.
     */
    UserGeneratedChallenge challenge;

    @Override
    public void onBackPressed() {
        // super may pop a step fragment, but finish() then ends the whole activity, so Back leaves
        // the wizard from any step and currentStep never needs adjusting here.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_challenge);

        // Created before any fragment or listener, so addQuestion, getQuestions and
        // collectChallengeDetails always have an object to work on.
        challenge = new UserGeneratedChallenge();

        //Status bar
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(getResources().getColor(R.color.bg_purple));

        showDetailsFragment();

        //Get views
        nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(view -> onNextClick(view));

        backToChallengesButton = (Button) findViewById(R.id.backToChallengesButton);
        backToChallengesButton.setOnClickListener(view -> onBackToChallengesClick(view));

        prevButton = (Button) findViewById(R.id.prevButton);
        prevButton.setOnClickListener(view -> onPrevClick(view));

        submitChallengeButton = (Button) findViewById(R.id.submitChallengeButton);
        submitChallengeButton.setOnClickListener(view -> submitChallenge(view));

        writeQuestionButton = (Button) findViewById(R.id.writeQuestionButton);
        writeQuestionButton.setOnClickListener(new View.OnClickListener() {
            // Runs when the dialog reports back. A false result discards the input, and the list
            // fragment is refreshed only when addQuestion actually stored the question, so hitting
            // the limit leaves the list unchanged.
            private void saveQuestion(boolean result, String question, String answer1, String answer2, String answer3, String answer4) {
                if (result) {
                    QuestionData qData = new QuestionData();
                    qData.setQuestion(question);
                    qData.setAnswer1(answer1);
                    qData.setAnswer2(answer2);
                    qData.setAnswer3(answer3);
                    qData.setAnswer4(answer4);

                    if (addQuestion(qData)) {
                        //refresh questions list
                        if (questionListFragment != null) {
                            questionListFragment.onAddedFromSearch();
                        }
                    }
                }
            }

            @Override
            public void onClick(View view) {

                AddChallengeQuestionDialogFragment questionFragmentDialog = AddChallengeQuestionDialogFragment.newInstance();
                questionFragmentDialog.show(getSupportFragmentManager(), AddChallengeQuestionDialogFragment.TAG);
                // The listener is attached right after show(); the dialog's callback arguments are
                // passed straight through to saveQuestion.
                questionFragmentDialog.setOnQuestionWrittenListener((result, question, answer1, answer2, answer3, answer4) -> saveQuestion(result, question, answer1, answer2, answer3, answer4));

            }
        });

        // Applies the step-0 button layout only after every button field has been found, because
        // updateNavigationButtons dereferences all of them.
        updateNavigationButtons();
    }

    /**
     * Creates the question list on first use and caps it at ten. For example, with ten questions
     * stored, an eleventh returns false and shows a message, and the caller then skips its
     * refresh.
     */
    public boolean addQuestion(QuestionData qData) {
        boolean result = false;

        if (challenge.getQuestions() == null) {
            challenge.setQuestions(new ArrayList<>());
        }

        if (challenge.getQuestions().size() < 10) {
            result = challenge.getQuestions().add(qData);
        } else {
            MessageUtils.showMessage(this, "You can't add more than 10 questions", R.color.red, Toast.LENGTH_SHORT);
        }

        return result;
    }

    private void showDetailsFragment() {
        // The details fragment starts with empty text fields and an unchecked flag; later steps
        // are stacked on top of it rather than replacing it.
        detailsFragment = AddChallengeDetailsFragment.newInstance("", "", "", false);
        getSupportFragmentManager().beginTransaction().add(R.id.challengeFragment, detailsFragment, "challenge_fragment").commitAllowingStateLoss();
    }

    private void goToNextStep() {
        if (canProceedCurrentStep()) {
            // Details are read while leaving step 0, while detailsFragment still holds the user's
            // input. The questions fragment is then layered above it.
            if (currentStep == 0) {

                // The fragment instance is reused, so going back and then forward again re-adds
                // the same object instead of a fresh one.
                if (questionListFragment == null) {
                    questionListFragment = AddChallengeQuestionsFragment.newInstance("", "");
                }

                //collect other data from details fragment
                collectChallengeDetails();

                // add() rather than replace() leaves the details fragment underneath, so popping
                // the back stack shows it again with its input intact.
                getSupportFragmentManager().beginTransaction().add(R.id.challengeFragment, questionListFragment).addToBackStack("").commitAllowingStateLoss();

            } else if (currentStep == 1) {

                if (summaryFragment == null) {
                    summaryFragment = AddChallengeFinalFragment.newInstance("", "");
                }

                getSupportFragmentManager().beginTransaction().add(R.id.challengeFragment, summaryFragment).addToBackStack("").commitAllowingStateLoss();
            }

            // The step advances only when validation passed; a failed check leaves both the step
            // and the buttons unchanged.
            currentStep++;
            updateNavigationButtons();
        }
    }

    private void goToPreviousStep() {
        // Each pop undoes one add from goToNextStep. The Prev button is invisible at step 0, so
        // the counter is not expected to go below zero through this path.
        getSupportFragmentManager().popBackStack();
        currentStep--;
        updateNavigationButtons();
    }

    /**
     * Visibility by step: at 0 only Next shows; at 1 Next, Prev and Write question show; at 2 Prev
     * and Submit show. Any other value leaves the buttons as they were.
     */
    private void updateNavigationButtons() {
        if (currentStep == 0) {
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.INVISIBLE);
            writeQuestionButton.setVisibility(View.INVISIBLE);
            submitChallengeButton.setVisibility(View.INVISIBLE);

        } else if (currentStep == 1) {
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
            writeQuestionButton.setVisibility(View.VISIBLE);
            submitChallengeButton.setVisibility(View.INVISIBLE);

        } else if (currentStep == 2) {
            nextButton.setVisibility(View.INVISIBLE);
            prevButton.setVisibility(View.VISIBLE);
            writeQuestionButton.setVisibility(View.INVISIBLE);
            submitChallengeButton.setVisibility(View.VISIBLE);

        }
    }

    private void submitChallenge(View view) {
        // hide submit and previous buttons
        submitChallengeButton.setVisibility(View.INVISIBLE);
        prevButton.setVisibility(View.INVISIBLE);

        // Submit is visible only at step 2, where the summary fragment has been created; the null
        // check guards the effects anyway.
        if (summaryFragment != null) {
            summaryFragment.hideNotifyGroup();
            summaryFragment.startConfetti();
            summaryFragment.startConfetti();
            summaryFragment.startConfetti();
        }

        //start submit service
        startSubmitService();

        //show back button
        backToChallengesButton.setVisibility(View.VISIBLE);
    }

    private void startSubmitService() {

        // The notify flag is taken from the summary fragment's choice just before serialising, so
        // it reflects the state at submit time.
        challenge.setShoulNotify(summaryFragment.isNameShown());
        Intent startMyService = new Intent(this, SubmitChallengeService.class);
        // The whole challenge, including details and questions, travels as one JSON string under
        // the "challenge" extra.
        startMyService.putExtra("challenge", new Gson().toJson(challenge));
        startService(startMyService);
    }

    //region Language service
    @Override
    protected void attachBaseContext(Context newBase) {
        // The saved language is applied to the base context first, and the ViewPump wrapper then
        // wraps that localised context.
        Context context = ViewPumpContextWrapper.wrap(applySavedLanguage(newBase));
        super.attachBaseContext(context);
    }

    private Context applySavedLanguage(Context context) {
        // The language code comes from preferences under "lang" and becomes both the process-wide
        // default locale and the context locale.
        String lang = new PreferenceHelper(context).getString("lang");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        // API levels above N (25 and up) get a new configuration context; older levels change the
        // shared Resources configuration in place and keep the same context.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N)
            return updateLocaleContext(context, locale);
        else
            return updateLocaleLegacy(context, locale);
    }

    /**
     * Title and subcategory are trimmed. The show-name flag is stored as the inverse of the
     * checkbox state: a checked box stores false.
     */
    private void collectChallengeDetails() {
        challenge.setTitle(detailsFragment.getChallengeTitle().trim());
        challenge.setSubCategory(detailsFragment.getSubcategory().trim());
        challenge.setCategory(detailsFragment.getSelectedCategory());
        challenge.setShouldShowName(!detailsFragment.isShowNameChecked());
        challenge.setTarget(detailsFragment.getAudience());
    }
    //endregion

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private Context updateLocaleContext(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private Context updateLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Only steps 0 and 1 have a check; any other step returns false, so Next does nothing past the
     * questions step.
     */
    private boolean canProceedCurrentStep() {
        boolean result = false;
        if (currentStep == 0) {
            result = canProceedDetails();
        } else if (currentStep == 1) {
            result = canProceedQuestions();
        }

        return result;
    }

    /* ---------------------------------------------
       Événements des boutons de navigation
       --------------------------------------------- */
    private void onNextClick(View v) {
        goToNextStep();
    }

    private void onBackToChallengesClick(View v) {
        finish();
    }

    private void onPrevClick(View v) {
        goToPreviousStep();
    }

    private boolean canProceedDetails() {
        return detailsFragment.validateInput();
    }

    private boolean canProceedQuestions() {
        return questionListFragment.hasEnoughQuestions();
    }

    /**
     * Returns the challenge's live list, not a copy; it is null until the first question is added.
     */
    @Override
    public List<QuestionData> getQuestions() {
        return challenge.getQuestions();
    }
}
