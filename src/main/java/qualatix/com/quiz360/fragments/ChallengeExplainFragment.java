/*
 * Shows a full-screen dialog that explains a challenge, then runs an animated countdown and opens
 * the game activity that matches its game type. newInstance packs the arguments into a Bundle,
 * onCreate copies them into fields, and onCreateView styles the window and views by gameType.
 * Tapping play logs an analytics event, hides the controls and grows the glow; when that ends, the
 * spinner and countdown start, and the countdown's finish calls launchGame, which sets launched.
 * When the fragment stops, the dialog is dismissed and onDismiss passes launched to the listener
 * given through setDismissListener.
 */
package qualatix.com.quiz360.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import res.AppResources;
import res.IdRes;
import res.LayoutIds;
import res.StringIds;

import qualatix.com.quiz360.activities.ChallengeGamePlay;
import qualatix.com.quiz360.activities.FourGameActivity;
import qualatix.com.quiz360.activities.MillionaireActivity;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.QuestionsManager;

public class ChallengeExplainFragment extends DialogFragment {

    /**
     * Stays -1 when no arguments are supplied; -1 matches no specific case, so every switch-like
     * chain below takes its default branch.
     */
    int gameType = -1;
    int challengeId;
    String backgroundColor;
    String secondaryColor;
    String icon;
    String challengeName;
    String gameTypeName;
    TextView descriptionText;
    TextView titleText;
    TextView nameText;

    ImageView spinnerImage;
    ImageView backgroundImage;
    ImageView glowImage;
    ImageView secondaryImage;
    ImageView iconImage;
    ImageView categoryImage;
    Button playButton;
    Button closeButton;
    TextView countdownText;
    boolean isCounting;
    /**
     * Set only in launchGame just before the activity starts, and reported to the dismiss listener
     * so it can tell a launch from a plain close.
     */
    boolean launched;

    private FirebaseAnalytics analytics;
    private String categoryName;

    ConstraintLayout contentLayout;


    CountDownTimer countDownTimer;

    private void closeDialog(View view) {
        dismiss();
    }


