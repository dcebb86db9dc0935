/*
 * Turns one round of per-question results into aggregate user stats and either uploads them or
 * keeps them on the device until a later run sends them. onHandleIntent reads the shared
 * ApplicationData.questionStats list and counts correct and wrong answers per category. It joins
 * the ids of favourite, upvoted, downvoted, correct and wrong questions into comma-separated
 * lists. It merges that result with any pending JSON under "questions_stats" through mergeStats,
 * then hands it to processStats. processStats chooses between uploadStats and saveStats using a
 * timestamp, a run counter and the user score, all kept in preferences. A successful upload clears
 * the pending JSON, and a failed one stores it again.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import app.game.PreferenceHelper;

import com.google.gson.JsonObject;
import com.google.gson.Gson;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.ApiQuestionStats;
import qualatix.com.quiz360.model.QuestionStats;
import qualatix.com.quiz360.model.UserQuestionStats;
import qualatix.com.quiz360.utils.Utils;

/**
 * Each intent is handled on the IntentService worker thread, so one batch of stats is processed at
 * a time.
 */
public class UpdateQuestionStatsService extends IntentService {

    /**
     * Set in onCreate, so it is null until the service has been created; it holds the pending
     * stats, the counters and the request token.
     */
    PreferenceHelper prefs;
    /**
     * One Gson instance, made in onCreate, is used to serialise and parse UserQuestionStats and to
     * copy the question list.
     */
    Gson gson;

    public UpdateQuestionStatsService() {
        super("UpdateQuestionStatsService");
    }

    /**
     * Builds a new object and leaves both inputs unchanged. Each category count is the sum of the
     * two inputs, so 3 stored correct sport answers plus 2 new ones give 5.
     */
    private UserQuestionStats mergeStats(UserQuestionStats current_stats, UserQuestionStats new_stats ) {
        UserQuestionStats stats = new UserQuestionStats();

        stats.setArtCorrect(current_stats.getArtCorrect() + new_stats.getArtCorrect());
        stats.setArtWrong(current_stats.getArtWrong() + new_stats.getArtWrong());
        stats.setEntertainmentCorrect(current_stats.getEntertainmentCorrect() + new_stats.getEntertainmentCorrect());
        stats.setEntertainmentWrong(current_stats.getEntertainmentWrong() + new_stats.getEntertainmentWrong());
        stats.setFilmsCorrect(current_stats.getFilmsCorrect() + new_stats.getFilmsCorrect());
        stats.setFilmsWrong(current_stats.getFilmsWrong() + new_stats.getFilmsWrong());
        stats.setGeographyCorrect(current_stats.getGeographyCorrect() + new_stats.getGeographyCorrect());
        stats.setGeographyWrong(current_stats.getGeographyWrong() + new_stats.getGeographyWrong());
        stats.setHistoryCorrect(current_stats.getHistoryCorrect() + new_stats.getHistoryCorrect());
        stats.setHistoryWrong(current_stats.getHistoryWrong() + new_stats.getHistoryWrong());
        stats.setLiteratureCorrect(current_stats.getLiteratureCorrect() + new_stats.getLiteratureCorrect());
        stats.setLiteratureWrong(current_stats.getLiteratureWrong() + new_stats.getLiteratureWrong());
        stats.setMusicCorrect(current_stats.getMusicCorrect() + new_stats.getMusicCorrect());
        stats.setMusicWrong(current_stats.getMusicWrong() + new_stats.getMusicWrong());
        stats.setPhilosophyCorrect(current_stats.getPhilosophyCorrect() + new_stats.getPhilosophyCorrect());
        stats.setPhilosophyWrong(current_stats.getPhilosophyWrong() + new_stats.getPhilosophyWrong());
        stats.setScienceCorrect(current_stats.getScienceCorrect() + new_stats.getScienceCorrect());
        stats.setScienceWrong(current_stats.getScienceWrong() + new_stats.getScienceWrong());
        stats.setSportCorrect(current_stats.getSportCorrect() + new_stats.getSportCorrect());
        stats.setSportWrong(current_stats.getSportWrong() + new_stats.getSportWrong());

        // The five id lists are merged the same way. A null or empty stored list takes the new
        // list as it is. Otherwise a non-empty new list is appended after a comma, so "12,15" and
        // "20" give "12,15,20", and duplicates are kept. new_stats is read with isEmpty()
        // directly, so a null list on that side would throw.
        if (TextUtils.isEmpty(current_stats.getFavorites()))
            stats.setFavorites(new_stats.getFavorites());
        else
            if ( !new_stats.getFavorites().isEmpty() )
                stats.setFavorites(current_stats.getFavorites() + "," + new_stats.getFavorites());
            else
                stats.setFavorites( current_stats.getFavorites() );

        if (TextUtils.isEmpty(current_stats.getUserCorrect()))
            stats.setUserCorrect(new_stats.getUserCorrect());
        else
            if ( !new_stats.getUserCorrect().isEmpty() )
                stats.setUserCorrect(current_stats.getUserCorrect() + "," + new_stats.getUserCorrect());
            else
                stats.setUserCorrect( current_stats.getUserCorrect() );

        if (TextUtils.isEmpty(current_stats.getUserWrong()))
            stats.setUserWrong(new_stats.getUserWrong());
        else
            if ( !new_stats.getUserWrong().isEmpty() )
                stats.setUserWrong(current_stats.getUserWrong() + "," + new_stats.getUserWrong());
            else
                stats.setUserWrong( current_stats.getUserWrong() );

        if (TextUtils.isEmpty(current_stats.getUpVotes()))
            stats.setUpVotes(new_stats.getUpVotes());
        else
            if ( !new_stats.getUpVotes().isEmpty() )
                stats.setUpVotes(current_stats.getUpVotes() + "," + new_stats.getUpVotes());
            else
                stats.setUpVotes( current_stats.getUpVotes() );

        if (TextUtils.isEmpty(current_stats.getDownVotes()))
            stats.setDownVotes(new_stats.getDownVotes());
        else
            if (!new_stats.getDownVotes().isEmpty() )
                stats.setDownVotes(current_stats.getDownVotes() + "," + new_stats.getDownVotes());
            else
                stats.setDownVotes( current_stats.getDownVotes() );

        // The merged object still has no lang or country code; uploadStats sets those just before
        // sending.
        return stats;
    }

