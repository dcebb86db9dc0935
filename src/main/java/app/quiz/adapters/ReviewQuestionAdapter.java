/*
 * Fills a ListView row for each question with the question text and its four answers, using the
 * review_question_item layout.
 */
package app.quiz.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.model.QuestionData;

public class ReviewQuestionAdapter extends ArrayAdapter<QuestionData>
{
    List<QuestionData> questions;
    Context context;
    LayoutInflater inflater;

    public ReviewQuestionAdapter(@NonNull Context context, int resource, @NonNull List<QuestionData> objects)
    {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        questions = objects;
    }




    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {


        // A recycled row is reused and only its texts are replaced; a new row is inflated only
        // when none is offered.
        if ( convertView == null)
        {
            convertView = inflater.inflate(R.layout.review_question_item, parent, false);
        }


        QuestionData questionData = questions.get(position);

        // The child views are looked up on every call, since no holder is kept.
        TextView qTv = (TextView) convertView.findViewById(R.id.questionText);
        qTv.setText(questionData.getQuestion());
        TextView ans1Tv = (TextView) convertView.findViewById(R.id.ans1);
        ans1Tv.setText(questionData.getAnswer1());
        TextView ans2Tv = (TextView) convertView.findViewById(R.id.ans2);
        ans2Tv.setText(questionData.getAnswer2());
        TextView ans3Tv = (TextView) convertView.findViewById(R.id.ans3);
        ans3Tv.setText(questionData.getAnswer3());
        TextView ans4Tv = (TextView) convertView.findViewById(R.id.ans4);
        ans4Tv.setText(questionData.getAnswer4());

        return convertView;
    }


    @Override
    public int getCount()
    {
        // Counts the list passed at construction, the same list handed to ArrayAdapter.
        return questions.size();
    }







}
