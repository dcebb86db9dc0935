/*
 * Shows a quiz leaderboard in one list that switches among six boards: all-time, last 24 hours and
 * weekly, each either global or limited to the player's country. The board is held in selectedTab.
 * The fetch and populate methods check it, so a result is shown only if its board is still
 * selected. Each board has three data sets: the top list, the player's rank and the rows around
 * the player. Each set is fetched with Retrofit, stored in PreferenceHelper as a JSON string with
 * a timestamp, and reused while it is younger than cacheDurationMillis. Tapping the player's
 * header row shows the rows around the player, the floating button returns to the top list, and
 * countdowns show the time left to the daily or weekly reset.
 */
package app.quiz.question;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import app.game.PreferenceHelper;
import app.quiz.adapters.LeaderboardAdapter;

import com.google.gson.JsonObject;

import cn.iwgang.countdownview.CountdownView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.ApiLeaderboardRequest;
import qualatix.com.quiz360.model.ApiUserLeaderboardRankRequest;
import qualatix.com.quiz360.model.ApiUserTopScoresList;
import qualatix.com.quiz360.model.LeaderboardItem;
import qualatix.com.quiz360.utils.Utils;

/**
 * Board choice, adapters, lists and ranks live in fields, and cached payloads live in preferences,
 * so they outlast the views that onCreateView inflates again. Lifecycle order is onAttach,
 * onCreate, onCreateView, then onResume.
 */
public class LeaderboardFragment extends Fragment {

    /**
     * Set in onAttach. trackScreenView and onResume test it for null before logging.
     */
    private FirebaseAnalytics analytics;
    /**
     * One list shows whichever board is selected and also the rows around the player. The populate
     * methods swap adapters on it rather than building new views. onCreateView replaces this
     * reference with the newly inflated view each time it runs.
     */
    RecyclerView recyclerView;
    /**
     * One adapter per board, created on that board's first successful populateLeaderboard and then
     * kept. Switching back to a board reuses its adapter, and only the contents of its list
     * change.
     */
    RecyclerView.Adapter globalAllTimeAdapter;
    RecyclerView.Adapter localAllTimeAdapter;
    RecyclerView.Adapter global24HoursAdapter;
    RecyclerView.Adapter local24HoursAdapter;
    RecyclerView.Adapter globalWeeklyAdapter;
    RecyclerView.Adapter localWeeklyAdapter;
    /**
     * Unlike the per-board adapters, this is rebuilt around a new list on every
     * populateUserLeaderboard call.
     */
    RecyclerView.Adapter userListAdapter;

    /**
     * Header row for the player. Position and score are overwritten by rank responses or the rank
     * cache. Name and level are set only from preferences in onCreateView.
     */
    TextView userPositionText;
    TextView userNameText;
    TextView userScoreText;
    TextView userLevelText;
    CircleImageView userImage;
    ConstraintLayout userRankLayout;

    /**
     * Three period buttons and the local/global toggle. Each handler changes selectedTab and then
     * reloads through refreshLeaderboard.
     */
    Button allTimeButton;
    Button dailyButton;
    Button weeklyButton;
    Button localGlobalButton;

    // 1/2 all time, 3/4 last 24 hours, 5/6 weekly; odd is global, even is local
    int selectedTab;
    /**
     * Backing lists, one per board. populateLeaderboard clears and refills them in place, so the
     * object handed to a board's adapter when it was created is the one that receives the new rows
     * before notifyDataSetChanged.
     */
    ArrayList<LeaderboardItem> globalAllTimeItems;
    ArrayList<LeaderboardItem> localAllTimeItems;
    ArrayList<LeaderboardItem> global24HoursItems;
    ArrayList<LeaderboardItem> local24HoursItems;
    ArrayList<LeaderboardItem> globalWeeklyItems;
    ArrayList<LeaderboardItem> localWeeklyItems;
    ImageView userCountryImage;

    /**
     * dailyCountdown counts to the daily reset and also stands in for the weekly countdown during
     * the last 24 hours before the weekly reset (see updateCountdowns).
     */
    CountdownView dailyCountdown;
    CountdownView weeklyCountdown;

    /**
     * Player's rank on the selected board, as last read from a rank response or the rank cache.
     * populateUserLeaderboard compares row positions with it and treats 0 or below as unknown.
     */
    int userRank;
    /**
     * Per-board values that buildOffsetArrays copies into offsetValues. The copy is taken when the
     * arrays are built, so a later write to one of these fields reaches the array only after
     * another build.
     */
    private int local24HoursOffset = 0;
    private int globalWeeklyOffset = 0;
    private int localWeeklyOffset = 0;
    private int globalAllTimeOffset = 0;
    private int localAllTimeOffset = 0;
    private int global24HoursOffset = 0;

    private boolean pendingFlag = true;
    private int pageSize = 5;
    TextView noInternetText;
    ProgressBar loadingBar;
    ProgressBar userRankLoader;

    LeaderboardHost host;

    PreferenceHelper prefs;
    ApplicationData applicationData;
    FloatingActionButton refreshButton;
    LinearLayoutManager layoutManager;

    /**
     * Per-board values copied into firstPositions, secondPositions and thirdPositions by
     * buildOffsetArrays, with the same snapshot rule as the offset fields.
     */
    int local24HoursFirst;
    int local24HoursSecond;
    int local24HoursThird;
    int globalWeeklyFirst;
    int globalWeeklySecond;
    int globalWeeklyThird;
    int localWeeklyFirst;
    int localWeeklySecond;
    int localWeeklyThird;
    int globalAllTimeFirst;
    int globalAllTimeSecond;
    int globalAllTimeThird;
    int localAllTimeFirst;
    int localAllTimeSecond;
    int localAllTimeThird;
    int global24HoursFirst;
    int global24HoursSecond;
    int global24HoursThird;
    /**
     * Per-board request offsets, all starting at 0. They are copied into requestOffsets, and
     * fetchLeaderboardForTab sends the copied value as the page offset of a top-list request.
     */
    int local24HoursRequest = 0;
    int globalWeeklyRequest = 0;
    int localWeeklyRequest = 0;
    int globalAllTimeRequest = 0;
    int localAllTimeRequest = 0;
    int global24HoursRequest = 0;

    /**
     * Six-slot arrays filled by buildOffsetArrays. Slot 0 is all-time global, 1 all-time local, 2
     * 24-hour global, 3 24-hour local, 4 weekly global and 5 weekly local.
     */
    int[] firstPositions;
    int[] secondPositions;
    int[] thirdPositions;
    int[] offsetValues;
    int[] requestOffsets;

    /**
     * Starts true and is cleared by loadUserPhoto when no photo is stored.
     */
    boolean hasUserPhoto = true;
    int defaultTab = 1;
    /**
     * Starts true so the first onResume loads the board. loadLeaderboard sets it false, and this
     * class does not set it back.
     */
    boolean needsRefresh = true;
    /**
     * Rank sent when the rows around the player are requested. It stays -1 until a rank response
     * or a cached rank for the selected board has been read.
     */
    int lastRank = -1;

    /**
     * Number of list rows laid out when the rows around the player were requested. It is used to
     * place the player's row near the middle once the response arrives.
     */
    int visibleChildCount = 0;
    /**
     * Lifetime of every cached data set: 90,000 ms, that is 90 seconds.
     */
    long cacheDurationMillis = 90000L;