    /**
     * Replaces the whole pending record. A later run parses it again in onHandleIntent and merges
     * new results into it.
     */
    private void saveStats ( UserQuestionStats current_stats ) {
        String new_current_stats = gson.toJson(current_stats);
        prefs.putString("questions_stats", new_current_stats);
    }

    /**
     * The counter and the timestamp are read once at the start. Every branch below ends in exactly
     * one call to either uploadStats or saveStats.
     */
    private void processStats ( UserQuestionStats current_stats ) {

            long last_update = prefs.getLong("last_update_questions_stats");
            int number_update = prefs.getInt("number_update_questions_stats");
            int user_score = prefs.getInt("user_score");

            // A zero timestamp means no time has been recorded yet. The time is stored, and the
            // stats are sent only while the user has had fewer than 10 runs and a score under 400;
            // otherwise they are saved.
            if ( last_update == 0 ) {
                // set new last update time
                prefs.putLong("last_update_questions_stats", Calendar.getInstance().getTimeInMillis());
                if ( number_update < 10 && user_score < 400 ) {
                    uploadStats(current_stats);
                } else {
                    saveStats(current_stats);
                }
            } else {
                // get time difference between last update to now
                long timeDiff = (Calendar.getInstance().getTimeInMillis() - last_update)/1000;
                // The difference is in seconds, so 1800 means 30 minutes. If the last recorded
                // time was 45 minutes ago (2700 s), the timestamp is reset and the stats are
                // uploaded. Within the window the timestamp is left alone, so it marks the start
                // of the current 30-minute period.
                if ( timeDiff > 1800 ) {
                    // more then 30 minutes
                    // set new last update time
                    prefs.putLong("last_update_questions_stats", Calendar.getInstance().getTimeInMillis());
                    uploadStats(current_stats);
                } else {
                    // less then 30 minutes
                   if ( number_update < 10 && user_score < 400 ) {
                        // Inside the window, new or low-score users (for example run 3 with score
                        // 250) still upload every time.
                        uploadStats( current_stats );
                    } else {
                        // Other users upload early only when one of the id lists is longer than
                        // 400 characters, which keeps the stored and sent payload bounded.
                        // Otherwise the stats wait in preferences until the window passes.
                        if ( current_stats.getDownVotes().length() > 400 ||
                                current_stats.getUpVotes().length() > 400 ||
                                current_stats.getFavorites().length() > 400 ||
                                current_stats.getUserCorrect().length() > 400 ||
                                current_stats.getUserWrong().length() > 400 )
                            uploadStats(current_stats);
                        else
                            saveStats(current_stats);
                    }
                }
            }

        // Counted on every path, whether or not an upload happened. That is what makes the "fewer
        // than 10" rule apply only to a user's first runs.
        prefs.putInt("number_update_questions_stats", number_update+1);
    }


