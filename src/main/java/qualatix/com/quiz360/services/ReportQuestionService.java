/*
 * Sends a user's report about a quiz question to the backend. onHandleIntent copies the question
 * id, question text, four answers, reason, message, suggestion and email from the intent into an
 * ApiReportQuestion. It adds the stored token, language, country and country code, and enqueues
 * the request with reportQuestion. The reply and any failure are ignored, so nothing is stored or
 * broadcast.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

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

import qualatix.com.quiz360.model.ApiReportQuestion;

public class ReportQuestionService extends IntentService {

	PreferenceHelper prefs;

	public ReportQuestionService() {
		super("ReportQuestionService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = new PreferenceHelper(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
			logging.setLevel(HttpLoggingInterceptor.Level.BODY);

			OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
			Retrofit.Builder builder = new Retrofit.Builder()
					.baseUrl("https://backend.example/service1.svc/")
					.addConverterFactory(GsonConverterFactory.create());

			Retrofit retrofit = builder.client(httpClient.build()).build();
			Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);

			final ApiReportQuestion dataRq = new ApiReportQuestion();

			// id is -1 when the extra is missing, and the request is still sent with that value.
			// Missing string extras arrive as null.
			final int id = intent.getIntExtra("id", -1);
			final String message = intent.getStringExtra("message");
			final String email = intent.getStringExtra("email");
			final String suggestion = intent.getStringExtra("suggestion");
			final String reason = intent.getStringExtra("reason");
			final String question = intent.getStringExtra("question");
			final String ans1 = intent.getStringExtra("ans1");
			final String ans2 = intent.getStringExtra("ans2");
			final String ans3 = intent.getStringExtra("ans3");
			final String ans4 = intent.getStringExtra("ans4");

			// app_token is the token that RegisterUserService stores from the server's reply.
			final String token = prefs.getString("app_token");
			dataRq.setToken(token);
			dataRq.setId(id);
			dataRq.setMessage(message);
			dataRq.setEmail(email);
			dataRq.setSuggestion(suggestion);
			dataRq.setReason(reason);
			dataRq.setQuestion(question);
			dataRq.setAns1(ans1);
			dataRq.setAns2(ans2);
			dataRq.setAns3(ans3);
			dataRq.setAns4(ans4);

			final String lang = prefs.getString("lang");
			final String country = prefs.getString("user_country");
			// Both preference values are sent: user_country goes in country, and country_code goes
			// in countryCode.
			final String countryCode = prefs.getString("country_code");

			dataRq.setLang(lang);
			dataRq.setCountry(country);
			dataRq.setCountryCode(countryCode);

			// enqueue returns at once, so onHandleIntent finishes before any reply arrives. The
			// empty callbacks mean the outcome has no effect on the app.
			Call<JsonObject> apiResponse = apiService.reportQuestion(dataRq);
			apiResponse.enqueue(new Callback<JsonObject>() {
				@Override
				public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				}

				@Override
				public void onFailure(Call<JsonObject> call, Throwable t) {
				}
			});
		}
	}
}