    /**
     * Tells whether the cached rows around the player for a board are recent enough to show
     * without a request. It reads the timestamp that cacheUserLeaderboard writes, so these key
     * names must stay in step with cacheUserLeaderboard and clearUpdateTimestamps. A tab outside 1
     * to 6 leaves the timestamp at 0 and counts as stale.
     */
    private boolean isUserListFresh(int tab) {
        long lastUpdate = 0;
        if (tab == 2) {
            lastUpdate = prefs.getLong("leaderboard_user_all_local_update");
        } else if (tab == 4) {
            lastUpdate = prefs.getLong("leaderboard_user_24_local_update");
        } else if (tab == 6) {
            lastUpdate = prefs.getLong("leaderboard_user_weekly_local_update");
        } else if (tab == 1) {
            lastUpdate = prefs.getLong("leaderboard_user_all_update");
        } else if (tab == 3) {
            lastUpdate = prefs.getLong("leaderboard_user_24_update");
        } else if (tab == 5) {
            lastUpdate = prefs.getLong("leaderboard_user_weekly_update");
        }
        // Zero means the board was never cached or was cleared by clearUpdateTimestamps, so a
        // request is forced.
        if (lastUpdate == 0) return false;
        long now = Calendar.getInstance().getTimeInMillis();
        // Example: stored at 1,000,000 and now 1,060,000 gives 60,000, which is fresh. Now
        // 1,091,000 gives 91,000, which is over 90,000 and stale.
        return (now - lastUpdate) <= cacheDurationMillis;
    }

    /**
     * Same check as isUserListFresh, applied to the player's rank and the timestamps written by
     * cacheUserRank. clearUpdateTimestamps does not touch these keys, so a board whose lists were
     * cleared can still show a cached rank.
     */
    private boolean isUserRankFresh(int tab) {
        long lastUpdate = 0;
        if (tab == 2) {
            lastUpdate = prefs.getLong("leaderboard_user_rank_all_local_update");
        } else if (tab == 4) {
            lastUpdate = prefs.getLong("leaderboard_user_rank_24_local_update");
        } else if (tab == 6) {
            lastUpdate = prefs.getLong("leaderboard_user_rank_weekly_local_update");
        } else if (tab == 1) {
            lastUpdate = prefs.getLong("leaderboard_user_rank_all_update");
        } else if (tab == 3) {
            lastUpdate = prefs.getLong("leaderboard_user_rank_24_update");
        } else if (tab == 5) {
            lastUpdate = prefs.getLong("leaderboard_user_rank_weekly_update");
        }
        if (lastUpdate == 0) return false;
        long now = Calendar.getInstance().getTimeInMillis();
        return (now - lastUpdate) <= cacheDurationMillis;
    }

    /**
     * Shows the selected board's top list from its cached string; loadLeaderboard calls it only
     * after isLeaderboardFresh has passed. If the string is not a JSON array, populateLeaderboard
     * records the exception and the old rows stay.
     */
    private void loadCachedLeaderboard() {
        if (selectedTab == 2) {
            populateLeaderboard(prefs.getString("leaderboard_all_local"), selectedTab);
        } else if (selectedTab == 4) {
            populateLeaderboard(prefs.getString("leaderboard_24_local"), selectedTab);
        } else if (selectedTab == 6) {
            populateLeaderboard(prefs.getString("leaderboard_weekly_local"), selectedTab);
        } else if (selectedTab == 1) {
            populateLeaderboard(prefs.getString("leaderboard_all"), selectedTab);
        } else if (selectedTab == 3) {
            populateLeaderboard(prefs.getString("leaderboard_24"), selectedTab);
        } else if (selectedTab == 5) {
            populateLeaderboard(prefs.getString("leaderboard_weekly"), selectedTab);
        }
    }

    /**
     * Shows the cached rows around the player for the selected board, using strings stored by
     * cacheUserLeaderboard; onUserRankClick calls it only while isUserListFresh holds.
     */
    private void loadCachedUserLeaderboard() {
        if (selectedTab == 2) {
            populateUserLeaderboard(prefs.getString("leaderboard_user_all_local"), selectedTab);
        } else if (selectedTab == 4) {
            populateUserLeaderboard(prefs.getString("leaderboard_user_24_local"), selectedTab);
        } else if (selectedTab == 6) {
            populateUserLeaderboard(prefs.getString("leaderboard_user_weekly_local"), selectedTab);
        } else if (selectedTab == 1) {
            populateUserLeaderboard(prefs.getString("leaderboard_user_all"), selectedTab);
        } else if (selectedTab == 3) {
            populateUserLeaderboard(prefs.getString("leaderboard_user_24"), selectedTab);
        } else if (selectedTab == 5) {
            populateUserLeaderboard(prefs.getString("leaderboard_user_weekly"), selectedTab);
        }
    }

