/*
 * Shows the daily challenge list, loaded either from a JSON copy kept in preferences or from the
 * backend, and opens an explanation dialog when a challenge whose status is 0 is tapped.
 * onCreateView wires the views and calls loadDailyChallenges, which picks cache or network.
 * fetchChallenges filters the server list into ApplicationData.freshChallenges. showChallenges
 * then may merge statuses from the cached copy, publishes ApplicationData.challengeList to a new
 * adapter, and cacheChallenges stores that list with an expiry. The static ApplicationData fields
 * carry the list between these steps and the click handler, so each step reads what the one before
 * it wrote.
 */
package app.quiz.question;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.quiz.adapters.ChallengeAdapter;
import app.quiz.adapters.ItemClickSupport;

import app.game.GameUtils;
import app.game.PreferenceHelper;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.AddChallenge;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.ChallengeData;
import qualatix.com.quiz360.model.ChallengeStatus;
import qualatix.com.quiz360.model.DailyChallenges;

public class ChallengesFragment extends Fragment {

    ProgressBar loadProgress;
    RecyclerView challengesList;
    RecyclerView.Adapter adapter;
    Group noInternetGroup;
    Button retryButton, addChallengeButton;
    PreferenceHelper prefs;
    FrameLayout adContainer;
    Gson gson;
    /**
     * Only server challenges whose game type is in this list are kept by fetchChallenges; any
     * other type is dropped before display and caching.
     */
    List<Integer> gameTypes = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 20);

    /**
     * Stays false until the first onResume, so only later resumes call notifyDataSetChanged on the
     * adapter.
     */
    boolean hasResumed = false;

    private FirebaseAnalytics analytics;

    public ChallengesFragment() {
        // Required empty public constructor
    }

    public static ChallengesFragment newInstance() {
        ChallengesFragment fragment = new ChallengesFragment();
        return fragment;
    }


    /**
     * Takes a hex string for Color.parseColor, which throws IllegalArgumentException on a
     * malformed value; needs an attached activity, since getActivity() is dereferenced.
     */
    private void applyStatusBarColor(String p_hex) {
        Window window = getActivity().getWindow();
        // setStatusBarColor only takes effect when the window draws the system bar backgrounds, so
        // the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(p_hex));
    }

    /**
     * merge=true rebuilds challengeList through mergeChallengeStatuses; merge=false with
     * cache=false replaces it with freshChallenges; cache=true keeps the list loadDailyChallenges
     * just read from preferences.
     */
    private void showChallenges(boolean merge, boolean cache) {
        try {
            // Network callbacks can arrive after the fragment is detached, and the activity is
            // needed for strings and the adapter.
            if (isAdded() && getActivity() != null) {
                // The helper's result is divided by 1000, so this holds whole seconds despite its
                // name; e.g. 3725 gives hours 1, minutes 125/60 = 2, seconds 5.
                long millis = GameUtils.getMillisUntilEndOfDay() / 1000;
                int hours = (int) millis / 3600;
                int minutes = (int) (millis % 3600) / 60;
                int seconds = (int) millis % 60;

                // The countdown is built once here and handed to the adapter as fixed text; it
                // changes only when the list is shown again.
                String countdown = "" + hours + getActivity().getString(R.string.hour_one_letter) + " · "
                        + minutes + getActivity().getString(R.string.minute_one_letter) + " · "
                        + seconds + getActivity().getString(R.string.second_one_letter);
                if (merge) {
                    mergeChallengeStatuses();

                } else {
                    if (!cache) {
                        ApplicationData.challengeList = ApplicationData.freshChallenges;
                    }
                }
                adapter = new ChallengeAdapter(getActivity(), ApplicationData.challengeList, countdown);
                challengesList.setAdapter(adapter);
                loadProgress.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * Builds a new Retrofit client on each call and requests the challenges asynchronously with
     * the stored token, language and country code; merge is passed through to showChallenges.
     */
    private void fetchChallenges(boolean merge) {
        String token = prefs.getString("app_token");
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE means the interceptor logs nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);
        // This date pattern parses the response's update date; cacheChallenges writes it back with
        // the same pattern.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://backend.example/api/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient.build())
                .build();
        Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);
        String lang = prefs.getString("lang");
        String country = prefs.getString("country_code");
        Call<DailyChallenges> call = service.getChallenges(token, lang, country);
        call.enqueue(new Callback<DailyChallenges>() {
            @Override
            public void onResponse(Call<DailyChallenges> call, Response<DailyChallenges> response) {
                DailyChallenges continents = response.body();
                // Reset before filtering, so challenges from an earlier response never leak into
                // this one.
                ApplicationData.freshChallenges = new ArrayList<>();
                if (continents != null) {
                    // With a null body or an empty list, nothing is shown or cached, and the retry
                    // group replaces the progress view.
                    if (continents.getChallengesList() != null && continents.getChallengesList().size() > 0) {
                        for (int i = 0; i < continents.getChallengesList().size(); i++) {
                            // If the list is non-empty but no game type matches, an empty list is
                            // still shown and nothing is cached.
                            if (gameTypes.contains(continents.getChallengesList().get(i).getGameType())) {
                                // Each kept challenge gets a new ChallengeStatus in place of the
                                // server's, so statuses above 0 reach the list only through the
                                // merge step.
                                continents.getChallengesList().get(i).setChallengeStatus(new ChallengeStatus());
                                ApplicationData.freshChallenges.add(continents.getChallengesList().get(i));
                            }
                        }
                        // Must run before cacheChallenges, which serializes
                        // ApplicationData.challengeList as showChallenges has just set it.
                        showChallenges(merge, false);
                        cacheChallenges(response.headers(), continents.getUpdateDate());
                        // Returning here keeps the retry group hidden after a usable response.
                        return;
                    }
                }
                try {
                    noInternetGroup.setVisibility(View.VISIBLE);
                    loadProgress.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onFailure(Call<DailyChallenges> call, Throwable t) {
                try {
                    noInternetGroup.setVisibility(View.VISIBLE);
                    loadProgress.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    private void onAddChallengeClick(View view) {
        Intent intent = new Intent(getActivity(), AddChallenge.class);
        startActivity(intent);
    }

    /**
     * Chooses between the preference cache and the server; the merge flag for the server path
     * depends on the two ApplicationData flags.
     */
    private void loadDailyChallenges() {
        String cachedData = prefs.getString("key_daily_chalenges");
        // Epoch milliseconds written by cacheChallenges from the time-remains header.
        long validUntil = prefs.getLong("key_daily_chalenges_valid_until");

        // The cache is used only when no refresh is pending (adsEnabled, or dailyChallengesUpdated
        // from RefreshChallengesService), cached text exists, and the stored expiry is still in the
        // future.
        if (!ApplicationData.adsEnabled && !ApplicationData.dailyChallengesUpdated && cachedData != null && !cachedData.isEmpty() &&
                validUntil - Calendar.getInstance().getTimeInMillis() > 0) {
            //load from cache
            ApplicationData.challengeList = gson.fromJson(cachedData, new TypeToken<List<ChallengeData>>() {
            }.getType());
            // cache=true tells showChallenges to keep the list just deserialized instead of
            // freshChallenges.
            showChallenges(false, true);

        } else {
            // load from server
            if (!ApplicationData.adsEnabled && !ApplicationData.dailyChallengesUpdated) {
                // No refresh is pending here, so the fetched list replaces the old one without
                // merging.
                fetchChallenges(false);
            } else {
                // adsEnabled is reset before fetching with merge, so the next load does not take
                // this branch on its account; dailyChallengesUpdated is left unchanged.
                ApplicationData.adsEnabled = false;
                fetchChallenges(true);
            }
        }
    }

    /**
     * Copies progress from the cached list into freshChallenges by matching ids, then makes
     * freshChallenges the current list; e.g. fresh id 7 and cached id 7 with status 2 leave fresh
     * id 7 with status 2. Returns true only when both lists were non-empty.
     */
    private boolean mergeChallengeStatuses() {
        String cachedData = prefs.getString("key_daily_chalenges");
        boolean merge = false;
        // With no cached text, challengeList keeps whatever it already held.
        if (cachedData != null && !cachedData.isEmpty()) {
            ApplicationData.challengeList = gson.fromJson(cachedData, new TypeToken<List<ChallengeData>>() {
            }.getType());
        }

        if (ApplicationData.challengeList != null && ApplicationData.challengeList.size() > 0) {
            if (ApplicationData.freshChallenges != null && ApplicationData.freshChallenges.size() > 0) {
                for (int i = 0; i < ApplicationData.freshChallenges.size(); i++) {
                    for (int k = 0; k < ApplicationData.challengeList.size(); k++) {
                        if (ApplicationData.freshChallenges.get(i).getId() == ApplicationData.challengeList.get(k).getId()) {
                            // Only statuses above 0 are copied, so a cached status of 0 never
                            // overwrites the fresh object.
                            if (ApplicationData.challengeList.get(k).getChallengeStatus() != null &&
                                    ApplicationData.challengeList.get(k).getChallengeStatus().getStatus() > 0) {
                                ApplicationData.freshChallenges.get(i).setChallengeStatus(ApplicationData.challengeList.get(k).getChallengeStatus());
                            }
                        }
                    }
                }
                merge = true;
                ApplicationData.challengeList = ApplicationData.freshChallenges;
            }
        } else {
            // No prior list: the fresh list is used as is; if it is empty too, challengeList is
            // left untouched.
            if (ApplicationData.freshChallenges != null && ApplicationData.freshChallenges.size() > 0) {
                ApplicationData.challengeList = ApplicationData.freshChallenges;
                merge = false;
            }
        }
        return merge;
    }

    /**
     * Persists the current list only when it is non-empty and the response carries a time-remains
     * header; otherwise the stored cache and its expiry are left as they were.
     */
    private void cacheChallenges(Headers headers, Date updateDate) {
        if (ApplicationData.challengeList != null && ApplicationData.challengeList.size() > 0) {
            if (headers != null) {
                String cacheExpiration = headers.get("time-remains");
                if (cacheExpiration != null) {
                    Calendar cal = Calendar.getInstance();
                    // The header is read as whole seconds: a value of 3600 sets the expiry one
                    // hour from now. A non-numeric value makes parseInt throw
                    // NumberFormatException.
                    cal.add(Calendar.SECOND, Integer.parseInt(cacheExpiration));

                    prefs.putLong("key_daily_chalenges_valid_until", cal.getTimeInMillis());
                    // The stored JSON includes each challenge's status, which loadDailyChallenges
                    // and mergeChallengeStatuses read back.
                    prefs.putString("key_daily_chalenges", gson.toJson(ApplicationData.challengeList));

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    prefs.putString("key_daily_chalenges_update", dateFormat.format(updateDate));
                }
            }
        }
    }

    /**
     * Takes a color resource id instead of a hex string; used to restore the screen color after
     * the explanation dialog closes.
     */
    private void applyStatusBarColorRes(int p_color) {
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(p_color));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PreferenceHelper(getActivity());
        gson = new Gson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_challenges, container, false);

        loadProgress = view.findViewById(R.id.loadProgressView);
        challengesList = view.findViewById(R.id.challengesList);

        noInternetGroup = view.findViewById(R.id.noInternetGroup);
        // Hidden until a load fails.
        noInternetGroup.setVisibility(View.INVISIBLE);

        addChallengeButton = view.findViewById(R.id.addChallengeButton);
        addChallengeButton.setOnClickListener(v -> onAddChallengeClick(v));

        retryButton = view.findViewById(R.id.retryInternetButton);
        // Repeats the server branch of loadDailyChallenges, including the adsEnabled reset,
        // without the cache check.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                noInternetGroup.setVisibility(View.INVISIBLE);
                if (!ApplicationData.adsEnabled && !ApplicationData.dailyChallengesUpdated) {
                    fetchChallenges(false);
                } else {
                    ApplicationData.adsEnabled = false;
                    fetchChallenges(true);
                }
            }
        });
        ItemClickSupport.forView(challengesList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // Only a challenge whose status is 0 opens the dialog; taps on any other status do
                // nothing.
                if (ApplicationData.challengeList.get(position).getChallengeStatus() != null &&
                        ApplicationData.challengeList.get(position).getChallengeStatus().getStatus() == 0) {
                    String background, secondary, icon;


                    // Game types 1 and 2 use fixed colors and icon names and log only type and id;
                    // every other type takes colors and icon from the challenge data and also logs
                    // title, category and points.
                    if (ApplicationData.challengeList.get(position).getGameType() == 1) {

                        if (analytics != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("challenge_type", ApplicationData.challengeList.get(position).getGameType());
                            bundle.putInt("chellenge_id", ApplicationData.challengeList.get(position).getId());
                            analytics.logEvent("challenge_item_clicked", bundle);
                        }
                        // millionaire challenge colors and icon
                        background = "#9a72ec";
                        secondary = "#8456e2";
                        icon = "millionaire_item_icon";
                    } else if (ApplicationData.challengeList.get(position).getGameType() == 2) {

                        if (analytics != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("challenge_type", ApplicationData.challengeList.get(position).getGameType());
                            bundle.putInt("chellenge_id", ApplicationData.challengeList.get(position).getId());
                            analytics.logEvent("challenge_item_clicked", bundle);
                        }
                        // game type 2 challenge colors and icon
                        background = "#00adf5";
                        secondary = "#0a91d7";
                        icon = "four_item_icon";
                    } else {
                        background = ApplicationData.challengeList.get(position).getBackgroundColor();
                        secondary = ApplicationData.challengeList.get(position).getSecondaryColor();
                        icon = ApplicationData.challengeList.get(position).getIcon();
                        if (analytics != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("challenge_type", ApplicationData.challengeList.get(position).getGameType());
                            bundle.putInt("chellenge_id", ApplicationData.challengeList.get(position).getId());
                            bundle.putString("chellenge_name", ApplicationData.challengeList.get(position).getTitle());
                            bundle.putString("chellenge_category", ApplicationData.challengeList.get(position).getCategory());
                            bundle.putInt("challenge_points", ApplicationData.challengeList.get(position).getPoints());
                            analytics.logEvent("challenge_item_clicked", bundle);
                        }
                    }
                    // The status bar is recolored to match the dialog before it is shown.
                    applyStatusBarColor(background);
                    // Guards against a tap on a position that the shared list no longer has.
                    if (ApplicationData.challengeList != null && ApplicationData.challengeList.size() > position) {
                        ChallengeExplainDialog dialog = ChallengeExplainDialog.newInstance(
                                ApplicationData.challengeList.get(position).getId(),
                                background,
                                secondary,
                                icon,
                                ApplicationData.challengeList.get(position).getTitle(),
                                GameUtils.getGameTitle(getActivity(), ApplicationData.challengeList.get(position).getGameType()),
                                ApplicationData.challengeList.get(position).getGameType(),
                                ApplicationData.challengeList.get(position).getCategory());

                        try {
                            dialog.show(getChildFragmentManager(), "challenge_explain_" + position);
                            // Commits the show transaction at once, so the dialog is added before
                            // the dismiss listener is set on it.
                            getChildFragmentManager().executePendingTransactions();
                            dialog.setDismissListener(new ChallengeExplainDialog.DismissListener() {
                                @Override
                                public void onDismissed(boolean startGame) {
                                    // The screen color is restored on every dismissal; the
                                    // dismissed event is logged only when no game was started.
                                    applyStatusBarColorRes(R.color.challenges_screen_bg);
                                    if (!startGame) {
                                        if (analytics != null) {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("challenge_type", ApplicationData.challengeList.get(position).getGameType());
                                            bundle.putInt("chellenge_id", ApplicationData.challengeList.get(position).getId());
                                            bundle.putString("chellenge_name", ApplicationData.challengeList.get(position).getTitle());
                                            bundle.putString("chellenge_category", ApplicationData.challengeList.get(position).getCategory());
                                            bundle.putInt("challenge_points", ApplicationData.challengeList.get(position).getPoints());
                                            analytics.logEvent("challenge_item_dismissed", bundle);
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }

            }
        });
        // Sizes every row relative to the list width each time its params are checked; e.g. a 1000
        // px phone list gives width 880, height 457 and left margin 60, and a tablet gives width
        // 680, height 353 and margin 160.
        challengesList.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                if (getResources().getBoolean(R.bool.isTablet)) {
                    lp.width = (int) (getWidth() * 0.68);

                } else {
                    lp.width = (int) (getWidth() * 0.88);
                }
                lp.height = (int) (lp.width * 0.52);
                lp.leftMargin = (getWidth() - lp.width) / 2;
                // Returning true accepts the params as modified above.
                return true;
            }
        });

        adContainer = view.findViewById(R.id.adView);
        loadDailyChallenges();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        QuestionsManager qm = new QuestionsManager() {
            @Override
            public void onLoadFinished() {

            }

            @Override
            public void onDatabaseError() {

            }
        };
        // The anonymous callbacks are empty, so this fragment does not act on the result of the
        // fetch.
        qm.startFetchTask(getActivity(), "", 10);
        if (hasResumed) {
            if (adapter != null){
                adapter.notifyDataSetChanged();
            }
        } else {
            hasResumed = true;
        }
        try {
            // Ads are shown unless display_ads is stored as false.
            if (prefs.getBoolean("display_ads", true)) {
                // The banner is shared through MainSlidingTabs and added only when it has no
                // parent, since Android throws IllegalStateException when adding a view that
                // already has one.
                if (MainSlidingTabs.adManagerBanner != null && MainSlidingTabs.adsShown &&
                        MainSlidingTabs.adManagerBanner.getParent() == null) {
                    adContainer.addView(MainSlidingTabs.adManagerBanner);
                }
            } else {
                if (adContainer != null) {
                    // With ads turned off, the empty container gets a plain background instead.
                    adContainer.setBackgroundColor(Color.parseColor("#f7f7f7"));
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        // Two separate events are logged on every resume, a screen view and a tab selection.
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", "Challenges Fragment");
            analytics.logEvent("screen_view", bundle);
        }
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", "Challenges Fragment");
            analytics.logEvent("challenges_tab_selected", bundle);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (adContainer != null && MainSlidingTabs.adManagerBanner != null && MainSlidingTabs.adManagerBanner.getParent() != null) {
                adContainer.removeAllViews();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
