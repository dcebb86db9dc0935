/*
 * Shows one four-answer quiz question and styles, animates and colours it according to an integer
 * game type fixed at creation. newInstance packs every value into an arguments Bundle, onCreate
 * unpacks it, and onCreateView inflates a layout for the game type, formats the question text,
 * binds the buttons and styles them. A tap is debounced, all answers are disabled, and the answer
 * number goes to the hosting activity through AnswerListener. The host can then call showResult to
 * colour the picked and correct buttons, animateAnswersOut to slide them away, and showQuestion to
 * reuse the same fragment for the next question. For game type 0, a delayed call also raises the
 * question's asked count through QuestionsManager.
 */
package app.quiz.question;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.game.PreferenceHelper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.utils.Utils;

/**
 * The hosting activity must implement AnswerListener, or onAttach throws. Game types 1, 2 and 3
 * each get their own layout and look. Any other value, including 0 and the -1 used when the
 * argument is missing, falls into the plain default branches.
 */
public class QuestionFragment extends Fragment {
    /**
     * Answer numbers 1 to 4, used by the click handlers, markCorrect and markWrong, map to these
     * four buttons in order. The buttons are found in bindViews, so they are null until
     * onCreateView has run.
     */
    Button answerButton1;
    Button answerButton2;
    Button answerButton3;
    Button answerButton4;
    TextView questionText;
    TextView questionNumberText;
    TextView questionMark;
    /**
     * Filled from the arguments in onCreate and read only in onCreateView and resetAnswers.
     * showQuestion writes its data straight into the views and leaves these fields unchanged.
     */
    String question;
    String answer1;
    String answer2;
    String answer3;
    String answer4;
    /**
     * Only game type 0 reads askedCount and id. Both are passed unchanged to
     * QuestionsManager.incrementAskedCount three seconds after the view is built.
     */
    int askedCount;
    int id;
    /**
     * Decides the layout, the answer styling, the result colours and the slide animations.
     * onCreate sets it to -1 when the "gameType" argument is absent.
     */
    int gameType;
    /**
     * Shown as "n/5" for game type 1 and "n/10" for game type 2. Other types have no counter view,
     * so questionNumberText stays null for them.
     */
    int questionNumber;

    /**
     * onCreate replaces this with the stored "lang" preference when that value is non-empty. The
     * only value that changes output is "fr", which puts a space before an appended question mark.
     */
    String language="en";

    /**
     * Game types 2 and 3 pass this to Color.parseColor, both as it is and with an alpha byte
     * spliced in after the "#". It must therefore be in "#RRGGBB" form: an eight-digit colour
     * would become ten digits and fail to parse.
     */
    String mainColor;
    String secondaryColor;

    /**
     * The shadow views are styled and animated only for game type 2. The other types find them in
     * bindViews but never touch them.
     */
    ImageView answerShadow1;
    ImageView answerShadow2;
    ImageView answerShadow3;
    ImageView answerShadow4;


    PreferenceHelper preferences;

    /**
     * Implemented by the hosting activity, which receives the tapped button number from 1 to 4.
     */
    public interface AnswerListener {
        void onAnswerSelected(int answerNumber);
    }

    /**
     * The framework can recreate a fragment through this no-argument constructor, so every input
     * travels in the arguments Bundle set by newInstance rather than through constructor
     * parameters.
     */
    public QuestionFragment(){
        // Required empty public constructor
    }

    /**
     * True only when setUserVisibleHint ran while a view already existed. onCreateView skips
     * styling and the asked-count update when it is set.
     */
    private boolean userVisible = false;

