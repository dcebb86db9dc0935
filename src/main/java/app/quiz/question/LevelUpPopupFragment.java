/*
 * Shows a full-screen popup reporting that a level was completed, built from the score and level
 * passed to newInstance. onCreate reads both from the arguments. onCreateView makes the dialog
 * window transparent and fills the texts, and onResume stretches the window over the whole screen.
 * The close button plays a sound and dismisses the popup.
 */
package app.quiz.question;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;

public class LevelUpPopupFragment extends DialogFragment {

    Button closeButton;
    TextView levelUpText;
    TextView newLevelText;
    TextView nextLevelText;
    TextView levelNumberText;
    TextView progressLabel;
    int score;
    int level;

    public LevelUpPopupFragment() {
        // Required empty public constructor
    }

    public static LevelUpPopupFragment newInstance(int score, int level) {
        Bundle bundle = new Bundle();
        bundle.putInt("score", score);
        bundle.putInt("level", level);

        LevelUpPopupFragment fragment = new LevelUpPopupFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            score = getArguments().getInt("score");
            level = getArguments().getInt("level");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The transparent background and status bar let the layout's own drawing reach the screen
        // edges; setStatusBarColor only takes effect when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
        // set.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getDialog().getWindow().setStatusBarColor(Color.TRANSPARENT);

        View view = inflater.inflate(R.layout.fragment_mplevel_popup, container, false);

        levelUpText = view.findViewById(R.id.levelUpText);

        newLevelText = view.findViewById(R.id.newLevelText);
        // Shows the next level. Level 4 gives the level label directly followed by 5, with no
        // space added.
        newLevelText.setText(getString(R.string.level) + (level + 1));

        nextLevelText =  view.findViewById(R.id.nextLevelText);
        nextLevelText.setText(getString(R.string.level_bar) + " " + level);
        // Replaces the text set on the line above, so the formatted completed-level message with
        // the level number is what appears.
        nextLevelText.setText(getString(R.string.mp_level_completed, level));

        levelNumberText = view.findViewById(R.id.levelNumberTextView);
        levelNumberText.setText(level + "");

        progressLabel = view.findViewById(R.id.progressLabel);
        // The score is used on both sides, so the label reads as a full bar, e.g. "120 / 120".
        progressLabel.setText(score + " / " + score);

        closeButton = view.findViewById(R.id.closePopup);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationData.playSound(5, getActivity());
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied once the dialog's window is showing, so the popup covers the full width and
        // height of the screen.
        int width = ActionBar.LayoutParams.MATCH_PARENT;
        int height = ActionBar.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setLayout(width, height);
    }
}
