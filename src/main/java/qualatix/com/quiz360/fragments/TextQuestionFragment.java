/*
 * Shows one multiple-choice quiz question with four answer buttons and reports the tapped answer
 * number (1 to 4) to the host activity through OnFragmentInteractionListener. Question text,
 * answers, colours and a gameType code arrive as arguments from newInstance and are read in
 * onCreate. onCreateView then picks one of four layouts by gameType, binds the views, and styles
 * and reveals the buttons. After that the host drives it: showAnswerResult recolours the correct
 * and chosen buttons, and showQuestion loads the next QuestionData into the same views and
 * restyles the buttons back to neutral. The styling and marking methods each branch on gameType 1,
 * 2, 3 or any other value, so a new game type needs a branch in each of them.
 */
package qualatix.com.quiz360.fragments;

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

import res.AnimRes;
import res.AppResources;
import res.ColorIds;
import res.IdRes;
import res.LayoutIds;

import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.bll.AppPreferences;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.utils.Utils;

public class TextQuestionFragment extends Fragment {
    /**
     * Set by setUserVisibleHint to whether the view already existed when the hint arrived.
     * onCreateView styles, reveals and enables the buttons only while this is false.
     */
    private boolean visibleToUser = false;
    /**
     * Time of the last accepted tap on any answer button, from SystemClock.elapsedRealtime(). All
     * four click listeners share it, so a tap within 1000 ms of the previous accepted tap on any
     * button is dropped.
     */
    private long lastClickTime = 0;
    /**
     * Stays "en" unless the stored "lang" preference is non-empty. Only the value "fr" changes
     * behaviour: it adds a space before an appended question mark.
     */
    String language = "en";
    TextView progressText;
    TextView questionText;
    TextView headerText;
    String question;
    String answer1;
    String answer2;
    String answer3;
    String answer4;
    Button answerButton1;
    Button answerButton2;
    Button answerButton3;
    Button answerButton4;
    ImageView answerImage1;
    ImageView answerImage2;
    ImageView answerImage3;
    ImageView answerImage4;
    /**
     * Chooses the layout, the progress total and the styling. 1, 2 and 3 have their own branches,
     * and any other value takes the default branches, including the -1 read when the argument is
     * missing. Only 0 also triggers the delayed asked-count update.
     */
    int gameType;
    /**
     * askedCount and questionId are only passed on to QuestionsManager.updateAskedCount when
     * gameType is 0.
     */
    int askedCount;
    int questionId;
    int questionNumber;
    /**
     * Colour strings given to Color.parseColor. The gameType 2 and 3 styling inserts an alpha byte
     * after the '#', so mainColor must be in six-digit "#RRGGBB" form for the result to parse.
     */
    String mainColor,secondaryColor;
    AppPreferences prefs;

    /**
     * The host activity, set in onAttach and cleared in onDetach. dispatchAnswer skips the
     * callback while it is null.
     */
    private OnFragmentInteractionListener listener;

    public TextQuestionFragment() {
    }