    /**
     * Requests one page of the top list for board rankType starting at offset. The page is shown
     * if that board is still selected, and cached only when it was shown. When another board is
     * selected, nothing is sent.
     */
    private void fetchLeaderboard(int rankType, int offset) {
        if (selectedTab == rankType) {
            // Offline is checked before any request is built, so no call is queued without a
            // network.
            if (Utils.isNetworkAvailable(getActivity())) {
                noInternetText.setVisibility(View.INVISIBLE);
                final HttpLoggingInterceptor logging =
                        new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC);
                final OkHttpClient.Builder httpClient =
                        new OkHttpClient.Builder().addInterceptor(logging);
                // A new client, Retrofit instance and service are built on every call, and nothing
                // is kept between requests.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://api.example/service1.svc/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(httpClient.build())
                        .build();
                Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);
                ApiLeaderboardRequest request = new ApiLeaderboardRequest();
                request.setCategory("general");
                request.setPeriod(rankType);
                request.setOffset(offset);
                String lang = prefs.getLanguage();
                // Only Hebrew is passed through; any other stored language is sent as English.
                lang = lang.equals("he") ? lang : "en";
                request.setLang(lang);
                request.setToken(prefs.getString("app_token"));
                // Global boards (odd tabs) send an empty country, and local boards (even tabs)
                // send the player's stored country.
                if (rankType == 1 || rankType == 3 || rankType == 5) {
                    request.setCountry("");
                } else {
                    request.setCountry(prefs.getString("user_country"));
                }
                Call<JsonObject> call = service.getTopScores(request);
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.body() != null) {
                            // The body is cut to its first JSON object, and its "payload" field is
                            // read as a string holding the array of rows.
                            String cleaned_response = Utils.getFirstJsonObject(response.body().toString());
                            try {
                                String payload = new JSONObject(cleaned_response).getString("payload");
                                // populateLeaderboard returns false when the player switched
                                // boards during the request or the payload did not parse, so only
                                // a payload that was actually shown reaches the cache.
                                boolean success = populateLeaderboard(payload, rankType);
                                if (success) {
                                    cacheLeaderboard(payload, rankType);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Hides the spinner so it does not stay after a failed request. The list
                        // keeps what it showed, or stays hidden if loadLeaderboard hid it.
                        try {
                            if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                });
            } else {
                // Offline: no request is made, and the no-internet message replaces the spinner.
                loadingBar.setVisibility(View.INVISIBLE);
                noInternetText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Requests the player's rank and period score on board rankType and caches the payload. If the
     * board is still selected, it updates the header, stores the score for later requests of the
     * rows around the player, and may show the tooltip. While the request runs, a spinner replaces
     * the position number.
     */
    private void fetchUserRank(int rankType) {
        if (selectedTab == rankType) {
            // As in fetchLeaderboard, nothing is sent offline; only the spinner is hidden.
            if (Utils.isNetworkAvailable(getActivity())) {
                final HttpLoggingInterceptor logging =
                        new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
                final OkHttpClient.Builder httpClient =
                        new OkHttpClient.Builder();
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://api.example/service1.svc/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(httpClient.build())
                        .build();
                Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);
                ApiUserLeaderboardRankRequest request = new ApiUserLeaderboardRankRequest();
                userRankLoader.setVisibility(View.VISIBLE);
                userPositionText.setVisibility(View.INVISIBLE);
                request.setRankType(rankType);
                request.setToken(prefs.getString("app_token"));
                // only local leaderboards send the country
                if (rankType == 2 || rankType == 4 || rankType == 6) {
                    request.setCountry(prefs.getString("user_country"));
                }
                Call<JsonObject> call = service.getLeaderboardUserRank(request);
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.body() != null) {
                            String cleaned_response = Utils.getFirstJsonObject(response.body().toString());
                            try {
                                String payload = new JSONObject(cleaned_response).getString("payload");
                                if (payload != null && payload != "") {
                                    // Cached before the selected-board check, so a rank for a
                                    // board the player has since left is still saved for
                                    // showCachedUserRank.
                                    cacheUserRank(payload, rankType);
                                    if (rankType == selectedTab) {
                                        JSONObject obj = new JSONObject(payload);
                                        userRank = obj.getInt("rank");
                                        userPositionText.setText("" + NumberFormat.getIntegerInstance().format(userRank));
                                        userRankLoader.setVisibility(View.INVISIBLE);
                                        userPositionText.setVisibility(View.VISIBLE);
                                        // The score field follows the period: all-time reads
                                        // score, 24-hour reads dailyScore and weekly reads
                                        // weeklyScore. Each value is stored under a per-period
                                        // key, shared by the local and global board, which
                                        // fetchUserTopScores sends back.
                                        if (rankType == 1 || rankType == 2) {
                                            userScoreText.setText("" + obj.get("score"));
                                            prefs.putInt("user_score_server", obj.getInt("score"));
                                        } else if (rankType == 3 || rankType == 4) {
                                            userScoreText.setText("" + obj.get("dailyScore"));
                                            prefs.putInt("daily_user_score_server", obj.getInt("dailyScore"));
                                        } else if (rankType == 6 || rankType == 5) {
                                            userScoreText.setText("" + obj.get("weeklyScore"));
                                            prefs.putInt("weekly_user_score_server", obj.getInt("weeklyScore"));
                                        }
                                        // Kept so that a tap on the header row asks for the rows
                                        // around this rank.
                                        lastRank = userRank;
                                        // Offered only after a rank has been shown, so the tooltip
                                        // points at a filled-in row.
                                        showTooltip();
                                    }
                                }
                            } catch (JSONException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Brings back the position text, which still holds its previous value, in
                        // place of the spinner.
                        userRankLoader.setVisibility(View.INVISIBLE);
                        userPositionText.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // no internet
                if (userRankLoader != null) userRankLoader.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Requests the rows around the player on board rankType, sending the player's rank and stored
     * period score, then caches and shows the result. When another board is selected, nothing is
     * sent, but the row count is still recorded.
     */
    private void fetchUserTopScores(int rankType, int rank) {
        // Taken before the response replaces the adapter, so it counts the rows laid out now.
        // Hiding the list beforehand in onUserRankClick only makes it invisible, and its children
        // are still attached.
        visibleChildCount = recyclerView.getChildCount();
        if (selectedTab == rankType) {
            if (Utils.isNetworkAvailable(getActivity())) {
                noInternetText.setVisibility(View.INVISIBLE);
                final HttpLoggingInterceptor logging =
                        new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
                final OkHttpClient.Builder httpClient =
                        new OkHttpClient.Builder();
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://api.example/service1.svc/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(httpClient.build())
                        .build();
                Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);
                ApiUserTopScoresList request = new ApiUserTopScoresList();
                request.setRankType(rankType);
                // lastRank, which is -1 if no rank has been read for this board yet.
                request.setRank(rank);
                // Sends the score that fetchUserRank stored for the same period. A period with
                // nothing stored sends whatever prefs.getInt returns for a missing key.
                if (rankType == 1 || rankType == 2) {
                    request.setScore(prefs.getInt("user_score_server"));
                } else if (rankType == 3 || rankType == 4) {
                    request.setScore(prefs.getInt("daily_user_score_server"));
                } else if (rankType == 6 || rankType == 5) {
                    request.setScore(prefs.getInt("weekly_user_score_server"));
                }
                request.setToken(prefs.getString("app_token"));
                // Unlike the other two requests, the country is sent for global boards as well.
                request.setCountry(prefs.getString("user_country"));
                Call<JsonObject> call = service.getUserTopScoresList(request);
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.body() != null) {
                            String cleaned_response = Utils.getFirstJsonObject(response.body().toString());
                            try {
                                String payload = new JSONObject(cleaned_response).getString("payload");
                                // Cached before populateUserLeaderboard checks the board, so a
                                // late response is still saved for its own board even when it is
                                // not shown.
                                cacheUserLeaderboard(payload, rankType);
                                populateUserLeaderboard(payload, rankType);
                            } catch (JSONException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        try {
                            if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                });
            } else {
                loadingBar.setVisibility(View.INVISIBLE);
                noInternetText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reloads a newly chosen board: hides the refresh button, resets the countdowns, loads the top
     * list from cache or server, requests the rank and logs the screen.
     */
    private void refreshLeaderboard() {
        if (refreshButton != null) refreshButton.setVisibility(View.INVISIBLE);
        updateCountdowns(selectedTab);
        loadLeaderboard();
        // Unlike the refresh button and onResume, a board change skips the rank cache and always
        // asks the server.
        fetchUserRank(selectedTab);
        trackScreenView();
    }

    /**
     * Takes a snapshot of the per-board fields into the six-slot arrays. onCreate calls it, and
     * loadLeaderboard calls it again when requestOffsets is still null.
     */
    private void buildOffsetArrays() {
        firstPositions = new int[6];
        firstPositions[3] = local24HoursFirst;
        firstPositions[4] = globalWeeklyFirst;
        firstPositions[5] = localWeeklyFirst;
        firstPositions[0] = globalAllTimeFirst;
        firstPositions[1] = localAllTimeFirst;
        firstPositions[2] = global24HoursFirst;
        thirdPositions = new int[6];
        thirdPositions[3] = local24HoursThird;
        thirdPositions[4] = globalWeeklyThird;
        thirdPositions[5] = localWeeklyThird;
        thirdPositions[0] = globalAllTimeThird;
        thirdPositions[1] = localAllTimeThird;
        thirdPositions[2] = global24HoursThird;
        secondPositions = new int[6];
        secondPositions[3] = local24HoursSecond;
        secondPositions[4] = globalWeeklySecond;
        secondPositions[5] = localWeeklySecond;
        secondPositions[0] = globalAllTimeSecond;
        secondPositions[1] = localAllTimeSecond;
        secondPositions[2] = global24HoursSecond;

        offsetValues = new int[6];
        offsetValues[3] = local24HoursOffset;
        offsetValues[4] = globalWeeklyOffset;
        offsetValues[5] = localWeeklyOffset;
        offsetValues[0] = globalAllTimeOffset;
        offsetValues[1] = localAllTimeOffset;
        offsetValues[2] = global24HoursOffset;

        requestOffsets = new int[6];
        requestOffsets[3] = local24HoursRequest;
        requestOffsets[4] = globalWeeklyRequest;
        requestOffsets[5] = localWeeklyRequest;
        requestOffsets[0] = globalAllTimeRequest;
        requestOffsets[1] = localAllTimeRequest;
        requestOffsets[2] = global24HoursRequest;
    }

    /**
     * Zeroes the timestamps of the rows around the player and of the top list for one board. The
     * next isUserListFresh and isLeaderboardFresh checks then fail and both are fetched again. The
     * cached strings themselves are left in place.
     */
    private void clearUpdateTimestamps(int tab) {
        if (tab == 2) {
            prefs.putLong("leaderboard_user_all_local_update", 0L);
            prefs.putLong("leaderboard_all_update_local", 0L);
        } else if (tab == 4) {
            prefs.putLong("leaderboard_user_24_local_update", 0L);
            prefs.putLong("leaderboard_24_update_local", 0L);
        } else if (tab == 6) {
            prefs.putLong("leaderboard_user_weekly_local_update", 0L);
            prefs.putLong("leaderboard_weekly_update_local", 0L);
        } else if (tab == 1) {
            prefs.putLong("leaderboard_user_all_update", 0L);
            prefs.putLong("leaderboard_all_update", 0L);
        } else if (tab == 3) {
            prefs.putLong("leaderboard_user_24_update", 0L);
            prefs.putLong("leaderboard_24_update", 0L);
        } else if (tab == 5) {
            prefs.putLong("leaderboard_user_weekly_update", 0L);
            prefs.putLong("leaderboard_weekly_update", 0L);
        }
    }

    /**
     * Switches to all-time and keeps the scope: 3 or 5 (global) go to 1, and 4 or 6 (local) go to
     * 2. A tap while all-time is already selected does nothing.
     */
    private void onAllTimeClicked(View view) {
        if (selectedTab != 1 && selectedTab != 2) {
            if (selectedTab == 3 || selectedTab == 5) {
                selectedTab = 1;
            } else {
                selectedTab = 2;
            }
            updateTabColors(selectedTab);
            refreshLeaderboard();
        }
    }

    /**
     * Switches to the 24-hour board in the same scope: 1 or 5 go to 3, and any other value except
     * 3 or 4 goes to 4. A tap while a 24-hour board is selected does nothing.
     */
    private void onDailyClicked(View view) {
        if (selectedTab != 4 && selectedTab != 3) {
            if (selectedTab == 1 || selectedTab == 5) {
                selectedTab = 3;
            } else {
                selectedTab = 4;
            }
            updateTabColors(selectedTab);
            refreshLeaderboard();
        }
    }

    /**
     * Switches to weekly in the same scope: 1 or 3 go to 5, and any other value except 5 or 6 goes
     * to 6. A tap while weekly is selected does nothing.
     */
    private void onWeeklyClicked(View view) {
        if (selectedTab != 6 && selectedTab != 5) {
            if (selectedTab == 1 || selectedTab == 3) {
                selectedTab = 5;
            } else {
                selectedTab = 6;
            }
            updateTabColors(selectedTab);
            refreshLeaderboard();
        }
    }

    /**
     * Flips scope within the same period by moving between the two tabs of a pair, so 3 becomes 4
     * and 4 becomes 3, and gives the toggle the matching background. The reload runs even when
     * selectedTab was outside 1 to 6 and nothing changed.
     */
    private void onLocalGlobalClicked(View view) {
        if (selectedTab == 1 || selectedTab == 3 || selectedTab == 5) {
            selectedTab = selectedTab + 1;
            localGlobalButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_location_local));
        } else {
            if (selectedTab == 2 || selectedTab == 4 || selectedTab == 6) {
                selectedTab = selectedTab - 1;
                localGlobalButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_location_global));
            }
        }
        refreshLeaderboard();
    }

    /**
     * Paints the period button for tab in white and dims the other two. Scope plays no part in the
     * colours.
     */
    private void updateTabColors(int tab) {
        if (tab == 1 || tab == 2) {
            allTimeButton.setTextColor(getActivity().getResources().getColor(R.color.white));
            dailyButton.setTextColor(getActivity().getResources().getColor(R.color.leaderboard_tabs_not_selected));
            weeklyButton.setTextColor(getActivity().getResources().getColor(R.color.leaderboard_tabs_not_selected));
        } else if (tab == 3 || tab == 4) {
            dailyButton.setTextColor(getActivity().getResources().getColor(R.color.white));
            allTimeButton.setTextColor(getActivity().getResources().getColor(R.color.leaderboard_tabs_not_selected));
            weeklyButton.setTextColor(getActivity().getResources().getColor(R.color.leaderboard_tabs_not_selected));
        } else if (tab == 6 || tab == 5) {
            weeklyButton.setTextColor(getActivity().getResources().getColor(R.color.white));
            dailyButton.setTextColor(getActivity().getResources().getColor(R.color.leaderboard_tabs_not_selected));
            allTimeButton.setTextColor(getActivity().getResources().getColor(R.color.leaderboard_tabs_not_selected));
        }
    }

    /**
     * Logs a screen view named after the selected board; for example, tab 4 gives
     * Leaderboard_local_24_hours. A failure is recorded and does not interrupt refreshLeaderboard.
     */
    private void trackScreenView() {
        try {
            if (analytics != null) {
                Bundle b = new Bundle();
                b.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Leaderboard_" + getScreenName(selectedTab));
                analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, b);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sets the toggle background from tab alone. onCreateView uses it so the toggle matches a
     * board restored from preferences.
     */
    private void updateScopeBackground(int tab) {
        if (tab == 1 || tab == 3 || tab == 5) {
            localGlobalButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_location_global));
        } else if (tab == 2 || tab == 4 || tab == 6) {
            localGlobalButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_location_local));
        }
    }

    /**
     * Parses a JSON array of rows into the board's backing list and shows it through the board's
     * adapter. It returns true only when tab is the selected board and every row parsed, and
     * fetchLeaderboard caches only on true. For a board that is not selected, nothing is parsed or
     * changed.
     */
    private boolean populateLeaderboard(String response, int tab) {
        if (tab == selectedTab) {
            try {
                JSONArray jsonArray = new JSONArray(response);
                ArrayList<LeaderboardItem> list = null;
                // The array is parsed before any list is cleared, so a payload that is not an
                // array keeps the old rows. A row that fails to parse later leaves the list partly
                // refilled.
                if (tab == 1) {
                    if (globalAllTimeItems == null)
                        globalAllTimeItems = new ArrayList<LeaderboardItem>();
                    else
                        globalAllTimeItems.clear();
                    list = globalAllTimeItems;
                } else if (tab == 3) {
                    if (global24HoursItems == null)
                        global24HoursItems = new ArrayList<LeaderboardItem>();
                    else
                        global24HoursItems.clear();
                    list = global24HoursItems;
                } else if (tab == 5) {
                    if (globalWeeklyItems == null)
                        globalWeeklyItems = new ArrayList<LeaderboardItem>();
                    else
                        globalWeeklyItems.clear();
                    list = globalWeeklyItems;
                } else if (tab == 2) {
                    if (localAllTimeItems == null)
                        localAllTimeItems = new ArrayList<LeaderboardItem>();
                    else
                        localAllTimeItems.clear();
                    list = localAllTimeItems;
                } else if (tab == 4) {
                    if (local24HoursItems == null)
                        local24HoursItems = new ArrayList<LeaderboardItem>();
                    else
                        local24HoursItems.clear();
                    list = local24HoursItems;
                } else if (tab == 6) {
                    if (localWeeklyItems == null)
                        localWeeklyItems = new ArrayList<LeaderboardItem>();
                    else
                        localWeeklyItems.clear();
                    list = localWeeklyItems;
                }
                // Each row needs position, level, score, name, imageUrl and country. A missing key
                // throws JSONException and the method returns false.
                for (int i = 0; i < jsonArray.length(); i++) {
                    LeaderboardItem item = new LeaderboardItem();
                    item.setPosition(jsonArray.getJSONObject(i).getInt("position"));
                    item.setLevel(jsonArray.getJSONObject(i).getInt("level"));
                    item.setScore(jsonArray.getJSONObject(i).getInt("score"));
                    item.setName(jsonArray.getJSONObject(i).getString("name"));
                    item.setImageUrl(jsonArray.getJSONObject(i).getString("imageUrl"));
                    item.setCountry(jsonArray.getJSONObject(i).getString("country"));
                    list.add(item);
                }
                // On a board's first display its adapter is created on its list. After that, the
                // kept adapter is notified and swapped back in. swapAdapter is used whenever the
                // list already has an adapter, so the previous board's row views are removed and
                // recycled.
                if (tab == 1) {
                    if (globalAllTimeAdapter == null) {
                        globalAllTimeAdapter = new LeaderboardAdapter(getActivity(), list, true);
                        if (recyclerView.getAdapter() != null) {
                            recyclerView.swapAdapter(globalAllTimeAdapter, true);
                        } else {
                            recyclerView.setAdapter(globalAllTimeAdapter);
                        }
                    } else {
                        globalAllTimeAdapter.notifyDataSetChanged();
                        if (recyclerView.getAdapter() != null)
                            recyclerView.swapAdapter(globalAllTimeAdapter, true);
                    }
                } else if (tab == 4) {
                    if (local24HoursAdapter == null) {
                        local24HoursAdapter = new LeaderboardAdapter(getActivity(), list, true);
                        if (recyclerView.getAdapter() != null)
                            recyclerView.swapAdapter(local24HoursAdapter, true);
                        else
                            recyclerView.setAdapter(local24HoursAdapter);
                    } else {
                        local24HoursAdapter.notifyDataSetChanged();
                        if (recyclerView.getAdapter() != null)
                            recyclerView.swapAdapter(local24HoursAdapter, true);
                    }
                } else if (tab == 3) {
                    if (global24HoursAdapter == null) {
                        global24HoursAdapter = new LeaderboardAdapter(getActivity(), list, true);
                        if (recyclerView.getAdapter() != null) {
                            recyclerView.swapAdapter(global24HoursAdapter, true);
                        } else {
                            recyclerView.setAdapter(global24HoursAdapter);
                        }
                    } else {
                        global24HoursAdapter.notifyDataSetChanged();
                        if (recyclerView.getAdapter() != null)
                            recyclerView.swapAdapter(global24HoursAdapter, true);
                    }
                } else if (tab == 5) {
                    if (globalWeeklyAdapter == null) {
                        globalWeeklyAdapter = new LeaderboardAdapter(getActivity(), list, true);
                        if (recyclerView.getAdapter() != null) {
                            recyclerView.swapAdapter(globalWeeklyAdapter, true);
                        } else {
                            recyclerView.setAdapter(globalWeeklyAdapter);
                        }
                    } else {
                        globalWeeklyAdapter.notifyDataSetChanged();
                        if (recyclerView.getAdapter() != null)
                            recyclerView.swapAdapter(globalWeeklyAdapter, true);
                    }
                } else if (tab == 2) {
                    if (localAllTimeAdapter == null) {
                        localAllTimeAdapter = new LeaderboardAdapter(getActivity(), list, true);
                        if (recyclerView.getAdapter() != null) {
                            recyclerView.swapAdapter(localAllTimeAdapter, true);
                        } else {
                            recyclerView.setAdapter(localAllTimeAdapter);
                        }
                    } else {
                        localAllTimeAdapter.notifyDataSetChanged();
                        if (recyclerView.getAdapter() != null)
                            recyclerView.swapAdapter(localAllTimeAdapter, true);
                    }
                } else if (tab == 6) {
                    if (localWeeklyAdapter == null) {
                        localWeeklyAdapter = new LeaderboardAdapter(getActivity(), list, true);
                        if (recyclerView.getAdapter() != null) {
                            recyclerView.swapAdapter(localWeeklyAdapter, true);
                        } else {
                            recyclerView.setAdapter(localWeeklyAdapter);
                        }
                    } else {
                        localWeeklyAdapter.notifyDataSetChanged();
                        if (recyclerView.getAdapter() != null)
                            recyclerView.swapAdapter(localWeeklyAdapter, true);
                    }
                }
                // A board that has just been shown starts scrolled to its first row.
                if (recyclerView != null) recyclerView.smoothScrollToPosition(0);
                if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                return true;
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Shows the countdown for tab's period: none for all-time, the daily one for 24-hour boards,
     * and for weekly boards the weekly one, or the daily one during the last 24 hours.
     */
    private void updateCountdowns(int tab) {
        if (tab == 2 || tab == 1) {
            if (weeklyCountdown != null) {
                weeklyCountdown.stop();
                weeklyCountdown.setVisibility(View.INVISIBLE);
            }
            if (dailyCountdown != null) {
                dailyCountdown.stop();
                dailyCountdown.setVisibility(View.INVISIBLE);
            }
        } else if (tab == 4 || tab == 3) {
            if (weeklyCountdown != null) {
                weeklyCountdown.stop();
                weeklyCountdown.setVisibility(View.INVISIBLE);
            }
            if (dailyCountdown != null) {
                dailyCountdown.setVisibility(View.VISIBLE);
                // millisUntilReset reads selectedTab, not tab. Every caller passes selectedTab, so
                // the two agree.
                long timeToExpiration = millisUntilReset();
                dailyCountdown.start(timeToExpiration);
            }
        } else if (tab == 6 || tab == 5) {
            if (weeklyCountdown != null) {
                weeklyCountdown.setVisibility(View.VISIBLE);
                // The threshold below, 24 × 60 × 60 × 1000, is 86,400,000 ms. At 90,000,000 ms
                // left the weekly countdown runs; at 80,000,000 ms the daily one takes over.
                long timeToExpiration = millisUntilReset();
                // under a day left: show the daily-style countdown instead
                if (timeToExpiration < 24 * 60 * 60 * 1000) {
                    weeklyCountdown.setVisibility(View.INVISIBLE);
                    dailyCountdown.setVisibility(View.VISIBLE);
                    dailyCountdown.start(timeToExpiration);
                } else {
                    dailyCountdown.setVisibility(View.INVISIBLE);
                    weeklyCountdown.setVisibility(View.VISIBLE);
                    weeklyCountdown.start(timeToExpiration);
                }
            }
        }
    }

    /**
     * Finds a flag drawable from the country name: spaces are removed, letters are lowered and
     * "_r" is appended, so "New Zealand" looks up newzealand_r. getIdentifier returns 0 when no
     * drawable has that name.
     */
    private void loadCountryFlag(String country, ImageView countryImage) {
        int id = getActivity().getResources().getIdentifier(country.replace(" ", "").toLowerCase() + "_r", "drawable", getActivity().getPackageName());
        countryImage.setImageResource(id);
    }

    /**
     * Shows the rows around the player in a newly built list and adapter and scrolls so the
     * player's row sits near the middle. It also shows the refresh button so the player can return
     * to the top list. It returns false for a board that is not selected or a payload that does
     * not parse.
     */
    private boolean populateUserLeaderboard(String response, int tab) {
        if (tab == selectedTab) {
            // Shown before parsing, so the way back to the top list appears even if this payload
            // fails.
            refreshButton.setVisibility(View.VISIBLE);
            try {
                JSONArray jsonArray = new JSONArray(response);
                ArrayList<LeaderboardItem> list = new ArrayList<LeaderboardItem>();
                // Stays 0 when no row is marked as the player, and the check below treats that
                // like a player row at the top.
                int currentUserIndex = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    LeaderboardItem item = new LeaderboardItem();
                    item.setPosition(jsonArray.getJSONObject(i).getInt("position"));
                    item.setLevel(jsonArray.getJSONObject(i).getInt("level"));
                    item.setScore(jsonArray.getJSONObject(i).getInt("score"));
                    item.setName(jsonArray.getJSONObject(i).getString("name"));
                    item.setImageUrl(jsonArray.getJSONObject(i).getString("imageUrl"));
                    item.setCountry(jsonArray.getJSONObject(i).getString("country"));
                    item.setUser(jsonArray.getJSONObject(i).getBoolean("isUser"));
                    if (item.isUser()) {
                        currentUserIndex = i;
                        // The header position is corrected from the row only when the row's
                        // position and the known rank are both positive and they differ.
                        if (item.getPosition() != userRank && userRank > 0 && item.getPosition() > 0) {
                            userPositionText.setText(NumberFormat.getIntegerInstance().format(item.getPosition()));
                        }
                    }
                    list.add(item);
                }
                userListAdapter = new LeaderboardAdapter(getActivity(), list, false);
                if (recyclerView.getAdapter() != null)
                    recyclerView.swapAdapter(userListAdapter, true);
                else
                    recyclerView.setAdapter(userListAdapter);
                // Needs the player's row beyond index 0 and inside the list.
                if (list.size() > currentUserIndex && currentUserIndex > 0) {
                    // Example: with visibleChildCount 9, offset is 4, so a player row at index 20
                    // asks the list to scroll to position 16.
                    int offset = (int) Math.floor(visibleChildCount / 2.0); // Puts the value in the middle
                    int posToGo = currentUserIndex - offset;
                    recyclerView.scrollToPosition(posToGo);
                } else {
                    // When the player's row is first or absent, the board's two list timestamps
                    // are zeroed, so the next tap and the next load both ask the server instead of
                    // reusing this result.
                    clearUpdateTimestamps(tab);
                }
                if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                return true;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Shows the rank tooltip at most once. The flag is saved before the tooltip is built, so if
     * showing fails it is not tried again. new Point().x is 0, so the value passed to maxWidth is -200.
     */
    private void showTooltip() {
        boolean userRankTooltip = prefs.getBoolean("leaderboard_tooltip", false);
        if (!userRankTooltip) {
            prefs.putBoolean("leaderboard_tooltip", true);
            // The tooltip uses id 101 and sits to the left of the player's row. It closes on a
            // touch inside or outside, or after 8,500 ms. It uses a 400 ms show delay and an 800
            // ms activate delay, and fades over 800 ms.
            it.sephiroth.android.library.tooltip.Tooltip.make(
                    getActivity(),
                    new it.sephiroth.android.library.tooltip.Tooltip.Builder(101)
                            .anchor(userRankLayout, it.sephiroth.android.library.tooltip.Tooltip.Gravity.LEFT)
                            .closePolicy(new it.sephiroth.android.library.tooltip.Tooltip.ClosePolicy()
                                    .insidePolicy(true, false)
                                    .outsidePolicy(true, false),
                                    8500L)
                            .activateDelay(800L)
                            .showDelay(400L)
                            .text(getString(R.string.tap_to_see_your_place_in_the_leaderboard))
                            .withStyleId(R.style.ToolTipLeaderboardLayoutCustomStyle)
                            .maxWidth(new Point().x - 200)
                            .withArrow(true)
                            .withOverlay(true)
                            .fadeDuration(800L)
                            .floatingAnimation(it.sephiroth.android.library.tooltip.Tooltip.AnimationBuilder.DEFAULT)
                            .build()
            ).show();
        }
    }

    /**
     * Shows the selected board's top list, from cache while it is fresh and from the server
     * otherwise. Before a fetch the list is hidden and the spinner shown; populateLeaderboard or a
     * failure or offline path hides the spinner again.
     */
    private void loadLeaderboard() {
        try {
            // Cleared first, so onResume stops starting reloads once one load has begun.
            needsRefresh = false;
            // Rebuilds the arrays if they were never built, since fetchLeaderboardForTab indexes
            // requestOffsets.
            if (requestOffsets == null) buildOffsetArrays();

            if (!isLeaderboardFresh(selectedTab)) {
                recyclerView.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                fetchLeaderboardForTab();
            } else {
                loadCachedLeaderboard();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Handles a tap on the player's header row. It shows the cached rows around the player while
     * they are fresh, or fetches them around lastRank.
     */
    private void onUserRankClick() {
        try {
            if (!isUserListFresh(selectedTab)) {
                recyclerView.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                fetchUserTopScores(selectedTab, lastRank);
            } else {
                loadCachedUserLeaderboard();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Used by onResume and the refresh button. The cached rank is shown while it is fresh;
     * otherwise it is fetched.
     */
    private void fetchUserRankIfStale(int tab) {
        if (!isUserRankFresh(tab)) {
            fetchUserRank(tab);
        } else {
            showCachedUserRank(tab);
        }
    }

    /**
     * Fills the header from the cached rank payload of tab, as fetchUserRank does, but it neither
     * stores the server score nor offers the tooltip. It returns early for a tab outside 1 to 6 or
     * one that is not selected.
     */
    private void showCachedUserRank(int tab) {
        String key = null;
        if (tab == 2) key = "leaderboard_user_rank_all_local";
        else if (tab == 4) key = "leaderboard_user_rank_24_local";
        else if (tab == 6) key = "leaderboard_user_rank_weekly_local";
        else if (tab == 1) key = "leaderboard_user_rank_all";
        else if (tab == 3) key = "leaderboard_user_rank_24";
        else if (tab == 5) key = "leaderboard_user_rank_weekly";
        // A cached string that is missing or not a JSON object throws inside the try, and the
        // exception is recorded.
        if (key == null || tab != selectedTab) return;
        try {
            JSONObject obj = new JSONObject(prefs.getString(key));
            userRank = obj.getInt("rank");
            userPositionText.setText("" + NumberFormat.getIntegerInstance().format(userRank));
            userRankLoader.setVisibility(View.INVISIBLE);
            userPositionText.setVisibility(View.VISIBLE);
            // The final else covers only 5 and 6, because every other value returned above.
            if (tab == 1 || tab == 2) {
                userScoreText.setText("" + obj.get("score"));
            } else if (tab == 3 || tab == 4) {
                userScoreText.setText("" + obj.get("dailyScore"));
            } else {
                userScoreText.setText("" + obj.get("weeklyScore"));
            }
            lastRank = userRank;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Each board reads a fixed slot of requestOffsets as its page offset: tab 1 reads slot 3, tab
     * 2 slot 4, tab 3 slot 5, tab 4 slot 0, tab 5 slot 1 and tab 6 slot 2.
     */
    private void fetchLeaderboardForTab() {
        if (selectedTab == 1)
            fetchLeaderboard(selectedTab, requestOffsets[3]);
        else if (selectedTab == 2)
            fetchLeaderboard(selectedTab, requestOffsets[4]);
        else if (selectedTab == 3)
            fetchLeaderboard(selectedTab, requestOffsets[5]);
        else if (selectedTab == 4)
            fetchLeaderboard(selectedTab, requestOffsets[0]);
        else if (selectedTab == 5)
            fetchLeaderboard(selectedTab, requestOffsets[1]);
        else if (selectedTab == 6)
            fetchLeaderboard(selectedTab, requestOffsets[2]);
    }

    /**
     * Stores a shown top-list payload and the current time under the board's keys.
     * isLeaderboardFresh reads these timestamps and clearUpdateTimestamps zeroes them. Local
     * timestamp keys end in "_update_local", unlike the "_local_update" ending of the keys for the
     * rows around the player.
     */
    private void cacheLeaderboard(String response, int tab) {
        if (tab == 2) {
            prefs.putString("leaderboard_all_local", response);
            prefs.putLong("leaderboard_all_update_local", Calendar.getInstance().getTimeInMillis());
        } else if (tab == 4) {
            prefs.putString("leaderboard_24_local", response);
            prefs.putLong("leaderboard_24_update_local", Calendar.getInstance().getTimeInMillis());
        } else if (tab == 6) {
            prefs.putString("leaderboard_weekly_local", response);
            prefs.putLong("leaderboard_weekly_update_local", Calendar.getInstance().getTimeInMillis());
        } else if (tab == 1) {
            prefs.putString("leaderboard_all", response);
            prefs.putLong("leaderboard_all_update", Calendar.getInstance().getTimeInMillis());
        } else if (tab == 3) {
            prefs.putString("leaderboard_24", response);
            prefs.putLong("leaderboard_24_update", Calendar.getInstance().getTimeInMillis());
        } else if (tab == 5) {
            prefs.putString("leaderboard_weekly", response);
            prefs.putLong("leaderboard_weekly_update", Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * Stores the rows around the player with the current time. isUserListFresh and
     * loadCachedUserLeaderboard read them, and clearUpdateTimestamps zeroes the timestamp.
     */
    private void cacheUserLeaderboard(String response, int tab) {
        if (tab == 2) {
            prefs.putString("leaderboard_user_all_local", response);
            prefs.putLong("leaderboard_user_all_local_update", Calendar.getInstance().getTimeInMillis());
        } else if (tab == 4) {
            prefs.putString("leaderboard_user_24_local", response);
            prefs.putLong("leaderboard_user_24_local_update", Calendar.getInstance().getTimeInMillis());
        } else if (tab == 6) {
            prefs.putString("leaderboard_user_weekly_local", response);
            prefs.putLong("leaderboard_user_weekly_local_update", Calendar.getInstance().getTimeInMillis());
        } else if (tab == 1) {
            prefs.putString("leaderboard_user_all", response);
            prefs.putLong("leaderboard_user_all_update", Calendar.getInstance().getTimeInMillis());
        } else if (tab == 3) {
            prefs.putString("leaderboard_user_24", response);
            prefs.putLong("leaderboard_user_24_update", Calendar.getInstance().getTimeInMillis());
        } else if (tab == 5) {
            prefs.putString("leaderboard_user_weekly", response);
            prefs.putLong("leaderboard_user_weekly_update", Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * Stores a rank payload with the current time for isUserRankFresh and showCachedUserRank. A
     * tab outside 1 to 6 stores nothing.
     */
    private void cacheUserRank(String payload, int tab) {
        if (tab == 2) {
            prefs.putString("leaderboard_user_rank_all_local", payload);
            prefs.putLong("leaderboard_user_rank_all_local_update", Calendar.getInstance().getTimeInMillis());
        } else if (tab == 4) {
            prefs.putString("leaderboard_user_rank_24_local", payload);
            prefs.putLong("leaderboard_user_rank_24_local_update", Calendar.getInstance().getTimeInMillis());
        } else if (tab == 6) {
            prefs.putString("leaderboard_user_rank_weekly_local", payload);
            prefs.putLong("leaderboard_user_rank_weekly_local_update", Calendar.getInstance().getTimeInMillis());
        } else if (tab == 1) {
            prefs.putString("leaderboard_user_rank_all", payload);
            prefs.putLong("leaderboard_user_rank_all_update", Calendar.getInstance().getTimeInMillis());
        } else if (tab == 3) {
            prefs.putString("leaderboard_user_rank_24", payload);
            prefs.putLong("leaderboard_user_rank_24_update", Calendar.getInstance().getTimeInMillis());
        } else if (tab == 5) {
            prefs.putString("leaderboard_user_rank_weekly", payload);
            prefs.putLong("leaderboard_user_rank_weekly_update", Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * Returns the milliseconds from now until 23:59:59 of the reset day on the New York wall
     * clock. The reset day is today for 24-hour boards and the coming Sunday for weekly boards.
     * For other boards the date stays the device's today.
     */
    private long millisUntilReset() {
        final TimeZone USEast = TimeZone.getTimeZone("America/New_York");
        // Offsets are cut to whole hours by integer division, so a zone at UTC+5:30 counts as +5
        // and its half hour is dropped.
        long diffES = USEast.getOffset(System.currentTimeMillis()) / (1000 * 60 * 60);
        TimeZone tzoffSet = TimeZone.getDefault();
        long diffInHours = (tzoffSet.getOffset(System.currentTimeMillis()) / (1000 * 60 * 60));
        // Hours by which the device zone is ahead of New York. Example: a device at UTC+2 with New
        // York at UTC-5 gives 2 - (-5) = 7.
        int diffHours = -(int) diffES + (int) diffInHours;
        Calendar midnight = Calendar.getInstance();
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Moving the current time back by that gap gives a Calendar whose fields read as New York
        // wall time. In the example, 10:00 on the device reads 03:00.
        calendar.add(Calendar.HOUR_OF_DAY, -diffHours);
        // midnight keeps the device's date and the current milliseconds, with its time set to
        // 23:59:59.
        midnight.set(Calendar.SECOND, 59);
        midnight.set(Calendar.HOUR_OF_DAY, 23);
        midnight.set(Calendar.MINUTE, 59);
        // For a 24-hour board the date becomes New York's date. In the example, 03:00 to 23:59:59
        // returns about 20 h 59 min 59 s.
        if (selectedTab == 4 || selectedTab == 3) {
            midnight.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            midnight.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
            midnight.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        } else if (selectedTab == 6 || selectedTab == 5) {
            // On a New York Sunday the weekly reset is that same night.
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                midnight.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                midnight.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
                midnight.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            } else {
                // Otherwise midnight moves to the Sunday of its own calendar week, which depends
                // on the default locale's first day of the week. If that Sunday is already past, a
                // week is added.
                midnight.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                if (midnight.getTime().getTime() < calendar.getTime().getTime()) {
                    midnight.add(Calendar.DAY_OF_MONTH, 7);
                }
            }
        }
        // Both calendars use the device zone, so this difference is the gap between the two New
        // York wall-clock readings.
        return midnight.getTime().getTime() - calendar.getTime().getTime();
    }

    /**
     * Tells whether the cached top list for tab is younger than cacheDurationMillis, using
     * timestamps from cacheLeaderboard. A zero timestamp or an unknown tab counts as stale.
     */
    private boolean isLeaderboardFresh(int tab) {
        long lastUpdate = 0;
        if (tab == 2) {
            lastUpdate = prefs.getLong("leaderboard_all_update_local");
        } else if (tab == 4) {
            lastUpdate = prefs.getLong("leaderboard_24_update_local");
        } else if (tab == 6) {
            lastUpdate = prefs.getLong("leaderboard_weekly_update_local");
        } else if (tab == 1) {
            lastUpdate = prefs.getLong("leaderboard_all_update");
        } else if (tab == 3) {
            lastUpdate = prefs.getLong("leaderboard_24_update");
        } else if (tab == 5) {
            lastUpdate = prefs.getLong("leaderboard_weekly_update");
        }

        if(lastUpdate == 0) return false;

        long now = Calendar.getInstance().getTimeInMillis();
        return (now - lastUpdate) <= cacheDurationMillis;
    }

    /**
     * A photo value containing "av" anywhere, and not starting with "http", is treated as a
     * drawable name. Other values starting with "http" load through Picasso, and the rest go to
     * Utils.loadBitmap. An empty value sets no image and clears hasUserPhoto.
     */
    public void loadUserPhoto() {
        String photo = prefs.getString("user_photo");

        if (!photo.isEmpty() && (photo.startsWith("http") || photo.indexOf("av") < 0)) {
            if (photo.startsWith("http")) {
                Picasso.get().load(photo).into(userImage);
            } else {
                userImage.setImageBitmap(Utils.loadBitmap(getActivity(), photo));
            }
        } else if (!photo.isEmpty()) {
            // avatar
            int resID = getResources().getIdentifier(photo, "drawable", getActivity().getPackageName());
            // getIdentifier returns 0 when no drawable has that name.
            userImage.setImageResource(resID);
        } else {
            hasUserPhoto = false;
        }
    }

    /**
     * Has no methods. onAttach casts the activity to this type, so a host activity must implement
     * it or attaching throws ClassCastException.
     */
    public interface LeaderboardHost {
    }

    /**
     * Returns a fragment with no arguments; onCreate picks the board it opens on from preferences.
     */
    public static LeaderboardFragment newInstance(String param1, String param2) {
        LeaderboardFragment categoryFragment = new LeaderboardFragment();
        return categoryFragment;
    }

    public LeaderboardFragment() {
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        // The cast throws ClassCastException for an activity that does not implement
        // LeaderboardHost.
        host = (LeaderboardHost) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs is created here, before any view exists, and every later method depends on it.
        prefs = new PreferenceHelper(getActivity());
        applicationData = (ApplicationData) getActivity().getApplication();
        // A stored default above 0 becomes the board; otherwise the board is global all-time, tab
        // 1.
        if (prefs.getInt("leaderboard_default") > 0) {
            selectedTab = prefs.getInt("leaderboard_default");
        } else {
            selectedTab = 1;
        }
        // Builds the arrays once the board is known, so loadLeaderboard finds requestOffsets
        // ready.
        buildOffsetArrays();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.applyLanguage(getActivity(), prefs);

        View rootView = inflater.inflate(R.layout.fragment_leaderboard_new, container, false);

        allTimeButton = (Button) rootView.findViewById(R.id.allTimeButton);
        // Handlers read selectedTab, which onCreate has already set.
        allTimeButton.setOnClickListener(view -> onAllTimeClicked(view));
        dailyButton = (Button) rootView.findViewById(R.id.dailyButton);
        dailyButton.setOnClickListener(view -> onDailyClicked(view));
        weeklyButton = (Button) rootView.findViewById(R.id.weeklyButton);
        weeklyButton.setOnClickListener(view -> onWeeklyClicked(view));
        localGlobalButton = (Button) rootView.findViewById(R.id.buttonLocalGlobal);
        localGlobalButton.setOnClickListener(view -> onLocalGlobalClicked(view));

        // Restores button colours and the toggle background for a board that may have come from
        // preferences.
        updateTabColors(selectedTab);
        updateScopeBackground(selectedTab);

        userPositionText = (TextView) rootView.findViewById(R.id.positionTv);
        userNameText = (TextView) rootView.findViewById(R.id.nameTv);
        userScoreText = (TextView) rootView.findViewById(R.id.scoreTv);
        userLevelText = (TextView) rootView.findViewById(R.id.levelTv);
        userCountryImage = (ImageView) rootView.findViewById(R.id.userCountryIv);
        userImage = (CircleImageView) rootView.findViewById(R.id.userImage);

        userRankLayout = (ConstraintLayout) rootView.findViewById(R.id.userRankLo);
        // Tapping the player's header row loads the rows around the player.
        userRankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserRankClick();
            }
        });

        refreshButton = (FloatingActionButton) rootView.findViewById(R.id.floatingActionButton);
        refreshButton.setVisibility(View.INVISIBLE);
        // Starts hidden and is shown only by populateUserLeaderboard. Tapping it returns to the
        // top list, reusing fresh caches, and hides the button again.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    updateCountdowns(selectedTab);
                    loadLeaderboard();
                    fetchUserRankIfStale(selectedTab);
                    refreshButton.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        // The header starts with the stored name, score and level, and rank responses overwrite
        // position and score later.
        userNameText.setText(prefs.getString("user_name"));
        userScoreText.setText(NumberFormat.getIntegerInstance().format(prefs.getInt("user_score")));
        userLevelText.setText(prefs.getInt("user_level") + "");

        String countryStr = prefs.getString("user_country");
        // Without a stored country the flag is hidden and no resource is looked up.
        if (countryStr != null && !countryStr.isEmpty()) {
            loadCountryFlag(countryStr, userCountryImage);
        } else {
            userCountryImage.setVisibility(View.INVISIBLE);
        }

        loadUserPhoto();

        noInternetText = (TextView) rootView.findViewById(R.id.noInternetTv);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.circleView);
        // Both spinners get a multiply colour filter with the same colour constant.
        loadingBar.getIndeterminateDrawable().setColorFilter(0xFFF7F7F7, android.graphics.PorterDuff.Mode.MULTIPLY);

        userRankLoader = (ProgressBar) rootView.findViewById(R.id.userRankLoader);
        userRankLoader.getIndeterminateDrawable().setColorFilter(0xFFF7F7F7, android.graphics.PorterDuff.Mode.MULTIPLY);

        // The pager recreates this view when the tab leaves it; the list loaded before shows in the new one, with
        // the tab's countdown and the player's rank.
        RecyclerView.Adapter<?> loaded = recyclerView != null ? recyclerView.getAdapter() : null;
        // The previous view's adapter must be read before this reassignment; reading it afterwards
        // would find the new, empty list.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.leaderboardRecyclerView);

        // Draws the leaderboard_divider drawable between rows of the vertical list.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.leaderboard_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        dailyCountdown = (CountdownView) rootView.findViewById(R.id.timeLeft);
        weeklyCountdown = (CountdownView) rootView.findViewById(R.id.timeLeftWeekly);
        // With an adapter carried over, the spinner is hidden, the board's countdown restarts and
        // the rank is requested from the server again.
        if (loaded != null) {
            recyclerView.setAdapter(loaded);
            loadingBar.setVisibility(View.INVISIBLE);
            updateCountdowns(selectedTab);
            fetchUserRank(selectedTab);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Set false by the first loadLeaderboard and not set back within this class, so this
            // block reloads only while no load has started.
            if (needsRefresh) {
                updateCountdowns(selectedTab);
                loadLeaderboard();
                fetchUserRankIfStale(selectedTab);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // A plain "Leaderboard" screen view is logged on each resume, separate from the per-board
        // view that trackScreenView logs.
        if (analytics != null) {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Leaderboard");
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, b);
        }
    }

    /**
     * Maps a board number to the name used in analytics; any other value gives an empty name.
     */
    private String getScreenName(int tab) {
        if (tab == 1)
            return "global_all_times";
        else if (tab == 2)
            return "local_all_times";
        else if (tab == 3)
            return "global_24_hours";
        else if (tab == 4)
            return "local_24_hours";
        else if (tab == 5)
            return "global_weekly";
        else if (tab == 6)
            return "local_weekly";
        return "";
    }

}
