/*
 * Registers the device's Firebase Cloud Messaging token with the multiplayer server.
 * onHandleIntent uses the token already stored under "push_token" or, when that is empty, asks
 * FirebaseMessaging for one, stores it and then sends it. sendPushToken posts the token as a
 * "pushToken" JSON field together with the stored app token and, on a successful reply, sets two
 * preference flags. Nothing is retried here after a failure.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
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

public class UpdatePushTokenService extends IntentService {

    public UpdatePushTokenService() {
        super(UpdatePushTokenService.class.getSimpleName());
    }

    PreferenceHelper prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceHelper(this);
    }

    /**
     * Builds a new Retrofit client on each call and queues the request, so the reply is handled
     * after this method returns.
     */
    private void sendPushToken(String newToken){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://trivia360mp.azurewebsites.net/api/")
                .addConverterFactory(GsonConverterFactory.create()).client(builder.build())
                .build();

        Quiz360ServiceInterface services = retrofit.create(Quiz360ServiceInterface.class);
        JsonObject body = new JsonObject();
        body.addProperty("pushToken", newToken);
        services.updatePushToken(prefs.getString("app_token"), body).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // The two flags are written only for a 2xx reply; on an error code or a transport
                // failure they keep their previous values.
                if (response.isSuccessful()) {
                    prefs.putBoolean("inital_push_token", true);
                    prefs.putBoolean("push_os_update", true);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String currentToken = prefs.getString("push_token");
        // A stored token is sent straight away without asking Firebase again.
        if(!currentToken.isEmpty()){
            sendPushToken(currentToken);
        }else if (FirebaseMessaging.getInstance() != null) {
            // getToken completes asynchronously, so the listener can run after onHandleIntent has
            // already returned.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    try {
                        if (task.isComplete() && task.isSuccessful()) {
                            String token = task.getResult();
                            // A null or empty token is dropped: nothing is stored and nothing is
                            // sent.
                            if (token != null && !token.isEmpty()) {
                                prefs.putString("push_token", token);
                                sendPushToken(token);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while storing or sending the token is recorded in
                        // Crashlytics rather than thrown from the listener.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }

    }

}
