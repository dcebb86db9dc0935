/*
 * Shows one image question with four answer buttons and reports the tapped answer to the host
 * activity. newInstance packs the question into arguments, onCreate copies them into fields, and
 * onCreateView picks a layout from gameType and questionType, wires the buttons and fills the
 * views. A tap is debounced, disables all buttons and is passed as a number from 1 to 4 to the
 * listener obtained in onAttach. The host can then call showAnswerResult and animateAnswersOut, or
 * call displayQuestion to reuse the same views for another QuestionData. Only when gameType is 0
 * is a delayed QuestionsManager.updateAskedCount scheduled.
 */
package qualatix.com.quiz360.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import res.AnimRes;
import res.AppResources;
import res.ColorIds;
import res.IdRes;
import res.LayoutIds;
import res.StringIds;

import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.QuestionData;

// ImageQuestionFragment — per-question UI for image-based questions (display question image + 4 answer buttons)
public class ImageQuestionFragment extends Fragment {

    /**
     * Assigned in onAttach and cleared in onDetach; notifyAnswerChosen checks it for null, so
     * answers chosen while detached are dropped.
     */
    private OnImageFragmentInteractionListener listener;

    /**
     * Set by setUserVisibleHint to whether a view already exists; onCreateView schedules its
     * asked-count update only while this is false.
     */
    private boolean fragmentVisible = false;

    /**
     * Filled from the arguments in onCreate and replaced by displayQuestion; bindQuestionViews
     * writes the four answer texts into the buttons.
     */
    String questionText, answerText1, answerText2, answerText3, answerText4;

    RoundedImageView questionImage;

    /**
     * Found in bindClickListeners, which must run before any other method touches these buttons.
     */
    Button answerButton1, answerButton2, answerButton3, answerButton4;

    /**
     * questionCounterText is only looked up in the gameType 1 non-type-7 layout and in both
     * gameType 2 layouts; in every other layout it stays null.
     */
    TextView questionCounterText, questionTypeText;

    /**
     * A drawable resource name, resolved to an id at bind time.
     */
    String imageName;

    /**
     * gameType selects the layout and the button styling; questionType selects the title text and
     * whether a type 7 layout is used.
     */
    int questionType, askedCount, questionId, gameType, questionNumber;

    /**
     * Shared by all four click listeners, so a tap on any button within 1000 ms of the last
     * accepted tap on any button is ignored.
     */
    private long lastClickTime = 0;

