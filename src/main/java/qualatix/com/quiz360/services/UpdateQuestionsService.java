/*
 * Keeps the local question table for the user's language in step with the server. onCreate reads
 * the language and country code from preferences and picks the target table. Each intent then
 * reads four numbers from that table: the highest id among rows whose question_type is 10, the
 * highest id among the other rows, and the highest and lowest asked_count. These go to the server
 * with the app token. When a reply arrives, its question list is parsed and inserted in one
 * transaction. The query helpers and saveQuestions share the databaseHelper and database fields,
 * and each opens its own handle before use.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import app.game.PreferenceHelper;
import app.questions.QuestionDatabase;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.ApiQuestionsUpdateRequest;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.utils.Utils;

/**
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. The server reply
 * is handled later in a Retrofit callback, after onHandleIntent has returned.
 */
public class UpdateQuestionsService extends IntentService {
    /**
     * This helper is reused by every query and by saveQuestions.
     */
    QuestionDatabase databaseHelper;
    /**
     * Holds whichever handle was opened last: read-only after a query helper, read-write after
     * saveQuestions.
     */
    SQLiteDatabase database;
    PreferenceHelper preferences;

    /**
     * Sent unchanged as the request's country code.
     */
    String countryCode;

    /**
     * The table that saveQuestions inserts into. It is assigned only in onCreate.
     */
    String tableName;


    /**
     * The stored language code, with an empty value replaced by en. It is also sent as the
     * request's lang.
     */
    String language;

    public UpdateQuestionsService() {
        super("UpdateQuestionsService");
    }


    @Override
    public void onCreate() {

        super.onCreate();
        databaseHelper = QuestionDatabase.getInstance(this);
        preferences = new PreferenceHelper(this);
        // onCreate runs once when the service instance is created, so these values hold for every
        // intent handled by that instance.
        language = preferences.getString("lang");
        countryCode = preferences.getString("country_code");

        // Both he and iw select the Hebrew table, since Java has long used iw as the Hebrew locale
        // code.
        if (language.equals("he") || language.equals("iw"))
            tableName = "questions_he_360";
        else {
            // Empty is normalised only in this branch. A blank preference therefore counts as en
            // both here and in the query helpers, which test language again.
            if (language.isEmpty())
                language = "en";

            // Each listed code selects its own questions_<code>_360 table.
            if (language.equals("en"))
                tableName = "questions_en_360";
            else if (language.equals("it"))
                tableName = "questions_it_360";
            else if (language.equals("es"))
                tableName = "questions_es_360";
            else if (language.equals("pt"))
                tableName = "questions_pt_360";
            else if (language.equals("fr"))
                tableName = "questions_fr_360";
            else if (language.equals("de"))
                tableName = "questions_de_360";
            else if (language.equals("ru"))
                tableName = "questions_ru_360";

            else if (language.equals("ja"))
                tableName = "questions_ja_360";
            else if (language.equals("hi"))
                tableName = "questions_hi_360";

            else if (language.equals("ko"))
                tableName = "questions_ko_360";

            else if (language.equals("nl"))
                tableName = "questions_nl_360";
            else if (language.equals("sv"))
                tableName = "questions_sv_360";

        }
    }

