/*
 * Pushes the user's random-multiplayer-games setting, the "mp_random_games" preference with a
 * default of true, to the multiplayer API as "isEnabled". The result is kept in
 * "retry_mp_random_update": false after a 2xx reply, and true after a non-2xx reply or a failed
 * call. Callers elsewhere can read that flag to decide whether to send the setting again.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.JsonObject;

import app.game.PreferenceHelper;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UpdateMpRandomPref extends IntentService {
    PreferenceHelper prefs;

    public UpdateMpRandomPref() {
        super("UpdateMpRandomPref");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            JsonObject body = new JsonObject();
            // The default of true means an unset preference is reported as enabled.
            body.addProperty("isEnabled", prefs.getBoolean("mp_random_games", true));
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor()
                    .setLevel(HttpLoggingInterceptor.Level.BODY);
            // This client logs full request and response bodies through the attached interceptor.
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder().addInterceptor(interceptor);

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://multiplayer-host.example/api/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();

            Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);
            apiService.UpdateMPRandomPref(prefs.getString("app_token"), body).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // Any 2xx status clears the flag; the empty body carries no further status to
                    // check.
                    if (response.isSuccessful()) {
                        prefs.putBoolean("retry_mp_random_update", false);
                    } else {
                        prefs.putBoolean("retry_mp_random_update", true);
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    // The flag is also set when no HTTP reply is received, so network errors and
                    // error statuses look the same to whoever reads it.
                    prefs.putBoolean("retry_mp_random_update", true);
                }
            });
        }
    }
}
