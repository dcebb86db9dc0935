/*
 * Shows the explanation screen for a challenge before play and then launches the matching game
 * activity. newInstance packs colors, icon, category, names, game type and challenge id into
 * arguments; onCreate unpacks them, and onCreateView styles the layout by gameType (1 millionaire,
 * 2 four-in-a-row, any other value the regular rules). Pressing play logs an analytics event,
 * hides the controls, scales up the background, then runs a spinning loader alongside a short
 * countdown whose finish calls startGame. When the fragment stops it dismisses itself, and
 * onDismiss tells an optional listener whether a game was launched.
 */
package app.quiz.question;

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

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.ChallengeGamePlay;
import qualatix.com.quiz360.activities.FourGameActivity;
import qualatix.com.quiz360.activities.MillionaireActivity;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.QuestionsManager;

public class ChallengeExplainDialog extends DialogFragment {
    /**
     * Color string from the "backgroundColor" argument; it feeds Color.parseColor several times,
     * so it must be a format parseColor accepts, such as "#RRGGBB".
     */
    String mainColor;
    String secondaryColor;
    String icon;
    String category;
    /**
     * -1 marks "no type given"; any value other than 1, 2 or 7 is treated as a regular challenge
     * in both the layout and startGame.
     */
    int gameType = -1;
    String gameTypeName;
    int challengeId;
    private String categoryName;
    ImageView dialogContentBg;
    ImageView categoryIcon;
    ImageView iconMainCircle;
    ImageView categoriesIconBG;
    ImageView gameExplainBG;
    ImageView loader;

    ConstraintLayout rootLayout;


    Button closeButton;
    TextView gameTypeTv;
    TextView gameExplain;
    Button playButton;
    TextView categoryTv;
    TextView levelStartCountdown;

