/*
 * Runs the multiplayer home screen: the user's game list, a level and score bar, and banners for
 * game and friend events. onCreateView restores a cached JSON game list from preferences into
 * ApplicationData, wires the buttons and starts loadUserGames. That call's Retrofit response is
 * sorted, split into headed sections by buildGameListItems, and installed by updateGameList
 * together with the matching visibility state. The game list, update timestamps, connection flag
 * and current-screen name live in static ApplicationData fields shared with the rest of the app;
 * broadcast receivers rebuild that shared list when a game starts, ends, gets a new round or is
 * refreshed locally. onResume registers the receivers and chooses between polling, a fresh fetch
 * or a redraw from cache, and onPause unregisters all but the new-friend receiver and stops
 * polling, so the two must stay paired.
 */
package qualatix.com.quiz360.fragments;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import adapter.OpenGamesAdapter;
import res.R;
import widgets.BannerView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.activities.MPFriendsListActivity;
import qualatix.com.quiz360.activities.MPGameLost;
import qualatix.com.quiz360.activities.MPGamePlayActivity;
import qualatix.com.quiz360.activities.MPGameWinner;
import qualatix.com.quiz360.adapters.ItemClickSupport;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.AppPreferences;
import qualatix.com.quiz360.bll.LevelTable;
import qualatix.com.quiz360.bll.ToastHelper;
import qualatix.com.quiz360.infra.ServicesClient;
import qualatix.com.quiz360.model.ApiUpdateImageUrl;
import qualatix.com.quiz360.model.GameData;
import qualatix.com.quiz360.services.RetryMPRequestsService;
import qualatix.com.quiz360.services.UpdateMPLSService;
import qualatix.com.quiz360.utils.Utils;

/**
 * Swipe-to-refresh calls onRefresh on this fragment, which simply calls loadUserGames. The hosting
 * activity must implement OnFragmentInteractionListener, or onAttach throws.
 */