    /**
     * Adds to a separate "favotire_questions" preference, not to the stats record. The argument
     * may already be a comma-joined list such as "4,9", so stored "1" becomes "1,4,9".
     */
    private void addFavorite(String current_question_id ) {

        // The value is used with isEmpty() at once, so this relies on the helper returning a
        // non-null string when the key is missing.
        String favorite_questions = prefs.getString("favotire_questions");
        if ( favorite_questions.isEmpty() ) {
            prefs.putString("favotire_questions", current_question_id);
        } else {
            favorite_questions += "," + current_question_id;
            prefs.putString("favotire_questions", favorite_questions);
        }
    }

    /**
     * current_stats is changed in place (lang and country code are set) before being serialised.
     * The object is final so the failure callback can store it again.
     */
    private void uploadStats ( final UserQuestionStats current_stats ) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        current_stats.setLang(prefs.getString("lang"));
        current_stats.setCountryCode(prefs.getString("country_code"));
        // The request carries the app token and the stats as a JSON string nested inside the
        // request body, not as a structured object.
        ApiQuestionStats api = new ApiQuestionStats();
        api.setToken(prefs.getString("app_token"));

        // Add question stats
        api.setStats(gson.toJson(current_stats));

        // A new OkHttp client and Retrofit instance are built for every upload, pointing at the
        // service base URL with a Gson converter.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://trivia-api.example/service1.svc/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);

        // enqueue runs the call asynchronously, so uploadStats returns at once and processStats
        // goes on to bump the counter before any reply arrives.
        Call<JsonObject> response = service.updateQuestionsStats( api );

