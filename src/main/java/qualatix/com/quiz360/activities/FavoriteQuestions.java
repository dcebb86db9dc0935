/*
 * A screen that lists the user's favorite questions and lets them read and post comments on one
 * question in a bottom sheet. onCreate binds the views and the preferences and reads a stored id
 * string; LoadFavoritesTask loads those questions on a background thread and binds them to the
 * questions list. loadComments opens the sheet and fetches comments into the shared comments list
 * and commentsAdapter, which buildComment and revertComment later change. Posting a comment is
 * optimistic: it shows up right away and is taken back if the request fails. Because loadComments
 * and sendComment use prefs and the views, they depend on onCreate having run.
 */
package qualatix.com.quiz360.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import app.game.PreferenceHelper;
import app.quiz.adapters.CommentAdapter;
import app.quiz.adapters.ReviewAdapter;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.Comment;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.model.QuestionReviewItem;
import qualatix.com.quiz360.model.WikipediaSearchResultItem;
import qualatix.com.quiz360.utils.Utils;

public class FavoriteQuestions extends AppCompatActivity {

  RecyclerView questionsRecycler;
  PreferenceHelper prefs;
  ReviewAdapter questionsAdapter;
  EditText commentEditText;
  /**
   * The question whose comments are shown; loadComments sets it, and sendComment reads it to work
   * out the entity id.
   */
  QuestionReviewItem reviewItem;
  /**
   * The list behind commentsAdapter. Each comments load replaces it, buildComment appends to it
   * and revertComment removes from it.
   */
  List < Comment > comments;
  TextView commentsCount, writeCommentExplain;
  ConstraintLayout bottomSheetContent;
  BottomSheetBehavior bottomSheet;
  FrameLayout closeBottomSheetButton;
  ProgressBar loadingProgress;
  CommentAdapter commentsAdapter;
  RecyclerView.LayoutManager commentsLayoutManager;
  RecyclerView commentsRecycler;
  /**
   * Stays -1 until loadComments runs; it is sent as questionID with each posted comment.
   */
  int questionId = - 1;

  private void clearCommentInput() {
    // Clearing the text fires afterTextChanged with an empty value, which also removes the send
    // icon.
    commentEditText.setText("");
    commentEditText.clearFocus();
  }

  private void hideKeyboard() {
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  /**
   * The view parameter is there only so this can be used as a click-listener method reference; the
   * hidden state it sets is what onBackPressed checks.
   */
  private void closeBottomSheet(View view) {
    if(bottomSheet != null)
      bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
  }

  // Treats a tap on the trailing send icon of the comment field as "send"
  private boolean handleSendTouch(View view, MotionEvent event) {
    // Index 2 is the right compound drawable; it is only read once the text is non-empty, the same
    // condition under which afterTextChanged installs the icon. The last 1.2 icon widths from the
    // right edge count as the button, so with getRight 1000 and a 50 px icon, any raw x of 940 or
    // more sends.
    if (commentEditText.length() > 0 && event.getAction() == MotionEvent.ACTION_UP) {
      if (event.getRawX() >= (commentEditText.getRight() - (commentEditText.getCompoundDrawables()[2].getBounds().width() * 1.2))) {
        Log.e("quiz360","send message clicked!");
        if(!TextUtils.isEmpty(commentEditText.getText())) {
          this.sendComment();
          return true;
        }
      }
    }
    // Returning false lets the EditText handle the touch as usual, for example to place the
    // cursor.
    return false;
  }

  private void sendComment() {
    // buildComment has to run before clearCommentInput because it reads the text from the field;
    // scrollToLastComment then targets the entry buildComment just appended.
    Comment comment = this.buildComment();


    this.hideKeyboard();
    this.clearCommentInput();
    this.scrollToLastComment();

    String token = prefs.getString("app_token");


    OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();

    // A new Retrofit client is built for each call; loadComments builds its own the same way.
    Retrofit mAdapter = new Retrofit.Builder()
            .baseUrl("https://api.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(okBuilder.build())
            .build();

    Quiz360ServiceInterface quizApiService = mAdapter.create(Quiz360ServiceInterface.class);

    JsonObject responseBody = new JsonObject();
    responseBody.addProperty("commentText", comment.getCommentText());
    responseBody.addProperty("questionID", questionId);
    responseBody.addProperty("lang", prefs.getString("lang"));
    // The entity id depends on both the language and whether the reviewed question is a challenge
    // question.
    responseBody.addProperty("entID", Utils.getLanguageId(prefs.getString("lang"), this.reviewItem.getQuestionData().isChallengeQuestion()));


    // The comment was already added to the list locally. If the post fails it is taken out of the
    // list and its text is put back into the input.
    Call < Void > call = quizApiService.sendComment(token, responseBody);
    call.enqueue(new Callback < Void > () {
      @Override
      public void onResponse(Call < Void > call, Response < Void > response) {
        if (!response.isSuccessful())
          revertComment(comment);
      }

      @Override
      public void onFailure(Call < Void > call, Throwable t) {
        revertComment(comment);
      }
    });
  }

  private void revertComment(Comment comment) {
    // The adapter is refreshed only if the comment was actually in the list and removed (by
    // equals). The text, already trimmed, goes back into the field either way so the user can
    // resend it.
    if (comments != null && comments.remove(comment) && commentsAdapter != null)
      commentsAdapter.notifyDataSetChanged();
    commentEditText.setText(comment.getCommentText());
  }

  /**
   * The second argument is a color resource id, resolved here to the snackbar background.
   */
  private void showSnackbar(String noFavoritesAdded, int bg_blue) {
    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), noFavoritesAdded,
            Snackbar.LENGTH_LONG);

    snackbar.getView().setBackgroundColor(getResources().getColor(bg_blue));
    snackbar.show();

  }

