/*
 * Shows one picture question with four answer buttons inside an Android Fragment, built from the
 * arguments packed by newInstance or refreshed later through showQuestion. onCreate unpacks the
 * arguments into fields, onCreateView picks a layout from gameType and questionType, wires the
 * buttons and calls bindQuestion, which fills the texts, starts a staggered slide-in and loads the
 * drawable named by imageName. A tap that passes a one-second guard disables all four buttons and
 * reports the 1-based answer number to the host activity through ImageQuestionListener.
 * showAnswerResult and animateAnswersOut are public so the caller can color the outcome and slide
 * the buttons away. When gameType is 0, the question's asked count is updated through
 * QuestionsManager after a delay.
 */
package app.quiz.question;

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

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.QuestionData;

public class ImageQuestionFragment extends Fragment {

    /**
     * Question content and numbering, first filled from the arguments bundle in onCreate and
     * overwritten field by field when showQuestion loads a new question into the same view.
     */
    String question;
    String answer1;
    String answer2;
    String answer3;
    String answer4;
    String imageName;
    int questionType;
    int askedCount;
    int questionId;
    int questionNumber;
    /**
     * Only assigned in onCreateView for the layouts that have a counter, so it stays null for
     * gameType 0 and for the gameType 1 flag layout.
     */
    TextView questionNumberText;
    Button answerButton1;
    Button answerButton2;
    Button answerButton3;
    Button answerButton4;
    RoundedImageView questionImage;
    TextView questionText;
    /**
     * Written by setUserVisibleHint and read once in onCreateView to decide whether to schedule
     * the asked-count update.
     */
    private boolean visibleToUser = false;
    /**
     * Host activity cast in onAttach and cleared in onDetach; notifyAnswer reads it on every
     * accepted tap.
     */
    private ImageQuestionListener listener;
    /**
     * Selects styling and counters: 1 uses the mp drawables with a "/5" counter, 2 the challenge
     * drawables with "/10", and any other value the plain drawables plus the delayed asked-count
     * update when it is 0.
     */
    int gameType;
    /**
     * Time of the last accepted tap in elapsedRealtime milliseconds, shared by all four buttons so
     * one button's tap also blocks the others; starting at 0 lets the first tap through.
     */
    private long lastClickTime = 0;



    /**
     * Restyles the buttons for the current gameType, then posts a slide-in on each one, 200 ms
     * apart: button 1 at 0 ms, 2 at 200, 3 at 400 and 4 at 600. For gameType values other than 1
     * and 2 only the background changes and text colors stay as they were. Any exception thrown
     * here is swallowed, so a failed restyle ends the method without rethrowing.
     */
    private void animateAnswersIn() {
        try {
            if (gameType == 1) {
                answerButton1.setBackgroundResource(R.drawable.mp_answer_bg);
                answerButton1.setTextColor(getActivity().getResources().getColor(R.color.h2h_green_bg));
                answerButton2.setBackgroundResource(R.drawable.mp_answer_bg);
                answerButton2.setTextColor(getActivity().getResources().getColor(R.color.h2h_green_bg));
                answerButton3.setBackgroundResource(R.drawable.mp_answer_bg);
                answerButton3.setTextColor(getActivity().getResources().getColor(R.color.h2h_green_bg));
                answerButton4.setBackgroundResource(R.drawable.mp_answer_bg);
                answerButton4.setTextColor(getActivity().getResources().getColor(R.color.h2h_green_bg));
            } else if (gameType == 2) {
                answerButton1.setBackgroundResource(R.drawable.challenge_answer_bg);
                answerButton1.setTextColor(getActivity().getResources().getColor(R.color.challenges_answer_text));
                answerButton2.setBackgroundResource(R.drawable.challenge_answer_bg);
                answerButton2.setTextColor(getActivity().getResources().getColor(R.color.challenges_answer_text));
                answerButton3.setBackgroundResource(R.drawable.challenge_answer_bg);
                answerButton3.setTextColor(getActivity().getResources().getColor(R.color.challenges_answer_text));
                answerButton4.setBackgroundResource(R.drawable.challenge_answer_bg);
                answerButton4.setTextColor(getActivity().getResources().getColor(R.color.challenges_answer_text));
            } else {
                answerButton1.setBackgroundResource(R.drawable.answer_bg);
                answerButton2.setBackgroundResource(R.drawable.answer_bg);
                answerButton3.setBackgroundResource(R.drawable.answer_bg);
                answerButton4.setBackgroundResource(R.drawable.answer_bg);
            }



            Button[] buttons = new Button[]{answerButton1, answerButton2, answerButton3, answerButton4};
            for (int i = 0; i < 4; i++) {
                final Button button = buttons[i];

                button.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable can run after the fragment is detached, when getActivity()
                        // is null and no context is available to load the animation.
                        if (getActivity() != null) {
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                            // Keeps each button at the animation's end state after it finishes
                            // instead of snapping back.
                            anim.setFillAfter(true);
                            button.startAnimation(anim);
                        }
                    }
                }, i * 200);

