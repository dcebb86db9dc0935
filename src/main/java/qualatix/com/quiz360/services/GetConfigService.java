/*
 * Asks the content service whether this app build should be upgraded and records the answer as
 * preference flags. onHandleIntent calls fetchConfig, which sends platform "1" and the app's
 * version code. The asynchronous callback reads "upgrade" and "forceUpgrade" from the reply's
 * payload and sets either "force_upgrade" or "upgrade" to true. This class only ever sets these
 * flags and never clears them.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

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

import qualatix.com.quiz360.model.ApiConfigObject;
import qualatix.com.quiz360.utils.Utils;

public class GetConfigService extends IntentService {

    /**
     * Set in onCreate before any intent is handled; the callback writes flags through it.
     */
    PreferenceHelper prefs;

    public GetConfigService() {
        super("GetConfigService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(getClass().getSimpleName(), "GetConfigService: onCreate");
        prefs = new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fetchConfig();
    }

    /**
     * The call is only enqueued here, so the service can finish onHandleIntent before the reply
     * arrives.
     */
    private void fetchConfig() {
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
        ApiConfigObject requestObject = new ApiConfigObject();
        requestObject.setPlatform("1");
        // The version code is sent as a decimal string; for example, 57 becomes "57".
        requestObject.setVersion(String.valueOf(Utils.getVersionCode(this)));
        Call<JsonObject> call = api.getSystemConfig(requestObject);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response != null && response.body() != null) {
                    try {
                        String result = response.body().toString();
                        String firstResult = Utils.getFirstJsonObject(result);
                        JSONObject jsonObject = new JSONObject(firstResult);
                        // Here payload must be a JSON object. A missing "payload", "upgrade" or
                        // "forceUpgrade" key throws JSONException, which is caught below.
                        jsonObject = jsonObject.getJSONObject("payload");
                        String upgrade = jsonObject.getString("upgrade");
                        String forceUpgrade = jsonObject.getString("forceUpgrade");
                        // Boolean.valueOf returns true only for "true" in any case, so other text
                        // such as "1" counts as false. For example, upgrade "true" with
                        // forceUpgrade "false" sets only "upgrade".
                        if (Boolean.valueOf(upgrade)) {
                            if (Boolean.valueOf(forceUpgrade)) {
                                prefs.putBoolean("force_upgrade", true);
                            } else {
                                // Each response writes at most one of the two flags; a forced
                                // upgrade does not also set "upgrade".
                                prefs.putBoolean("upgrade", true);
                            }
                        }
                    } catch (JSONException e) {

                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.i(getClass().getSimpleName(), "onFailure");
            }
        });
    }
}
