/*
 * Shows a dialog announcing a new level with a score and a level number, built on the platform
 * android.app.DialogFragment rather than the androidx one. newInstance packs both values into the
 * arguments, onCreate reads them back and onCreateView formats them into the message. The close
 * button plays a sound and dismisses the dialog.
 */
package app.quiz.question;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;

public class NewLevelDialogFragment extends DialogFragment {
    private static final String SCORE_PARAM = "score", LEVEL_PARAM = "level";

    Button closeButton;
    String score;
    int level;
    public NewLevelDialogFragment() {
    }

    public static NewLevelDialogFragment newInstance(String score, int level) {
        Bundle b = new Bundle();
        b.putString(SCORE_PARAM, score);
        b.putInt(LEVEL_PARAM, level);
        NewLevelDialogFragment fragment = new NewLevelDialogFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, score stays null and level stays 0, and those values reach the
        // formatted text.
        if (getArguments() != null) {
            score = getArguments().getString(SCORE_PARAM);
            level = getArguments().getInt(LEVEL_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_level, container, false);

        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // new_level_text receives score as its first format argument and level as its second.
        String text = getString(R.string.new_level_text, score, level);
        TextView v = (TextView)view.findViewById(R.id.messageTv);
        v.setText(text);
        closeButton = (Button)view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sound plays before dismissing, while getActivity() still returns the
                // attached activity.
                ApplicationData.playSound(5, getActivity());
                NewLevelDialogFragment.this.dismiss();
            }
        });

        return view;
    }

}
