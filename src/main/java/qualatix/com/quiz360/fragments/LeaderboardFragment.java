/*
 * Shows a quiz leaderboard in six views, chosen by the shared periodType code: odd codes are
 * global and the next even code is the country-local twin, for all-time, daily and weekly. Each
 * view can show the top list or the list around the user. Both lists are fetched with Retrofit and
 * kept as JSON strings in AppPreferences, with a save timestamp that counts as fresh for 90
 * seconds. A refresh checks freshness, then either parses the cached string or fetches; the fetch
 * callbacks parse, cache and display. Each fetch, parse and header update first compares its code
 * with periodType, so a late response for a tab the user has left is not drawn, though some are
 * still cached. timeUntilReset computes the time left until the daily or weekly reset in New York
 * time, for the countdown views.
 */
package qualatix.com.quiz360.fragments;

import android.app.Activity;
import android.graphics.Point;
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

import cn.iwgang.countdownview.CountdownView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import resources.R;

import adapters.LeaderboardAdapter;

import it.sephiroth.android.library.tooltip.Tooltip;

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

import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.AppPreferences;
import qualatix.com.quiz360.infra.ServicesClient.Quiz360ServiceInterface;
import qualatix.com.quiz360.model.ApiLeaderboardRequest;
import qualatix.com.quiz360.model.ApiUserLeaderboardRankRequest;
import qualatix.com.quiz360.model.ApiUserTopScoresList;
import qualatix.com.quiz360.model.LeaderboardItem;
import qualatix.com.quiz360.utils.Utils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LeaderboardFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LeaderboardFragment extends Fragment {
    //GUI
    Button buttonWeekly;
    Button buttonDaily;
    Button buttonAllTime;
    Button buttonScope;
    FloatingActionButton refreshButton;

    //DATA
    int[] savedScrollsX;
    /**
     * Like savedScrollsX above, this array and savedScrollsZ are built by initScrollOffsets with
     * six slots, ordered all-time, daily, weekly, then local all-time, local daily, local weekly.
     */
    int[] savedScrollsY;
    int[] savedScrollsZ;
    int savedScrollX24;
    int savedScrollY24;
    int savedScrollZ24;
    int savedScrollXWeekly;
    int savedScrollYWeekly;
    int savedScrollZWeekly;
    int savedScrollXAll;
    int savedScrollYAll;
    int savedScrollZAll;
    int savedScrollXWeeklyLocal;
    int savedScrollYWeeklyLocal;
    int savedScrollZWeeklyLocal;
    int savedScrollXAllLocal;
    int savedScrollYAllLocal;
    int savedScrollZAllLocal;
    int savedScrollX24Local;
    int savedScrollY24Local;
    int savedScrollZ24Local;
    /**
     * Last rank parsed from the server or cache for the shown period; populateUserList compares
     * list positions against it before changing the rank label.
     */
    int userRank;
    /**
     * Stays -1 until a rank has loaded; refreshUserLeaderboard passes it to fetchUserTopScores as
     * the rank to build the list around.
     */
    int lastUserRank = -1;
    /**
     * Six slots in the same order as savedScrollsY, filled by initScrollOffsets and read by
     * fetchCurrentLeaderboard.
     */
    int[] rankOffsets;
    int rankOffsetAll = 0;
    int rankOffset24 = 0;
    int rankOffsetWeekly = 0;
    int rankOffsetAllLocal = 0;
    int rankOffset24Local = 0;
    int rankOffsetWeeklyLocal = 0;
    /**
     * Set by fetchUserTopScores from the rows currently laid out; populateUserList halves it to
     * centre the user's row, and stays 0 until that fetch first runs.
     */
    int visibleChildCount = 0;

    /**
     * Selected tab code, 1 to 6: 1/2 all-time, 3/4 daily, 5/6 weekly, odd global and even local.
     * The fetch, populate and header steps compare their code with this value so late results for
     * another tab are not shown.
     */
    int periodType;
    /**
     * One inclusive bound shared by the top-list, user-list and user-rank freshness checks.
     */
    long cacheExpiryMillis = 90000;//get new data from server if data is older then 1.5 min

    //TOOLS
    RecyclerView leaderboardList;
    ProgressBar loadingBar;
    ProgressBar userRankLoading;
    TextView offlineText;
    LinearLayoutManager layoutManager;
    ApplicationData appData;
    AppPreferences prefs;
    /**
     * One top-list adapter per code, created on the first populate of that code and reused on
     * later ones.
     */
    RecyclerView.Adapter globalWeeklyAdapter;
    RecyclerView.Adapter globalDailyAdapter;
    RecyclerView.Adapter globalAllAdapter;
    RecyclerView.Adapter localWeeklyAdapter;
    RecyclerView.Adapter localDailyAdapter;
    RecyclerView.Adapter localAllAdapter;

    /**
     * Rebuilt on every populateUserList call, unlike the per-period adapters above.
     */
    RecyclerView.Adapter userListAdapter;
    CountdownView dailyCountdown;
    CountdownView weeklyCountdown;
    Callbacks callbacks;
    ConstraintLayout headerLayout;
    TextView userNameText;
    TextView userRankText;
    TextView userScoreText;
    TextView userLevelText;
    ImageView countryFlag;
    CircleImageView userAvatar;
    /**
     * Starts true and is set to false only by loadUserAvatar when no photo is stored.
     */
    boolean hasUserPhoto = true;

    int pageNumber = 1;
    /**
     * Starts true so the first onResume loads data; refreshLeaderboard clears it.
     */
    boolean needsRefresh = true;
    private FirebaseAnalytics analytics;

    /**
     * These six values are copied into cacheSlots by initScrollOffsets in slot order.
     */
    private int cacheSlotAllGlobal = 0;
    private int cacheSlot24Global = 0;
    private int cacheSlotWeeklyGlobal = 0;
    private int cacheSlotAllLocal = 0;
    private int cacheSlot24Local = 0;
    private int cacheSlotWeeklyLocal = 0;
    private boolean initialLoad = true;
    private int pageSize = 5;
    int[] cacheSlots;
    /**
     * Raw lists of LeaderboardItem for the top lists, one per code, cleared and refilled in place
     * by populateList.
     */
    ArrayList globalAllTimeItems;
    ArrayList globalDailyItems;
    ArrayList globalWeeklyItems;
    ArrayList localAllTimeItems;
    ArrayList localDailyItems;
    ArrayList localWeeklyItems;


    /**
     * Required empty public constructor
     */
    public LeaderboardFragment() {


    }

    /**
     * Factory method for this fragment; the parameters are not used.
     *
     * @return A new instance of fragment LeaderboardFragment.
     */
    public static LeaderboardFragment newInstance(String param1, String param2) {
        // Both parameters are ignored and no arguments bundle is set, so the fragment's state
        // comes from preferences in onCreate.
        LeaderboardFragment fragment = new LeaderboardFragment();

        return fragment;
    }

    /**
     * Stores the leaderboard payload returned from getTopScores for the given period
     * and records the time it was saved.
     *
     * @param json     payload string received from the API
     * @param rankType the period code (1=allTime, 3=daily, 5=weekly; 2/4/6 for local equivalents) selecting the key/timestamp pair to write
     */
    private void cacheLeaderboard(String json, int rankType) {
        // Each code has its own key pair, and the timestamp written here is the one
        // isLeaderboardCacheFresh reads, so both methods must keep the same key strings. A code
        // outside 1 to 6 writes nothing.
        if (rankType == 2) {
            prefs.putString("leaderboard_all_local", json);
            prefs.putLong("leaderboard_all_update_local", Calendar.getInstance().getTimeInMillis());
        } else if (rankType == 4) {
            prefs.putString("leaderboard_24_local", json);
            prefs.putLong("leaderboard_24_update_local", Calendar.getInstance().getTimeInMillis());
        } else if (rankType == 6) {
            prefs.putString("leaderboard_weekly_local", json);
            prefs.putLong("leaderboard_weekly_update_local", Calendar.getInstance().getTimeInMillis());
        } else if (rankType == 1) {
            prefs.putString("leaderboard_all", json);
            prefs.putLong("leaderboard_all_update", Calendar.getInstance().getTimeInMillis());
        } else if (rankType == 3) {
            prefs.putString("leaderboard_24", json);
            prefs.putLong("leaderboard_24_update", Calendar.getInstance().getTimeInMillis());
        } else if (rankType == 5) {
            prefs.putString("leaderboard_weekly", json);
            prefs.putLong("leaderboard_weekly_update", Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * Stores the payload returned from getUserTopScoresList (the list around the user)
     * under period-specific keys and records the current timestamp for freshness checks.
     * @param json     payload string received from the API
     * @param rankType the period code (1=allTime, 3=daily, 5=weekly; 2/4/6 for local equivalents) selecting the key/timestamp pair to write
     */
    private void cacheUserLeaderboard(String json, int rankType) {
        // These keys are separate from the top-list keys, so the two lists age independently. Here
        // the local keys put '_local' before '_update', while the top-list keys put '_update'
        // first; isUserLeaderboardFresh, loadUserLeaderboardFromCache and clearCacheTimestamps
        // must use exactly these names.
        if (rankType == 2) {
            prefs.putString("leaderboard_user_all_local", json);
            prefs.putLong("leaderboard_user_all_local_update", Calendar.getInstance().getTimeInMillis());
        } else if (rankType == 4) {
            prefs.putString("leaderboard_user_24_local", json);
            prefs.putLong("leaderboard_user_24_local_update", Calendar.getInstance().getTimeInMillis());
        } else if (rankType == 6) {
            prefs.putString("leaderboard_user_weekly_local", json);
            prefs.putLong("leaderboard_user_weekly_local_update", Calendar.getInstance().getTimeInMillis());
        } else if (rankType == 1) {
            prefs.putString("leaderboard_user_all", json);
            prefs.putLong("leaderboard_user_all_update", Calendar.getInstance().getTimeInMillis());
        } else if (rankType == 3) {
            prefs.putString("leaderboard_user_24", json);
            prefs.putLong("leaderboard_user_24_update", Calendar.getInstance().getTimeInMillis());
        } else if (rankType == 5) {
            prefs.putString("leaderboard_user_weekly", json);
            prefs.putLong("leaderboard_user_weekly_update", Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * Stores the user rank payload returned from getLeaderboardUserRank
     * under period-specific keys and records the current timestamp for freshness checks.
     * @param json     payload string received from the API
     * @param rankType the period code selecting the key/timestamp pair to write
     */
    private void cacheUserRank(String json, int rankType) {
        // fetchUserRank calls this before its tab check, so a rank that arrives for a tab the user
        // has left is still stored. isUserRankFresh and loadUserRankFromCache read these keys;
        // clearCacheTimestamps leaves them untouched.
        if (rankType == 2) {
            prefs.putString("leaderboard_user_rank_all_local", json);
            prefs.putLong("leaderboard_user_rank_all_local_update", Calendar.getInstance().getTimeInMillis());
        } else if (rankType == 4) {
            prefs.putString("leaderboard_user_rank_24_local", json);
            prefs.putLong("leaderboard_user_rank_24_local_update", Calendar.getInstance().getTimeInMillis());
        } else if (rankType == 6) {
            prefs.putString("leaderboard_user_rank_weekly_local", json);
            prefs.putLong("leaderboard_user_rank_weekly_local_update", Calendar.getInstance().getTimeInMillis());
        } else if (rankType == 1) {
            prefs.putString("leaderboard_user_rank_all", json);
            prefs.putLong("leaderboard_user_rank_all_update", Calendar.getInstance().getTimeInMillis());
        } else if (rankType == 3) {
            prefs.putString("leaderboard_user_rank_24", json);
            prefs.putLong("leaderboard_user_rank_24_update", Calendar.getInstance().getTimeInMillis());
        } else if (rankType == 5) {
            prefs.putString("leaderboard_user_rank_weekly", json);
            prefs.putLong("leaderboard_user_rank_weekly_update", Calendar.getInstance().getTimeInMillis());
        }
    }


    /**
     * Computes the number of milliseconds until the end of the current day (daily periods)
     * or the coming Sunday (weekly periods), measured in New York time.
     * @return milliseconds until reset
     */
    private long timeUntilReset() {
        // The device zone and New York offsets are both read for the current instant, so daylight
        // saving on either side is reflected.
        long serverTimezoneOffset = TimeZone.getTimeZone("America/New_York").getOffset(System.currentTimeMillis());
        // Integer division truncates to whole hours, so a +5:30 zone counts as 5.
        long diffInHours = (long) (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 60 * 60));
        serverTimezoneOffset = serverTimezoneOffset / (1000 * 60 * 60);
        // Example: a device at UTC+2 with New York at UTC-5 gives 2 - (-5) = 7.
        int offsetInHours = (int) diffInHours - (int) serverTimezoneOffset;
        Calendar resetCal = Calendar.getInstance();
        Date currentDate = new Date();
        Calendar now = Calendar.getInstance();
        now.setTime(currentDate);
        // Shifting by that difference makes now's fields read as the New York wall clock; with the
        // example above, 10:00 on the device becomes 03:00.
        now.add(Calendar.HOUR_OF_DAY, -offsetInHours);
        // The target starts on the device date at 23:59:59, with milliseconds left as read.
        resetCal.set(Calendar.SECOND, 59);
        resetCal.set(Calendar.HOUR_OF_DAY, 23);
        resetCal.set(Calendar.MINUTE, 59);

        // Daily codes take the date from the shifted now, so the reset is the end of the New York
        // day. At 03:00 there, about 20 h 59 min 59 s remain.
        if (periodType == 3 || periodType == 4) {
            resetCal.set(Calendar.MONTH, now.get(Calendar.MONTH));
            resetCal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
            resetCal.set(Calendar.YEAR, now.get(Calendar.YEAR));

        } else if (periodType == 5 || periodType == 6) {
            // When the New York day is Sunday (DAY_OF_WEEK 1), that day's 23:59:59 is the reset.
            if (now.get(Calendar.DAY_OF_WEEK) == 1) {
                resetCal.set(Calendar.MONTH, now.get(Calendar.MONTH));
                resetCal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
                resetCal.set(Calendar.YEAR, now.get(Calendar.YEAR));
            } else {
                // Otherwise Calendar moves the target to the Sunday of resetCal's own week, which
                // depends on the locale's first day of week. This branch starts from the device
                // date, not the shifted one.
                resetCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

                // If that Sunday is already past, which happens when weeks start on Sunday, the
                // reset moves one week ahead. For example, on a Wednesday the previous Sunday
                // becomes the coming one.
                if (resetCal.getTime().getTime() < now.getTime().getTime()) {
                    resetCal.add(Calendar.DAY_OF_MONTH, 7);
                }
            }
        }

        // For codes 1 and 2 neither branch runs and the result counts to 23:59:59 of the device
        // date; updateCountdowns never calls this for those codes.
        return resetCal.getTime().getTime() - now.getTime().getTime();
    }

    /**
     * Reads the period-specific last-update timestamp and returns true if the
     * elapsed time since that timestamp is within cacheExpiryMillis.
     *
     * @param rankType the period code identifying which cache to check
     * @return true if the cache is non-zero and younger than cacheExpiryMillis, false otherwise
     */
    private boolean isLeaderboardCacheFresh(int rankType) {
        // A timestamp of 0 means never saved or zeroed by clearCacheTimestamps. Codes outside 1 to
        // 6 also stay 0, so they count as stale.
        long timestamp = 0;
        if (rankType == 2) {
            timestamp = prefs.getLong("leaderboard_all_update_local");
        } else if (rankType == 4) {
            timestamp = prefs.getLong("leaderboard_24_update_local");
        } else if (rankType == 6) {
            timestamp = prefs.getLong("leaderboard_weekly_update_local");
        } else if (rankType == 1) {
            timestamp = prefs.getLong("leaderboard_all_update");
        } else if (rankType == 3) {
            timestamp = prefs.getLong("leaderboard_24_update");
        } else if (rankType == 5) {
            timestamp = prefs.getLong("leaderboard_weekly_update");
        }
        // Example: saved at 10:00:00.000 and checked at 10:01:30.000 gives 90000 ms, still fresh
        // because the bound is inclusive; one millisecond later it is stale.
        return timestamp != 0 && Calendar.getInstance().getTimeInMillis() - timestamp <= cacheExpiryMillis;
    }

    /**
     * Reads the period-specific last-update timestamp (user list) and returns true if the
     * elapsed time since that timestamp is within cacheExpiryMillis.
     * @param rankType the period code identifying which user cache to check
     * @return true if the cache is non-zero and younger than cacheExpiryMillis, false otherwise
     */
    private boolean isUserLeaderboardFresh(int rankType) {
        // Same rule as isLeaderboardCacheFresh, but it reads the user-list timestamps that
        // cacheUserLeaderboard writes and clearCacheTimestamps zeroes.
        long timestamp = 0;
        if (rankType == 2) {
            timestamp = prefs.getLong("leaderboard_user_all_local_update");
        } else if (rankType == 4) {
            timestamp = prefs.getLong("leaderboard_user_24_local_update");
        } else if (rankType == 6) {
            timestamp = prefs.getLong("leaderboard_user_weekly_local_update");
        } else if (rankType == 1) {
            timestamp = prefs.getLong("leaderboard_user_all_update");
        } else if (rankType == 3) {
            timestamp = prefs.getLong("leaderboard_user_24_update");
        } else if (rankType == 5) {
            timestamp = prefs.getLong("leaderboard_user_weekly_update");
        }
        return timestamp != 0 && Calendar.getInstance().getTimeInMillis() - timestamp <= cacheExpiryMillis;
    }

    /**
     * Reads the period-specific last-update timestamp (user rank) and returns true if the
     * elapsed time since that timestamp is within cacheExpiryMillis.
     *
     * @param rankType the period code identifying which rank cache to check
     * @return true if the cache is non-zero and younger than cacheExpiryMillis, false otherwise
     */
    private boolean isUserRankFresh(int rankType) {
        // Only refreshUserRank consults this check; clearCacheTimestamps never resets these
        // timestamps, so only the 90-second expiry makes the rank stale.
        long timestamp = 0;
        if (rankType == 2) {
            timestamp = prefs.getLong("leaderboard_user_rank_all_local_update");
        } else if (rankType == 4) {
            timestamp = prefs.getLong("leaderboard_user_rank_24_local_update");
        } else if (rankType == 6) {
            timestamp = prefs.getLong("leaderboard_user_rank_weekly_local_update");
        } else if (rankType == 1) {
            timestamp = prefs.getLong("leaderboard_user_rank_all_update");
        } else if (rankType == 3) {
            timestamp = prefs.getLong("leaderboard_user_rank_24_update");
        } else if (rankType == 5) {
            timestamp = prefs.getLong("leaderboard_user_rank_weekly_update");
        }
        return timestamp != 0 && Calendar.getInstance().getTimeInMillis() - timestamp <= cacheExpiryMillis;
    }

    /**
     * Runs only after isLeaderboardCacheFresh passed for periodType. populateList then parses the
     * stored string exactly as it would a fresh payload, including its own tab check.
     */
    private void loadLeaderboardFromCache() {
        if (periodType == 2) {
            populateList(prefs.getString("leaderboard_all_local"), periodType);
        } else if (periodType == 4) {
            populateList(prefs.getString("leaderboard_24_local"), periodType);
        } else if (periodType == 6) {
            populateList(prefs.getString("leaderboard_weekly_local"), periodType);
        } else if (periodType == 1) {
            populateList(prefs.getString("leaderboard_all"), periodType);
        } else if (periodType == 3) {
            populateList(prefs.getString("leaderboard_24"), periodType);
        } else if (periodType == 5) {
            populateList(prefs.getString("leaderboard_weekly"), periodType);
        }
    }

    /**
     * Called from refreshUserLeaderboard when the list around the user is fresh. Centring in
     * populateUserList then uses the visibleChildCount last captured by fetchUserTopScores, or 0
     * if that never ran, which scrolls straight to the user's index.
     */
    private void loadUserLeaderboardFromCache() {
        if (periodType == 2) {
            populateUserList(prefs.getString("leaderboard_user_all_local"), periodType);
        } else if (periodType == 4) {
            populateUserList(prefs.getString("leaderboard_user_24_local"), periodType);
        } else if (periodType == 6) {
            populateUserList(prefs.getString("leaderboard_user_weekly_local"), periodType);
        } else if (periodType == 1) {
            populateUserList(prefs.getString("leaderboard_user_all"), periodType);
        } else if (periodType == 3) {
            populateUserList(prefs.getString("leaderboard_user_24"), periodType);
        } else if (periodType == 5) {
            populateUserList(prefs.getString("leaderboard_user_weekly"), periodType);
        }
    }

    /**
     * Maps an API rank-type code to a period name string.
     * @param rankType the API period code (1, 2, 3, 4, 5, or 6)
     * @return the corresponding period name string, or an empty string if the code is unrecognized
     */
    private String periodName(int rankType) {
        // Used only to build the analytics screen name; for example, code 6 gives
        // 'Leaderboard_local_weekly'.
        if (rankType == 1) return "global_all_times";
        if (rankType == 2) return "local_all_times";
        if (rankType == 3) return "global_24_hours";
        if (rankType == 4) return "local_24_hours";
        if (rankType == 5) return "global_weekly";
        if (rankType == 6) return "local_weekly";
        return "";
    }

    /**
     * Fetches the leaderboard for the given period and offset from the server.
     * On a valid response it populates the screen via populateList() and, if that succeeded, caches the payload via cacheLeaderboard().
     * If there is no internet connection it shows the offline text instead.
     * @param rankType the period code (1=allTime, 3=daily, 5=weekly; 2/4/6 for local equivalents); local periods send the user's country
     * @param offset   the offset sent with the request
     */
    private void fetchLeaderboard(int rankType, int offset) {
        // Drops the request when the user has already switched tabs, so a period that is no longer
        // shown is never fetched.
        if (periodType != rankType) return;
        if (Utils.isNetworkAvailable(getActivity())) {
            offlineText.setVisibility(View.INVISIBLE);
            // A new OkHttp client with BASIC logging and a new Retrofit instance are built on
            // every call.
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC);
            OkHttpClient.Builder client = new OkHttpClient.Builder().addInterceptor(interceptor);
            Retrofit.Builder retBuilder = new Retrofit.Builder()
                    .baseUrl("https://leaderboard-api.example/service1.svc/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client.build());
            Retrofit retrofit = retBuilder.build();
            Quiz360ServiceInterface loginService = retrofit.create(Quiz360ServiceInterface.class);
            ApiLeaderboardRequest apiLeaderboardRequest = new ApiLeaderboardRequest();

            apiLeaderboardRequest.setCategory("general");
            apiLeaderboardRequest.setPeriod(rankType);
            apiLeaderboardRequest.setOffset(offset);
            String language = prefs.getLanguage();
            // Only Hebrew is passed through; any other language is requested as English.
            apiLeaderboardRequest.setLang(language.equals("he") ? language : "en");
            apiLeaderboardRequest.setToken(prefs.getString("app_token"));
            // Global codes send an empty country and local codes send the stored user country.
            if (rankType == 1 || rankType == 3 || rankType == 5) {
                apiLeaderboardRequest.setCountry("");
            } else {
                apiLeaderboardRequest.setCountry(prefs.getString("user_country"));
            }
            // enqueue runs the request in the background, and Retrofit on Android delivers the
            // callbacks on the main thread, which lets them touch views directly.
            Call<JsonObject> call = loginService.getTopScores(apiLeaderboardRequest);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {
                    // A failure only hides the loader. The offline text stays hidden, and the list
                    // stays invisible if refreshLeaderboard hid it before fetching.
                    try {
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.body() != null) {
                        // The body's JSON text goes through Utils.decodeResponse and must yield an
                        // object whose string 'payload' holds the JSON array of entries.
                        String responseString = Utils.decodeResponse(response.body().toString());
                        try {
                            JSONObject resultObject = new JSONObject(responseString);
                            String payloadString = resultObject.getString("payload");
                            // populateList returns false when periodType changed during the
                            // request or the payload failed to parse. Nothing is cached then, so a
                            // late or bad payload never renews the 90-second timestamp.
                            boolean cached = populateList(payloadString, rankType);

                            if (cached) {
                                cacheLeaderboard(payloadString, rankType);
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
            });
        } else {
            // Offline, the loader is hidden and the offline text shown; the list keeps whatever it
            // last displayed.
            loadingBar.setVisibility(View.INVISIBLE);
            offlineText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the user's rank and score for the given period and, on success, persists it via cacheUserRank() and updates the header on screen.
     * @param rankType the period code (1=allTime, 3=daily, 5=weekly; 2/4/6 for local equivalents) for which to fetch the user's rank
     */
    private void fetchUserRank(int rankType) {
        // Returns early unless this code is still the shown tab; offline, only the rank spinner is
        // hidden.
        if (periodType != rankType) return;
        if (Utils.isNetworkAvailable(getActivity())) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl("https://leaderboard-api.example/service1.svc/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client.build());
            Retrofit retrofit = builder.build();
            Quiz360ServiceInterface loginService = retrofit.create(Quiz360ServiceInterface.class);
            ApiUserLeaderboardRankRequest apiLeaderboardRequest = new ApiUserLeaderboardRankRequest();

            // The rank label is hidden behind its spinner until the response or failure callback
            // swaps them back.
            userRankLoading.setVisibility(View.VISIBLE);
            userRankText.setVisibility(View.INVISIBLE);
            apiLeaderboardRequest.setRankType(rankType);
            apiLeaderboardRequest.setToken(prefs.getString("app_token"));
            // Global rank requests carry no country field at all, whereas fetchLeaderboard sends
            // an empty one.
            if (rankType == 2 || rankType == 4 || rankType == 6) {
                apiLeaderboardRequest.setCountry(prefs.getString("user_country"));
            }
            Call<JsonObject> call = loginService.getLeaderboardUserRank(apiLeaderboardRequest);
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    if (response.body() != null) {
                        String responseString = Utils.decodeResponse(response.body().toString());

                        try {
                            JSONObject resultObject = new JSONObject(responseString);
                            String payloadString = resultObject.getString("payload");

                            // The rank is cached before the tab check, so it is kept even after
                            // the user moves on; the header changes only for the tab still shown.
                            if (payloadString != null && !payloadString.isEmpty()) {
                                cacheUserRank(payloadString, rankType);
                                if (rankType == periodType)
                                    try {
                                        JSONObject payloadObject = new JSONObject(payloadString);

                                        // 'rank' must be an int. Otherwise the inner JSONException
                                        // is recorded, and the spinner stays while the label stays
                                        // hidden.
                                        userRank = payloadObject.getInt("rank");
                                        userRankText.setText("" + NumberFormat.getIntegerInstance().format(userRank));
                                        userRankLoading.setVisibility(View.INVISIBLE);
                                        userRankText.setVisibility(View.VISIBLE);
                                        // The score field differs by period: 'score' for all-time,
                                        // 'dailyScore' and 'weeklyScore' otherwise. Each value is
                                        // also stored under its own preference key, which
                                        // fetchUserTopScores later sends back.
                                        if (rankType == 1 || rankType == 2) {
                                            userScoreText.setText("" + payloadObject.get("score"));
                                            prefs.putInt("user_score_server", payloadObject.getInt("score"));
                                        } else if (rankType == 3 || rankType == 4) {
                                            userScoreText.setText("" + payloadObject.get("dailyScore"));
                                            prefs.putInt("daily_user_score_server", payloadObject.getInt("dailyScore"));
                                        } else if (rankType == 5 || rankType == 6) {
                                            userScoreText.setText("" + payloadObject.get("weeklyScore"));
                                            prefs.putInt("weekly_user_score_server", payloadObject.getInt("weeklyScore"));
                                        }
                                        // lastUserRank is what a header tap passes to
                                        // fetchUserTopScores.
                                        lastUserRank = userRank;
                                        // showTooltip runs on every successful rank load for the
                                        // shown tab, but its preference flag lets it display at
                                        // most once.
                                        showTooltip();
                                    } catch (JSONException e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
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
                public void onFailure(Call call, Throwable t) {
                    // On failure the label is shown again with its previous text.
                    userRankLoading.setVisibility(View.INVISIBLE);
                    userRankText.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // Offline, the spinner is hidden and no offline text is shown for the rank.
            if (userRankLoading != null) {
                userRankLoading.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Fetches the list around the user for the given period, user's rank and score from the server.
     * On a valid response it caches the result via cacheUserLeaderboard() and populates the screen via populateUserList().
     *
     * @param rankType the period code (1=allTime, 3=daily, 5=weekly; 2/4/6 for local equivalents) identifying which period's user list to fetch;
     * @param rank     the user's current rank within the period;
     */
    private void fetchUserTopScores(int rankType, int rank) {
        // Captured before the tab guard and before the adapter changes: the number of rows
        // currently laid out, which populateUserList later halves to centre the user's row.
        visibleChildCount = leaderboardList.getChildCount();

        if (periodType != rankType) return;
        if (Utils.isNetworkAvailable(getActivity())) {
            offlineText.setVisibility(View.INVISIBLE);
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl("https://leaderboard-api.example/service1.svc/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client.build());
            Retrofit retrofit = builder.build();
            Quiz360ServiceInterface loginService = retrofit.create(Quiz360ServiceInterface.class);
            ApiUserTopScoresList apiLeaderboardRequest = new ApiUserTopScoresList();

            apiLeaderboardRequest.setRankType(rankType);
            // rank is lastUserRank, which is -1 when no rank has been loaded yet.
            apiLeaderboardRequest.setRank(rank);
            // Sends the period's score last saved by fetchUserRank, using the same all-time, daily
            // and weekly pairing of codes.
            if (rankType == 1 || rankType == 2) {
                apiLeaderboardRequest.setScore(prefs.getInt("user_score_server"));
            } else if (rankType == 3 || rankType == 4) {
                apiLeaderboardRequest.setScore(prefs.getInt("daily_user_score_server"));
            } else if (rankType == 5 || rankType == 6) {
                apiLeaderboardRequest.setScore(prefs.getInt("weekly_user_score_server"));
            }
            apiLeaderboardRequest.setToken(prefs.getString("app_token"));
            // Unlike fetchLeaderboard, the country is sent for global codes too.
            apiLeaderboardRequest.setCountry(prefs.getString("user_country"));
            Call<JsonObject> call = loginService.getUserTopScoresList(apiLeaderboardRequest);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {
                    try {
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {

                    if (response.body() != null) {
                        String responseString = Utils.decodeResponse(response.body().toString());

                        try {
                            JSONObject resultObject = new JSONObject(responseString);
                            String payloadString = resultObject.getString("payload");

                            // The payload is cached before populateUserList applies its tab check,
                            // so a late response is stored but not shown.
                            cacheUserLeaderboard(payloadString, rankType);
                            populateUserList(payloadString, rankType);

                        } catch (JSONException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            });
        } else {
            // Offline handling matches fetchLeaderboard: the loader is hidden and the offline text
            // shown.
            loadingBar.setVisibility(View.INVISIBLE);
            offlineText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Convenience coordinator that hides the FAB, refreshes all countdown timers, reloads the leaderboard list, refreshes the user rank, and logs a screen-view event for the current period.
     */
    private void refreshForPeriod() {
        // Used by the tab and scope buttons. The refresh button is hidden here and reappears when
        // populateUserList shows the list around the user.
        if (refreshButton != null) {
            refreshButton.setVisibility(View.INVISIBLE);
        }
        updateCountdowns(periodType);
        refreshLeaderboard();
        fetchUserRank(periodType);
        // Logs a period-specific screen view, in addition to the generic one that onResume logs.
        trackScreenView();
    }

    /**
     * Collects the per-period scroll values, cache slots and rank offsets into arrays indexed by screen.
     */
    private void initScrollOffsets() {
        // Slot order is all-time, daily, weekly, then local all-time, daily, weekly. This differs
        // from the period code order, so a slot index is not periodType - 1.
        savedScrollsX = new int[6];
        savedScrollsX[0] = savedScrollXAll;
        savedScrollsX[1] = savedScrollX24;
        savedScrollsX[2] = savedScrollXWeekly;
        savedScrollsX[3] = savedScrollXAllLocal;
        savedScrollsX[4] = savedScrollX24Local;
        savedScrollsX[5] = savedScrollXWeeklyLocal;
        savedScrollsZ = new int[6];
        savedScrollsZ[0] = savedScrollZAll;
        savedScrollsZ[1] = savedScrollZ24;
        savedScrollsZ[2] = savedScrollZWeekly;
        savedScrollsZ[3] = savedScrollZAllLocal;
        savedScrollsZ[4] = savedScrollZ24Local;
        savedScrollsZ[5] = savedScrollZWeeklyLocal;
        savedScrollsY = new int[6];
        savedScrollsY[0] = savedScrollYAll;
        savedScrollsY[1] = savedScrollY24;
        savedScrollsY[2] = savedScrollYWeekly;
        savedScrollsY[3] = savedScrollYAllLocal;
        savedScrollsY[4] = savedScrollY24Local;
        savedScrollsY[5] = savedScrollYWeeklyLocal;
        // Values are copied when this runs, so later writes to the scalar fields do not reach the
        // arrays.
        cacheSlots = new int[6];
        cacheSlots[0] = cacheSlotAllGlobal;
        cacheSlots[1] = cacheSlot24Global;
        cacheSlots[2] = cacheSlotWeeklyGlobal;
        cacheSlots[3] = cacheSlotAllLocal;
        cacheSlots[4] = cacheSlot24Local;
        cacheSlots[5] = cacheSlotWeeklyLocal;
        rankOffsets = new int[6];
        rankOffsets[0] = rankOffsetAll;
        rankOffsets[1] = rankOffset24;
        rankOffsets[2] = rankOffsetWeekly;
        rankOffsets[3] = rankOffsetAllLocal;
        rankOffsets[4] = rankOffset24Local;
        rankOffsets[5] = rankOffsetWeeklyLocal;
    }

    private void clearCacheTimestamps(int rankType) {
        // Zeroes the top-list and user-list timestamps for one period, so the next freshness check
        // fails and the data is fetched again; the user-rank timestamp is left alone.
        // populateUserList calls this when it cannot place the user's row.
        if (rankType == 2) {
            prefs.putLong("leaderboard_user_all_local_update", 0);
            prefs.putLong("leaderboard_all_update_local", 0);
        } else if (rankType == 4) {
            prefs.putLong("leaderboard_user_24_local_update", 0);
            prefs.putLong("leaderboard_24_update_local", 0);
        } else if (rankType == 6) {
            prefs.putLong("leaderboard_user_weekly_local_update", 0);
            prefs.putLong("leaderboard_weekly_update_local", 0);
        } else if (rankType == 1) {
            prefs.putLong("leaderboard_user_all_update", 0);
            prefs.putLong("leaderboard_all_update", 0);
        } else if (rankType == 3) {
            prefs.putLong("leaderboard_user_24_update", 0);
            prefs.putLong("leaderboard_24_update", 0);
        } else if (rankType == 5) {
            prefs.putLong("leaderboard_user_weekly_update", 0);
            prefs.putLong("leaderboard_weekly_update", 0);
        }
    }

    private void onAllTimeClick(View view) {
        // Clicking the selected tab does nothing. Otherwise the scope is kept: from global 3 or 5
        // it goes to 1, and from local 4 or 6 to 2.
        if (periodType == 1 || periodType == 2) return;
        if (periodType == 3 || periodType == 5) {
            periodType = 1;
        } else {
            periodType = 2;
        }
        updateTabColors(periodType);
        refreshForPeriod();
    }

    private void onDailyClick(View view) {
        // Example: from local weekly (6) this picks local daily (4), and from global all-time (1)
        // it picks 3.
        if (periodType == 3 || periodType == 4) return;
        if (periodType == 1 || periodType == 5) {
            periodType = 3;
        } else {
            periodType = 4;
        }
        updateTabColors(periodType);
        refreshForPeriod();
    }

    private void onWeeklyClick(View view) {
        // Example: from global daily (3) this picks 5, and from local all-time (2) it picks 6.
        if (periodType == 5 || periodType == 6) return;
        if (periodType == 1 || periodType == 3) {
            periodType = 5;
        } else {
            periodType = 6;
        }
        updateTabColors(periodType);
        refreshForPeriod();
    }

    private void onScopeToggle(View view) {
        // Global codes are odd and their local twin is the next even code, so +1 and -1 switch
        // scope and keep the period; daily 3 becomes 4 and back.
        if (periodType == 1 || periodType == 3 || periodType == 5) {
            periodType = periodType + 1;
            // The drawable marks the scope now selected, with the same mapping that
            // updateScopeButton applies when the view is created.
            buttonScope.setBackground(getActivity().getResources().getDrawable(R.drawable.leaderboard_scope_country_button_style));
        } else if (periodType == 2 || periodType == 4 || periodType == 6) {
            periodType = periodType - 1;
            buttonScope.setBackground(getActivity().getResources().getDrawable(R.drawable.leaderboard_scope_world_button_style));
        }
        // Tab colours are left alone because the period does not change.
        refreshForPeriod();
    }

    private void updateTabColors(int selectedPeriod) {
        // The selected tab is yellow and the other two white; codes outside 1 to 6 change nothing.
        if (selectedPeriod == 3 || selectedPeriod == 4) {
            buttonDaily.setTextColor(getActivity().getResources().getColor(R.color.contestColorYellow));
            buttonAllTime.setTextColor(getActivity().getResources().getColor(R.color.contestColorWhite));
            buttonWeekly.setTextColor(getActivity().getResources().getColor(R.color.contestColorWhite));
        } else if (selectedPeriod == 1 || selectedPeriod == 2) {
            buttonAllTime.setTextColor(getActivity().getResources().getColor(R.color.contestColorYellow));
            buttonDaily.setTextColor(getActivity().getResources().getColor(R.color.contestColorWhite));
            buttonWeekly.setTextColor(getActivity().getResources().getColor(R.color.contestColorWhite));
        } else if (selectedPeriod == 5 || selectedPeriod == 6) {
            buttonWeekly.setTextColor(getActivity().getResources().getColor(R.color.contestColorYellow));
            buttonDaily.setTextColor(getActivity().getResources().getColor(R.color.contestColorWhite));
            buttonAllTime.setTextColor(getActivity().getResources().getColor(R.color.contestColorWhite));
        }
    }

    private void trackScreenView() {
        try {
            // analytics is assigned in onAttach; any exception while logging is recorded, not
            // thrown.
            if (analytics != null) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Leaderboard_" + periodName(periodType));

                analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void updateScopeButton(int rankType) {
        // Called once from onCreateView; later scope changes go through onScopeToggle.
        if (rankType == 1 || rankType == 3 || rankType == 5) {
            buttonScope.setBackground(getActivity().getResources().getDrawable(R.drawable.leaderboard_scope_world_button_style));
        } else if (rankType == 2 || rankType == 4 || rankType == 6) {
            buttonScope.setBackground(getActivity().getResources().getDrawable(R.drawable.leaderboard_scope_country_button_style));
        }
    }

    /**
     * Parses the JSON array returned by getTopScores, populates the matching list (global or local variant of the period), and sets it on the RecyclerView.
     * @param json     payload string received from the API
     * @param rankType the period code (1=allTime, 3=daily, 5=weekly; 2/4/6 for local equivalents) determining which list and adapter variable to populate
     * @return true if populated successfully, false if the period is not the current one or on error
     */
    private boolean populateList(String json, int rankType) {
        // A late response or cache read for another tab is ignored and reported as not populated,
        // which also stops fetchLeaderboard from caching it.
        if (periodType != rankType) return false;

        try {
            JSONArray jsonObj = new JSONArray(json);
            ArrayList items;

            // Each period keeps its own list object, cleared and refilled in place; later calls
            // only notify the adapter that was created with that same object.
            if (rankType == 1) {
                if (globalAllTimeItems == null) {
                    globalAllTimeItems = new ArrayList();
                } else {
                    globalAllTimeItems.clear();
                }
                items = globalAllTimeItems;
            } else if (rankType == 3) {
                if (globalDailyItems == null) {
                    globalDailyItems = new ArrayList();
                } else {
                    globalDailyItems.clear();
                }
                items = globalDailyItems;
            } else if (rankType == 5) {
                if (globalWeeklyItems == null) {
                    globalWeeklyItems = new ArrayList();
                } else {
                    globalWeeklyItems.clear();
                }
                items = globalWeeklyItems;
            } else if (rankType == 2) {
                if (localAllTimeItems == null) {
                    localAllTimeItems = new ArrayList();
                } else {
                    localAllTimeItems.clear();
                }
                items = localAllTimeItems;
            } else if (rankType == 4) {
                if (localDailyItems == null) {
                    localDailyItems = new ArrayList();
                } else {
                    localDailyItems.clear();
                }
                items = localDailyItems;
            } else if (rankType == 6) {
                if (localWeeklyItems == null) {
                    localWeeklyItems = new ArrayList();
                } else {
                    localWeeklyItems.clear();
                }
                items = localWeeklyItems;
            } else {
                items = null;
            }
            // Each entry needs the keys position, level, score, name, imageUrl and country. A
            // missing or mistyped one throws JSONException, the method returns false, and the list
            // is left partly refilled.
            for (int i = 0; i < jsonObj.length(); i++) {
                LeaderboardItem item = new LeaderboardItem();
                item.setPosition(jsonObj.getJSONObject(i).getInt("position"));
                item.setLevel(jsonObj.getJSONObject(i).getInt("level"));
                item.setScore(jsonObj.getJSONObject(i).getInt("score"));
                item.setName(jsonObj.getJSONObject(i).getString("name"));
                item.setImageUrl(jsonObj.getJSONObject(i).getString("imageUrl"));
                item.setCountry(jsonObj.getJSONObject(i).getString("country"));

                items.add(item);
            }

            if (rankType == 1) {
                if (globalAllAdapter == null) {
                    // An adapter is created once per period. swapAdapter with true removes and
                    // recycles the views of whichever adapter was showing, while setAdapter covers
                    // the very first adapter on the list.
                    globalAllAdapter = new LeaderboardAdapter(getActivity(), items, true);

                    if (leaderboardList.getAdapter() != null) {
                        leaderboardList.swapAdapter(globalAllAdapter, true);
                    } else {
                        leaderboardList.setAdapter(globalAllAdapter);
                    }
                } else {
                    globalAllAdapter.notifyDataSetChanged();
                    if (leaderboardList.getAdapter() != null)
                        leaderboardList.swapAdapter(globalAllAdapter, true);
                }
            } else if (rankType == 3) {
                if (globalDailyAdapter == null) {
                    globalDailyAdapter = new LeaderboardAdapter(getActivity(), items, true);

                    if (leaderboardList.getAdapter() != null) {
                        leaderboardList.swapAdapter(globalDailyAdapter, true);
                    } else {
                        leaderboardList.setAdapter(globalDailyAdapter);
                    }
                } else {
                    globalDailyAdapter.notifyDataSetChanged();
                    if (leaderboardList.getAdapter() != null)
                        leaderboardList.swapAdapter(globalDailyAdapter, true);
                }
            } else if (rankType == 5) {
                if (globalWeeklyAdapter == null) {
                    globalWeeklyAdapter = new LeaderboardAdapter(getActivity(), items, true);

                    if (leaderboardList.getAdapter() != null) {
                        leaderboardList.swapAdapter(globalWeeklyAdapter, true);
                    } else {
                        leaderboardList.setAdapter(globalWeeklyAdapter);
                    }
                } else {
                    globalWeeklyAdapter.notifyDataSetChanged();
                    if (leaderboardList.getAdapter() != null)
                        leaderboardList.swapAdapter(globalWeeklyAdapter, true);
                }
            } else if (rankType == 2) {
                if (localAllAdapter == null) {
                    localAllAdapter = new LeaderboardAdapter(getActivity(), items, true);

                    if (leaderboardList.getAdapter() != null) {
                        leaderboardList.swapAdapter(localAllAdapter, true);
                    } else {
                        leaderboardList.setAdapter(localAllAdapter);
                    }
                } else {
                    localAllAdapter.notifyDataSetChanged();
                    if (leaderboardList.getAdapter() != null)
                        leaderboardList.swapAdapter(localAllAdapter, true);
                }
            } else if (rankType == 4) {
                if (localDailyAdapter == null) {
                    localDailyAdapter = new LeaderboardAdapter(getActivity(), items, true);

                    if (leaderboardList.getAdapter() != null) {
                        leaderboardList.swapAdapter(localDailyAdapter, true);

                    } else {
                        leaderboardList.setAdapter(localDailyAdapter);
                    }
                } else {
                    localDailyAdapter.notifyDataSetChanged();
                    if (leaderboardList.getAdapter() != null)
                        leaderboardList.swapAdapter(localDailyAdapter, true);
                }
            } else if (rankType == 6) {
                if (localWeeklyAdapter == null) {
                    localWeeklyAdapter = new LeaderboardAdapter(getActivity(), items, true);

                    if (leaderboardList.getAdapter() != null) {
                        leaderboardList.swapAdapter(localWeeklyAdapter, true);
                    } else {
                        leaderboardList.setAdapter(localWeeklyAdapter);
                    }
                } else {
                    localWeeklyAdapter.notifyDataSetChanged();
                    if (leaderboardList.getAdapter() != null)
                        leaderboardList.swapAdapter(localWeeklyAdapter, true);
                }
            }


            if (leaderboardList != null) {
                // The top list always scrolls back to its first row after loading.
                leaderboardList.smoothScrollToPosition(0);
            }
            if (loadingBar != null) {
                loadingBar.setVisibility(View.INVISIBLE);
            }
            leaderboardList.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        return true;
    }

    /**
     * Daily codes show only the daily countdown and all-time codes show none. Weekly codes show
     * the weekly countdown, or the daily one during the last 24 hours.
     */
    private void updateCountdowns(int rankType) {
        if (rankType == 3 || rankType == 4) {
            if (weeklyCountdown != null) {
                weeklyCountdown.h();
                weeklyCountdown.setVisibility(View.INVISIBLE);
            }
            if (dailyCountdown != null) {
                dailyCountdown.setVisibility(View.VISIBLE);
                // timeUntilReset reads periodType, not this rankType argument; every caller passes
                // periodType, so the two agree.
                long timeUntilReset = timeUntilReset();
                dailyCountdown.g(timeUntilReset);
            }
        } else if (rankType == 1 || rankType == 2) {
            if (weeklyCountdown != null) {
                weeklyCountdown.h();
                weeklyCountdown.setVisibility(View.INVISIBLE);
            }
            if (dailyCountdown != null) {
                dailyCountdown.h();
                dailyCountdown.setVisibility(View.INVISIBLE);
            }
        } else if (rankType == 5 || rankType == 6) {
            if (weeklyCountdown != null) {
                weeklyCountdown.setVisibility(View.VISIBLE);
                long timeUntilReset = timeUntilReset();

                // under a day left: show the daily countdown instead
                if (timeUntilReset < 1000 * 60 * 60 * 24) {
                    // Example: on the reset Sunday at 19:00 New York time about 4 h 59 min remain,
                    // below 86,400,000 ms, so the daily view takes over.
                    weeklyCountdown.setVisibility(View.INVISIBLE);
                    dailyCountdown.setVisibility(View.VISIBLE);
                    dailyCountdown.g(timeUntilReset);
                } else {
                    dailyCountdown.setVisibility(View.INVISIBLE);
                    weeklyCountdown.setVisibility(View.VISIBLE);
                    weeklyCountdown.g(timeUntilReset);
                }
            }
        }
    }

    /**
     * Sets flag image on user header according to user country
     * @param userCountry the user's country name
     * @param flagImage   the image view that shows the flag
     */
    private void loadCountryFlag(String userCountry, ImageView flagImage) {
        // Example: 'United States' becomes 'unitedstates_r', which is then looked up as a drawable
        // in this package.
        userCountry = userCountry.replace(" ", "");
        userCountry = userCountry.toLowerCase();
        userCountry = userCountry + "_r";

        // getIdentifier returns 0 when no drawable has that name.
        int drawableID = getActivity().getResources().getIdentifier(userCountry, "drawable", getActivity().getPackageName());

        flagImage.setImageResource(drawableID);
    }

    /**
     * Parses the JSON array returned by getUserTopScoresList (the list around the user), updates the rank label from the user's entry,
     * sets the adapter and scrolls so that the user's row is centred; clears the cache timestamps when the user's row is not found.
     * @param json     payload string received from the API
     * @param rankType the period code (1=allTime, 3=daily, 5=weekly; 2/4/6 for local equivalents)
     * @return true if populated successfully, false on error or if periodType does not match rankType
     */
    private boolean populateUserList(String json, int rankType) {
        // positionInList stays 0 when no entry has isUser set.
        int positionInList = 0;

        if (periodType != rankType) return false;
        // The refresh button appears whenever the list around the user is drawn for the shown tab,
        // before parsing starts.
        refreshButton.setVisibility(View.VISIBLE);
        try {
            JSONArray jsonObj = new JSONArray(json);
            ArrayList items = new ArrayList();

            for (int i = 0; i < jsonObj.length(); i++) {
                LeaderboardItem item = new LeaderboardItem();
                item.setPosition(jsonObj.getJSONObject(i).getInt("position"));
                item.setLevel(jsonObj.getJSONObject(i).getInt("level"));
                item.setScore(jsonObj.getJSONObject(i).getInt("score"));
                item.setName(jsonObj.getJSONObject(i).getString("name"));
                item.setImageUrl(jsonObj.getJSONObject(i).getString("imageUrl"));
                item.setCountry(jsonObj.getJSONObject(i).getString("country"));
                item.setUser(jsonObj.getJSONObject(i).getBoolean("isUser"));
                // If several entries are flagged as the user, the last one wins.
                if (item.isUser()) {
                    positionInList = i;
                    // The label is changed from the list only when the entry's position differs
                    // from the known rank and both values are positive, so an unset rank of 0
                    // never triggers it; userRank itself is not changed.
                    if (item.getPosition() != userRank && userRank > 0 && item.getPosition() > 0) {
                        userRankText.setText(NumberFormat.getIntegerInstance().format(item.getPosition()));
                    }
                }
                items.add(item);
            }
            // A new adapter is built on every call, unlike populateList, and it receives false
            // where the top-list adapters receive true.
            userListAdapter = new LeaderboardAdapter(getActivity(), items, false);
            if (leaderboardList.getAdapter() != null) {
                leaderboardList.swapAdapter(userListAdapter, true);
            } else {
                leaderboardList.setAdapter(userListAdapter);
            }
            // The row is centred by scrolling to its index minus half the rows captured in
            // visibleChildCount. For a user at index 10 with 7 rows, 10 - floor(3.5) = 7.
            if (items.size() > positionInList && positionInList > 0) {
                int userPos = positionInList - ((int) Math.floor(visibleChildCount / 2.00));
                leaderboardList.scrollToPosition(userPos);
            } else {
                // A user row at index 0 is treated like a missing one: the cached timestamps are
                // zeroed so the next load fetches again.
                clearCacheTimestamps(rankType);
            }
            if (loadingBar != null) {
                loadingBar.setVisibility(View.INVISIBLE);
            }
            leaderboardList.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any parse or view error is recorded and yields false; the loader and list visibility
            // are then left as they were.
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
        return true;
    }


    /**
     * Shows a one-time tooltip on the user header.
     */
    private void showTooltip() {
        // The flag is set before the tooltip is built, so it is never shown twice even if building
        // or showing throws.
        if (!prefs.getBoolean("leaderboard_tooltip", false)) {
            prefs.putBoolean("leaderboard_tooltip", true);
            // winPoint is never filled in, so its x is 0 and the value passed below is -200.
            Point winPoint = new Point();

            /**
             * Initializes a tooltip anchored on the user header
             */
            Tooltip.Builder builder = new Tooltip.Builder(101)
                    .b(headerLayout, Tooltip.Gravity.LEFT)
                    .d(new Tooltip.ClosePolicy()
                            .d(true, false)
                            .e(true, false), 8500)
                    .a(800)
                    .h(400)
                    .i(getString(R.string.lb_tooltip))
                    .m(R.style.LeaderboardTooltipStyle)
                    .g(winPoint.x - 200)
                    .k(true)
                    .l(true)
                    .e(800)
                    .f(Tooltip.AnimationBuilder.e);

            Tooltip.a(getActivity(), builder.c()).show();
        }
    }

    /**
     * Loads the leaderboard for the current period from cache if it is fresh, otherwise fetches it from the server.
     */
    private void refreshLeaderboard() {
        try {
            // Clearing needsRefresh here keeps later resumes from reloading; tab changes and the
            // refresh button still call this method.
            needsRefresh = false;
            // fetchCurrentLeaderboard indexes rankOffsets, so the arrays must exist first;
            // onCreate normally builds them already.
            if (rankOffsets == null) initScrollOffsets();
            if (!isLeaderboardCacheFresh(periodType)) {
                // While fetching, the list is hidden and the loader shown. populateList reverses
                // this, and a failed fetch hides only the loader.
                leaderboardList.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                fetchCurrentLeaderboard();
            } else {
                loadLeaderboardFromCache();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Loads the list around the user for the current period from cache if it is fresh, otherwise fetches it from the server.
     */
    private void refreshUserLeaderboard() {
        try {
            // Triggered by tapping the header. A stale list is fetched around lastUserRank, and a
            // fresh one is replayed from preferences.
            if (!isUserLeaderboardFresh(periodType)) {
                leaderboardList.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                fetchUserTopScores(periodType, lastUserRank);
            } else {
                loadUserLeaderboardFromCache();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fetches the user's rank from the server for the given period if the cached value is absent or stale.
     */
    private void refreshUserRank(int rankType) {
        // Unlike refreshForPeriod, which always fetches the rank, this path skips the request
        // while the cached rank is fresh. The header then shows the cached rank.
        if (!isUserRankFresh(rankType)) {
            fetchUserRank(rankType);
        } else {
            loadUserRankFromCache(rankType);
        }
    }

    private void loadUserRankFromCache(int rankType) {
        // Codes outside 1 to 5 fall through to the local weekly key.
        String key = rankType == 1 ? "leaderboard_user_rank_all" : rankType == 2 ? "leaderboard_user_rank_all_local"
                : rankType == 3 ? "leaderboard_user_rank_24" : rankType == 4 ? "leaderboard_user_rank_24_local"
                : rankType == 5 ? "leaderboard_user_rank_weekly" : "leaderboard_user_rank_weekly_local";
        try {
            // Unlike fetchUserRank, this updates only the rank label, not the score text or the
            // stored server score, and it never shows the tooltip. A stored string that is not
            // JSON is recorded and the header is left unchanged.
            JSONObject payloadObject = new JSONObject(prefs.getString(key));
            userRank = payloadObject.getInt("rank");
            userRankText.setText("" + NumberFormat.getIntegerInstance().format(userRank));
            userRankLoading.setVisibility(View.INVISIBLE);
            userRankText.setVisibility(View.VISIBLE);
            lastUserRank = userRank;
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fetches the leaderboard for the current period, passing the rank offset stored for it.
     */
    private void fetchCurrentLeaderboard() {
        // The slot read for each code is 1→3, 2→4, 3→5, 4→0, 5→1, 6→2. initScrollOffsets fills
        // every slot from fields that start at 0, so the offset sent is 0 unless those fields were
        // changed before that copy.
        if (periodType == 1) {
            fetchLeaderboard(periodType, rankOffsets[3]);
        } else if (periodType == 2) {
            fetchLeaderboard(periodType, rankOffsets[4]);
        } else if (periodType == 3) {
            fetchLeaderboard(periodType, rankOffsets[5]);
        } else if (periodType == 4) {
            fetchLeaderboard(periodType, rankOffsets[0]);
        } else if (periodType == 5) {
            fetchLeaderboard(periodType, rankOffsets[1]);
        } else if (periodType == 6) {
            fetchLeaderboard(periodType, rankOffsets[2]);
        }
    }

    /**
     * Shows the user's photo in the header: from a URL, a stored image or a bundled avatar drawable.
     */
    public void loadUserAvatar() {
        String imageData = prefs.getString("user_photo");
        // Any value containing "av", unless it is an http URL, is treated as a bundled drawable
        // name. Only other values reach the URL or stored-bitmap branches.
        if (!imageData.isEmpty() && (imageData.startsWith("http") || imageData.indexOf("av") < 0)) {
            if (imageData.startsWith("http")) {
                // http values load through Picasso into the avatar view asynchronously.
                Picasso.get().load(imageData).into(userAvatar);
            } else {
                // Other values without 'av' are handed to Utils.loadBitmap as a stored image name.
                userAvatar.setImageBitmap(Utils.loadBitmap(getActivity(), imageData));
            }
        } else if (!imageData.isEmpty()) {
            // A name that matches no drawable gives identifier 0.
            int imageFileID = getResources().getIdentifier(imageData, "drawable", getActivity().getPackageName());
            userAvatar.setImageResource(imageFileID);
        } else {
            // An empty value leaves the avatar view as inflated.
            hasUserPhoto = false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // analytics is assigned here, before onCreate, so trackScreenView and onResume can log
        // from the first resume.
        analytics = FirebaseAnalytics.getInstance(getActivity());

        // The host activity must implement Callbacks; otherwise this cast throws
        // ClassCastException and attaching fails.
        callbacks = (LeaderboardFragment.Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs and appData are created before any view exists; every cache and fetch method reads
        // prefs, so none may run earlier.
        prefs = new AppPreferences(getActivity());
        appData = (ApplicationData) getActivity().getApplication();

        // A stored default code greater than 0 selects the starting tab; otherwise the fragment
        // starts on global all-time (1).
        if (prefs.getInt("leaderboard_default") > 0) {
            periodType = prefs.getInt("leaderboard_default");
        } else {
            periodType = 1;
        }
        // Builds the offset arrays once here, before any refresh can index them.
        initScrollOffsets();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Utils.applyPreferences runs before inflation with the prefs created in onCreate.
        Utils.applyPreferences(getActivity(), prefs);

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_leaderboard, container, false);

        buttonAllTime = view.findViewById(R.id.buttonAllTime);
        // Tab and scope buttons all lead to refreshForPeriod, which always refetches the rank.
        buttonAllTime.setOnClickListener(this::onAllTimeClick);
        buttonDaily = view.findViewById(R.id.buttonDaily);
        buttonDaily.setOnClickListener(this::onDailyClick);
        buttonWeekly = view.findViewById(R.id.buttonWeekly);
        buttonWeekly.setOnClickListener(this::onWeeklyClick);
        buttonScope = view.findViewById(R.id.buttonScope);
        buttonScope.setOnClickListener(this::onScopeToggle);
        // Colours and the scope icon start from the period chosen in onCreate.
        updateTabColors(periodType);
        updateScopeButton(periodType);

        userRankText = view.findViewById(R.id.userRankText);
        userNameText = view.findViewById(R.id.userNameText);
        userScoreText = view.findViewById(R.id.userScoreText);
        userLevelText = view.findViewById(R.id.userLevelText);
        countryFlag = view.findViewById(R.id.countryFlag);
        userAvatar = view.findViewById(R.id.userAvatar);

        headerLayout = view.findViewById(R.id.headerLayout);
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header switches the list to the entries around the user for the
                // shown period.
                refreshUserLeaderboard();
            }
        });

        refreshButton = view.findViewById(R.id.refreshButton);
        // Hidden until populateUserList shows the list around the user; tapping it then brings
        // back the top list for the same period.
        refreshButton.setVisibility(View.INVISIBLE);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // This path uses the freshness-checking rank refresh and logs no screen view.
                    updateCountdowns(periodType);
                    refreshLeaderboard();
                    refreshUserRank(periodType);
                    refreshButton.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        userNameText.setText(prefs.getString("user_name"));
        // The header score starts from the locally stored 'user_score' and is replaced by the
        // period's server value once fetchUserRank returns.
        userScoreText.setText(NumberFormat.getIntegerInstance().format(prefs.getInt("user_score")));
        userLevelText.setText("" + prefs.getInt("user_level"));
        String country = prefs.getString("user_country");
        // A missing or empty country hides the flag instead of looking up a drawable.
        if (country != null && !country.isEmpty()) {
            loadCountryFlag(country, countryFlag);
        } else {
            countryFlag.setVisibility(View.INVISIBLE);
        }
        loadUserAvatar();
        offlineText = view.findViewById(R.id.offlineText);

        loadingBar = view.findViewById(R.id.loadingBar);
        // Both spinners' indeterminate drawables get a MULTIPLY colour filter with the same
        // colour.
        loadingBar.getIndeterminateDrawable().setColorFilter(0xFFF7F7F7, android.graphics.PorterDuff.Mode.MULTIPLY);
        userRankLoading = view.findViewById(R.id.userRankLoading);
        userRankLoading.getIndeterminateDrawable().setColorFilter(0xFFF7F7F7, android.graphics.PorterDuff.Mode.MULTIPLY);
        leaderboardList = (RecyclerView) view.findViewById(R.id.leaderboardList);
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider));
        leaderboardList.addItemDecoration(divider);
        leaderboardList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });

        // The populate methods scroll through this vertical LinearLayoutManager with
        // scrollToPosition and smoothScrollToPosition.
        layoutManager = new LinearLayoutManager(getActivity());
        leaderboardList.setLayoutManager(layoutManager);

        dailyCountdown = view.findViewById(R.id.dailyCountdown);
        weeklyCountdown = view.findViewById(R.id.weeklyCountdown);

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        try {
            // Only the first resume after creation loads data, because refreshLeaderboard clears
            // needsRefresh; the rank goes through the freshness-checking path.
            if (needsRefresh) {
                updateCountdowns(periodType);

                refreshLeaderboard();
                refreshUserRank(periodType);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Each resume logs a generic 'Leaderboard' screen view, separate from the period-specific
        // event in trackScreenView.
        if (analytics != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Leaderboard");

            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        }
    }

    /**
     * The host activity must implement this interface, as the cast in onAttach requires.
     */
    public interface Callbacks {
        void setActivityBackgroundColor(String color);
    }

}
