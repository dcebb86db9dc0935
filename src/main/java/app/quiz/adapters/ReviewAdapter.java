/*
 * Feeds a RecyclerView with a review of the questions from a round. For positive game types, row 0
 * is a results header and each later row reviews one question; for game type 0 or below, every row
 * is a question. The constructor builds the QuestionReviewItem list, and for game type 99 it also
 * builds a parallel ApplicationData.questionStats list. onCreateViewHolder and onBindViewHolder
 * then pick a layout and a bind routine per row, and the click handlers open browsers, reports,
 * comments, Wikipedia search or vote toggles. Wikipedia summaries load asynchronously through
 * loadWikiSummary, WikiSummaryCallback and WikiImageTarget, which cache text and images on the
 * review item so later binds reuse them. The Context is cast to Activity, GameOverActivity or
 * FavoriteQuestions depending on game type, so the adapter must be built with the hosting
 * activity.
 */
package app.quiz.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import at.grabner.circleprogress.CircleProgressView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import app.game.GameUtils;
import app.game.PreferenceHelper;
import app.game.WikipediaUrls;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.FavoriteQuestions;
import qualatix.com.quiz360.activities.GameOverActivity;
import qualatix.com.quiz360.activities.GamePlay;
import qualatix.com.quiz360.activities.InternalBrowser;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import qualatix.com.quiz360.activities.ReportQuestionActivity;
import qualatix.com.quiz360.activities.SearchWikipedia;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.ChallengeData;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.model.QuestionReviewItem;
import qualatix.com.quiz360.model.QuestionStats;
import qualatix.com.quiz360.model.StageEndedData;
import qualatix.com.quiz360.model.WikipediaSearchResultItem;
import qualatix.com.quiz360.services.UpdateQuestionStatsService;
import qualatix.com.quiz360.utils.Utils;

import uk.co.deanwild.flowtextview.FlowTextView;