    /**
     * The name parameter is stored under the key "category", while categoryName has its own key;
     * onCreate reads name back as challengeName from "category".
     */
    public static ChallengeExplainFragment newInstance(int challengeID, String backgroundColor, String secondaryColor, String icon, String name, String gameTypeName, int gameType, String categoryName) {

        Bundle args = new Bundle();
        args.putString("backgroundColor", backgroundColor);
        args.putString("secondaryColor", secondaryColor);
        args.putString("icon", icon);
        args.putString("category", name);
        args.putString("gameTypeName", gameTypeName);

        args.putInt("gameType", gameType);
        args.putInt("challengeID", challengeID);
        args.putString("categoryName", categoryName);


        ChallengeExplainFragment fragment = new ChallengeExplainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void playSpinAnimation() {

        // 1440 degrees is four full turns over 4000 ms, so with the linear interpolator the
        // spinner turns once per second.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(spinnerImage, "rotation", 0, 1440);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.setDuration(4000);
        objectAnimator.start();
        // Adding the listener after start() still works because the animation ends on a later
        // frame, after this call returns.
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Once the spin ends, the spinner and the countdown digits fade out together over
                // 700 ms.
                ObjectAnimator animator2 = ObjectAnimator.ofFloat(spinnerImage, "alpha", 1, 0);
                animator2.setInterpolator(new LinearInterpolator());
                animator2.setDuration(700);
                animator2.start();

                ObjectAnimator animator3 = ObjectAnimator.ofFloat(countdownText, "alpha", 1, 0);
                animator3.setInterpolator(new LinearInterpolator());
                animator3.setDuration(700);
                animator3.start();


            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void launchGame() {

        // Without an attached activity no Intent can be built, so nothing starts and launched
        // stays false.
        if (getActivity() != null) {
            // Set before startActivity so that the dismiss that follows the fragment stopping
            // already sees true.
            launched = true;
            Intent intent = null;
            // Type 1 opens MillionaireActivity, 2 opens FourGameActivity, and 7 or any other value
            // opens ChallengeGamePlay.
            if (gameType == 1) {
                intent = new Intent(getActivity(), MillionaireActivity.class);

            } else if (gameType == 7) {
                intent = new Intent(getActivity(), ChallengeGamePlay.class);
            } else if (gameType == 2) {
                intent = new Intent(getActivity(), FourGameActivity.class);
            } else {
                intent = new Intent(getActivity(), ChallengeGamePlay.class);
            }
            intent.putExtra("challengeID", challengeId);
            intent.putExtra("mainColor", backgroundColor);
            intent.putExtra("secondaryColor", secondaryColor);
            // The extra "category" carries categoryName here, not the value that came in under the
            // argument key "category".
            intent.putExtra("category", categoryName);
            intent.putExtra("challengeName", challengeName);

            startActivity(intent);
        }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the fields keep their defaults: null strings, 0 for challengeId and -1
        // for gameType.
        if (getArguments() != null) {
            backgroundColor = getArguments().getString("backgroundColor");
            secondaryColor = getArguments().getString("secondaryColor");
            icon = getArguments().getString("icon");
            challengeName = getArguments().getString("category");
            gameType = getArguments().getInt("gameType", -1);
            gameTypeName = getArguments().getString("gameTypeName");
            challengeId = getArguments().getInt("challengeID");
            categoryName = getArguments().getString("categoryName");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // Color.parseColor expects a form such as "#RRGGBB" and throws IllegalArgumentException on
        // a string it cannot parse, so backgroundColor must be a valid color here.
        getDialog().getWindow().setStatusBarColor(Color.parseColor(backgroundColor));
        View view = inflater.inflate(LayoutIds.fragment_challenge_explain, container, false);


        contentLayout = view.findViewById(IdRes.content_layout);

        titleText = view.findViewById(IdRes.game_type_name);
        // Only game types 8 and 5 show the game type name as a title; all others get an empty
        // title.
        if (gameType == 8 || gameType == 5) {
            titleText.setText(gameTypeName);
        } else {
            titleText.setText("");
        }
        nameText = view.findViewById(IdRes.challenge_name);
        // Whitespace is stripped and the name lowercased to form a string resource name, e.g.
        // "Daily Quiz" becomes "dailyquiz"; getIdentifier returns 0 when no such resource exists,
        // so the raw name is shown instead.
        String nid = challengeName.replaceAll("\\s", "").toLowerCase();
        int id = getActivity().getResources().getIdentifier(nid, "string", getActivity().getPackageName());
        // Types 2 and 1 always use their fixed names, even when a matching string resource exists.
        if (gameType == 2) {
            nameText.setText(StringIds.four_game_name);
        } else if (gameType == 1) {
            nameText.setText(StringIds.millionaire_name);
        } else if (id > 0) {
            nameText.setText(getActivity().getResources().getString(id));
        } else {
            nameText.setText(challengeName);
        }

        iconImage = view.findViewById(IdRes.icon_image);
        backgroundImage = view.findViewById(IdRes.background_image);
        secondaryImage = view.findViewById(IdRes.secondary_image);
        categoryImage = view.findViewById(IdRes.category_image);
        closeButton = view.findViewById(IdRes.close_button);
        closeButton.setOnClickListener(this::closeDialog);
        descriptionText = view.findViewById(IdRes.description_text);
        playButton = view.findViewById(IdRes.play_button);

        if (gameType == 1) {
            categoryImage.setImageResource(AppResources.millionaire_category);
            categoryImage.setVisibility(View.VISIBLE);
            descriptionText.setText(StringIds.millionaire_description);
            backgroundImage.setBackground(getResources().getDrawable(AppResources.millionaire_background));
            secondaryImage.setVisibility(View.INVISIBLE);


            // The cast assumes the background image sits directly in a ConstraintLayout; any other
            // parent would throw ClassCastException.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) backgroundImage.getLayoutParams();
            lp.I = "1.4:1";
            lp.V = 1.0f;
            lp.e = ConstraintLayout.LayoutParams.PARENT_ID; //0
            lp.h = ConstraintLayout.LayoutParams.PARENT_ID; //0

            playButton.setBackgroundResource(AppResources.millionaire_play_button);

        } else if (gameType == 2) {
            backgroundImage.setBackground(getResources().getDrawable(AppResources.four_game_background));
            secondaryImage.setVisibility(View.INVISIBLE);
            categoryImage.setImageResource(AppResources.four_game_category);
            categoryImage.setVisibility(View.VISIBLE);
            descriptionText.setText(StringIds.four_game_description);
            // Both callbacks are empty, so this view neither waits for nor reacts to the result of
            // the fetch.
            QuestionsManager questionsManager = new QuestionsManager() {
                @Override
                public void onQuestionsReady() {

                }

                @Override
                public void onQuestionsFailed() {

                }
            };
            questionsManager.fetchQuestions(getActivity(), "general", 1);
        } else if (gameType == 7) {
            descriptionText.setText(StringIds.challenge_description);
            categoryImage.setVisibility(View.INVISIBLE);
        } else {
            descriptionText.setText(StringIds.challenge_description);
            categoryImage.setVisibility(View.INVISIBLE);
        }

        spinnerImage = view.findViewById(IdRes.spinner_image);
        countdownText = view.findViewById(IdRes.countdown_text);

        playButton.setTextColor(Color.parseColor(backgroundColor));

        // glowImage is only assigned further down, but this listener runs on a tap after
        // onCreateView has returned, so the field is set by then.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (analytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("challenge_type", gameType);
                    bundle.putInt("chellenge_id", challengeId);
                    bundle.putString("chellenge_name", challengeName);
                    bundle.putString("chellenge_category", categoryName);

                    analytics.logEvent("challenge_explain_play_clicked", bundle);
                }

                // Hiding the play and close buttons keeps them from being tapped again while the
                // animations and countdown run.
                playButton.setVisibility(View.INVISIBLE);
                descriptionText.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.INVISIBLE);
                ObjectAnimator animator = ObjectAnimator.ofFloat(glowImage, "scaleX", 1, 1.5f);
                ObjectAnimator animator2 = ObjectAnimator.ofFloat(glowImage, "scaleY", 1, 1.6f);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(700);
                set.playTogether(animator, animator2);
                set.start();

                // The spinner and countdown appear only after the 700 ms glow growth finishes, so
                // the two phases run one after the other.
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        spinnerImage.setVisibility(View.VISIBLE);
                        countdownText.setVisibility(View.VISIBLE);

                        playSpinAnimation();
                        startCountdown();

                    }

                });

            }
        });

        // The icon string is resolved as a drawable resource name; when none matches, resource 0
        // clears the image.
        int l = getActivity().getResources().getIdentifier(icon, "drawable", getActivity().getPackageName());
        if (l > 0) {
            iconImage.setImageResource(l);
        } else {
            iconImage.setImageResource(0);
        }
        glowImage = view.findViewById(IdRes.glow_image);
        // SRC_OVER draws the main color over the glow's background drawable, and alpha 0 starts
        // the glow fully transparent.
        glowImage.getBackground().setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.SRC_OVER);
        glowImage.setAlpha(0);
        return view;
    }

    private void startCountdown() {
        // The 200 ms delay starts the countdown slightly after the spin begins, so the 3500 ms
        // countdown ends at about 3700 ms, before the 4000 ms spin finishes.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countDownTimer = new CountDownTimer(3500, 1000) {
                    @Override
                    public void onTick(long l) {
                        isCounting = true;

                        // Integer division turns the remaining milliseconds into whole seconds,
                        // e.g. the first tick at 3500 ms shows 3.
                        long seconds = l / 1000;
                        // A sound plays on every tick, so each displayed number has its own cue.
                        ApplicationData.playSound(3, getActivity());
                        countdownText.setText("" + seconds);

                    }

                    @Override
                    public void onFinish() {
                        isCounting = false;
                        // Reaching the end of the countdown is what starts the game; it is the
                        // only place launchGame is called.
                        launchGame();
                    }
                };
                countDownTimer.start();
            }
        }, 200);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional; without one, a dismiss has no effect beyond closing the
        // dialog.
        if (this.dismissListener != null)
            this.dismissListener.onDismiss(launched);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, the dialog window is stretched to fill the whole screen
        // in both directions.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping, including when launchGame moves to the new activity, closes the dialog, which
        // then reaches onDismiss with the current launched value.
        dismissAllowingStateLoss();
        dismiss();
    }


    /**
     * Package-private, so only code in this package can implement it and pass it to
     * setDismissListener.
     */
    interface DismissListener {
        void onDismiss(boolean launched);
    }

    //Interface initialization
    private DismissListener dismissListener = null;

    //Setter Method
    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }
}
