/*
 * Shows a summary of the questions played in a level. Each row has the question text, the correct
 * answer, a right-or-wrong icon, and buttons for Wikipedia, YouTube, report, favourite, votes and
 * share. The constructor keeps only questions marked as used. In the same loop it rebuilds
 * ApplicationData.questionStats with one QuestionStats per kept question, so stats index i always
 * matches questions index i, and onBindViewHolder depends on that. The favourite and vote buttons
 * change those shared QuestionStats objects, so any code reading ApplicationData.questionStats
 * sees the user's choices. The context is cast to Activity, and for sharing to LevelCompleted or
 * LevelFailed.
 */
package app.quiz.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import app.game.WikipediaUrls;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.InternalBrowser;
import qualatix.com.quiz360.activities.LevelCompleted;
import qualatix.com.quiz360.activities.LevelFailed;
import qualatix.com.quiz360.activities.ReportQuestionActivity;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.model.QuestionStats;
import qualatix.com.quiz360.utils.Utils;

public class QuestionAdapter2 extends RecyclerView.Adapter<QuestionAdapter2.QuestionHolder> {

    /**
     * Must be an Activity for the transition calls. For sharing it must be the LevelCompleted or
     * LevelFailed activity that isLevelCompleted indicates.
     */
    Context context;
    private ArrayList<QuestionData> questions = new ArrayList<>();
    boolean isLevelCompleted;

    public QuestionAdapter2(Context context, ArrayList<QuestionData> questions, boolean isLevelCompleted){
        this.isLevelCompleted = isLevelCompleted;
        // Replaces the shared stats list every time an adapter is built, so stats from any earlier
        // adapter are dropped.
        ApplicationData.questionStats = new ArrayList<>();
        for(int i=0; i<questions.size();i++){
            if(questions.get(i).isUsed()) {
                this.questions.add(questions.get(i));
                QuestionStats stats = new QuestionStats();
                stats.setId(questions.get(i).getId());
                // Each stats entry starts with the question's id, category and whether it was
                // answered correctly. The favourite and vote flags are changed later by clicks.
                stats.setUserAnswer(questions.get(i).isDidAnswerCorrect());
                stats.setCategory(questions.get(i).getCategory());
                ApplicationData.questionStats.add(stats);
            }
        }
        this.context = context;
    }

    /**
     * Highest position that has already faded in, so scrolling back up does not replay the
     * animation.
     */
    private int lastAnimatedPosition = -1;

    private void animateItem(View v, int position) {
        // Only positions past the last animated one fade in. If rows 0 to 5 have been bound,
        // rebinding row 3 skips the animation, while row 6 animates and becomes the new mark.
        if (position > lastAnimatedPosition) {
            v.startAnimation(AnimationUtils.loadAnimation(context,R.anim.fade_in));
            lastAnimatedPosition = position;
        }
    }