  /**
   * Called from attachBaseContext, before onCreate, so it reads the language through its own
   * PreferenceHelper because the prefs field isn't set yet. It also changes the JVM default
   * locale, which affects later formatting such as the comment date.
   */
  private Context applyLocale(Context context) {
    PreferenceHelper prefs = new PreferenceHelper(context);
    String lang = prefs.getString("lang");

    Locale locale = new Locale(lang);
    Locale.setDefault(locale);

    // Above N, meaning N_MR1 and newer, a new configuration context is created; older versions
    // update the existing resources in place.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
      return createLocaleContext(context, locale);
    } else {
      return updateLegacyLocale(context, locale);
    }
  }

  /**
   * When the field is empty, the returned Comment holds only that empty text and neither the list
   * nor the adapter is touched. Otherwise the comment is filled in and appended, a null or empty
   * list is replaced by a new one, and the adapter and layout manager are created on first use or
   * simply notified after that.
   */
  private Comment buildComment() {
    Comment comment = new Comment();
    comment.setCommentText(commentEditText.getText().toString());

    if (!TextUtils.isEmpty(comment.getCommentText())) {
      comment.setCommentText(comment.getCommentText().trim());
      comment.setUserName(prefs.getString("user_name"));
      // Abbreviated month name, two-digit day and four-digit year, in the default locale
      // applyLocale set.
      comment.setCommentDate(new SimpleDateFormat("MMM dd, yyyy").format(Calendar.getInstance()
              .getTime()));

      if (this.comments != null && this.comments.size() > 0)
        this.comments.add(comment);
      else {
        this.comments = new ArrayList < > ();
        this.comments.add(comment);
      }

      if (this.commentsAdapter == null) {
        this.commentsAdapter = new CommentAdapter(this,
                this.reviewItem, this.comments);

        commentsLayoutManager = new LinearLayoutManager(this);
        commentsRecycler.setLayoutManager(commentsLayoutManager);
        commentsRecycler.setAdapter(commentsAdapter);
      } else
        this.commentsAdapter.notifyDataSetChanged();
    }

    return comment;
  }

  @TargetApi(Build.VERSION_CODES.N_MR1)
  private Context createLocaleContext(Context context, Locale locale) {
    // The current configuration is copied, so the base context's resources stay unchanged.
    Configuration configuration = new Configuration(context.getResources().getConfiguration());

    configuration.setLocale(locale);

    return context.createConfigurationContext(configuration);
  }

  @SuppressWarnings("deprecation")
  private Context updateLegacyLocale(Context context, Locale locale) {
    Resources res = context.getResources();

    // This changes the shared configuration object directly and returns the same context.
    Configuration configuration = res.getConfiguration();
    configuration.locale = locale;

    res.updateConfiguration(configuration, res.getDisplayMetrics());

    return context;
  }

  /**
   * The sheet opens before the request goes out, and the progress bar is hidden in both callbacks.
   * Unlike sendComment, the entity id here is always computed with the challenge flag false.
   */
  public void loadComments(QuestionReviewItem questionReviewItem) {
    questionId = questionReviewItem.questionData.getId();
    reviewItem = questionReviewItem;

    bottomSheetContent.setVisibility(View.VISIBLE);
    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

    String token = prefs.getString("app_token");

    OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
    Retrofit mAdapter = new Retrofit.Builder()
            .baseUrl("https://api.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(okBuilder.build())
            .build();

    Quiz360ServiceInterface quizApiService = mAdapter.create(Quiz360ServiceInterface.class);

    Call < List < Comment >> call = quizApiService.getComments(token,
            prefs.getString("lang"),
            questionReviewItem.questionData.getId(),
            Utils.getLanguageId(prefs.getString("lang"), false));

    call.enqueue(new Callback < List < Comment >> () {
      @Override
      public void onResponse(Call < List < Comment >> call,
                             Response < List < Comment >> response) {
        // A body that doesn't parse or is absent, as on an error response, comes back null and
        // takes the empty branch.
        comments = response.body();


        if (comments != null && comments.size() > 0) {
          commentsCount.setText("" + comments.size());

          commentsAdapter = new CommentAdapter(FavoriteQuestions.this,
                  questionReviewItem,
                  comments);
          commentsLayoutManager = new LinearLayoutManager(FavoriteQuestions.this);

          commentsRecycler.setLayoutManager(commentsLayoutManager);
          commentsRecycler.setAdapter(commentsAdapter);

          writeCommentExplain.setText(R.string.share_something_interesting);
        } else {
          // Clearing the adapter makes buildComment create a new one bound to the new list when
          // the first comment is posted.
          commentsAdapter = null;
          commentsRecycler.setAdapter(null);
          writeCommentExplain.setText(R.string.be_the_first_to_comment);
        }

        if (loadingProgress != null)
          loadingProgress.setVisibility(View.GONE);
      }

      @Override
      public void onFailure(Call < List < Comment >> call, Throwable t) {
        if (loadingProgress != null)
          loadingProgress.setVisibility(View.GONE);
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A missing articleId is stored as -1; requestCode is passed to applyWikiSearchResult
    // unchanged.
    if (resultCode == Activity.RESULT_OK && data != null) {
      WikipediaSearchResultItem searchResult = new WikipediaSearchResultItem();
      searchResult.setArticleText(data.getStringExtra("articleText"));
      searchResult.setArticleTitle(data.getStringExtra("articleTitle"));
      searchResult.setArticleID(data.getLongExtra("articleId", -1));
      searchResult.setImageUrl(data.getStringExtra("imageUrl"));

      if (questionsAdapter != null)
        questionsAdapter.applyWikiSearchResult(requestCode, searchResult);
    }
  }

  @Override
  public void onBackPressed() {
    // A first back press closes a sheet in any state other than hidden. Only from hidden does it
    // return to MainSlidingTabs, and the parent's default back handling is never called.
    int mState = bottomSheet.getState();
    switch (mState) {
      case BottomSheetBehavior.STATE_HIDDEN:
        Intent collection = new Intent(FavoriteQuestions.this, MainSlidingTabs.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainSlidingTabs instance and drops the
        // activities above it instead of stacking a new one.
        collection.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        collection.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(collection);
        finish();
        overridePendingTransition(R.anim.activity_slide_in_from_right,
                R.anim.activity_slide_out_to_left);
        break;
      default:
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_favorite_questions);

    ActionBar actionBar = getSupportActionBar();

    actionBar.setTitle("");
    actionBar.setElevation(0);

    FavoriteQuestions.this.getSupportActionBar()
      .setDisplayShowCustomEnabled(true);

    FavoriteQuestions.this.getSupportActionBar()
      .setCustomView(R.layout.custom_action_bar_no_drawer);

    ColorDrawable colorDrawable = new ColorDrawable(
      FavoriteQuestions.this.getResources()
        .getColor(R.color.bg_blue));

    FavoriteQuestions.this.getSupportActionBar()
      .setBackgroundDrawable(colorDrawable);

    actionBar.setElevation(0);

    final Window window = FavoriteQuestions.this.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(getResources().getColor(R.color.bg_blue));


    prefs = new PreferenceHelper(FavoriteQuestions.this);
    // The favorite ids are stored under this key as a single string; an empty string means there
    // is nothing to load, and a snackbar says so.
    String currentFavorites = prefs.getString("favotire_questions");

    if (!currentFavorites.isEmpty()) {
      LoadFavoritesTask loadFavoritesTask = new LoadFavoritesTask(FavoriteQuestions.this,
              currentFavorites);
      loadFavoritesTask.execute();
    } else {
      this.showSnackbar(getString(R.string.no_favorites_added), R.color.bg_blue);
    }

    //region Setup Comments section
    bottomSheetContent = (ConstraintLayout) findViewById(R.id.bottomSheetContent);
    // The sheet starts hidden, and loadComments is the only thing here that expands it.
    bottomSheet = BottomSheetBehavior.from(bottomSheetContent);
    bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

    commentsCount = (TextView) findViewById(R.id.commentsCountTv);
    writeCommentExplain = (TextView) findViewById(R.id.writeCommentExplainTextView);
    loadingProgress = (ProgressBar) findViewById(R.id.loadingCommentsProgress);

    closeBottomSheetButton = (FrameLayout) findViewById(R.id.closeBottomSheetButton);
    closeBottomSheetButton.setOnClickListener(this::closeBottomSheet);

    commentsRecycler = (RecyclerView) findViewById(R.id.commentsRecyclerView);
    commentEditText = (EditText) findViewById(R.id.commentEditText);
    // Shows the send icon only while there is text; handleSendTouch hit-tests that icon.
    commentEditText.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable editable) {
        if (editable.length() > 0) {
          commentEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                  R.drawable.comment_send,
                  0);
        } else {
          commentEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {

      }
    });

    // The field starts empty, so it starts without the icon.
    commentEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

    commentEditText.setOnTouchListener(this::handleSendTouch);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // visibleActivity is cleared on pause and set to this class's simple name on resume. It therefore
    // holds "FavoriteQuestions" only while this screen is in the foreground.
    ApplicationData.visibleActivity = "";
    IronSource.onPause(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Set again on each resume so that it matches the screen in the foreground.
    ApplicationData.visibleActivity = getClass().getSimpleName();

    IronSource.onResume(this);
  }


  private void scrollToLastComment() {
    // Scrolls to the last index, size minus one, which is the comment just appended.
    this.commentsRecycler.smoothScrollToPosition(this.comments.size() - 1);
  }

  @Override
  protected void attachBaseContext(Context base) {
    // The locale is applied to the base context first, and the ViewPump wrapper goes around the
    // localized context.
    super.attachBaseContext(ViewPumpContextWrapper.wrap(applyLocale(base)));
  }

  /**
   * Loads the questions on a background thread and binds the adapter in onPostExecute on the UI
   * thread. The context it holds is the activity passed in by onCreate.
   */
  private class LoadFavoritesTask extends AsyncTask < Void, Void, List < QuestionData >> {

    String favoriteIds;
    Context context;

    public LoadFavoritesTask(Context context, String ids) {
      this.context = context;
      this.favoriteIds = ids;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected List < QuestionData > doInBackground(Void...params) {

      // Both callbacks are empty; the result comes only from the return value of
      // loadQuestionsByIds.
      QuestionsManager questionsManager = new QuestionsManager() {
        @Override
        public void onDatabaseError() {

        }

        @Override
        public void onLoadFinished() {
        }
      };

      return questionsManager.loadQuestionsByIds(context, favoriteIds);
    }

    @Override
    protected void onPostExecute(List < QuestionData > result) {
      super.onPostExecute(result);

      // If ReviewAdapter construction throws, the exception is recorded in Crashlytics and
      // questionsAdapter keeps its old value, null on the first load, so the list is left unbound.
      try {
        questionsAdapter = new ReviewAdapter(FavoriteQuestions.this,
                null, result, 0, null);
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance()
                .recordException(e);
      }

      if (questionsAdapter != null) {
        questionsRecycler = (RecyclerView) findViewById(R.id.questions_list);
        questionsRecycler.setAdapter(questionsAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(FavoriteQuestions.this);
        questionsRecycler.setLayoutManager(layoutManager);
      }
    }
  }
}