public class MultiplayerMainFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * quickPlayButton and randomGameButton both open MPGamePlayActivity with gameType 2.
     * friendsListButton and inviteFriendsButton both open MPFriendsListActivity. Every one of them
     * first checks ApplicationData.isConnected and shows the offline toast instead when it is
     * false.
     */
    Button quickPlayButton, inviteFriendsButton, friendsListButton, randomGameButton;

    /**
     * These groups are switched together to pick one of three screen states: the game list with
     * its buttons (buttonGroup), the no-games state (contentGroup plus emptyImage), or the offline
     * or error state (emptyGroup). Any new visibility code should set all of them, as
     * updateGameList and updateEmptyState do.
     */
    Group buttonGroup, contentGroup, emptyGroup;

    View rootView;
    TextView hintText;
    /**
     * Set when quick play is tapped. onResume then puts both buttons back at the coordinates saved
     * in the first layout pass and resets the hint alpha.
     */
    boolean buttonsMoved = false;
    /**
     * Filled once, by the global layout listener in onCreateView, from the buttons' first laid-out
     * positions.
     */
    float quickPlayOriginX, quickPlayOriginY, inviteOriginX, inviteOriginY;
    /**
     * Assigned in onAttach from the host context and cleared in onDetach.
     */
    private OnFragmentInteractionListener fragmentListener;
    /**
     * firstLoading is the spinner shown while the very first load runs, and every exit of
     * loadUserGames hides it. gamesLoading is the spinner that loadGamesWithDelay shows while a
     * retry is in progress.
     */
    ProgressBar firstLoading;
    ProgressBar gamesLoading;
    /**
     * Created near the end of onCreateView. refreshRunnable and stopPeriodicRefresh post to it and
     * remove from it, so neither may run before onCreateView has finished.
     */
    private Handler handler;
    /**
     * Boxed so that null can mean "not read yet". onResume relies on that null to force a first
     * redraw of the bar.
     */
    Integer userScore, userLevel;
    ImageView logoImage, emptyImage;
    RoundCornerProgressBar levelProgress;
    TextView levelText, scoreText;
    /**
     * Read from the preference "mp_first_view", which defaults to true. It is cleared and
     * persisted after the first load that finds games, which also shows the first-view banner, or
     * after a load that finds none, which shows no banner.
     */
    boolean firstView;

    Button retryButton;

    SwipeRefreshLayout refreshLayout;

    /**
     * Created at the start of onCreateView. Every method that reads settings or the token depends
     * on it.
     */
    AppPreferences preferences;

    ConstraintLayout rootLayout;
    /**
     * At most one banner is meant to be on screen. Each show method removes the previous one
     * through removeBanner before adding a new one.
     */
    BannerView bannerView;

    RecyclerView recyclerView;
    /**
     * Stays null until updateGameList first runs. The receivers use that null to choose between
     * rebuilding the list in place and running the full updateGameList, which also creates the
     * adapter.
     */
    RecyclerView.Adapter listAdapter;
    RecyclerView.LayoutManager layoutManager;

    /**
     * Polling interval in milliseconds: 10000 means refreshRunnable fires every 10 seconds while
     * polling is active.
     */
    private int lastGameUpdate = 10000;

    /**
     * Set through openGame(gameId, true). The next onResume then skips its refresh logic once and
     * clears the flag.
     */
    boolean skipNextResume;

    /**
     * Set when loadUserGames finds ApplicationData.gameUpdateRunning true and so sends no request.
     * gameUpdateReceiver then reloads on "game_update_completed".
     */
    boolean pendingRefresh;

    RelativeLayout buttonContainer;

    /**
     * Set when a load finds no app token. onResume retries once, but only when no successful fetch
     * time has been recorded yet.
     */
    boolean tokenMissing;

    /**
     * newFriendReceiver is registered in onResume but not unregistered in onPause, so it stays
     * registered through pauses. This flag keeps onResume from registering it a second time.
     */
    boolean newFriendRegistered = false;

    /**
     * Zero means the first attempt. The retry button increments it, and any successful response
     * resets it to 0. loadGamesWithDelay checks connectivity differently depending on whether it
     * is zero.
     */
    int retryCount;

    private FirebaseAnalytics analytics;

    /**
     * Handles "refresh_local_list". It re-sections whatever ApplicationData holds without calling
     * the server. Any exception is sent to Crashlytics so a bad entry cannot crash the receiver.
     */
    private BroadcastReceiver refreshListReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                if (listAdapter != null) {
                    // A list of more than one entry is rebuilt into sections. For example,
                    // [header, game] has size 2 and is rebuilt. A list of size 0 or 1 falls back
                    // to the empty-state layout instead.
                    if (ApplicationData.getGameList().size() > 1) {
                        ApplicationData.resetGameList();
                        ApplicationData.setGameList(buildGameListItems(ApplicationData.getGameList()), true, false);
                        listAdapter.notifyDataSetChanged();


                    } else {
                        updateEmptyState();
                    }
                } else {
                    // With no adapter yet, updateGameList both builds the sections from the shared
                    // list and creates the adapter and RecyclerView wiring.
                    updateGameList(null, false);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

            }

        }

    };

    /**
     * Handles "new_round". A missing "gameId" extra gives the default -1, so no banner appears. A
     * positive id shows a banner whose button opens that game. In both cases the shared list is
     * re-sectioned so the row moves to its new section.
     */
    private BroadcastReceiver newRoundReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int gameId = intent.getIntExtra("gameId", -1);
                if (gameId > 0) {
                    showNewGameBanner(intent.getStringExtra("message"), gameId);

                }
                if (listAdapter != null) {
                    ApplicationData.resetGameList();
                    ApplicationData.setGameList(buildGameListItems(ApplicationData.getGameList()), true, false);
                    listAdapter.notifyDataSetChanged();

                } else {
                    updateGameList(null, false);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

            }
        }

    };

    /**
     * Handles "game_ended" in the same way as a new round. The banner's button goes through
     * openGame, which opens the winner or lost screen for a finished game.
     */
    private BroadcastReceiver gameEndedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int gameId = intent.getIntExtra("gameId", -1);
                if (gameId > 0) {
                    showGameEndedBanner(intent.getStringExtra("message"), gameId);

                }
                if (listAdapter != null) {
                    ApplicationData.resetGameList();
                    ApplicationData.setGameList(buildGameListItems(ApplicationData.getGameList()), true, false);
                    listAdapter.notifyDataSetChanged();

                } else {
                    updateGameList(null, false);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    };


    /**
     * Handles "newFriend". A missing or empty friend name is ignored. If the fragment is not
     * attached, one more attempt is made 1500 ms later and then dropped if it is still detached.
     * onReceive runs on the main thread here, so the new Handler posts back to that thread.
     */
    private BroadcastReceiver newFriendReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("trivia360x", "mNewFriend onReceive");
            final String friendName = intent.getStringExtra("friend_name");
            final int opId = intent.getIntExtra("opId", -1);
            final String imageUrl = intent.getStringExtra("imageUrl");
            final String country = intent.getStringExtra("country");
            Log.i("trivia360", "mNewFriend");
            if (friendName != null && !friendName.isEmpty()) {
                if (getActivity() != null) {
                    showNewFriendBanner(friendName, opId, imageUrl, country);

                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                showNewFriendBanner(friendName, opId, imageUrl, country);

                            }
                        }
                    }, 1500);
                }
            }
        }

    };


    public static MultiplayerMainFragment newInstance(String param1, String param2) {
        MultiplayerMainFragment fragment = new MultiplayerMainFragment();
        return fragment;
    }

    /**
     * Each run shows the refresh spinner, requests the games, and then reposts itself after
     * lastGameUpdate ms. The chain keeps going until stopPeriodicRefresh removes it from handler.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                refreshLayout.setRefreshing(true);
                loadUserGames();
            } finally {
                // reschedule even if the update throws
                handler.postDelayed(refreshRunnable, lastGameUpdate);
            }
        }
    };

    /**
     * Runs the first iteration at once on the calling thread rather than after a delay. Every
     * later iteration comes from the repost inside refreshRunnable.
     */
    void startPeriodicRefresh() {
        refreshRunnable.run();
    }

    /**
     * Handler.removeCallbacks drops every pending post of refreshRunnable. One call ends the chain
     * even if it was started more than once.
     */
    void stopPeriodicRefresh() {
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Handles "new_game": it shows a banner for a positive "gameId" and re-sections the shared
     * list. When there is no adapter yet, it defers to updateGameList.
     */
    private BroadcastReceiver newGameReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {


            int gameId = intent.getIntExtra("gameId", -1);
            if (gameId > 0) {
                showNewGameBanner(intent.getStringExtra("message"), gameId);

            }
            if (listAdapter != null) {
                ApplicationData.resetGameList();
                ApplicationData.setGameList(buildGameListItems(ApplicationData.getGameList()), true, false);

                listAdapter.notifyDataSetChanged();

            } else {
                updateGameList(null, false);
            }


        }

    };


    /**
     * Handles "game_update_completed". It fetches only when a load was skipped earlier because
     * ApplicationData.gameUpdateRunning was true.
     */
    private BroadcastReceiver gameUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // a request skipped while a game update was running is made now
            if (pendingRefresh) {
                loadUserGames();

            }

        }

    };

    /**
     * Creates the analytics instance used by onResume. It enforces that the host implements
     * OnFragmentInteractionListener, throwing a RuntimeException otherwise.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
        if (context instanceof OnFragmentInteractionListener) {
            fragmentListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


    }

    /**
     * The language is applied before any string is fetched or the layout is inflated below, so
     * those read resources after the change. A cached game list is restored first so the screen
     * can draw something before the network answers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        preferences = new AppPreferences(getActivity());
        Utils.applyLanguage(getActivity(), preferences);

        firstView = preferences.getBoolean("mp_first_view", true);

        // A missing, empty or "[]" cache leaves ApplicationData untouched. A cache that fails to
        // parse is reported to Crashlytics and ignored.
        String json = preferences.getString("mp_game_list");
        if (json != null && !json.isEmpty()) {
            if (!json.equals("[]")) {
                Type type = new TypeToken<List<GameData>>() {
                }.getType();
                try {
                    // Gson builds an ArrayList for a List type token, so the raw ArrayList
                    // assignment holds GameData items.
                    ArrayList list = new Gson().fromJson(json, type);
                    ApplicationData.setGameList(list, true, false);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                }

            }

        }


        rootView = inflater.inflate(R.layout.fragment_multiplayer_main, container, false);

        rootLayout = (ConstraintLayout) rootView.findViewById(R.id.root_layout);


        friendsListButton = (Button) rootView.findViewById(R.id.button_my_friends);
        randomGameButton = (Button) rootView.findViewById(R.id.button_random_game);
        emptyImage = (ImageView) rootView.findViewById(R.id.empty_games);
        emptyGroup = (Group) rootView.findViewById(R.id.empty_group);

        gamesLoading = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        retryButton = (Button) rootView.findViewById(R.id.retry_button);
        // Kept hidden until a load fails. onFailure and the offline paths of loadGamesWithDelay
        // are what show it.
        retryButton.setVisibility(View.INVISIBLE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Incrementing before the call sends loadGamesWithDelay down its later-attempt
                // branch, which checks Utils.isOnline only.
                retryCount++;
                loadGamesWithDelay();
            }
        });

        String part1 = getString(R.string.friends_button_title);
        String part2 = getString(R.string.friends_button_subtitle);

        // Builds a two-line label: the title in white, and the subtitle in pale yellow and 10%
        // larger unless the language is "he". For example, title "Friends" and subtitle "Play"
        // give "Friends\nPlay". The first span covers 0 to 7, and the second covers 8 to 12.
        String text = part1 + "\n" + part2;
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), text.indexOf(part1), part1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#ffe388")), text.indexOf(part2), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!preferences.getString("lang").equals("he")) {
            spannable.setSpan(new RelativeSizeSpan(1.1f), text.indexOf(part2), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        friendsListButton.setText(spannable);

        friendsListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps show a toast and open nothing.
                if (ApplicationData.isConnected) {
                    Intent intent = new Intent(getActivity(), MPFriendsListActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.screen_enter, R.anim.screen_exit);

                } else {
                    ToastHelper.show(getActivity(), getActivity().getString(R.string.offline_message), R.color.offline_toast, 0);

                }
            }
        });

        String part1rand = getString(R.string.random_button_title);
        String part2rand = getString(R.string.random_button_subtitle);

        // Same two-line span layout as the friends label, applied to the random-game button's
        // title and subtitle.
        String textRand = part1rand + "\n" + part2rand;
        Spannable spannableRand = new SpannableString(textRand);
        spannableRand.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), textRand.indexOf(part1rand), part1rand.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableRand.setSpan(new ForegroundColorSpan(Color.parseColor("#ffe388")), textRand.indexOf(part2rand), textRand.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!preferences.getString("lang").equals("he")) {
            spannableRand.setSpan(new RelativeSizeSpan(1.1f), textRand.indexOf(part2rand), textRand.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        randomGameButton.setText(spannableRand);

        randomGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApplicationData.isConnected) {
                    Intent intent = new Intent(getActivity(), MPGamePlayActivity.class);
                    // A random game is flagged with isNewRandomGame and gameType 2. A friend game
                    // from startNewFriendGame uses gameType 1 instead.
                    intent.putExtra("isNewRandomGame", true);
                    intent.putExtra("gameType", 2);

                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.game_enter, R.anim.game_exit);

                } else {
                    ToastHelper.show(getActivity(), getActivity().getString(R.string.offline_message), R.color.offline_toast, 0);

                }
            }
        });


        hintText = (TextView) rootView.findViewById(R.id.empty_games_hint);

        inviteFriendsButton = (Button) rootView.findViewById(R.id.invite_friends_button);
        inviteFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApplicationData.isConnected) {
                    // Disabled on tap to block a second launch while the friends list opens.
                    // onResume enables it again.
                    inviteFriendsButton.setEnabled(false);
                    Intent intent = new Intent(getActivity(), MPFriendsListActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.screen_enter, R.anim.screen_exit);

                } else {
                    ToastHelper.show(getActivity(), getActivity().getString(R.string.offline_message), R.color.offline_toast, 0);

                }
            }
        });
        logoImage = (ImageView) rootView.findViewById(R.id.logo_image_view);
        firstLoading = (ProgressBar) rootView.findViewById(R.id.first_loading_progress);

        buttonContainer = (RelativeLayout) rootView.findViewById(R.id.button_container_layout);
        contentGroup = (Group) rootView.findViewById(R.id.mp_content_group);

        buttonGroup = (Group) rootView.findViewById(R.id.mp_button_group);
        // quick play
        quickPlayButton = (Button) rootView.findViewById(R.id.quick_play_button);
        quickPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApplicationData.isConnected) {
                    // Both flags are undone in onResume: buttonsMoved restores the button
                    // positions, and the button is enabled again.
                    buttonsMoved = true;
                    quickPlayButton.setEnabled(false);
                    Intent intent = new Intent(getActivity(), MPGamePlayActivity.class);
                    intent.putExtra("isNewRandomGame", true);
                    intent.putExtra("gameType", 2);

                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.game_enter, R.anim.game_exit);

                } else {
                    ToastHelper.show(getActivity(), getActivity().getString(R.string.offline_message), R.color.offline_toast, 0);

                }
            }
        });


        // The listener removes itself on its first call, so the saved origins always come from the
        // first completed layout.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                removeLayoutListener(rootView, this);

                quickPlayOriginX = quickPlayButton.getX();
                quickPlayOriginY = quickPlayButton.getY();
                inviteOriginX = inviteFriendsButton.getX();
                inviteOriginY = inviteFriendsButton.getY();


            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.opened_games_refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        // Configure the refreshing colors
        refreshLayout.setColorSchemeResources(
                R.color.refresh_color_1,
                R.color.refresh_color_2,
                R.color.refresh_color_3,
                R.color.refresh_color_4);


        // With a network, all state groups are hidden and firstLoading stays visible until
        // loadUserGames hides it. Without one, the offline state is shown and no request is made.
        if (Utils.isNetworkAvailable(getActivity())) {
            contentGroup.setVisibility(View.INVISIBLE);
            emptyGroup.setVisibility(View.INVISIBLE);
            emptyImage.setVisibility(View.INVISIBLE);
            gamesLoading.setVisibility(View.INVISIBLE);
            loadUserGames();

        } else {
            firstLoading.setVisibility(View.INVISIBLE);
            contentGroup.setVisibility(View.INVISIBLE);
            emptyGroup.setVisibility(View.VISIBLE);
            inviteFriendsButton.setVisibility(View.INVISIBLE);
            quickPlayButton.setVisibility(View.INVISIBLE);
            buttonContainer.setVisibility(View.INVISIBLE);
            buttonGroup.setVisibility(View.INVISIBLE);
            emptyImage.setVisibility(View.INVISIBLE);


        }


        levelProgress = rootView.findViewById(R.id.level_bar);
        levelText = rootView.findViewById(R.id.level_text);
        scoreText = rootView.findViewById(R.id.score_text);

        // updateLevelProgress posts its animation on its own Handler, so it can run before the
        // handler field below is created.
        updateLevelProgress();

        // Created only here, after the first loadUserGames call. onResume and onPause use it for
        // polling.
        handler = new Handler();


        // Runs only when no photo is stored and ApplicationData.needsAvatar is set. The flag is
        // cleared first, so recreating the view does not pick a second avatar.
        if (preferences.getString("user_photo").isEmpty() && ApplicationData.needsAvatar) {
            ApplicationData.needsAvatar = false;
            pickRandomAvatar();

        }

        return rootView;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentListener = null;
    }

    /**
     * Unregisters the five receivers that onResume registers on every resume. newFriendReceiver
     * stays registered. The screen name is cleared, any banner is removed and polling stops.
     */
    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(newGameReceiver);
        getActivity().unregisterReceiver(gameUpdateReceiver);
        getActivity().unregisterReceiver(gameEndedReceiver);

        getActivity().unregisterReceiver(newRoundReceiver);
        getActivity().unregisterReceiver(refreshListReceiver);
        ApplicationData.currentScreen = "";


        if (bannerView != null) {
            removeBanner();
        }

        try {
            // The first stop is guarded by null checks and reports any exception to Crashlytics.
            if (handler != null) {
                if (refreshRunnable != null) {
                    stopPeriodicRefresh();

                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        stopPeriodicRefresh();
    }

    /**
     * Marks this screen as current, logs a screen view, resets the buttons, re-registers the
     * receivers, redraws the level bar if needed, and then decides how to refresh the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        ApplicationData.currentScreen = "MultiplayerMainFragment";


        if(analytics != null){
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Multiplayer Main Fragment");
            analytics.logEvent("screen_view", bundle);
        }


        // Restores the positions saved in the first layout pass after quick play was tapped.
        if (buttonsMoved) {
            hintText.setAlpha(1f);
            quickPlayButton.setX(quickPlayOriginX);
            quickPlayButton.setY(quickPlayOriginY);
            inviteFriendsButton.setX(inviteOriginX);
            inviteFriendsButton.setY(inviteOriginY);
            buttonsMoved = false;

        }

        quickPlayButton.setEnabled(true);
        inviteFriendsButton.setEnabled(true);


        // RECEIVER_NOT_EXPORTED keeps these receivers from accepting broadcasts sent by other
        // apps.
        ContextCompat.registerReceiver(getActivity(), newGameReceiver,
                new IntentFilter("new_game"), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(getActivity(), gameUpdateReceiver,
                new IntentFilter("game_update_completed"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Registered only once for the fragment's lifetime; the flag prevents a duplicate
        // registration on each resume.
        if (!newFriendRegistered) {
            ContextCompat.registerReceiver(getActivity(), newFriendReceiver,
                    new IntentFilter("newFriend"), ContextCompat.RECEIVER_NOT_EXPORTED);
            newFriendRegistered = true;
        }


        ContextCompat.registerReceiver(getActivity(), gameEndedReceiver,
                new IntentFilter("game_ended"), ContextCompat.RECEIVER_NOT_EXPORTED);


        ContextCompat.registerReceiver(getActivity(), newRoundReceiver,
                new IntentFilter("new_round"), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(getActivity(), refreshListReceiver,
                new IntentFilter("refresh_local_list"), ContextCompat.RECEIVER_NOT_EXPORTED);


        // userScore stays null until updateLevelProgress runs with the level table loaded. The bar is
        // redrawn when it is still unset or the stored score changed while away.
        if (userScore == null || userScore.intValue() != preferences.getInt("user_score")) {
            userLevel = preferences.getInt("user_level");
            updateLevelProgress();
        }
        // With notifications disabled, the list is polled every 10 seconds. Otherwise, a recorded
        // fetch older than 5 whole minutes, or a list marked outdated, triggers a cache redraw
        // plus a fetch, and anything newer triggers only the redraw. For example, 7 minutes gives
        // 420 s, which is 7 minutes and fetches. 5 minutes 59 s gives 359 / 60 = 5, which is not
        // above 5 and only redraws.
        if (!skipNextResume) {

            if (!(NotificationManagerCompat.from(getActivity()).areNotificationsEnabled())) {
                startPeriodicRefresh();
            } else {
                if (ApplicationData.lastGamesUpdateTime > 0) {
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    long secondsFromLastUpdate = ((currentTime - ApplicationData.lastGamesUpdateTime) / 1000);
                    long minutes = secondsFromLastUpdate / 60;
                    if (minutes > 5 || ApplicationData.gameListOutdated) {
                        refreshGameListFromCache();
                        refreshLayout.setRefreshing(true);
                        loadUserGames();
                    } else {
                        refreshGameListFromCache();
                    }

                } else {
                    // No successful fetch has been recorded yet. A load that earlier failed for
                    // lack of a token is tried once more here.
                    if (tokenMissing) {
                        tokenMissing = false;
                        loadUserGames();
                    }

                }
            }
        } else {
            // Consumes the one-shot skip set by openGame(gameId, true).
            skipNextResume = false;
        }


        try {
            ApplicationData.currentScreen = "MultiplayerMainFragment";

            // Failures in the last-seen update are reported to Crashlytics and do not interrupt
            // the resume.
            updateLastSeen();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    private void removeLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }


    /**
     * Implemented by the hosting activity; onAttach rejects any context that does not implement
     * it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Shows the spinner and hides retry before deciding. On the first attempt (retryCount 0), it
     * loads when ApplicationData.isConnected is true or Utils.isOnline succeeds. On later
     * attempts, only Utils.isOnline is consulted. When offline, the spinner runs for 1 s and then
     * retry reappears.
     */
    private void loadGamesWithDelay() {
        gamesLoading.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.INVISIBLE);
        if (retryCount == 0) {
            if (ApplicationData.isConnected) {
                loadUserGames();

            } else {
                if (Utils.isOnline(getActivity())) {
                    loadUserGames();

                } else {
                    new Handler().postDelayed(() -> hideLoadingShowRetry(), 1000);
                }
            }
        } else {
            if (Utils.isOnline(getActivity())) {
                loadUserGames();
            } else {
                new Handler().postDelayed(() -> hideLoadingShowRetryDelayed(), 1000);

            }

        }

    }

    /**
     * Ends a failed first attempt: the spinner is hidden and retry is shown again.
     */
    private void hideLoadingShowRetry() {
        gamesLoading.setVisibility(View.INVISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Same end state as hideLoadingShowRetry, reached after a failed repeated attempt.
     */
    private void hideLoadingShowRetryDelayed() {
        gamesLoading.setVisibility(View.INVISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * A new Retrofit client is built on each call, with HTTP logging off and dates parsed as
     * "yyyy-MM-dd HH:mm:ss". The call takes one of three paths: no token sets tokenMissing and
     * shows the empty state; a running game update sets pendingRefresh; otherwise an asynchronous
     * request is sent.
     */
    private void loadUserGames() {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder().addInterceptor(loggingInterceptor);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();

        Retrofit mRestAdapter = new Retrofit.Builder().baseUrl("https://multiplayer-api.example/api/")
                .addConverterFactory(GsonConverterFactory.create(gson)).client(httpClient.build()).build();

        ServicesClient.Quiz360ServiceInterface quiz360ServiceInterface = mRestAdapter.create(ServicesClient.Quiz360ServiceInterface.class);


        String token = preferences.getString("app_token");
        if (!token.isEmpty()) {
            // Clearing pendingRefresh here means a later "game_update_completed" broadcast does
            // not trigger a second load for this one.
            if (!ApplicationData.gameUpdateRunning) {
                pendingRefresh = false;
                Call<ArrayList<GameData>> call = quiz360ServiceInterface.getUserGames(token, preferences.getString("lang"));
                call.enqueue(new Callback<ArrayList<GameData>>() {
                    @Override
                    public void onResponse(Call<ArrayList<GameData>> call, Response<ArrayList<GameData>> response) {

                        try {
                            boolean pendingMessages = false;

                            if (response.isSuccessful()) {
                                // isSuccessful covers codes 200 to 299. A 206 marks the result as
                                // having pending messages and clears the stored
                                // "mp_failed_requests" value.
                                if (response.code() == 206) {
                                    pendingMessages = true;
                                    preferences.setString("mp_failed_requests", "");


                                }

                                ArrayList<GameData> list = response.body();
                                if (list != null) {
                                    // The sort must happen before sectioning. buildGameListItems
                                    // walks the list expecting active my-turn games first, then
                                    // active opponent-turn games, then finished ones.
                                    Collections.sort(list, GameData.COMPARE_FOR_LIST);
                                }

                                // Any successful response, empty or not, resets the retry counter
                                // and clears the outdated flag.
                                retryCount = 0;
                                ApplicationData.gameListOutdated = false;

                                FragmentActivity fm = getActivity();
                                if (list != null && list.size() > 0) {
                                    // If the fragment was detached while the request ran, only the
                                    // spinner is hidden. The new list is not applied, because
                                    // updateGameList needs the activity and views.
                                    if (!isAdded() || fm == null) {
                                        if (firstLoading != null) {
                                            firstLoading.setVisibility(View.INVISIBLE);
                                        }

                                    } else {
                                        updateGameList(list, pendingMessages);
                                        // The first-view banner appears after the first load that
                                        // returns games, and the persisted flag keeps it from
                                        // showing again.
                                        if (firstView) {
                                            showFirstViewBanner();
                                            firstView = false;
                                            preferences.putBoolean("mp_first_view", false);
                                        }
                                    }
                                } else {
                                    // An empty reply with a non-empty cached list keeps showing
                                    // the cache. Unless the reply was a 206,
                                    // RetryMPRequestsService is started as well.
                                    if (ApplicationData.getGameList() != null) {
                                        if (ApplicationData.getGameList().size() > 0) {
                                            updateGameList(null, pendingMessages);
                                            if (!pendingMessages) {
                                                if (getActivity() != null) {
                                                    try {
                                                        Intent intent = new Intent(getActivity(), RetryMPRequestsService.class);
                                                        getActivity().startService(intent);

                                                    } catch (Exception e) {
                                                        FirebaseCrashlytics.getInstance().recordException(e);

                                                    }

                                                }
                                            }
                                            if (firstView) {
                                                showFirstViewBanner();
                                                firstView = false;
                                                preferences.putBoolean("mp_first_view", false);
                                            }


                                        } else {
                                            // No games on the server or in the cache: the
                                            // first-view flag is cleared without a banner, and the
                                            // no-games state is shown.
                                            firstView = false;
                                            preferences.putBoolean("mp_first_view", false);
                                            updateEmptyState();
                                        }
                                    } else {
                                        firstView = false;
                                        preferences.putBoolean("mp_first_view", false);
                                        updateEmptyState();
                                    }
                                }
                                // Recorded only for successful responses. onResume compares it
                                // against the 5-minute limit.
                                ApplicationData.lastGamesUpdateTime = Calendar.getInstance().getTimeInMillis();

                            } else {
                                // A non-2xx reply only stops the refresh spinner. The list and the
                                // last-update time are left as they were.
                                refreshLayout.setRefreshing(false);

                            }
                            // Both spinners are hidden after successful and unsuccessful responses
                            // alike.
                            if (firstLoading != null) {
                                firstLoading.setVisibility(View.INVISIBLE);

                            }
                            if (gamesLoading != null) {
                                gamesLoading.setVisibility(View.INVISIBLE);

                            }


                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);

                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<GameData>> call, Throwable t) {
                        if (firstLoading != null) {
                            firstLoading.setVisibility(View.INVISIBLE);

                        }

                        contentGroup.setVisibility(View.INVISIBLE);
                        buttonContainer.setVisibility(View.INVISIBLE);
                        buttonContainer.requestLayout();
                        buttonGroup.setVisibility(View.INVISIBLE);
                        emptyImage.setVisibility(View.INVISIBLE);
                        emptyGroup.setVisibility(View.VISIBLE);
                        inviteFriendsButton.setVisibility(View.INVISIBLE);
                        quickPlayButton.setVisibility(View.INVISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                        gamesLoading.setVisibility(View.INVISIBLE);


                    }
                });
            } else {
                // A game update is in progress, so no request is sent. gameUpdateReceiver reloads
                // once "game_update_completed" arrives.
                pendingRefresh = true;
                refreshLayout.setRefreshing(false);

                if (firstLoading != null) {
                    firstLoading.setVisibility(View.INVISIBLE);

                }

            }

        } else {
            // onResume reads tokenMissing to retry later. Meanwhile, the empty state is chosen by
            // ApplicationData.isConnected.
            tokenMissing = true;
            refreshLayout.setRefreshing(false);

            if (firstLoading != null) {
                firstLoading.setVisibility(View.INVISIBLE);

            }
            updateEmptyState();
        }


    }

    /**
     * Animates the bar's "progress" property, through its setter, from the current value to the
     * percentage of the level reached. The duration is a tenth of the score in milliseconds,
     * capped at 1500. For example, score 640 of 1000 gives a target of 64 and round(6.4) = 6, so
     * 600 ms. Score 2000 of 2500 gives 80 and 20, which is at least 15, so 1500 ms. Score 40
     * rounds to 0 and jumps without animating.
     */
    private void animateLevelProgress(int levelMaxScore, int currentScore) {
        int resultsPerSecond = Math.round((float) currentScore / 100);
        int valueToGo = Math.round(((float) currentScore * 100 / levelMaxScore));
        ObjectAnimator animation = ObjectAnimator.ofFloat(levelProgress, "progress", valueToGo);

        if (resultsPerSecond < 15) {
            animation.setDuration(resultsPerSecond * 100);

        } else {
            animation.setDuration(1500);

        }
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();

    }

    // Sorts games into "my turn", "opponent's turn" and "finished" sections, each led by a header item (view type 1)
    private ArrayList buildGameListItems(ArrayList list) {
        // All section building happens inside this block. The method returns null when the list is
        // null or empty.
        Object lock = new Object();

        ArrayList mergeItems = null;
        synchronized (lock) {
            // Both timestamps start from the persisted "last_mp_game_update". storedGameUpdate is
            // the baseline for highlighting, and latestGameUpdate tracks the newest update date
            // seen during this pass.
            ApplicationData.latestGameUpdate = ApplicationData.storedGameUpdate = preferences.getLong("last_mp_game_update");

            // Header items (view type 1) left from an earlier pass are removed from the passed
            // list itself, so rebuilding an already sectioned list does not duplicate headers.
            // ApplicationData.resetGameList is called only when some were removed.
            if (list != null && list.size() > 0) {
                list.listIterator();
                ArrayList<GameData> toRemove = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    if (((GameData) list.get(i)).getViewType() == 1) {
                        toRemove.add(((GameData) list.get(i)));
                    }
                }
                list.removeAll(toRemove);
                if (toRemove.size() > 0) {
                    ApplicationData.resetGameList();
                }
            }
            // A list that held only headers is empty after the removal and produces null, like an
            // empty input.
            if (list != null && list.size() > 0) {

                mergeItems = new ArrayList();

                String yourTurnString = getString(R.string.header_my_turn);
                String waitingString = getString(R.string.header_opponent_turn);
                String finishedString = getString(R.string.header_finished);

                int currentItem = 0;

                // The my-turn section exists only when the first sorted game is active and the
                // user's turn.
                if (((GameData) list.get(0)).isMyTurn() && ((GameData) list.get(0)).isActive()) {

                    if (((GameData) list.get(0)).getViewType() != 1) {
                        GameData yourTurnHeader = new GameData();
                        // When the default locale's language differs from the resource
                        // configuration's language, the three header texts are fetched again for
                        // Locale.getDefault().
                        if (!Locale.getDefault().getLanguage().equals(getResources().getConfiguration().locale.getLanguage())) {
                            yourTurnString = Utils.getLocalizedString(Locale.getDefault(), R.string.header_my_turn, getActivity());
                            waitingString = Utils.getLocalizedString(Locale.getDefault(), R.string.header_opponent_turn, getActivity());
                            finishedString = Utils.getLocalizedString(Locale.getDefault(), R.string.header_finished, getActivity());

                        }

                        yourTurnHeader.setHeaderText(yourTurnString);
                        yourTurnHeader.setViewType(1);
                        mergeItems.add(yourTurnHeader);

                    }

                    // Adds consecutive active my-turn games and stops at the first one that is
                    // not. currentItem ends up as the index where the next section starts.
                    for (int i = currentItem; i < list.size(); i++) {
                        if (((GameData) list.get(i)).isActive()) {
                            if (((GameData) list.get(i)).isMyTurn()) {
                                mergeItems.add(((GameData) list.get(i)));
                                currentItem++;
                                // Any game updated after the stored baseline is highlighted for
                                // 90000 ms, which is 90 s. For example, with a baseline of 1000
                                // and an update at 1500, the game is highlighted and
                                // latestGameUpdate becomes 1500. That value is persisted at the
                                // end, so the next pass no longer highlights the game.
                                if (((GameData) list.get(i)).getUpdateDate().getTime() > ApplicationData.latestGameUpdate) {
                                    ApplicationData.latestGameUpdate = ((GameData) list.get(i)).getUpdateDate().getTime();
                                }

                                if (((GameData) list.get(i)).getUpdateDate().getTime() > ApplicationData.storedGameUpdate) {
                                    ((GameData) list.get(i)).setShouldHighlight(true);
                                    ((GameData) list.get(i)).setHighlighTime(Calendar.getInstance().getTimeInMillis() + 90000);

                                }
                            } else {
                                break;
                            }

                        } else {
                            break;
                        }
                    }

                }
                // The opponent-turn section starts only if the game at currentItem is active and
                // not the user's turn. It takes consecutive games of that kind.
                if (list.size() > currentItem) {
                    if (!((GameData) list.get(currentItem)).isMyTurn() && ((GameData) list.get(currentItem)).isActive()) {

                        GameData waitingHeader = new GameData();
                        waitingHeader.setHeaderText(waitingString);
                        waitingHeader.setViewType(1);
                        mergeItems.add(waitingHeader);

                        for (int i = currentItem; i < list.size(); i++) {
                            if (((GameData) list.get(i)).isActive() && !((GameData) list.get(i)).isMyTurn()) {
                                mergeItems.add(((GameData) list.get(i)));
                                currentItem++;
                                if (((GameData) list.get(i)).getUpdateDate().getTime() > ApplicationData.latestGameUpdate) {
                                    ApplicationData.latestGameUpdate = ((GameData) list.get(i)).getUpdateDate().getTime();
                                }
                                if (((GameData) list.get(i)).getUpdateDate().getTime() > ApplicationData.storedGameUpdate) {
                                    ((GameData) list.get(i)).setShouldHighlight(true);
                                    ((GameData) list.get(i)).setHighlighTime(Calendar.getInstance().getTimeInMillis() + 90000);

                                }
                            } else {
                                break;
                            }


                        }
                    }
                }
                // The finished section starts when the game at currentItem is inactive. From
                // there, every remaining game is added without further checks.
                if (list.size() > currentItem) {
                    if (!((GameData) list.get(currentItem)).isActive()) {

                        GameData finishedHeader = new GameData();
                        finishedHeader.setHeaderText(finishedString);
                        finishedHeader.setViewType(1);
                        mergeItems.add(finishedHeader);

                        for (int i = currentItem; i < list.size(); i++) {
                            mergeItems.add(((GameData) list.get(i)));

                            if (((GameData) list.get(i)).getUpdateDate().getTime() > ApplicationData.latestGameUpdate) {
                                ApplicationData.latestGameUpdate = ((GameData) list.get(i)).getUpdateDate().getTime();
                            }
                            if (((GameData) list.get(i)).getUpdateDate().getTime() > ApplicationData.storedGameUpdate) {
                                ((GameData) list.get(i)).setShouldHighlight(true);
                                ((GameData) list.get(i)).setHighlighTime(Calendar.getInstance().getTimeInMillis() + 90000);

                            }

                        }
                    }
                }
                // Persists the newest update time only when it moved forward, which keeps the same
                // games from being highlighted again on the next rebuild.
                if (ApplicationData.latestGameUpdate > ApplicationData.storedGameUpdate) {
                    preferences.putLong("last_mp_game_update", ApplicationData.latestGameUpdate);
                    ApplicationData.storedGameUpdate = ApplicationData.latestGameUpdate;
                }
            }

        }
        return mergeItems;

    }

    /**
     * Redraws from ApplicationData without a network call. With an adapter in place, it switches
     * to the list layout if the empty or no-games state is showing, then re-sections in place.
     * Without a RecyclerView yet, it runs updateGameList. An empty or null cache changes nothing.
     */
    private void refreshGameListFromCache() {
        if (recyclerView != null) {
            if (listAdapter != null) {
                if (ApplicationData.getGameList() != null) {
                    if (ApplicationData.getGameList().size() > 0) {
                        if (emptyGroup.getVisibility() == View.VISIBLE || contentGroup.getVisibility() == View.VISIBLE) {
                            contentGroup.setVisibility(View.INVISIBLE);
                            emptyImage.setVisibility(View.INVISIBLE);
                            inviteFriendsButton.setVisibility(View.VISIBLE);
                            quickPlayButton.setVisibility(View.VISIBLE);
                            buttonContainer.setVisibility(View.VISIBLE);
                            buttonGroup.setVisibility(View.VISIBLE);
                            emptyGroup.setVisibility(View.INVISIBLE);
                        }
                        ApplicationData.setGameList(buildGameListItems(ApplicationData.getGameList()), true, false);
                        listAdapter.notifyDataSetChanged();

                    }
                }
            }
        } else {
            if (ApplicationData.getGameList() != null) {
                if (ApplicationData.getGameList().size() > 0) {
                    updateGameList(null, false);

                }

            }
        }
    }

    /**
     * Detaches the current banner and nulls the field so the next show call starts fresh. Any
     * exception is sent to Crashlytics.
     */
    private void removeBanner() {
        Object lock = new Object();
        synchronized (lock) {
            try {
                if (bannerView != null) {
                    rootLayout.removeView(bannerView);
                    bannerView = null;

                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * With list null, the shared list is re-sectioned, or cleared when messages are pending. With
     * a fetched list, the sections are offered with false as the second argument. When setGameList
     * returns false, the shared list is re-sectioned instead and RetryMPRequestsService is
     * started. The adapter, layout manager and click handler are then recreated on every call.
     */
    private void updateGameList(ArrayList list, boolean pendingMessagges) {
        refreshLayout.setVisibility(View.VISIBLE);
        if (list == null) {
            if (!pendingMessagges) {
                ApplicationData.setGameList(buildGameListItems(ApplicationData.getGameList()), true, pendingMessagges);
            } else {
                ApplicationData.setGameList(null, true, pendingMessagges);

            }
        } else {
            if (!ApplicationData.setGameList(buildGameListItems(list), false, pendingMessagges)) {
                ApplicationData.setGameList(buildGameListItems(ApplicationData.getGameList()), true, pendingMessagges);
                try {
                    Intent intent = new Intent(getActivity(), RetryMPRequestsService.class);
                    getActivity().startService(intent);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                }
            }
        }
        try {
            // The adapter is given no list. Row clicks below resolve positions through
            // ApplicationData.getGameAt, so that shared list must match what the adapter shows.
            listAdapter = new OpenGamesAdapter(getActivity(), false);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

        }

        if (listAdapter != null) {
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            recyclerView.setAdapter(listAdapter);
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);


            // Only game rows (view type 0) react; headers have view type 1. Only finished games
            // navigate: more round wins than the opponent opens MPGameWinner, and anything else,
            // including a tie such as 3-3, opens MPGameLost.
            ItemClickSupport.obtain(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                    GameData currentItem = ApplicationData.getGameAt(position);
                    if (currentItem != null && currentItem.getViewType() == 0) {
                        if (!currentItem.isActive()) {
                            if (currentItem.getUserRoundWins() > currentItem.getOpRoundWins()) {
                                ApplicationData.selectedGame = currentItem;
                                Intent intent = new Intent(getActivity(), MPGameWinner.class);
                                intent.putExtra("isRecreated", true);
                                startActivity(intent);

                            } else {
                                ApplicationData.selectedGame = currentItem;
                                Intent intent = new Intent(getActivity(), MPGameLost.class);
                                intent.putExtra("isRecreated", true);
                                startActivity(intent);

                            }

                        } else {
                            if (currentItem.isActive()) {
                                currentItem.isMyTurn();
                            }

                        }

                    }
                }
            });
            // The layout state follows the shared list: entries present show the list and buttons,
            // while an empty or null list shows the no-games state.
            refreshLayout.setRefreshing(false);
            if (ApplicationData.getGameList() != null) {
                if (ApplicationData.getGameList().size() > 0) {
                    contentGroup.setVisibility(View.INVISIBLE);
                    emptyImage.setVisibility(View.INVISIBLE);
                    inviteFriendsButton.setVisibility(View.VISIBLE);
                    quickPlayButton.setVisibility(View.VISIBLE);
                    buttonContainer.setVisibility(View.VISIBLE);
                    buttonGroup.setVisibility(View.VISIBLE);
                    emptyGroup.setVisibility(View.INVISIBLE);
                } else {
                    contentGroup.setVisibility(View.VISIBLE);
                    emptyImage.setVisibility(View.VISIBLE);
                    inviteFriendsButton.setVisibility(View.INVISIBLE);
                    quickPlayButton.setVisibility(View.INVISIBLE);
                    buttonContainer.setVisibility(View.INVISIBLE);
                    buttonGroup.setVisibility(View.INVISIBLE);
                    emptyGroup.setVisibility(View.INVISIBLE);
                }
            } else {
                contentGroup.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.VISIBLE);
                inviteFriendsButton.setVisibility(View.INVISIBLE);
                quickPlayButton.setVisibility(View.INVISIBLE);
                buttonContainer.setVisibility(View.INVISIBLE);
                buttonGroup.setVisibility(View.INVISIBLE);
                emptyGroup.setVisibility(View.INVISIBLE);
            }


        }


    }


    /**
     * When connected, this shows the no-games state with the image. When not connected, it shows
     * the offline group with the action buttons hidden.
     */
    private void updateEmptyState() {
        if (ApplicationData.isConnected) {
            inviteFriendsButton.setVisibility(View.INVISIBLE);
            quickPlayButton.setVisibility(View.INVISIBLE);
            buttonContainer.setVisibility(View.INVISIBLE);
            buttonGroup.setVisibility(View.INVISIBLE);
            emptyGroup.setVisibility(View.INVISIBLE);
            emptyImage.setVisibility(View.VISIBLE);
            contentGroup.setVisibility(View.VISIBLE);
            contentGroup.requestLayout();

        } else {
            emptyGroup.setVisibility(View.VISIBLE);
            contentGroup.setVisibility(View.INVISIBLE);
            inviteFriendsButton.setVisibility(View.INVISIBLE);
            quickPlayButton.setVisibility(View.INVISIBLE);
            buttonContainer.setVisibility(View.INVISIBLE);
            buttonGroup.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Replaces any current banner with a new-friend message and a play button. The banner is full
     * width, and its top is pinned 10 px below the top of the quick play button; 3 is
     * ConstraintSet.TOP on both sides.
     */
    private void showNewFriendBanner(String friendName, int opId, String imageUrl, String country) {
        if (bannerView != null) {
            removeBanner();

        }
        bannerView = new BannerView(getActivity());
        bannerView.setId(View.generateViewId());

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        bannerView.setLayoutParams(layoutParams);

        rootLayout.addView(bannerView);

        // The ConstraintSet is cloned after addView so that it includes the banner, then applied
        // back to rootLayout.
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.connect(bannerView.getId(), 3, quickPlayButton.getId(), 3, 10);
        set.applyTo(rootLayout);

        ViewCompat.E0(bannerView, 1000);

        String notifTextA = getString(R.string.new_friend_banner_start);
        // The spaces around the name separate it from the two localized halves of the sentence.
        String friendText = " " + friendName + " ";
        String notifTextB = getString(R.string.new_friend_banner_end);
        bannerView.messageText.setText(notifTextA + friendText + notifTextB);
        bannerView.messageText.setGravity(Gravity.CENTER);

        bannerView.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootLayout.removeView(bannerView);

            }
        });

        bannerView.actionButton.setText(getString(R.string.banner_play));
        bannerView.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The banner is taken off screen before the friend game activity starts.
                rootLayout.removeView(bannerView);
                startNewFriendGame(friendName, opId, imageUrl, country);
            }
        });

    }

    /**
     * Shows the broadcast's message with a play button that opens the game through openGame, which
     * then refreshes normally on resume. The banner is placed the same way as the other banners.
     */
    private void showNewGameBanner(String message, int gameId) {
        if (bannerView != null) {
            removeBanner();

        }
        bannerView = new BannerView(getActivity());
        bannerView.setId(View.generateViewId());

        bannerView.messageText.setText(message);
        bannerView.actionButton.setText(getString(R.string.banner_play));

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        bannerView.setLayoutParams(layoutParams);


        rootLayout.addView(bannerView);


        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.connect(bannerView.getId(), 3, quickPlayButton.getId(), 3, 10);
        set.applyTo(rootLayout);

        ViewCompat.E0(bannerView, 1000);


        bannerView.closeButton.setOnClickListener(view -> removeBanner());

        bannerView.actionButton.setOnClickListener(view -> {
            openGame(gameId, false);
            removeBanner();
        });

    }

    /**
     * The one-time intro banner. Both its buttons only dismiss it.
     */
    private void showFirstViewBanner() {
        if (bannerView != null) {
            removeBanner();

        }
        bannerView = new BannerView(getActivity());
        bannerView.setId(View.generateViewId());

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        bannerView.setLayoutParams(layoutParams);


        rootLayout.addView(bannerView);


        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.connect(bannerView.getId(), 3, quickPlayButton.getId(), 3, 10);
        set.applyTo(rootLayout);

        ViewCompat.E0(bannerView, 1000);

        bannerView.messageText.setText(getString(R.string.first_view_banner_text));
        bannerView.messageText.setGravity(Gravity.CENTER);

        bannerView.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeBanner();

            }
        });

        bannerView.actionButton.setText(getString(R.string.first_view_banner_action));
        bannerView.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeBanner();

            }
        });

    }


    /**
     * Shows the end-of-game message. Its action button opens the game's result screen through
     * openGame and then removes the banner.
     */
    private void showGameEndedBanner(String message, int gameId) {
        if (bannerView != null) {
            removeBanner();

        }
        bannerView = new BannerView(getActivity());
        bannerView.setId(View.generateViewId());

        bannerView.messageText.setText(message);

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        bannerView.setLayoutParams(layoutParams);


        rootLayout.addView(bannerView);


        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.connect(bannerView.getId(), 3, quickPlayButton.getId(), 3, 10);
        set.applyTo(rootLayout);

        ViewCompat.E0(bannerView, 1000);

        bannerView.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeBanner();

            }
        });

        bannerView.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGame(gameId, false);
                removeBanner();


            }
        });

    }


    /**
     * Opens a game by id from the shared list. Unknown ids and headers do nothing. A finished game
     * opens MPGameWinner or MPGameLost, using the same round-win rule as a list tap. An active
     * game opens play only when connected and when it is the user's turn; offline shows a toast.
     * skipRefresh is saved first so the next onResume can skip its refresh.
     */
    public void openGame(int gameId, boolean skipRefresh) {
        try {
            skipNextResume = skipRefresh;
            GameData currentItem = ApplicationData.getGameById(gameId);

            if (currentItem != null && currentItem.getViewType() == 0) {
                if (!currentItem.isActive()) {
                    if (currentItem.getUserRoundWins() > currentItem.getOpRoundWins()) {
                        ApplicationData.selectedGame = currentItem;
                        Intent intent = new Intent(getActivity(), MPGameWinner.class);
                        intent.putExtra("isRecreated", true);
                        startActivity(intent);

                    } else {
                        ApplicationData.selectedGame = currentItem;
                        Intent intent = new Intent(getActivity(), MPGameLost.class);
                        intent.putExtra("isRecreated", true);
                        startActivity(intent);

                    }

                } else {
                    if (ApplicationData.isConnected) {

                        if (currentItem.isMyTurn()) {
                            Intent intent = new Intent(getActivity(), MPGamePlayActivity.class);
                            intent.putExtra("game_id", gameId);
                            intent.putExtra("indexId", 0);
                            // The game is opened by "game_id" with "indexId" 0.
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.screen_enter, R.anim.screen_exit);
                        }
                    } else {
                        ToastHelper.show(getActivity(), getActivity().getString(R.string.offline_message), R.color.offline_toast, 0);

                    }
                }

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    private void setLevelText(int level) {
        levelText.setText(String.valueOf(userLevel));

    }

    /**
     * Does nothing until LevelTable.scores is loaded. The entry for userLevel + 1 is the score
     * needed to finish the current level; reaching it runs Utils.updateUserLevel and re-reads the
     * level. For example, level 3 with 900 points, where the entry for 4 is 1200, shows "900 /
     * 1200" and animates to 75 after 800 ms. A missing entry throws, which is reported to
     * Crashlytics.
     */
    private void updateLevelProgress() {
        try {
            if (LevelTable.scores != null) {
                userLevel = preferences.getInt("user_level");
                setLevelText(userLevel);
                userScore = preferences.getInt("user_score");


                int currentLevelMaxScore = (Integer) LevelTable.scores.get(userLevel + 1);

                if (currentLevelMaxScore <= userScore) {
                    Utils.updateUserLevel(preferences, getActivity());
                    userLevel = preferences.getInt("user_level");
                    currentLevelMaxScore = (Integer) LevelTable.scores.get(userLevel + 1);
                    setLevelText(userLevel);

                }
                scoreText.setText(userScore + " / " + currentLevelMaxScore);
                final int levelMaxScore = currentLevelMaxScore;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateLevelProgress(levelMaxScore, userScore);
                    }
                }, 800);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * Starts a game against a known friend with gameType 1, passing the opponent's id, name, image
     * URL and country.
     */
    private void startNewFriendGame(String opName, int opId, String opImageUrl, String opCountry) {
        Intent intent = new Intent(getActivity(), MPGamePlayActivity.class);
        intent.putExtra("isNewFriendGame", true);
        intent.putExtra("opName", opName);
        intent.putExtra("opId", opId);
        intent.putExtra("gameType", 1);
        intent.putExtra("opImageUrl", opImageUrl);
        intent.putExtra("opCountry", opCountry);

        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.screen_enter, R.anim.screen_exit);

    }

    /**
     * Called by the swipe gesture. A fetch that cannot start still stops the spinner through
     * loadUserGames' own exit paths.
     */
    @Override
    public void onRefresh() {

        loadUserGames();

    }

    /**
     * Runs only for a non-null, non-empty multiplayer user id. UpdateMPLSService starts when no
     * time is stored (0) or more than 20 s have passed. For example, 25 s starts it, while exactly
     * 20 s does not.
     */
    private void updateLastSeen() {
        if (ApplicationData.mpUserId != null) {
            if (!ApplicationData.mpUserId.isEmpty()) {

                try {
                    long last_mp_seen_update = preferences.getLong("mp_last_seen_update");
                    if (last_mp_seen_update == 0) {
                        Intent intent = new Intent(getActivity(), UpdateMPLSService.class);
                        getActivity().startService(intent);

                    } else {
                        long currentTime = Calendar.getInstance().getTimeInMillis();
                        long diffTime = currentTime - last_mp_seen_update;
                        long diffTimeSeconds = diffTime / 1000;

                        if (diffTimeSeconds > 20) {
                            Intent intent = new Intent(getActivity(), UpdateMPLSService.class);
                            getActivity().startService(intent);

                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        }
    }

    /**
     * Picks one of the twelve avatar drawables and stores its resource entry name, not its numeric
     * id, under "user_photo". The server is updated at once when a token exists. Otherwise the
     * token is checked once more after 5000 ms, and the avatar stays local-only if it is still
     * empty.
     */
    private void pickRandomAvatar() {

        try {
            int[] avatars = {
                    R.drawable.avatar_1,
                    R.drawable.avatar_2,
                    R.drawable.avatar_3,
                    R.drawable.avatar_4,
                    R.drawable.avatar_5,
                    R.drawable.avatar_6,
                    R.drawable.avatar_7,
                    R.drawable.avatar_8,
                    R.drawable.avatar_9,
                    R.drawable.avatar_10,
                    R.drawable.avatar_11,
                    R.drawable.avatar_12
            };
            int rand = Utils.randomInt(0, avatars.length - 1);
            int currentRandomAvatar = avatars[rand];
            String avatarDrawableName = getResources().getResourceEntryName(currentRandomAvatar);
            preferences.putString("user_photo", avatarDrawableName);
            ApplicationData.avatarUpdated = true;

            String token = preferences.getString("app_token");

            if (!token.isEmpty()) {
                updateAvatar2(avatarDrawableName);

            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String token = preferences.getString("app_token");
                        if (!token.isEmpty()) {
                            updateAvatar2(avatarDrawableName);
                        }
                    }
                }, 5000);
            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }


    }

    /**
     * Sends the stored token and avatar name to a separate service through a client with default
     * Gson settings. Both callbacks are empty, so the result of the request is not used.
     */
    private void updateAvatar2(String avatarDrawableName) {

        ApiUpdateImageUrl m = new ApiUpdateImageUrl();
        m.setToken(preferences.getString("app_token"));
        m.setAvatar(avatarDrawableName);
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        Retrofit mRestAdapter = new Retrofit.Builder().baseUrl("https://quiz-service.example/service1.svc/")
                .addConverterFactory(GsonConverterFactory.create()).client(httpClient.build()).build();

        ServicesClient.Quiz360ServiceInterface quiz360ServiceInterface = mRestAdapter.create(ServicesClient.Quiz360ServiceInterface.class);

        Call<String> call = quiz360ServiceInterface.updateAvatar(m);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

}