    /**
     * Applies the per-type look to the four answers, then schedules their entrance and enables
     * them. Types 2 and 3 recolour layers inside the existing backgrounds. Types 1 and the default
     * swap in whole drawable resources. It runs on every new question, and in types 2 and 3 that
     * resets to white the fill that markCorrect or markWrong left behind.
     */
    private void styleAnswers() {
        if(gameType ==1) {
            answerButton1.setBackgroundResource(R.drawable.mp_answer_bg);
            answerButton1.setTextColor(getActivity().getResources().getColor(R.color.h2h_green_bg));
            answerButton2.setBackgroundResource(R.drawable.mp_answer_bg);
            answerButton2.setTextColor(getActivity().getResources().getColor(R.color.h2h_green_bg));
            answerButton3.setBackgroundResource(R.drawable.mp_answer_bg);
            answerButton3.setTextColor(getActivity().getResources().getColor(R.color.h2h_green_bg));
            answerButton4.setBackgroundResource(R.drawable.mp_answer_bg);
            answerButton4.setTextColor(getActivity().getResources().getColor(R.color.h2h_green_bg));
        }else if(gameType == 2){

            //////////////////////////////////////////////////////////////////////////////////////
            GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton1.getBackground()).findDrawableByLayerId(R.id.rounded_button);
            // The cast chain needs the button background to be a LayerDrawable that holds a
            // GradientDrawable layer with id rounded_button. Otherwise a ClassCastException or a
            // null layer ends the call. The replace puts the alpha byte 59 in front of the colour,
            // so "#1E88E5" becomes "#591E88E5", a translucent version of mainColor that is used
            // for the border and the shadow.
            layerDrawable.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(this.mainColor.replace("#", "#59"))); //border
            layerDrawable.setColor(getResources().getColor(R.color.white));
            answerButton1.setTextColor(Color.parseColor(this.mainColor));

            // In game type 2 each shadow image behind a button is filled with the same translucent
            // main colour as the border.
            GradientDrawable layerDrawableShadow = (GradientDrawable) ((LayerDrawable) answerShadow1.getBackground()).findDrawableByLayerId(R.id.rounded_button);
            layerDrawableShadow.setColor(Color.parseColor(this.mainColor.replace("#", "#59")));

