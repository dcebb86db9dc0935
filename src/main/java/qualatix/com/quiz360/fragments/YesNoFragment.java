/*
 * Shows one quiz statement with two answer buttons that slide in from opposite screen edges, and
 * reports each tap to the hosting activity through OnFragmentInteractionListener. newInstance
 * packs the arguments, onCreate reads them back, onCreateView builds the views, and showQuestion
 * decides whether the displayed statement is true before showing it. The host then reuses the same
 * fragment for later questions: animateOut moves the views off-screen, and bindQuestion loads new
 * data, redraws the statement and slides everything back. gameType 1 and 2 add a question counter
 * and colour the tapped button, other values show a result image instead, and 0 also schedules a
 * delayed asked-count update through QuestionsManager.
 */
package qualatix.com.quiz360.fragments;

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

import resources.AppResources;
import resources.IdRes;
import resources.LayoutIds;
import resources.StringIds;

import java.util.Random;

import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.QuestionData;

public class YesNoFragment extends Fragment {

    /**
     * Holds the question template; showQuestion overwrites it with the placeholder already filled,
     * so the text passed to the listener matches what is on screen.
     */
    public String questionText;
    /**
     * For normal questions, substituting firstAnswer makes the statement true; for questionType 10
     * this field holds the statement's truth value as text instead.
     */
    public String firstAnswer;
    public String secondAnswer;
    public String thirdAnswer;
    public String fourthAnswer;
    /**
     * 1 shows a counter out of 5 and 2 a counter out of 10, and both colour the tapped button;
     * other values use the result image, and 0 also records asked counts.
     */
    int gameType;
    int screenWidth;
    private OnFragmentInteractionListener mListener;
    /**
     * Truth of the statement currently shown; showQuestion sets it and both click handlers read
     * it.
     */
    boolean isTrueAnswer;
    TextView questionView;
    Button secondButton;
    Button firstButton;
    ImageView imageView;
    Random random;
    /**
     * askedCount and questionId feed only the first question's asked-count update; later questions
     * take these values from the QuestionData passed to bindQuestion.
     */
    int askedCount;
    int questionId;
    int questionType;
    /**
     * Laid-out X positions, captured once in onGlobalLayout; restoreButtonPositions animates back
     * to them, so they must be set before any slide-in.
     */
    float secondButtonX;
    float firstButtonX;
    TextView counterView;
    int questionNumber;
    /**
     * Time of the last accepted tap in elapsedRealtime milliseconds; both buttons share it, so a
     * tap within 1000 ms of an accepted tap on either button is ignored.
     */
    private long lastClickTime = 0;

    public YesNoFragment() {
        // Required empty public constructor
    }

