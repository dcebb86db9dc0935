/*
 * Sends a user's question upvotes and downvotes to the server, and starts a badge refresh when the
 * reply reports a new badge. onHandleIntent takes two comma-separated id strings from the intent
 * and passes them to uploadVotes. uploadVotes counts the votes, updates the local badge progress
 * through BadgeManager, and sends the request asynchronously. A reply whose payload is true starts
 * GetUserBadges and broadcasts "new_badge".
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import app.game.BadgeManager;
import app.game.PreferenceHelper;

import com.google.gson.JsonObject;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.model.ApiUpdateQuestionsReviewRequest;
import qualatix.com.quiz360.utils.Utils;

public class UpdateQuestionsReviewService extends IntentService {
    PreferenceHelper prefs;

    public UpdateQuestionsReviewService() {
        super("UpdateQuestionsReviewService");
    }

    /**
     * The vote count is the number of comma-separated ids. "3,7" and "" give 2 + 0 = 2, and that
     * count is both added as score and passed to the progress check.
     */
    private void uploadVotes(String upvotes, String downvotes) {
        ApiUpdateQuestionsReviewRequest apiUpdateQuestionsReviewRequest = new ApiUpdateQuestionsReviewRequest();
        apiUpdateQuestionsReviewRequest.setDownvote( downvotes );
        apiUpdateQuestionsReviewRequest.setUpvote( upvotes );
        apiUpdateQuestionsReviewRequest.setToken( prefs.getString("app_token") );
        BadgeManager badgeManager = null;
        try {
            badgeManager = new BadgeManager(this);
            int votes = (upvotes.isEmpty() ? 0 : upvotes.split(",").length) + (downvotes.isEmpty() ? 0 : downvotes.split(",").length);
            badgeManager.addGroup7Score(votes);
            // The check flag sent with the request is the local progress result. Any exception
            // here, including one from a null vote string, sends false instead, and the request is
            // still made.
            apiUpdateQuestionsReviewRequest.setCheck(badgeManager.checkGroup7Progress(votes));
        } catch (Exception e) {
            apiUpdateQuestionsReviewRequest.setCheck(false);
        }

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://trivia-api.example/service1.svc/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);

        Call<JsonObject> response = service.updateReviewQuestions(apiUpdateQuestionsReviewRequest);

        response.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // "payload" is read as a boolean; if it is missing, or the body cannot be parsed,
                // the JSONException goes to Crashlytics and no badge refresh happens.
                if ( response != null && response.body() != null ) {
                    String jsonObj = Utils.getFirstJsonObject(response.body().toString());

                    try {
                        JSONObject jsonResponse = new JSONObject(jsonObj);
                        String statusMessage = jsonResponse.getString("statusMessage");
                        boolean new_badge_found = jsonResponse.getBoolean("payload");
                        // A true payload first starts GetUserBadges and then broadcasts
                        // "new_badge" for any listener.
                        if ( new_badge_found ) {
                            Intent intent = new Intent(UpdateQuestionsReviewService.this, GetUserBadges.class);
                            startService(intent);
                            UpdateQuestionsReviewService.this.sendBroadcast(new Intent("new_badge"));
                        }
                    } catch ( JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceHelper( this );
    }

    /**
     * Each extra is expected to be a comma-separated list of question ids, and either may be
     * empty.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            String upvotes = intent.getStringExtra( "upvotes" );
            String downvotes = intent.getStringExtra( "downvotes" );
            uploadVotes(  upvotes, downvotes );
        }
    }
}
