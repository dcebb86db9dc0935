/*
 * Sends a new display name and country to the profile web service from a background IntentService.
 * onHandleIntent copies the two intent extras and the stored app token into an
 * ApiUpdateProfileRequest and posts it asynchronously through Retrofit. The reply body is only
 * parsed, a parse error is reported to Crashlytics, and a network failure is ignored.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import app.game.PreferenceHelper;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.model.ApiUpdateProfileRequest;
import qualatix.com.quiz360.utils.Utils;

public class UpdateProfileService extends IntentService {

    PreferenceHelper prefs;

    public UpdateProfileService() {
        super(UpdateProfileService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        // Either extra may be absent, in which case null is placed in the request.
        String displayName = intent.getStringExtra("displayName");
        String displayCountry = intent.getStringExtra("country");

        ApiUpdateProfileRequest request = new ApiUpdateProfileRequest();
        request.setCountry(displayCountry);
        request.setDisplayName(displayName);
        request.setToken(prefs.getString("app_token"));

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://quiz360.azurewebsites.net/service1.svc/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(clientBuilder.build())
                .build();

        Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);

        service.updateProfile(request).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A reply without a body, including an error reply, ends the callback with nothing
                // parsed.
                if (response == null || response.body() == null) {
                    return;
                }
                String json = response.body().toString();
                // The body text is cut down by Utils.getFirstJsonObject before org.json parses it.
                String formatedJson = Utils.getFirstJsonObject(json);
                try {
                    // A JSONException is thrown here if the text is not a JSON object or has no
                    // "statusMessage" field, and the catch below records it.
                    JSONObject jsonObject = new JSONObject(formatedJson);
                    jsonObject.getString("statusMessage").equals("success");
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }
}
