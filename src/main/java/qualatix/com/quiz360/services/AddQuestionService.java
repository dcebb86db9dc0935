/*
 * Submits a user-written quiz question to the API server and reacts to a badge unlock.
 * onHandleIntent copies the question, answers, category, difficulty, target and Wikipedia fields
 * from the intent into an ApiAddQuestion. It adds the stored token and language and records
 * progress with BadgeManager before calling submitQuestion. submitQuestion enqueues the upload; if
 * the server's payload flag is true, it starts GetUserBadges and broadcasts new_badge.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import app.game.BadgeManager;

import app.game.PreferenceHelper;

import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.model.ApiAddQuestion;
import qualatix.com.quiz360.utils.Utils;

public class AddQuestionService extends IntentService {

    PreferenceHelper preferences;
    public AddQuestionService() {
        super("AddQuestionService");
    }

    /**
     * Returns as soon as the call is enqueued; the response is parsed later from the first JSON
     * object that Utils.getFirstJsonObject extracts from the body text.
     */
    private void submitQuestion(ApiAddQuestion request) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api-server.example/service1.svc/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build();
        Quiz360ServiceInterface api = retrofit.create(Quiz360ServiceInterface.class);

        api.addUserQuestion(request).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null && response.body() != null) {
                    String string = Utils.getFirstJsonObject(response.body().toString());
                    try {
                        JSONObject jsonObject = new JSONObject(string);

                        String statusMessage = jsonObject.getString("statusMessage");
                        // getBoolean throws JSONException if payload is absent or not coercible to
                        // boolean. The catch below swallows it, so no badge refresh follows.
                        boolean badgeUnlocked = jsonObject.getBoolean("payload");
                        if(badgeUnlocked) {
                            // startService only queues the badge fetch, so listeners may receive
                            // new_badge before that refresh finishes.
                            Intent i = new Intent(AddQuestionService.this, GetUserBadges.class);
                            startService(i);
                            sendBroadcast(new Intent("new_badge"));
                        }

                        statusMessage.equals("success");
                    } catch (JSONException ex) {

                    }
                }
            }

            // Network failures are ignored; the question is not resent.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {

            String question = intent.getStringExtra("question");
            String correctAnswer = intent.getStringExtra("correctAnswer");
            String wrongAnswer1 = intent.getStringExtra("wrongAnswer1");
            String wrongAnswer2 = intent.getStringExtra("wrongAnswer2");
            String wrongAnswer3 = intent.getStringExtra("wrongAnswer3");
            String category = intent.getStringExtra("category");
            // A missing difficultyLevel or wikipediaID extra arrives as -1 and is sent as is.
            int difficultyLevel = intent.getIntExtra("difficultyLevel", -1);
            String language = intent.getStringExtra("language");
            String target = intent.getStringExtra("target");
            String wikipedia = intent.getStringExtra("wikipedia");
            int wikipediaID = intent.getIntExtra("wikipediaID", -1);

            ApiAddQuestion request = new ApiAddQuestion();
            request.setToken(preferences.getString("app_token"));
            request.setQuestion(question);
            request.setCorrectAnswer(correctAnswer);
            request.setWrongAnswer1(wrongAnswer1);
            request.setWrongAnswer2(wrongAnswer2);
            request.setWrongAnswer3(wrongAnswer3);
            request.setCategory(category);
            request.setDifficultyLevel(difficultyLevel);
            // The language sent is the stored lang preference, not the language extra read above.
            request.setLanguage(preferences.getString("lang"));
            request.setTarget(target);
            request.setWikipedia(wikipedia);
            request.setWikipediaID(wikipediaID);

            try {
                // The score is incremented before the progress check so that this submission
                // counts. checkGroup6Progress(1) decides the check flag, and any exception sends
                // false instead.
                BadgeManager bm = new BadgeManager(AddQuestionService.this);
                bm.incrementGroup6Score();
                request.setCheck(bm.checkGroup6Progress(1));
            } catch (Exception exc) {
                request.setCheck(false);
            }

            submitQuestion(request);
        }
    }
}