    /**
     * Packs every value into the argument bundle so that onCreate can restore it, including after
     * the system recreates the fragment; type becomes questionType, which decides how the
     * statement is built.
     */
    public static YesNoFragment newInstance(String question, String a1, String a2, String a3, String a4,
                                            int askedCount, int id, int type, int gameType, int questionNumber) {
        YesNoFragment fragment = new YesNoFragment();
        Bundle args = new Bundle();
        args.putString("question", question);
        args.putString("ans1", a1);
        args.putString("ans2", a2);
        args.putString("ans3", a3);
        args.putString("ans4", a4);
        args.putInt("askedCount", askedCount);
        args.putInt("id", id);
        args.putInt("questionType", type);
        args.putInt("gameType", gameType);
        args.putInt("questionNumber", questionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a message naming the activity when the host does not implement
        // the listener.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are filled, and random is created, only when arguments exist, so the fragment
        // must be built through newInstance.
        if (getArguments() != null) {
            random = new Random();
            questionText = getArguments().getString("question");
            firstAnswer = getArguments().getString("ans1");
            secondAnswer = getArguments().getString("ans2");
            thirdAnswer = getArguments().getString("ans3");
            fourthAnswer = getArguments().getString("ans4");
            askedCount = getArguments().getInt("askedCount");
            questionId = getArguments().getInt("id");
            questionType = getArguments().getInt("questionType");
            gameType = getArguments().getInt("gameType");
            questionNumber = getArguments().getInt("questionNumber");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView;
        // Screen width in pixels is the off-screen target for right-hand slides and the base for
        // centring the question.
        screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        if (gameType == 1) {
            rootView = inflater.inflate(LayoutIds.yesNoCounterLayout, container, false);
            counterView = rootView.findViewById(IdRes.questionCounter);
            counterView.setText(questionNumber + "/5");
        } else if (gameType == 2) {
            rootView = inflater.inflate(LayoutIds.yesNoCounterLayout, container, false);
            counterView = rootView.findViewById(IdRes.questionCounter);
            counterView.setText(questionNumber + "/10");
        } else {
            rootView = inflater.inflate(LayoutIds.yesNoLayout, container, false);
        }
        questionView = rootView.findViewById(IdRes.questionText);
        firstButton = rootView.findViewById(IdRes.firstButton);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounces taps. Both buttons are disabled at once, and showQuestion enables them
                // again for the next question.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                secondButton.setEnabled(false);
                firstButton.setEnabled(false);
                // Feedback and the callback run only while attached, because onDetach clears
                // mListener.
                if (mListener != null) {
                    // Counter games colour the tapped button and blank its label; showQuestion
                    // restores both for the next question.
                    if (gameType == 1) {
                        if (isTrueAnswer) {
                            firstButton.setBackgroundResource(AppResources.correctAnswerBackground);
                        } else {
                            firstButton.setBackgroundResource(AppResources.wrongAnswerBackground);
                        }
                        firstButton.setText("");
                    } else if (gameType == 2) {
                        if (isTrueAnswer) {
                            firstButton.setBackgroundResource(AppResources.correctAnswerBackground);
                        } else {
                            firstButton.setBackgroundResource(AppResources.wrongAnswerBackground);
                        }
                        firstButton.setText("");
                    } else {
                        if (isTrueAnswer) {
                            imageView.setImageResource(AppResources.correctAnswerImage);
                        } else {
                            imageView.setImageResource(AppResources.wrongAnswerImage);
                        }
                    }
                    // The first button stands for true, so the user is right exactly when the
                    // statement is true; isTrueAnswer is therefore both the result and the
                    // statement's truth.
                    mListener.onUserAnswer(isTrueAnswer, questionText, isTrueAnswer);
                }
            }
        });
        secondButton = rootView.findViewById(IdRes.secondButton);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                firstButton.setEnabled(false);
                secondButton.setEnabled(false);
                if (mListener != null) {
                    if (gameType == 1) {
                        // The second button stands for false, so the colours are inverted: tapping
                        // it on a true statement shows the wrong-answer background.
                        if (isTrueAnswer) {
                            secondButton.setBackgroundResource(AppResources.wrongAnswerBackground);
                        } else {
                            secondButton.setBackgroundResource(AppResources.correctAnswerBackground);
                        }
                        secondButton.setText("");
                    } else if (gameType == 2) {
                        if (isTrueAnswer) {
                            secondButton.setBackgroundResource(AppResources.wrongAnswerBackground);
                        } else {
                            secondButton.setBackgroundResource(AppResources.correctAnswerBackground);
                        }
                        secondButton.setText("");
                    } else {
                        if (isTrueAnswer) {
                            imageView.setImageResource(AppResources.wrongAnswerImage);
                        } else {
                            imageView.setImageResource(AppResources.correctAnswerImage);
                        }
                    }
                    // The result is inverted. For a false statement, the first argument is true,
                    // meaning the user was right, while the third argument still reports the
                    // statement's own truth.
                    mListener.onUserAnswer(!isTrueAnswer, questionText, isTrueAnswer);
                }
            }
        });
        imageView = rootView.findViewById(IdRes.answerImage);
        // Remember the laid-out button positions, move the buttons off-screen, then slide them back in
        firstButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after layout, so getX returns the real positions.
                firstButtonX = firstButton.getX();
                secondButtonX = secondButton.getX();
                // Removed at once so that later layout passes do not push the buttons off-screen
                // again.
                firstButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // A negative width puts the first button fully past the left edge; screenWidth
                // puts the second button just past the right edge.
                firstButton.setX(-firstButton.getWidth());
                secondButton.setX(screenWidth);
                restoreButtonPositions();
            }
        });
        // startup true skips the question slide-in and, in game type 0, schedules the first
        // asked-count update.
        showQuestion(true);
        return rootView;
    }

    /**
     * Animates both buttons in parallel over 750 ms, from wherever they are to their stored layout
     * X. Used after the initial off-screen placement and, through bindQuestion, after animateOut.
     */
    public void restoreButtonPositions() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(firstButton, "X", firstButtonX).setDuration(750);
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(secondButton, "X", secondButtonX).setDuration(750);
        AnimatorSet mSet = new AnimatorSet();
        mSet.playTogether(objectAnimator2, objectAnimator);
        mSet.start();
    }

    private void showQuestion(boolean startup) {
        if (questionType != 10) {
            // Indexes 0 to 2 give a true statement using firstAnswer, which happens half the time;
            // indexes 3, 4 and 5 pick the second, third or fourth answer, one sixth each. For
            // example, nextInt returning 4 gives punishment 3, so thirdAnswer is used and
            // isTrueAnswer is false.
            int val = random.nextInt(6);
            int possibleAnswers[] = {0, 0, 0, 2, 3, 4};
            int punishment = possibleAnswers[val];
            if (punishment == 0) {
                // replace changes every XXX and the result is stored back into questionText, so a
                // second call without new data would find no placeholder; bindQuestion reloads the
                // template first.
                questionText = questionText.replace("XXX", firstAnswer);
                isTrueAnswer = true;
            } else {
                isTrueAnswer = false;
                if (punishment == 2) {
                    questionText = questionText.replace("XXX", secondAnswer);
                } else if (punishment == 3) {
                    questionText = questionText.replace("XXX", thirdAnswer);
                } else if (punishment == 4) {
                    questionText = questionText.replace("XXX", fourthAnswer);
                }
            }
            questionView.setText(questionText);
            firstButton.setEnabled(true);
            secondButton.setEnabled(true);
        } else {
            // questionType 10 carries a ready statement, and its truth comes from firstAnswer
            // compared case-insensitively with true: True and TRUE both count, and anything else
            // is false.
            if (firstAnswer.toLowerCase().equals("true")) {
                isTrueAnswer = true;
            } else {
                isTrueAnswer = false;
            }
            questionView.setText(questionText);
            firstButton.setEnabled(true);
            secondButton.setEnabled(true);
        }
        // Undoes the colour and blank label left by the previous tap.
        if (gameType == 1 || gameType == 2) {
            firstButton.setBackgroundResource(AppResources.firstButtonBackground);
            secondButton.setBackgroundResource(AppResources.secondButtonBackground);
            firstButton.setText(StringIds.firstButtonText);
            secondButton.setText(StringIds.secondButtonText);
        }
        if (!startup) {
            // Slides the question from just off the left edge to horizontally centred. For
            // example, screenWidth 1080 and width 800 go from -800 to 140; the integer division
            // rounds an odd difference down.
            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(questionView, "X", -questionView.getWidth(), (screenWidth - questionView.getWidth()) / 2).setDuration(650);
            objectAnimator2.start();
        }
        // In game type 0 the asked count of the first question is recorded 2.7 s after display,
        // using the askedCount and questionId fields. bindQuestion records the later ones.
        if (gameType == 0 && startup) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    QuestionsManager.updateAskedCount(askedCount, questionId, getActivity());
                }
            }, 2700);
        }
    }

    /**
     * Reverses the slide-in: after a 200 ms delay, the question leaves to the right over 650 ms
     * while the buttons leave left and right over 750 ms. The stored button X values are left
     * untouched, so restoreButtonPositions in bindQuestion can return to them.
     */
    public void animateOut() {
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(questionView, "X", screenWidth).setDuration(650);
        objectAnimator2.setStartDelay(200);
        objectAnimator2.start();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(firstButton, "X", -firstButton.getWidth()).setDuration(750);
        objectAnimator.addListener(new Animator.AnimatorListener() {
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
        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(secondButton, "X", screenWidth).setDuration(750);
        objectAnimator3.addListener(new Animator.AnimatorListener() {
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
        AnimatorSet mSet = new AnimatorSet();
        mSet.playTogether(objectAnimator, objectAnimator3);
        mSet.setStartDelay(200);
        mSet.start();
    }

    /**
     * Reuses the fragment for the next question, so onCreateView must already have run, since this
     * writes to counterView, imageView and the buttons. Template and answers are replaced before
     * showQuestion so the XXX placeholder is present again.
     */
    public void bindQuestion(final QuestionData data, int questionNumber) {
        this.questionNumber = questionNumber;
        if (gameType == 1) {
            counterView.setText(questionNumber + "/5");
        } else if (gameType == 2) {
            counterView.setText(questionNumber + "/10");
        }
        questionText = data.getQuestion();
        firstAnswer = data.getAnswer1();
        secondAnswer = data.getAnswer2();
        thirdAnswer = data.getAnswer3();
        fourthAnswer = data.getAnswer4();
        questionType = data.getQuestionType();
        if (gameType == 0) {
            // Resets the result image left by the previous answer.
            imageView.setImageResource(AppResources.questionImage);
        }
        showQuestion(false);
        // Brings the buttons back from where animateOut left them.
        restoreButtonPositions();
        if (gameType == 0) {
            // data is final, so the delayed task reads this question's count and id even if a
            // later bind replaces the fragment's fields.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    QuestionsManager.updateAskedCount(data.getAskedCount(), data.getId(), getActivity());
                }
            }, 2700);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Called for each accepted tap. isTrue says whether the tapped button matched the statement,
     * question is the statement as shown with the placeholder filled, and isCorrectAnswer is the
     * truth of the statement itself.
     */
    public interface OnFragmentInteractionListener {
        void onUserAnswer(boolean isTrue, String question, boolean isCorrectAnswer);
    }
}
