/*
 * Modal dialog that collects a question text and four answer options for a challenge and hands
 * them to a registered QuestionListener. The submit button runs validateInput, which shows a toast
 * and keeps the dialog open on bad input, or sets confirmed and dismisses. The close button clears
 * confirmed and dismisses. onDismiss is the single place results are reported: the listener is
 * called there only when confirmed is true, and it reads the current text of the five inputs at
 * that moment. onResume sizes the dialog window once the dialog exists.
 */
package qualatix.com.quiz360.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import g2.ColorIds;
import g2.IdRes;
import g2.LayoutIds;
import g2.StringIds;

import qualatix.com.quiz360.bll.ToastHelper;

public class AddChallengeQuestionDialogFragment extends DialogFragment {

    /**
     * Held only in this field, not in the arguments bundle, so setQuestionListener must be called
     * on this instance before it is dismissed for the result to be delivered.
     */
    private QuestionListener listener;

    TextView errorText;
    EditText questionInput;
    EditText option1Input;
    EditText option2Input;
    EditText option3Input;
    EditText option4Input;
    Button submitButton;
    ImageButton closeButton;
    ProgressBar progressBar;
    /**
     * Starts false, so a dismissal that bypasses both buttons reports nothing unless submit
     * already succeeded.
     */
    boolean confirmed;

    public static String TAG = "AddChallengeQuestionDialogFragment";

    public interface QuestionListener {

        /*
        Listener used to notify the caller when a question was confirmed.
         */

    void onAddQuestionListener(boolean confirmed, String question,
                               String answer1, String answer2, String answer3, String answer4);

    }


    /**
     * Creates a new instance of this dialog fragment.
     *
     * @return A new instance of AddChallengeQuestionDialogFragment.
     */

    public static AddChallengeQuestionDialogFragment newInstance() {
        AddChallengeQuestionDialogFragment fragment = new AddChallengeQuestionDialogFragment();
        return fragment;
    }

    /**
     * Checks the question first and the answers second, so at most one toast appears per attempt;
     * returns true only when both checks pass.
     */
    private boolean validateInput() {

        /*
        Validates questions params.
         */

        boolean success = false;

        // The question needs at least 6 characters: "What?" (5) fails with the too-short toast,
        // while "Who won?" (8) passes on to the answer check.
        if (questionInput.getText().toString().isEmpty() || questionInput.getText().toString().length() < 6) {
            ToastHelper.show(getActivity(), getString(StringIds.question_too_short), ColorIds.toast_background, 0);

        } else if (option1Input.getText().toString().isEmpty() || option2Input.getText().toString().isEmpty() ||
            option3Input.getText().toString().isEmpty() || option4Input.getText().toString().isEmpty()) {
            ToastHelper.show(getActivity(), getString(StringIds.answers_missing), ColorIds.toast_background, 0);

        } else { success = true; }

        return success;
    }

    /**
     * Clearing confirmed here makes onDismiss skip the listener, so closing discards whatever was
     * typed.
     */
    private void onCloseClick(View v) {
        confirmed = false;
        dismiss();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(LayoutIds.dialog_add_challenge_question, container, false);
        questionInput = rootView.findViewById(IdRes.question_input);
        option1Input = rootView.findViewById(IdRes.answer1_input);
        option2Input = rootView.findViewById(IdRes.answer2_input);
        option3Input = rootView.findViewById(IdRes.answer3_input);
        option4Input = rootView.findViewById(IdRes.answer4_input);
        errorText = rootView.findViewById(IdRes.error_text);
        progressBar = rootView.findViewById(IdRes.progress_bar);

        closeButton = rootView.findViewById(IdRes.close_button);
        closeButton.setOnClickListener(v -> onCloseClick(v));
        submitButton = rootView.findViewById(IdRes.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorText.setVisibility(View.INVISIBLE);
                // The button stays disabled while validation runs, so repeated taps cannot start a
                // second dismissal; it is re-enabled only when validation fails.
                submitButton.setEnabled(false);
                if (validateInput()) {
                    confirmed = true;
                    dismiss();
                }
                else { submitButton.setEnabled(true); }
            }
        });

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Runs on every dismissal, but the listener sees only submissions that passed validation;
        // the confirmed argument is therefore always true when it is called.
        if (listener != null && confirmed) {
            listener.onAddQuestionListener(confirmed, questionInput.getText().toString(),
                    option1Input.getText().toString(), option2Input.getText().toString(),
                    option3Input.getText().toString(), option4Input.getText().toString());
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {

        super.onResume();
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        // Full width and 85% of the device's physical screen height, taken from the system display
        // metrics: a 2000 px tall screen gives a 1700 px dialog. The window background's alpha is
        // then set to 0, so only the inflated layout is visible. getDialog() must be non-null
        // here, which holds while the fragment is shown as a dialog.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                (int) ((Resources.getSystem().getDisplayMetrics().heightPixels) * .85));
        ((InsetDrawable)window.getDecorView().getBackground()).setAlpha(0);
    }

    /**
     * Replaces any earlier listener; passing null stops results from being reported.
     */
    public void setQuestionListener(QuestionListener listener) {
        this.listener = listener;
    }
}
