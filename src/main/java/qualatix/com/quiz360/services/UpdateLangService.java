/*
 * Sends the stored token and language to the main service's language endpoint. When it succeeds,
 * the preference "server_update_lang" is set to true. The reply body is turned into text, cut down
 * to its first JSON object by Utils.getFirstJsonObject and parsed with org.json. Only a
 * "statusMessage" equal to "success" sets the flag; any other outcome leaves it as it was.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import app.game.PreferenceHelper;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.model.ApiUpdateLangRequest;
import qualatix.com.quiz360.utils.Utils;

public class UpdateLangService extends IntentService {
    PreferenceHelper prefs;

    public UpdateLangService() {
        super("UpdateLangService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            ApiUpdateLangRequest request = new ApiUpdateLangRequest();
            request.setToken(prefs.getString("app_token"));
            // The language comes from preferences at the moment the intent is handled, not from
            // the intent itself.
            request.setLang(prefs.getString("lang"));

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor()
                    .setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://main-host.example/service1.svc/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();
            Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);
            apiService.updateLang(request).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // Retrofit gives a null body for non-2xx replies, so error responses skip
                    // parsing and leave the flag unchanged.
                    if (response != null && response.body() != null) {
                        String responseString = Utils.getFirstJsonObject(response.body().toString());
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            // getString throws JSONException when the key is absent or the text is
                            // not a JSON object; the catch below records it and leaves the flag
                            // unchanged.
                            String statusString = jsonObject.getString("statusMessage");
                            // The match is exact and case-sensitive, so "Success" does not set the
                            // flag.
                            if (statusString.equals("success")) {
                                prefs.putBoolean("server_update_lang", true);
                            }
                        } catch (JSONException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);

                        }
                    }
                }

                // A call with no HTTP reply leaves "server_update_lang" as it was, so callers
                // reading the flag see the language as not yet synced.
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                }
            });
        }
    }
}