    /**
     * Styles the buttons for the game type, then schedules a staggered in-animation. Button i
     * starts after 200 * i ms, so the four start at 0, 200, 400 and 600 ms. Exceptions thrown
     * while doing this are swallowed.
     */
    private void animateAnswersIn() {

        try {

            // gameType 1 and 2 set both background and text colour; any other value sets only the
            // background and leaves the text colour from the layout.
            if (gameType == 1) {

                answerButton1.setBackgroundResource(AppResources.answerBackgroundStandard);
                answerButton1.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextStandard));

                answerButton2.setBackgroundResource(AppResources.answerBackgroundStandard);
                answerButton2.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextStandard));

                answerButton3.setBackgroundResource(AppResources.answerBackgroundStandard);
                answerButton3.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextStandard));

                answerButton4.setBackgroundResource(AppResources.answerBackgroundStandard);
                answerButton4.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextStandard));

            } else if (gameType == 2) {

                answerButton1.setBackgroundResource(AppResources.answerBackgroundTime);
                answerButton1.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextTime));

                answerButton2.setBackgroundResource(AppResources.answerBackgroundTime);
                answerButton2.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextTime));

                answerButton3.setBackgroundResource(AppResources.answerBackgroundTime);
                answerButton3.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextTime));

                answerButton4.setBackgroundResource(AppResources.answerBackgroundTime);
                answerButton4.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextTime));
            } else {

                answerButton1.setBackgroundResource(AppResources.answerBackgroundDefault);
                answerButton2.setBackgroundResource(AppResources.answerBackgroundDefault);
                answerButton3.setBackgroundResource(AppResources.answerBackgroundDefault);
                answerButton4.setBackgroundResource(AppResources.answerBackgroundDefault);

            }
            Button[] buttons = {answerButton1, answerButton2, answerButton3, answerButton4};
            for (int i = 0; i < 4; i++) {

                final View button = buttons[i];

                // postDelayed runs on the UI thread after the delay, by which time the fragment
                // may have been detached.
                button.postDelayed(new Runnable() {
                                       @Override
                                       public void run() {
                                           // loadAnimation needs a Context, so the animation is
                                           // skipped if the fragment has lost its activity before
                                           // the runnable runs.
                                           if (getActivity() != null) {
                                               Animation animation = AnimationUtils.loadAnimation(getActivity(), AnimRes.answerIn);
                                               // Keeps the animation's end state applied after it
                                               // finishes instead of returning the view to its
                                               // pre-animation state.
                                               animation.setFillAfter(true);
                                               button.startAnimation(animation);
                                           }
                                       }
                                   }
                        , 200 * i);
                // This runs while the loop is still scheduling, so the buttons are enabled at
                // once, not when the last animation (600 ms later) ends.
                if (i == 3) {
                    enableAnswerButtons();
                }
            }
        } catch (Exception ex) {
            // ignore failures while styling the buttons

        }

    }

    /**
     * Disabling first means a second tap cannot send another answer while the host handles this
     * one; the buttons are only re-enabled by the next animateAnswersIn.
     */
    private void onAnswerClicked(int selectedAnswer) {
        disableAnswerButtons();
        // Call and notify parent activity with
        // choosen answer
        notifyAnswerChosen(selectedAnswer);

    }


    private void disableAnswerButtons() {
        answerButton1.setEnabled(false);
        answerButton2.setEnabled(false);
        answerButton3.setEnabled(false);
        answerButton4.setEnabled(false);
    }

    private void enableAnswerButtons() {
        answerButton1.setEnabled(true);
        answerButton2.setEnabled(true);
        answerButton3.setEnabled(true);
        answerButton4.setEnabled(true);
    }

    /**
     * position is 1 to 4; any other value changes nothing. gameType 1 and 2 use the same coloured
     * background and highlighted text colour, while other game types change only the background.
     * For gameType 1 or 2 the fragment must still be attached, because colours are read through
     * getActivity().
     */
    private void highlightAnswerRight(int position) {

        if (gameType == 1) {
            if (position == 1) {
                answerButton1.setBackgroundResource(AppResources.answerBackgroundRightColored);
                answerButton1.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            } else if (position == 2) {
                answerButton2.setBackgroundResource(AppResources.answerBackgroundRightColored);
                answerButton2.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            } else if (position == 3) {
                answerButton3.setBackgroundResource(AppResources.answerBackgroundRightColored);
                answerButton3.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            } else if(position == 4){
                answerButton4.setBackgroundResource(AppResources.answerBackgroundRightColored);
                answerButton4.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            }
        } else if (gameType == 2) {
            if (position == 1) {
                answerButton1.setBackgroundResource(AppResources.answerBackgroundRightColored);
                answerButton1.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            } else if (position == 2) {
                answerButton2.setBackgroundResource(AppResources.answerBackgroundRightColored);
                answerButton2.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            } else if (position == 3) {
                answerButton3.setBackgroundResource(AppResources.answerBackgroundRightColored);
                answerButton3.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            } else if(position == 4){
                answerButton4.setBackgroundResource(AppResources.answerBackgroundRightColored);
                answerButton4.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            }
        } else {
            if (position == 1) answerButton1.setBackgroundResource(AppResources.answerBackgroundRight);
            else if (position == 2) answerButton2.setBackgroundResource(AppResources.answerBackgroundRight);
            else if (position == 3) answerButton3.setBackgroundResource(AppResources.answerBackgroundRight);
            else if(position == 4) answerButton4.setBackgroundResource(AppResources.answerBackgroundRight);
        }

    }


    /**
     * Same structure as highlightAnswerRight, using the wrong-answer backgrounds; position outside
     * 1 to 4 changes nothing.
     */
    private void highlightAnswerWrong(int position) {


        if (gameType == 1) {
            if (position == 1) {
                answerButton1.setBackgroundResource(AppResources.answerBackgroundWrongColored);
                answerButton1.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            } else if (position == 2) {
                answerButton2.setBackgroundResource(AppResources.answerBackgroundWrongColored);
                answerButton2.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            } else if (position == 3) {
                answerButton3.setBackgroundResource(AppResources.answerBackgroundWrongColored);
                answerButton3.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            } else if( position == 4){
                answerButton4.setBackgroundResource(AppResources.answerBackgroundWrongColored);
                answerButton4.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            }
        } else if (gameType == 2) {
            if (position == 1) {
                answerButton1.setBackgroundResource(AppResources.answerBackgroundWrongColored);
                answerButton1.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            } else if (position == 2) {
                answerButton2.setBackgroundResource(AppResources.answerBackgroundWrongColored);
                answerButton2.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            } else if (position == 3) {
                answerButton3.setBackgroundResource(AppResources.answerBackgroundWrongColored);
                answerButton3.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            } else if( position == 4){
                answerButton4.setBackgroundResource(AppResources.answerBackgroundWrongColored);
                answerButton4.setTextColor(this.getActivity().getResources().getColor(ColorIds.answerTextHighlighted));
            }
        } else {
            if (position == 1) answerButton1.setBackgroundResource(AppResources.answerBackgroundWrong);
            else if (position == 2) answerButton2.setBackgroundResource(AppResources.answerBackgroundWrong);
            else if (position == 3) answerButton3.setBackgroundResource(AppResources.answerBackgroundWrong);
            else if(position == 4) answerButton4.setBackgroundResource(AppResources.answerBackgroundWrong);
        }


    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ImageQuestionFragment.
     */
    public static ImageQuestionFragment newInstance(String questionText, String ans1, String ans2, String ans3, String ans4, String imageName, int questionType, int askedCount, int questionId, int gameType, int questionNumber) {

        // The keys written here must match those read back in onCreate; note the question id is
        // stored under "id". Fragment arguments are kept by the framework when the fragment is
        // recreated.
        Bundle args = new Bundle();
        args.putString("question", questionText);
        args.putString("ans1", ans1);
        args.putString("ans2", ans2);
        args.putString("ans3", ans3);
        args.putString("ans4", ans4);
        args.putString("imageName", imageName);
        args.putInt("questionType", questionType);
        args.putInt("askedCount", askedCount);
        args.putInt("id", questionId);
        args.putInt("gameType", gameType);
        args.putInt("questionNumber", questionNumber);
        ImageQuestionFragment fragment = new ImageQuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the title from questionType (2, 3, 7, 4 or 5; any other value leaves the existing title
     * text), writes the answer texts, restarts the in-animation and loads the image. It reads
     * resources through getActivity(), so the fragment must be attached.
     */
    private void bindQuestionViews(boolean includeApiIcon) {

        if (questionType == 2) {
            questionTypeText.setText(getActivity().getResources().getString(StringIds.typeTwoTitle));

        } else if (questionType == 3) {
            questionTypeText.setText(getActivity().getResources().getString(StringIds.typeThreeTitle));

        } else if (questionType == 7) {

            questionTypeText.setText(getActivity().getResources().getString(StringIds.typeSevenTitle));

        } else if (questionType == 4) {
            questionTypeText.setText(getActivity().getResources().getString(StringIds.typeFourTitle));

        } else if (questionType == 5) {
            questionTypeText.setText(getActivity().getResources().getString(StringIds.typeFiveTitle));
        }

        answerButton1.setText(answerText1);
        answerButton2.setText(answerText2);
        answerButton3.setText(answerText3);
        answerButton4.setText(answerText4);

        animateAnswersIn();

        // Look up the question image among the drawables by name
        Log.e("quiz360log", "questionImage: " + imageName);
        // getIdentifier searches this app's package for a drawable with that name and returns 0
        // when none matches.
        final int imageInt = getActivity().getResources().getIdentifier(imageName, "drawable", getActivity().getPackageName());
        questionImage.setImageResource(imageInt);
    }

    private void bindClickListeners(View v) {
        // Each listener passes its fixed position, 1 to 4, which is the number the host receives.
        answerButton1 = (Button) v.findViewById(IdRes.answer1Button);
        answerButton1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // elapsedRealtime counts since boot and is not affected by wall-clock changes.
                // With lastClickTime 5000, a tap at 5600 gives 600 < 1000 and is ignored without
                // updating lastClickTime, so a tap at 6100 is accepted.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                onAnswerClicked(1);
            }
        });

        answerButton2 = (Button) v.findViewById(IdRes.answer2Button);
        answerButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                onAnswerClicked(2);
            }
        });

        answerButton3 = (Button) v.findViewById(IdRes.answer3Button);
        answerButton3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                onAnswerClicked(3);
            }
        });

        answerButton4 = (Button) v.findViewById(IdRes.answer4Button);
        answerButton4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                onAnswerClicked(4);
            }
        });
    }

    /**
     * Reuses the existing views for a new question, so onCreateView must already have run. For
     * example, gameType 1 with questionNumber 3 shows "3/5", and gameType 2 with questionNumber 7
     * shows "7/10".
     */
    public void displayQuestion(final QuestionData question, int questionNumber) {

        this.questionNumber = questionNumber;
        if (gameType == 1) {
            // In gameType 1 the counter is null for a type 7 layout, hence the check.
            if (questionCounterText != null) {
                questionCounterText.setText(questionNumber + "/5");
            }


        } else if (gameType == 2) {
            // Every gameType 2 layout looks up the counter in onCreateView, so it is set here.
            questionCounterText.setText(questionNumber + "/10");

        }

        questionType = question.getQuestionType();

        // Hidden before bindQuestionViews restarts the staggered animation, matching the state
        // onCreateView leaves the buttons in.
        answerButton1.setVisibility(View.INVISIBLE);
        answerButton2.setVisibility(View.INVISIBLE);
        answerButton3.setVisibility(View.INVISIBLE);
        answerButton4.setVisibility(View.INVISIBLE);

        questionText = question.getQuestion();
        answerText1 = question.getAnswer1();
        answerText2 = question.getAnswer2();
        answerText3 = question.getAnswer3();
        answerText4 = question.getAnswer4();
        imageName = question.getImage();
        bindQuestionViews(true);

        // Only game type 0 records the question as asked, after a delay
        if (gameType == 0) {
            (new Handler()).postDelayed(new Runnable() {
                public void run() {

                    // Uses the asked count and id from the passed QuestionData rather than the
                    // askedCount and questionId fields, which still hold the values from the
                    // arguments. getActivity() is read when the runnable fires, 3700 ms after
                    // scheduling.
                    QuestionsManager.updateAskedCount(question.getAskedCount(), question.getId(), getActivity());

                }
            }, 3700);
        }

    }

    /**
     * Same 0, 200, 400, 600 ms stagger as animateAnswersIn; it does not change visibility or the
     * enabled state.
     */
    public void animateAnswersOut() {
        Button[] buttons = {answerButton1, answerButton2, answerButton3, answerButton4};

        for (int i = 0; i < 4; i++) {
            final View button = buttons[i];
            (button).postDelayed(new Runnable() {
                                     @Override
                                     public void run() {

                                         if (getActivity() != null) {

                                             Animation animation = AnimationUtils.loadAnimation(getActivity(), AnimRes.answerOut);
                                             animation.setFillAfter(true);
                                             button.startAnimation(animation);
                                         }
                                     }
                                 }
                    , 200 * i);

        }

    }

    /**
     * The true answer is always highlighted as right; when the selection differs it is also marked
     * wrong. For selected 2 and true 4, button 4 gets the right background and button 2 the wrong
     * one.
     */
    public void showAnswerResult(int selectedAnswer, int trueAnswer) {

        if (selectedAnswer == trueAnswer) {

            highlightAnswerRight(trueAnswer);
        } else {

            highlightAnswerRight(trueAnswer);
            highlightAnswerWrong(selectedAnswer);
        }
    }

    /**
     * Public, so code holding this fragment can also report an answer; nothing is sent while no
     * listener is attached.
     */
    public void notifyAnswerChosen(int answerChosen) {
        if (listener != null) {
            listener.OnImageFragmentInteractionListener(answerChosen);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interface; otherwise attaching fails with a
            // ClassCastException that names the activity.
            listener = (OnImageFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnImageFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults, so gameType and questionType are 0 and
        // onCreateView falls through to the default layout.
        if (getArguments() != null) {
            questionText = getArguments().getString("question");
            answerText1 = getArguments().getString("ans1");
            answerText2 = getArguments().getString("ans2");
            answerText3 = getArguments().getString("ans3");
            answerText4 = getArguments().getString("ans4");
            imageName = getArguments().getString("imageName");
            questionType = getArguments().getInt("questionType");
            askedCount = getArguments().getInt("askedCount");
            questionId = getArguments().getInt("id");
            gameType = getArguments().getInt("gameType");
            questionNumber = getArguments().getInt("questionNumber");
        }
    }

    /**
     * The layout depends on gameType and questionType: gameType 1 with questionType 7 uses the
     * type 7 layout without a counter, gameType 2 with questionType 7 uses its own timed type 7
     * layout with a counter, and other game types use the default layout or the shared type 7
     * layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view;
        if (gameType == 1) {
            if (questionType != 7) {
                view = inflater.inflate(LayoutIds.imageQuestionStandard, container, false);
                questionCounterText = (TextView) view.findViewById(IdRes.questionCounter);
                questionCounterText.setText(questionNumber + "/5");
            } else {
                view = inflater.inflate(LayoutIds.imageQuestionTypeSeven, container, false);
            }
        } else if (gameType == 2) {
            if (questionType != 7) {
                view = inflater.inflate(LayoutIds.imageQuestionTime, container, false);
                questionCounterText = (TextView) view.findViewById(IdRes.questionCounter);
                questionCounterText.setText(questionNumber + "/10");

            } else {
                view = inflater.inflate(LayoutIds.imageQuestionTimeTypeSeven, container, false);
                questionCounterText = (TextView) view.findViewById(IdRes.questionCounter);
                questionCounterText.setText(questionNumber + "/10");

            }

        } else {
            if (questionType != 7) {
                view = inflater.inflate(LayoutIds.imageQuestionDefault, container, false);
            } else {
                view = inflater.inflate(LayoutIds.imageQuestionTypeSeven, container, false);
            }


        }

        // These lookups and bindClickListeners must come before bindQuestionViews, which writes
        // into every one of these views.
        questionImage = (RoundedImageView) view.findViewById(IdRes.questionImage);
        questionTypeText = (TextView) view.findViewById(IdRes.questionTypeText);
        bindClickListeners(view);

        // Kept hidden until the staggered in-animation started by bindQuestionViews brings them
        // in.
        answerButton1.setVisibility(View.INVISIBLE);
        answerButton2.setVisibility(View.INVISIBLE);
        answerButton3.setVisibility(View.INVISIBLE);
        answerButton4.setVisibility(View.INVISIBLE);

        // Record the question as asked after a delay (game type 0 only)
        if (!fragmentVisible && gameType == 0) {

            (new Handler()).postDelayed(new Runnable() {
                public void run() {

                    // Uses askedCount and questionId from the arguments and runs 3000 ms later;
                    // getActivity() is read only when the runnable fires.
                    QuestionsManager.updateAskedCount(askedCount, questionId, getActivity());

                }
            }, 3000);
        }
        // Fills the views and starts the answer animation, which also re-enables the buttons.
        bindQuestionViews(false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clearing the drawable means the image view no longer references the question image once the
     * fragment's view is torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (questionImage != null) {
            // free memory

            questionImage.setImageDrawable(null);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so notifyAnswerChosen stops forwarding answers to an activity the fragment no
        // longer belongs to.
        listener = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The flag records whether a view has been created, not the isVisibleToUser value.
        if (this.getView() != null) {
            fragmentVisible = true;
        } else {
            fragmentVisible = false;
        }
    }


    /**
     * This interface definition allows the activity to intercept events fired by this fragment.
     * NOTE: must be implemented by container activity.
     */
    public interface OnImageFragmentInteractionListener {
        /**
         * Receives the chosen answer as 1 to 4, matching the button order.
         */
        public void OnImageFragmentInteractionListener(int answerChosen);

    }

}