    /**
     * Returns the largest asked_count in the language's table. It stays 0 when databaseHelper is
     * null or when a caught exception occurs.
     */
    private int getMaxAskedCount() {
        int result = 0;
        if (databaseHelper != null) {
            String sql;
            // Repeats the mapping from onCreate, except that any code not listed falls through to
            // the English table.
            if (language.equals("he") || language.equals("iw")) {
                sql = "select max(asked_count) from " + "questions_he_360";
            } else {
                if (language.equals("it")) {
                    sql = "select max(asked_count) from " + "questions_it_360";
                } else {
                    if (language.equals("es")) {
                        sql = "select max(asked_count) from " + "questions_es_360";
                    } else {
                        if (language.equals("pt")) {
                            sql = "select max(asked_count) from " + "questions_pt_360";
                        } else {
                            if (language.equals("fr")) {
                                sql = "select max(asked_count) from " + "questions_fr_360";
                            } else {
                                if (language.equals("de")) {
                                    sql = "select max(asked_count) from " + "questions_de_360";
                                } else {
                                    if (language.equals("ru")) {
                                        sql = "select max(asked_count) from " + "questions_ru_360";

                                    } else if(language.equals("ja")) {
                                        sql = "select max(asked_count) from " + "questions_ja_360";
                                    }
                                    else if(language.equals("hi")) {
                                        sql = "select max(asked_count) from " + "questions_hi_360";
                                    }
                                    else if(language.equals("ko")) {
                                        sql = "select max(asked_count) from " + "questions_ko_360";
                                    }
                                    else if(language.equals("nl")) {
                                        sql = "select max(asked_count) from " + "questions_nl_360";
                                    }
                                    else if(language.equals("sv")) {
                                        sql = "select max(asked_count) from " + "questions_sv_360";
                                    }

                                    else {
                                        // Reached by en and by every code not matched above.
                                        sql = "select max(asked_count) from " + "questions_en_360";
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A caught IOException or java.sql.SQLException leaves result at 0 with no report. An
            // error raised as android.database.SQLException is not caught here; it reaches the
            // catch in onHandleIntent, and no request is sent.
            try {
                // The helper is initialised before the read-only handle is opened, the same order
                // every query helper follows.
                databaseHelper.initialize();
                database = databaseHelper.openReadOnlyDatabase();
                Cursor cursor = database.rawQuery(sql,
                        null);
                // An aggregate query without GROUP BY always returns exactly one row, so
                // moveToFirst lands on it even when the table is empty.
                cursor.moveToFirst();
                result = cursor.getInt(0);

            } catch (IOException ioe) {
            } catch (SQLException sqle) {
            }


        }

        return result;
    }

    /**
     * Mirror of getMaxAskedCount using min(asked_count). Together they send the current spread:
     * stored counts between 2 and 7 give minAsked 2 and maxAsked 7.
     */
    private int getMinAskedCount() {
        int result = 0;
        if (databaseHelper != null) {
            String sql;
            if (language.equals("he") || language.equals("iw")) {
                sql = "select min(asked_count) from " + "questions_he_360";
            } else {
                if (language.equals("it")) {
                    sql = "select min(asked_count) from " + "questions_it_360";
                } else {
                    if (language.equals("es")) {
                        sql = "select min(asked_count) from " + "questions_es_360";
                    } else {
                        if (language.equals("pt")) {
                            sql = "select min(asked_count) from " + "questions_pt_360";
                        } else {
                            if (language.equals("fr")) {
                                sql = "select min(asked_count) from " + "questions_fr_360";
                            } else {
                                if (language.equals("de")) {
                                    sql = "select min(asked_count) from " + "questions_de_360";
                                } else {
                                    if (language.equals("ru")) {
                                        sql = "select min(asked_count) from " + "questions_ru_360";
                                    } else if(language.equals("ja")) {
                                        sql = "select min(asked_count) from " + "questions_ja_360";
                                    }

                                    else if(language.equals("hi")) {
                                        sql = "select min(asked_count) from " + "questions_hi_360";
                                    }
                                    else if(language.equals("ko")) {
                                        sql = "select min(asked_count) from " + "questions_ko_360";
                                    }
                                    else if(language.equals("nl")) {
                                        sql = "select min(asked_count) from " + "questions_nl_360";
                                    }
                                    else if(language.equals("sv")) {
                                        sql = "select min(asked_count) from " + "questions_sv_360";
                                    }
                                    else {
                                        // Reached by en and by any unlisted code.
                                        sql = "select min(asked_count) from " + "questions_en_360";
                                    }
                                }
                            }
                        }
                    }
                }
            }

            try {
                databaseHelper.initialize();
                database = databaseHelper.openReadOnlyDatabase();
                Cursor cursor = database.rawQuery(sql,
                        null);
                cursor.moveToFirst();
                result = cursor.getInt(0);

            } catch (IOException ioe) {
            } catch (SQLException sqle) {
            }


        }

        return result;
    }

    /**
     * Highest id among rows whose question_type is not 10, or 0 if the query fails. For rows with
     * id 5 (type 10) and ids 8 and 12 (other types), this returns 12.
     */
    private int getLastQuestionId() {
        int lastQuestionId = 0;
        if (databaseHelper != null) {
            String sql;
            if (language.equals("he") || language.equals("iw")) {
                // The <> 10 filter keeps type-10 rows out. getLastTrueFalseQuestionId counts only
                // those rows, so the two ids are tracked separately.
                sql = "select max(id) from " + "questions_he_360" + " where question_type <> 10";
            } else {
                if (language.equals("it")) {
                    sql = "select max(id) from " + "questions_it_360" + " where question_type <> 10";
                } else {
                    if (language.equals("es")) {
                        sql = "select max(id) from " + "questions_es_360" + " where question_type <> 10";
                    } else {
                        if (language.equals("pt")) {
                            sql = "select max(id) from " + "questions_pt_360" + " where question_type <> 10";
                        } else {
                            if (language.equals("fr")) {
                                sql = "select max(id) from " + "questions_fr_360" + " where question_type <> 10";
                            } else {
                                if (language.equals("de")) {
                                    sql = "select max(id) from " + "questions_de_360" + " where question_type <> 10";
                                } else {
                                    if (language.equals("ru")) {
                                        sql = "select max(id) from " + "questions_ru_360" + " where question_type <> 10";
                                    }
                                    else if(language.equals("ja")) {
                                        sql = "select max(id) from " + "questions_ja_360" + " where question_type <> 10";
                                    }
                                    else if(language.equals("hi")) {
                                        sql = "select max(id) from " + "questions_hi_360" + " where question_type <> 10";
                                    }
                                    else if(language.equals("ko")) {
                                        sql = "select max(id) from " + "questions_ko_360" + " where question_type <> 10";
                                    }
                                    else if(language.equals("nl")) {
                                        sql = "select max(id) from " + "questions_nl_360" + " where question_type <> 10";
                                    }
                                    else if(language.equals("sv")) {
                                        sql = "select max(id) from " + "questions_sv_360" + " where question_type <> 10";
                                    }
                                    else {
                                        sql = "select max(id) from " + "questions_en_360" + " where question_type <> 10";
                                    }
                                }
                            }
                        }
                    }
                }
            }

            try {
                databaseHelper.initialize();
                database = databaseHelper.openReadOnlyDatabase();
                Cursor cursor = database.rawQuery(sql,
                        null);
                cursor.moveToFirst();
                lastQuestionId = cursor.getInt(0);
            } catch (IOException ioe) {
                // Unlike the asked-count helpers, failures here are printed to the log, but the id
                // still falls back to 0.
                ioe.printStackTrace();
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }
        
        return lastQuestionId;
    }

    /**
     * Counterpart of getLastQuestionId for rows whose question_type is exactly 10. With the
     * example above it returns 5, and the value is sent as lastTrueFalseID.
     */
    private int getLastTrueFalseQuestionId() {
        int lastQuestionId = 0;
        if (databaseHelper != null) {
            String sql;
            if (language.equals("he") || language.equals("iw")) {
                sql = "select max(id) from " + "questions_he_360" + " where question_type = 10";
            } else {
                if (language.equals("it")) {
                    sql = "select max(id) from " + "questions_it_360" + " where question_type = 10";
                } else {
                    if (language.equals("es")) {
                        sql = "select max(id) from " + "questions_es_360" + " where question_type = 10";
                    } else {
                        if (language.equals("pt")) {
                            sql = "select max(id) from " + "questions_pt_360" + " where question_type = 10";
                        } else {
                            if (language.equals("fr")) {
                                sql = "select max(id) from " + "questions_fr_360" + " where question_type = 10";
                            } else {
                                if (language.equals("de")) {
                                    sql = "select max(id) from " + "questions_de_360" + " where question_type = 10";
                                } else {
                                    if (language.equals("ru")) {
                                        sql = "select max(id) from " + "questions_ru_360" + " where question_type = 10";
                                    }
                                    else if(language.equals("ja")) {
                                        sql = "select max(id) from " + "questions_ja_360" + " where question_type = 10";
                                    }
                                    else if(language.equals("hi")) {
                                        sql = "select max(id) from " + "questions_hi_360" + " where question_type = 10";
                                    }
                                    else if(language.equals("ko")) {
                                        sql = "select max(id) from " + "questions_ko_360" + " where question_type = 10";
                                    }
                                    else if(language.equals("nl")) {
                                        sql = "select max(id) from " + "questions_nl_360" + " where question_type = 10";
                                    }
                                    else if(language.equals("sv")) {
                                        sql = "select max(id) from " + "questions_sv_360" + " where question_type = 10";
                                    }
                                    else {
                                        sql = "select max(id) from " + "questions_en_360" + " where question_type = 10";
                                    }
                                }
                            }
                        }
                    }
                }
            }

            try {
                databaseHelper.initialize();
                database = databaseHelper.openReadOnlyDatabase();
                Cursor cursor = database.rawQuery(sql,
                        null);
                cursor.moveToFirst();
                lastQuestionId = cursor.getInt(0);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }

        return lastQuestionId;
    }

    /**
     * Inserts every downloaded question into tableName inside a single transaction, so a batch is
     * kept whole or not at all.
     */
    private void saveQuestions(List<QuestionData> questionList) {
        try {

            // Opens a writable handle, replacing the read-only one left in the field by the query
            // helpers.
            database = databaseHelper.openReadWriteDatabase();
            database.beginTransaction();

            // insertOrThrow raises on the first failing row, for example a constraint violation,
            // and setTransactionSuccessful is then skipped. endTransaction in finally rolls back
            // every row already inserted. With 40 questions and a failure on the 25th, none of the
            // 40 remain.
            for (int i = 0; i < questionList.size(); i++) {
                QuestionData qd = questionList.get(i);
                ContentValues values = new ContentValues();
                // The id comes from the server rather than being generated locally, so
                // getLastQuestionId later reflects server ids.
                values.put("id", qd.getId());
                values.put("question", qd.getQuestion());
                values.put("ans1", qd.getAnswer1());
                values.put("ans2", qd.getAnswer2());
                values.put("ans3", qd.getAnswer3());
                values.put("ans4", qd.getAnswer4());
                values.put("correct", qd.getCorrect());
                values.put("level", qd.getLevel());
                values.put("category", qd.getCategory());

                values.put("wikilink", qd.getWikipedia());
                values.put("youtube", qd.getYoutube());

                // A null or empty target is stored as all.
                if (qd.getTarget() != null && !qd.getTarget().isEmpty()) {
                    values.put("target", qd.getTarget());
                } else {
                    values.put("target", "all");
                }

                values.put("question_type", qd.getQuestionType());

                // A missing image or info is stored as an empty string rather than NULL.
                if (qd.getImage() != null)
                    values.put("question_image", qd.getImage());
                else
                    values.put("question_image", "");

                if (qd.getInfo() != null)
                    values.put("info", qd.getInfo());
                else
                    values.put("info", "");

                // Negative asked counts are clamped: -3 is stored as 0, while 4 is stored as 4.
                if (qd.getAskedCount() >= 0)
                    values.put("asked_count", qd.getAskedCount());
                else
                    values.put("asked_count", 0);

                // Every newly inserted row starts with is_user_correct set to 0.
                values.put("is_user_correct", 0);

                database.insertOrThrow(tableName, null, values);
            }
            // The batch is marked for commit only after the loop has inserted every row.
            database.setTransactionSuccessful();
        } catch (SQLException ex) {
            // Both the JDBC and the Android SQLException types are caught and recorded. The method
            // then returns normally, so the caller cannot tell a rollback from success.
            FirebaseCrashlytics.getInstance().recordException(ex);
        } catch (android.database.SQLException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            try {
                // endTransaction commits if setTransactionSuccessful ran and rolls back otherwise.
                // The check skips it when no transaction is open.
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

    }

    /**
     * Gathers the table statistics, sends them and returns at once. The reply is processed later
     * by the callback below.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // These four reads run before any network work. An error that escapes their own
            // catches lands in the outer catch, and no request is sent.
            int lastQuestionId = getLastQuestionId();
            int lastTrueFalseId = getLastTrueFalseQuestionId();
            int maxAsked = getMaxAskedCount();
            int minAsked = getMinAskedCount();


            ApiQuestionsUpdateRequest requestModel = new ApiQuestionsUpdateRequest();
            // The token is read for each intent, so a token saved after onCreate is still used.
            requestModel.setToken(preferences.getString("app_token"));
            requestModel.setLang(language);
            requestModel.setLastID(lastQuestionId);
            requestModel.setLastTrueFalseID(lastTrueFalseId);
            requestModel.setCountryCode(countryCode);
            // setEn is always true, whatever the language.
            requestModel.setEn(true);
            requestModel.setMaxAsked(maxAsked);
            requestModel.setMinAsked(minAsked);


            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();


            // A new client and Retrofit instance are built for each intent. Retrofit requires a
            // base URL that has a path to end with a slash.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.example/service1.svc/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();

            Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);

            Call<JsonObject> getQuestionsCall =
                    service.getQuestionsUpdate(requestModel);

            // enqueue returns immediately, so onHandleIntent has already finished by the time
            // either callback method runs.
            getQuestionsCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // Only a reply with a body is parsed. Retrofit gives a null body for a non-2xx
                    // status, so such replies skip straight to the FixQuestionsService check.
                    if (response != null && response.body() != null) {
                        String payload;
                        JSONObject body;
                        String data = response.body().toString();
                        // Utils.getFirstJsonObject narrows the text before org.json parses it.
                        data = Utils.getFirstJsonObject(data);

                        // Any JSON error in the body or the payload drops the whole reply without
                        // recording it.
                        try {
                            body = new JSONObject(data);
                            // payload is read as text and parsed a second time by Gson. The
                            // anonymous TypeToken subclass keeps the List<QuestionData> element
                            // type that erasure would otherwise lose.
                            payload = body.getString("payload");
                            Type type = new TypeToken<List<QuestionData>>()
                                {}.getType();

                            Gson gson = new Gson();
                            List<QuestionData> questionList = gson.fromJson(payload, type);

                            // A null or empty list writes nothing.
                            if (questionList != null && questionList.size() > 0)
                                saveQuestions(questionList);

                        }
                        catch (JSONException | JsonParseException e) {
                        }
                    }

                    // FixQuestionsService starts after every response, parsed or not, but only
                    // when visibleActivity is non-empty. onFailure starts nothing.
                    if(ApplicationData.visibleActivity != null && !ApplicationData.visibleActivity.isEmpty()) {
                        try {
                            Intent intent = new Intent(UpdateQuestionsService.this, FixQuestionsService.class);
                            startService(intent);
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }

                }

                // On a network failure nothing is saved, recorded or started.
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                }
            });
        }  catch (Exception ex) {
            // Records errors thrown while running the queries or building and enqueuing the
            // request. Errors inside the callback are not covered here, because the callback runs
            // after this method has returned.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

    }
}
