/*
 * Sends the result of a multiplayer round to the game server from a background IntentService.
 * onHandleIntent builds a RoundData from the intent extras, stored preferences and the shared
 * ApplicationData game state, serialises it with Gson, encrypts it into a single "data" field and
 * posts it asynchronously, to one endpoint for a new random game and to another for an existing
 * game. The callbacks record a per-game server status through ApplicationData and clear the
 * challengesLoaded flag, and most paths broadcast "game_update_completed". Non-success outcomes
 * are appended to a JSON list of failed requests kept in preferences. onCreate must run first
 * because it creates the Gson and preference helpers used everywhere else.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import app.game.GameRoundFinder;
import app.game.PreferenceHelper;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.FailedRequest;
import qualatix.com.quiz360.model.GameRoundData;
import qualatix.com.quiz360.model.NewGameIds;
import qualatix.com.quiz360.model.Opponent;
import qualatix.com.quiz360.model.RoundData;
import qualatix.com.quiz360.utils.Utils;

public class UpdateMpRoundResultService extends IntentService {

    public UpdateMpRoundResultService() {
        super(UpdateMpRoundResultService.class.getSimpleName());
    }

    int counter = 0;
    Gson gson;
    PreferenceHelper prefs;

    /**
     * Appends one failed call to the list stored as JSON under "mp_failed_requests". It reads the
     * whole list, adds a new FailedRequest holding the same encrypted body that was sent, and
     * writes the whole list back under that key. The entry starts with a retry count of 0, the
     * current time and a fresh id from ApplicationData.nextRequestId.
     */
    private void saveFailedRequest(JsonObject newRequestBody, boolean newGame, int failCode, String updateToken) {

        String failedRequestListString = prefs.getString("mp_failed_requests");
        ArrayList<FailedRequest> failedRequestArrayList = null;
        // A null or empty stored string means no list has been saved yet, so parsing is skipped.
        if (failedRequestListString != null && !failedRequestListString.isEmpty()) {

            Type type = new TypeToken<ArrayList<FailedRequest>>() {
            }.getType();
            Gson gson = new Gson();

            failedRequestArrayList = (ArrayList<FailedRequest>) gson.fromJson(failedRequestListString, type);
        }

        // Covers both the skipped parse and a stored value that Gson reads as null, so the add
        // below always has a list.
        if (failedRequestArrayList == null) {
            failedRequestArrayList = new ArrayList<FailedRequest>();
        }

        FailedRequest failedRequest = new FailedRequest();
        failedRequest.setFailCode(failCode);
        failedRequest.setRequestBody(newRequestBody);
        failedRequest.setRetryCount(0);
        failedRequest.setUpdateToken(updateToken);


        failedRequest.setFirstFailedRequestDate(Calendar.getInstance().getTimeInMillis());
        failedRequest.setRequestID(ApplicationData.nextRequestId(this));
        // True is passed only from the updateRoundDataNewGame callbacks and false only from the
        // updateRoundData callbacks, so the type string records which of the two calls failed.
        if (newGame) {
            failedRequest.setRequestType("new_game");
        } else {
            failedRequest.setRequestType("update_game");
        }


        failedRequestArrayList.add(failedRequest);

        // The serialised list replaces the previous value, so earlier entries survive only because
        // they were read back in first.
        prefs.putString("mp_failed_requests", gson.toJson(failedRequestArrayList));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        gson = new Gson();
        prefs = new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        // Missing extras fall back to these defaults; for example, a missing "opId" sends -1 as
        // the opponent id.
        int gameType = intent.getIntExtra("gameType", 0);
        int opID = intent.getIntExtra("opId", -1);
        boolean isNewRandomGame = intent.getBooleanExtra("isNewRandomGame", false);

        String userImageUrl = ApplicationData.baseUrl;

        int score = intent.getIntExtra("score", 0);
        boolean isNewRound = intent.getBooleanExtra("isNewRound", false);
        int round = intent.getIntExtra("round", 0);
        // tempId defaults to -10 when absent and is the key every status update below uses, except
        // after a successful new-game reply.
        int tempId = intent.getIntExtra("tempID", -10);


        RoundData roundData = new RoundData();

        roundData.setUserName(prefs.getString("user_name"));
        roundData.setGameID(tempId);
        roundData.setOpID(opID);
        roundData.setNew(isNewRandomGame);
        roundData.setNewMatch(isNewRandomGame);
        roundData.setScore(score);
        roundData.setLang(prefs.getString("lang"));
        roundData.setNewRound(isNewRound);
        // The answers come from a buffer shared through ApplicationData, not from the intent, so
        // it must be filled before this service runs.
        roundData.setUserAnswersList(ApplicationData.mpAnswerBuffer);
        roundData.setGameType(gameType);

        if (isNewRandomGame) {
            // The opponent is built only for a new random game. Each field is first read from the
            // intent, then set again from the user's stored profile, so the preference values are
            // the ones sent.
            Opponent opponent = new Opponent();
            opponent.setDisplayName(intent.getStringExtra("opDisplayName"));
            opponent.setImageUrl(intent.getStringExtra("opImageUrl"));
            opponent.setLevel(intent.getIntExtra("opLevel", -1));
            opponent.setScore(intent.getIntExtra("opScore", -1));
            opponent.setCountry(intent.getStringExtra("opCountry"));

            opponent.setDisplayName(prefs.getString("user_name"));
            opponent.setImageUrl(prefs.getString("user_photo"));
            opponent.setLevel(prefs.getInt("user_level"));
            opponent.setScore(prefs.getInt("user_score"));
            opponent.setCountry(prefs.getString("user_country"));

            roundData.setOp(opponent);
        }

        // For an existing game the id set from tempId is replaced by the id of
        // ApplicationData.lastGame, and both players are copied from it; the status calls in the
        // callbacks still use tempId.
        if (!isNewRandomGame) {
            roundData.setGameID(ApplicationData.lastGame.getGameId());
            roundData.setPlayer1(ApplicationData.lastGame.getPlayer1());
            roundData.setPlayer2(ApplicationData.lastGame.getPlayer2());
        }


        roundData.setQuestions("");//empty in mp request
        // The "uid" extra becomes the update token that is passed along with every status change
        // and failed-request record below.
        roundData.setUpdateToken(intent.getStringExtra("uid"));

        // With level NONE this interceptor logs nothing.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(logging);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://trivia360mp.azurewebsites.net/api/")
                .addConverterFactory(GsonConverterFactory.create()).client(builder.build())
                .build();

        Quiz360ServiceInterface services = retrofit.create(Quiz360ServiceInterface.class);
        // Set before the call is queued and set back to false in the callbacks, so it stays true
        // while a request is in flight.
        ApplicationData.challengesLoaded = true;

        if (isNewRandomGame) {

            // The whole RoundData JSON is encrypted and wrapped as the single "data" property;
            // this same object is what saveFailedRequest stores.
            final String encryptedData = Utils.encrypt(gson.toJson(roundData));
            final JsonObject request = new JsonObject();
            request.addProperty("data", encryptedData);

            services.updateRoundDataNewGame(prefs.getString("app_token"), request).enqueue(new Callback<NewGameIds>() {
                @Override
                public void onResponse(Call<NewGameIds> call, Response<NewGameIds> response) {
                    // On success with a body, the temporary game id is replaced by the server's
                    // ids and status 1 is recorded under the server game id. A successful reply
                    // with no body records nothing but still clears the flag and broadcasts.
                    if (response.isSuccessful()) {
                        if (response.body() != null) {
                            NewGameIds ids = response.body();
                            ApplicationData.replaceTempGameId(ids);
                            ApplicationData.setServerStatusFor(ids.getGameId(), 1, roundData.getUpdateToken());
                        }
                    } else {
                        if (response.code() == 409) { //this means the call is successful but already exist on server
                            ApplicationData.setServerStatusFor(tempId, 1, roundData.getUpdateToken());
                        } else if (response.code() >= 500) {
                            saveFailedRequest(request, true, response.code(), roundData.getUpdateToken());
                            ApplicationData.setServerStatusFor(tempId, 3, roundData.getUpdateToken());
                        } else if (response.code() == 408) {
                            saveFailedRequest(request, true, response.code(), roundData.getUpdateToken());
                            ApplicationData.setServerStatusFor(tempId, 3, roundData.getUpdateToken());
                        } else {
                            saveFailedRequest(request, true, response.code(), roundData.getUpdateToken());
                            ApplicationData.setServerStatusFor(tempId, 3, roundData.getUpdateToken());
                        }
                    }
                    ApplicationData.challengesLoaded = false;
                    sendBroadcast(new Intent("game_update_completed"));
                }

                @Override
                public void onFailure(Call<NewGameIds> call, Throwable t) {
                    ApplicationData.challengesLoaded = false;
                    // 999 is stored as the fail code when no HTTP response arrived at all, keeping
                    // it apart from real status codes.
                    saveFailedRequest(request, true, 999, roundData.getUpdateToken());
                    ApplicationData.setServerStatusFor(tempId, 3, roundData.getUpdateToken());
                }
            });
        } else {

            // The round number is set only when lastGame has a round list and GameRoundFinder
            // finds a current round in it; otherwise it keeps RoundData's default.
            if (ApplicationData.lastGame.getGameRoundDataList() != null) {
                GameRoundData currentRoundData = GameRoundFinder.findCurrentRound(ApplicationData.lastGame);
                if (currentRoundData != null) {
                    roundData.setRoundNumber(currentRoundData.getRoundNumber());
                }
            }

            final String encryptedData = Utils.encrypt(gson.toJson(roundData));
            final JsonObject request = new JsonObject();
            request.addProperty("data", encryptedData);

            services.updateRoundData(
                    prefs.getString("app_token"),
                    request
            ).enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {

                    // The handling runs inside a try so that an exception while recording status
                    // or saving the request is reported to Crashlytics instead of being thrown out
                    // of the callback.
                    try {
                        if (response.isSuccessful()) {
                            ApplicationData.setServerStatusFor(tempId, 1, roundData.getUpdateToken());
                        } else if (response.code() == 409) { //this means the call is successful but already exist on server
                            ApplicationData.setServerStatusFor(tempId, 1, roundData.getUpdateToken());
                        } else {
                            ApplicationData.setServerStatusFor(tempId, 3, roundData.getUpdateToken());
                            //save failed request
                            saveFailedRequest(request, false, response.code(), roundData.getUpdateToken());
                        }

                        ApplicationData.challengesLoaded = false;
                        sendBroadcast(new Intent("game_update_completed"));
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }

                @Override
                public void onFailure(Call<Integer> call, Throwable t) {

                    try {
                        // A transport failure clears the flag and marks tempId with status 3,
                        // saving the request with fail code 999, but sends no broadcast.
                        ApplicationData.challengesLoaded = false;
                        ApplicationData.setServerStatusFor(tempId, 3, roundData.getUpdateToken());
                        //save failed request
                        saveFailedRequest(request, false, 999, roundData.getUpdateToken());
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

        }

    }
}
