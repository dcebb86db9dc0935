/*
 * Asks the multiplayer API whether the cached daily challenges have a newer revision, and records
 * the answer in ApplicationData.dailyChallengesUpdated. onHandleIntent calls refreshChallenges
 * only while a challenge list is stored and its valid-until time is still ahead. The request
 * carries the token, lang, country_code and the stored revision key. The flag is set true only for
 * a body of true; a false or empty body sets it false, and a network failure leaves it unchanged.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.game.PreferenceHelper;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import java.util.Calendar;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.bll.ApplicationData;

public class RefreshChallengesService extends IntentService {
	
	PreferenceHelper prefs;
	
	public RefreshChallengesService() {
		super("RefreshChallengesService");
	}
	
	private void refreshChallenges() {
		
		final String token = prefs.getString("app_token");
		
		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
		
		GsonBuilder convertorBuilder = new GsonBuilder(); 
	    // Dates in replies are parsed with this pattern, which has no time-zone part.
	    Gson convertor = convertorBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
		
		Retrofit.Builder builder = new Retrofit.Builder()
				.baseUrl("https://multiplayer.example/api/")
				.addConverterFactory(GsonConverterFactory.create(convertor));
		
		Retrofit retrofit = builder.client(httpClient.build()).build();
		Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);
		
		String challVURevision = prefs.getString("key_daily_chalenges_update");
		Call<Boolean> apiResponse = apiService.checkChallengesRefresh(token, prefs.getString("lang"), prefs.getString("country_code"), challVURevision);
		
		apiResponse.enqueue(new Callback<Boolean>() {

			@Override
			public void onResponse(Call<Boolean> call, Response<Boolean> response) {
				
				try
				{
					Boolean success = response.body();
					
					// Retrofit gives a null body for a non-2xx response, and that counts the same
					// as false.
					if (success != null && success) {
						ApplicationData.dailyChallengesUpdated = true;
					}
					else {
						ApplicationData.dailyChallengesUpdated = false;
					}
				}
				catch (Exception ex)
				{
					FirebaseCrashlytics.getInstance().recordException(ex);
				}
			}

			@Override
			public void onFailure(Call<Boolean> call, Throwable t) {
				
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
			
			final String challenges = prefs.getString("key_daily_chalenges");
			final long validUntil =  prefs.getLong("key_daily_chalenges_valid_until");
			// A positive diff means the valid-until time is still in the future. For example,
			// validUntil 5000 ms after now gives diff 5000 and a refresh, while validUntil equal
			// to now gives 0 and no refresh.
			final long diff = validUntil - Calendar.getInstance().getTimeInMillis();
					
			// Only refresh while there are challenges that have not expired yet.
			if (challenges != null && !challenges.isEmpty() && diff > 0) 
			{
				refreshChallenges();
			}
			
		}
	}

}
