/*
 * Refreshes the user's badge list from the content service, caches it and announces newly unlocked
 * badges. fetchBadges runs only when a network is available and sends the token and stored rank.
 * The callback stores the raw payload as "badge_list" with the current time and parses it into
 * Badge objects. It compares the highest unlocked badge ID with "badge_last_id". A higher ID is
 * saved and a "new_badge" broadcast is sent, so each new maximum is announced once.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.game.PreferenceHelper;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.List;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.reflect.TypeToken;

import qualatix.com.quiz360.model.ApiBadgesRequest;
import qualatix.com.quiz360.model.Badge;
import qualatix.com.quiz360.utils.Utils;

public class GetUserBadges extends IntentService {

    PreferenceHelper prefs;

    public GetUserBadges() {
        super("GetUserBadges");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Exceptions thrown while building or enqueuing the call are reported. Errors inside the
        // callback happen later and are handled there.
        if (intent != null) {
            try {
                fetchBadges();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }

    private void fetchBadges() {
        if (Utils.isNetworkAvailable(this)) {
            //Create an instance for logging messages
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://content-api.example/service1.svc/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();
            Quiz360ServiceInterface api = retrofit.create(Quiz360ServiceInterface.class);

            ApiBadgesRequest badgesRequest = new ApiBadgesRequest();
            badgesRequest.setToken(prefs.getString("app_token"));
            badgesRequest.setRank(prefs.getInt("user_rank"));
            // A stored rank of 0 is sent as -1; any other value is sent as stored.
            if (badgesRequest.getRank() == 0) {
                badgesRequest.setRank(-1);
            }
            Call<JsonObject> call = api.getUserBadges(badgesRequest);
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    Log.i(getClass().getSimpleName(), "onResponse");
                    if (response.body() != null) {
                        String result = response.body().toString();
                        String firstResult = Utils.getFirstJsonObject(result);
                        JSONObject jsonobject;
                        try {
                            jsonobject = new JSONObject(firstResult);
                            String jString = jsonobject.getString("payload");
                            // The raw JSON text and the timestamp are saved before Gson parses the
                            // list, so a payload that fails to parse is still cached.
                            prefs.putString("badge_list", jString);
                            prefs.putLong("badge_status_last_update", Calendar.getInstance().getTimeInMillis());

                            Type listType = new TypeToken<List<Badge>>() {
                            }.getType();
                            Gson handler = new Gson();
                            List<Badge> badges = handler.fromJson(jString, listType);
                            if (badges != null) {
                                // highestId starts at -1. If no badge is unlocked it stays -1, and
                                // the check below passes only if the stored badge_last_id is lower
                                // than that.
                                int noID = -1;
                                int highestId = noID;
                                for (int i = 0; i < badges.size(); i++) {
                                    if (badges.get(i).isUnlocked()) {
                                        if (badges.get(i).getId() > highestId)
                                            highestId = badges.get(i).getId();
                                    }
                                }
                                int prevId = prefs.getInt("badge_last_id");
                                // For example, unlocked IDs 3 and 7 with a stored badge_last_id of
                                // 5: 7 > 5, so 7 is stored and "new_badge" is broadcast. A later
                                // fetch with the same badges sends nothing. Only the maximum is
                                // tracked, so unlocking badge 4 afterwards is not announced.
                                if (highestId > prevId) {
                                    prefs.putInt("badge_last_id", highestId);
                                    // The broadcast carries no extras; receivers read the details
                                    // from preferences.
                                    sendBroadcast(new Intent("new_badge"));
                                }
                            }
                        } catch (JSONException | JsonParseException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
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
