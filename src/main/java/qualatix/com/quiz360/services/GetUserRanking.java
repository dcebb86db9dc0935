/*
 * Fetches the user's all-time, 24-hour and local ranks from the backend and caches them in
 * preferences. onCreate builds the PreferenceHelper that every later step reads, and
 * onHandleIntent calls fetchUserRanking, which sends an asynchronous request. The callback stores
 * the new ranks with their times, keeps the earlier all-time rank, and then broadcasts
 * update_user_ranking. When the server sets checkBadge, the callback also starts GetUserBadges and
 * broadcasts new_badge.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.JsonObject;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.game.BadgeManager;
import app.game.PreferenceHelper;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import java.util.Calendar;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.model.ApiRankingSyncRequest;
import qualatix.com.quiz360.utils.Utils;

public class GetUserRanking extends IntentService {

	PreferenceHelper prefs;
	public GetUserRanking() {
		super("GetUserRanking");
	}
	
	/**
	 * Builds the request from the stored token, language and country plus the next badge
	 * criterion, then enqueues it. The method returns before any reply arrives, so all results are
	 * handled in the callback.
	 */
	private void fetchUserRanking() {
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		logging.setLevel(HttpLoggingInterceptor.Level.BODY);

		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
		Retrofit.Builder builder = new Retrofit.Builder()
				.baseUrl("https://backend.example/service1.svc/")
				.addConverterFactory(GsonConverterFactory.create());
		
		Retrofit retrofit = builder.client(httpClient.build()).build();
		String token = prefs.getString("app_token");
		
		Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);
		ApiRankingSyncRequest request = new ApiRankingSyncRequest();
		request.setToken(token);
		request.setLang(prefs.getLanguage());
		request.setCountry(prefs.getString("user_country"));
		
		try
		{
			// If BadgeManager throws, the request still goes out with next set to 20000000, and
			// the exception is reported to Crashlytics.
			request.setNext(new BadgeManager(this).getGroup1NextCriteria());
		}
		catch (Exception ex)
		{
			request.setNext(20000000);
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
		
		
		Call<JsonObject> apiResponse = apiService.getUserRankAndSync(request);
		apiResponse.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            	try {
					if (response != null && response.body() != null) {

						// The body is cut down to its first JSON object before it is parsed. Every
						// field is read before any preference is written, so a missing payload key
						// or rank field throws JSONException, which is caught below, and the
						// stored ranks stay unchanged.
						final String payload = Utils.getFirstJsonObject(response.body().toString());
						final JSONObject jsonObject = new JSONObject(payload).getJSONObject("payload");
						
						int rank = jsonObject.getInt("rankAllTime");
						int rank24Hours = jsonObject.getInt("rank24Hours");
						int rankLocal = jsonObject.getInt("rankLocal");
						boolean checkBadge = jsonObject.getBoolean("checkBadge");
						
						// The old all-time rank and its timestamp are copied to the prev keys
						// before they are overwritten. The two pairs then hold the last two
						// successful fetches.
						prefs.putInt("user_prev_rank", prefs.getInt("user_rank"));
						prefs.putLong("user_prev_rank_update_time", prefs.getLong("user_rank_update_time"));
						
						prefs.putInt("user_rank", rank);
						prefs.putLong("user_rank_update_time", Calendar.getInstance().getTimeInMillis());
						
						prefs.putInt("user_rank_24", rank24Hours);
						prefs.putLong("user_rank_24_update_time", Calendar.getInstance().getTimeInMillis());
						
						prefs.putInt("user_rank_local", rankLocal);
						prefs.putLong("user_rank_local_update_time", Calendar.getInstance().getTimeInMillis());
					
						// Broadcast only after every preference write, so receivers that read the
						// rank keys see the new values.
						Intent broadnotify = new Intent("update_user_ranking");
						sendBroadcast(broadnotify);
						
						if (checkBadge) {
							Intent badgeIntent = new Intent(GetUserRanking.this, GetUserBadges.class);
							startService(badgeIntent);
							
							Intent badgeGot = new Intent("new_badge");
							sendBroadcast(badgeGot);
						}
					}
				} catch (JSONException e) { }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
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

		try {
			// Reports exceptions thrown while the request is built or enqueued. The callback runs
			// later and is not covered by this catch.
			fetchUserRanking();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
}
