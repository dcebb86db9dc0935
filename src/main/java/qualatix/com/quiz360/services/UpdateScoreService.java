/*
 * Reports a finished stage to the server and reacts to the reply. buildScoreRequest merges the
 * intent extras with the stored time limit and user score, serialises them with Gson, passes the
 * JSON through Utils.encrypt, and adds the token and a badge check flag. onHandleIntent sends this
 * request asynchronously. A true payload starts GetUserBadges and broadcasts new_badge.
 * GetUserRanking is also started when the stored ranking time is more than 200 seconds old.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import app.game.BadgeManager;
import app.game.PreferenceHelper;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.model.ApiUpdateScore;
import qualatix.com.quiz360.model.UpdateScoreItem;
import qualatix.com.quiz360.utils.Utils;

public class UpdateScoreService extends IntentService {

    PreferenceHelper preferences;

    public UpdateScoreService() {
        super("UpdateScoreService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new PreferenceHelper(this);
    }

    /**
     * Missing extras default to 0. An intent carrying only correctAnswers 7 therefore sends level,
     * numberOfQuestions, stage, points and timeLeft as 0.
     */
    private ApiUpdateScore buildScoreRequest(Intent intent) {
        ApiUpdateScore requestModel = new ApiUpdateScore();

        UpdateScoreItem scoreItem = new UpdateScoreItem();

        int correctAnswers = intent.getIntExtra("correctAnswers", 0);
        int stageLevel = intent.getIntExtra("level", 0);
        int numberOfQuestions = intent.getIntExtra("numberOfQuestions", 0);
        int stage = intent.getIntExtra("stage", 0);
        long timeLeftMS = intent.getLongExtra("timeLeft", 0);
        int totalPoints = intent.getIntExtra("points", 0);
        int timeLimit = preferences.getInt("time_limit");
        int generalScore = preferences.getInt("user_score");

        scoreItem.setCorrectAnswers(correctAnswers);
        scoreItem.setLevel(stageLevel);
        scoreItem.setNumberOfQuestions(numberOfQuestions);
        scoreItem.setStage(stage);
        scoreItem.setTimeLeft(timeLeftMS);
        scoreItem.setTotalPoints(totalPoints);
        scoreItem.setLevelTimeLimit(timeLimit);
        scoreItem.setGeneralScore(generalScore);

        Gson gson = new Gson();
        String scoreJson = gson.toJson(scoreItem);
        // Only this encrypted JSON string goes into the request, not the score item object itself.
        scoreJson = Utils.encrypt(scoreJson);

        requestModel.setToken(preferences.getString("app_token"));

        requestModel.setUpdateScoreItem(scoreJson);

        // A failure while checking badge progress still yields a request, with check set to false.
        try {
            BadgeManager manager = new BadgeManager(this);
            requestModel.setCheck(manager.checkGroup4Progress(preferences.getInt("user_score")));
        }
        catch (Exception ex) {
            requestModel.setCheck(false);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return requestModel;

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends nothing.
        if (intent != null) {

            ApiUpdateScore requestModel = buildScoreRequest(intent);

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.example/service1.svc/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();

            Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);

            Call<JsonObject> updateScoreCall =
                    service.updateScoreSync(requestModel);


            updateScoreCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    boolean isBadgeUrlAdded = false;
                    // Read before parsing the reply. This service only reads user_rank_update_time
                    // and never writes it.
                    long previousUpdateInterval = preferences.getLong("user_rank_update_time");
                    if (response != null && response.body() != null) {
                        try {
                            String body = response.body().toString();
                            body = Utils.getFirstJsonObject(body);

                            JSONObject jsonBody = new JSONObject(body);
                            // If payload is missing or not a boolean, the exception is swallowed
                            // below and no badge refresh happens.
                            isBadgeUrlAdded = jsonBody.getBoolean("payload");
                            if(isBadgeUrlAdded) {
                                Intent intent = new Intent(UpdateScoreService.this, GetUserBadges.class);
                                startService(intent);

                                // Implicit broadcast with action new_badge, delivered to any
                                // receiver registered for that action.
                                Intent nbadgeIntent = new Intent("new_badge");
                                sendBroadcast(nbadgeIntent);
                            }

                        }
                        catch (Exception ex) {

                        }
                    }

                    // Runs whether or not the body parsed, but not on a network failure. diff is
                    // in seconds: with the last update at 1,000,000 ms and now at 1,250,000 ms,
                    // diff is 250, which is above 200, so rankings are requested.
                    try {
                        long currentMilliseconds = java.util.Calendar.getInstance().getTimeInMillis();
                        long diff = (currentMilliseconds - previousUpdateInterval) / 1000;
                        if(diff > 200) {
                            Intent rankingIntent = new Intent(UpdateScoreService.this, GetUserRanking.class);
                            startService(rankingIntent);
                        }

                    }
                    catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                }
            });

        }

    }
}