    /**
     * The id is stored under "challengeID", the key onCreate reads and startGame forwards to the
     * game activity.
     */
    public static ChallengeExplainDialog newInstance(int id, String backgroundColor, String secondaryColor, String icon, String category,
                                              String gameTypeName, int gameType, String categoryName) {
        Bundle bundle = new Bundle();
        bundle.putString("backgroundColor", backgroundColor);
        bundle.putString("secondaryColor", secondaryColor);
        bundle.putString("icon", icon);
        bundle.putString("category", category);
        bundle.putString("gameTypeName", gameTypeName);
        bundle.putInt("gameType", gameType);
        bundle.putInt("challengeID", id);
        bundle.putString("categoryName", categoryName);


        ChallengeExplainDialog fragment = new ChallengeExplainDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the dialog window always fills the screen.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    private FirebaseAnalytics analytics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        if (getArguments() != null) {
            mainColor = getArguments().getString("backgroundColor");
            secondaryColor = getArguments().getString("secondaryColor");
            icon = getArguments().getString("icon");
            category = getArguments().getString("category");
            // Defaults to -1 when the argument is missing; the other getters fall back to null, or
            // to 0 for challengeID.
            gameType = getArguments().getInt("gameType", -1);
            gameTypeName = getArguments().getString("gameTypeName");
            challengeId = getArguments().getInt("challengeID");
            categoryName = getArguments().getString("categoryName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE,
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getDialog().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // Throws if mainColor is null or not a color string parseColor accepts.
        getDialog().getWindow().setStatusBarColor(Color.parseColor(mainColor));
        View view = inflater.inflate(R.layout.fragment_challenge_explain, parent, false);
        rootLayout = view.findViewById(R.id.explainParentLo);
        categoryTv = view.findViewById(R.id.categoryTv);
        gameTypeTv = view.findViewById(R.id.gameTypeTv);
        // Only game types 8 and 5 show gameTypeName in categoryTv; all others leave it empty.
        categoryTv.setText(gameType == 8 || gameType == 5 ? gameTypeName : "");
        String catString = category;
        // Maps the category to a string resource name by dropping whitespace and lowercasing:
        // "General Knowledge" looks up "generalknowledge". getIdentifier returns 0 when no such
        // string exists, and the code then shows the raw category text.
        int categoryID = getActivity().getResources().getIdentifier(catString.replaceAll("\\s", "").toLowerCase(), "string", getActivity().getPackageName());
        if (gameType == 2) {
            gameTypeTv.setText(R.string.four_in_a_row);
        } else if (gameType == 1) {
            gameTypeTv.setText(R.string.millionaire_challenge_title);
        } else {
            if (categoryID > 0) {
                gameTypeTv.setText(getActivity().getResources().getString(categoryID));
            } else {
                gameTypeTv.setText(category);
            }
        }

        categoryIcon = view.findViewById(R.id.categoryIcon);
        iconMainCircle = view.findViewById(R.id.iconMainCircle);
        categoriesIconBG = view.findViewById(R.id.categoriesIconBG);
        gameExplainBG = view.findViewById(R.id.gameExplainBG);
        closeButton = view.findViewById(R.id.closeButton);

        closeButton.setOnClickListener((v) -> onCloseClicked(v));
        gameExplain = view.findViewById(R.id.gameExplain);
        playButton = view.findViewById(R.id.playButton);
        // The millionaire type replaces the round icon background with a 1.4:1 shape that spans
        // the full width between both parent edges; 0 stands for the parent id in these
        // constraints.
        if (gameType == 1) {
            gameExplainBG.setImageResource(R.drawable.millionaire_screen_bg);
            gameExplainBG.setVisibility(View.VISIBLE);
            gameExplain.setText(R.string.millionaire_rules);
            iconMainCircle.setBackground(getResources().getDrawable(R.drawable.millionaire_explain_center_bg));
            categoriesIconBG.setVisibility(View.INVISIBLE);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) iconMainCircle.getLayoutParams();
            params.dimensionRatio = "1.4:1";
            params.matchConstraintPercentWidth = 1.0f;
            params.leftToLeft = 0;
            params.rightToRight = 0;
            playButton.setBackgroundResource(R.drawable.millionaire_explain_play_button);
        } else if (gameType == 2) {
            iconMainCircle.setBackground(getResources().getDrawable(R.drawable.four_explain_center_bg));
            categoriesIconBG.setVisibility(View.INVISIBLE);
            gameExplainBG.setImageResource(R.drawable.four_screen_bg);
            gameExplainBG.setVisibility(View.VISIBLE);
            gameExplain.setText(R.string.four_game_rules);

            QuestionsManager qm = new QuestionsManager() {
                @Override
                public void onLoadFinished() {

                }

                @Override
                public void onDatabaseError() {

                }
            };
            qm.startFetchTask(getActivity(), "general", 1);
        } else if (gameType == 7) {

            gameExplain.setText(R.string.challenge_regular_rules);
            gameExplainBG.setVisibility(View.INVISIBLE);
        } else {
            gameExplain.setText(R.string.challenge_regular_rules);
            gameExplainBG.setVisibility(View.INVISIBLE);
        }

        loader = view.findViewById(R.id.loader);
        levelStartCountdown = view.findViewById(R.id.levelStartCountdown);
        playButton.setTextColor(Color.parseColor(mainColor));
        // The listener reads dialogContentBg when the button is clicked, after the view has been
        // assigned further down this method, so the scale animation has a target.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (analytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("challenge_type", gameType);
                    bundle.putInt("chellenge_id", challengeId);
                    bundle.putString("chellenge_name", category);
                    bundle.putString("chellenge_category", categoryName);

                    analytics.logEvent("challenge_explain_play_clicked", bundle);
                }
                playButton.setVisibility(View.INVISIBLE);
                gameExplain.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.INVISIBLE);
                // Scales the background from 1x to 1.5x on both axes over 700 ms; the loader and
                // countdown start only when the scale ends.
                ObjectAnimator scaleDown = ObjectAnimator.ofFloat(dialogContentBg, "scaleX", 1f, 1.5f);
                ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(dialogContentBg, "scaleY", 1f, 1.5f);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(700);
                set.playTogether(scaleDown, scaleDownY);
                set.start();
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        loader.setVisibility(View.VISIBLE);
                        levelStartCountdown.setVisibility(View.VISIBLE);
                        runLoaderAnimation();
                        startCountdown();
                    }
                });
            }
        });
        // The icon argument names a drawable resource; when no match is found (id 0) the image is
        // cleared.
        int resID = getActivity().getResources().getIdentifier(icon, "drawable", getActivity().getPackageName());
        if (resID > 0) {
            categoryIcon.setImageResource(resID);
        } else {
            categoryIcon.setImageResource(0);
        }
        dialogContentBg = view.findViewById(R.id.dialogContentBg);
        dialogContentBg.getBackground().setColorFilter(Color.parseColor(mainColor), PorterDuff.Mode.SRC_OVER);
        // The background starts fully transparent while its color filter paints it with mainColor.
        dialogContentBg.setAlpha(0);

        return view;
    }

    private void onCloseClicked(View v) {
        dismiss();
    }
    /**
     * Spins the loader four full turns (1440 degrees) at constant speed over 4000 ms, then fades
     * the loader and the countdown text to invisible over 700 ms.
     */
    private void runLoaderAnimation(){
        ObjectAnimator rotate = ObjectAnimator.ofFloat(loader, "rotation", 0, 1440);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(4000);
        rotate.start();
        rotate.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ObjectAnimator alpha = ObjectAnimator.ofFloat(loader, "alpha", 1, 0);
                alpha.setInterpolator(new LinearInterpolator());
                alpha.setDuration(700);
                alpha.start();
                ObjectAnimator alpha2 = ObjectAnimator.ofFloat(levelStartCountdown, "alpha", 1, 0);
                alpha2.setInterpolator(new LinearInterpolator());
                alpha2.setDuration(700);
                alpha2.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
    CountDownTimer countdownTimer;
    boolean launched;
    boolean counting;
    /**
     * Waits 200 ms, then counts down for 3500 ms in 1000 ms steps, so the game starts about 3.7 s
     * after the scale-up ends, while the 4 s loader spin is still running.
     */
    private void startCountdown() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                countdownTimer = new CountDownTimer(3500, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        counting = true;
                        // Integer division means the first tick, at 3500 ms left, shows 3, and
                        // each later tick shows one less.
                        long seconds = millisUntilFinished / 1000;
                        // A sound is played on every tick, alongside the number.
                        ApplicationData.playSound(3, getActivity());
                        levelStartCountdown.setText(seconds + "");
                    }

                    @Override
                    public void onFinish() {

                        counting = false;
                        startGame();
                    }
                };
                countdownTimer.start();;
            }
        }, 200);
    }

    /**
     * Does nothing if the fragment has lost its activity, so launched stays false. Type 1 opens
     * MillionaireActivity, type 2 opens FourGameActivity, and type 7 or any other value opens
     * ChallengeGamePlay; each receives the same extras.
     */
    private void startGame() {
        if (getActivity() != null) {
            launched = true;
            Intent i = null;
            if (gameType == 1) {
                i = new Intent(getActivity(), MillionaireActivity.class);
            } else if (gameType == 7) {
                i = new Intent(getActivity(), ChallengeGamePlay.class);
            } else if (gameType == 2) {
                i = new Intent(getActivity(), FourGameActivity.class);
            } else {//regular
                i = new Intent(getActivity(), ChallengeGamePlay.class);
            }
            i.putExtra("challengeID", challengeId);
            i.putExtra("mainColor", mainColor);
            i.putExtra("secondaryColor", secondaryColor);
            // The activity receives categoryName as "category" and the category argument as
            // "challengeName", the reverse of how this class names them.
            i.putExtra("category", categoryName);
            i.putExtra("challengeName", category);
            startActivity(i);
        }
    }

    /**
     * Dismisses whenever the fragment stops, including when the launched game activity covers it;
     * the state-loss variant keeps the dismissal from failing after the state has been saved.
     */
    @Override
    public void onStop() {
        super.onStop();
        dismissAllowingStateLoss();
        dismiss();
    }

    /**
     * Receives true only if startGame created an intent and started the game before the dialog
     * went away.
     */
    interface DismissListener {
        void onDismissed(boolean dismiss);
    }

    private ChallengeExplainDialog.DismissListener dismissListener = null;

    /**
     * Passes launched so the listener can tell a started game apart from the user closing the
     * dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed(launched);
        }
    }

    public void setDismissListener(ChallengeExplainDialog.DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }
}
