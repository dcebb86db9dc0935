/*
 * Shows the day's challenge list in a RecyclerView, taking it from a JSON cache in AppPreferences
 * while that cache is still valid and otherwise from a Retrofit call. loadChallenges picks the
 * source. fetchChallenges enqueues the request and keeps only supported game types in
 * ApplicationData.loadedChallenges. showChallenges builds the adapter over
 * ApplicationData.challenges, and cacheChallenges writes that list and its expiry back to
 * preferences. The static lists in ApplicationData and its two refresh flags are the shared state
 * behind these steps; on a requested refresh, mergeSavedStatuses copies positive statuses from the
 * cached list onto the fresh one.
 */
package qualatix.com.quiz360.fragments;

import android.annotation.SuppressLint;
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

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import res.R;

import adapter.ChallengesAdapter;

import java.text.DateFormat;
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

import qualatix.com.quiz360.activities.AddChallenge;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import qualatix.com.quiz360.adapters.ItemClickSupport;
import qualatix.com.quiz360.bll.AppPreferences;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.GameUtils;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.infra.ServicesClient;
import qualatix.com.quiz360.model.ChallengeData;
import qualatix.com.quiz360.model.ChallengeStatus;
import qualatix.com.quiz360.model.DailyChallenges;

public class ChallengesFragment extends Fragment {
    /**
     * Fields
     */

    Gson gson;

