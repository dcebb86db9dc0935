/*
 * Shows a reported question and its correct answer from the launching intent and lets the user
 * pick a report reason from a spinner whose first row acts as a hint. The spinner listener stores
 * the chosen reason value and the reasonSelected flag, and it shows or hides the suggestion field.
 * The submit listener reads that state and refuses to send until a real reason is chosen. It then
 * packs the inputs and the question and answer snapshots from the intent into an intent for
 * ReportQuestionService, shows a thanks message and closes the screen three seconds later.
 * attachBaseContext applies the stored "lang" locale before any view is inflated.
 */
package qualatix.com.quiz360.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;

import app.game.MessageUtils;
import app.game.PreferenceHelper;

import java.util.ArrayList;
import java.util.Locale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.services.ReportQuestionService;

public class ReportQuestionActivity extends AppCompatActivity {
    FrameLayout submitButton;
    TextView questionText;
    TextView answerText;
    TextView emailText;
    TextInputLayout suggestLayout;
    TextInputEditText suggestInput;
    TextInputEditText messageInput;
    /**
     * Starts empty and is replaced in onCreate by the first display entry, which is the hint row.
     * It is reused as the error text when no reason has been chosen.
     */
    String firstReasonText = "";
    /**
     * Stays -1 when the launching intent carries no "id" extra, and is forwarded to the service as
     * is.
     */
    int questionId;
    PreferenceHelper prefs;
    /**
     * Holds the entry from report_question_reason at the same index as the selected display row.
     * It is null until the spinner reports a selection.
     */
    String reason;
    ImageView titleImage;
    /**
     * These five snapshots are never shown. They are forwarded to the service under the keys
     * "question" and "ans1" to "ans4".
     */
    String questionSnapshot;
    String answer1Snapshot;
    String answer2Snapshot;
    String answer3Snapshot;
    String answer4Snapshot;
    boolean reasonSelected;

    /**
     * Runs from attachBaseContext, before onCreate, so the prefs field is not set yet and a
     * separate helper is built here. It also changes the JVM default Locale. On API levels above
     * 24 it returns a new configuration context; otherwise it changes the existing Resources
     * configuration and returns the same context.
     */
    private Context wrapLocaleContext(Context context) {
        PreferenceHelper prefs = new PreferenceHelper(context);
        String lang = prefs.getString("lang");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        if (Build.VERSION.SDK_INT > 24) {
            return this.createConfigurationLocaleContext(context, locale);
        }
        return this.updateLegacyLocale(context, locale);
    }