public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Must be the hosting Activity. It is cast to Activity, GameOverActivity or FavoriteQuestions
     * in bind routines and click handlers, and WikiSearchClickListener also reads it.
     */
    Context context;

    /**
     * Supplies the language code under "lang", the app token under "app_token" and the level under
     * "user_level", read while binding rows and building requests.
     */
    PreferenceHelper prefs;
    /**
     * One entry per reviewed question. When a header row exists, adapter position p maps to index
     * p - 1. Items are mutated in place by onBindViewHolder, WikiSummaryCallback, WikiImageTarget
     * and applyWikiSearchResult, which cache Wikipedia state on them, so a rebind shows what was
     * loaded or chosen earlier.
     */
    List<QuestionReviewItem> reviewItems;
    /**
     * A single guard shared by all four play*EndAnimation methods. Whichever runs first sets it,
     * so the header's progress animation runs once per adapter, even though every header bind
     * posts another delayed run.
     */
    boolean endAnimationPlayed;
    /**
     * Loaded once from assets and applied to every Wikipedia summary view, so binds do not reload
     * the font file.
     */
    private final Typeface typeface;
    /**
     * Read by the challenge, four-question and millionaire headers and by resultMessage through
     * direct getter calls, so those game types need a non-null challenge.
     */
    ChallengeData challenge;
    /**
     * Results of the finished round. Its correct and total counts, completion flag, time left and
     * points drive every header routine, and WikiSearchClickListener reads its completion flag.
     */
    StageEndedData stage;
    /**
     * A positive value means a header row exists. The value also picks the header layout and bind
     * routine, which vote and favourite controls appear, and which activity type the context is
     * cast to.
     */
    int gameType;
    private FirebaseAnalytics analytics;

    /**
     * Copies questions into review items. It does not change the questions list itself, but
     * applyWikiLinks may set Wikipedia and YouTube fields on the QuestionData objects it holds.
     */
    public ReviewAdapter(Context context, StageEndedData stage, List<QuestionData> questions, int gameType, ChallengeData challenge) {
        this.context = context;
        prefs = new PreferenceHelper(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro-Semibold.ttf");
        analytics = FirebaseAnalytics.getInstance(context);
        this.challenge = challenge;


        this.stage = stage;

        reviewItems = new ArrayList<>();
        this.gameType = gameType;
        // Positive game types keep only questions marked used, in their original order. Each kept
        // question is enriched from the cached metadata; if enrichment throws, the exception is
        // recorded and the item is still kept.
        if (gameType > 0) {
            for (int i = 0; i < questions.size(); i++) {
                if (questions.get(i).isUsed()) {
                    reviewItems.add(new QuestionReviewItem(questions.get(i)));
                    try {
                        // reviewItems.size() - 1 is the item just added, so its question gets its
                        // links before any row is bound.
                        applyWikiLinks(reviewItems.get(reviewItems.size() - 1).getQuestionData());
                    } catch (Exception ex){
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }
        }else{
            // Game type 0 or below reviews every question exactly as given, with no metadata
            // lookup.
            for (int i = 0; i < questions.size(); i++) {
                reviewItems.add(new QuestionReviewItem(questions.get(i)));
            }
        }
       // For game type 99 a fresh stats list replaces any earlier one. It uses the same isUsed
       // filter and the same order as reviewItems, so index i in both lists names the same
       // question. onBindViewHolder relies on this when it reads stats by position.
       if (gameType == 99){
           ApplicationData.questionStats = new ArrayList<>();
           for (int j = 0; j < questions.size(); j++) {
               if (questions.get(j).isUsed()) {
                   QuestionStats stats = new QuestionStats();
                   stats.setId(questions.get(j).getId());
                   stats.setUserAnswer(questions.get(j).isDidAnswerCorrect());
                   stats.setCategory(questions.get(j).getCategory());
                   ApplicationData.questionStats.add(stats);
               }
           }
       }
    }
    /**
     * Attached to the favourite button for game types other than 0 and 99, so taps there have no
     * effect.
     */
    private static void doNothing(View view) {

    }

    // Removes the first parenthesised group (whose opening bracket lies within the first 50 characters)
    // together with the character just before it.
    final String removeParentheses(String text, char openingChar, char closingChar) {
        // openCount counts every '(' from the first accepted one onward, and closeCount counts
        // every ')'. The group ends at the first ')' where the two counts match, so nested
        // brackets stay inside the removed span.
        int openCount = 0;
        int closeCount = 0;
        int opening = 0;
        int closing = 0;
        try {
            for (int i = 0; i < text.length(); i++) {
                // Example: in "Rome (Italian: Roma) is", the '(' at index 5 becomes opening, and
                // the ')' at index 19 brings both counts to 1, which sets closing.
                if (text.substring(i, i + 1).equals("(")){
                    if(opening == 0){
                        // If the first '(' lies past index 50, the scan stops with closing still
                        // 0, so nothing is removed.
                        if(i <= 50) {
                            opening = i;
                            openCount++;
                        } else {
                            break;
                        }
                    }else{
                        openCount++;
                    }
                }else if(text.substring(i, i + 1).equals(")")){
                    closeCount++;
                    if (openCount == closeCount) {
                        closing = i;
                        break;
                    }
                }
            }
            // Both indexes must be positive. If the group never balances, closing stays 0 and the
            // text is returned as is. In the example, substring(0, 4) gives "Rome" and
            // substring(20) gives " is", so the result is "Rome is", with the space before the
            // bracket dropped as well.
            if (opening > 0 && closing > 0) {
                text = text.substring(0, opening-1) + text.substring(closing+1);
            }
        } catch (Exception ex) {
            // text is reassigned only after both substrings succeed, so after a recorded exception
            // the input is returned unchanged.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return text;
    }

    private void navigateToMain() {
        Intent intent = new Intent(context, MainSlidingTabs.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainSlidingTabs to the front and removes
        // the activities above it instead of creating a second copy. The current activity is then
        // finished, and the slide transition applies to that exit.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        ((Activity) context).finish();

        ((Activity) context).overridePendingTransition(qualatix.com.quiz360.R.anim.activity_slide_in_from_right, qualatix.com.quiz360.R.anim.activity_slide_out_to_left);
    }

    /**
     * Scans the globally cached metadata for every entry whose id equals the question's id. Only
     * non-null wikilink or youtube values overwrite the question's fields, so a later matching
     * entry wins over an earlier one. If the metadata has not been loaded (null), nothing changes.
     */
    private void applyWikiLinks(QuestionData question) {
        if(ApplicationData.metadataList != null) {
            for(int i = 0; i < ApplicationData.metadataList.size(); i++){
                if (ApplicationData.metadataList.get(i).id == question.getId()){
                    if (ApplicationData.metadataList.get(i).wikilink != null){
                        question.setWikipedia(ApplicationData.metadataList.get(i).wikilink);
                    }
                    if (ApplicationData.metadataList.get(i).youtube != null){
                        question.setYoutube(ApplicationData.metadataList.get(i).youtube);
                    }
                }
            }
        }
    }

    /**
     * Subtitle for a failed four-question game. With 0 correct it shows a plain message; with 1, 2
     * or 3 correct it shows a message formatted with the challenge status's points won. Any other
     * count returns an empty string.
     */
    private String resultMessage() {
        if (stage.getCorrectAnswers() == 0) {
            return context.getResources().getString(R.string.better_luck_next_time);
        } else if (stage.getCorrectAnswers() == 1) {
            return context.getString(R.string.four_great_effort, challenge.getChallengeStatus().getPointsWon());
        } else if (stage.getCorrectAnswers() == 2) {
            return context.getString(R.string.four_nicely_done, challenge.getChallengeStatus().getPointsWon());
        } else if (stage.getCorrectAnswers() == 3) {
            return context.getString(R.string.four_almost_perfect, challenge.getChallengeStatus().getPointsWon());
        } else {
            return "";
        }
    }
   /**
    * Starts an asynchronous MediaWiki API query against the wiki for the user's saved language;
    * for example, lang "en" builds a base URL on the en subdomain. Each call builds its own
    * Retrofit instance. The response goes to a WikiSummaryCallback holding the holder, item and
    * views captured here.
    */
   private void loadWikiSummary(QuestionViewHolder holder, QuestionReviewItem item, String wikipediaURL, ProgressBar loadingBar, Button readMoreButton) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
       String lang = prefs.getString("lang");
       Retrofit retrofit = new Retrofit.Builder()
               .baseUrl("https://" + lang + ".wikipedia.org/w/api.php/")
               .addConverterFactory(GsonConverterFactory.create())
               .client(httpClient.build()).build();
        Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);
        Map<String, String> params = new HashMap<String, String>();
        params.put("format", "json");
        params.put("action", "query");
        // Asks for both the page image and the text extract. exintro limits the extract to the
        // lead section, explaintext strips markup, redirects follows redirect pages to their
        // target, and pithumbsize asks for a 300-pixel thumbnail.
        params.put("prop", "pageimages|extracts");
        params.put("exintro", "1");
        params.put("explaintext", "1");
        params.put("redirects", "1");
        // The page looked up is the question's stored Wikipedia value. onBindViewHolder calls this
        // method only when that value is non-empty and contains no "http".
        params.put("titles", wikipediaURL);
        params.put("pilicense", "any");
        params.put("pithumbsize", "300");
        Call<JsonObject> call = service.getWikipediaContent(params);
        // enqueue returns at once. The loading bar shown by onBindViewHolder stays visible until
        // the callback hides it.
        call.enqueue(new WikiSummaryCallback(this, holder, item, readMoreButton, loadingBar));
    }

    /**
     * Flips the favourite flag and swaps the button background to match. The flag lives on the
     * ApplicationData.questionStats entry rather than on the view, so a rebind redraws the same
     * state.
     */
    private static void toggleFavorite(QuestionStats question, QuestionViewHolder holder, View view) {
        if (question.isFavorite()) {
            holder.favoriteButton.setBackgroundResource(R.drawable.review_question_favorite_unselected);
            question.setFavorite(false);
        } else {
            holder.favoriteButton.setBackgroundResource(R.drawable.review_question_favorite_selected);
            question.setFavorite(true);
        }
    }

    /**
     * Like and dislike are mutually exclusive. A liked question becomes neutral, a disliked one
     * becomes liked (the dislike flag and icon are cleared), and a neutral one becomes liked.
     */
    private static void toggleLike(QuestionStats question, QuestionViewHolder holder, View view) {
        if (question.isUpVote()) {
            holder.likeButton.setBackgroundResource(R.drawable.review_like);
            question.setUpVote(false);
        } else if (question.isDownVote()) {
            holder.likeButton.setBackgroundResource(R.drawable.review_like_selected);
            holder.dislikeButton.setBackgroundResource(R.drawable.review_dislike);
            question.setUpVote(true);
            question.setDownVote(false);
        } else {
            holder.likeButton.setBackgroundResource(R.drawable.review_like_selected);
            question.setUpVote(true);
        }
    }

    /**
     * Mirror of toggleLike. A disliked question becomes neutral, a liked one becomes disliked (the
     * like flag and icon are cleared), and a neutral one becomes disliked.
     */
    private static void toggleDislike(QuestionStats question, QuestionViewHolder holder, View view) {
        if (question.isDownVote()) {
            holder.dislikeButton.setBackgroundResource(R.drawable.review_dislike);
            question.setDownVote(false);
        } else if (question.isUpVote()) {
            holder.likeButton.setBackgroundResource(R.drawable.review_like);
            holder.dislikeButton.setBackgroundResource(R.drawable.review_dislike_selected);
            question.setUpVote(false);
            question.setDownVote(true);
        } else {
            holder.dislikeButton.setBackgroundResource(R.drawable.review_dislike_selected);
            question.setDownVote(true);
        }
    }

    /**
     * A two-step button. The first tap replaces the shortened summary with the full cached text,
     * marks the item expanded so rebinds keep the full text, and logs read_more. Any later tap
     * opens the article in InternalBrowser, but only when the network is available; otherwise
     * nothing happens.
     */
    private void onReadMoreClick(QuestionReviewItem item, QuestionViewHolder holder, View view) {
        if (!item.isWikiTextExpanded()) {
            holder.wikiText.setText(item.getWikiText());
            item.setWikiTextExpanded(true);

            if(analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("question_id", item.getQuestionData().getId());
                bundle.putString("lang", prefs.getString("lang"));
                analytics.logEvent("read_more", bundle);
            }

        } else if (Utils.isNetworkAvailable(context)) {
            Intent intent = new Intent(context, InternalBrowser.class);
            // A stored value without "http" is a bare page title, so the language-specific
            // Wikipedia base URL is prepended. A value that already holds a full URL is passed
            // through unchanged.
            if(item.getQuestionData().getWikipedia().indexOf("http") < 0) {
                intent.putExtra("link", WikipediaUrls.getWikipediaBaseUrl(context) + item.getQuestionData().getWikipedia());
            }else{
                intent.putExtra("link", item.getQuestionData().getWikipedia());
            }
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.bottom_up, R.anim.stay);
        }
    }

    private void onCommentsClick(QuestionReviewItem item, View view) {
        // With a header row, the host is GameOverActivity; it shows the comments and the event is
        // logged. Otherwise the host must be FavoriteQuestions, which loads the comments itself
        // and logs no event.
        if (gameType > 0 ) {
            ((GameOverActivity) context).showComments(item, false);
            if(analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("question_id", item.getQuestionData().getId());
                bundle.putString("lang", prefs.getString("lang"));
                analytics.logEvent("show_comments", bundle);
            }
        } else {
            ((FavoriteQuestions) context).loadComments(item);
        }
    }

    private void onYoutubeClick(QuestionReviewItem item, View view) {
        if (Utils.isNetworkAvailable(context)) {
            Intent intent = new Intent(context, InternalBrowser.class);
            // The stored YouTube value is used as a video id and appended to the mobile watch URL.
            intent.putExtra("link", "https://m.youtube.com/watch?v=" + item.getQuestionData().getYoutube());
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.bottom_up, R.anim.stay);
        }
        // The event is logged even when there is no network and no page was opened.
        if(analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("question_id", item.getQuestionData().getId());
            bundle.putString("lang", prefs.getString("lang"));
            analytics.logEvent("show_youtube", bundle);
        }
    }

    private void onShareClick(QuestionReviewItem item, View view) {
        // The GameOverActivity cast sits inside the try, so a share tap from any other host
        // records the ClassCastException instead of crashing the app.
        try {
            ((GameOverActivity) context).shareQuestion(item.questionData);
            if (analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("question_id", item.getQuestionData().getId());
                bundle.putString("lang", prefs.getString("lang"));
                analytics.logEvent("share_questions", bundle);
            }
        } catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void onReportClick(QuestionReviewItem item, QuestionViewHolder holder, View view) {
        try {
            // Sends the question and answer as this row shows them, after bindQuestionText and
            // bindAnswerText rewrote them, along with the raw question and all four answers. The
            // report therefore carries both what the user saw and the underlying data.
            Intent intent = new Intent(context, ReportQuestionActivity.class);
            intent.putExtra("id", item.questionData.getId());
            intent.putExtra("question", holder.questionText.getText());
            intent.putExtra("answer", holder.answerText.getText());
            intent.putExtra("questionSnapshot", item.questionData.getQuestion());
            intent.putExtra("ans1Snapshot", item.questionData.getAnswer1());
            intent.putExtra("ans2Snapshot", item.questionData.getAnswer2());
            intent.putExtra("ans3Snapshot", item.questionData.getAnswer3());
            intent.putExtra("ans4Snapshot", item.questionData.getAnswer4());
            context.startActivity(intent);
        } catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void onWikiSearchClick(QuestionReviewItem item, QuestionViewHolder holder, View view) {
        // Clearing the chosen article (id -1, empty title) makes bindWikiSelection treat the row
        // as unselected on its next bind. The views are switched here directly, because no rebind
        // is requested.
        item.setWikipediaID(-1);
        item.setWikipediaSelected("");
        holder.wikiSelectionGroup.setVisibility(View.GONE);
        holder.wikiSearchButton.setVisibility(View.VISIBLE);
        // This listener sends only the isSuccess extra, unlike the one bindWikiSelection attaches,
        // which also sends gameType.
        holder.wikiSearchButton.setOnClickListener(new WikiSearchClickListener(this, holder));
    }


    private void playChallengeEndAnimation(GameOverViewHolder holder) {
        // Runs from a callback posted 1300 ms after the challenge header binds. A completed stage
        // animates level progress, including the level badge text; a failed stage animates only
        // the score progress and leaves the badge alone.
        if (!endAnimationPlayed) {
            endAnimationPlayed = true;

            if (stage.isCompleted()) {
                ((GameOverActivity) context).animateUserLevelProgress(holder.contentLayout,
                        holder.nextBadgeScoreText,
                        holder.progressBar,
                        holder.tryAgainButton,
                        holder.userLevelText);
            } else {
                ((GameOverActivity) context).animateScoreProgress(holder.contentLayout,
                        holder.nextBadgeScoreText,
                        holder.progressBar,
                        holder.tryAgainButton);
            }
        }
    }

    private void playFourEndAnimation(GameOverViewHolder holder) {
        // Same flow as playChallengeEndAnimation, scheduled by bindFourGameOver. Because the guard
        // flag is shared, only the first end animation per adapter runs.
        if (!endAnimationPlayed) {
            endAnimationPlayed = true;
            if (stage.isCompleted()) {
                ((GameOverActivity) context).animateUserLevelProgress(holder.contentLayout,
                        holder.nextBadgeScoreText,
                        holder.progressBar,
                        holder.tryAgainButton, holder.userLevelText);
            } else {
                ((GameOverActivity) context).animateScoreProgress(holder.contentLayout,
                        holder.nextBadgeScoreText,
                        holder.progressBar,
                        holder.tryAgainButton);
            }
        }
    }

    private void playMillionaireEndAnimation(GameOverViewHolder holder) {
        // Same flow, scheduled by bindMillionaireGameOver 1300 ms after binding.
        if (!endAnimationPlayed) {
            endAnimationPlayed = true;
            if (stage.isCompleted()) {
                ((GameOverActivity) context).animateUserLevelProgress(holder.contentLayout,
                        holder.nextBadgeScoreText,
                        holder.progressBar,
                        holder.tryAgainButton, holder.userLevelText);
            } else {
                ((GameOverActivity) context).animateScoreProgress(holder.contentLayout,
                        holder.nextBadgeScoreText,
                        holder.progressBar,
                        holder.tryAgainButton);
            }
        }
    }

    private void playStageEndAnimation(GameOverViewHolder holder) {
        // Same flow, scheduled by bindStageGameOver. Every header rebind posts another run, but
        // the shared flag stops any run after the first.
        if (!endAnimationPlayed) {
            endAnimationPlayed = true;
            if (stage.isCompleted()) {
                ((GameOverActivity) context).animateUserLevelProgress(holder.contentLayout,
                        holder.nextBadgeScoreText,
                        holder.progressBar,
                        holder.tryAgainButton, holder.userLevelText);
            } else {
                ((GameOverActivity) context).animateScoreProgress(holder.contentLayout,
                        holder.nextBadgeScoreText,
                        holder.progressBar,
                        holder.tryAgainButton);
            }
        }
    }

    private void onTryAgainClick(GameOverViewHolder holder, View v) {
        // The button is disabled first, so a second tap during the transition cannot start
        // GamePlay twice.
        holder.tryAgainButton.setEnabled(false);

        ApplicationData.playSound(5, context);

        // For game type 99 the stats service is started before this activity finishes. A failure
        // to start it is recorded and does not block the restart below.
        if(gameType == 99){
            try {
                Intent intent = new Intent(context, UpdateQuestionStatsService.class);
                context.startService(intent);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        try {
            // A fresh GamePlay is started and this activity is finished, so pressing Back in the
            // new game does not return to this review.
            Intent intent = new Intent(context, GamePlay.class);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);
            ((Activity) context).finish();
        } catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Colours the four result boxes of the four-question header. When isChallengeStopped is true
     * (bindFourGameOver passes stage.isCompleted()), every box gets the correct style. Otherwise
     * the first getCorrectAnswers() boxes are correct and the rest are wrong; with 2 correct
     * answers, boxes 0 and 1 are correct and boxes 2 and 3 are wrong.
     */
    private void fillAnswerBoxes(GameOverViewHolder holder, boolean isChallengeStopped) {
        List<TextView> boxes = new ArrayList<>();
        boxes.add(holder.questionOneMark);
        boxes.add(holder.questionTwoMark);
        boxes.add(holder.questionThreeMark);
        boxes.add(holder.questionFourMark);

        for (int i = 0; i < boxes.size(); i++) {
            if (isChallengeStopped) {
                boxes.get(i).setBackground(context.getResources().getDrawable(R.drawable.four_challenge_correct));
            } else{
                if(i < stage.getCorrectAnswers()){
                    boxes.get(i).setBackground(context.getResources().getDrawable(R.drawable.four_challenge_correct));
                }else{
                    boxes.get(i).setBackground(context.getResources().getDrawable(R.drawable.four_challenge_wrong));
                }
            }
            // Both backgrounds must be LayerDrawables with layers whose ids are rounded_button and
            // checkImage, or the casts and lookups fail and onBindViewHolder records the
            // exception. Only boxes styled as correct get the 10 dp stroke, white fill and tinted
            // check; wrong boxes keep their drawable's own look.
            LayerDrawable answerBoxBackground = (LayerDrawable) boxes.get(i).getBackground();
            GradientDrawable buttonShape = (GradientDrawable) answerBoxBackground.findDrawableByLayerId(R.id.rounded_button);
            if (isChallengeStopped) {
                buttonShape.setStroke(Utils.dpToPx(context, 10), Color.parseColor("#73ffffff"));
                buttonShape.setColor(Color.WHITE);
                answerBoxBackground.findDrawableByLayerId(R.id.checkImage).setColorFilter(Color.parseColor("#00adf5"), PorterDuff.Mode.MULTIPLY);
            }else{
                if(i < stage.getCorrectAnswers()){
                    buttonShape.setStroke(Utils.dpToPx(context, 10), Color.parseColor("#73ffffff"));
                    buttonShape.setColor(Color.WHITE);
                    answerBoxBackground.findDrawableByLayerId(R.id.checkImage).setColorFilter(context.getResources().getColor(R.color.level_failed_bg_color), PorterDuff.Mode.MULTIPLY);
                }
            }
        }
    }

    /**
     * Question type 10 shows the localised word for true or false, depending on whether answer1
     * equals "false" in any letter case. Type 9 puts answer1 into the XXX slot. For the question
     * "XXX is the capital of France", answer1 "Paris" and modified question "Lyon is the capital
     * of France", the strings differ, so "Paris is the capital of France" is shown. If the
     * modified question already equals that sentence, the localised true text is shown instead.
     * Every other type shows answer1.
     */
    private void bindAnswerText(QuestionData item, TextView answerText) {
        if (item.getQuestionType() == 10) {
            String trueStr = context.getString(R.string.true_text);
            if (item.getAnswer1().toLowerCase().equals("false")) {
                trueStr = context.getString(R.string.false_text);
            }
            answerText.setText(trueStr);
        }else if(item.getQuestionType() == 9) {
            if (!item.getQuestion().replace("XXX", item.getAnswer1()).equals(item.getModifiedQuestion())) {
                answerText.setText(item.getQuestion().replace("XXX", item.getAnswer1()));
            } else {
                answerText.setText(context.getString(R.string.true_text));
            }
        } else {
            answerText.setText(item.getAnswer1());
        }
    }


    private void bindChallengeGameOver(GameOverViewHolder holder) {
        // Challenge type 8 takes its title from GameUtils. Types 4, 5, 6 and 20 turn the title
        // into a resource name by removing whitespace and lowercasing, so "World Capitals" becomes
        // "worldcapitals". If getIdentifier finds that string (a non-zero id), the localised text
        // is shown; otherwise the raw title is used.
        if(challenge.getGameType() == 8) {
            holder.stageNumberText.setText(GameUtils.getGameTitle(context, challenge.getGameType()));
        }else{
            if(challenge.getGameType() == 5 || challenge.getGameType() == 4 || challenge.getGameType() == 6 || challenge.getGameType() == 20) {
                int resID = context.getResources().getIdentifier(challenge.getTitle().replaceAll("\\s", "").toLowerCase(), "string", context.getPackageName());
                if(resID > 0) {
                    holder.stageNumberText.setText(context.getResources().getString(resID));
                }else {
                    holder.stageNumberText.setText(challenge.getTitle());
                }
            }else {
                holder.stageNumberText.setText(challenge.getTitle());
            }
        }

        // Challenges have no time bonus, so its value, plus sign and title are hidden. The
        // completed branch still sets the bonus text, but it stays invisible.
        holder.timeBonusText.setVisibility(View.GONE);
        holder.plusSignText.setVisibility(View.GONE);
        holder.timeBonusTitle.setVisibility(View.GONE);

        // Rounded percentage of correct answers: 7 of 9 gives 77.78, which becomes 78. With 0 of 0
        // answered, the division gives NaN, and Math.round turns that into 0.
        int percentCorrect = (int) Math.round(((double) stage.getCorrectAnswers() / (double) stage.getTotalQuestionsAnswered()) * 100);

        // The level stored under user_level picks the badge background and text.
        int levelNumber = prefs.getInt("user_level");

        bindLevelBadge(holder.userLevelText, levelNumber);

        // A completed challenge shows the challenge's points rather than stage points, along with
        // the completed colours. In both branches the button reads back to challenges.
        if (stage.isCompleted()) {
            holder.headerTitle.setText(R.string.completed);
            holder.contentLayout.setBackgroundColor(context.getResources().getColor(R.color.level_completed_bg_color));
            holder.progressBar.setProgressColor(Color.parseColor("#389a8c"));
            holder.progressBar.setSecondaryProgressColor(context.getResources().getColor(R.color.level_completed_bg_color));
            holder.circleView.setBarColor(Color.parseColor("#ffd968"));
            holder.circleView.setRimColor(Color.parseColor("#ffffff"));
            holder.circleView.setTextColor(context.getResources().getColor(R.color.level_completed_bg_color));
            holder.tryAgainButton.setText(R.string.back_to_challenges);
            holder.tryAgainButton.setTextColor(context.getResources().getColor(R.color.level_completed_bg_color));
            holder.subTitle.setText(R.string.well_done);
            holder.timeBonusText.setText(stage.getStageTimeBonus() + "");
            holder.stagePointsText.setText(challenge.getPoints() + "");
        } else {
            holder.headerTitle.setText(R.string.game_over);
            // Time left under 1000 takes priority and shows the time-up texts. Otherwise, more
            // than 60 percent correct (61 and up) shows "you were close", and anything lower shows
            // "better luck next time".
            if (stage.getTimeLeft() < 1000) {
                holder.headerTitle.setText(R.string.time_up);
                holder.subTitle.setText(R.string.answer_faster_next_time);
            } else {
                if (percentCorrect > 60) {
                    holder.subTitle.setText(R.string.you_were_close);
                } else {
                    holder.subTitle.setText(R.string.better_luck_next_time);
                }
            }
            holder.contentLayout.setBackgroundColor(context.getResources().getColor(R.color.level_failed_bg_color));
            holder.circleView.setBarColor(Color.parseColor("#f8f8f7"));
            holder.circleView.setRimColor(Color.parseColor("#d14747"));
            holder.circleView.setTextColor(context.getResources().getColor(R.color.level_failed_bg_color));
            holder.tryAgainButton.setText(R.string.back_to_challenges);
            holder.tryAgainButton.setTextColor(context.getResources().getColor(R.color.level_failed_bg_color));
        }

        // On challenge headers the button always returns to the main screen instead of replaying.
        holder.tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToMain();
            }
        });

        // A perfect score enlarges the number and the percent sign to the perfect-stage
        // dimensions.
        if (percentCorrect == 100) {
            enlargePercentText(holder);
        }

        holder.percentText.setText(percentCorrect + "");
        holder.questionsAnsweredText.setText(stage.getCorrectAnswers() + "/" + stage.getTotalQuestionsAnswered());

        // The circle fill starts 500 ms after binding and the end animation 1300 ms after, so they
        // run in that order on the main thread. Each rebind posts both again, but
        // endAnimationPlayed limits the end animation to one run.
        new Handler().postDelayed(() -> {
            animateChallengeCircle(holder, percentCorrect);
        }, 500);
        new Handler().postDelayed(() -> playChallengeEndAnimation(holder), 1300);
        // A header tap asks GameOverActivity to scroll the review list to the next row. The
        // gameType check always passes here, because a header exists only for positive game types.
        holder.headerBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gameType > 0) {
                    ((GameOverActivity) context).scrollQuestionsToNext();
                }
            }
        });
    }

    private void bindHomeClick(GameOverViewHolder holder) {
        // Every header type gets this back button, and it leaves for the main screen through
        // navigateToMain.
        holder.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToMain();
            }
        });
    }

    private void enlargePercentText(GameOverViewHolder holder) {
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension, since that already
        // returns pixels.
        holder.percentText.setTextSize(0, context.getResources().getDimension(R.dimen.game_over_percent_number_perfect_stage));
        holder.percentSign.setTextSize(0, context.getResources().getDimension(R.dimen.game_over_percent_sign_perfect_stage));

    }

    /**
     * Starts from the raw question, then rewrites it by type. Type 1 gets a question mark unless
     * it ends with an ellipsis or a colon, so "Capital of Peru" becomes "Capital of Peru?". Types
     * 9 and 10 show the modified question, and types 2, 3, 4, 5 and 7 show a fixed localised
     * prompt instead. Any other type keeps the raw text.
     */
    private void bindQuestionText(QuestionData item, TextView questionText) {
        questionText.setText(item.getQuestion());
        if (item.getQuestionType() == 1) {
            if (item.getQuestion().endsWith("...") || item.getQuestion().endsWith("....") || item.getQuestion().endsWith(":")) {
                questionText.setText(item.getQuestion());
            } else {
                questionText.setText(item.getQuestion() + "?");
            }
        } else if(item.getQuestionType() == 9 || item.getQuestionType() == 10) {
            questionText.setText(item.getModifiedQuestion());
        } else if (item.getQuestionType() == 2) {
            questionText.setText(context.getResources().getString(R.string.place_question_country));
        } else if (item.getQuestionType() == 3) {
            questionText.setText(context.getResources().getString(R.string.place_question_city));
        } else if (item.getQuestionType() == 7) {
            questionText.setText(context.getResources().getString(R.string.flag_question));
        } else if (item.getQuestionType() == 4) {
            questionText.setText(context.getResources().getString(R.string.animal_question));
        } else if (item.getQuestionType() == 5) {
            questionText.setText(context.getResources().getString(R.string.nature_question));
        }
    }

    /**
     * Reloads a cached thumbnail URL when a row is bound again after its summary was fetched. A
     * load failure does nothing, so the view keeps whatever image it already showed.
     */
    private void loadWikiImage(FlowTextView wikiTextView, QuestionReviewItem item, ImageView wikiTextImage) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    float ratio;
                    ratio = (float) width/height;

                    // A bitmap wider than tall gets a view of its own size: 400x200 gives ratio 2,
                    // height 200 and width 400. A square bitmap leaves the current layout size
                    // unchanged.
                    if (ratio > 1) {
                        wikiTextImage.getLayoutParams().height = (int) (((float) width / ratio));
                        wikiTextImage.getLayoutParams().width = (int) (wikiTextImage.getLayoutParams().height * ratio);
                    } else if (ratio < 1) {
                        wikiTextImage.getLayoutParams().height = (int) (((float) height / ratio));
                        wikiTextImage.getLayoutParams().width = (int) (wikiTextImage.getLayoutParams().height * ratio);
                    }

                    wikiTextImage.setImageBitmap(bitmap);
                    wikiTextImage.requestLayout();
                    wikiTextView.requestLayout();
                } catch (Exception ex){
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Picasso delivers the bitmap to the anonymous target on the main thread, so the view can
        // be changed directly inside onBitmapLoaded.
        Picasso.get()
                .load(item.getWikipediaImageUrl())
                .into(target);
    }

    private void bindStageGameOver(GameOverViewHolder holder) {
        // Header for game types 99 and 9, titled with the localised word for stage and the stage
        // number. Unlike the challenge header, it keeps the time bonus visible and shows the
        // stage's own points.
        holder.stageNumberText.setText(context.getString(R.string.stage) + " " + stage.getStageNumber());

        // Same rounding as the challenge header: 7 of 9 shows 78, and 0 of 0 shows 0.
        int percentCorrect = (int) Math.round(((double) stage.getCorrectAnswers() / (double) stage.getTotalQuestionsAnswered()) * 100);

        int levelNumber = prefs.getInt("user_level");

        bindLevelBadge(holder.userLevelText, levelNumber);

        if (stage.isCompleted()) {
            holder.headerTitle.setText(R.string.completed);
            holder.contentLayout.setBackgroundColor(context.getResources().getColor(R.color.level_completed_bg_color));
            holder.circleView.setBarColor(Color.parseColor("#ffd968"));
            holder.circleView.setRimColor(Color.parseColor("#3ba393"));
            holder.circleView.setTextColor(context.getResources().getColor(R.color.level_completed_bg_color));
            holder.progressBar.setProgressColor(Color.parseColor("#389a8c"));
            holder.progressBar.setSecondaryProgressColor(context.getResources().getColor(R.color.level_completed_bg_color));
            holder.tryAgainButton.setText(context.getResources().getText(R.string.continue_game));
            holder.tryAgainButton.setTextColor(context.getResources().getColor(R.color.level_completed_bg_color));
            // A perfect stage gets its own subtitle; other completed stages show well done.
            if (stage.isPerfectStage()) {
                holder.subTitle.setText(R.string.prefect_level_double_points);
            } else {
                holder.subTitle.setText(R.string.well_done);
            }
            holder.timeBonusText.setText(stage.getStageTimeBonus() + "");
            holder.stagePointsText.setText(stage.getStagePoints() + "");
        } else {
            holder.headerTitle.setText(R.string.game_over);
            // Time left under 1000 shows the time-up texts. Otherwise, more than 60 percent
            // correct counts as close.
            if (stage.getTimeLeft() < 1000) {
                holder.headerTitle.setText(R.string.time_up);
                holder.subTitle.setText(R.string.answer_faster_next_time);
            } else {
                if (percentCorrect > 60) {
                    holder.subTitle.setText(R.string.you_were_close);
                } else {
                    holder.subTitle.setText(R.string.better_luck_next_time);
                }
            }
            holder.contentLayout.setBackgroundColor(context.getResources().getColor(R.color.level_failed_bg_color));
            holder.circleView.setBarColor(Color.parseColor("#f8f8f7"));
            holder.circleView.setRimColor(Color.parseColor("#d14747"));
            holder.circleView.setTextColor(context.getResources().getColor(R.color.level_failed_bg_color));
            holder.progressBar.setProgressColor(Color.parseColor("#c64343"));
            holder.progressBar.setSecondaryProgressColor(context.getResources().getColor(R.color.level_failed_bg_color));
            // On failure the button reads try again; onTryAgainClick then restarts play instead of
            // going back to the main screen.
            holder.tryAgainButton.setText(context.getResources().getText(R.string.try_again));
            holder.tryAgainButton.setTextColor(context.getResources().getColor(R.color.level_failed_bg_color));
        }

        if (percentCorrect == 100) {
            enlargePercentText(holder);
        }

        holder.percentText.setText(percentCorrect + "");
        holder.questionsAnsweredText.setText(stage.getCorrectAnswers() + "/" + stage.getTotalQuestionsAnswered());

        new Handler().postDelayed(() -> {
            animateStageCircle(holder, percentCorrect);
        }, 500);
        new Handler().postDelayed(() -> playStageEndAnimation(holder), 1300);
        // Listeners are attached only on the first bind. onBindViewHolder sets hasBeenBound after
        // this method returns, so later rebinds of the same holder keep the first listeners, which
        // captured this same holder object.
        if (!holder.hasBeenBound) {
            holder.tryAgainButton.setOnClickListener(view -> onTryAgainClick(holder, view));
            holder.headerBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (gameType > 0) {
                        ((GameOverActivity) context).scrollQuestionsToNext();
                    }
                }
            });
        }
    }

    /**
     * Renders one of two Wikipedia states for a row that has no loaded summary. If a title was
     * chosen through SearchWikipedia, the chosen article's title, text and image appear with the
     * add button that submits it. Otherwise only the search button appears.
     */
    void bindWikiSelection(QuestionViewHolder holder, QuestionReviewItem item) {
        if(item.getWikipediaSelected() != null && !item.getWikipediaSelected().isEmpty()) {
            holder.wikiSelectionGroup.setVisibility(View.VISIBLE);
            holder.wikiSearchButton.setVisibility(View.GONE);
            holder.wikiText.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.VISIBLE);
            holder.readMoreButton.setVisibility(View.GONE);


            holder.articleTitle.setText(item.getWikipediaSelected());
            holder.articleText.setText(item.getWikipediaArticleText());
            String url = item.getWikipediaImageUrl();
            // An empty or missing URL leaves the image view as it was. For a non-empty URL, the
            // no-image placeholder shows until Picasso finishes.
            if(url != null && !url.isEmpty()) {
                Picasso.get().load(url)
                        .placeholder(R.drawable.wikipedia_no_image)
                        .into(holder.articleImage);

            }

        }else {
            // All other Wikipedia views are hidden, including the loading bar, divider and
            // selection group, so a recycled view does not keep another row's state.
            holder.wikiSearchButton.setVisibility(View.VISIBLE);
            holder.wikiText.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.GONE);
            holder.readMoreButton.setVisibility(View.GONE);
            holder.wikiLoadingBar.setVisibility(View.GONE);
            holder.bottomDivider.setVisibility(View.GONE);
            holder.wikiSelectionGroup.setVisibility(View.GONE);

            // Opens SearchWikipedia for a result, using this row's adapter position
            // (holder.position) as the request code. applyWikiSearchResult takes the same kind of
            // index to find the item.
            holder.wikiSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SearchWikipedia.class);
                    // isSuccess is added only when there is a header row; both branches send
                    // gameType.
                    if (gameType > 0) {
                        intent.putExtra("isSuccess", stage.isCompleted());
                        intent.putExtra("gameType", gameType);
                    } else {
                        intent.putExtra("gameType", gameType);
                    }
                    ((Activity) context).startActivityForResult(intent, holder.position);
                    if (analytics != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("question_id", item.getQuestionData().getId());
                        bundle.putString("lang", prefs.getString("lang"));
                        analytics.logEvent("add_wikipedia", bundle);
                    }
                }
            });
        }


    }

    /**
     * Picks the badge by digit count: below 10 uses progress_level_yellow_1, 42 uses yellow_2, 999
     * uses yellow_3, and so on up to yellow_5 for levels below 100000. A level of 100000 or more
     * sets no background, so the view keeps its existing one; the number is always written as
     * text.
     */
    private void bindLevelBadge(TextView levelBadge, int levelNumber) {
        if (levelNumber < 10) {
            levelBadge.setBackgroundResource(R.drawable.progress_level_yellow_1);
        } else if (levelNumber < 100) {
            levelBadge.setBackgroundResource(R.drawable.progress_level_yellow_2);
        } else if (levelNumber < 1000) {
            levelBadge.setBackgroundResource(R.drawable.progress_level_yellow_3);
        } else if (levelNumber < 10000) {
            levelBadge.setBackgroundResource(R.drawable.progress_level_yellow_4);
        } else if (levelNumber < 100000) {
            levelBadge.setBackgroundResource(R.drawable.progress_level_yellow_5);
        }
        levelBadge.setText(levelNumber + "");
    }

    /**
     * Animates the challenge dial from its current value to percentCorrect.
     */
    private static void animateChallengeCircle(GameOverViewHolder holder, int percentCorrect) {
        holder.circleView.setValueAnimated(percentCorrect, 1000);
    }

    /**
     * Same dial animation as animateChallengeCircle, called from bindStageGameOver.
     */
    private static void animateStageCircle(GameOverViewHolder holder, int percentCorrect) {
        holder.circleView.setValueAnimated(percentCorrect, 1000);
    }

    /**
     * Code 0 marks the results header and code 1 a question row; onCreateViewHolder dispatches on
     * the same two codes.
     */
    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Only positive game types have a header, and it is always at position 0.
     */
    private boolean isHeaderPosition(int position) {
        if (gameType > 0) {
            return position == 0;
        } else {
            return false;
        }
    }

    /**
     * With a header, the count is the item count plus one, so an empty review still shows the
     * header; a null list counts as empty. Without a header, it is just the item count.
     */
    @Override
    public int getItemCount() {
        if (gameType > 0) {
            if (reviewItems != null) {
                return reviewItems.size() + 1;
            } else {
                return 1;
            }
        } else {
            return reviewItems.size();
        }
    }

    /**
     * Question rows turn the adapter position into a list index, set the vote and favourite
     * controls by game type, render the question, answer and right/wrong icon, choose a Wikipedia
     * state and attach click handlers. Header rows dispatch to a bind routine by game type. Any
     * exception is recorded, which leaves the row partly bound instead of crashing the list.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof QuestionViewHolder) {
                QuestionViewHolder questionHolder = (QuestionViewHolder) holder;
                // With a header, the list index is one less than the position, so position 3 shows
                // reviewItems index 2.
                int realPosition = gameType == 0 ? 0 : 1;
                QuestionReviewItem item = reviewItems.get(position - realPosition);
                // Stored on the holder and later used as the request code when this row launches
                // SearchWikipedia.
                questionHolder.position = position;

                // Game type 0 hides voting, the favourite button and the right/wrong icon.
                // INVISIBLE keeps the space they take in the layout.
                if(gameType == 0) {
                    questionHolder.thumbsLayout.setVisibility(View.INVISIBLE);
                    questionHolder.favoriteButton.setVisibility(View.INVISIBLE);
                    questionHolder.userAnswerIcon.setVisibility(View.INVISIBLE);
                }else  if (gameType == 99) {
                        // Reads the stats entry at the same index as the review item. This relies
                        // on the constructor building both lists with one filter and one order.
                        QuestionStats questionStats = ApplicationData.questionStats.get(position - realPosition);

                        questionHolder.favoriteButton.setVisibility(View.VISIBLE);
                        questionHolder.favoriteButton.setBackgroundResource(questionStats.isFavorite() ? R.drawable.review_question_favorite_selected : R.drawable.review_question_favorite_unselected);
                        questionHolder.likeButton.setBackgroundResource(questionStats.isUpVote() ? R.drawable.review_like_selected : R.drawable.review_like);
                        questionHolder.dislikeButton.setBackgroundResource(questionStats.isDownVote() ? R.drawable.review_dislike_selected : R.drawable.review_dislike);
                        // Handlers are replaced on every bind, so they always update the stats
                        // entry of the question this holder currently shows.
                        questionHolder.favoriteButton.setOnClickListener(view -> toggleFavorite(questionStats, questionHolder, view));

                        questionHolder.likeButton.setOnClickListener(view -> toggleLike(questionStats, questionHolder, view));
                        questionHolder.dislikeButton.setOnClickListener(view -> toggleDislike(questionStats, questionHolder, view));

                    } else {
                        // Other positive game types show the favourite button but attach a handler
                        // that does nothing.
                        questionHolder.favoriteButton.setVisibility(View.VISIBLE);
                        questionHolder.favoriteButton.setOnClickListener(ReviewAdapter::doNothing);
                    }

                    // The YouTube button and its divider show only when the question has a
                    // non-empty YouTube value.
                    if (item.getQuestionData().getYoutube() != null && !item.getQuestionData().getYoutube().isEmpty()) {
                        questionHolder.youtubeButton.setVisibility(View.VISIBLE);
                        questionHolder.youtubeDivider.setVisibility(View.VISIBLE);
                    } else {
                        questionHolder.youtubeButton.setVisibility(View.GONE);
                        questionHolder.youtubeDivider.setVisibility(View.GONE);
                    }


                bindQuestionText(item.getQuestionData(), questionHolder.questionText);
                bindAnswerText(item.getQuestionData(), questionHolder.answerText);

                if (item.getQuestionData().isDidAnswerCorrect()) {
                    questionHolder.userAnswerIcon.setImageResource(R.drawable.question_review_correct);
                } else {
                    questionHolder.userAnswerIcon.setImageResource(R.drawable.question_review_wrong);
                }

//                `bind wikipedia layout
                if (item.isWikipediaServerUpdate()){
                    // Once a suggestion has been sent (the add button sets
                    // isWikipediaServerUpdate), the row shows only the thank-you note. This branch
                    // is checked first, so it overrides every other Wikipedia state.
                    questionHolder.wikiSelectionGroup.setVisibility(View.GONE);
                    questionHolder.wikiSearchButton.setVisibility(View.GONE);
                    questionHolder.wikiText.setVisibility(View.GONE);
                    questionHolder.addButton.setVisibility(View.GONE);
                    questionHolder.readMoreButton.setVisibility(View.GONE);
                    questionHolder.wikiLoadingBar.setVisibility(View.GONE);
                    questionHolder.bottomDivider.setVisibility(View.GONE);
                    questionHolder.wikiSelectionGroup.setVisibility(View.GONE);
                    questionHolder.thankYouMessage.setVisibility(View.VISIBLE);
                } else {
                    // A non-empty stored value without "http" (checked in lowercase) is treated as
                    // a page title whose summary can be fetched. A value with a full URL, or no
                    // value at all, falls through to the search/selection state.
                    if (item.getQuestionData().getWikipedia() != null
                            && !item.getQuestionData().getWikipedia().isEmpty()
                            && item.getQuestionData().getWikipedia().toLowerCase().indexOf("http") < 0) {
                        questionHolder.wikiSearchButton.setVisibility(View.GONE);
                        questionHolder.wikiSelectionGroup.setVisibility(View.GONE);
                        questionHolder.thankYouMessage.setVisibility(View.GONE);
                        questionHolder.addButton.setVisibility(View.GONE);
                        questionHolder.readMoreButton.setVisibility(View.GONE);
                        questionHolder.wikiLoadingBar.setVisibility(View.VISIBLE);
                        questionHolder.wikiText.setVisibility(View.VISIBLE);

                        questionHolder.wikiText.setTextColor(Color.parseColor("#82829b"));
                        questionHolder.wikiText.setTypeface(typeface);
                        questionHolder.wikiText.setTextSize((int) context.getResources().getDimension(R.dimen.review_question_wiki_text));

                        // wikiLoaded is set before the request, so rebinding the row during or
                        // after the fetch does not start a second request; later binds use the
                        // cached text instead.
                        if (!item.isWikiLoaded()) {
                            item.setWikiLoaded(true);

                            loadWikiSummary(questionHolder, item, item.getQuestionData().getWikipedia(), questionHolder.wikiLoadingBar, questionHolder.readMoreButton);
                        } else if (item.getWikiText() != null && !item.getWikiText().isEmpty()) {
                            // The cached text written by WikiSummaryCallback is shown in full once
                            // the item is expanded.
                            questionHolder.wikiLoadingBar.setVisibility(View.GONE);

                            if (item.isWikiTextExpanded()) {
                                questionHolder.wikiText.setText(item.getWikiText());
                            } else {
                                // Unexpanded text longer than 300 characters is cut to its first
                                // 295 plus "...", so a 400-character summary shows 298 characters.
                                if (item.getWikiText().length() > 300) {
                                    questionHolder.wikiText.setText((item.getWikiText().substring(0, 295) + "..."));
                                } else {
                                    questionHolder.wikiText.setText(item.getWikiText());
                                }
                            }

                            // A cached thumbnail URL, stored by WikiImageTarget, is loaded again.
                            // Without one, a 100 dp square no-image placeholder is shown.
                            if (item.getWikipediaImageUrl() != null && !item.getWikipediaImageUrl().isEmpty()) {
                                loadWikiImage(questionHolder.wikiText, item, questionHolder.wikiTextImage);
                            } else {
                                questionHolder.wikiTextImage.getLayoutParams().height = Utils.dpToPx(context, 100);
                                questionHolder.wikiTextImage.getLayoutParams().width = Utils.dpToPx(context, 100);
                                questionHolder.wikiTextImage.setImageDrawable(context.getResources().getDrawable(R.drawable.wikipedia_no_image));
                            }
                            questionHolder.readMoreButton.setVisibility(View.VISIBLE);
                        } else {
                            // Reached when the fetch has already started but no text is cached
                            // yet, whether the request is still in flight or returned nothing. The
                            // search/selection state is shown instead.
                            bindWikiSelection(questionHolder, item);
                        }
                    } else {
                        // The thank-you note is hidden explicitly, because a recycled view may
                        // still show it from another row.
                        questionHolder.thankYouMessage.setVisibility(View.GONE);
                        bindWikiSelection(questionHolder, item);
                    }
                }

                // Submits the chosen article as a Wikipedia suggestion, and only when a title has
                // been selected. The row switches to the thank-you state before the request is
                // sent, and both callbacks are empty, so that state stays even if the request
                // fails.
                questionHolder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (item.getWikipediaSelected() != null && !item.getWikipediaSelected().isEmpty()) {
                            item.setWikipediaServerUpdate(true);
                            questionHolder.wikiSelectionGroup.setVisibility(View.GONE);
                            questionHolder.thankYouMessage.setVisibility(View.VISIBLE);
                            questionHolder.bottomDivider.setVisibility(View.GONE);

                            String appToken = prefs.getString("app_token");

                            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                            OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                                    .addInterceptor(logging);

                            Retrofit retrofit = new Retrofit.Builder()
                                    .baseUrl("https://quizserver.example/api/")
                                    .addConverterFactory(GsonConverterFactory.create())
                                    .client(httpClient.build())
                                    .build();
                            Quiz360ServiceInterface api = retrofit.create(Quiz360ServiceInterface.class);

                            // The payload carries the chosen title and article id, the question
                            // id, the user's language and entID.
                            JsonObject json = new JsonObject();
                            json.addProperty("wikipediaTitle", item.getWikipediaSelected());
                            json.addProperty("questionID", item.getQuestionData().getId());
                            json.addProperty("lang", prefs.getString("lang"));
                            json.addProperty("wikipediaID", item.getWikipediaID());
                            // entID is the question's source when that is positive. Otherwise it
                            // is derived from the language and whether the question belongs to a
                            // challenge.
                            if (item.getQuestionData().getSource() > 0) {
                                json.addProperty("entID", item.getQuestionData().getSource());
                            } else {
                                json.addProperty("entID", Utils.getLanguageId(prefs.getString("lang"), item.getQuestionData().isChallengeQuestion()));
                            }
                            api.sendWikipediaSuggestion(appToken, json).enqueue(new Callback<Void>() {
                                @Override
                                public void onResponse(Call<Void> call, Response<Void> response) {
                                }

                                @Override
                                public void onFailure(Call<Void> call, Throwable t) {
                                }
                            });
                        }
                    }

                });

                // All handlers are attached again on every bind, so each one captures the item
                // this recycled holder shows now.
                questionHolder.readMoreButton.setOnClickListener(view -> onReadMoreClick(item, questionHolder, view));
                questionHolder.commentsButtonLayout.setOnClickListener(view -> onCommentsClick(item, view));
                questionHolder.youtubeButton.setOnClickListener(view -> onYoutubeClick(item, view));
                questionHolder.shareButton.setOnClickListener(view -> onShareClick(item, view));
                questionHolder.reportButton.setOnClickListener(view -> onReportClick(item, questionHolder, view));
                questionHolder.deleteWikiButton.setOnClickListener(view -> onWikiSearchClick(item, questionHolder, view));

            } else if (holder instanceof GameOverViewHolder) {
                GameOverViewHolder gameOverHolder = (GameOverViewHolder) holder;

                // Header dispatch: 99 and 9 use the stage header, 2 the four-question header, 4,
                // 5, 7, 8 and 20 the challenge header, and 1 the millionaire header. Any other
                // type binds only the back button.
                if (gameType == 99 || gameType == 9) {
                    bindStageGameOver(gameOverHolder);
                } else if (gameType == 2) {
                    bindFourGameOver(gameOverHolder);
                } else if (gameType == 4 || gameType == 7 || gameType == 5 || gameType == 8 || gameType == 20) {
                    bindChallengeGameOver(gameOverHolder);
                } else if (gameType == 1) {
                    bindMillionaireGameOver(gameOverHolder);
                }
                bindHomeClick(gameOverHolder);
                // Set only after the bind routine returns, so bindStageGameOver sees false on the
                // first pass alone.
                gameOverHolder.hasBeenBound = true;
            }

        }catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void bindFourGameOver(GameOverViewHolder holder) {
        // Header for game type 2. Its colour and title follow stage completion, and a failed
        // game's subtitle comes from resultMessage.
        if (stage.isCompleted()) {
            holder.contentLayout.setBackgroundColor(context.getResources().getColor(R.color.four_blue));
            holder.headerTitle.setText(context.getResources().getString(R.string.completed));
        } else {
            holder.contentLayout.setBackgroundColor(context.getResources().getColor(R.color.level_failed_bg_color));
            holder.headerTitle.setText(context.getResources().getString(R.string.game_over));
            holder.subTitle.setText(resultMessage());
        }

        holder.stageNumberText.setText(context.getResources().getString(R.string.four_in_a_row));
        holder.timeBonusText.setVisibility(View.GONE);
        holder.plusSignText.setVisibility(View.GONE);
        holder.timeBonusTitle.setVisibility(View.GONE);
        // Shows the points won according to the challenge status, whatever the outcome. The time
        // bonus is hidden, as on the other challenge headers.
        holder.stagePointsText.setText(challenge.getChallengeStatus().getPointsWon() + "");

        int levelNumber = prefs.getInt("user_level");
        bindLevelBadge(holder.userLevelText, levelNumber);

        // The button always returns to the main screen; only its text colour depends on
        // completion.
        holder.tryAgainButton.setText(R.string.back_to_challenges);
        holder.tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToMain();
            }
        });
        if (stage.isCompleted()) {
            holder.tryAgainButton.setTextColor(context.getResources().getColor(R.color.four_blue));
        } else {
            holder.tryAgainButton.setTextColor(context.getResources().getColor(R.color.level_failed_bg_color));
        }

        // Completion is passed as the stopped flag, so a completed game marks all four boxes
        // correct. initLevelProgress prepares the bar before the end animation runs 1300 ms later.
        fillAnswerBoxes(holder, stage.isCompleted());
        ((GameOverActivity) context).initLevelProgress(holder.progressBar);

        new Handler().postDelayed(() -> playFourEndAnimation(holder), 1300);
        holder.headerBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gameType > 0) {
                    ((GameOverActivity) context).scrollQuestionsToNext();
                }
            }
        });
    }

    private void bindMillionaireGameOver(GameOverViewHolder holder) {
        // Header for game type 1, with the same hidden time bonus and back-to-main button as the
        // challenge header.
        holder.stageNumberText.setText(context.getResources().getString(R.string.millionaire_challenge_title));
        holder.timeBonusText.setVisibility(View.GONE);
        holder.plusSignText.setVisibility(View.GONE);
        holder.timeBonusTitle.setVisibility(View.GONE);

        int levelNumber = prefs.getInt("user_level");
        bindLevelBadge(holder.userLevelText, levelNumber);

        holder.tryAgainButton.setText(R.string.back_to_challenges);
        holder.tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToMain();
            }
        });
        if (stage.isCompleted()) {
            holder.tryAgainButton.setTextColor(context.getResources().getColor(R.color.millionPurple));
        } else {
            holder.tryAgainButton.setTextColor(context.getResources().getColor(R.color.level_failed_bg_color));
        }

        ((GameOverActivity) context).initLevelProgress(holder.progressBar);

        if (stage.isCompleted()) {
            holder.contentLayout.setBackgroundColor(context.getResources().getColor(R.color.millionPurple));
            // Millionaire status 3 shows the full challenge points and the win image, plus a
            // particle effect on the prize image 750 ms later. Any other completed status shows
            // stage.getMillionairePoints() with the take-prize image and an empty subtitle.
            if (stage.getMillionaireStatus() == 3) {
                holder.subTitle.setText(R.string.well_done);
                holder.headerTitle.setText(R.string.completed);
                holder.stagePointsText.setText(challenge.getPoints() + "");
                holder.prizeImage.setImageResource(R.drawable.million_win_icon);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((GameOverActivity) context).makePracticles(holder.prizeImage);
                    }
                }, 750);
            } else {
                holder.headerTitle.setText(R.string.well_done);
                holder.subTitle.setText("");
                holder.stagePointsText.setText(stage.getMillionairePoints() + "");
                holder.prizeImage.setImageResource(R.drawable.million_take_prize);
            }
        } else {
            // A lost millionaire game leaves the points and subtitle as they are in the layout and
            // only switches the title, background and prize image.
            holder.headerTitle.setText(R.string.game_over);
            holder.contentLayout.setBackgroundColor(context.getResources().getColor(R.color.level_failed_bg_color));
            holder.prizeImage.setImageResource(R.drawable.million_game_over_icon);
        }

        new Handler().postDelayed(() -> playMillionaireEndAnimation(holder), 1300);
        holder.headerBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gameType > 0) {
                    ((GameOverActivity) context).scrollQuestionsToNext();
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        // Code 1 inflates a question row; code 0 inflates the header layout matching the game
        // type.
        if (viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.question_review_item, viewGroup, false);
            return new QuestionViewHolder(view);

        } else if (viewType == 0) {

            View view = null;
            // Game types 99, 4, 5, 7, 8, 9 and 20 share game_over_item, while 2 and 1 have their
            // own header layouts.
            if (gameType == 99 || gameType == 7 || gameType == 5 || gameType == 4 || gameType == 8 || gameType == 9 || gameType == 20) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.game_over_item, viewGroup, false);
            } else if (gameType == 2) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.four_game_over_item, viewGroup, false);
            } else if (gameType == 1) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.millionaire_game_over_item, viewGroup, false);
            }

            return new GameOverViewHolder(view);

        } else {
            // getItemViewType returns only 0 or 1, so this branch is reached only if the type
            // codes fall out of step.
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }

    }

    /**
     * Stores the article the user picked for the row at this adapter position. It converts the
     * position to a list index the same way onBindViewHolder does, then saves the title, id, text
     * and image URL on the item, and notifyItemChanged rebinds the row so the stored selection is
     * rendered.
     */
    public void applyWikiSearchResult(int position, WikipediaSearchResultItem item) {
        int realPosition = gameType == 0 ? 0 : 1;
        QuestionReviewItem reviewItem = reviewItems.get(position - realPosition);
        reviewItem.setWikipediaSelected(item.getArticleTitle());
        reviewItem.setWikipediaID((int) item.getArticleID());
        reviewItem.setWikipediaArticleText(item.getArticleText());
        reviewItem.setWikipediaImageUrl(item.getImageUrl());

        notifyItemChanged(position);
    }

    /**
     * Inner class, so instances are tied to an adapter. It caches the question_review_item views
     * that the bind routines and click handlers update.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {
        /**
         * The adapter position from the last bind, set in onBindViewHolder and read when a
         * SearchWikipedia launch needs its request code.
         */
        int position = 1;
        LinearLayout thumbsLayout;
        ImageButton likeButton;
        ImageButton dislikeButton;
        ImageButton favoriteButton;
        TextView thankYouMessage;
        ImageButton shareButton;
        ImageButton reportButton;
        ImageView bottomDivider;
        ImageButton youtubeButton;
        ImageView userAnswerIcon;
        ImageView youtubeDivider;
        ImageView articleImage;
        Group wikiSelectionGroup;
        ImageButton deleteWikiButton;
        TextView articleTitle;
        TextView articleText;
        ConstraintLayout buttonsLayout;
        ConstraintLayout wikiDataLayout;
        TextView questionText;
        TextView answerText;
        FlowTextView wikiText;
        ImageView wikiTextImage;
        Button readMoreButton;
        Button wikiSearchButton;
        Button addButton;
        RelativeLayout commentsButtonLayout;
        ProgressBar wikiLoadingBar;
        boolean hasBeenBound = false;

        /**
         * Looks up each view once per inflated row, so binds do not repeat the findViewById calls.
         */
        public QuestionViewHolder(View v) {
            super(v);
            thumbsLayout = (LinearLayout) v.findViewById(R.id.thumbsLo);
            likeButton = (ImageButton) v.findViewById(R.id.questionLike);
            dislikeButton = (ImageButton) v.findViewById(R.id.questionDislike);
            favoriteButton = (ImageButton) v.findViewById(R.id.favoriteButton);
            thankYouMessage = (TextView) v.findViewById(R.id.thankYouMessageTv);
            shareButton = (ImageButton) v.findViewById(R.id.shareQuestionButton);
            reportButton = (ImageButton) v.findViewById(R.id.reportQuestionButton);
            bottomDivider = (ImageView) v.findViewById(R.id.bottomDivider2);
            youtubeButton = (ImageButton) v.findViewById(R.id.youtubeButton);
            userAnswerIcon = (ImageView) v.findViewById(R.id.questionUserAnswerIcon);
            youtubeDivider = (ImageView) v.findViewById(R.id.youtubeLoDivider);
            articleImage = (ImageView) v.findViewById(R.id.articleImage);
            wikiSelectionGroup = (Group) v.findViewById(R.id.wikipediaSelectionGroup);
            deleteWikiButton = (ImageButton) v.findViewById(R.id.deleteWikiSelection);
            articleTitle = (TextView) v.findViewById(R.id.articleTitle);
            articleText = (TextView) v.findViewById(R.id.articleText);
            buttonsLayout = (ConstraintLayout) v.findViewById(R.id.buttonsLo);
            wikiDataLayout = (ConstraintLayout) v.findViewById(R.id.wikipediaData);
            questionText = (TextView) v.findViewById(R.id.questionTv);
            answerText = (TextView) v.findViewById(R.id.answerTv);
            wikiText = (FlowTextView) v.findViewById(R.id.wikiText);
            wikiTextImage = (ImageView) v.findViewById(R.id.wikiTextImage);
            readMoreButton = (Button) v.findViewById(R.id.readMoreButton);
            wikiSearchButton = (Button) v.findViewById(R.id.wikiSearchView);
            addButton = (Button) v.findViewById(R.id.addButton);
            commentsButtonLayout = (RelativeLayout) v.findViewById(R.id.CommentsButtonLo);
            wikiLoadingBar = (ProgressBar) v.findViewById(R.id.wikipediaLoadingProgressView);
        }
    }

    /**
     * Holds the views for all three header layouts. A field whose id is absent from the inflated
     * layout is null.
     */
    public class GameOverViewHolder extends RecyclerView.ViewHolder {
        ImageView prizeImage;
        ImageButton backButton;
        ImageView headerBackground;
        TextView timeBonusTitle;
        TextView plusSignText;
        TextView questionOneMark;
        TextView questionTwoMark;
        TextView questionThreeMark;
        TextView questionFourMark;
        ImageView firstDivider;
        ImageView secondDivider;
        ImageView thirdDivider;
        ConstraintLayout contentLayout;
        TextView stageNumberText;
        TextView headerTitle;
        TextView subTitle;
        TextView percentText;
        TextView percentSign;
        TextView questionsAnsweredText;
        TextView nextBadgeScoreText;
        TextView userLevelText;
        TextView stagePointsText;
        TextView timeBonusText;
        RoundCornerProgressBar progressBar;
        CircleProgressView circleView;
        Button tryAgainButton;
        /**
         * False until onBindViewHolder has bound this header once; bindStageGameOver checks it so
         * its listeners are attached only once.
         */
        boolean hasBeenBound = false;

        public GameOverViewHolder(View v) {
            super(v);
            prizeImage = (ImageView) v.findViewById(R.id.prizeImageView);
            backButton = (ImageButton) v.findViewById(R.id.backButton);
            headerBackground = (ImageView) v.findViewById(R.id.questionsHeaderBg);
            timeBonusTitle = (TextView) v.findViewById(R.id.timeBonusTitleTv);
            plusSignText = (TextView) v.findViewById(R.id.plusSignTv);
            questionOneMark = (TextView) v.findViewById(R.id.questionOneMark);
            questionTwoMark = (TextView) v.findViewById(R.id.questionTwoMark);
            questionThreeMark = (TextView) v.findViewById(R.id.questionThreeMark);
            questionFourMark = (TextView) v.findViewById(R.id.questionFourMark);
            firstDivider = (ImageView) v.findViewById(R.id.firstDivider);
            secondDivider = (ImageView) v.findViewById(R.id.secondDivider);
            thirdDivider = (ImageView) v.findViewById(R.id.thirdDivider);
            contentLayout = (ConstraintLayout) v.findViewById(R.id.contentLo);
            stageNumberText = (TextView) v.findViewById(R.id.stageNumber);
            headerTitle = (TextView) v.findViewById(R.id.headerTitle);
            subTitle = (TextView) v.findViewById(R.id.subTitle);
            percentText = (TextView) v.findViewById(R.id.percentTextView);
            percentSign = (TextView) v.findViewById(R.id.percentSign);
            questionsAnsweredText = (TextView) v.findViewById(R.id.questionAnsweredTv);
            nextBadgeScoreText = (TextView) v.findViewById(R.id.next_badge_score_tv);
            userLevelText = (TextView) v.findViewById(R.id.user_level);
            stagePointsText = (TextView) v.findViewById(R.id.stagePointsTv);
            timeBonusText = (TextView) v.findViewById(R.id.timeBonusTv);
            progressBar = (RoundCornerProgressBar) v.findViewById(R.id.progress_bar);
            circleView = (CircleProgressView) v.findViewById(R.id.circleView);
            tryAgainButton = (Button) v.findViewById(R.id.tryAgainButton);
        }
    }

}
