/*
 * Lists the questions of a multiplayer round, reading the user's answers from
 * ApplicationData.mpAnswerBuffer and the opponent's from ApplicationData.mpAnswers by the same
 * position. Each row shows the question text, chosen by question type, and the correct answer. It
 * also shows each player's elapsed answer time and a correct or wrong icon for each player. Rows
 * fade in the first time a position beyond any earlier one is bound, and the animation is cleared
 * when a row is recycled.
 */
package app.quiz.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.MPUserAnswerData;

public class RoundQuestionAdapter extends RecyclerView.Adapter<RoundQuestionAdapter.RoundQuestionViewHolder> {
    public class RoundQuestionViewHolder extends RecyclerView.ViewHolder

    {
        TextView  questionText, correctAnswer, userAnswerTime, opAnswerTime;
        ImageView opResultIcon, userResultIcon;
        ConstraintLayout container;


        public RoundQuestionViewHolder(View v)

        {
            super(v);
            userResultIcon = v.findViewById(R.id.user_correct_or_wrong_icon);
            opResultIcon = v.findViewById(R.id.op_correct_or_wrong_icon);
            questionText = v.findViewById(R.id.question_text);
            userAnswerTime = v.findViewById(R.id.userAnswerTime);
            opAnswerTime = v.findViewById(R.id.opAnswerTime);
            container = v.findViewById(R.id.container);
            correctAnswer = v.findViewById(R.id.correct_answer);


        }

        public void clearAnimation()
        {
            container.clearAnimation();
        }


    }
    /**
     * This holds the highest position that has been faded in so far, and starts at -1 so that
     * position 0 animates.
     */
    private int lastAnimatedPosition = -1;
    Context context;
    boolean enabled;


