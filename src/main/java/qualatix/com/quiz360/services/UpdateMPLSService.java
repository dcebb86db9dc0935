/*
 * Reports to the multiplayer API that the user was last seen, sending the current language and
 * whether this is the first such report. The first-use flag defaults to true. It is cleared only
 * after a successful reply to a report that was sent as the first one, and the time of that reply
 * is saved as "mp_last_seen_update".
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.JsonObject;

import app.game.PreferenceHelper;

import java.util.Calendar;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UpdateMPLSService extends IntentService {
    PreferenceHelper prefs;

    public UpdateMPLSService() {
        super("UpdateMPLSService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Final so the callback sees the value that was actually sent, even if the preference
            // changes while the call is in flight.
            final boolean firstUpdate = prefs.getBoolean("mp_first_use_update", true);
            JsonObject body = new JsonObject();
            body.addProperty("isFirstUpdate", firstUpdate);
            body.addProperty("lang", prefs.getString("lang"));

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://multiplayer-host.example/api/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();

            Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);
            apiService.updateLastSeen(prefs.getString("app_token"), body).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // Later reports, sent with firstUpdate false, write neither preference here,
                    // so this service sets "mp_last_seen_update" only once, at the first
                    // successful report.
                    if (response.isSuccessful() && firstUpdate) {
                        prefs.putBoolean("mp_first_use_update", false);
                        prefs.putLong("mp_last_seen_update", Calendar.getInstance().getTimeInMillis());
                    }
                }

                // A failed first report leaves "mp_first_use_update" true, so the next run sends
                // isFirstUpdate true again.
                @Override
                public void onFailure(Call<Void> call, Throwable t) {

                }
            });
        }
    }
}
