/*
 * Shows a true-or-false statement and reports the player's answer to the hosting activity through
 * OnAnswerListener. For question type 10 the text is shown as-is and answer1 says whether it is
 * true. For other types, "XXX" in the text is replaced with one of the answers; answer1 makes the
 * statement true and the others make it false. onCreate reads the arguments. onCreateView inflates
 * the solo or multiplayer layout, captures the buttons' resting positions after the first layout
 * and slides them in. loadQuestion lets the same instance show later questions. In solo games,
 * each question's asked count is incremented 2.7 s after it appears.
 */
package app.quiz.question;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.QuestionData;

public class YesNoQuestionFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; while it is null, a tap only disables the buttons.
     */
    private OnAnswerListener listener;
    TextView questionText;
    TextView questionNumberText;
    ImageView questionMarkImage;
    Button trueButton;
    Button falseButton;
    /**
     * Whether the statement currently shown is true. displayQuestion sets it, and both button
     * handlers read it.
     */
    boolean answerIsTrue;

    public String question;
    public String answer1;
    public String answer2;
    public String answer3;
    public String answer4;
    int askedCount;
    int questionId;
    int gameType; //0 - solo game / 1 - MP game(5Q) / 2 - MP game(10Q)
    int questionType;
    Random random;
    /**
     * Resting positions of the two buttons, captured once after the first layout; animateButtonsIn
     * slides the buttons back to them.
     */
    float trueButtonX;
    float falseButtonX;
    int screenWidth;
    int questionNumber;
    /**
     * Time of the last accepted tap. Both buttons share it, so a second tap on either button
     * within a second is ignored.
     */
    private long lastClickTime = 0;

    public YesNoQuestionFragment() {
        // Required empty public constructor
    }


    /**
     * Values are stored under keys, so the order of questionType and gameType in this signature
     * matters only to callers.
     */
    public static YesNoQuestionFragment newInstance(String question, String answer1, String answer2, String answer3, String answer4, int askedCount, int questionId, int questionType, int gameType, int questionNumber) {
        YesNoQuestionFragment fragment = new YesNoQuestionFragment();
        Bundle args = new Bundle();
        args.putString("question", question);
        args.putString("ans1", answer1);
        args.putString("ans2", answer2);
        args.putString("ans3", answer3);
        args.putString("ans4", answer4);
        args.putInt("askedCount", askedCount);
        args.putInt("id", questionId);
        args.putInt("questionType", questionType);
        args.putInt("gameType", gameType);
        args.putInt("questionNumber", questionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * initialDisplay is true only for the call from onCreateView, which skips the slide-in of the
     * text and schedules the first asked-count update.
     */
    private void displayQuestion(boolean initialDisplay) {

        int rand = 0;

        if(questionType != 10) {
            // Three of the six entries are 0, so a statement is true half the time and uses
            // answer2, answer3 or answer4 one time in six each. For example, nextInt returning 4
            // picks options[4] = 3, which substitutes answer3 and makes the statement false.
            int[] options = {0, 0, 0, 2, 3, 4};
            rand = options[random.nextInt(options.length) + 0];
        } else {
            rand = 0;
        }
        
        if(questionType != 10) {
            if (rand == 0) {
               // Overwrites the question field, so the template is consumed: a second call on the
               // same text would find no "XXX". loadQuestion resets question before calling this
               // again.
               question = question.replace("XXX", answer1);
               answerIsTrue = true;
            } else {
               answerIsTrue = false;
               if (rand == 2) {
                  question = question.replace("XXX", answer2);
               } else if (rand == 3) {
                   question = question.replace("XXX", answer3);
               } else if (rand == 4) {
                   question = question.replace("XXX", answer4);
               }
            }
            questionText.setText(question);
            trueButton.setEnabled(true);
            falseButton.setEnabled(true);
        } else {
            // Only "true" in any letter case makes the statement true; every other value makes it
            // false.
            if(answer1.toLowerCase().equals("true")) {
                answerIsTrue = true;
            } else {
                answerIsTrue = false;
            }

           questionText.setText(question);
           trueButton.setEnabled(true);
           falseButton.setEnabled(true);
        }

        // Restores the white, labelled multiplayer buttons, undoing the correct or wrong
        // background and blank label left by the previous answer.
        if(gameType == 1 || gameType == 2) {
            trueButton.setBackgroundResource(R.drawable.mp_true_button_white);
            falseButton.setBackgroundResource(R.drawable.mp_false_button_white);
            trueButton.setText(R.string.true_text);
            falseButton.setText(R.string.false_text);
        }

        if(!initialDisplay) {
            // Slides the text from fully off the left edge to horizontally centred; with a screen
            // 1080 wide and text 800 wide it runs from -800 to 140.
            ObjectAnimator anim = ObjectAnimator.ofFloat(questionText, "X", -questionText.getWidth(), (screenWidth - questionText.getWidth())/2);
            anim.setDuration(650);
            anim.start();
        }

        // Solo games record the first question as asked after 2.7 s; loadQuestion records later
        // ones. The runnable reads askedCount and questionId when it runs.
        if(gameType == 0 && initialDisplay) {
            Handler dbHandler = new Handler();
            dbHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    QuestionsManager.incrementAskedCount(askedCount, questionId, getActivity());
                }
            }, 2700);
        }
    }

    public void animateButtonsIn() {
        // Relies on trueButtonX and falseButtonX from the layout listener; before that listener
        // runs, both are 0.
        ObjectAnimator trueEnter = ObjectAnimator.ofFloat(trueButton, "X", trueButtonX);
        trueEnter.setDuration(750);
        ObjectAnimator falseEnter = ObjectAnimator.ofFloat(falseButton, "X", falseButtonX);
        falseEnter.setDuration(750);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(falseEnter, trueEnter);
        set.start();
    }

    /**
     * Sends the question text off the right edge and the buttons off opposite sides, true to the
     * left and false to the right, after 200 ms. Nothing here brings them back; loadQuestion does
     * that with animateButtonsIn.
     */
    public void animateButtonsOut() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(questionText, "X", screenWidth);
        anim.setStartDelay(200);
        anim.setDuration(650);
        anim.start();

        ObjectAnimator trueAnim = ObjectAnimator.ofFloat(trueButton, "X", -trueButton.getWidth());
        trueAnim.setDuration(750);
        trueAnim.addListener(new Animator.AnimatorListener() {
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
        ObjectAnimator falseAnim = ObjectAnimator.ofFloat(falseButton, "X", screenWidth);
        falseAnim.setDuration(750);
        falseAnim.addListener(new Animator.AnimatorListener() {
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
        AnimatorSet set = new AnimatorSet();
        set.playTogether(trueAnim, falseAnim);
        set.setStartDelay(200);
        set.start();
    }

    /**
     * Reuses this instance for the next question: it replaces the texts and type, slides in the
     * new statement and returns the buttons. Here the asked-count update uses the count and id
     * from questionData, not the askedCount and questionId fields. In a 10-question game,
     * questionNumberInGame 3 shows "3/10".
     */
    public void loadQuestion(final QuestionData questionData, int questionNumberInGame) {
        questionNumber = questionNumberInGame;

        if(gameType == 1) {
            questionNumberText.setText(questionNumberInGame + "/5");
        } else if(gameType == 2) {
            questionNumberText.setText(questionNumberInGame + "/10");
        }

        question = questionData.getQuestion();
        answer1 = questionData.getAnswer1();
        answer2 = questionData.getAnswer2();
        answer3 = questionData.getAnswer3();
        answer4 = questionData.getAnswer4();
        questionType = questionData.getQuestionType();

        if(gameType == 0) {
            // Clears the tick or cross left by the previous answer in solo games.
            questionMarkImage.setImageResource(R.drawable.question_mark);
        }
        displayQuestion(false);
        animateButtonsIn();

        if(gameType == 0) {
            Handler dbHandler = new Handler();
            dbHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    QuestionsManager.incrementAskedCount(questionData.getAskedCount(), questionData.getId(), getActivity());
                }
            }, 2700);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnAnswerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public interface OnAnswerListener {
        /**
         * answerCorrect tells whether the player was right; isTrue tells whether the shown
         * statement was true.
         */
        void onAnswer(boolean answerCorrect, String question, boolean isTrue);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // random exists only when arguments were supplied, and displayQuestion needs it for
            // any type other than 10, so instances should come from newInstance.
            random = new Random();
            question = getArguments().getString("question");
            answer1 = getArguments().getString("ans1");
            answer2 = getArguments().getString("ans2");
            answer3 = getArguments().getString("ans3");
            answer4 = getArguments().getString("ans4");
            askedCount = getArguments().getInt("askedCount");
            questionId = getArguments().getInt("id");
            questionType = getArguments().getInt("questionType");
            gameType = getArguments().getInt("gameType");
            questionNumber = getArguments().getInt("questionNumber");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Screen width in pixels, used as the off-screen position for exits and for centring the
        // question text.
        screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;

        View view;

        // Both multiplayer types share one layout and differ only in the denominator; the solo
        // layout has no question-number view.
        if(gameType == 1) {
            view = inflater.inflate(R.layout.fragment_yes_no_mp, container, false);
            questionNumberText = view.findViewById(R.id.questionNumber);
            questionNumberText.setText(questionNumber +  "/5");
        }else if(gameType == 2) {
            view = inflater.inflate(R.layout.fragment_yes_no_mp, container, false);
            questionNumberText = view.findViewById(R.id.questionNumber);
            questionNumberText.setText(questionNumber + "/10");
        } else {
            view = inflater.inflate(R.layout.fragment_yes_no, container, false);
        }

        questionText = (TextView) view.findViewById(R.id.question_text);

        trueButton = view.findViewById(R.id.true_button);
        trueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 1000 ms of the last accepted tap are ignored; the buttons also stay
                // disabled until the next displayQuestion.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                falseButton.setEnabled(false);
                trueButton.setEnabled(false);

                if (listener != null) {

                    if(gameType == 1) {
                        // Tapping true is right exactly when the statement is true; the button
                        // shows the correct or wrong background and loses its label.
                        if (answerIsTrue) {
                            trueButton.setBackgroundResource(R.drawable.mp_tf_correct);
                        } else {
                            trueButton.setBackgroundResource(R.drawable.mp_tf_wrong);
                        }
                        trueButton.setText("");
                    } else if(gameType == 2) {
                        if (answerIsTrue) {
                            trueButton.setBackgroundResource(R.drawable.mp_tf_correct);
                        } else {
                            trueButton.setBackgroundResource(R.drawable.mp_tf_wrong);
                        }
                        trueButton.setText("");
                    } else {
                        if(answerIsTrue) {
                            questionMarkImage.setImageResource(R.drawable.v_mark);
                        } else {
                            questionMarkImage.setImageResource(R.drawable.x_mark);
                        }
                    }
                    listener.onAnswer(answerIsTrue, question, answerIsTrue);
                }
            }
        });
        falseButton = view.findViewById(R.id.false_button);
        falseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                trueButton.setEnabled(false);
                falseButton.setEnabled(false);

                if (listener != null) {
                    if(gameType == 1) {
                        if (answerIsTrue) {
                            falseButton.setBackgroundResource(R.drawable.mp_tf_wrong);
                        } else {
                            falseButton.setBackgroundResource(R.drawable.mp_tf_correct);
                        }
                        falseButton.setText("");
                    } else if(gameType == 2) {
                        if (answerIsTrue) {
                            falseButton.setBackgroundResource(R.drawable.mp_tf_wrong);
                        } else {
                            falseButton.setBackgroundResource(R.drawable.mp_tf_correct);
                        }
                        falseButton.setText("");
                    } else {
                        // The solo marks are reversed relative to the true button: tapping false
                        // is right when the statement is false.
                        if (answerIsTrue) {
                            questionMarkImage.setImageResource(R.drawable.x_mark);
                        } else {
                            questionMarkImage.setImageResource(R.drawable.v_mark);
                        }
                    }
                    // The answer is correct when the statement is false; isTrue is still passed
                    // unchanged.
                    listener.onAnswer(!answerIsTrue, question, answerIsTrue);
                }
            }
        });

        questionMarkImage = (ImageView) view.findViewById(R.id.question_mark);

        // Waits for the first layout so getX and getWidth return real values. It stores the
        // resting positions, moves the buttons off-screen (true to the left, false to the right),
        // then slides them back in. The listener removes itself, so later layouts do not repeat
        // this.
        trueButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        trueButtonX = trueButton.getX();
                        falseButtonX = falseButton.getX();

                        trueButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        trueButton.setX(-trueButton.getWidth());
                        falseButton.setX(screenWidth);

                        animateButtonsIn();
                    }
                });

        // Runs before layout, so the text is in place when the buttons first slide in.
        displayQuestion(true);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that taps after detaching do not call into the old activity.
        listener = null;
    }
}