    /**
     * Fetched challenges whose game type is not in this list are dropped in fetchChallenges, so
     * the adapter and click handler only ever see these types.
     */
    List gameTypes = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 20);

    ProgressBar progressBar;

    RecyclerView recyclerView;

    Group errorGroup;

    Button addButton;

    Button retryButton;

    FrameLayout adContainer;

    private FirebaseAnalytics mFirebaseAnalytics;

    RecyclerView.Adapter challengeAdapter;

    AppPreferences prefs;

    /**
     * False until the first onResume, so that first resume does not notify the adapter that
     * onCreateView has just set; every later resume redraws the rows.
     */
    boolean resumed = false;

    /**
     * creates a new instance of ChallengesFragment
     */
    public static ChallengesFragment newInstance() {

        return new ChallengesFragment();
    }


    /**
     * ctor
     */
    public ChallengesFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because loadChallenges, called from onCreateView, reads the cache through
        // prefs, and onCreate runs before onCreateView.
        prefs = new AppPreferences(getActivity());
        gson = new Gson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_challenges, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        errorGroup = (Group) rootView.findViewById(R.id.errorGroup);
        // Stays hidden until a fetch fails or returns no challenges; the retry button hides it again.
        errorGroup.setVisibility(View.INVISIBLE);

        addButton = (Button) rootView.findViewById(R.id.addButton);
        addButton.setOnClickListener(v -> openAddChallenge(v));

        retryButton = (Button) rootView.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                errorGroup.setVisibility(View.INVISIBLE);

                // A pending refresh clears only challengesRefreshRequested and fetches with
                // savePrevious true, so saved statuses are merged in; forceChallengesRefresh stays
                // set and keeps forcing this branch.
                if (ApplicationData.challengesRefreshRequested || ApplicationData.forceChallengesRefresh) {
                    ApplicationData.challengesRefreshRequested = false;
                    fetchChallenges(true);
                } else {
                    fetchChallenges(false);
                }

            }
        });


        ItemClickSupport.obtain(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                // Only a challenge with a status object whose status is 0 opens the explain
                // dialog; any other status, or none, ignores the tap.
                if (ApplicationData.challenges.get(position).getChallengeStatus() == null || ApplicationData.challenges.get(position).getChallengeStatus().getStatus() != 0)
                    return;

                String backgroundColor = "";
                String secondColor = "";
                String icon = "";
                // Game types 1 and 2 use fixed colours and icon names, and their analytics carry
                // only type and id; every other type takes colours and icon from the challenge
                // data and also logs name, category and points.
                if (ApplicationData.challenges.get(position).getGameType() == 1) {

                    if (mFirebaseAnalytics != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("challenge_type", ApplicationData.challenges.get(position).getGameType());
                        bundle.putInt("chellenge_id", ApplicationData.challenges.get(position).getId());
                        mFirebaseAnalytics.logEvent("challenge_item_clicked", bundle);

                    }

                    backgroundColor = "#9a72ec";
                    secondColor = "#8456e2";
                    icon = "millionaire_item_icon";

                } else if (ApplicationData.challenges.get(position).getGameType() == 2) {

                    if (mFirebaseAnalytics != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("challenge_type", ApplicationData.challenges.get(position).getGameType());
                        bundle.putInt("chellenge_id", ApplicationData.challenges.get(position).getId());
                        mFirebaseAnalytics.logEvent("challenge_item_clicked", bundle);

                    }

                    backgroundColor = "#00adf5";
                    secondColor = "#0a91d7";
                    icon = "four_item_icon";

                } else {

                    backgroundColor = ApplicationData.challenges.get(position).getBackgroundColor();
                    secondColor = ApplicationData.challenges.get(position).getSecondaryColor();
                    icon = ApplicationData.challenges.get(position).getIcon();

                    if (mFirebaseAnalytics != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("challenge_type", ApplicationData.challenges.get(position).getGameType());
                        bundle.putInt("chellenge_id", ApplicationData.challenges.get(position).getId());
                        bundle.putString("chellenge_name", ApplicationData.challenges.get(position).getTitle());
                        bundle.putString("chellenge_category", ApplicationData.challenges.get(position).getCategory());
                        bundle.putInt("challenge_points", ApplicationData.challenges.get(position).getPoints());
                        mFirebaseAnalytics.logEvent("challenge_item_clicked", bundle);

                    }
                }


                // Color.parseColor accepts only '#RRGGBB', '#AARRGGBB' or a known colour name, and
                // for types other than 1 and 2 the string comes from the challenge data.
                setStatusBarColor(backgroundColor);

                if (ApplicationData.challenges != null && ApplicationData.challenges.size() > position) {

                    // The dialog is built only when the position still lies inside the current
                    // list.
                    ChallengeExplainFragment challengeExp = ChallengeExplainFragment.newInstance(ApplicationData.challenges.get(position).getId(),
                            backgroundColor, secondColor, icon, ApplicationData.challenges.get(position).getTitle(),
                            GameUtils.getGameTypeName(getActivity(), ApplicationData.challenges.get(position).getGameType()),
                            ApplicationData.challenges.get(position).getGameType(), ApplicationData.challenges.get(position).getCategory());

                    try {
                        challengeExp.show(getChildFragmentManager(), "challenge_explain_" + position);
                        // Runs the show transaction now instead of on a later main-loop pass, so
                        // the dialog has been added before its dismiss listener is set.
                        getChildFragmentManager().executePendingTransactions();
                        challengeExp.setDismissListener(new ChallengeExplainFragment.DismissListener() {
                            @Override
                            public void onDismiss(boolean playClicked) {
                                // The default status bar colour is restored on every dismissal;
                                // only dismissals without a play tap are logged.
                                setStatusBarColorRes(R.color.colorPrimaryDark);

                                if (!playClicked) {

                                    if (mFirebaseAnalytics != null) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("challenge_type", ApplicationData.challenges.get(position).getGameType());
                                        bundle.putInt("chellenge_id", ApplicationData.challenges.get(position).getId());
                                        bundle.putString("chellenge_name", ApplicationData.challenges.get(position).getTitle());
                                        bundle.putString("chellenge_category", ApplicationData.challenges.get(position).getCategory());
                                        bundle.putInt("challenge_points", ApplicationData.challenges.get(position).getPoints());
                                        mFirebaseAnalytics.logEvent("challenge_item_dismissed", bundle);

                                    }
                                }
                            }
                        });
                    } catch (Exception ex) {
                        // Showing a dialog after the host's state has been saved throws
                        // IllegalStateException; any exception here is recorded and the tap does
                        // nothing.
                        FirebaseCrashlytics.getInstance().recordException(ex);

                    }
                }


            }
        });

        // checkLayoutParams is used to rewrite each row's params before they are accepted: width
        // is 68% of the list width on tablets and 88% otherwise, height is 52% of that width, and
        // the left margin centres the card. On a 1000 px phone the row is 880 px wide, (int) 457.6
        // = 457 px tall, with a 60 px margin. Returning true keeps the modified params.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()) {

            @Override
            public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {

                boolean isTablet = getResources().getBoolean(R.bool.isTablet);

                if (isTablet) {

                    lp.width = (int) (getWidth() * 0.68);
                } else {
                    lp.width = (int) (getWidth() * 0.88);
                }

                lp.height = (int) (lp.width * 0.52);
                lp.leftMargin = (getWidth() - lp.width) / 2;
                return true;
            }
        });

        adContainer = (FrameLayout) rootView.findViewById(R.id.adContainer);

        // Runs on every view creation, so coming back to this screen with a valid cache makes no
        // network call.
        loadChallenges();

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Starts a QuestionsManager load on every resume; both callbacks are empty, so its outcome
        // does not affect this screen.
        new QuestionsManager() {
            @Override
            public void onQuestionsLoaded() {

            }

            @Override
            public void onQuestionsLoadFailed() {

            }
        }.loadQuestions(getActivity(), "", 10);

        if (resumed) {
            if (challengeAdapter != null)
                challengeAdapter.notifyDataSetChanged();
        }
        else
            resumed = true;

        try {
            // display_ads defaults to true. When it is off, the ad area only gets a flat grey
            // background.
            String displayAds = prefs.getBoolean("display_ads", true) ? "yes" : "no";
            if (!displayAds.equals("yes")) {
                if(adContainer != null)
                    adContainer.setBackgroundColor(Color.parseColor("#f7f7f7"));
            } else {

                // The ad view is shared with MainSlidingTabs, and a View can have only one parent,
                // so it is added only once loaded and while detached; addView would otherwise
                // throw IllegalStateException.
                if (MainSlidingTabs.adView != null && MainSlidingTabs.adLoaded && MainSlidingTabs.adView.getParent() == null)
                    adContainer.addView(MainSlidingTabs.adView);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Two events are logged on each resume, one screen view and one tab selection.
        if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", "Challenges Fragment");
            mFirebaseAnalytics.logEvent("screen_view", bundle);
        }

        if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", "Challenges Fragment");
            mFirebaseAnalytics.logEvent("challenges_tab_selected", bundle);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {

            // Detaches the shared ad view when this screen stops so another screen can take it.
            // The check is only that the ad view has some parent, and removeAllViews also clears
            // any other children of the container.
            if (adContainer != null && MainSlidingTabs.adView != null && MainSlidingTabs.adView.getParent() != null) {

                adContainer.removeAllViews();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect;
     * getActivity() must be non-null when this is called.
     */
    private void setStatusBarColor(String hexColorValue) {

        final Window window = getActivity().getWindow();

        // at least API 21
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(hexColorValue));
    }

    @SuppressLint("NewApi")
    private void setStatusBarColorRes(int resourceId) {

        final Window window = getActivity().getWindow();

        // at least API 21
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(resourceId));
    }


    private void openAddChallenge(View v) {
        Intent intent = new Intent(getActivity(), AddChallenge.class);
        startActivity(intent);
    }


    /**
     * Reparses the cache into ApplicationData.challenges, overwriting it. If the cached or loaded
     * list is missing or empty, it falls back to the loaded list when that is non-empty and
     * returns false. Otherwise it matches entries by id and copies each cached status above 0 onto
     * the loaded entry, then makes the loaded list current and returns true. Example: cached id 5
     * with status 2 and id 7 with status 0, loaded 5, 7 and 9: only 5 receives the cached status,
     * while 7 and 9 keep their fresh ChallengeStatus. showChallenges ignores the return value.
     */
    private boolean mergeSavedStatuses() {

        String jsoncachedChallenges = prefs.getString("key_daily_chalenges");

        if (jsoncachedChallenges != null && !jsoncachedChallenges.isEmpty()) {
            java.lang.reflect.Type listType = new TypeToken<List<ChallengeData>>() {
            }.getType();
            ApplicationData.challenges = gson.fromJson(jsoncachedChallenges, listType);
        }

        if (ApplicationData.challenges == null || ApplicationData.challenges.size() <= 0 || ApplicationData.loadedChallenges == null || ApplicationData.loadedChallenges.size() <= 0) {

            if (ApplicationData.loadedChallenges != null && ApplicationData.loadedChallenges.size() > 0)
                ApplicationData.challenges = ApplicationData.loadedChallenges;
            return false;
        } else {

            // carry the saved status of each cached challenge over to the freshly loaded one
            for (int j = 0; j < ApplicationData.loadedChallenges.size(); j++) {
                for (int k = 0; k < ApplicationData.challenges.size(); k++) {

                    if (ApplicationData.loadedChallenges.get(j).getId() == ApplicationData.challenges.get(k).getId() && ApplicationData.challenges.get(k).getChallengeStatus() != null &&
                            ApplicationData.challenges.get(k).getChallengeStatus().getStatus() > 0) {

                        ApplicationData.loadedChallenges.get(j).setChallengeStatus(ApplicationData.challenges.get(k).getChallengeStatus());
                    }
                }
            }

            ApplicationData.challenges = ApplicationData.loadedChallenges;
            return true;
        }
    }


    private void showChallenges(boolean savePrevious, boolean fromCache) {

        try {

            // The network callback can arrive after the fragment is detached; returning here
            // avoids getActivity() being null below.
            if (!isAdded() || getActivity() == null) return;

            // Builds the time left today once. For 3,725,000 ms: totalSeconds 3725, hours
            // 3725/3600 = 1, minutes (3,725,000/60000) % 60 = 62 % 60 = 2, seconds 3725 % 60 = 5,
            // giving 1, 2 and 5 with the localized h, m and s suffixes joined by middle dots. The
            // text does not update afterwards.
            long msTodayleft = GameUtils.getMillisLeftToday();
            int totalSeconds = (int) (msTodayleft / 1000);

            int TIME_MAX = (int) totalSeconds / 3600;
            int TIME_MIN = (int) (msTodayleft / 60000) % 60;
            int TIME_SEC = totalSeconds % 60;

            StringBuilder sb = new StringBuilder();
            sb.append(TIME_MAX).append(getActivity().getString(R.string.h)).append(" \u00B7 ").append(TIME_MIN).append(getActivity().getString(R.string.m)).append(" \u00B7 ").append(TIME_SEC)
                    .append(getActivity().getString(R.string.s));

            // savePrevious merges cached statuses in. A fresh fetch without merging takes the
            // loaded list as is. From the cache, loadChallenges has already filled
            // ApplicationData.challenges.
            if (savePrevious) {
                mergeSavedStatuses();
            } else if (!fromCache) {
                ApplicationData.challenges = ApplicationData.loadedChallenges;
            }

            challengeAdapter = new ChallengesAdapter(getActivity(), ApplicationData.challenges, sb.toString());
            recyclerView.setAdapter(challengeAdapter);

            // The spinner is hidden only after the adapter is set; if anything above throws, the
            // exception is recorded and the progress bar stays visible.
            progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The cache is used only when no refresh flag is set, the cached JSON is non-empty and its
     * stored expiry is still in the future. Otherwise a refresh flag leads to a fetch that merges
     * saved statuses, and with no flag a plain fetch.
     */
    private void loadChallenges() {

        String jsoncachedChallenges = prefs.getString("key_daily_chalenges");


        long validUntil = prefs.getLong("key_daily_chalenges_valid_until");

        if (!ApplicationData.challengesRefreshRequested && !ApplicationData.forceChallengesRefresh && jsoncachedChallenges != null && !jsoncachedChallenges.isEmpty() && (validUntil - Calendar.getInstance().getTimeInMillis()) > 0) {

            java.lang.reflect.Type listType = new TypeToken<List<ChallengeData>>() {
            }.getType();
            ApplicationData.challenges = gson.fromJson(jsoncachedChallenges, listType);
            showChallenges(false, true);

        } else if (ApplicationData.challengesRefreshRequested || ApplicationData.forceChallengesRefresh) {

            ApplicationData.challengesRefreshRequested = false;
            fetchChallenges(true);


        } else {

            fetchChallenges(false);
        }
    }

    /**
     * Builds a new OkHttp client and Retrofit instance on every call, with body logging turned
     * off. The Gson date pattern matches the one cacheChallenges uses to store the update date.
     */
    private void fetchChallenges(boolean savePrevious) {

        String auth_token = prefs.getString("app_token");

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(interceptor);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        Retrofit retrofit2 =
                new Retrofit.Builder()
                        .baseUrl("https://api.example/api/")
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .client(httpClient.build())
                        .build();

        ServicesClient.Quiz360ServiceInterface client2 = retrofit2.create(ServicesClient.Quiz360ServiceInterface.class);
        Call<DailyChallenges> call2 = client2.getChallenges(auth_token, prefs.getString("lang"), prefs.getString("country_code"));
        call2.enqueue(new Callback<DailyChallenges>() {
            @Override
            public void onResponse(Call<DailyChallenges> call, Response<DailyChallenges> response2) {

                // body() is null for a non-2xx response, which falls through to the error branch
                // below.
                DailyChallenges dailyChallenges = response2.body();

                // Replaced on every response. Each kept challenge gets a new ChallengeStatus,
                // discarding any status in the response, and mergeSavedStatuses later restores
                // saved ones.
                ApplicationData.loadedChallenges = new ArrayList<>();

                if (dailyChallenges != null && dailyChallenges.getChallengesList() != null && dailyChallenges.getChallengesList().size() > 0) {

                    for (int i = 0; i < dailyChallenges.getChallengesList().size(); i++) {

                        if (gameTypes.contains(dailyChallenges.getChallengesList().get(i).getGameType())) {
                            dailyChallenges.getChallengesList().get(i).setChallengeStatus(new ChallengeStatus());
                            ApplicationData.loadedChallenges.add(dailyChallenges.getChallengesList().get(i));
                        }
                    }

                    // The list is shown before it is cached, so cacheChallenges stores
                    // ApplicationData.challenges after any merge.
                    showChallenges(savePrevious, false);
                    cacheChallenges(response2.headers(), dailyChallenges.getUpdateDate());

                } else {
                    // An empty or missing list is shown as the same error state as a network
                    // failure; the retry button hides it and fetches again.
                    try {
                        errorGroup.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            @Override
            public void onFailure(Call<DailyChallenges> call, Throwable t) {

                try {
                    errorGroup.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

    }

    /**
     * The list is written only when it is non-empty and the response has a time-remains header.
     * Expiry is the current time plus that many seconds: a value of 3600 received at 10:00 keeps
     * the cache valid until 11:00. The list, its expiry and the update date are stored together,
     * so loadChallenges never finds one without the others from this path.
     */
    private void cacheChallenges(Headers h, Date updateDate) {

        if (ApplicationData.challenges != null && ApplicationData.challenges.size() > 0) {

            if (h != null) {

                String timeRemaining = h.get("time-remains");
                if (timeRemaining != null) {

                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.SECOND, Integer.parseInt(timeRemaining));

                    prefs.putLong("key_daily_chalenges_valid_until", c.getTimeInMillis());
                    prefs.putString("key_daily_chalenges", gson.toJson(ApplicationData.challenges));

                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    prefs.putString("key_daily_chalenges_update", df.format(updateDate));
                }
            }
        }
    }
}
