/*
 * Downloads question corrections for the user's language and writes them into that language's
 * local question table. onCreate maps the stored language to a table name. onHandleIntent asks the
 * content service for fixes after the stored last-fix ID and parses the "payload" list from the
 * reply. It then hands the list to saveQuestions through a Handler. saveQuestions updates the rows
 * in one transaction and stores the fix ID of the last item, so the next request starts from
 * there. The language field is shared by every step and is resolved in onCreate, before
 * getLastFixId or saveLastFixId read it.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.game.PreferenceHelper;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.List;

import app.questions.QuestionDatabase;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import com.google.gson.reflect.TypeToken;

import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.ApiQuestionsFixRequest;
import qualatix.com.quiz360.model.QuestionFixData;
import qualatix.com.quiz360.utils.Utils;

public class FixQuestionsService extends IntentService {

    QuestionDatabase dbHelper;
    /**
     * Both are set in onCreate. Each of the three language switches may rewrite an empty language
     * to "en".
     */
    String questionsTable, language;
    PreferenceHelper prefs;
    /**
     * Opened by saveQuestions and kept in a field so the finally block there can end the
     * transaction.
     */
    SQLiteDatabase database;


    public FixQuestionsService() {
        super("FixQuestionsService");
    }

    /**
     * Returns the last applied fix ID for the current language by reading a per-language
     * preference key. For example, "fr" reads "fr_last_fix". Both "he" and "iw" share the "he"
     * key. Any language not listed returns 0, so the server is asked for fixes from the start.
     */
    private int getLastFixId() {
        int lastFix = 0;
        if (language.equals("he") || language.equals("iw")) {
            lastFix = prefs.getInt("he_last_fix");
        } else {
            // An empty code counts as English here, as in onCreate, so the request language and
            // the preference key agree.
            if (language.isEmpty()) {
                language = "en";
            }
            if (language.equals("en")) {
                lastFix = prefs.getInt("en_last_fix");
            } else if (language.equals("it")) {
                lastFix = prefs.getInt("it_last_fix");
            } else if (language.equals("es")) {
                lastFix = prefs.getInt("es_last_fix");
            } else if (language.equals("pt")) {
                lastFix = prefs.getInt("pt_last_fix");
            } else if (language.equals("fr")) {
                lastFix = prefs.getInt("fr_last_fix");
            } else if (language.equals("de")) {
                lastFix = prefs.getInt("de_last_fix");
            } else if (language.equals("ru")) {
                lastFix = prefs.getInt("ru_last_fix");
            } else if (language.equals("ja")) {
                lastFix = prefs.getInt("ja_last_fix");
            } else if (language.equals("hi")) {
                lastFix = prefs.getInt("hi_last_fix");
            } else if (language.equals("ko")) {
                lastFix = prefs.getInt("ko_last_fix");
            } else if (language.equals("nl")) {
                lastFix = prefs.getInt("nl_last_fix");
            } else if (language.equals("sv")) {
                lastFix = prefs.getInt("sv_last_fix");
            }
        }
        return lastFix;

    }

    /**
     * Mirrors getLastFixId. Both methods must map languages to the same keys, or a saved ID would
     * never be read back. For a language not listed, nothing is written.
     */
    private void saveLastFixId(int lastFix) {
        if (language.equals("he") || language.equals("iw")) {
            prefs.putInt("he_last_fix", lastFix);
        } else {
            if (language.isEmpty()) {
                language = "en";
            }
            if (language.equals("en")) {
                prefs.putInt("en_last_fix", lastFix);
            } else if (language.equals("it")) {
                prefs.putInt("it_last_fix", lastFix);
            } else if (language.equals("es")) {
                prefs.putInt("es_last_fix", lastFix);
            } else if (language.equals("pt")) {
                prefs.putInt("pt_last_fix", lastFix);
            } else if (language.equals("fr")) {
                prefs.putInt("fr_last_fix", lastFix);
            } else if (language.equals("de")) {
                prefs.putInt("de_last_fix", lastFix);
            } else if (language.equals("ru")) {
                prefs.putInt("ru_last_fix", lastFix);
            } else if (language.equals("ja")) {
                prefs.putInt("ja_last_fix", lastFix);
            } else if (language.equals("hi")) {
                prefs.putInt("hi_last_fix", lastFix);
            } else if (language.equals("ko")) {
                prefs.putInt("ko_last_fix", lastFix);
            } else if (language.equals("nl")) {
                prefs.putInt("nl_last_fix", lastFix);
            } else if (language.equals("sv")) {
                prefs.putInt("sv_last_fix", lastFix);
            }
        }
    }

    /**
     * Applies each fix as an UPDATE on the row with the matching id, all inside one transaction.
     * Either every update is committed when endTransaction runs, or none is if an exception is
     * thrown first.
     */
    private void saveQuestions(List<QuestionFixData> questions) {
        try {
            database = dbHelper.openReadWriteDatabase();
            database.beginTransaction();
            // Stays 0 for an empty list. The only caller passes non-empty lists.
            int lastFixId = 0;
            for (int i = 0; i < questions.size(); i++) {
                QuestionFixData q = questions.get(i);
                ContentValues values = new ContentValues();
                values.put("question", q.getQuestion());
                values.put("ans1", q.getAnswer1());
                values.put("ans2", q.getAnswer2());
                values.put("ans3", q.getAnswer3());
                values.put("ans4", q.getAnswer4());
                values.put("correct", q.getCorrect());
                values.put("level", q.getLevel());
                values.put("category", q.getCategory());
                values.put("wikilink", q.getWikipedia());
                values.put("youtube", q.getYoutube());
                // A null or empty target is stored as "all", and a null image or info is stored as
                // an empty string, so these columns never get null from here.
                if (q.getTarget() == null || q.getTarget().isEmpty()) {
                    values.put("target", "all");
                } else {
                    values.put("target", q.getTarget());
                }
                values.put("question_type", q.getQuestionType());
                if (q.getImage() != null) {
                    values.put("question_image", q.getImage());
                } else {
                    values.put("question_image", "");
                }
                if (q.getInfo() != null) {
                    values.put("info", q.getInfo());
                } else {
                    values.put("info", "");
                }
                // The id is concatenated into the where clause. If no row matches, nothing changes
                // and the loop goes on.
                database.update(questionsTable, values, "id=" + q.getId(), null);
                // This is overwritten on every item, so the saved value is the fix ID of the
                // list's last element, not the largest. For example, fix IDs 40, 42, 41 save 41.
                lastFixId = q.getFixId();
            }

            // saveLastFixId comes after this line, so the stored ID advances only if every update
            // above ran without throwing.
            database.setTransactionSuccessful();
            saveLastFixId(lastFixId);

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (android.database.SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // endTransaction is wrapped so that an error from it, for example when opening the
            // database failed before beginTransaction, is reported instead of escaping the method.
            try {
                database.endTransaction();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

            }
        }
    }

    /**
     * Resolves the language and table name once per service instance; every later step reads the
     * fields set here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        dbHelper = QuestionDatabase.getInstance(this);
        prefs = new PreferenceHelper(this);
        // A language code not listed below leaves questionsTable unset while language keeps that
        // code.
        language = prefs.getString("lang");
        if (language.equals("he") || language.equals("iw")) {
            questionsTable = "questions_he_360";
        } else {
            if (language.isEmpty()) {
                language = "en";
            }
            if (language.equals("en")) {
                questionsTable = "questions_en_360";
            } else if (language.equals("it")) {
                questionsTable = "questions_it_360";
            } else if (language.equals("es")) {
                questionsTable = "questions_es_360";
            } else if (language.equals("pt")) {
                questionsTable = "questions_pt_360";
            } else if (language.equals("fr")) {
                questionsTable = "questions_fr_360";
            } else if (language.equals("de")) {
                questionsTable = "questions_de_360";
            } else if (language.equals("ru")) {
                questionsTable = "questions_ru_360";
            } else if (language.equals("ja")) {
                questionsTable = "questions_ja_360";
            } else if (language.equals("hi")) {
                questionsTable = "questions_hi_360";
            } else if (language.equals("ko")) {
                questionsTable = "questions_ko_360";
            } else if (language.equals("nl")) {
                questionsTable = "questions_nl_360";
            } else if (language.equals("sv")) {
                questionsTable = "questions_sv_360";
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // For example, "de" with a stored de_last_fix of 120 sends lang "de" and lastID 120,
        // together with the app token and the stored country code.
        int lastFixId = getLastFixId();
        ApiQuestionsFixRequest questionsFixRequest = new ApiQuestionsFixRequest();
        questionsFixRequest.setToken(prefs.getString("app_token"));
        questionsFixRequest.setLang(language);
        questionsFixRequest.setLastID(lastFixId);
        questionsFixRequest.setCountryCode(prefs.getString("country_code"));
        questionsFixRequest.setEn(true);

        //Create an instance for logging messages
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // A client is built on each run, with Gson conversion, against the content service base
        // URL.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://content-api.example/service1.svc/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);
        Call<JsonObject> call = service.getQuestionsFix(questionsFixRequest);
        // The call runs asynchronously, so the callbacks fire after onHandleIntent has returned.
        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try {
                    if (response != null && response.body() != null) {
                        // The body is turned back into text and reduced by
                        // Utils.getFirstJsonObject before org.json parses it. "payload" is read as
                        // a string holding a JSON array, which Gson maps to QuestionFixData
                        // objects.
                        String result = response.body().toString();
                        String firstResult = null;
                        firstResult = Utils.getFirstJsonObject(result);
                        JSONObject jsonobject = new JSONObject(firstResult);
                        String jString = jsonobject.getString("payload");
                        Type listType = new TypeToken<List<QuestionFixData>>() {
                        }.getType();
                        Gson handler = new Gson();
                        final List<QuestionFixData> fixes = handler.fromJson(jString, listType);
                        if (fixes != null && fixes.size() > 0) {
                            // The Handler binds to the looper of the thread that creates it.
                            // Retrofit on Android delivers callbacks on the main thread by
                            // default, so saveQuestions runs there.
                            final Handler handler2 = new Handler();
                            handler2.post(new Runnable() {
                                @Override
                                public void run() {

                                    // retry later while the flag is set
                                    if (!ApplicationData.isOnline) {
                                        saveQuestions(fixes);
                                    } else {
                                        // Reposts the same Runnable every 750 ms until
                                        // ApplicationData.isOnline is false. There is no limit on
                                        // attempts, and the fixes list stays in memory until then.
                                        handler2.postDelayed(this, 750);
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException | JsonParseException e) {

                }
            }

            @Override
            public void onFailure(final Call<JsonObject> call, final Throwable t) {

            }
        });
    }

}