                // Runs inside the same loop pass, before any posted runnable, so the buttons
                // become tappable right away rather than when the last slide starts.
                if (i == 3) {
                    enableAnswers();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Disabling comes first, so no second answer can be tapped while the listener handles this
     * one.
     */
    private void onAnswerClicked(int answer) {
        disableAnswers();
        notifyAnswer(answer);
    }

    private void disableAnswers() {
        answerButton1.setEnabled(false);
        answerButton2.setEnabled(false);
        answerButton3.setEnabled(false);
        answerButton4.setEnabled(false);
    }


    private void enableAnswers() {
        answerButton1.setEnabled(true);
        answerButton2.setEnabled(true);
        answerButton3.setEnabled(true);
        answerButton4.setEnabled(true);
    }

    /**
     * Paints the button whose 1-based number is given; any value outside 1 to 4 changes nothing.
     * gameType 1 and 2 share the same drawable and white text, while other types swap only the
     * background.
     */
    private void highlightCorrect(int correct) {

        if (gameType == 1) {
            if (correct == 1) {
                answerButton1.setBackgroundResource(R.drawable.mp_correct_bg);
                answerButton1.setTextColor(getActivity().getResources().getColor(R.color.white));
            } else if (correct == 2) {
                answerButton2.setBackgroundResource(R.drawable.mp_correct_bg);
                answerButton2.setTextColor(getActivity().getResources().getColor(R.color.white));
            } else if (correct == 3) {
                answerButton3.setBackgroundResource(R.drawable.mp_correct_bg);
                answerButton3.setTextColor(getActivity().getResources().getColor(R.color.white));
            } else if (correct == 4) {
                answerButton4.setBackgroundResource(R.drawable.mp_correct_bg);
                answerButton4.setTextColor(getActivity().getResources().getColor(R.color.white));
            }
        } else if (gameType == 2) {
            if (correct == 1) {
                answerButton1.setBackgroundResource(R.drawable.mp_correct_bg);
                answerButton1.setTextColor(getActivity().getResources().getColor(R.color.white));
            } else if (correct == 2) {
                answerButton2.setBackgroundResource(R.drawable.mp_correct_bg);
                answerButton2.setTextColor(getActivity().getResources().getColor(R.color.white));
            } else if (correct == 3) {
                answerButton3.setBackgroundResource(R.drawable.mp_correct_bg);
                answerButton3.setTextColor(getActivity().getResources().getColor(R.color.white));
            } else if (correct == 4) {
                answerButton4.setBackgroundResource(R.drawable.mp_correct_bg);
                answerButton4.setTextColor(getActivity().getResources().getColor(R.color.white));
            }
        } else {
            if (correct == 1) {
                answerButton1.setBackgroundResource(R.drawable.correct_bg);
            } else if (correct == 2) {
                answerButton2.setBackgroundResource(R.drawable.correct_bg);
            } else if (correct == 3) {
                answerButton3.setBackgroundResource(R.drawable.correct_bg);
            } else if (correct == 4) {
                answerButton4.setBackgroundResource(R.drawable.correct_bg);
            }
        }
    }

    /**
     * Mirror of highlightCorrect for the chosen wrong button, with the same 1 to 4 range and the
     * same per-gameType styling.
     */
    private void highlightWrong(int wrong) {

        if (gameType == 1) {
            if (wrong == 1) {
                answerButton1.setBackgroundResource(R.drawable.mp_wrong_bg);
                answerButton1.setTextColor(getActivity().getResources().getColor(R.color.white));
            } else if (wrong == 2) {
                answerButton2.setBackgroundResource(R.drawable.mp_wrong_bg);
                answerButton2.setTextColor(getActivity().getResources().getColor(R.color.white));
            } else if (wrong == 3) {
                answerButton3.setBackgroundResource(R.drawable.mp_wrong_bg);
                answerButton3.setTextColor(getActivity().getResources().getColor(R.color.white));
            } else if (wrong == 4) {
                answerButton4.setBackgroundResource(R.drawable.mp_wrong_bg);
                answerButton4.setTextColor(getActivity().getResources().getColor(R.color.white));
            }
        } else if (gameType == 2) {
            if (wrong == 1) {
                answerButton1.setBackgroundResource(R.drawable.mp_wrong_bg);
                answerButton1.setTextColor(getActivity().getResources().getColor(R.color.white));
            } else if (wrong == 2) {
                answerButton2.setBackgroundResource(R.drawable.mp_wrong_bg);
                answerButton2.setTextColor(getActivity().getResources().getColor(R.color.white));
            } else if (wrong == 3) {
                answerButton3.setBackgroundResource(R.drawable.mp_wrong_bg);
                answerButton3.setTextColor(getActivity().getResources().getColor(R.color.white));
            } else if (wrong == 4) {
                answerButton4.setBackgroundResource(R.drawable.mp_wrong_bg);
                answerButton4.setTextColor(getActivity().getResources().getColor(R.color.white));
            }
        } else {
            if (wrong == 1) {
                answerButton1.setBackgroundResource(R.drawable.wrong_bg);
            } else if (wrong == 2) {
                answerButton2.setBackgroundResource(R.drawable.wrong_bg);
            } else if (wrong == 3) {
                answerButton3.setBackgroundResource(R.drawable.wrong_bg);
            } else if (wrong == 4) {
                answerButton4.setBackgroundResource(R.drawable.wrong_bg);
            }
        }
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so all setup data
     * has to travel in the arguments bundle built by newInstance.
     */
    public ImageQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Packs every value into the arguments bundle; the keys ("ans1" to "ans4", "imageName", "id"
     * and the rest) must match the ones onCreate reads, or those fields fall back to null or 0.
     */
    public static ImageQuestionFragment newInstance(String question, String answer1, String answer2, String answer3
    , String answer4, String image, int questionType, int askedCount, int id, int gameType, int questionNumber) {
        ImageQuestionFragment fragment = new ImageQuestionFragment();
        Bundle args = new Bundle();
        args.putString("question", question);
        args.putString("ans1", answer1);
        args.putString("ans2", answer2);
        args.putString("ans3", answer3);
        args.putString("ans4", answer4);
        args.putString("imageName", image);
        args.putInt("questionType", questionType);
        args.putInt("askedCount", askedCount);
        args.putInt("id", id);
        args.putInt("gameType", gameType);
        args.putInt("questionNumber", questionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets a fixed prompt from string resources for question types 2, 3, 4, 5 and 7; for any other
     * type questionText keeps whatever it already shows.
     */
    private void bindQuestion(boolean animate) {

        if(questionType == 2 )
            questionText.setText(getActivity().getResources().getString(R.string.place_question_country) );
        if(questionType == 3 )
            questionText.setText(getActivity().getResources().getString(R.string.place_question_city) );
        if(questionType == 7 )
            questionText.setText(getActivity().getResources().getString(R.string.flag_question) );
        if(questionType == 4 )
            questionText.setText(getActivity().getResources().getString(R.string.animal_question) );
        if(questionType == 5 )
            questionText.setText(getActivity().getResources().getString(R.string.nature_question) );


        answerButton1.setText(answer1);
        answerButton2.setText(answer2);
        answerButton3.setText(answer3);
        answerButton4.setText(answer4);


        animateAnswersIn();


        // Logs the image name at error level on every bind.
        Log.e("quiz360log" ,"questionImage: " + imageName);
        // Resolves the drawable by its name in this app's package; getIdentifier returns 0 when no
        // drawable has that name.
        int image = getActivity().getResources().getIdentifier(imageName, "drawable", getActivity().getPackageName());
        questionImage.setImageResource(image);
    }

    // Each listener ignores clicks that come within a second of the previous one.
    private void bindAnswerButtons(View v) {
        answerButton1 = (Button) v.findViewById(R.id.ans1);
        answerButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: an accepted tap at 4500 ms followed by one at 5000 ms gives a
                // difference of 500, which is under 1000, so the second is dropped. A dropped tap
                // does not update lastClickTime, so the window always counts from the last
                // accepted tap.
                if (SystemClock.elapsedRealtime() - lastClickTime <1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                onAnswerClicked(1);
            }
        });

        answerButton2 = (Button) v.findViewById(R.id.ans2);
        answerButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime <1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                onAnswerClicked(2);
            }
        });

