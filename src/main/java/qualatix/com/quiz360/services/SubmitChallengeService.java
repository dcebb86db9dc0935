/*
 * Takes a user-made challenge from the "challenge" intent extra as JSON, turns it back into a
 * UserGeneratedChallenge with Gson, stamps it with the stored language and posts it to the
 * submissions API with the stored app token. The call is queued asynchronously, and both callbacks
 * are empty, so the result is neither stored nor retried.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;

import app.game.PreferenceHelper;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.model.UserGeneratedChallenge;

public class SubmitChallengeService extends IntentService {
    PreferenceHelper prefs;

    public SubmitChallengeService() {
        super("SubmitChallengeService");
    }

    /**
     * Builds a fresh Retrofit client on each call; the logging interceptor is attached here, so
     * request and response bodies are logged.
     */
    private void submitChallenge(UserGeneratedChallenge challenge) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://submissions-host.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);
        String token = prefs.getString("app_token");
        // Whatever language the incoming JSON carried is replaced by the "lang" preference before
        // sending.
        challenge.setLanguage(prefs.getString("lang"));
        // The token goes as a separate argument, apart from the challenge body.
        apiService.submitChallenge(token, challenge).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceHelper(this);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Gson jsonConverter = new Gson();
            String challengeJson = intent.getStringExtra("challenge");
            // The extra must hold JSON in the UserGeneratedChallenge shape; its fields are sent as
            // they were parsed, apart from the language.
            UserGeneratedChallenge challenge = jsonConverter.fromJson(challengeJson, UserGeneratedChallenge.class);
            submitChallenge(challenge);
        }
    }


}