    public RoundQuestionAdapter(Context context, boolean enabled) {
        this.enabled = enabled;
        this.context = context;

    }
    /**
     * Only positions past the highest one already animated fade in. After binding rows 0 to 4,
     * scrolling back to row 2 shows it without animation.
     */
    private void animateIfNew(View view, int position) {
        if (position > lastAnimatedPosition) {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            view.startAnimation(fadeInAnimation);
            lastAnimatedPosition = position;
        }
    }
    @Override
    public int getItemCount() {
        // When both lists exist, the row count is the smaller of the two sizes. For example, 5
        // buffered user answers and 3 opponent answers give 3 rows, which keeps every position
        // valid in both lists. If the opponent list is null, the user list alone sets the count.
        if (ApplicationData.mpAnswerBuffer != null) {
            if (ApplicationData.mpAnswers != null) {

                if (ApplicationData.mpAnswerBuffer.size() != ApplicationData.mpAnswers.size()) {
                    if (ApplicationData.mpAnswerBuffer.size() > ApplicationData.mpAnswers.size())
                        return ApplicationData.mpAnswers.size();
                    else {
                        return ApplicationData.mpAnswerBuffer.size();

                    }
                } else {
                    return ApplicationData.mpAnswerBuffer.size();
                }
            } else

                return ApplicationData.mpAnswerBuffer.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RoundQuestionViewHolder holder, final int position) {
        MPUserAnswerData answerData = null;
        MPUserAnswerData opponentAnswerData = null;
        if (ApplicationData.mpAnswers != null) {
            opponentAnswerData = ApplicationData.mpAnswers.get(position);

        }
        // The raw question is set first and kept for any type not handled below.
        answerData = ApplicationData.mpAnswerBuffer.get(position);
        holder.questionText.setText(answerData.getQuestion());

        if (answerData.getQuestionType() == 1) {

            // For type 1, "?" is added unless the question already ends in "..." or ":". So
            // "Capital of France" is shown as "Capital of France?".
            if (answerData.getQuestion().endsWith("...") || answerData.getQuestion().endsWith("....") || answerData.getQuestion().endsWith(":")) {
                holder.questionText.setText(answerData.getQuestion());

            } else {
                holder.questionText.setText(answerData.getQuestion() + "?");
            }
        } else if (answerData.getQuestionType() == 9 || answerData.getQuestionType() == 10) {
            holder.questionText.setText(answerData.getModifiedQuestion());
        } else if (answerData.getQuestionType() == 2) {
            holder.questionText.setText(context.getResources().getString(R.string.place_question_country));

        } else if (answerData.getQuestionType() == 3) {
            holder.questionText.setText(context.getResources().getString(R.string.place_question_city));
        } else if (answerData.getQuestionType() == 7) {
            holder.questionText.setText(context.getResources().getString(R.string.flag_question));
        } else if (answerData.getQuestionType() == 4) {
            holder.questionText.setText(context.getResources().getString(R.string.animal_question));
        } else if (answerData.getQuestionType() == 5) {
            holder.questionText.setText(context.getResources().getString(R.string.nature_question));
        }
        // For type 9, the answer shown depends only on isTrueStatment, in both correctness
        // branches: it is the true label for true statements, and the stored correct answer text
        // otherwise. Type 10 always shows the true or false label.
        if (answerData.getQuestionType() == 9) {
            if (answerData.isCorrect()) {

                if (answerData.isTrueStatment()) {
                    holder.correctAnswer.setText(context.getResources().getString(R.string.true_text));
                } else {
                    holder.correctAnswer.setText(answerData.getCorrectAnswerText());

                }
            } else {
                if (answerData.isTrueStatment()) {
                    holder.correctAnswer.setText(context.getResources().getString(R.string.true_text));
                } else {
                    holder.correctAnswer.setText(answerData.getCorrectAnswerText());

                }
            }
        } else if (answerData.getQuestionType() == 10) {
            if (answerData.isCorrect()) {

                if (answerData.isTrueStatment()) {
                    holder.correctAnswer.setText(context.getResources().getString(R.string.true_text));
                } else {
                    holder.correctAnswer.setText(context.getResources().getString(R.string.false_text));
                }
            } else {
                if (answerData.isTrueStatment()) {
                    holder.correctAnswer.setText(context.getResources().getString(R.string.true_text));
                } else {
                    holder.correctAnswer.setText(context.getResources().getString(R.string.false_text));
                }
            }
        }
        else
        {
            holder.correctAnswer.setText(answerData.getCorrectAnswerText());
        }



        double duration = 10850.0;

        // Elapsed answer time in seconds, capped at 10
        double doubleSeconds = (duration - answerData.getTimeLeft()) / 1000;
        if (doubleSeconds > 10)
            doubleSeconds = 10;

        holder.userAnswerTime.setText(String.format("%.1f", doubleSeconds)+"s");

        if (answerData.isCorrect()) {
            holder.userResultIcon.setImageResource(R.drawable.correctbuttonstate);
        } else {
            holder.userResultIcon.setImageResource(R.drawable.wrongbuttonstate);
        }
        // With no opponent answer the opponent icon is made transparent. The opponent time text is
        // not set in that case.
        if (opponentAnswerData != null) {
            doubleSeconds = (duration - opponentAnswerData.getTimeLeft()) / 1000;
            if (doubleSeconds > 10)
                doubleSeconds = 10;

            holder.opAnswerTime.setText(String.format("%.1f", doubleSeconds)+"s");

            if (opponentAnswerData.isCorrect()) {
                holder.opResultIcon.setImageResource(R.drawable.correctbuttonstate);
            } else {
                holder.opResultIcon.setImageResource(R.drawable.wrongbuttonstate);
            }
        } else {
            holder.opResultIcon.setImageResource(android.R.color.transparent);
        }
        animateIfNew(holder.container,position);

    }

    @Override
    public RoundQuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mp_round_question_item, parent, false);


        RoundQuestionViewHolder vh = new RoundQuestionViewHolder(v);
        return vh;

    }

    @Override
    public void onViewRecycled(RoundQuestionViewHolder holder)

    {
        // Clearing the animation stops a reused container from carrying on a fade started for an
        // earlier row.
        holder.clearAnimation();
    }
}
