/*
 * Lists questions found by a search, each with an add button that hands the question to the
 * hosting AddChallenge screen. When that screen accepts it, the listener is told and the question
 * is dropped from this list, which is the caller's own list, so it cannot be added again from
 * here. Rows alternate between two background colours by position.
 */
package qualatix.com.quiz360.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import g2.ColorIds;
import g2.IdRes;
import g2.LayoutIds;

import java.util.List;

import qualatix.com.quiz360.activities.AddChallenge;
import qualatix.com.quiz360.model.QuestionData;

public class SearchChallengeQuestionsAdapter extends RecyclerView.Adapter {

    Context context;
    List<QuestionData> questions;
    EventListener listener;

    public interface EventListener{
       void onQuestionAdd();
    }

    public class SearchQuestionViewHolder extends RecyclerView.ViewHolder {
        TextView questionText;
        TextView answerText;
        Button addButton;
        ConstraintLayout itemLayout;

        public SearchQuestionViewHolder(View itemView) {
            super(itemView);
            questionText = itemView.findViewById(IdRes.question_text);
            itemLayout = itemView.findViewById(IdRes.item_layout);
            answerText = itemView.findViewById(IdRes.answer_text);
            addButton = itemView.findViewById(IdRes.add_button);
        }
    }

    public SearchChallengeQuestionsAdapter(List<QuestionData> questions, Context context, EventListener listener) {
        this.questions = questions;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        int size = 0;
        if (questions != null) {
            size = questions.size();
        }
        return size;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchQuestionViewHolder questionHolder = (SearchQuestionViewHolder) holder;
        bindQuestion(questionHolder,position);
    }

    public void bindQuestion(SearchQuestionViewHolder holder, int position){

        // Even positions get a fixed light grey and odd positions the my_challenge_grey resource;
        // after a removal the full refresh recolours rows, so the stripes keep alternating.
        if(position % 2 == 0) {
            holder.itemLayout.setBackgroundColor(Color.parseColor("#f6f6f6"));
        }
        else{
            holder.itemLayout.setBackgroundResource(ColorIds.my_challenge_grey);
        }

        holder.questionText.setText(questions.get(position).getQuestion());
        holder.answerText.setText(questions.get(position).getAnswer1());

        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Precondition: the adapter's context must be an AddChallenge activity, or this
                // cast throws ClassCastException. The position used is the one captured when the
                // row was bound.
                boolean didAddQuestion = ((AddChallenge)context).addQuestion(questions.get(position));
                if(didAddQuestion) {
                    // The listener runs before the removal, so it still sees the question in the
                    // list; when addQuestion returns false nothing changes.
                    listener.onQuestionAdd();
                    questions.remove(position);
                    // A full refresh rebinds every visible row, so each click handler captures its
                    // shifted position.
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public SearchQuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.search_question_item, parent, false);
        return new SearchQuestionViewHolder(view);
    }




}
