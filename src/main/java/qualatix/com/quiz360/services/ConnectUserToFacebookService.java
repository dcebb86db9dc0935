/*
 * Links the signed-in account to a Facebook login on the API server. onHandleIntent passes the
 * token extra to connectFacebook, which posts it with the stored app_token and returns once the
 * call is enqueued. A success reply replaces the stored app_token with the payload and sets
 * login_provider to 2. An exist reply changes nothing, and a network failure is logged to Firebase
 * Analytics as connect_user_failed.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import app.game.PreferenceHelper;

import com.google.gson.JsonObject;

import com.google.firebase.analytics.FirebaseAnalytics;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.model.ApiConnectUserToFacebook;
import qualatix.com.quiz360.utils.Utils;

public class ConnectUserToFacebookService extends IntentService {

    PreferenceHelper preferences;
    /**
     * Set in onCreate along with preferences; onFailure uses it after onHandleIntent has returned.
     */
    private FirebaseAnalytics analytics;

    public ConnectUserToFacebookService() {
        super("ConnectUserToFacebookService");
    }

    private void connectFacebook(String fbToken){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api-server.example/service1.svc/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build();
        Quiz360ServiceInterface api = retrofit.create(Quiz360ServiceInterface.class);
        final ApiConnectUserToFacebook request = new ApiConnectUserToFacebook();
        request.setToken(preferences.getString("app_token"));
        request.setProviderToken(fbToken);

        api.connectUserToFacebook(request).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // An unparsable body or a missing statusMessage throws JSONException, which is
                // ignored, leaving stored values unchanged.
                if (response != null && response.body() != null) {
                    String string = Utils.getFirstJsonObject(response.body().toString());

                    try {
                        JSONObject jsonObj = new JSONObject(string);

                        // Read as Object, so equals matches only when the value is a String equal
                        // to the literal; a non-string status takes neither branch.
                        Object statusMessage = jsonObj.get("statusMessage");
                        if (statusMessage.equals("success")) {
                            // The payload replaces the stored app_token, so later requests that
                            // read app_token send this value instead.
                            String token = jsonObj.getString("payload");
                            preferences.putString("app_token", token);
                            preferences.putInt("login_provider", 2);
                        } else if (statusMessage.equals("exist")) {

                        }
                    } catch (JSONException ex) {

                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The event carries action facebook and the throwable's message, which may be
                // null; any exception while logging is swallowed.
                Log.i(getClass().getSimpleName(), "onFailure");
                try {
                    String error = t.getMessage();

                    Bundle extras = new Bundle();
                    extras.putString("action", "facebook");
                    extras.putString("error", error);
                    analytics.logEvent("connect_user_failed", extras);

                } catch (Exception ex) {

                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new PreferenceHelper(this);
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {
            // A missing extra passes null through as the provider token; nothing checks it before
            // sending.
            String token = intent.getStringExtra("token");
            connectFacebook(token);
        }
    }
}
