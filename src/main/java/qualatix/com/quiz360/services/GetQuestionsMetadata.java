/*
 * Fetches metadata for the questions the player has answered and publishes it in the shared
 * ApplicationData.metadataList. onHandleIntent joins the IDs from
 * ApplicationData.answeredQuestions into a comma-separated string and sends it to the game API
 * with the token and language. The asynchronous callback replaces metadataList with the response
 * list. It sets metadataList to null when the call is unsuccessful, returns no body or fails.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.game.PreferenceHelper;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.QuestionMetadata;

public class GetQuestionsMetadata extends IntentService {

    PreferenceHelper prefs;

    public GetQuestionsMetadata() {
        super("GetQuestionsMetadata");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            try {
                // With no answered questions, no request is made and metadataList keeps whatever
                // value it had.
                if (ApplicationData.answeredQuestions != null && ApplicationData.answeredQuestions.size() > 0) {

                    StringBuilder questionsList = new StringBuilder();

                    // For example, IDs 5, 9 and 12 build "5,9,12,", and the regex below strips the
                    // trailing comma to give "5,9,12".
                    for (int i = 0; i < ApplicationData.answeredQuestions.size(); i++) {
                        int id = ApplicationData.answeredQuestions.get(i).getId();
                        questionsList.append(id).append(",");
                    }
                    String questions = questionsList.toString();
                    // ",$" matches only a comma at the very end, so the commas between IDs stay.
                    questions = questions.replaceAll(",$", "");

                    String token = prefs.getString("app_token");
                    String language = prefs.getString("lang");

                    final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl("https://game-api.example/api/")
                            .addConverterFactory(GsonConverterFactory.create())
                            .client(httpClient.build())
                            .build();
                    Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);
                    Call<List<QuestionMetadata>> call = service.getQuestionsMetadata(token, language, questions);
                    call.enqueue(new Callback<List<QuestionMetadata>>() {


                        @Override
                        public void onResponse(Call<List<QuestionMetadata>> call, Response<List<QuestionMetadata>> response) {
                            try {
                                if (response.isSuccessful()) {
                                    if (response.body() != null) {
                                        // The list from the response is assigned directly to the
                                        // shared static field.
                                        ApplicationData.metadataList = response.body();
                                    } else {
                                        ApplicationData.metadataList = null;
                                    }
                                } else {
                                    ApplicationData.metadataList = null;
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }

                        @Override
                        public void onFailure(Call<List<QuestionMetadata>> call, Throwable t) {
                            ApplicationData.metadataList = null;
                        }
                    });

                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }
}
