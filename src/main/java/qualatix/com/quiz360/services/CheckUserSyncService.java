/*
 * Pulls the player's score and multiplayer wins from the server when local state may be stale.
 * onHandleIntent runs only when the stored user_score exceeds 100, and then only if no sync time
 * is stored or more than 15 whole minutes have passed since it. It sends buildScoreRequest's
 * encrypted snapshot to checkUserSync asynchronously. On a success reply with sync true, the
 * callback raises local score and wins only where the server's values are higher, refreshes the
 * level after a score change, and stamps user_sync_time.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import app.game.PreferenceHelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.model.ApiUpdateScore;
import qualatix.com.quiz360.model.CheckSyncItem;
import qualatix.com.quiz360.utils.Utils;

public class CheckUserSyncService extends IntentService {

    /**
     * Created in onCreate; both the handler and the later callback read and write it.
     */
    PreferenceHelper preferences;

    public CheckUserSyncService() {
        super("CheckUserSyncService");
    }

    /**
     * Sends fixed values with the stored level, stage, score and wins: 0 correct answers, 20
     * questions, 75 time limit, 0 time left and 0 points. The item is serialized by Gson.toJson, then
     * passed through Utils.encrypt.
     */
    private ApiUpdateScore buildScoreRequest(Intent intent) {
        ApiUpdateScore request = new ApiUpdateScore();

        CheckSyncItem item = new CheckSyncItem();
        item.setCorrectAnswers(0);
        item.setLevel(preferences.getInt("user_level"));
        item.setNumberOfQuestions(20);
        item.setStage(preferences.getInt("user_stage"));
        item.setTimeLeft(0);
        item.setTotalPoints(0);
        item.setLevelTimeLimit(75);
        item.setGeneralScore(preferences.getInt("user_score"));
        item.setMpWins(preferences.getInt("mp_wins"));

        Gson converter = new Gson();
        String json = converter.toJson(item);
        String encodedItem = Utils.encrypt(json);

        request.setToken(preferences.getString("app_token"));
        request.setUpdateScoreItem(encodedItem);

        return request;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                // A score of 100 or less skips the whole check, including the timing test.
                int score = preferences.getInt("user_score");

                if (score > 100) {
                    long lastSyncMilliseconds = preferences.getLong("user_sync_time");

                    long diff = 0;

                    // A stored time of 0 means never synced; diff then stays 0, and the condition
                    // below sends on that ground alone.
                    if (lastSyncMilliseconds != 0) {
                        Calendar currentMilliseconds = Calendar.getInstance();
                        diff = currentMilliseconds.getTimeInMillis() - lastSyncMilliseconds;
                        // Integer division floors to whole minutes. For example, 20 minutes is
                        // 1,200,000 ms, then 1200 s, then 20 min, which passes; 15 min 59 s is 959
                        // s, floored to 15, which does not.
                        diff = (diff / 1000) / 60;
                    }

                    // never synced, or more than 15 minutes
                    if (lastSyncMilliseconds == 0 || diff > 15) {
                        // The request is built only after both gates pass, so preferences are read
                        // at send time.
                        ApiUpdateScore request = buildScoreRequest(intent);
                        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

                        OkHttpClient.Builder builder = new OkHttpClient.Builder();
                        Retrofit retrofit = new Retrofit.Builder()
                                .baseUrl("https://api-server.example/service1.svc/")
                                .addConverterFactory(GsonConverterFactory.create())
                                .client(builder.build())
                                .build();
                        Quiz360ServiceInterface api = retrofit.create(Quiz360ServiceInterface.class);

                        // The call is enqueued, so onHandleIntent returns before any reply, and
                        // the surrounding try/catch does not see errors raised inside the
                        // callback.
                        api.checkUserSync(request).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (response != null && response.body() != null) {
                                    String string = Utils.getFirstJsonObject(response.body().toString());
                                    try {
                                        JSONObject jsonObj = new JSONObject(string);
                                        String statusMessage = jsonObj.getString("statusMessage");

                                        if (statusMessage.equals("success")) {
                                            JSONObject jsonPayload = jsonObj.getJSONObject("payload");
                                            // This score is the server's value and shadows the
                                            // outer local; the comparisons below read the current
                                            // preference instead.
                                            int score = jsonPayload.getInt("score");
                                            int wins = jsonPayload.getInt("mpWins");
                                            boolean sync = jsonPayload.getBoolean("sync");

                                            // If sync is false or the status is not success,
                                            // user_sync_time is left unchanged, so the next
                                            // qualifying call sends again.
                                            if(sync) {
                                                // Values only move up: a lower server score or win
                                                // count never overwrites the local one.
                                                if(score > preferences.getInt("user_score")) {
                                                    preferences.putInt("user_score", score);
                                                    // updateUserLevel is called only after the new score
                                                    // is stored, and only when the score changed.
                                                    Utils.updateUserLevel(preferences, CheckUserSyncService.this);
                                                }

                                                if(wins > preferences.getInt("mp_wins")) {
                                                    preferences.putInt("mp_wins", wins);
                                                }

                                                //update sync date time
                                                preferences.putLong("user_sync_time", Calendar.getInstance().getTimeInMillis());
                                            }
                                        }
                                    } catch (JSONException ex) {
                                        // A malformed reply is reported to Crashlytics, and local
                                        // values and the sync time stay as they were.
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {

                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
}
