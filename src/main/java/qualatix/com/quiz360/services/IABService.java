/*
 * Reports an in-app purchase to the backend. onHandleIntent turns the intent's extras into an
 * ApiIAP, serializes it with Gson and passes the JSON through Utils.encrypt. It then wraps the
 * result with the stored token in a second ApiIAP and sends that asynchronously through
 * getUserConfig. A reply whose statusMessage is anything other than success sets display_ads to
 * true.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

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

import qualatix.com.quiz360.model.ApiIAP;
import qualatix.com.quiz360.utils.Utils;

public class IABService extends IntentService {

	PreferenceHelper prefs;

	public IABService() {
		super("IABService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = new PreferenceHelper(this);
	}
	
	/**
	 * The inner request holds pt, product, orderId and the isPurchase flag, which is true when the
	 * extra is missing, plus the stored developer payload. It is sent only in its encrypted JSON
	 * form, as pl.
	 */
	private ApiIAP buildPurchaseRequest(Intent intent) {
	
		ApiIAP request = new ApiIAP();
		request.setPt(intent.getStringExtra("pt"));
		request.setDp(prefs.getString("ads_developer_payload"));
		request.setProduct(intent.getStringExtra("product"));
		request.setoID(intent.getStringExtra("orderId"));
		request.setPurchase(intent.getBooleanExtra("isPurchase", true));
		
		Gson convertor = new Gson();
		String serializedObject = convertor.toJson(request);
		String encImageBytes = Utils.encrypt(serializedObject);
		
		// The outer request carries just pl and the token, so the purchase fields do not travel as
		// separate fields.
		ApiIAP mainRequest = new ApiIAP();
		mainRequest.setPl(encImageBytes);
		mainRequest.setToken(prefs.getString("app_token"));
		
		return mainRequest;
	}
	
	 private void sendPurchaseRequest(ApiIAP dataRq) {
		 
		 OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
		 Retrofit.Builder builder = new Retrofit.Builder()
					.baseUrl("https://backend.example/service1.svc/")
					.addConverterFactory(GsonConverterFactory.create());
		 Retrofit retrofit = builder.client(httpClient.build()).build();
		 Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);
		 Call<JsonObject> apiResponse = apiService.getUserConfig(dataRq);
		 
		 apiResponse.enqueue(new Callback<JsonObject>() {
	            @Override
	            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
	            	if (response != null && response.body() != null) {

						final String payload = Utils.getFirstJsonObject(response.body().toString());
						
						try {
							JSONObject reader = new JSONObject(payload);
							String status = reader.getString("statusMessage");
							
							// Only a status other than success changes display_ads. A success
							// reply or a parse error leaves the flag as it was, and this callback
							// never sets it to false.
							if (!status.equals("success")) {
								prefs.putBoolean("display_ads", true);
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
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
	            }
	        });
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and no request is sent.
		if (intent != null) {
			ApiIAP request = buildPurchaseRequest(intent);
			sendPurchaseRequest(request);
		}
	}
	
}