    @TargetApi(25)
    private Context createConfigurationLocaleContext(Context context, Locale locale) {
        // Copies the configuration so that the base context's own configuration object is left
        // unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private Context updateLegacyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // The legacy path changes the shared configuration object in place, so every user of these
        // Resources sees the new locale.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_report_question);

        this.getSupportActionBar().setTitle("");
        this.getSupportActionBar().setElevation(0);
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        this.getSupportActionBar().setCustomView(R.layout.custom_action_bar_no_drawer);
        // The title view is looked up inside the custom action bar layout inflated just above, not
        // in the activity layout.
        this.titleImage = this.getSupportActionBar().getCustomView().findViewById(R.id.title);

        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.bg_green)));
        this.getSupportActionBar().setElevation(0f);

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#39bf96"));

        this.prefs = new PreferenceHelper(this);

        this.suggestLayout = findViewById(R.id.suggestEditContainer);
        // Starts hidden. onItemSelected shows it for every row except 0 and 7.
        suggestLayout.setVisibility(View.GONE);

        this.suggestInput = findViewById(R.id.suggestEditText);
        this.messageInput = findViewById(R.id.messageEditText);
        this.emailText = findViewById(R.id.emailEditText);

        this.questionId = this.getIntent().getIntExtra("id", -1);
        this.questionText = findViewById(R.id.questionText);
        String question = this.getIntent().getStringExtra("question");
        this.questionText.setText(question);

        this.answerText = findViewById(R.id.answerText);
        String answer = this.getIntent().getStringExtra("answer");
        this.answerText.setText(this.getText(R.string.correct_answer) + " " + answer);

        this.questionSnapshot = this.getIntent().getStringExtra("questionSnapshot");
        this.answer1Snapshot = this.getIntent().getStringExtra("ans1Snapshot");
        this.answer2Snapshot = this.getIntent().getStringExtra("ans2Snapshot");
        this.answer3Snapshot = this.getIntent().getStringExtra("ans3Snapshot");
        this.answer4Snapshot = this.getIntent().getStringExtra("ans4Snapshot");

        this.submitButton = findViewById(R.id.submitButton);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission is blocked until reasonSelected is true. That flag is set only in
                // onItemSelected, when a non-hint row is selected. The message shown is the hint
                // text taken from the first display entry.
                if(!reasonSelected){
                    MessageUtils.showMessage(ReportQuestionActivity.this, firstReasonText, R.color.bg_red, Toast.LENGTH_SHORT);
                    return;
                }

                Intent intent = new Intent(ReportQuestionActivity.this,ReportQuestionService.class);
                intent.putExtra("id", questionId);
                intent.putExtra("message", messageInput.getText().toString());
                intent.putExtra("email", emailText.getText().toString());
                // Text typed into the suggestion field is still sent after a later selection hides
                // its container, because only visibility changes.
                if(suggestInput != null) {
                    intent.putExtra("suggestion", suggestInput.getText().toString());
                }
                else{
                    intent.putExtra("suggestion", "");
                }
                intent.putExtra("reason", reason);
                intent.putExtra("question", questionSnapshot);
                intent.putExtra("ans1", answer1Snapshot);
                intent.putExtra("ans2", answer2Snapshot);
                intent.putExtra("ans3", answer3Snapshot);
                intent.putExtra("ans4", answer4Snapshot);

                try {
                    // If starting the service throws, the exception goes to Crashlytics, and the
                    // thanks message and the delayed finish still follow.
                    startService(intent);
                }
                catch (Exception ex){
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }

                MessageUtils.showMessage(ReportQuestionActivity.this, getString(R.string.add_question_thanks), R.color.bg_green, Toast.LENGTH_SHORT);

                // The activity closes 3000 ms later so the confirmation stays visible first. The
                // Handler is bound to the main looper because this runs in a click callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 3000);

            }
        });

        ArrayList<String> optionsList = new ArrayList<String>();
        // These are two parallel arrays. The display strings fill the spinner, and the entry at
        // the same index in the second array becomes the reported reason. The values array must be
        // at least as long as the display array, or values[position] throws.
        String[] reasonsDisplay = getResources().getStringArray(R.array.report_question_reason_display);
        String[] values = getResources().getStringArray(R.array.report_question_reason);

        if(reasonsDisplay != null && reasonsDisplay.length > 0) {
            firstReasonText = reasonsDisplay[0];
        }
        for(int i=0; i<reasonsDisplay.length; i++){
            optionsList.add(this.getResources().getStringArray(R.array.report_question_reason_display)[i]);
        }

        Spinner spinner = (Spinner)findViewById(R.id.reasonDdl);


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_report_item, optionsList){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;

                // Only the dropdown list hides row 0, by returning a zero-height GONE view, so the
                // hint cannot be picked there. getView is not overridden, so the closed spinner
                // still shows the hint as its starting selection.
                if(position == 0) { //this is the hint
                    mView = new TextView(getContext());
                    ((TextView) mView).setHeight(0);
                    mView.setVisibility(View.GONE);
                }
                else {
                    // Passing null instead of convertView makes the base adapter inflate a fresh
                    // row. A recycled hidden hint view is therefore never reused for a visible
                    // row.
                    mView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also calls this once for the starting position 0. After that call,
                // reason holds values[0] and reasonSelected is false.
                reason = values[position];
                reasonSelected = position != 0;

                // For example, choosing row 3 shows the suggestion field, while row 7 or the hint
                // row hides it.
                if(position == 7 || position == 0){
                    suggestLayout.setVisibility(View.GONE);
                }
                else{
                    suggestLayout.setVisibility(View.VISIBLE);
                }

                // Rows 1, 2, 3/4 and 5 each set a reason-specific hint. A row with no matching
                // branch keeps whatever hint the field had before.
                if(position == 1){
                    suggestInput.setHint(getString(R.string.report_suggest_another_answer));
                }
                else if(position == 2){
                    suggestInput.setHint(getString(R.string.report_which_answere_are_correct));
                }
                else if(position == 3 || position == 4){
                    suggestInput.setHint(getString(R.string.report_grammar_suggest_another_version));
                }
                else if(position == 5){
                    suggestInput.setHint(getString(R.string.report_country_suggest_another_version));
                }
                else if(position == 5){
                    suggestInput.setHint(getString(R.string.report_country_not_relevant));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the spinner still opens
                // normally.
                return false;
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the lifecycle to the IronSource SDK, as onResume does.
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale-adjusted context is built first and then wrapped by ViewPump, so inflated
        // views use the selected language's resources.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(this.wrapLocaleContext(newBase)));
    }
}
