/*
 * Inflates a screen with a name-visibility checkbox, a notification group, a title, a check icon
 * and three confetti emitter views, and gives the host small hooks into it. onCreateView binds
 * every field, so startConfetti, hideNotifyGroup and isNameShown work only once the view exists;
 * before that the fields are null. startConfetti launches coloured particle bursts from the
 * emitters, and isNameShown reads the checkbox state.
 */
package app.quiz.question;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import com.plattysoft.leonids.ParticleSystem;

import qualatix.com.quiz360.R;

public class AddChallengeFinalFragment extends Fragment {
    CheckBox showNameCheckBox;
    Group notifyGroup;
    TextView titleText;
    ImageView checkIcon;
    View confettiTopRight, confettiTopCenter, confettiTopLeft;

    /**
     * Returns a fragment that carries an empty arguments bundle.
     */
    public static AddChallengeFinalFragment newInstance(String param1, String param2) {
        AddChallengeFinalFragment fragment = new AddChallengeFinalFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fires four one-shot bursts. Each system holds up to 75 particles that live 10000 ms, move at
     * 0.05–0.27, rotate between 45 and 90 and fade over the last 1000 ms. Green comes from the
     * top-left emitter, teal from the top-right, and pink and blue both come from the top-center
     * one. getActivity() is passed to every system, so call this only while the fragment is
     * attached.
     */
    public void startConfetti(){
        new ParticleSystem(getActivity(), 75, R.drawable.confeti_grean, 10000L)
                .setSpeedRange(0.05f, 0.27f)
                .setRotationSpeedRange(45.0F, 90.0F)
                .setFadeOut(1000L).oneShot(confettiTopLeft, 175);
        new ParticleSystem(getActivity(), 75, R.drawable.confeti_teal, 10000L)
                .setSpeedRange(0.05f, 0.27f)
                .setRotationSpeedRange(45.0F, 90.0F)
                .setFadeOut(1000L).oneShot(confettiTopRight, 175);
        new ParticleSystem(getActivity(), 75, R.drawable.confeti_pink, 10000L)
                .setSpeedRange(0.05f, 0.27f)
                .setRotationSpeedRange(45.0F, 90.0F)
                .setFadeOut(1000L).oneShot(confettiTopCenter, 175);
        new ParticleSystem(getActivity(), 75, R.drawable.confeti_blue, 10000L)
                .setSpeedRange(0.05f, 0.27f)
                .setRotationSpeedRange(45.0F, 90.0F)
                .setFadeOut(1000L).oneShot(confettiTopCenter, 175);


    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_challenge_final, container, false);
        // These lookups must match ids in fragment_add_challenge_final; a missing id leaves the
        // field null, and the later setVisibility or isChecked call on it throws.
        showNameCheckBox = view.findViewById(R.id.showMyNameCB);
        notifyGroup = (Group)view.findViewById(R.id.notifyGroup);
        titleText = view.findViewById(R.id.addChallengeFinalTitleTv);
        checkIcon = view.findViewById(R.id.checkIconImageView);
        confettiTopLeft = view.findViewById(R.id.emiter_top_left);
        confettiTopRight = view.findViewById(R.id.emiter_top_right);
        confettiTopCenter = view.findViewById(R.id.emiter_top_center);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("quiz360log", " AddChallengeFinalFragment onDestroyView");
    }

    public void hideNotifyGroup(){
        // INVISIBLE keeps the group's space in the layout, unlike GONE, so the surrounding views
        // do not shift.
        notifyGroup.setVisibility(View.INVISIBLE);
    }

    public boolean isNameShown() {
        return showNameCheckBox.isChecked();
    }
}
