/*
 * Looks up the user's country from the content service using the stored app token and saves it.
 * fetchUserCountry runs only when a network is available. The asynchronous callback reads
 * "payload" as a string. When it is non-empty, the callback stores it as "user_country" and sends
 * a "country_update" broadcast. When it is empty, or when parsing or the call fails, the stored
 * country stays unchanged.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.JsonObject;

import app.game.PreferenceHelper;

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

import qualatix.com.quiz360.model.ApiBaseRequest;
import qualatix.com.quiz360.utils.Utils;

public class GetUserCountryService extends IntentService {

    PreferenceHelper prefs;

    public GetUserCountryService() {
        super("GetUserCountryService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Exceptions while building or enqueuing the call are swallowed silently. The callback
            // runs later and has its own handling.
            try {
                fetchUserCountry();
            } catch (Exception e) {

            }
        }

    }

    private void fetchUserCountry() {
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

            ApiBaseRequest baseRequest = new ApiBaseRequest();
            baseRequest.setToken(prefs.getString("app_token"));
            Call<JsonObject> call = api.getUserCountry(baseRequest);

            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    if (response.body() != null) {
                        String result = response.body().toString();
                        // The body is turned back into text and reduced by
                        // Utils.getFirstJsonObject before org.json parses it.
                        String firstResult = Utils.getFirstJsonObject(result);
                        JSONObject jsonobject;
                        try {
                            jsonobject = new JSONObject(firstResult);
                            String jString = jsonobject.getString("payload");
                            // An empty payload is treated as no answer, so the stored country is
                            // kept and no broadcast is sent.
                            if (jString != null && !jString.isEmpty()) {
                                prefs.putString("user_country", jString);

                                // The broadcast comes after the write and carries no extras;
                                // listeners read "user_country" from preferences.
                                sendBroadcast(new Intent("country_update"));
                            }
                        } catch (JSONException e) {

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
