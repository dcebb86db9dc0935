/*
 * Sends the user's multiplayer notification setting to the server and stores in preferences
 * whether the update needs to be retried.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.JsonObject;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import app.game.PreferenceHelper;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UpdatenotificationsPref extends IntentService {
    PreferenceHelper preferences;

    public UpdatenotificationsPref() {
        super("UpdatenotificationsPref");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends nothing.
        if(intent != null) {
            JsonObject body = new JsonObject();
            // mp_notifications defaults to true, so a user who never changed it is reported as
            // enabled. The body is {"isEnabled": true} or {"isEnabled": false}.
            body.addProperty("isEnabled", preferences.getBoolean("mp_notifications", true));

            // the request carries the app token, so it is not logged
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder().addInterceptor(logging);

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://multiplayer.example/api/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();

            Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);


            // The token is passed as its own argument alongside the JSON body.
            Call<Void> updateNotificationsCall = service.UpdateNotificationsSettings(preferences.getString("app_token"), body);
            updateNotificationsCall.enqueue(new Callback<Void>() {

                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // isSuccessful covers 2xx codes. Any other status, for example 500, sets the
                    // retry flag just as a network failure does, and a later success clears it.
                    if(response.isSuccessful()) {
                        preferences.putBoolean("retry_mp_notifications_update", false);
                    }
                    else {
                        preferences.putBoolean("retry_mp_notifications_update", true);
                    }

                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    preferences.putBoolean("retry_mp_notifications_update", true);
                }
            });
        }
    }
}