        response.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Utils.getFirstJsonObject extracts an object from the body's text, which is then
                // read with org.json instead of Gson.
                if ( response != null && response.body() != null ) {
                    String jsonObj = Utils.getFirstJsonObject(response.body().toString());
                    try {
                        JSONObject jsonResponse = new JSONObject(jsonObj);
                        String statusMessage = jsonResponse.getString("statusMessage");
                        // Only a "success" status clears the pending record. Any other status, and
                        // a body that cannot be parsed (reported to Crashlytics), leaves the
                        // preferences as they were.
                        if (statusMessage.equals("success")) {
                            prefs.putString("questions_stats", "");
                        }
                    } catch ( JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            // On a network or transport failure, the merged stats are written to "questions_stats"
            // so that the next run merges its results into them.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
               // Upload failed save new stats to shared prefs
                saveStats(current_stats);
            }
        });
    }

    /**
     * Creates the shared preference helper and Gson instance before any intent is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceHelper( this );
        gson = new Gson();
    }

    /**
     * Any exception in the whole pass is caught below, reported to Crashlytics and logged, and
     * nothing else happens in that run.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            try {
                int i = 0;
                StringBuilder upvotes = new StringBuilder();
                StringBuilder downvotes = new StringBuilder();
                StringBuilder favorites = new StringBuilder();
                StringBuilder correct_questions = new StringBuilder();
                StringBuilder wrong_questions = new StringBuilder();
                int sport_correct = 0,
                        literature_correct = 0,
                        geography_correct = 0,
                        films_correct = 0,
                        entertainment_correct = 0,
                        history_correct = 0,
                        music_correct = 0,
                        philosophy_correct = 0,
                        science_correct = 0,
                        art_correct = 0,
                        sport_wrong = 0,
                        literature_wrong = 0,
                        geography_wrong = 0,
                        films_wrong = 0,
                        entertainment_wrong = 0,
                        history_wrong = 0,
                        music_wrong = 0,
                        philosophy_wrong = 0,
                        science_wrong = 0,
                        art_wrong = 0;
                String upVotes = "", downVotes = "", favorites_questions = "", correct_answers_questions = "", wrong_answers_questions = "";
                // Reads the static list shared with the rest of the app. When it is null, nothing
                // is read, counted, merged or sent.
                ArrayList<QuestionStats> questionStats = ApplicationData.questionStats;
                if ( questionStats != null ) {
                    // Round-tripping through JSON gives a separate list of new QuestionStats
                    // objects, so the loop does not touch the objects held in the shared list.
                    String questionsStats = gson.toJson(questionStats);
                    Type listType = new TypeToken<ArrayList<QuestionStats>>() {
                    }.getType();
                    ArrayList<QuestionStats> parsed_stats = (ArrayList<QuestionStats>) new Gson().fromJson(questionsStats, listType);
                    if ( parsed_stats != null ) {
                        // Each non-null entry adds its id with a trailing comma to every list it
                        // qualifies for. Favourite, upvote and downvote are independent flags, but
                        // each entry lands in exactly one of the correct or wrong lists.
                        for (i = 0; i < parsed_stats.size(); i++) {
                            QuestionStats stat = parsed_stats.get(i);
                            if (stat != null) {
                                if ( stat.isFavorite() )
                                    favorites.append( stat.getId() +"," );

                                if ( stat.isDownVote() )
                                    downvotes.append( stat.getId() +"," );

                                if ( stat.isUpVote() )
                                    upvotes.append( stat.getId() +"," );

                                // isUserAnswer decides correct versus wrong. The category is
                                // lower-cased and compared with an English or Hebrew label, so
                                // "Sports" and "sport" both count as sport. A category that
                                // matches no label still adds its id to the list, but no count
                                // changes.
                                if ( stat.isUserAnswer() ) {
                                    correct_questions.append(stat.getId() +",");
                                    if ( stat.getCategory() != null ) {
                                        if (stat.getCategory().toLowerCase().equals("sport") ||
                                                stat.getCategory().toLowerCase().equals("sports") ||
                                                stat.getCategory().toLowerCase().equals("ספורט")) {
                                            sport_correct++;
                                        } else if (stat.getCategory().toLowerCase().equals("music") ||
                                                stat.getCategory().toLowerCase().equals("מוזיקה")) {
                                            music_correct++;
                                        } else if (stat.getCategory().toLowerCase().equals("history") ||
                                                stat.getCategory().toLowerCase().equals("היסטוריה")) {
                                            history_correct++;
                                        } else if (stat.getCategory().toLowerCase().equals("films") ||
                                                stat.getCategory().toLowerCase().equals("סרטים")) {
                                            films_correct++;
                                        } else if (stat.getCategory().toLowerCase().equals("entertainment") ||
                                                stat.getCategory().toLowerCase().equals("tv") ||
                                                stat.getCategory().toLowerCase().equals("תרבות ובידור")) {
                                            entertainment_correct++;
                                        } else if (stat.getCategory().toLowerCase().equals("geography") ||
                                                stat.getCategory().toLowerCase().equals("גאוגרפיה")) {
                                            geography_correct++;
                                        } else if (stat.getCategory().toLowerCase().equals("science") ||
                                                stat.getCategory().toLowerCase().equals("מדע וטבע")) {
                                            science_correct++;
                                        } else if (stat.getCategory().toLowerCase().equals("literature") ||
                                                stat.getCategory().toLowerCase().equals("ספרות")) {
                                            literature_correct++;
                                        } else if (stat.getCategory().toLowerCase().equals("philosophy") ||
                                                stat.getCategory().toLowerCase().equals("פילוסופיה")) {
                                            philosophy_correct++;
                                        } else if (stat.getCategory().toLowerCase().equals("art") ||
                                                stat.getCategory().toLowerCase().equals("אמנות")) {
                                            art_correct++;
                                        }
                                    }
                                } else {
                                    // The wrong branch uses the same label groups as the correct
                                    // branch, so a new category or alias has to be added to both
                                    // chains.
                                    wrong_questions.append(stat.getId() +",");
                                    if ( stat.getCategory() != null ) {
                                        if (stat.getCategory().toLowerCase().equals("sport") ||
                                                stat.getCategory().toLowerCase().equals("sports") ||
                                                stat.getCategory().toLowerCase().equals("ספורט")) {
                                            sport_wrong++;
                                        } else if (stat.getCategory().toLowerCase().equals("music") ||
                                                stat.getCategory().toLowerCase().equals("מוזיקה")) {
                                            music_wrong++;
                                        } else if (stat.getCategory().toLowerCase().equals("history") ||
                                                stat.getCategory().toLowerCase().equals("היסטוריה")) {
                                            history_wrong++;
                                        } else if (stat.getCategory().toLowerCase().equals("films") ||
                                                stat.getCategory().toLowerCase().equals("סרטים")) {
                                            films_wrong++;
                                        } else if (stat.getCategory().toLowerCase().equals("entertainment") ||
                                                stat.getCategory().toLowerCase().equals("tv") ||
                                                stat.getCategory().toLowerCase().equals("תרבות ובידור")) {
                                            entertainment_wrong++;
                                        } else if (stat.getCategory().toLowerCase().equals("geography") ||
                                                stat.getCategory().toLowerCase().equals("גאוגרפיה")) {
                                            geography_wrong++;
                                        } else if (stat.getCategory().toLowerCase().equals("science") ||
                                                stat.getCategory().toLowerCase().equals("מדע וטבע")) {
                                            science_wrong++;
                                        } else if (stat.getCategory().toLowerCase().equals("literature") ||
                                                stat.getCategory().toLowerCase().equals("ספרות")) {
                                            literature_wrong++;
                                        } else if (stat.getCategory().toLowerCase().equals("philosophy") ||
                                                stat.getCategory().toLowerCase().equals("פילוסופיה")) {
                                            philosophy_wrong++;
                                        } else if (stat.getCategory().toLowerCase().equals("art") ||
                                                stat.getCategory().toLowerCase().equals("אמנות")) {
                                            art_wrong++;
                                        }
                                    }
                                }
                            }

                            // The trimming runs after every entry, so the strings always hold the
                            // lists built so far. The regex removes one trailing comma, turning
                            // "5,9," into "5,9". Lists with no ids stay "".
                            if (upvotes.length() > 0)
                                upVotes = upvotes.toString().replaceAll(",$", "");

                            if (downvotes.length() > 0)
                                downVotes = downvotes.toString().replaceAll(",$", "");

                            if (favorites.length() > 0) {
                                favorites_questions = favorites.toString().replaceAll(",$", "");
                            }

                            if ( correct_questions.length() > 0 )
                                correct_answers_questions = correct_questions.toString().replaceAll(",$", "");

                            if ( wrong_questions.length() > 0 )
                                wrong_answers_questions = wrong_questions.toString().replaceAll(",$", "");
                        }
                        // Favourites go to the separate favourites preference as well as into the
                        // stats record.
                        if ( !favorites_questions.isEmpty() )
                            addFavorite( favorites_questions );
                    }

                    // The pending record from an earlier save. An empty value means nothing is
                    // waiting, and the new stats are processed on their own.
                    String currentStats = prefs.getString("questions_stats");
                    // Lists that had no ids are set to "" rather than null, which the isEmpty()
                    // calls in mergeStats and the length checks in processStats rely on.
                    UserQuestionStats new_stats = new UserQuestionStats();
                    new_stats.setArtCorrect(art_correct);
                    new_stats.setArtWrong(art_wrong);
                    new_stats.setEntertainmentCorrect(entertainment_correct);
                    new_stats.setEntertainmentWrong(entertainment_wrong);
                    new_stats.setFilmsCorrect(films_correct);
                    new_stats.setFilmsWrong(films_wrong);
                    new_stats.setGeographyCorrect(geography_correct);
                    new_stats.setGeographyWrong(geography_wrong);
                    new_stats.setHistoryCorrect(history_correct);
                    new_stats.setHistoryWrong(history_wrong);
                    new_stats.setLiteratureCorrect(literature_correct);
                    new_stats.setLiteratureWrong(literature_wrong);
                    new_stats.setMusicCorrect(music_correct);
                    new_stats.setMusicWrong(music_wrong);
                    new_stats.setPhilosophyCorrect(philosophy_correct);
                    new_stats.setPhilosophyWrong(philosophy_wrong);
                    new_stats.setScienceCorrect(science_correct);
                    new_stats.setScienceWrong(science_wrong);
                    new_stats.setSportCorrect(sport_correct);
                    new_stats.setSportWrong(sport_wrong);
                    new_stats.setFavorites(favorites_questions);
                    new_stats.setUserCorrect(correct_answers_questions);
                    new_stats.setUserWrong(wrong_answers_questions);
                    new_stats.setUpVotes(upVotes);
                    new_stats.setDownVotes(downVotes);

                    if (currentStats.isEmpty()) {
                        // no stored stats yet
                        processStats(new_stats);
                    } else {
                        // current stats exist in shared prefs
                        UserQuestionStats current_stats = (UserQuestionStats) gson.fromJson(currentStats, new TypeToken<UserQuestionStats>(){}.getType());
                        // The stored JSON is parsed back into UserQuestionStats and combined with
                        // this run's results, so the new totals include every earlier batch that
                        // has not been uploaded.
                        processStats( mergeStats(current_stats, new_stats) );
                    }
                }
            } catch ( Exception e) {
                // The message is concatenated with "" so that a null exception message still logs
                // as text.
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e( "quiz360", "" + e.getMessage() );
            }
        }
    }
}
