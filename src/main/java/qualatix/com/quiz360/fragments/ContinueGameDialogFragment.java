/*
 * Full-screen, transparent dialog offering to continue a game, with a 5.4 second countdown and a
 * spinning image. The host Activity must implement ContinueGameFragmentInterface, which onAttach
 * enforces. Continue calls onContinueOK; cancel, dismiss or the timer running out call
 * onContinueCancel. Each of these passes the checkbox state and then closes the dialog. Every
 * button stops the timer first so the timeout cannot fire a second callback.
 */
package qualatix.com.quiz360.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import res.R;

public class ContinueGameDialogFragment extends DialogFragment {

    /**
     * fields
     */

    private ContinueGameFragmentInterface listener;

    Button dismissButton;

    ImageView continueButton;

    ImageView spinnerImage;

    TextView countdownText;

    Button cancelButton;

    CheckBox rememberCheckBox;

    CountDownTimer countdownTimer;

    /**
     * ctor
     */
    public ContinueGameDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * creates a new instance of continue game dialog
     */
    public static ContinueGameDialogFragment newInstance(String title, String msg) {
        ContinueGameDialogFragment frag = new ContinueGameDialogFragment();

        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host Context is cast to the listener interface; a failed cast is rethrown with
            // the host's name in the message, so attaching to any other host fails at once.
            listener = (ContinueGameFragmentInterface) context;

        } catch (ClassCastException e) {
            // The hosting activity does not implement the interface
            throw new ClassCastException(context.toString() + " must implement EditNameDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onResume() {
        super.onResume();

        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        // Set in onResume, when the dialog window exists and has been laid out, so the dialog
        // fills the whole screen.
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Colour 0 is fully transparent, both for the window background and for the status bar
        // below.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        final Window window = getDialog().getWindow();

        // at least API 21
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(0);

        View view = inflater.inflate(R.layout.fragment_continue_game, container, false);

        spinnerImage = (ImageView) view.findViewById(R.id.spinnerImage);

        rememberCheckBox = (CheckBox) view.findViewById(R.id.rememberCheckBox);

        dismissButton = (Button) view.findViewById(R.id.dismissButton);
        dismissButton.setOnClickListener(v -> onDismissClicked(v));
        continueButton = (ImageView) view.findViewById(R.id.continueButton);
        continueButton.setOnClickListener(v -> onOkClicked(v));
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(v -> onCancelClicked(v));

        countdownText = (TextView) view.findViewById(R.id.countdownText);

        // Runs for 5400 ms with 1000 ms ticks, and CountDownTimer fires the first tick
        // immediately, so the label shows whole seconds left: 5, then about 4, 3, 2, 1. When it
        // ends, the timeout is treated the same as a cancel.
        countdownTimer = new CountDownTimer(5400, 1000) {

            public void onTick(long millisUntilFinished) {

                long seconds = millisUntilFinished / 1000;
                countdownText.setText("" + seconds);
            }

            public void onFinish() {

                listener.onContinueCancel(rememberCheckBox.isChecked());
                dismiss();
            }
        }.start();


        startSpinnerAnimation();

        return view;
    }

    private void onOkClicked(View view) {

        // Cancelling first keeps onFinish from calling the listener again after this choice.
        countdownTimer.cancel();
        listener.onContinueOK(rememberCheckBox.isChecked());
        dismiss();
    }

    private void onCancelClicked(View view) {

        countdownTimer.cancel();
        listener.onContinueCancel(rememberCheckBox.isChecked());
        dismiss();
    }

    private void onDismissClicked(View view) {

        countdownTimer.cancel();
        listener.onContinueCancel(rememberCheckBox.isChecked());
        dismiss();
    }


    private void startSpinnerAnimation() {

        // 1800 degrees is five full turns in 5200 ms at constant speed, finishing 200 ms before
        // the 5400 ms countdown ends. The listener is attached after start and all its callbacks
        // are empty.
        ObjectAnimator spinnerAnimator = ObjectAnimator.ofFloat(spinnerImage, "rotation", 0f, 1800f);
        spinnerAnimator.setInterpolator(new LinearInterpolator());
        spinnerAnimator.setDuration(5200);
        spinnerAnimator.start();

        spinnerAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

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
     * Each callback receives whether the remember checkbox was ticked when the dialog closed.
     */
    public interface ContinueGameFragmentInterface {
        void onContinueOK(boolean remember);
        void onContinueCancel(boolean remember);
    }

}
