/*
 * Reports a finished challenge's score to the multiplayer API and triggers follow-up refreshes.
 * Results from the intent extras and values from preferences are packed into a ChallengeScoreItem,
 * turned into JSON by Gson and passed through Utils.encrypt, and that string is sent as "hash". It
 * is sent with a "check" flag taken from BadgeManager's group-4 progress for the stored user
 * score. A successful true reply starts GetUserBadges and broadcasts "new_badge". Any HTTP reply,
 * successful or not, may also start GetUserRanking when the last rank update is more than 200
 * seconds old.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import app.game.BadgeManager;
import app.game.PreferenceHelper;

import java.util.Calendar;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.model.ChallengeScoreItem;
import qualatix.com.quiz360.utils.Utils;

public class UpdateChallengeScoreService extends IntentService {
    PreferenceHelper prefs;

    public UpdateChallengeScoreService() {
        super("UpdateChallengeScoreService");
    }

    /**
     * Any exception from BadgeManager is recorded to Crashlytics and turned into false, so the
     * score is still sent.
     */
    private boolean checkScoreProgress() {
        try {
            BadgeManager badgeManager = new BadgeManager(this);

            return badgeManager.checkGroup4Progress(prefs.getInt("user_score"));

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * Missing extras fall back to 0, except gameType, which falls back to -1; the level time limit
     * and the general score come from preferences, not from the intent.
     */
    private String buildScoreJson(Intent intent) {

        ChallengeScoreItem challengeScoreItem = new ChallengeScoreItem();
        challengeScoreItem.setCorrectAnswers(intent.getIntExtra("correctAnswers", 0));
        challengeScoreItem.setLevel(intent.getIntExtra("level", 0));
        challengeScoreItem.setNumberOfQuestions(intent.getIntExtra("numberOfQuestions", 0));
        challengeScoreItem.setStage(intent.getIntExtra("stage", 0));
        challengeScoreItem.setTimeLeft(intent.getLongExtra("timeLeft", 0));
        challengeScoreItem.setTotalPoints(intent.getIntExtra("points", 0));
        challengeScoreItem.setLevelTimeLimit(prefs.getInt("time_limit"));
        challengeScoreItem.setGeneralScore(prefs.getInt("user_score"));
        challengeScoreItem.setChallengeID(intent.getIntExtra("challengeID", 0));
        challengeScoreItem.setGameType(intent.getIntExtra("gameType", -1));
        Gson jsonConverter = new Gson();
        // Returns the encrypted text, not plain JSON, so the caller's "json" variable holds
        // ciphertext.
        return Utils.encrypt(jsonConverter.toJson(challengeScoreItem));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceHelper(this);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String json = buildScoreJson(intent);

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://multiplayer-host.example/api/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();


            final String token = prefs.getString("app_token");
            JsonObject body = new JsonObject();
            body.addProperty("hash", json);
            // Worked out synchronously, before the request is queued, from the "user_score"
            // preference as it stands now.
            body.addProperty("check", checkScoreProgress());

            Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);
            apiService.sendResult(token, body).enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    // Read once at the start; the ranking check below compares the current time
                    // against this value.
                    long lastCheckRankTime = prefs.getLong("user_rank_update_time");
                    if (response.isSuccessful()) {
                        if (response.body() != null) {
                            try {
                                // Only a non-null true body starts the badge refresh and the
                                // "new_badge" broadcast; false or null skips both.
                                if (response.body()) {
                                    Intent intent1 = new Intent(UpdateChallengeScoreService.this, GetUserBadges.class);
                                    UpdateChallengeScoreService.this.startService(intent1);
                                    sendBroadcast(new Intent("new_badge"));
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);

                            }
                        }
                    }

                    // Reached for every HTTP reply, including non-2xx replies and false bodies, so
                    // a ranking refresh does not depend on the score being accepted.
                    try {
                        long timeNow = Calendar.getInstance().getTimeInMillis();
                        long differenceInSeconds = (timeNow - lastCheckRankTime) / 1000;
                        // Worked example: 200,999 ms since the last update gives 200 seconds after
                        // integer division, which is not greater than 200, so nothing starts; at
                        // 201,000 ms GetUserRanking is started.
                        if (differenceInSeconds > 200) {
                            Intent intent1 = new Intent(UpdateChallengeScoreService.this, GetUserRanking.class);
                            UpdateChallengeScoreService.this.startService(intent1);
                        }

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                // A call with no HTTP reply starts no badge refresh and no ranking refresh.
                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {

                }
            });
        }


    }
}
