/*
 * Sends a user's idea and email, taken from the "idea" and "email" intent extras, to the main
 * service. The stored app token, language, user country and country code are added to the same
 * ApiSubmitIdea body. The call is queued asynchronously, and both callbacks are empty, so a failed
 * submission leaves no trace in preferences and is not retried.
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

import qualatix.com.quiz360.model.ApiSubmitIdea;

public class SubmitIdeaService extends IntentService {
    PreferenceHelper prefs;

    public SubmitIdeaService() {
        super("SubmitIdeaService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceHelper(this);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor()
                    .setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://main-host.example/service1.svc/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();

            Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);
            // Unlike the multiplayer services, here the token travels inside the request body
            // rather than as its own call argument.
            ApiSubmitIdea body = new ApiSubmitIdea();

            // Both extras are copied into the body as they are, with no checking; a missing extra
            // simply leaves that field null.
            String idea = intent.getStringExtra("idea");
            String email = intent.getStringExtra("email");

            body.setToken(prefs.getString("app_token"));
            body.setIdea(idea);
            body.setEmail(email);
            body.setLang(prefs.getString("lang"));
            String country = prefs.getString("user_country");
            // The two country values are separate preferences, read and sent independently of each
            // other.
            String country_code = prefs.getString("country_code");
            body.setCountry(country);
            body.setCountryCode(country_code);


            // Sent once per intent, and the result is dropped whether it succeeds or fails.
            apiService.submitIdea(body).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                }
            });


        }
    }
}
