/*
 * Shows a dialog where the user types a question and four answers, checks them on save and hands
 * them to a registered listener. Save runs validateInputs; on success it sets confirmed and
 * dismisses, and onDismiss then reads the five fields and calls the listener. The close button
 * clears confirmed before dismissing, so that path and any other dismissal with confirmed false
 * deliver nothing. onResume sizes and centres the window each time the dialog returns to the
 * foreground.
 */
package app.quiz.question;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.game.MessageUtils;

import qualatix.com.quiz360.R;

public class AddChallengeQuestionDialogFragment extends DialogFragment {
    public static String TAG ="AddChallengeQuestionDialogFragment";
    EditText questionText, answer1Text, answer2Text, answer3Text, answer4Text;
    TextView errorText;
    ProgressBar progressBar;
    /**
     * Set true only after a successful save; onDismiss uses it to decide whether to report the
     * text.
     */
    boolean confirmed;

    Button saveButton;
    ImageButton closeButton;

    /**
     * Receives the entered text. onDismiss calls it only when confirmed is true, so the flag
     * argument is always true here.
     */
    public interface QuestionDialogListener
    {
        public void onQuestionConfirmed(boolean confirmed, String question,  String ans1, String ans2, String ans3, String ans4);
    }
    private QuestionDialogListener listener;

    private void onCloseClicked(View v)
    {
        confirmed = false;
        this.dismiss();
    }

    /**
     * The question needs at least six characters, so "Why?" (4) fails. Each answer only needs to
     * be non-empty, and whitespace is not trimmed, so a single space passes. Each failure shows a
     * red message and returns false without checking further.
     */
    private boolean validateInputs(){
        if (questionText.getText().toString().isEmpty()  || questionText.getText().toString().length() < 6){
            MessageUtils.showMessage(getActivity(), getString(R.string.question_something_wrong),
                    R.color.red, 0 );
            return false;
        }
         if (answer1Text.getText().toString().isEmpty()  || answer2Text.getText().toString().isEmpty() ||
                answer3Text.getText().toString().isEmpty()  || answer4Text.getText().toString().isEmpty() ){
             MessageUtils.showMessage(getActivity(), getString(R.string.some_answers_are_missing),
                 R.color.red, 0 );
            return false;
         }

        return true;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_challenge_question_dialog, container, false);
        questionText =v.findViewById(R.id.questionText);

        answer1Text = v.findViewById(R.id.ans1Text);
        answer2Text = v.findViewById(R.id.ans2Text);
        answer3Text = v.findViewById(R.id.ans3Text);
        answer4Text = v.findViewById(R.id.ans4Text);
        errorText = v.findViewById(R.id.errorMessage);
        progressBar = v.findViewById(R.id.progressView);
        closeButton = (ImageButton)v.findViewById(R.id.closePopup);
        closeButton.setOnClickListener(vi -> onCloseClicked(vi) );

        saveButton = (Button)v.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               errorText.setVisibility(View.INVISIBLE);
                // Disabling first blocks further taps while this click is handled. The button is
                // re-enabled only if validation fails, since success closes the dialog.
                saveButton.setEnabled(false);
                if (validateInputs()) {
                    confirmed = true;
                    dismiss();
                }
                else{
                    saveButton.setEnabled(true);
                }
            }
        });
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fields are read here rather than at save time, so the listener gets whatever the
        // EditTexts hold when the dialog closes.
        if (listener!= null && confirmed){
            listener.onQuestionConfirmed(confirmed,
                    questionText.getText().toString(),
                    answer1Text.getText().toString(),
                    answer2Text.getText().toString(),
                    answer3Text.getText().toString(),
                    answer4Text.getText().toString());
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the size and centring are reapplied whenever the dialog comes
        // back. It then makes the decor background's InsetDrawable fully transparent; that cast
        // throws if the background is another drawable type.
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);

        // Height is 85% of the full display: a 2000 px tall screen gives 1700 px. Width fills the
        // parent.
        int height =  (int)(Resources.getSystem().getDisplayMetrics().heightPixels * 0.85);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,  height);

        ((InsetDrawable) getDialog().getWindow().getDecorView().getBackground()).setAlpha(0);
    }

    public static AddChallengeQuestionDialogFragment newInstance() {
        AddChallengeQuestionDialogFragment fragment = new AddChallengeQuestionDialogFragment();
        return fragment;
    }

    public void setListener(QuestionDialogListener listener){
        this.listener = listener;
    }

    /**
     * Same as setListener; AddChallenge passes the confirmation callback under this name.
     */
    public void setOnQuestionWrittenListener(QuestionDialogListener listener){
        setListener(listener);
    }
}
