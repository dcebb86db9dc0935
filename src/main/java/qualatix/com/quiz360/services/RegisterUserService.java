/*
 * Creates or updates the user's account on the backend and seeds local preferences from the reply.
 * onHandleIntent reads the sign-in extras and calls registerUser, which adds device, OS, language
 * and country and sends them asynchronously. The callback stores name, token, photo, country,
 * score, level, stage and multiplayer wins. It then starts follow-up services for whatever is
 * still missing: country lookup, push-token upload, the badge list, and a friend add when the
 * sign-in came from a multiplayer notification. A failed call is logged as a register_user_failed
 * analytics event.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonObject;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.game.PreferenceHelper;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.model.ApiCreateUserRequest;
import qualatix.com.quiz360.utils.Utils;

public class RegisterUserService extends IntentService {

	private FirebaseAnalytics analytics;
	PreferenceHelper prefs;

	public RegisterUserService() {
		super("RegisterUserService");
	}

	private void registerUser(final String userID, final int providerID,
			final String authToken, final String displayName,
			final String photoUrl, final String friendID, final boolean isMPNotification) {

		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
		Retrofit.Builder builder = new Retrofit.Builder()
				.baseUrl("https://backend.example/service1.svc/")
				.addConverterFactory(GsonConverterFactory.create());

		Retrofit retrofit = builder.client(httpClient.build()).build();
		Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);
		ApiCreateUserRequest request = new ApiCreateUserRequest();
		request.setId(userID);
		request.setProvider(providerID);
		request.setProviderToken(authToken);
		request.setDisplayName(displayName);
		request.setImageUrl(photoUrl);
		request.setDevice(Utils.getDeviceModel(this));
		request.setOsVersion(Utils.getAndroidVersion(this));

		final String lang = prefs.getString("lang");
		request.setLang(lang);

		request.setCountry(prefs.getString("user_country"));

		Call<JsonObject> apiResponse = apiService.createOrUpdateUser(request);
		apiResponse.enqueue(new Callback<JsonObject>() {

			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

				if (response != null && response.body() != null) {

					final String payload = Utils.getFirstJsonObject(response
							.body().toString());

					try {
						// All fields are read before any preference is written. A missing key
						// therefore throws JSONException, and nothing from this reply is stored.
						final JSONObject jsonObject = new JSONObject(payload).getJSONObject("payload");
						
						String name = jsonObject.getString("display_name");
						String token = jsonObject.getString("token");
						
						String imageUrl = jsonObject.getString("imageUrl");
						String country = jsonObject.getString("country");
						int score = jsonObject.getInt("score");
						int level = jsonObject.getInt("level");
						int stage = jsonObject.getInt("stage");
						int mpWins = jsonObject.getInt("mpWins");
						
						prefs.putString("user_name", name);
						// The token in the reply replaces app_token, which GetUserRanking,
						// IABService, RefreshChallengesService and ReportQuestionService send with
						// their requests.
						prefs.putString("app_token", token);
						
						// An empty imageUrl keeps whatever user_photo was already stored.
						if (imageUrl != null && !imageUrl.isEmpty()) {
							prefs.putString("user_photo", imageUrl);
						}
						
						prefs.putString("user_country", country);
						
						// A server score of 0 is stored as 100. Any other value, negatives
						// included, is stored as it is.
						if (score == 0) {
							score = 100;
						}
						
						prefs.putInt("user_score", score);
						prefs.putInt("user_level", level);
						prefs.putInt("user_stage", stage);
						prefs.putInt("mp_wins", mpWins);

						// lang was read from preferences before the request, so server_update_lang
						// is set only when a non-empty language was actually sent.
						if (lang != null && !lang.isEmpty()) {
							prefs.putBoolean("server_update_lang",
									true);
						}

						// Called only after score, level and stage have been written to
						// preferences.
						Utils.updateUserLevel(prefs, RegisterUserService.this);

						// Reads back the country just stored from the reply, so an empty value
						// means the server returned none.
						if (prefs.getString("user_country")
								.isEmpty()) {
							Intent countryIntent = new Intent(
									RegisterUserService.this,
									GetUserCountryService.class);
							startService(countryIntent);
						}

						// Starts the push-token upload until the inital_push_token flag is true.
						if (!prefs.getBoolean(
								"inital_push_token", false)) {
							Intent countryIntent = new Intent(
									RegisterUserService.this,
									UpdatePushTokenService.class);
							startService(countryIntent);
						}

						if (prefs.getString("badge_list")
								.isEmpty()) {
							Intent badgeIntent = new Intent(
									RegisterUserService.this,
									GetUserBadges.class);
							startService(badgeIntent);
						}

						// A friend is added only when the multiplayer flag is set and a non-empty
						// friend id was passed. onHandleIntent defaults friendID to an empty
						// string.
						if (isMPNotification) {
							if (!friendID.isEmpty()) {

								try {
									Intent newIntent = new Intent(
											RegisterUserService.this,
											AddFriendService.class);
									newIntent.putExtra("id",
											friendID);
									startService(newIntent);

								} catch (Exception ex) {

									FirebaseCrashlytics.getInstance().recordException(ex);
									Log.i("quiz360",
											"TRIVIA360 Exception "+ex.getMessage());
								}
							}
						}

					} catch (JSONException e) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				try {
					String error = t.getMessage();

					Bundle params = new Bundle();
					params.putString("action",
							"trivia_360");
					params.putString("error",
							error);

					// analytics is assigned in onCreate, which runs before any intent is handled.
					analytics.logEvent("register_user_failed",
							params);

				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		});

	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = new PreferenceHelper(this);

		analytics = FirebaseAnalytics.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			// provider defaults to 1 when the extra is missing. The username extra goes in as the
			// displayName argument, and photoUrl is passed as an empty string.
			int providerID = intent.getIntExtra("provider", 1);
			String photo = intent.getStringExtra("username");

			registerUser(intent.getStringExtra("id"),
					providerID, intent.getStringExtra("token"), photo, "",
					intent.getExtras().getString("friendID", ""),
					intent.getBooleanExtra("isMpNotification", false));
		}
	}
}
