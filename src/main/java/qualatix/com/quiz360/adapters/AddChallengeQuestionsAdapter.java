/*
 * Shows a list of questions in a RecyclerView with the newest entry first, each row giving the
 * question, its first answer and a remove button. The adapter works on the caller's own list, so a
 * removal here changes that list, and the listener is told afterwards so the owner can react to
 * it.
 */
package qualatix.com.quiz360.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import g2.IdRes;
import g2.LayoutIds;

import java.util.List;

import qualatix.com.quiz360.model.QuestionData;

public class AddChallengeQuestionsAdapter extends RecyclerView.Adapter {

    Context context;
    /**
     * Held by reference, not copied, so the caller and the adapter see the same list; when it is
     * null the adapter shows no rows.
     */
    List<QuestionData> questions;
    EventListener listener;

    public interface EventListener{
        void onQuestionRemove();
    }

    public class QuestionViewHolder extends RecyclerView.ViewHolder {
        TextView questionText;
        TextView answerText;
        Button removeButton;
        ConstraintLayout itemLayout;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            questionText = itemView.findViewById(IdRes.question_text);
            itemLayout = itemView.findViewById(IdRes.item_layout);
            answerText = itemView.findViewById(IdRes.answer_text);
            removeButton = itemView.findViewById(IdRes.remove_button);
        }
    }

    public AddChallengeQuestionsAdapter(List<QuestionData> questions, Context context,EventListener listener) {
        this.questions = questions;
        this.context = context;
        this.listener = listener;
    }

    private void removeQuestion(int position, View view){

        // Uses the same reversed mapping as bindQuestion: with 5 questions, row 0 removes index 4.
        // The full refresh then rebinds every visible row, so each click handler captures the
        // row's new position.
        questions.remove(questions.size()-position-1);
        notifyDataSetChanged();
        // The listener runs after the list has shrunk and the refresh is requested, so it sees the
        // new size.
        listener.onQuestionRemove();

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
        // Assumes every holder came from onCreateViewHolder, which only creates
        // QuestionViewHolder.
        QuestionViewHolder questionHolder = (QuestionViewHolder) holder;
        bindQuestion(questionHolder,position);
    }

    public void bindQuestion(QuestionViewHolder holder,int position){

        // Questions are shown newest first, so positions count from the end of the list
        holder.questionText.setText(questions.get(questions.size()-position-1).getQuestion());
        holder.answerText.setText(questions.get(questions.size()-position-1).getAnswer1());


         holder.removeButton.setOnClickListener(view -> {
               removeQuestion(position,view);
            });

    }

    @Override
    public AddChallengeQuestionsAdapter.QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.my_challenges_list_item, parent, false);
        return new QuestionViewHolder(view);
    }


}
