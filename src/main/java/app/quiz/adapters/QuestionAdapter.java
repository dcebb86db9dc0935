/*
 * Shows the caller's question list in reverse order: adapter position i maps to list index size -
 * i - 1, so the last question added appears at the top. Each row shows a question and its first
 * answer and has a remove button. Removal changes the same list object the caller passed in,
 * redraws every row and then calls the QuestionChangeListener.
 */
package app.quiz.adapters;

import android.content.Context;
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
import qualatix.com.quiz360.model.QuestionData;

public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {

    Context context;
    List<QuestionData> questions;
    /**
     * Called on every removal without a null check, so it must not be null.
     */
    QuestionChangeListener changeListener;


    public QuestionAdapter(List<QuestionData> q,Context context,QuestionChangeListener listener) {
        this.questions=q;
        this.context=context;
        changeListener=listener;
    }
    @NonNull
    @Override
    public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.add_challenge_question_layout, viewGroup, false);
        return new QuestionViewHolder(itemView);
    }
    /**
     * Turns the adapter position back into a list index: with 4 questions, position 0 removes
     * index 3. notifyDataSetChanged rebinds every row, so each remove button captures its new
     * position again.
     */
    private void removeQuestion(int index,View v){
        index=questions.size()-index-1;
        questions.remove(index);
        notifyDataSetChanged();
        changeListener.onQuestionsChanged();
    }
    @Override
    public void onBindViewHolder(@NonNull final QuestionViewHolder viewHolder, final int i) {

        viewHolder.questionText.setText(questions.get(questions.size()-i-1).getQuestion());
        viewHolder.correctAnswerText.setText(questions.get(questions.size()-i-1).getAnswer1());
        // The lambda keeps the position from bind time, and it stays correct only because each
        // removal rebinds all rows.
        viewHolder.removeButton.setOnClickListener((v)->{
            removeQuestion(i,v);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if(questions!=null)
            return questions.size();
        else return 0;
    }


    public class QuestionViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout itemLayout;
        TextView questionText;
        TextView correctAnswerText;
        Button removeButton;


        public QuestionViewHolder(@NonNull View itemView) {
            super(itemView);
            questionText=(TextView) itemView.findViewById(R.id.questionText);
            itemLayout=(ConstraintLayout) itemView.findViewById(R.id.itemLayout);
            correctAnswerText=(TextView) itemView.findViewById(R.id.correctAnswerTextView);
            removeButton =(Button) itemView.findViewById(R.id.removeQuestionButton);


        }


    }
    /**
     * Lets the owner react after a question has been removed from the list.
     */
    public interface QuestionChangeListener{
        public void onQuestionsChanged();
    }

}
