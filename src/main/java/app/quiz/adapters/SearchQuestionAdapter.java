/*
 * Lists search results as rows of question and correct answer with an add button. Adding hands the
 * question to the hosting AddChallenge activity; on success, it notifies the listener and drops
 * the row. The context must be an AddChallenge, because the click handler casts it.
 */
package app.quiz.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.AddChallenge;
import qualatix.com.quiz360.model.QuestionData;

public class SearchQuestionAdapter extends RecyclerView.Adapter<SearchQuestionAdapter.QuestionViewHolder>
{
    List<QuestionData> questions;
    Context context;

    OnQuestionRemovedListener listener;

    public SearchQuestionAdapter(List<QuestionData> data, Context context, OnQuestionRemovedListener onQuestionRemovedListener)
    {
        this.questions=data;
        this.context = context;

        listener = onQuestionRemovedListener;
    }


    @Override
    public int getItemCount()
    {
        if (questions!=null)
            return questions.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, final int position)
    {
        // Even positions get a light gray background and odd ones white, e.g. rows 0 and 2 gray
        // and row 1 white.
        if (position%2 == 0)
        {
            holder.itemLayout.setBackgroundColor(Color.parseColor("#f6f6f6"));
        }
        else
            holder.itemLayout.setBackgroundResource(R.color.white);

        holder.questionText.setText(questions.get(position).getQuestion());
        // Answer 1 is shown as the correct answer.
        holder.correctAnswerText.setText(questions.get(position).getAnswer1());

        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When addQuestion returns false, the row stays in the list unchanged.
                if (((AddChallenge)context).addQuestion(questions.get(position)))
                {
                    // The listener is notified before the question leaves the list.
                    listener.onQuestionRemoved();
                    questions.remove(position);
                    // A full refresh rebinds every row, so the alternating colors and the
                    // positions captured by the click handlers match the shortened list.
                    notifyDataSetChanged();
                }
            }
        });



    }

    @NonNull
    @Override
    public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View questionView;

        questionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_challenge_question_layout, parent,false);

        QuestionViewHolder qvh = new QuestionViewHolder(questionView);

        return qvh;
    }


    public class QuestionViewHolder extends RecyclerView.ViewHolder
    {
        TextView questionText;
        ConstraintLayout itemLayout;
        TextView correctAnswerText;
        Button addButton;


        public QuestionViewHolder(View itemView)
        {
            super(itemView);

            questionText = itemView.findViewById(R.id.questionText);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            correctAnswerText = itemView.findViewById(R.id.correctAnswerTextView);
            addButton = itemView.findViewById(R.id.addQuestionButton);
        }
    }

    /**
     * Implemented by the host to react whenever a question is added and removed from the results.
     */
    public interface OnQuestionRemovedListener
    {
        public void onQuestionRemoved();
    }
}