            //////////////////////////////////////////////////////////////////////////////////////
            layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton2.getBackground()).findDrawableByLayerId(R.id.rounded_button);
            layerDrawable.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(this.mainColor.replace("#", "#59"))); //border
            layerDrawable.setColor(getResources().getColor(R.color.white));
            answerButton2.setTextColor(Color.parseColor(this.mainColor));

            layerDrawableShadow = (GradientDrawable) ((LayerDrawable) answerShadow2.getBackground()).findDrawableByLayerId(R.id.rounded_button);
            layerDrawableShadow.setColor(Color.parseColor(this.mainColor.replace("#", "#59")));

            //////////////////////////////////////////////////////////////////////////////////////
            layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton3.getBackground()).findDrawableByLayerId(R.id.rounded_button);
            layerDrawable.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(this.mainColor.replace("#", "#59"))); //border
            layerDrawable.setColor(getResources().getColor(R.color.white));
            answerButton3.setTextColor(Color.parseColor(this.mainColor));

            layerDrawableShadow = (GradientDrawable) ((LayerDrawable) answerShadow3.getBackground()).findDrawableByLayerId(R.id.rounded_button);
            layerDrawableShadow.setColor(Color.parseColor(this.mainColor.replace("#", "#59")));

            //////////////////////////////////////////////////////////////////////////////////////
            layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton4.getBackground()).findDrawableByLayerId(R.id.rounded_button);
            layerDrawable.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(this.mainColor.replace("#", "#59"))); //border
            layerDrawable.setColor(getResources().getColor(R.color.white));
            answerButton4.setTextColor(Color.parseColor(this.mainColor));

            layerDrawableShadow = (GradientDrawable) ((LayerDrawable) answerShadow4.getBackground()).findDrawableByLayerId(R.id.rounded_button);
            layerDrawableShadow.setColor(Color.parseColor(this.mainColor.replace("#", "#59")));

            //////////////////////////////////////////////////////////////////////////////////////
        }else if(gameType ==3){

            GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton1.getBackground()).findDrawableByLayerId(R.id.rounded_button);
            // Game type 3 uses the alpha byte 33 in place of 59, so "#1E88E5" becomes "#331E88E5",
            // a fainter border than type 2. This type has no shadow styling.
            layerDrawable.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(this.mainColor.replace("#", "#33"))); //border
            layerDrawable.setColor(getResources().getColor(R.color.white));
            answerButton1.setTextColor(Color.parseColor(this.mainColor));


            layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton2.getBackground()).findDrawableByLayerId(R.id.rounded_button);
            layerDrawable.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(this.mainColor.replace("#", "#33"))); //border
            layerDrawable.setColor(getResources().getColor(R.color.white));
            answerButton2.setTextColor(Color.parseColor(this.mainColor));


            layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton3.getBackground()).findDrawableByLayerId(R.id.rounded_button);
            layerDrawable.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(this.mainColor.replace("#", "#33"))); //border
            layerDrawable.setColor(getResources().getColor(R.color.white));
            answerButton3.setTextColor(Color.parseColor(this.mainColor));


            layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton4.getBackground()).findDrawableByLayerId(R.id.rounded_button);
            layerDrawable.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(this.mainColor.replace("#", "#33"))); //border
            layerDrawable.setColor(getResources().getColor(R.color.white));
            answerButton4.setTextColor(Color.parseColor(this.mainColor));

        }
        else{
            // Types 1 and the default set a whole new background resource. This also replaces any
            // colour that markCorrect or markWrong set earlier.
            answerButton1.setBackgroundResource(R.drawable.answer_bg);
            answerButton2.setBackgroundResource(R.drawable.answer_bg);
            answerButton3.setBackgroundResource(R.drawable.answer_bg);
            answerButton4.setBackgroundResource(R.drawable.answer_bg);
        }

        //animate the buttons
        Button[] buttons = {answerButton1, answerButton2, answerButton3, answerButton4};
        // Type 2 slides in each button with its shadow. Type 3 makes the buttons visible at once
        // with no animation. Types 1 and the default slide in the buttons alone.
        if(gameType ==3 || gameType ==2 ) {
            if(gameType == 2) {

                ImageView[] imageViews = {answerShadow1, answerShadow2, answerShadow3, answerShadow4};

                for (int i = 0; i < buttons.length; i++) {
                    final View button = buttons[i];
                    final View imageView = imageViews[i];
                    final int index = i;
                    // Each pair starts 200 ms after the previous one: index 0 at 0 ms, 1 at 200, 2
                    // at 400 and 3 at 600 ms.
                    button.postDelayed(() -> animateAnswerPair(button, imageView), index * 200);
                    if (i ==3 )
                    {
                        // enableAnswers runs right away on the last loop pass, not inside a posted
                        // runnable. The buttons can therefore be tapped as soon as styleAnswers
                        // returns, while later slide-ins are still pending.
                        enableAnswers();
                    }
                }
            }else {
                // Game type 3 sets each button VISIBLE directly, which undoes the INVISIBLE set by
                // resetAnswers or hideAnswers.
                for(int i=0 ;i<4;i++) {
                    buttons[i].setVisibility(View.VISIBLE);
                    if(i==3){
                        enableAnswers();
                    }
                }
            }
        }else {
            for (int i = 0; i < buttons.length; i++) {
                final View button = buttons[i];
                button.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable can fire up to 600 ms later, after the fragment has
                        // detached. Loading the animation needs a Context, so it is skipped when
                        // there is no activity.
                        if (getActivity() != null) {
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                            // With setFillAfter, each view stays in the animation's end state
                            // instead of snapping back when the animation finishes.
                            anim.setFillAfter(true);
                            button.startAnimation(anim);
                        }
                    }
                }, i * 200);
                if(i==3){
                    enableAnswers();
                }
            }
        }
    }

    /**
     * Called before the listener is notified, so the same question cannot take a second answer.
     * styleAnswers turns them back on for the next question.
     */
    private void disableAnswers(){
        answerButton1.setEnabled(false);
        answerButton2.setEnabled(false);
        answerButton3.setEnabled(false);
        answerButton4.setEnabled(false);
    }

    private void enableAnswers(){
        answerButton1.setEnabled(true);
        answerButton2.setEnabled(true);
        answerButton3.setEnabled(true);
        answerButton4.setEnabled(true);
    }

    /**
     * Slides one button and its shadow in together. It does nothing once the fragment has lost its
     * activity.
     */
    private void animateAnswerPair(View button, View imageView) {
        if (getActivity() != null) {
            Animation slideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            slideAnim.setFillAfter(true);

            // Apply the same animation to both the button and imageView
            button.startAnimation(slideAnim);
            Animation slideAnimSh = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            slideAnimSh.setFillAfter(true);
            imageView.startAnimation(slideAnim);
        }
    }




    /**
     * used when a user answers to display the correct answer
     */

    private void markCorrect(int correctAns){
        // Colours the button for correctAns as right. Types 2 and 3 change only the fill of the
        // rounded_button layer to mainColor and keep its border. Types 1 and the default swap the
        // background resource. A value outside 1 to 4 changes nothing.
        if(gameType ==1){
            if(correctAns ==1){
                answerButton1.setBackgroundResource(R.drawable.mp_correct_bg);
                answerButton1.setTextColor(getActivity().getResources().getColor(R.color.white));
            }else if(correctAns ==2){
                answerButton2.setBackgroundResource(R.drawable.mp_correct_bg);
                answerButton2.setTextColor(getActivity().getResources().getColor(R.color.white));
            }else if(correctAns ==3){
                answerButton3.setBackgroundResource(R.drawable.mp_correct_bg);
                answerButton3.setTextColor(getActivity().getResources().getColor(R.color.white));
            }else if(correctAns ==4){
                answerButton4.setBackgroundResource(R.drawable.mp_correct_bg);
                answerButton4.setTextColor(getActivity().getResources().getColor(R.color.white));
            }
        }else if(gameType ==2){
            if(correctAns ==1){

                // This mutates the drawable that is already attached rather than setting a new
                // one, so the colour stays until styleAnswers sets the fill back to white.
                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton1.getBackground()).findDrawableByLayerId(R.id.rounded_button);
                layerDrawable.setColor(Color.parseColor(this.mainColor));
                answerButton1.setTextColor(getResources().getColor(R.color.white));
            }else if(correctAns ==2){

                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton2.getBackground()).findDrawableByLayerId(R.id.rounded_button);
                layerDrawable.setColor(Color.parseColor(this.mainColor));

                answerButton2.setTextColor(getResources().getColor(R.color.white));
            }else if(correctAns ==3){

                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton3.getBackground()).findDrawableByLayerId(R.id.rounded_button);
                layerDrawable.setColor(Color.parseColor(this.mainColor));
                answerButton3.setTextColor(getResources().getColor(R.color.white));
            }else if(correctAns ==4){
                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton4.getBackground()).findDrawableByLayerId(R.id.rounded_button);
                layerDrawable.setColor(Color.parseColor(this.mainColor));
                answerButton4.setTextColor(getResources().getColor(R.color.white));
            }
        }else if(gameType ==3){
            if(correctAns ==1){
                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton1.getBackground()).findDrawableByLayerId(R.id.rounded_button);

                layerDrawable.setColor(Color.parseColor(this.mainColor));
                answerButton1.setTextColor(getResources().getColor(R.color.white));
            }else if(correctAns ==2){

                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton2.getBackground()).findDrawableByLayerId(R.id.rounded_button);
                layerDrawable.setColor(Color.parseColor(this.mainColor));
                answerButton2.setTextColor(getResources().getColor(R.color.white));
            }else if(correctAns ==3){
                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton3.getBackground()).findDrawableByLayerId(R.id.rounded_button);

                layerDrawable.setColor(Color.parseColor(this.mainColor));


                answerButton3.setTextColor(getResources().getColor(R.color.white));
            }else if(correctAns ==4){
                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton4.getBackground()).findDrawableByLayerId(R.id.rounded_button);

                layerDrawable.setColor(Color.parseColor(this.mainColor));
                answerButton4.setTextColor(getResources().getColor(R.color.white));
            }
        }
        else {
            // The default type changes only the background, and the text colour stays as it was.
            if(correctAns ==1){
                answerButton1.setBackgroundResource(R.drawable.correct_bg);
            }else if(correctAns ==2){
                answerButton2.setBackgroundResource(R.drawable.correct_bg);
            }else if(correctAns ==3){
                answerButton3.setBackgroundResource(R.drawable.correct_bg);
            }else if(correctAns ==4){
                answerButton4.setBackgroundResource(R.drawable.correct_bg);
            }
        }
    }


    /**
     * Mirrors markCorrect for the picked wrong answer. Types 2 and 3 fill the layer with bg_red,
     * types 1 and the default use a wrong_bg resource, and a number outside 1 to 4 changes
     * nothing.
     */
    private void markWrong(int answerNum){
        if(gameType ==1 ){
            if(answerNum ==1){
                answerButton1.setBackgroundResource(R.drawable.mp_wrong_bg);
                answerButton1.setTextColor(getActivity().getResources().getColor(R.color.white));
            }else if(answerNum ==2){
                answerButton2.setBackgroundResource(R.drawable.mp_wrong_bg);
                answerButton2.setTextColor(getActivity().getResources().getColor(R.color.white));
            }else if(answerNum ==3){
                answerButton3.setBackgroundResource(R.drawable.mp_wrong_bg);
                answerButton3.setTextColor(getActivity().getResources().getColor(R.color.white));
            }else if(answerNum ==4){
                answerButton4.setBackgroundResource(R.drawable.mp_wrong_bg);
                answerButton4.setTextColor(getActivity().getResources().getColor(R.color.white));
            }
        }else if(gameType ==2){
            if(answerNum ==1){

                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton1.getBackground()).findDrawableByLayerId(R.id.rounded_button);
                // This uses the fixed bg_red colour resource, so unlike the correct answer it does
                // not depend on mainColor.
                layerDrawable.setColor(getResources().getColor(R.color.bg_red));

                answerButton1.setTextColor(getResources().getColor(R.color.white));
            }else if(answerNum ==2){

                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton2.getBackground()).findDrawableByLayerId(R.id.rounded_button);
                layerDrawable.setColor(getResources().getColor(R.color.bg_red));

                answerButton2.setTextColor(getResources().getColor(R.color.white));
            }else if(answerNum ==3){

                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton3.getBackground()).findDrawableByLayerId(R.id.rounded_button);
                layerDrawable.setColor(getResources().getColor(R.color.bg_red));


                answerButton3.setTextColor(getResources().getColor(R.color.white));
            }else if(answerNum ==4){
                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton4.getBackground()).findDrawableByLayerId(R.id.rounded_button);
                layerDrawable.setColor(getResources().getColor(R.color.bg_red));

                answerButton4.setTextColor(getResources().getColor(R.color.white));
            }
        }else if(gameType ==3){
            if(answerNum ==1){
                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton1.getBackground()).findDrawableByLayerId(R.id.rounded_button);
                layerDrawable.setColor(getResources().getColor(R.color.bg_red));

                answerButton1.setTextColor(getResources().getColor(R.color.white));
            }else if(answerNum ==2){
                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton2.getBackground()).findDrawableByLayerId(R.id.rounded_button);
                layerDrawable.setColor(getResources().getColor(R.color.bg_red));

                answerButton2.setTextColor(getResources().getColor(R.color.white));
            }else if(answerNum ==3){
                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton3.getBackground()).findDrawableByLayerId(R.id.rounded_button);
                layerDrawable.setColor(getResources().getColor(R.color.bg_red));

                answerButton3.setTextColor(getResources().getColor(R.color.white));
            }else if(answerNum ==4){
                GradientDrawable layerDrawable = (GradientDrawable) ((LayerDrawable) answerButton4.getBackground()).findDrawableByLayerId(R.id.rounded_button);
                layerDrawable.setColor(getResources().getColor(R.color.bg_red));

                answerButton4.setTextColor(getResources().getColor(R.color.white));
            }
        }else {
            if(answerNum ==1){
                answerButton1.setBackgroundResource(R.drawable.wrong_bg);
            }else if(answerNum ==2){
                answerButton2.setBackgroundResource(R.drawable.wrong_bg);
            }else if(answerNum ==3){
                answerButton3.setBackgroundResource(R.drawable.wrong_bg);
            }else if(answerNum ==4){
                answerButton4.setBackgroundResource(R.drawable.wrong_bg);
            }
        }
    }


    /**
     * This is the only path that fills the arguments. The key strings must match the ones onCreate
     * reads, or the values arrive as null, or 0 (or -1 for gameType). The colours are read as
     * strings, and mainColor must be "#RRGGBB" for game types 2 and 3.
     */
    public static QuestionFragment newInstance(String question, String ans1, String ans2, String ans3,String ans4, int askCount, int id, int gametype, int QuestionNumber,String mainColor, String secondaryColor) {
        Bundle args = new Bundle();
        args.putString("question", question);
        args.putString("ans1", ans1);
        args.putString("ans2", ans2);
        args.putString("ans3", ans3);
        args.putString("ans4", ans4);
        args.putInt("askedCount", askCount);
        args.putInt("id", id);
        args.putInt("gameType", gametype);
        args.putInt("questionNumber", QuestionNumber);
        args.putString("mainColor", mainColor);
        args.putString("secondaryColor", secondaryColor);

        QuestionFragment fragment = new QuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Hides the buttons and fills their text from the argument fields. It is called only from
     * onCreateView, before styleAnswers.
     */
    private void resetAnswers(){
        answerButton1.setVisibility(View.INVISIBLE);
        answerButton2.setVisibility(View.INVISIBLE);
        answerButton3.setVisibility(View.INVISIBLE);
        answerButton4.setVisibility(View.INVISIBLE);

        answerButton1.setText(answer1);
        answerButton2.setText(answer2);
        answerButton3.setText(answer3);
        answerButton4.setText(answer4);
    }

    //init views and set action listeners
    private void bindViews(View rootView){
        // Each button's listener posts a fixed answer number, so the order here fixes which button
        // counts as 1, 2, 3 or 4.
        answerButton1 = (Button) rootView.findViewById(R.id.ans1);
        answerShadow1 = (ImageView) rootView.findViewById((R.id.ans1Shadow));
        // All four listeners share lastClickTime. Any tap within 1000 ms of the last accepted tap,
        // on any button, is dropped. For example, with taps at 5000 ms and 5600 ms, the second
        // returns early and only the first reaches the listener.
        answerButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //prevent more than one mouse click
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                // The timestamp is recorded only for accepted taps, so a burst of rapid taps does
                // not keep pushing the 1000 ms window forward.
                lastClickTime = SystemClock.elapsedRealtime();
                //end of prevent multiple clicks
                disableAnswers();
                onAnswerClicked(1);
            }
        });
        answerButton2 = (Button) rootView.findViewById(R.id.ans2);
        answerShadow2 = (ImageView) rootView.findViewById((R.id.ans2Shadow));
        answerButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //prevent more than one mouse click
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                //end of prevent multiple clicks
                disableAnswers();
                onAnswerClicked(2);
            }
        });
        answerButton3 = (Button) rootView.findViewById(R.id.ans3);
        answerShadow3 = (ImageView) rootView.findViewById((R.id.ans3Shadow));
        answerButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //prevent more than one mouse click
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                //end of prevent multiple clicks
                disableAnswers();
                onAnswerClicked(3);
            }
        });
        answerButton4 = (Button) rootView.findViewById(R.id.ans4);
        answerShadow4 = (ImageView) rootView.findViewById((R.id.ans4Shadow));
        answerButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //prevent more than one mouse click
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                //end of prevent multiple clicks
                disableAnswers();
                onAnswerClicked(4);
            }
        });
    }

    /**
     * hides all answer buttons
     */

    public void hideAnswers(){
        // Changes only visibility. The enabled state and the shadow views are left as they are.
        answerButton1.setVisibility(View.INVISIBLE);
        answerButton2.setVisibility(View.INVISIBLE);
        answerButton3.setVisibility(View.INVISIBLE);
        answerButton4.setVisibility(View.INVISIBLE);
    }
    /**
     * Slides the answers out to the right, 200 ms apart, with the same per-type split as
     * styleAnswers: type 2 moves buttons with their shadows, type 3 has no exit animation, and the
     * other types move the buttons alone. Each runnable checks for an activity, since it may fire
     * after the fragment has detached.
     */
    public void animateAnswersOut(){
        //challenge mode: slide out buttons together with their shadows
        if(gameType ==2 ) {
            Button[] buttons = {answerButton1, answerButton2, answerButton3, answerButton4};
            ImageView[] imageViews = {answerShadow1, answerShadow2, answerShadow3, answerShadow4};

            for (int i = 0; i < buttons.length; i++) {
                final Button button = buttons[i];
                final ImageView imageView = imageViews[i];
                button.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
                            anim.setFillAfter(true);
                            button.startAnimation(anim);

                            Animation animShadow = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
                            animShadow.setFillAfter(true);
                            imageView.startAnimation(anim);
                        }
                    }
                }, i * 200);
            }
        }else if(gameType !=3) { //game type 3 has no slide out animation

            Button[] buttons = {answerButton1, answerButton2, answerButton3, answerButton4};

            for (int i = 0; i < buttons.length; i++) {
                final Button button = buttons[i];
                button.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
                            anim.setFillAfter(true);
                            button.startAnimation(anim);
                        }
                    }
                }, i * 200);
            }
        }
    }

    /**
     * selection is the picked button from 1 to 4, or -1 for no pick. The correct answer is always
     * marked. The picked button is marked wrong only when it differs and is not -1. For example,
     * selection 2 with correctAns 4 colours button 4 as correct and button 2 as wrong, while
     * selection 4 or -1 colours only button 4.
     */
    public void showResult(int selection, int correctAns){
        if(selection != correctAns && selection!=-1){
            markCorrect(correctAns);
            markWrong(selection);
        }else {
            markCorrect(correctAns);
        }
    }

    /**
     * Set in onAttach and cleared in onDetach, so notifyListener does nothing while the fragment
     * is detached.
     */
    private AnswerListener mListener;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity itself is the listener. If it does not implement AnswerListener, the
            // cast fails and a new ClassCastException carrying the activity's description is
            // thrown, which stops the attach.
            mListener = (AnswerListener) activity;
        }catch(ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Runs before onCreateView, which depends on gameType, question and mainColor being set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        //get preferences
        preferences = new PreferenceHelper(getActivity());
        // The preference is read twice: once to test for emptiness and once to store. An empty
        // value keeps the "en" default.
        if(!preferences.getString("lang").isEmpty()){
            language = preferences.getString("lang");
        }
        if(getArguments()!= null){
            question = getArguments().getString("question");
            answer1 = getArguments().getString("ans1");
            answer2 = getArguments().getString("ans2");
            answer3 = getArguments().getString("ans3");
            answer4 = getArguments().getString("ans4");
            askedCount = getArguments().getInt("askedCount");
            id = getArguments().getInt("id");
            // The -1 default keeps a missing game type out of the numbered branches, so it behaves
            // like the plain default type.
            gameType= getArguments().getInt("gameType", -1);
            questionNumber = getArguments().getInt("questionNumber");
            mainColor = getArguments().getString("mainColor");
            secondaryColor = getArguments().getString("secondaryColor");

        }
    }

    /**
     * The layout is chosen by gameType, and only types 1 and 2 have a question counter. Types 2
     * and 3 also tint a question-mark view with mainColor. The question must have come through
     * newInstance: with no arguments it is null, and the endsWith checks below would throw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //choose layout depending on the game type
        View view;
        if(gameType ==1){
            view = inflater.inflate(R.layout.fragment_mp_text_question, container, false);
            questionNumberText = (TextView) view.findViewById(R.id.questionNumber);
            // For example, questionNumber 3 shows "3/5" in type 1 and "3/10" in type 2.
            questionNumberText.setText(questionNumber+"/5");
        }else if (gameType ==2){
            view = inflater.inflate(R.layout.fragment_challenge_text_question, container, false);
            questionNumberText = (TextView) view.findViewById(R.id.questionNumber);
            questionNumberText.setTextColor(Color.parseColor(mainColor));
            questionNumberText.setText(questionNumber+"/10");
        }
        else if (gameType ==3) {
            view = inflater.inflate(R.layout.fragment_four_challenge_text_question, container, false);
        }
        else {
            view = inflater.inflate(R.layout.fragment_text_question, container, false);
        }

        questionText  = (TextView) view.findViewById(R.id.question_text);
        if(gameType ==3 || gameType ==2) {
            // Only types 2 and 3 look up questionMark, so the field stays null in the other types.
            questionMark = (TextView) view.findViewById(R.id.questionMark);
            questionMark.setTextColor(Color.parseColor(mainColor));
        }

        // Text ending in "...", ":" or "?" is shown as it is. Anything else gets a question mark:
        // "Capital of Peru" becomes "Capital of Peru?", or "Capital of Peru ?" when the language
        // is "fr". showQuestion repeats the same rule.
        if (question.endsWith("...") || question.endsWith("....") ) {
            questionText.setText(question);
        } else if  (question.endsWith(":")){
                questionText.setText(question);
        } else if (question.endsWith("?")){
            questionText.setText(question);
        }
        else{
            if(language.equals("fr")){
                questionText.setText(question+" ?");
            }else {
                questionText.setText(question + "?");
            }
        }

        // Must come before the visibility calls and styleAnswers, because those use the button
        // fields that bindViews assigns.
        bindViews(view);
        //hide all answer views
        answerButton1.setVisibility(View.INVISIBLE);
        answerButton2.setVisibility(View.INVISIBLE);
        answerButton3.setVisibility(View.INVISIBLE);
        answerButton4.setVisibility(View.INVISIBLE);

        resetAnswers();

        // Styling and the asked-count update happen here only while userVisible is false. A view
        // built after the hint had marked the fragment visible is left unstyled, and its answers
        // stay disabled until showQuestion restyles them.
        if(!userVisible){
            styleAnswers();
            if(gameType ==0) {  //increment ask count only for game type 0
                // The 3000 ms delay passes the values captured from the arguments. The runnable
                // calls getActivity() when it fires, which can be after the fragment has detached.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        QuestionsManager.incrementAskedCount(askedCount, id, getActivity());
                    }
                }, 3000);
            }
        }
        // The view returned is the one inflated above.
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onDetach() {
        // Clearing the reference means a tap that arrives after detaching reaches no activity.
        super.onDetach();
        mListener = null;
    }

    /**
     * notifies activity about answer
     * @param ans - answer number 1, 2, 3, 4
     */

    public void notifyListener(int ans){
        // Calls the listener only while one is attached. Taps after onDetach are dropped without
        // error.
        if(mListener != null){
            mListener.onAnswerSelected(ans);
        }
    }

    /**
     * Reuses the existing views for the next question: it updates the counter, hides the answers,
     * formats and sets the texts, restyles, and for game type 0 schedules the asked-count update
     * with the new question's values. It needs onCreateView to have run. In types 1 and 2 it also
     * needs questionNumberText, which is why only those types touch the counter here.
     */
    public void showQuestion(final QuestionData data, int questionNumber){
        this.questionNumber = questionNumber;
        if(gameType ==1){
            questionNumberText.setText(questionNumber+"/5");
        }else if(gameType ==2){
            questionNumberText.setText(questionNumber+"/10");
        }
        // The buttons are hidden before their text changes. styleAnswers then brings them back in
        // the manner of each game type.
        hideAnswers();
        String question = data.getQuestion();
        if (question.endsWith("...") || question.endsWith("....")  ) {
            questionText.setText(data.getQuestion());
        } else if  (question.endsWith(":")){
            questionText.setText(data.getQuestion());
        } else if (question.endsWith("?")){
            questionText.setText(data.getQuestion());
        }
        else {
            if(language.equals("fr")){
                questionText.setText(data.getQuestion()+" ?");
            }else {
                questionText.setText(data.getQuestion() + "?");
            }
        }
        // The texts come from data, not from the answer1 to answer4 fields, which still hold the
        // first question's values.
        this.answerButton1.setText(data.getAnswer1());
        answerButton2.setText(data.getAnswer2());
        answerButton3.setText(data.getAnswer3());
        answerButton4.setText(data.getAnswer4());

        // Restyling after markCorrect or markWrong resets the colours for types 1, 2 and 3 and the
        // background for the default type, and re-enables the buttons that the last tap disabled.
        styleAnswers();
        if(gameType ==0) {  //increment ask count only for game type 0
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    QuestionsManager.incrementAskedCount(data.getAskedCount(), data.getId(), getActivity());
                }
            }, 3000);
        }
    }

    /**
     * userVisible follows whether a view exists at the moment of the call, not the isVisibleToUser
     * value, so a hint that arrives before onCreateView always leaves it false.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(getView() != null) {
            userVisible = true;
        } else {
            userVisible = false;
        }
    }

    //set to prevent more than one mouse click
    private long lastClickTime =0;

    /**
     * passes the clicked answer to the listener
     * @param btnNum - button number, 1 to 4
     */

    private void onAnswerClicked(int btnNum){
        // Both the debounce and disableAnswers have already run in the click handler by the time
        // the answer is forwarded.
        notifyListener(btnNum);
    }

    /**
     * Adds no cleanup of its own. The delayed animation runnables guard themselves by checking
     * getActivity() before they touch a Context.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
