/*
 * Shows a roughly five-second prompt, with a number counting down and a spinning image, asking
 * whether to continue, and reports the choice together with the don't-show-again checkbox state to
 * the host activity. The host must implement ContinueGameListener, which onAttach checks. The ok
 * button calls onContinueSelected. The close and cancel buttons, a back or outside cancel, and
 * timer expiry call onDialogDismissed.
 */
package app.quiz.question;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import qualatix.com.quiz360.R;

public class ContinueGameDialog extends DialogFragment {


    private ContinueGameListener listener;
    ImageView countDownSpinner;
    Button closeButton, cancelButton;
    ImageView okButton;
    CheckBox dontShowAgainCheckBox;
    TextView countdownText;
    /**
     * Started in onCreateView and cancelled in onDestroyView.
     */
    CountDownTimer countDownTimer;

    public ContinueGameDialog() {
    }

    public static ContinueGameDialog newInstance(String s1, String s2) {
        ContinueGameDialog fragment = new ContinueGameDialog();
        return fragment;
    }


    private void onClosePressed(View view) {
        listener.onDialogDismissed(dontShowAgainCheckBox.isChecked());
        dismiss();
    }

    private void onOkPressed(View view) {
        listener.onContinueSelected(dontShowAgainCheckBox.isChecked());
        dismiss();
    }

    private void onCancelPressed(View view) {
        listener.onDialogDismissed(dontShowAgainCheckBox.isChecked());
        dismiss();
    }

    /**
     * Turns the image through 1800 degrees, five full turns, in 5200 ms with a linear interpolator
     * so the speed stays constant; the attached listener's callbacks are all empty.
     */
    private void startSpinner() {

        ObjectAnimator anim = ObjectAnimator.ofFloat(countDownSpinner, "rotation", 0f, 1800f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(5200L);
        anim.start();

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The listener is taken from the attaching context, so a host that does not implement
            // the interface fails here with ClassCastException.
            listener = (ContinueGameListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement EditNameDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Transparent window background and status bar let the layout draw over the whole screen.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getDialog().getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        View view = inflater.inflate(R.layout.fragment_continue_game_dialog, container, false);
        countDownSpinner = view.findViewById(R.id.countDownSpinner);
        dontShowAgainCheckBox = view.findViewById(R.id.dontShowAgainCB);

        closeButton = view.findViewById(R.id.closePopupIcon);
        closeButton.setOnClickListener(v -> onClosePressed(v));

        okButton = view.findViewById(R.id.okButton);
        okButton.setOnClickListener(v -> onOkPressed(v));

        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(v -> onCancelPressed(v));

        countdownText = view.findViewById(R.id.countdownTV);

        // Ticks every 1000 ms from 5400 ms; each tick shows whole seconds, e.g. 5400/1000 = 5
        // first, then lower values, and expiry counts as a dismissal.
        countDownTimer = new CountDownTimer(5400, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                countdownText.setText("" + seconds);
            }

            @Override
            public void onFinish() {
                listener.onDialogDismissed(dontShowAgainCheckBox.isChecked());
                dismiss();
            }
        };
        countDownTimer.start();
        startSpinner();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The full-screen size is set in onResume, once the dialog window exists.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onDialogDismissed(dontShowAgainCheckBox.isChecked());
    }

    @Override
    public void onDestroyView() {
        // Cancelled before the view is torn down, so onFinish cannot call the listener or dismiss
        // after the views are gone.
        countDownTimer.cancel();
        super.onDestroyView();
    }

    public interface ContinueGameListener {
        void onDialogDismissed(boolean dontShowAgain);

        void onContinueSelected(boolean dontShowAgain);
    }

}