    /**
     * Puts every value into the arguments bundle rather than into fields, so the framework can
     * hand them back when it recreates the fragment. The keys written here must match the ones
     * read back in onCreate, for example "ans1" to "ans4" for the answers.
     */
    public static TextQuestionFragment newInstance(String question, String answer1, String answer2, String answer3, String answer4, int askedCount, int id,int gameType,int questionNumber, String mainColor, String secondaryColor) {
        TextQuestionFragment fragment = new TextQuestionFragment();
        Bundle args = new Bundle();
        args.putString("question", question);
        args.putString("ans1", answer1);
        args.putString("ans2", answer2);
        args.putString("ans3", answer3);
        args.putString("ans4", answer4);
        args.putInt("askedCount", askedCount);
        args.putInt("id", id);
        args.putInt("gameType", gameType);
        args.putInt("questionNumber", questionNumber);
        args.putString("mainColor", mainColor);
        args.putString("secondaryColor", secondaryColor);


        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails at attach time if the host does not implement the callback interface. The
        // ClassCastException is rethrown with a message that names the activity.
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+ " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is already set by onCreate, so preferences can be built here. language
        // must be known before onCreateView builds the question text.
        prefs = new AppPreferences(getActivity());
        if (!prefs.getString("lang").isEmpty()) {
            language = prefs.getString("lang");
        }

        if (getArguments() != null) {
            question = getArguments().getString("question");
            answer1 = getArguments().getString("ans1");
            answer2 = getArguments().getString("ans2");
            answer3 = getArguments().getString("ans3");
            answer4 = getArguments().getString("ans4");
            askedCount = getArguments().getInt("askedCount");
            questionId = getArguments().getInt("id");
            // gameType defaults to -1 when the key is absent, which sends every gameType switch to
            // its default branch. The other ints default to 0.
            gameType = getArguments().getInt("gameType",-1);
            questionNumber = getArguments().getInt("questionNumber");
            mainColor = getArguments().getString("mainColor");
            secondaryColor = getArguments().getString("secondaryColor");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = null;
        // gameType 1 shows progress out of 5, and 2 shows progress out of 10 tinted with
        // mainColor. For 3 and any other value progressText is never bound and stays null, and
        // showQuestion touches it only for 1 and 2.
        if (gameType == 1) {
            view = inflater.inflate(LayoutIds.fragment_text_question, container, false);
            progressText = (TextView) view.findViewById(IdRes.tvProgress);
            // Example: questionNumber 3 in gameType 1 shows "3/5".
            progressText.setText(questionNumber + "/5");
        } else if (gameType == 2){
            view = inflater.inflate(LayoutIds.fragment_text_question_v2, container, false);
            progressText = (TextView) view.findViewById(IdRes.tvProgress);
            progressText.setTextColor(Color.parseColor(mainColor));
            progressText.setText(questionNumber + "/10");

        } else if (gameType == 3){
            view = inflater.inflate(LayoutIds.fragment_text_question_v3, container, false);
        } else {
            view = inflater.inflate(LayoutIds.fragment_text_question_v4, container, false);
        }
        questionText = (TextView) view.findViewById(IdRes.question);

        // Only the v2 and v3 layouts have their choose-answer header looked up and tinted with
        // mainColor.
        if (gameType == 3 || gameType == 2) {
            headerText = (TextView) view.findViewById(IdRes.choose_answer);
            headerText.setTextColor(Color.parseColor(mainColor));
        }

        // Questions that already end in "...", ":" or "?" are shown as written, and all others get
        // a question mark. Example: "Capital of Peru" shows as "Capital of Peru?" in English and
        // as "Capital of Peru ?" when language is "fr".
        if (question.endsWith("...") || question.endsWith("....") || question.endsWith(":") || question.endsWith("?")) {
            questionText.setText(question);
        } else {
            if(language.equals("fr")) {
                questionText.setText(question+" ?");
            }else{
                questionText.setText(question+"?");
            }
        }

        // bindViews assigns the button and image fields and their click listeners, so it must run
        // before any code below touches them.
        bindViews(view);

        // The buttons start invisible so that styleAnswerButtons can reveal them, either all at
        // once or through staggered animations.
        answerButton1.setVisibility(View.INVISIBLE);
        answerButton2.setVisibility(View.INVISIBLE);
        answerButton3.setVisibility(View.INVISIBLE);
        answerButton4.setVisibility(View.INVISIBLE);

        populateAnswers();

        // Styling, the reveal and re-enabling run only while visibleToUser is false. For gameType
        // 0 the question's asked count is also updated 3000 ms later, using the askedCount and
        // questionId from the arguments.
        if (!visibleToUser) {
            styleAnswerButtons();
            if (gameType == 0) {
                // The no-argument Handler posts to the looper of the calling thread, here the main
                // thread running onCreateView.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Actions to do after 3 seconds
                        QuestionsManager.updateAskedCount(askedCount, questionId, getActivity());
                    }
                }, 3000);
            }
        }

        // The return value of the base implementation is discarded. The host receives the layout
        // inflated above.
        super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    /**
     * Makes all four buttons invisible while keeping their layout space and enabled state.
     * showQuestion calls it before it swaps in new text.
     */
    public void hideAnswerButtons() {
        answerButton1.setVisibility(View.INVISIBLE);
        answerButton2.setVisibility(View.INVISIBLE);
        answerButton3.setVisibility(View.INVISIBLE);
        answerButton4.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts the v2 scale animation on each button, staggered 200 ms apart at 0, 200, 400 and 600
     * ms. gameType 2 also animates the image beside each button, and gameType 3 animates nothing.
     */
    public void animateAnswerButtons() {
        if (gameType == 2) {
            final Button[] buttons = {answerButton1, answerButton2, answerButton3, answerButton4};
            final ImageView[] images = {answerImage1, answerImage2, answerImage3, answerImage4};
            for (int i = 0; i < 4; i++) {
                final int index = i;
                final Button button = buttons[i];
                final ImageView image = images[i];
                // Posting through the button runs the animation on the UI thread. The
                // getActivity() check skips the animation if the fragment was detached before the
                // delay ran out, because loading it needs the activity as context.
                button.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            Animation animation2 = AnimationUtils.loadAnimation(getActivity(), AnimRes.scale_answer_button_v2);
                            animation2.setFillAfter(true);
                            button.startAnimation(animation2);

                            Animation animation3 = AnimationUtils.loadAnimation(getActivity(), AnimRes.scale_answer_button_v2);
                            animation3.setFillAfter(true);
                            image.startAnimation(animation2);
                        }
                    }
                }, index * 200);

            }
        } else if (gameType != 3) {
            final Button[] buttons = {answerButton1, answerButton2, answerButton3, answerButton4};
            for (int i = 0; i < 4; i++) {
                final int index = i;
                final Button button = buttons[index];
                button.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), AnimRes.scale_answer_button_v2);

                            animation.setFillAfter(true);
                            button.startAnimation(animation);
                        }
                    }
                }, index * 200);

            }

        }
    }


    /**
     * Answers are numbered 1 to 4; any other correctAnswer changes no button. A chosenAnswer of -1
     * restyles only the correct button. Otherwise, when the two differ, both the chosen and the
     * correct buttons are restyled.
     */
    public void showAnswerResult(int chosenAnswer, int correctAnswer) {
        if (chosenAnswer != correctAnswer && chosenAnswer != -1) {
            markAnswerCorrect(correctAnswer);
            markAnswerWrong(chosenAnswer);
        } else {
            markAnswerCorrect(correctAnswer);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops dispatchAnswer from calling into an activity that is no
        // longer attached.
        listener = null;
    }

    /**
     * Looks up each button and its image in the inflated layout and gives every button the same
     * listener logic, which differs only in the answer number passed on. Every layout variant must
     * contain all eight ids, or findViewById returns null and setOnClickListener fails.
     */
    private void bindViews(View view) {
        answerButton1 = (Button) view.findViewById(IdRes.answer1);
        answerImage1 = (ImageView) view.findViewById(IdRes.answer1_iv);
        answerButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: a tap at 5000 ms is accepted, a tap at 5600 ms is dropped because 600
                // is less than 1000, and a tap at 6100 ms is accepted again.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // All four buttons are disabled before the answer goes out, so no second answer
                // can follow. styleAnswerButtons enables them again for the next question.
                disableAnswerButtons();
                onAnswerChosen(1);
            }
        });
        answerButton2 = (Button) view.findViewById(IdRes.answer2);
        answerImage2 = (ImageView) view.findViewById(IdRes.answer2_iv);
        answerButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                disableAnswerButtons();
                onAnswerChosen(2);
            }
        });
        answerButton3 = (Button) view.findViewById(IdRes.answer3);
        answerImage3 = (ImageView) view.findViewById(IdRes.answer3_iv);
        answerButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                disableAnswerButtons();
                onAnswerChosen(3);
            }
        });
        answerButton4 = (Button) view.findViewById(IdRes.answer4);
        answerImage4 = (ImageView) view.findViewById(IdRes.answer4_iv);
        answerButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                disableAnswerButtons();
                onAnswerChosen(4);
            }
        });
    }

    /**
     * Every button tap passes through here, and it forwards the 1-based answer number unchanged.
     */
    private void onAnswerChosen(int answer) {
        dispatchAnswer(answer);
    }

    /**
     * Restyles the button numbered 1 to 4 as correct, and any other number changes nothing.
     * gameType 1 and the default branch replace the whole background resource, and only gameType 1
     * also sets light text. gameType 2 and 3 instead recolour, to mainColor, the layer of the
     * button's current background whose id is shadowed_gradient_shape.
     */
    private void markAnswerCorrect(int answer) {
        if (gameType == 1) {
            if (answer == 1) {
                answerButton1.setBackgroundResource(AppResources.answer_button_correct_v1);
                answerButton1.setTextColor(getActivity().getResources().getColor(ColorIds.answer_light));
            } else if (answer == 2) {
                answerButton2.setBackgroundResource(AppResources.answer_button_correct_v1);
                answerButton2.setTextColor(getActivity().getResources().getColor(ColorIds.answer_light));
            } else if (answer == 3) {
                answerButton3.setBackgroundResource(AppResources.answer_button_correct_v1);
                answerButton3.setTextColor(getActivity().getResources().getColor(ColorIds.answer_light));
            } else if (answer == 4) {
                answerButton4.setBackgroundResource(AppResources.answer_button_correct_v1);
                answerButton4.setTextColor(getActivity().getResources().getColor(ColorIds.answer_light));
            }
        } else if (gameType == 2) {
            if (answer == 1) {
                // The button background must be a LayerDrawable whose shadowed_gradient_shape
                // layer is a GradientDrawable, otherwise the casts throw ClassCastException. The
                // same holds in every gameType 2 and 3 branch below.
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton1.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(Color.parseColor(mainColor));
                answerButton1.setTextColor(getResources().getColor(ColorIds.answer_light));
            } else if (answer == 2) {
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton2.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(Color.parseColor(mainColor));
                answerButton2.setTextColor(getResources().getColor(ColorIds.answer_light));
            } else if (answer == 3) {
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton3.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(Color.parseColor(mainColor));
                answerButton3.setTextColor(getResources().getColor(ColorIds.answer_light));
            } else if (answer == 4) {
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton4.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(Color.parseColor(mainColor));
                answerButton4.setTextColor(getResources().getColor(ColorIds.answer_light));
            }
        } else if (gameType == 3) {
            if (answer == 1) {
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton1.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(Color.parseColor(mainColor));
                answerButton1.setTextColor(getResources().getColor(ColorIds.answer_light));
            } else if (answer == 2) {
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton2.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(Color.parseColor(mainColor));
                answerButton2.setTextColor(getResources().getColor(ColorIds.answer_light));
            } else if (answer == 3) {
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton3.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(Color.parseColor(mainColor));
                answerButton3.setTextColor(getResources().getColor(ColorIds.answer_light));
            } else if (answer == 4) {
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton4.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(Color.parseColor(mainColor));
                answerButton4.setTextColor(getResources().getColor(ColorIds.answer_light));
            }
        } else {
            // Default branch: only the background changes, and the text colour stays as
            // styleAnswerButtons left it.
            if (answer == 1) {
                answerButton1.setBackgroundResource(AppResources.answer_button_correct);
            } else if (answer == 2) {
                answerButton2.setBackgroundResource(AppResources.answer_button_correct);
            } else if (answer == 3) {
                answerButton3.setBackgroundResource(AppResources.answer_button_correct);
            } else if (answer == 4) {
                answerButton4.setBackgroundResource(AppResources.answer_button_correct);
            }
        }
    }

    /**
     * Mirrors markAnswerCorrect but uses the wrong-answer resources. For gameType 2 and 3 the fill
     * is the fixed answer_wrong colour instead of mainColor, and the text is still set light.
     */
    private void markAnswerWrong(int answer) {
        if (gameType == 1) {
            if (answer == 1) {
                answerButton1.setBackgroundResource(AppResources.answer_button_wrong_v1);
                answerButton1.setTextColor(getActivity().getResources().getColor(ColorIds.answer_light));
            } else if (answer == 2) {
                answerButton2.setBackgroundResource(AppResources.answer_button_wrong_v1);
                answerButton2.setTextColor(getActivity().getResources().getColor(ColorIds.answer_light));
            } else if (answer == 3) {
                answerButton3.setBackgroundResource(AppResources.answer_button_wrong_v1);
                answerButton3.setTextColor(getActivity().getResources().getColor(ColorIds.answer_light));
            } else if (answer == 4) {
                answerButton4.setBackgroundResource(AppResources.answer_button_wrong_v1);
                answerButton4.setTextColor(getActivity().getResources().getColor(ColorIds.answer_light));
            }
        } else if (gameType == 2) {
            if (answer == 1) {
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton1.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(getResources().getColor(ColorIds.answer_wrong));
                answerButton1.setTextColor(getResources().getColor(ColorIds.answer_light));
            } else if (answer == 2) {
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton2.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(getResources().getColor(ColorIds.answer_wrong));
                answerButton2.setTextColor(getResources().getColor(ColorIds.answer_light));
            } else if (answer == 3) {
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton3.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(getResources().getColor(ColorIds.answer_wrong));
                answerButton3.setTextColor(getResources().getColor(ColorIds.answer_light));
            } else if (answer == 4) {
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton4.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(getResources().getColor(ColorIds.answer_wrong));
                answerButton4.setTextColor(getResources().getColor(ColorIds.answer_light));
            }
        } else if (gameType == 3) {
            if (answer == 1) {
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton1.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(getResources().getColor(ColorIds.answer_wrong));
                answerButton1.setTextColor(getResources().getColor(ColorIds.answer_light));
            } else if (answer == 2) {
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton2.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(getResources().getColor(ColorIds.answer_wrong));
                answerButton2.setTextColor(getResources().getColor(ColorIds.answer_light));
            } else if (answer == 3) {
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton3.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(getResources().getColor(ColorIds.answer_wrong));
                answerButton3.setTextColor(getResources().getColor(ColorIds.answer_light));
            } else if (answer == 4) {
                LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton4.getBackground();
                GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                        .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
                innerShape.setColor(getResources().getColor(ColorIds.answer_wrong));
                answerButton4.setTextColor(getResources().getColor(ColorIds.answer_light));
            }
        } else {
            if (answer == 1) {
                answerButton1.setBackgroundResource(AppResources.answer_button_wrong);
            } else if (answer == 2) {
                answerButton2.setBackgroundResource(AppResources.answer_button_wrong);
            } else if (answer == 3) {
                answerButton3.setBackgroundResource(AppResources.answer_button_wrong);
            } else if (answer == 4) {
                answerButton4.setBackgroundResource(AppResources.answer_button_wrong);
            }
        }
    }

    /**
     * Resets all four buttons to their neutral look for the current gameType, which undoes any
     * earlier correct or wrong marking. It then reveals or animates the buttons and enables input.
     * Both onCreateView and showQuestion call it, and both run only after bindViews.
     */
    private void styleAnswerButtons() {
        if (gameType == 1) {
            answerButton1.setBackgroundResource(AppResources.answer_button_v1);
            answerButton1.setTextColor(getActivity().getResources().getColor(ColorIds.answer_text));
            answerButton2.setBackgroundResource(AppResources.answer_button_v1);
            answerButton2.setTextColor(getActivity().getResources().getColor(ColorIds.answer_text));
            answerButton3.setBackgroundResource(AppResources.answer_button_v1);
            answerButton3.setTextColor(getActivity().getResources().getColor(ColorIds.answer_text));
            answerButton4.setBackgroundResource(AppResources.answer_button_v1);
            answerButton4.setTextColor(getActivity().getResources().getColor(ColorIds.answer_text));
        } else if (gameType == 2) {
            // gameType 2: each button gets a 2 dp stroke in a translucent mainColor, a light fill
            // and mainColor text. The image beside each button has the same translucent colour set
            // as its fill.
            LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton1.getBackground();
            GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                    .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
            // The translucent colour comes from inserting an alpha byte after the '#': "#1E88E5"
            // becomes "#591E88E5", the same colour with alpha 0x59. A string that already carries
            // alpha would gain a second byte, and Color.parseColor would reject it.
            innerShape.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(mainColor.replace("#", "#59")));
            innerShape.setColor(getResources().getColor(ColorIds.answer_light));
            answerButton1.setTextColor(Color.parseColor(mainColor));
            answerShapeDrawable = (LayerDrawable) answerImage1.getBackground();
            innerShape = (GradientDrawable) answerShapeDrawable
                    .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
            innerShape.setColor(Color.parseColor(mainColor.replace("#", "#59")));

            answerShapeDrawable = (LayerDrawable) answerButton2.getBackground();
            innerShape = (GradientDrawable) answerShapeDrawable
                    .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
            innerShape.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(mainColor.replace("#", "#59")));
            innerShape.setColor(getResources().getColor(ColorIds.answer_light));
            answerButton2.setTextColor(Color.parseColor(mainColor));
            answerShapeDrawable = (LayerDrawable) answerImage2.getBackground();
            innerShape = (GradientDrawable) answerShapeDrawable
                    .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
            innerShape.setColor(Color.parseColor(mainColor.replace("#", "#59")));

            answerShapeDrawable = (LayerDrawable) answerButton3.getBackground();
            innerShape = (GradientDrawable) answerShapeDrawable
                    .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
            innerShape.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(mainColor.replace("#", "#59")));
            innerShape.setColor(getResources().getColor(ColorIds.answer_light));
            answerButton3.setTextColor(Color.parseColor(mainColor));
            answerShapeDrawable = (LayerDrawable) answerImage3.getBackground();
            innerShape = (GradientDrawable) answerShapeDrawable
                    .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
            innerShape.setColor(Color.parseColor(mainColor.replace("#", "#59")));

            answerShapeDrawable = (LayerDrawable) answerButton4.getBackground();
            innerShape = (GradientDrawable) answerShapeDrawable
                    .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
            innerShape.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(mainColor.replace("#", "#59")));
            innerShape.setColor(getResources().getColor(ColorIds.answer_light));
            answerButton4.setTextColor(Color.parseColor(mainColor));
            answerShapeDrawable = (LayerDrawable) answerImage4.getBackground();
            innerShape = (GradientDrawable) answerShapeDrawable
                    .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
            innerShape.setColor(Color.parseColor(mainColor.replace("#", "#59")));
        } else if (gameType == 3) {
            // gameType 3 follows the same pattern as gameType 2 with an alpha byte of 0x33, and it
            // leaves the images untouched.
            LayerDrawable answerShapeDrawable = (LayerDrawable) answerButton1.getBackground();
            GradientDrawable innerShape = (GradientDrawable) answerShapeDrawable
                    .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
            innerShape.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(mainColor.replace("#", "#33")));
            innerShape.setColor(getResources().getColor(ColorIds.answer_light));
            answerButton1.setTextColor(Color.parseColor(mainColor));


            answerShapeDrawable = (LayerDrawable) answerButton2.getBackground();
            innerShape = (GradientDrawable) answerShapeDrawable
                    .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
            innerShape.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(mainColor.replace("#", "#33")));
            innerShape.setColor(getResources().getColor(ColorIds.answer_light));
            answerButton2.setTextColor(Color.parseColor(mainColor));


            answerShapeDrawable = (LayerDrawable) answerButton3.getBackground();
            innerShape = (GradientDrawable) answerShapeDrawable
                    .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
            innerShape.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(mainColor.replace("#", "#33")));
            innerShape.setColor(getResources().getColor(ColorIds.answer_light));
            answerButton3.setTextColor(Color.parseColor(mainColor));


            answerShapeDrawable = (LayerDrawable) answerButton4.getBackground();
            innerShape = (GradientDrawable) answerShapeDrawable
                    .findDrawableByLayerId(IdRes.shadowed_gradient_shape);
            innerShape.setStroke(Utils.dpToPx(getActivity(), 2), Color.parseColor(mainColor.replace("#", "#33")));
            innerShape.setColor(getResources().getColor(ColorIds.answer_light));
            answerButton4.setTextColor(Color.parseColor(mainColor));
        } else {
            // Default branch: fixed neutral background resources only. Text colour is not reset
            // here.
            answerButton1.setBackgroundResource(AppResources.answer_button);
            answerButton2.setBackgroundResource(AppResources.answer_button);
            answerButton3.setBackgroundResource(AppResources.answer_button);
            answerButton4.setBackgroundResource(AppResources.answer_button);
        }


        // Reveal: gameType 2 animates each button and image pair at 0, 200, 400 and 600 ms.
        // gameType 3 makes all four buttons visible at once. Every other type animates the buttons
        // alone with scale_answer_button at the same offsets.
        final Button[] buttons = {answerButton1, answerButton2, answerButton3, answerButton4};
        if (gameType == 3 || gameType == 2) {
            if (gameType == 2) {
                final ImageView[] images = {answerImage1, answerImage2, answerImage3, answerImage4};
                for (int i = 0; i < 4; i++) {
                    final int index = i;
                    final Button button = buttons[i];
                    final ImageView image = images[i];
                    button.postDelayed(() -> animateButtonPair(button, image), index * 200);
                    // enableAnswerButtons runs during the loop pass that schedules the last
                    // button, not inside the delayed runnables. So input is enabled straight away,
                    // while the reveals are still pending.
                    if (index == 3) {
                        enableAnswerButtons();
                    }
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    buttons[i].setVisibility(View.VISIBLE);
                    if (i == 3) {
                        enableAnswerButtons();
                    }
                }

            }
        } else {
            for (int i = 0; i < 4; i++) {
                final int index = i;
                final Button button = buttons[index];
                button.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped once the fragment is detached, because loading the animation
                        // needs the activity as context.
                        if (getActivity() != null) {
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), AnimRes.scale_answer_button);

                            animation.setFillAfter(true);
                            button.startAnimation(animation);
                        }
                    }
                }, index * 200);
                if (i == 3) {
                    enableAnswerButtons();
                }
            }
        }
    }

    /**
     * Disables all four buttons in one call. Only enableAnswerButtons, reached through
     * styleAnswerButtons, turns them back on.
     */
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
     * Fills the buttons with the answer texts from the arguments while they are hidden. Making
     * them visible is left to styleAnswerButtons.
     */
    private void populateAnswers() {
        answerButton1.setVisibility(View.INVISIBLE);
        answerButton2.setVisibility(View.INVISIBLE);
        answerButton3.setVisibility(View.INVISIBLE);
        answerButton4.setVisibility(View.INVISIBLE);

        answerButton1.setText(answer1);
        answerButton2.setText(answer2);
        answerButton3.setText(answer3);
        answerButton4.setText(answer4);
    }

    /**
     * Body of the delayed runnables for the gameType 2 reveal. It does nothing once getActivity()
     * returns null, because the animation is loaded through the activity.
     */
    private void animateButtonPair(Button button, ImageView image) {
        if (getActivity() != null) {
            Animation animation2 = AnimationUtils.loadAnimation(getActivity(), AnimRes.scale_answer_button);
            animation2.setFillAfter(true);
            button.startAnimation(animation2);

            Animation animation3 = AnimationUtils.loadAnimation(getActivity(), AnimRes.scale_answer_button);
            animation3.setFillAfter(true);
            image.startAnimation(animation2);
        }
    }

    /**
     * Forwards the answer number to the host activity. Answers arriving after onDetach are dropped
     * without error.
     */
    public void dispatchAnswer(int answer) {
        if (listener != null) {
            listener.onFragmentInteraction(answer);
        }
    }

    /**
     * Reuses this fragment and its views for the next question instead of creating a new fragment.
     * It updates the progress counter, hides the buttons, sets the question with the same
     * punctuation rule as onCreateView, sets the answers, then restyles and reveals the buttons.
     * It must be called after onCreateView, because it uses every view field.
     */
    public void showQuestion(final QuestionData questionData, int questionNum) {
        // The progress text for gameType 1 and 2 is built from this number. Example: questionNum 7
        // in gameType 2 shows "7/10".
        questionNumber = questionNum;
        if (gameType == 1) {
            progressText.setText(questionNum + "/5");
        } else if (gameType == 2) {
            progressText.setText(questionNum + "/10");
        }

        hideAnswerButtons();

        // This local variable shadows the field, so the question field keeps the text that came
        // from the arguments.
        String question = questionData.getQuestion();
        if (question.endsWith("...") || question.endsWith("....") || question.endsWith(":") || question.endsWith("?")) {
            questionText.setText(questionData.getQuestion());
        } else {
            if(language.equals("fr")) {
                questionText.setText(questionData.getQuestion()+" ?");
            }else{
                questionText.setText(questionData.getQuestion()+"?");
            }
        }
        answerButton1.setText(questionData.getAnswer1());
        answerButton2.setText(questionData.getAnswer2());
        answerButton3.setText(questionData.getAnswer3());
        answerButton4.setText(questionData.getAnswer4());

        styleAnswerButtons();

        // Unlike in onCreateView, this update runs whatever visibleToUser holds. The count and id
        // come from the new QuestionData.
        if (gameType == 0) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    QuestionsManager.updateAskedCount(questionData.getAskedCount(), questionData.getId(), getActivity());
                }
            }, 3000);
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() != null) {
            visibleToUser = true;
        } else {
            visibleToUser = false;
        }
    }

    /**
     * Callback that the host activity must implement. Taps on the buttons always pass 1 to 4.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int answer);
    }
}