        answerButton3 = (Button) v.findViewById(R.id.ans3);
        answerButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime <1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                onAnswerClicked(3);
            }
        });

        answerButton4 = (Button) v.findViewById(R.id.ans4);
        answerButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime <1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                onAnswerClicked(4);
            }
        });
    }

    /**
     * Loads a new question into the existing view, so it needs onCreateView to have run first
     * because the buttons are used directly. Example: questionNumber 3 with gameType 2 shows
     * "3/10".
     */
    public void showQuestion(final QuestionData data , int questionNumber) {
        this.questionNumber = questionNumber;
        if (gameType == 1) {
            if (questionNumberText != null) questionNumberText.setText(questionNumber + "/5");
        } else if (gameType == 2) {
            questionNumberText.setText(questionNumber + "/10");
        }
        questionType = data.getQuestionType();
        // Hides the buttons before the new texts are set and animateAnswersIn slides them back.
        answerButton1.setVisibility(View.INVISIBLE);
        answerButton2.setVisibility(View.INVISIBLE);
        answerButton3.setVisibility(View.INVISIBLE);
        answerButton4.setVisibility(View.INVISIBLE);

        question = data.getQuestion();
        answer1 = data.getAnswer1();
        answer2 = data.getAnswer2();
        answer3 = data.getAnswer3();
        answer4 = data.getAnswer4();
        imageName = data.getImage();
        bindQuestion(true);


        // For gameType 0, the asked count is updated 3700 ms later using the id and count from
        // data rather than from the fragment's fields.
        if (gameType == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    QuestionsManager.updateAskedCount(data.getAskedCount(),data.getId(), getActivity());
                }
            }, 3700);
        }
    }

    /**
     * Same 200 ms stagger as animateAnswersIn but slides the buttons out; it leaves their enabled
     * state unchanged.
     */
    public void animateAnswersOut() {

        Button[] buttons = new Button[]{answerButton1, answerButton2, answerButton3, answerButton4};
        for (int i = 0; i < 4; i++) {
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



    /**
     * The correct button is always highlighted, and the wrong highlight is added only when the
     * choice differs. Example: selected 2 with correct 4 paints button 4 as correct and button 2
     * as wrong.
     */
    public void showAnswerResult(int selectedAnswer, int correctAnswer) {
        if (selectedAnswer == correctAnswer) {
            highlightCorrect(correctAnswer);
        } else {
            highlightCorrect(correctAnswer);
            highlightWrong(selectedAnswer);
        }
    }

    /**
     * With no listener attached (before onAttach or after onDetach) the answer is dropped without
     * notice.
     */
    public void notifyAnswer(int selectedAnswer) {
        if (listener != null) {
            listener.onAnswerSelected2(selectedAnswer);
        }
    }



    /**
     * Casting here makes a host that lacks ImageQuestionListener fail at attach time instead of on
     * the first answer; the rethrown exception carries a message naming the host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ImageQuestionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnImageFragmentInteractionListener");
        }
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so a fragment created without a gameType argument
     * takes the gameType 0 path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
             question = getArguments().getString("question");
             answer1 = getArguments().getString("ans1");
             answer2 = getArguments().getString("ans2");
             answer3 = getArguments().getString("ans3");
             answer4 = getArguments().getString("ans4");
             imageName = getArguments().getString("imageName");
             questionType = getArguments().getInt("questionType");
             askedCount = getArguments().getInt("askedCount");
             questionId = getArguments().getInt("id");
            gameType = getArguments().getInt("gameType");
            questionNumber = getArguments().getInt("questionNumber");
        }
    }

    /**
     * Picks one of five layouts: questionType 7 selects a flag layout, and gameType selects the
     * mp, challenge or plain variant, with gameType 1 and the default sharing the same flag
     * layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = null;

        if (gameType == 1) {
            if(questionType != 7) {
                v = inflater.inflate(R.layout.fragment_mp_image_question, container, false);
                questionNumberText = (TextView) v.findViewById(R.id.questionNumber);
                questionNumberText.setText(questionNumber + "/5");
            } else {
                v = inflater.inflate(R.layout.fragment_flag_image_question, container, false);

            }
        } else if (gameType == 2) {
            if(questionType != 7) {
                v = inflater.inflate(R.layout.fragment_challenge_image_question, container, false);
                questionNumberText = (TextView) v.findViewById(R.id.questionNumber);
                questionNumberText.setText(questionNumber + "/10");

            } else {
                v = inflater.inflate(R.layout.fragment_challenge_flag_question, container, false);
                questionNumberText = (TextView) v.findViewById(R.id.questionNumber);
                questionNumberText.setText(questionNumber + "/10");

            }
        } else {
            if(questionType != 7) {
                v = inflater.inflate(R.layout.fragment_image_question, container, false);
            } else {
                v = inflater.inflate(R.layout.fragment_flag_image_question, container, false);

            }
        }



        // These lookups and bindAnswerButtons run for every layout, so each layout must contain
        // question_image, question_text and ans1 to ans4.
        questionImage = (RoundedImageView) v.findViewById(R.id.question_image);
        questionText = (TextView) v.findViewById(R.id.question_text);

        bindAnswerButtons(v);

        // The buttons start hidden, and their texts are filled by the bindQuestion call at the end
        // of this method.
        answerButton1.setVisibility(View.INVISIBLE);
        answerButton2.setVisibility(View.INVISIBLE);
        answerButton3.setVisibility(View.INVISIBLE);
        answerButton4.setVisibility(View.INVISIBLE);



        // Schedules the asked-count update 3000 ms after the view is created, using the id and
        // count from the arguments. visibleToUser is true only if setUserVisibleHint ran while a
        // view already existed.
        if (visibleToUser == false && gameType == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    QuestionsManager.updateAskedCount(askedCount, questionId, getActivity());
                }
            }, 3000);
        }

        // Called after the views are looked up because bindQuestion writes to the text view, the
        // buttons and the image view.
        bindQuestion(false);

        return v;
    }

    /**
     * Drops the image view's reference to its drawable when the view hierarchy is torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (questionImage != null) {
            questionImage.setImageDrawable(null);
        }
    }

    /**
     * Clearing the host here makes notifyAnswer a no-op once the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * visibleToUser records whether a view exists when the hint arrives; the isVisibleToUser
     * argument itself is not stored.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (getView() != null) {
            visibleToUser = true;
        } else {
            visibleToUser = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Host callback that receives the 1-based number of the tapped answer button.
     */
    public interface ImageQuestionListener {
        void onAnswerSelected2(int answer);
    }
}