    @Override
    public void onBindViewHolder(final QuestionHolder holder, final int position) {
        QuestionStats questionStats;
        final QuestionData question = questions.get(position);
        // Taken by index, which relies on the constructor adding questions and stats in the same
        // order.
        questionStats = ApplicationData.questionStats.get(position);

        // The raw text is the default. Types not handled below, such as 6 or 8, keep it unchanged.
        holder.questionText.setText(question.getQuestion());
        if(question.getQuestionType() == 1){//Normal question type
            // A normal question gets "?" appended unless it already ends with an ellipsis or a
            // colon.
            if(question.getQuestion().endsWith("...") || question.getQuestion().endsWith("....") || question.getQuestion().endsWith(":"))
                holder.questionText.setText(question.getQuestion());
            else
                holder.questionText.setText(question.getQuestion()+"?");
        }
        else if(question.getQuestionType() == 9||question.getQuestionType() == 10)//True or False
        {
            // True-or-false rows show the modified statement the player judged, not the template.
            holder.questionText.setText(question.getModifiedQuestion());
        }
        else {
            // Image-based types replace the question with a fixed localized prompt for that type.
            if (question.getQuestionType() == 2)//Location question type #1
                holder.questionText.setText(context.getResources().getString(R.string.place_question_country));
            else if (question.getQuestionType() == 3)
                holder.questionText.setText(context.getResources().getString(R.string.place_question_city));//Location question type #2
            else if(question.getQuestionType()==7)//Flags question type
                holder.questionText.setText(context.getResources().getString(R.string.flag_question));
            else if(question.getQuestionType()==4)//Animal question type
                holder.questionText.setText(context.getResources().getString(R.string.animal_question));
            else if(question.getQuestionType()==5)//Nature question type
                holder.questionText.setText(context.getResources().getString(R.string.nature_question));

            context.getResources().getIdentifier(question.getImage(), "drawable", context.getPackageName());
        }

        //Set the correct answer
        if(question.getQuestionType() == 10){
            String answerText = context.getString(R.string.true_text);
            if(question.getAnswer1().toLowerCase().equals("false")){
                answerText = context.getString(R.string.false_text);
            }
            holder.answerText.setText(answerText);
        }
        else if(question.getQuestionType() == 9){
            // For type 9, the template with "XXX" replaced by the answer is compared with the
            // shown statement. For example, template "Paris is the capital of XXX", answer
            // "France", shown "Paris is the capital of Spain": they differ, so the corrected
            // sentence is displayed. When they match, the true text is shown.
            if(question.getQuestion().replace("XXX",question.getAnswer1()).equals(question.getModifiedQuestion()))
                holder.answerText.setText(context.getString(R.string.true_text));
            else
                holder.answerText.setText(question.getQuestion().replace("XXX",question.getAnswer1()));
        }
        else
            holder.answerText.setText(question.getAnswer1());

        if(question.isDidAnswerCorrect()){
            holder.resultIcon.setImageResource(R.drawable.summary_correct);
        }
        else{
            holder.resultIcon.setImageResource(R.drawable.summary_wrong);
        }

        // The button is shown only when a Wikipedia value exists. INVISIBLE keeps its layout
        // space, so rows stay aligned.
        if(question.getWikipedia()!=null&& !question.getWikipedia().isEmpty()){
            holder.wikipediaButton.setVisibility(View.VISIBLE);
            holder.wikipediaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a network connection the click does nothing.
                    if (Utils.isNetworkAvailable(context)) {
                        Intent browse = new Intent(context, InternalBrowser.class);
                        // A value without "http" is treated as an article path and appended to the
                        // base URL from WikipediaUrls. A full address is used as it is.
                        if(question.getWikipedia().indexOf("http")<0)
                            browse.putExtra("link", WikipediaUrls.getWikipediaBaseUrl(context) + question.getWikipedia());
                        else
                            browse.putExtra("link", question.getWikipedia());
                        context.startActivity(browse);
                        ((Activity) context).overridePendingTransition(R.anim.bottom_up, R.anim.stay);
                    }
                }
            });
        }
        else
            holder.wikipediaButton.setVisibility(View.INVISIBLE);

        // The YouTube value is treated as a video id and appended to the mobile watch address.
        if(question.getYoutube()!=null && !question.getYoutube().isEmpty()){
            holder.youtubeButton.setVisibility(View.VISIBLE);
            holder.youtubeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isNetworkAvailable(context)) {
                        Intent browse = new Intent(context, InternalBrowser.class);
                        browse.putExtra("link", "https://m.youtube.com/watch?v=" + question.getYoutube());
                        context.startActivity(browse);
                        ((Activity)context).overridePendingTransition(R.anim.bottom_up,R.anim.stay);
                    }
                }
            });
        }
        else
            holder.youtubeButton.setVisibility(View.INVISIBLE);

        holder.reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the texts as displayed, which may be modified or rephrased. It also sends
                // the raw question and all four answers, so the report reflects both what the
                // player saw and the stored data.
                Intent report = new Intent(context, ReportQuestionActivity.class);
                report.putExtra("id", question.getId());
                report.putExtra("question", holder.questionText.getText());
                report.putExtra("answer", holder.answerText.getText());
                report.putExtra("questionSnapshot", question.getQuestion());
                report.putExtra("ans1Snapshot", question.getAnswer1());
                report.putExtra("ans2Snapshot", question.getAnswer2());
                report.putExtra("ans3Snapshot", question.getAnswer3());
                report.putExtra("ans4Snapshot", question.getAnswer4());
                context.startActivity(report);
            }
        });

        // Backgrounds are set from the stats on every bind, so a recycled row shows this
        // question's state and not the previous one.
        holder.favoriteButton.setBackgroundResource(questionStats.isFavorite() ? R.drawable.ls_favorite_selected : R.drawable.ls_favorite);
        holder.upVoteButton.setBackgroundResource(questionStats.isUpVote() ? R.drawable.upvote_selected : R.drawable.upvote_unselected);
        holder.downVoteButton.setBackgroundResource(questionStats.isDownVote() ? R.drawable.downvote_selected : R.drawable.downvote_unselected);

        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the favourite flag and its icon together.
                if(questionStats.isFavorite()){
                    holder.favoriteButton.setBackgroundResource(R.drawable.ls_favorite);
                    questionStats.setFavorite(false);
                }
                else{
                    holder.favoriteButton.setBackgroundResource(R.drawable.ls_favorite_selected);
                    questionStats.setFavorite(true);
                }
            }
        });

        holder.upVoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up vote toggles off if already set. If a down vote is set, it switches to up and
                // clears the down vote. Otherwise it sets up. Through these handlers, up and down
                // are never both true.
                if(questionStats.isUpVote()){
                    holder.upVoteButton.setBackgroundResource(R.drawable.upvote_unselected);
                    questionStats.setUpVote(false);
                }
                else if(questionStats.isDownVote()){
                    holder.upVoteButton.setBackgroundResource(R.drawable.upvote_selected);
                    holder.downVoteButton.setBackgroundResource(R.drawable.downvote_unselected);
                    questionStats.setUpVote(true);
                    questionStats.setDownVote(false);
                }
                else{
                    holder.upVoteButton.setBackgroundResource(R.drawable.upvote_selected);
                    questionStats.setUpVote(true);
                }
            }
        });

        holder.downVoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the up-vote handler: toggles off, switches from up to down, or sets
                // down.
                if(questionStats.isDownVote()){
                    holder.downVoteButton.setBackgroundResource(R.drawable.downvote_unselected);
                    questionStats.setDownVote(false);
                }
                else if(questionStats.isUpVote()){
                    holder.upVoteButton.setBackgroundResource(R.drawable.upvote_unselected);
                    holder.downVoteButton.setBackgroundResource(R.drawable.downvote_selected);
                    questionStats.setUpVote(false);
                    questionStats.setDownVote(true);
                }
                else{
                    holder.downVoteButton.setBackgroundResource(R.drawable.downvote_selected);
                    questionStats.setDownVote(true);
                }
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure, such as the context not being the expected activity type, is
                // recorded to Crashlytics instead of crashing the list.
                try {
                    if(isLevelCompleted)
                        ((LevelCompleted) context).shareQuestion(question);
                    else
                        ((LevelFailed) context).shareQuestion(question);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });

        animateItem(holder.container, position);
    }

    @Override
    public QuestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =  LayoutInflater.from(parent.getContext()).inflate(R.layout.question_item,parent,false);
        return new QuestionHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    public class QuestionHolder extends RecyclerView.ViewHolder
    {
        ImageView resultIcon;
        TextView questionText;
        TextView answerText;
        ImageButton wikipediaButton;
        ImageButton youtubeButton;
        ImageButton reportButton;
        ImageButton favoriteButton;
        ImageButton shareButton;
        Button upVoteButton;
        Button downVoteButton;
        RelativeLayout container;

        public QuestionHolder(View itemView) {
            super(itemView);
            resultIcon = (ImageView) itemView.findViewById(R.id.correct_or_wrong_icon);
            questionText = (TextView)itemView.findViewById(R.id.question_text);
            answerText = (TextView)itemView.findViewById(R.id.answer_text);
            wikipediaButton = (ImageButton)itemView.findViewById(R.id.wikipedia);
            youtubeButton = (ImageButton)itemView.findViewById(R.id.youtube);
            reportButton = (ImageButton)itemView.findViewById(R.id.report_question);
            favoriteButton = (ImageButton)itemView.findViewById(R.id.favorite_question);
            shareButton = (ImageButton)itemView.findViewById(R.id.share_question);
            upVoteButton = (Button)itemView.findViewById(R.id.upVote);
            downVoteButton = (Button)itemView.findViewById(R.id.downVote);
            container = (RelativeLayout)itemView.findViewById(R.id.container);
        }

        /**
         * Stops any running fade-in on the row container.
         */
        public void clearAnimations() {
            container.clearAnimation();
        }
    }

    /**
     * Clears a fade-in that may still be running, so a reused view does not carry it into its next
     * position.
     */
    @Override
    public void onViewRecycled(QuestionHolder holder) {
        holder.clearAnimations();
    }
}
