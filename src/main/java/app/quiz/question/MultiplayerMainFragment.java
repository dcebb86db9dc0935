/*
 * Shows the multiplayer game list screen. It loads the cached list from preferences, fetches the
 * current list from the server, regroups it under your-turn, their-turn and ended headers, and
 * switches the screen among list, empty and no-internet states. A sorted server list goes from
 * fetchGames through showGameList into buildGameListWithHeaders and then into the shared
 * ApplicationData list, which the adapter, click handlers and openGame read by position or by game
 * id. Broadcast receivers registered in onResume and unregistered in onPause rebuild that list or
 * show a popup, one at a time, when games, rounds or friends change. When notifications are
 * disabled, a Handler loop refetches every ten seconds until onPause stops it, and level progress
 * is read from preferences and animated on the level bar.
 */
package app.quiz.question;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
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
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.quiz.adapters.GameListAdapter;
import app.quiz.adapters.ItemClickSupport;

import app.game.LevelThresholds;
import app.game.MessageUtils;
import app.game.PreferenceHelper;

import views.GamePopupView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.MPFriendsListActivity;
import qualatix.com.quiz360.activities.MPGameLost;
import qualatix.com.quiz360.activities.MPGamePlayActivity;
import qualatix.com.quiz360.activities.MPGameWinner;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.ApiUpdateImageUrl;
import qualatix.com.quiz360.model.GameData;
import qualatix.com.quiz360.services.RetryMPRequestsService;
import qualatix.com.quiz360.services.UpdateMPLSService;
import qualatix.com.quiz360.utils.Utils;

/**
 * Hosts must implement FragmentInteractionListener, which onAttach checks. The game list is not
 * held in this fragment: it is read and replaced through static ApplicationData methods, so
 * receivers, fetches and clicks all work on that shared list. Many flags here pair with one
 * another across lifecycle calls, such as skipResume with openGame, loadOnResume with a tokenless
 * fetch, and refreshPending with gameUpdateReceiver.
 */
public class MultiplayerMainFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Counts retry-button presses since the last successful response, which resets it to 0.
     * retryLoad uses a count of 0 to pick the branch that trusts ApplicationData.soundReady
     * without checking access.
     */
    int retryCount;
    Button challengeFriendButton;
    Button challengeRandomButton;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Loaded from "mp_first_view", default true. While it is set, the first successful fetch that
     * yields games shows the two-round popup, then clears and stores the flag. A successful fetch
     * with no games at all clears it without a popup.
     */
    boolean firstView;
    Group noGamesGroup;
    TextView titleText;
    /**
     * Set when a random challenge starts. onResume then puts both challenge buttons back at the
     * positions saved after the first layout and clears the flag.
     */
    boolean buttonsMoved = false;
    /**
     * Set when fetchGames is called while ApplicationData.challengesLoaded holds.
     * gameUpdateReceiver fetches only while it is set, and the next request that is really sent
     * clears it.
     */
    boolean refreshPending;
    Button noGamesFriendButton;
    Button noGamesRandomButton;
    /**
     * The one popup attached to rootLayout, or null. Each show method removes the current one
     * before building a new one, so two never stack.
     */
    GamePopupView messagePopup;
    View rootView;
    ProgressBar checkInternetProgressBar;
    /**
     * Challenge button coordinates, captured once by the global layout listener in onCreateView.
     * onResume uses them to undo any movement when buttonsMoved is set.
     */
    float savedRandomX;
    float savedFriendX;
    float savedRandomY;
    float savedFriendY;
    /**
     * Created near the end of onCreateView. It posts refreshTask, so it must exist before onResume
     * starts the loop or onPause stops it.
     */
    private Handler h;
    PreferenceHelper prefs;
    private FragmentInteractionListener mListener;
    RecyclerView gamesList;
    /**
     * Stays null until showGameList builds an adapter. Receivers treat null as "list view never
     * built" and call showGameList instead of notifying.
     */
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    Button retryInternetButton;
    ConstraintLayout rootLayout;
    ProgressBar loader;
    Group groupNoInternet;
    Group bottomProgressGroup;
    RelativeLayout collectionViewLayout;
    ImageView topWhiteCover;
    ImageView mainImage;
    /**
     * Set when fetchGames finds no app token. onResume then fetches once, but only while no fetch
     * has yet succeeded (lastGamesFetch is 0).
     */
    boolean loadOnResume;
    /**
     * Set by openGame from its skipRefresh argument. The next onResume skips all list loading and
     * clears it again.
     */
    boolean skipResume;
    /**
     * Delay between polling runs. Each run of refreshTask reschedules itself with this value.
     */
    private int refreshIntervalMs = 10_000; // 10 sec
    RoundCornerProgressBar levelProgressBar;
    TextView levelNumberTextView;
    TextView progressLabel;
    Integer userLevel;
    /**
     * The last score read into the progress bar. onResume compares it with the stored "user_score"
     * and redraws only when it differs or is still null.
     */
    Integer userScore;
    private FirebaseAnalytics analytics;

    // <editor-fold defaultstate="collapsed" desc="Receivers">

    private BroadcastReceiver refreshListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no adapter yet, it builds the list view from the cached list through
            // showGameList. Otherwise it rebuilds the headers in place and notifies the adapter.
            // Exceptions are recorded to Crashlytics rather than thrown from the broadcast.
            try {
                if (mAdapter != null) {
                    // A shared list of size 0 or 1 counts as "no games" here, so the empty
                    // invitation or no-internet state is shown instead of a rebuild.
                    if (ApplicationData.getGames().size() > 1) {
                        ApplicationData.resetGameList();
                        ApplicationData.setGames(buildGameListWithHeaders(
                                ApplicationData.getGames()), true, false);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        showNoGamesState();
                    }
                } else {
                    showGameList(null, false);
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    };

    private BroadcastReceiver newRoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // gameId defaults to -1. A broadcast without a positive id therefore only
                // refreshes the list and shows no popup.
                int gameId = intent.getIntExtra("gameId", -1);
                if (gameId > 0) {
                    String str = intent.getStringExtra("message");
                    showNewRoundPopup(str, gameId);
                }
                // The list is rebuilt whether or not a popup was shown, so a new round also moves
                // the game into the correct section.
                if (mAdapter != null) {
                    ApplicationData.resetGameList();
                    ApplicationData.setGames(buildGameListWithHeaders(
                            ApplicationData.getGames()), true, false);
                    mAdapter.notifyDataSetChanged();
                } else {
                    showGameList(null, false);
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    };

    private BroadcastReceiver gameEndedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Same flow as newRoundReceiver, but it uses the game-ended popup. That popup's
                // action button calls openGame, which routes an ended game to the winner or lost
                // screen.
                int gameId = intent.getIntExtra("gameId", -1);
                if (gameId > 0) {
                    String str = intent.getStringExtra("message");
                    showGameEndedPopup(str, gameId);
                }
                if (mAdapter != null) {
                    ApplicationData.resetGameList();
                    ApplicationData.setGames(buildGameListWithHeaders(
                            ApplicationData.getGames()), true, false);
                    mAdapter.notifyDataSetChanged();
                } else {
                    showGameList(null, false);
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    };

    private BroadcastReceiver newFriendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // opId defaults to -1 when the extra is missing. That value is passed on unchanged to
            // startFriendGame if the user taps play.
            final String friendName = intent.getStringExtra("friend_name");
            final int opId =  intent.getIntExtra("opId", -1);
            final String imageUrl = intent.getStringExtra("imageUrl");
            final String country = intent.getStringExtra("country");
            // A missing or empty friend name drops the broadcast. Without an attached activity it
            // tries once more after 1.5 s and shows nothing if the fragment is still detached,
            // because the popup needs the activity to build its view.
            if (friendName != null && !friendName.isEmpty()) {

                if (getActivity() != null) {
                    showFriendAddedPopup(friendName, opId, imageUrl, country);
                } else {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                showFriendAddedPopup(friendName, opId, imageUrl, country);
                            }
                        }
                    }, 1500);
                }
            }
        }
    };

    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The finally block reschedules even when fetchGames throws. The loop therefore keeps
            // running every refreshIntervalMs until stopRefreshLoop removes the pending run.
            try {
                // Trigger actual refresh
                swipeRefresh.setRefreshing(true);
                fetchGames();
            } finally {
                h.postDelayed(this, refreshIntervalMs);
            }
        }
    };

    private BroadcastReceiver newGameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the new-round popup for a positive gameId, then rebuilds the list or builds
            // the list view like newRoundReceiver. This handler has no try/catch of its own.
            int gameId = intent.getIntExtra("gameId", -1);
            if (gameId > 0) {
                String str = intent.getStringExtra("message");
                showNewRoundPopup(str, gameId);
            }
            if (mAdapter != null) {
                ApplicationData.resetGameList();
                ApplicationData.setGames(buildGameListWithHeaders(
                        ApplicationData.getGames()), true, false);
                mAdapter.notifyDataSetChanged();
            } else {
                showGameList(null, false);
            }
        }
    };

    private BroadcastReceiver gameUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // Completes a fetch that fetchGames deferred while challengesLoaded was set. When
            // refreshPending is false, the broadcast is ignored.
            if (refreshPending) {
                fetchGames();
            }
        }
    };
    // </editor-fold>

    void startRefreshLoop() {
        // Running the task directly performs the first fetch now and posts the next run.
        // Handler.removeCallbacks drops every pending post of this same Runnable, so
        // stopRefreshLoop ends the chain even if it was started twice.
        refreshTask.run(); // starts immediately
    }

    void stopRefreshLoop() {
        // Only runs still waiting in the Handler are removed. A request already enqueued still
        // completes and updates the views.
        h.removeCallbacks(refreshTask);
    }

    /**
     * retryLoad posts this 1 s after an access check fails, swapping the spinner back for the
     * retry button.
     */
    private void showRetryState() {
        // hide progress
        checkInternetProgressBar.setVisibility(View.INVISIBLE);
        // show retry button
        retryInternetButton.setVisibility(View.VISIBLE);
    }

    /**
     * retryLoad uses this variant for retries after the first, with the same 1 s delay.
     */
    private void showRetryStateDelayed() {
        // hide progress
        checkInternetProgressBar.setVisibility(View.INVISIBLE);
        // show retry button
        retryInternetButton.setVisibility(View.VISIBLE);
    }

    // <editor-fold defaultstate="collapsed" desc="Methods">

    private ArrayList<GameData> buildGameListWithHeaders(ArrayList<GameData> objects) {
        // Turns a sorted game list into the sectioned list the adapter shows, and returns null for
        // null or empty input. Header rows (viewType 1) are stripped first, so rebuilding the
        // shared list does not stack headers. Sections follow input order: a leading run of active
        // my-turn games, then active their-turn games, then every remaining item from the first
        // inactive game on, under the ended header. An item that breaks this order ends the walk,
        // and it and the items after it are not returned.
        Object lock = new Object();
        synchronized (lock) {
            // Both update markers start from the stored "last_mp_game_update" time. lastGameUpdate
            // stays fixed during the walk as the highlight cutoff, while latestGameUpdate climbs
            // to the newest updateDate seen.
            ApplicationData.latestGameUpdate =
                    ApplicationData.lastGameUpdate =
                            prefs.getLong("last_mp_game_update");

            if (objects != null && objects.size() > 0) {


                //remove header items if exist
                ListIterator e = objects.listIterator();
                // Headers are collected first and then removed in one removeAll call. Removing
                // them inside the index loop would shift the list and skip the item after each
                // header.
                ArrayList<GameData> toRemove = new ArrayList<GameData>();
                for (int i = 0; i < objects.size(); i++) {
                    if (objects.get(i).getViewType() == 1) {
                        toRemove.add(objects.get(i));
                    }
                }
                objects.removeAll(toRemove);
                // resetGameList runs only when at least one header was stripped from the input.
                if (toRemove.size() > 0) {
                    ApplicationData.resetGameList();
                }
            }

            if (objects != null && objects.size() > 0) {

                ArrayList<GameData> objectsToReturn = new ArrayList<GameData>();

                //add Your Turn List header item
                String yourTurnTitle = getString(R.string.your_turn_upper);
                String theirTurnTitle = getString(R.string.their_turn_upper);
                String endedGamesTitle = getString(R.string.ended_games);

                // index marks the first item not yet placed. Each section moves it past its last
                // accepted item, so the next section's check starts exactly where the previous
                // section stopped.
                int index = 0;

                // The your-turn header and section appear only when the very first item is an
                // active my-turn game. Otherwise index stays 0, and the their-turn check below
                // looks at item 0.
                if (objects.get(0).isMyTurn() && objects.get(0).isActive()) {
                    if (objects.get(0).getViewType() != 1) {
                        GameData header = new GameData();

                        // Titles are re-read for Locale.getDefault() only when its language
                        // differs from the configured resource language, and only on this path. A
                        // list with no your-turn game therefore keeps the getString titles.
                        if (!Locale.getDefault().getLanguage().equals(getResources().getConfiguration().locale.getLanguage())) {
                            //translate
                            yourTurnTitle = Utils.getLocalizedString(Locale.getDefault(),
                                    R.string.your_turn_upper, getActivity());
                            theirTurnTitle = Utils.getLocalizedString(Locale.getDefault(),
                                    R.string.their_turn_upper, getActivity());
                            endedGamesTitle = Utils.getLocalizedString(Locale.getDefault(),
                                    R.string.ended_games, getActivity());
                        }
                        header.setHeaderText(yourTurnTitle);
                        header.setViewType(1);

                        objectsToReturn.add(header);
                    }

                    for (int i = 0; i < objects.size(); i++) {
                        if ((objects.get(i).isActive() && objects.get(i).isMyTurn())) {
                            objectsToReturn.add(objects.get(i));
                            // index becomes i + 1 after each accepted game, so the first
                            // non-matching item breaks the loop with index pointing at it.
                            index = i + 1;

                            if (objects.get(i).getUpdateDate().getTime()
                                    > ApplicationData.latestGameUpdate) {
                                ApplicationData.latestGameUpdate = objects.get(i).getUpdateDate().getTime();
                            }
                            // Highlight example: with a stored marker of 1000 and games updated at
                            // 900, 1500 and 1200, the last two are highlighted until 90 s from
                            // now, and latestGameUpdate ends at 1500.
                            if (objects.get(i).getUpdateDate().getTime()
                                    > ApplicationData.lastGameUpdate) {
                                objects.get(i).setShouldHighlight(true);
                                objects.get(i)
                                        .setHighlighTime(Calendar.getInstance().getTimeInMillis() +
                                                90_000);
                            }
                        } else {
                            break;
                        }
                    }

                }
                // The their-turn header is added only if the item at index is active and not my
                // turn. With two my-turn games first, index is 2, so item 2 is the one tested.
                if (objects.size() > index) {
                    if (!objects.get(index).isMyTurn() && objects.get(index).isActive()) {
                        //add their turn title

                        GameData header = new GameData();
                        header.setHeaderText(theirTurnTitle);
                        header.setViewType(1);

                        objectsToReturn.add(header);

                        for (int i = index; i < objects.size(); i++) {
                            if ((objects.get(i).isActive() && !objects.get(i).isMyTurn())) {
                                objectsToReturn.add(objects.get(i));

                                if (objects.get(i).getUpdateDate().getTime()
                                        > ApplicationData.latestGameUpdate) {
                                    ApplicationData.latestGameUpdate = objects.get(i).getUpdateDate().getTime();
                                }

                                if (objects.get(i).getUpdateDate().getTime()
                                        > ApplicationData.lastGameUpdate) {
                                    objects.get(i).setShouldHighlight(true);
                                    objects.get(i)
                                            .setHighlighTime(Calendar.getInstance()
                                                    .getTimeInMillis() + 90_000);
                                }
                                index = i + 1;
                            } else {
                                break;
                            }
                        }
                    }
                }
                if (objects.size() > index) {
                    // From the first inactive item on, every remaining item is appended without
                    // checking whether it is active.
                    if (!objects.get(index).isActive()) {

                        GameData header = new GameData();
                        header.setHeaderText(endedGamesTitle);
                        header.setViewType(1);

                        objectsToReturn.add(header);

                        for (int i = index; i < objects.size(); i++) {
                            objectsToReturn.add(objects.get(i));
                            if (objects.get(i).getUpdateDate().getTime() >
                                    ApplicationData.latestGameUpdate) {
                                ApplicationData.latestGameUpdate = objects.get(i).getUpdateDate().getTime();
                            }

                            if (objects.get(i).getUpdateDate().getTime() >
                                    ApplicationData.lastGameUpdate) {
                                objects.get(i).setShouldHighlight(true);
                                objects.get(i)
                                        .setHighlighTime(Calendar.getInstance().getTimeInMillis() +
                                                90_000);
                            }
                        }
                    }
                }
                // Storing the newest update time moves the cutoff forward, so the next rebuild
                // does not highlight the same games again. For example, 1500 is stored and a game
                // updated at 1200 stays unhighlighted afterward.
                if (ApplicationData.latestGameUpdate > ApplicationData.lastGameUpdate) {
                    prefs.putLong("last_mp_game_update", ApplicationData.latestGameUpdate);
                    ApplicationData.lastGameUpdate = ApplicationData.latestGameUpdate;
                }
                return objectsToReturn;
            } else {
                // Callers pass this null straight to ApplicationData.setGames.
                return null;
            }
        }
    }

    /**
     * Redraws from the cached shared list without a network call. With a list view and a non-empty
     * cache, it moves the screen out of the no-internet or no-games state, rebuilds the headers
     * and notifies the adapter. With no list view yet but a non-empty cache, it builds the view
     * through showGameList. With an empty or null cache it changes nothing.
     */
    private void refreshGameList() {
        if (gamesList != null) {
            if (mAdapter != null
                    && ApplicationData.getGames() != null
                    && ApplicationData.getGames().size() > 0) {
                if (groupNoInternet.getVisibility() == View.VISIBLE ||
                        noGamesGroup.getVisibility() == View.VISIBLE) {
                    noGamesGroup.setVisibility(View.INVISIBLE);
                    topWhiteCover.setVisibility(View.INVISIBLE);
                    challengeFriendButton.setVisibility(View.VISIBLE);
                    challengeRandomButton.setVisibility(View.VISIBLE);
                    collectionViewLayout.setVisibility(View.VISIBLE);
                    bottomProgressGroup.setVisibility(View.VISIBLE);
                    groupNoInternet.setVisibility(View.INVISIBLE);
                }

                ApplicationData.setGames(
                        buildGameListWithHeaders(
                                ApplicationData.getGames()),
                        true,
                        false);

                mAdapter.notifyDataSetChanged();
            }
        } else if (ApplicationData.getGames() != null
                && ApplicationData.getGames().size() > 0) {
            showGameList(null, false);
        }
    }

    /**
     * Detaches the popup and clears the field so the next show method starts fresh. Errors during
     * removal are recorded to Crashlytics instead of thrown.
     */
    private void removeMessagePopup() {
        Object lock = new Object();
        synchronized (lock) {
            try {
                if (messagePopup != null) {
                    rootLayout.removeView(messagePopup);
                    messagePopup = null;
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Shows the spinner in place of the retry button, then either fetches or, when
     * Utils.hasInternetAccess reports no access, brings the button back after 1 s. With retryCount
     * at 0, a true ApplicationData.soundReady skips the access check. Any other count checks
     * access first.
     */
    private void retryLoad() {
        checkInternetProgressBar.setVisibility(View.VISIBLE);
        retryInternetButton.setVisibility(View.INVISIBLE);

        if (retryCount == 0) {
            if (ApplicationData.soundReady) {
                fetchGames();
            } else {
                if (Utils.hasInternetAccess(getActivity())) {
                    fetchGames();
                } else {
                    new Handler().postDelayed(
                            this::showRetryState,
                            1000); //show retry button in 1 sec
                }
            }
        } else {
            if (Utils.hasInternetAccess(getActivity())) {
                fetchGames();
            } else {
                new Handler().postDelayed(
                        this::showRetryStateDelayed,
                        1000); //show retry button in 1 sec
            }
        }
    }

    /**
     * Picks one of twelve bundled avatar drawables at random, stores its resource entry name as
     * "user_photo" and sends it to the server. With no app token yet it checks once more after 5 s
     * and skips the upload if the token is still empty. The stored name is kept either way.
     * gameSyncing is set before the upload starts.
     */
    private void assignUserPhoto() {
        try {
            int[] avatars = new int[]{
                    R.drawable.av107,
                    R.drawable.av105,
                    R.drawable.av111,
                    R.drawable.av117,
                    R.drawable.av118,
                    R.drawable.av125,
                    R.drawable.av131,
                    R.drawable.av154,
                    R.drawable.av161,
                    R.drawable.av156,
                    R.drawable.av148,
                    R.drawable.av134
            };
            // The resource entry name is stored rather than the numeric id. A name stays the same
            // across builds, while generated resource ids need not.
            int drawable = avatars[Utils.randomInt(0, avatars.length - 1)];
            final String photoName = getResources().getResourceEntryName(drawable);
            prefs.putString("user_photo", photoName);

            ApplicationData.gameSyncing = true;
            if (!prefs.getString("app_token").isEmpty()) {
                uploadAvatar(photoName);
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (!prefs.getString("app_token").isEmpty()) {
                            uploadAvatar(photoName);
                        }
                    }
                }, 5000);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Stores the list in ApplicationData, then builds a fresh adapter and layout manager on the
     * games RecyclerView and picks the list or empty state from the stored size. A null objects
     * argument reuses the cached list, or stores null when partialData is set. A non-null one is
     * sectioned and offered to setGames; if setGames returns false, the cached list is sectioned
     * and stored instead, and RetryMPRequestsService is started.
     */
    private void showGameList(ArrayList<GameData> objects, boolean partialData) {
        swipeRefresh.setVisibility(View.VISIBLE);

        if (objects == null) {
            if (!partialData) {
                ApplicationData.setGames(
                        buildGameListWithHeaders(
                                ApplicationData.getGames()),
                        true,
                        partialData);
            } else {
                ApplicationData.setGames(
                        null,
                        true,
                        partialData);
            }

        } else {
            if (!ApplicationData.setGames(
                    buildGameListWithHeaders(objects),
                    false,
                    partialData)) {
                ApplicationData.setGames(
                        buildGameListWithHeaders(
                                ApplicationData.getGames()),
                        true,
                        partialData);

                try {
                    Intent intent = new Intent(getActivity(),
                            RetryMPRequestsService.class);
                    getActivity().startService(intent);
                } catch (Exception ex3) {
                    FirebaseCrashlytics.getInstance().recordException(ex3);
                }
            }
        }

        // A new adapter is made on every call and replaces the previous one on the RecyclerView.
        // This is why receivers only notify once mAdapter exists.
        try {
            mAdapter = new GameListAdapter(getActivity(), false);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        if (mAdapter != null) {
            gamesList = (RecyclerView) rootView.findViewById(R.id.games_list);
            gamesList.setAdapter(mAdapter);

            mLayoutManager = new LinearLayoutManager(getActivity());
            gamesList.setLayoutManager(mLayoutManager);

            // The handler looks the row up by adapter position in the shared list, so positions
            // count header rows. Headers (viewType 1) and active games do nothing on tap here.
            ItemClickSupport.forView(gamesList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView recyclerView, int position, View v) {

                    GameData gameData = ApplicationData.getGameAt(position);
                    if (gameData != null) {
                        if (gameData.getViewType() == 0) {

                            if (!gameData.isActive()) {
                                // Only strictly more round wins opens the winner screen. A 2-1
                                // result goes there, while a 1-1 tie goes to the lost screen.
                                // lastGame is set before either launch so those screens can read
                                // the game.
                                if (gameData.getUserRoundWins() >
                                        (gameData.getOpRoundWins())) {
                                    ApplicationData.lastGame =
                                            gameData;
                                    Intent intent = new Intent(
                                            getActivity(),
                                            MPGameWinner.class);
                                    intent.putExtra(
                                            "isRecreated",
                                            true);
                                    startActivity(intent);
                                } else {
                                    //game lost
                                    ApplicationData.lastGame =
                                            gameData;
                                    Intent intent = new Intent(
                                            getActivity(),
                                            MPGameLost.class);
                                    intent.putExtra(
                                            "isRecreated",
                                            true);
                                    startActivity(intent);
                                }
                            } else {
                                if (gameData.isActive()) {
                                    if (gameData.isMyTurn()) {
                                    } else {
                                    }
                                }
                            }
                        }
                    }
                }
            });

            swipeRefresh.setRefreshing(false);

            // The state follows the stored list size, not the objects argument, so a rejected
            // server list still shows the cache.
            if (ApplicationData.getGames() != null
                    && ApplicationData.getGames().size()
                    > 0) {

                noGamesGroup.setVisibility(View.INVISIBLE);
                topWhiteCover.setVisibility(View.INVISIBLE);
                challengeFriendButton.setVisibility(View.VISIBLE);
                challengeRandomButton.setVisibility(View.VISIBLE);
                collectionViewLayout.setVisibility(View.VISIBLE);
                bottomProgressGroup.setVisibility(View.VISIBLE);
                groupNoInternet.setVisibility(View.INVISIBLE);

            } else {

                noGamesGroup.setVisibility(View.VISIBLE);
                topWhiteCover.setVisibility(View.VISIBLE);
                challengeFriendButton.setVisibility(View.INVISIBLE);
                challengeRandomButton.setVisibility(View.INVISIBLE);
                collectionViewLayout.setVisibility(View.INVISIBLE);
                bottomProgressGroup.setVisibility(View.INVISIBLE);
                groupNoInternet.setVisibility(View.INVISIBLE);
            }
        }

    }


    /**
     * Builds the friend-added popup. Its play button starts a friend game using the id, name,
     * image and country taken from the broadcast.
     */
    private void showFriendAddedPopup(final String friendName, final int opId,
           final String imageUrl, final String country
                                      ) {
        if (messagePopup != null) {
            removeMessagePopup();
        }
        messagePopup = new GamePopupView(getActivity());
        messagePopup.setId(View.generateViewId());

        //align the popup's top with the random challenge button
        ConstraintLayout.LayoutParams lp = new ConstraintLayout
                .LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        messagePopup.setLayoutParams(lp);

        // The popup must be added before ConstraintSet.clone, because the set copies constraints
        // only for children already in rootLayout. The generated id is what connect refers to.
        rootLayout.addView(messagePopup);

        androidx.constraintlayout.widget.ConstraintSet set = new androidx.constraintlayout.widget.ConstraintSet();
        set.clone(rootLayout);
        set.connect(messagePopup.getId(), 3,
                challengeRandomButton.getId(), 3, 10);
        set.applyTo(rootLayout);

        // A large translation Z draws the popup above the list and buttons that share this layout.
        ViewCompat.setTranslationZ(messagePopup, 1000f);

        String firstPart = getString(R.string
                .you_have_added_friend_prefix);
        // The spaces join the name to the prefix and suffix strings, for example prefix + " <name>
        // " + suffix.
        String newFriendName = " " + friendName + " ";
        String secondPart = getString(R.string.added_friend_suffix);
        messagePopup.messageText.setText(
                firstPart + newFriendName + secondPart);
        messagePopup.messageText.setGravity(
                Gravity.CENTER_HORIZONTAL |
                        Gravity.CENTER_VERTICAL);

        messagePopup.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootLayout.removeView(messagePopup);
            }
        });

        messagePopup.actionButton.setText(getString(R.string.play_short));
        messagePopup.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootLayout.removeView(messagePopup);
                startFriendGame(friendName, opId, imageUrl, country);
            }
        });
    }

    /**
     * Shows the broadcast's message text. Its play button calls openGame with skipRefresh false,
     * so the next resume reloads the list, and then removes the popup.
     */
    private void showNewRoundPopup(String text, int gameId) {
        if (messagePopup != null) {
            removeMessagePopup();
        }
        messagePopup = new GamePopupView(getActivity());
        messagePopup.setId(View.generateViewId());
        String message =  text;
        messagePopup.messageText.setText(message);
        messagePopup.actionButton.setText(getString(R.string.play_short));

        //align the popup's top with the random challenge button
        ConstraintLayout.LayoutParams lp = new ConstraintLayout
                .LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        messagePopup.setLayoutParams(lp);

        rootLayout.addView(messagePopup);

        androidx.constraintlayout.widget.ConstraintSet set = new androidx.constraintlayout.widget.ConstraintSet();
        set.clone(rootLayout);
        set.connect(messagePopup.getId(), 3,
                challengeRandomButton.getId(), 3, 10);
        set.applyTo(rootLayout);

        ViewCompat.setTranslationZ(messagePopup, 1000f);

        messagePopup.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeMessagePopup();
            }
        });

        messagePopup.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGame(gameId, false);
                removeMessagePopup();
            }
        });
    }

    /**
     * Shown on the first successful fetch that has games while firstView is set. Both buttons only
     * close it.
     */
    private void showFirstWinTwoRoundsPopup() {
        if (messagePopup != null) {
            removeMessagePopup();
        }
        messagePopup = new GamePopupView(getActivity());
        messagePopup.setId(View.generateViewId());
        messagePopup.setLayoutParams(new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));

        rootLayout.addView(messagePopup);

        androidx.constraintlayout.widget.ConstraintSet set = new androidx.constraintlayout.widget.ConstraintSet();
        set.clone(rootLayout);
        set.connect(messagePopup.getId(), 3,
                challengeRandomButton.getId(), 3, 10);
        set.applyTo(rootLayout);

        ViewCompat.setTranslationZ(messagePopup, 1000f);

        messagePopup.messageText.setText(getString(R.string.first_to_win_two_rounds));
        messagePopup.messageText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        messagePopup.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeMessagePopup();
            }
        });

        messagePopup.actionButton.setText(getString(R.string.ok));
        messagePopup.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeMessagePopup();
            }
        });
    }

    /**
     * Uses the same layout and anchoring as showNewRoundPopup. Its action button keeps whatever
     * label the view has, since none is set here, and opens the ended game through openGame.
     */
    private void showGameEndedPopup(String text, int gameId) {
        if (messagePopup != null) {
            removeMessagePopup();
        }
        messagePopup = new GamePopupView(getActivity());
        messagePopup.setId(View.generateViewId());
        String message = text;
        messagePopup.messageText.setText(message);

        //align the popup's top with the random challenge button
        ConstraintLayout.LayoutParams lp = new ConstraintLayout
                .LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        messagePopup.setLayoutParams(lp);

        rootLayout.addView(messagePopup);

        androidx.constraintlayout.widget.ConstraintSet set = new androidx.constraintlayout.widget.ConstraintSet();
        set.clone(rootLayout);
        set.connect(messagePopup.getId(), 3,
                challengeRandomButton.getId(), 3, 10);
        set.applyTo(rootLayout);

        ViewCompat.setTranslationZ(messagePopup, 1000f);

        messagePopup.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeMessagePopup();
            }
        });

        messagePopup.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGame(gameId, false);
                removeMessagePopup();
            }
        });
    }

    /**
     * Launches gameplay as a new friend game, with gameType 1 where random games pass 2. The
     * opponent's details go in as extras, and the activity slides in from the right.
     */
    private void startFriendGame(String opName, int opId, String opImageUrl, String opCountry) {
        Intent intent = new Intent(getActivity(), MPGamePlayActivity.class);
        intent.putExtra("isNewFriendGame", true);
        intent.putExtra("opName", opName);
        intent.putExtra("opId", opId);
        intent.putExtra("gameType", 1);
        intent.putExtra("opImageUrl", opImageUrl);
        intent.putExtra("opCountry", opCountry);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_slide_in_from_right,
                R.anim.activity_slide_out_to_left);
    }

    private void startLastSeenUpdate() {
        // UpdateMPLSService starts at most once per 20 seconds, judged by the stored
        // "mp_last_seen_update" time, and a stored 0 starts it right away. Seconds are truncated,
        // so 20.9 s gives 20 and does not start it, while 25 s does. It requires a non-empty
        // visibleActivity, the name of the screen in front.
        if (ApplicationData.visibleActivity != null
                && !ApplicationData.visibleActivity.isEmpty()) {

            try {
                long lastSeen = prefs.getLong("mp_last_seen_update");
                if (lastSeen == 0) {
                    Intent intent = new Intent(getActivity(), UpdateMPLSService.class);
                    getActivity().startService(intent);
                } else {
                    Calendar c = Calendar.getInstance();
                    long unixTime = c.getTimeInMillis();

                    long difference = unixTime - lastSeen;

                    long differenceInSeconds = difference / 1000;

                    if (differenceInSeconds > 20) {
                        Intent intent = new Intent(getActivity(), UpdateMPLSService.class);
                        getActivity().startService(intent);
                    }
                }
            } catch (Exception ex2) {
                FirebaseCrashlytics.getInstance().recordException(ex2);
            }
        }
    }

    /**
     * Reads level and score from preferences, shows the level and "score / goal", and animates the
     * bar 800 ms later. The goal is LevelThresholds.levels.get(level + 1). If the score already
     * reaches it, Utils.updateUserLevel runs once and the level and goal are read again. Nothing
     * happens until LevelThresholds.levels is loaded, and any exception, such as from a missing
     * threshold, is recorded to Crashlytics.
     */
    private void updateLevelProgress() {
        try {
            if (LevelThresholds.levels != null) {
                Integer level = prefs.getInt("user_level");
                userLevel = level;
                updateLevelLabel(level);

                Integer score = prefs.getInt("user_score");
                userScore = score;
                Integer goal = LevelThresholds.levels.get(level + 1);

                // Example: at level 3 with a level-4 threshold of 500 and a score of 520, the
                // level is updated, and the goal becomes the threshold for the new level plus one.
                if (goal <= score) {
                    Utils.updateUserLevel(prefs, getActivity());

                    level = prefs.getInt("user_level");
                    goal = LevelThresholds.levels.get(level + 1);
                    userLevel = level;
                    updateLevelLabel(level);
                }

                final Integer fGoal = goal;

                progressLabel.setText(score + " / " + goal);

                Handler handler = new Handler();
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The delayed run reads userScore when it runs, which equals score
                                // unless another update changes it within the 800 ms.
                                animateLevelProgress(fGoal, userScore);
                            }
                        }, 800);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Animates the bar's "progress" property to score as a rounded percent of goal. The duration
     * comes from score / 100 rounded: below 15 it is that value times 100 ms, and otherwise 1500
     * ms. Score 520 with goal 800 gives 65 over 500 ms, score 2000 gives 1500 ms, and score 40
     * rounds to 0 ms, so the bar jumps. A score above goal gives a value over 100.
     */
    private void animateLevelProgress(int goal, int score) {
        float scoreF = Float.parseFloat(String.valueOf(score));
        float scoreFactor = scoreF / 100;
        int roundScoreFactor = Math.round(scoreFactor);
        float endPercent = scoreF * 100 / goal;
        int roundPercent = Math.round(endPercent);

        ObjectAnimator progressAnimator =
                ObjectAnimator.ofFloat(levelProgressBar, "progress", roundPercent);

        //play the progress animation
        if (roundScoreFactor < 15) {
            progressAnimator.setDuration(roundScoreFactor * 100);
        } else {
            progressAnimator.setDuration(1500);
        }
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }

    /**
     * Displays the userLevel field, so callers assign userLevel before calling, as both calls in
     * updateLevelProgress do.
     */
    private void updateLevelLabel(int level) {
        levelNumberTextView.setText(String.valueOf(userLevel));
    }

    private void showNoGamesState() {
        // Chooses the state from ApplicationData.soundReady, not from a fresh check. Online shows
        // the empty-list invitation, and offline shows the no-internet group.
        if (ApplicationData.soundReady) {
            challengeFriendButton.setVisibility(View.INVISIBLE);
            challengeRandomButton.setVisibility(View.INVISIBLE);
            collectionViewLayout.setVisibility(View.INVISIBLE);
            bottomProgressGroup.setVisibility(View.INVISIBLE);
            groupNoInternet.setVisibility(View.INVISIBLE);
            topWhiteCover.setVisibility(View.VISIBLE);
            noGamesGroup.setVisibility(View.VISIBLE);
            noGamesGroup.requestLayout();
        } else {
            groupNoInternet.setVisibility(View.VISIBLE);
            noGamesGroup.setVisibility(View.INVISIBLE);
            challengeFriendButton.setVisibility(View.INVISIBLE);
            challengeRandomButton.setVisibility(View.INVISIBLE);
            collectionViewLayout.setVisibility(View.INVISIBLE);
            bottomProgressGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the app token and avatar name to the avatar endpoint on its own Retrofit client, using
     * Gson's default settings. Both callbacks are empty, so neither success nor failure changes
     * local state.
     */
    private void uploadAvatar(String userPhotoName) {
        ApiUpdateImageUrl postBody = new ApiUpdateImageUrl();
        postBody.setToken(prefs.getString("app_token"));
        postBody.setAvatar(userPhotoName);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://service.example/service1.svc/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);

        Call<JsonObject> call = apiService.updateAvatar(postBody);

        call.enqueue((new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        }));
    }
    // </editor-fold>

    private void fetchGames() {
        // Requests the game list using the stored token and language. With no token, it shows the
        // empty state and sets loadOnResume so a later resume retries. While
        // ApplicationData.challengesLoaded is set it only marks refreshPending, and
        // gameUpdateReceiver issues the fetch when "game_update_completed" arrives. A new Retrofit
        // instance is built on every call.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(logging);

        // Build Gson with a custom date format
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://multiplayer.example/api/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient.build())
                .build();

        String token = prefs.getString("app_token");
        if (!token.isEmpty()) {
            if (!ApplicationData.challengesLoaded) {
                // Cleared before the request so a later "game_update_completed" broadcast does not
                // trigger a second fetch.
                refreshPending = false;
                Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);

                Call<ArrayList<GameData>> call = apiService.getUserGames(token, prefs.getString("lang"));

                call.enqueue(new Callback<ArrayList<GameData>>() {
                    @Override
                    public void onFailure(Call<ArrayList<GameData>> call, Throwable t) {
                        // Any transport or conversion failure switches to the no-internet state
                        // with the retry button, hiding the list even when cached games exist.
                        if (loader != null) {
                            loader.setVisibility(View.INVISIBLE);
                        }

                        noGamesGroup.setVisibility(View.INVISIBLE);
                        collectionViewLayout.setVisibility(View.INVISIBLE);
                        collectionViewLayout.requestLayout();
                        bottomProgressGroup.setVisibility(View.INVISIBLE);
                        topWhiteCover.setVisibility(View.INVISIBLE);
                        groupNoInternet.setVisibility(View.VISIBLE);
                        challengeFriendButton.setVisibility(View.INVISIBLE);
                        challengeRandomButton.setVisibility(View.INVISIBLE);
                        retryInternetButton.setVisibility(View.VISIBLE);
                        checkInternetProgressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onResponse(Call<ArrayList<GameData>> call,
                                           Response<ArrayList<GameData>> response) {
                        try {
                            if (response.isSuccessful()) {

                                boolean partialData = false;

                                // Status 206 marks partial content. The flag is passed on to
                                // showGameList and setGames, and it skips the retry-service start
                                // in the empty-body branch below.
                                if (response.code() == 206) {
                                    partialData = true;
                                    //partial content: clear the stored failed requests
                                    prefs.saveString("mp_failed_requests", "");
                                }

                                ArrayList<GameData> objects = response.body();
                                if (objects != null) {
                                    // Sorting must happen before showGameList, because
                                    // buildGameListWithHeaders sections the list by walking it in
                                    // order and stops at the first item out of section order.
                                    Collections.sort(objects, GameData.COMPARE_FOR_LIST);
                                }

                                retryCount = 0;
                                // Clearing friendsLoaded lets onResume's within-five-minutes
                                // branch rebuild locally instead of refetching.
                                ApplicationData.friendsLoaded = false;

                                if (objects != null && objects.size() > 0) {

                                        FragmentActivity activity = getActivity();
                                        // Views are changed only while the fragment is attached. A
                                        // response that arrives after detach only hides the
                                        // loader.
                                        if (isAdded() && activity != null) {
                                            showGameList(objects, partialData);

                                            if (firstView) {
                                                showFirstWinTwoRoundsPopup();
                                                firstView = false;
                                                prefs.putBoolean("mp_first_view", firstView);
                                            }
                                        } else {
                                            if (loader != null) {
                                                loader.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                } else {
                                    // An empty body with a non-empty cache keeps showing the cache
                                    // and, unless the content was partial, starts
                                    // RetryMPRequestsService. With no cache it shows the empty
                                    // state.
                                    if (ApplicationData.getGames() != null
                                            && ApplicationData.getGames().size() > 0) {

                                        showGameList(null, partialData);

                                        if (!partialData) {
                                            if (getActivity() != null) {
                                                try {
                                                    Intent intent = new Intent(getActivity(),
                                                            RetryMPRequestsService.class);
                                                    getActivity().startService(intent);
                                                } catch (Exception ex3) {
                                                    FirebaseCrashlytics.getInstance().recordException(ex3);
                                                }
                                            }
                                        }

                                        if (firstView) {
                                            showFirstWinTwoRoundsPopup();
                                            firstView = false;
                                            prefs.putBoolean("mp_first_view", firstView);
                                        }
                                    } else {

                                        firstView = false;
                                        prefs.putBoolean("mp_first_view", firstView);

                                        showNoGamesState();
                                    }
                                }

                                // Set only after a successful response. onResume measures the time
                                // since this value to choose between a local rebuild and a fresh
                                // fetch.
                                ApplicationData.lastGamesFetch = Calendar.getInstance().getTimeInMillis();
                            } else {
                                //hide
                                swipeRefresh.setRefreshing(false);
                            }

                            if (loader != null) {
                                loader.setVisibility(View.INVISIBLE);
                            }
                            if (checkInternetProgressBar != null) {
                                checkInternetProgressBar.setVisibility(View.INVISIBLE);
                            }
                        } catch (Exception ex2) {
                            FirebaseCrashlytics.getInstance().recordException(ex2);
                        }
                    }
                });
            } else {
                // The fetch is deferred: refreshPending makes gameUpdateReceiver repeat it when
                // "game_update_completed" arrives.
                refreshPending = true;
                swipeRefresh.setRefreshing(false);
                if (loader != null) {
                    loader.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            loadOnResume = true;
            swipeRefresh.setRefreshing(false);
            if (loader != null) {
                loader.setVisibility(View.INVISIBLE);
            }

            showNoGamesState();
        }
    }

    public MultiplayerMainFragment() {
    }

    public static MultiplayerMainFragment newInstance(String param1, String param2) {
        MultiplayerMainFragment fragment = new MultiplayerMainFragment();
        return fragment;
    }

    /**
     * Looks the game up by id, not by list position, and sends ended games to the winner or lost
     * screen by round wins, with ties counting as lost. An active game opens gameplay only when it
     * is my turn and ApplicationData.soundReady is set, passing the id as "game_id". With
     * soundReady unset it shows the no-internet message, and an active their-turn game does
     * nothing. skipRefresh is stored for the next onResume.
     */
    public void openGame(int index, boolean skipRefresh) {
        try {
            skipResume = skipRefresh;
            GameData gameData = ApplicationData.getGameById(index);
            if (gameData != null) {
                if (gameData.getViewType() == 0) {
                    if (!gameData.isActive()) {
                        if (gameData.getUserRoundWins() >
                                (gameData.getOpRoundWins())) {
                            ApplicationData.lastGame =
                                    gameData;
                            Intent intent = new Intent(
                                    getActivity(),
                                    MPGameWinner.class);
                            intent.putExtra("isRecreated", true);
                            startActivity(intent);
                        } else {
                            //game lost

                            ApplicationData.lastGame =
                                    gameData;
                            Intent intent = new Intent(
                                    getActivity(),
                                    MPGameLost.class);
                            intent.putExtra("isRecreated", true);
                            startActivity(intent);
                        }
                    } else {
                        if (gameData.isActive()) {
                            if (ApplicationData.soundReady) {
                                if (gameData.isMyTurn()) {
                                    Intent intent = new Intent(
                                            getActivity(),
                                            MPGamePlayActivity.class);
                                    intent.putExtra(
                                            "game_id",
                                            index);
                                    intent.putExtra("indexId", 0);
                                    getActivity().startActivity(intent);
                                    getActivity().overridePendingTransition(
                                            R.anim.activity_slide_in_from_right,
                                            R.anim.activity_slide_out_to_left);
                                }
                            } else {
                                MessageUtils.showMessage(getActivity(),
                                        getActivity().getString(
                                                R.string.no_internet_connection),
                                        R.color.h2h_green_bg_dark, 0);
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
    // ------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        analytics = FirebaseAnalytics.getInstance(context);

        // Attaching to a host that does not implement FragmentInteractionListener fails at once
        // with a RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            mListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() +
                            " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // prefs must be created first, because every later step here, fetchGames and the receivers
        // read from it.
        prefs = new PreferenceHelper(getActivity());
        Utils.applySettings(getActivity(), prefs);
        firstView = prefs.getBoolean("mp_first_view", true);

        //load the cached game list from preferences first
        String gamesListTemp = prefs.getString("mp_game_list");
        // The list cached by an earlier run is loaded into ApplicationData before the first fetch,
        // so refreshGameList and the receivers have data to show offline. A cache that fails to
        // parse is recorded and ignored.
        if (gamesListTemp != null
                && !gamesListTemp.isEmpty() &&
                !gamesListTemp.equals("[]")) {
            // An anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // GameData objects instead of plain maps.
            Type listType = new com.google.gson.reflect.TypeToken<List<GameData>>() {
            }
                    .getType();
            try {
                ApplicationData.setGames(
                        new Gson().fromJson(gamesListTemp,
                                listType),
                        true,
                        false
                                                   );
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        rootView = inflater.inflate(R.layout.fragment_multiplayer_main_with_list,
                container, false);
        rootLayout = (ConstraintLayout) rootView.findViewById(R.id.constraintLayout);

        noGamesFriendButton = (Button) rootView.findViewById(R.id.noGamesFriendButton);
        noGamesRandomButton = (Button) rootView.findViewById(R.id.noGamesRandomButton);
        topWhiteCover = (ImageView) rootView.findViewById(R.id.topWhiteCover);
        groupNoInternet = (Group) rootView.findViewById(R.id.noInternetGroup);
        checkInternetProgressBar =
                (ProgressBar) rootView.findViewById(R.id.checkInternetProgressBar);

        retryInternetButton =
                (Button) rootView.findViewById(R.id.retryInternetButton);
        // Hidden until a failed check or fetch shows the retry state.
        retryInternetButton.setVisibility(View.INVISIBLE);
        retryInternetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count goes up before retryLoad runs, so presses reach retryLoad with a count
                // above 0.
                retryCount++;
                retryLoad();

            }
        });

        String text1 = getString(R.string.no_games_friend);
        String text2 = getString(R.string.no_games_friend_game);
        // Builds a two-line label: the first line is white, and the second is yellow and, unless
        // the stored language is "he", 1.1 times larger.
        String coloredText = text1 + "\n" + text2;
        Spannable txtSpan = new SpannableString(coloredText);

        // The first span ends at text1.length(), which is where text1 ends because text1 starts
        // the string at index 0.
        txtSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),
                coloredText.indexOf(text1),
                text1.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#ffe388")),
                coloredText.indexOf(text2),
                coloredText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!prefs.getString("lang").equals("he")) {
            txtSpan.setSpan(new RelativeSizeSpan(1.1f),
                    coloredText.indexOf(text2),
                    coloredText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        noGamesFriendButton.setText(txtSpan);
        noGamesFriendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ApplicationData.soundReady gates every new-game entry point here. When it is
                // false, only the no-internet message appears.
                if (ApplicationData.soundReady) {
                    Intent intent = new Intent(getActivity(),
                            MPFriendsListActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(
                            R.anim.activity_slide_in_from_right,
                            R.anim.activity_slide_out_to_left);
                } else {
                    MessageUtils.showMessage(getActivity(),
                            getActivity().getString(R.string.no_internet_connection),
                            R.color.h2h_green_bg_dark, 0);
                }

            }
        });

        text1 = getString(R.string.no_games_random);
        text2 = getString(R.string.no_games_random_game);
        coloredText = text1 + "\n" + text2;
        txtSpan = new SpannableString(coloredText);

        txtSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),
                coloredText.indexOf(text1),
                text1.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#ffe388")),
                coloredText.indexOf(text2),
                coloredText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!prefs.getString("lang").equals("he")) {
            txtSpan.setSpan(new RelativeSizeSpan(1.1f),
                    coloredText.indexOf(text2),
                    coloredText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        noGamesRandomButton.setText(txtSpan);
        noGamesRandomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ApplicationData.soundReady) {
                    Intent intent = new Intent(getActivity(),
                            MPGamePlayActivity.class);
                    intent.putExtra("isNewRandomGame", true);
                    intent.putExtra("gameType", 2);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.bottom_up, R.anim.stay);
                } else {
                    MessageUtils.showMessage(getActivity(),
                            getActivity().getString(R.string.no_internet_connection),
                            R.color.h2h_green_bg_dark, 0);
                }

            }
        });

        titleText =
                (TextView) rootView.findViewById(R.id.title);


        challengeFriendButton =
                (Button) rootView.findViewById(R.id.challengeFriendButton);
        challengeFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ApplicationData.soundReady) {
                    // Disabled before launching so a second tap cannot open the screen twice.
                    // onResume enables it again.
                    challengeFriendButton.setEnabled(false);
                    Intent intent = new Intent(getActivity(),
                            MPFriendsListActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(
                            R.anim.activity_slide_in_from_right,
                            R.anim.activity_slide_out_to_left);
                } else {
                    MessageUtils.showMessage(getActivity(),
                            getActivity().getString(R.string.no_internet_connection),
                            R.color.h2h_green_bg_dark, 0);
                }

            }
        });

        mainImage =
                (ImageView) rootView.findViewById(R.id.mainImage);

        loader =
                (ProgressBar) rootView.findViewById(R.id.loader);

        collectionViewLayout =
                (RelativeLayout) rootView.findViewById(R.id.collectionViewLayout);

        noGamesGroup =
                (Group) rootView.findViewById(R.id.noGamesGroup);

        bottomProgressGroup =
                (Group) rootView.findViewById(R.id.bottomProgressGroup);

        challengeRandomButton = (Button) rootView
                .findViewById(R.id.challengeRandomButton);
        challengeRandomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ApplicationData.soundReady) {
                    // buttonsMoved makes onResume restore both button positions and the title's
                    // opacity when the user returns.
                    challengeRandomButton.setEnabled(false);
                    buttonsMoved = true;
                    Intent intent = new Intent(getActivity(),
                            MPGamePlayActivity.class);
                    intent.putExtra("isNewRandomGame", true);
                    intent.putExtra("gameType", 2);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.bottom_up, R.anim.stay);

                } else {
                    MessageUtils.showMessage(getActivity(),
                            getActivity().getString(R.string.no_internet_connection),
                            R.color.h2h_green_bg_dark, 0);
                }

            }
        });

        ViewTreeObserver vto = rootView.getViewTreeObserver();
        // Runs once after the first layout, since it removes itself first, to record where the
        // challenge buttons sit for onResume to restore.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                removeLayoutListener(rootView, this);

                savedRandomX = challengeRandomButton.getX();
                savedRandomY = challengeRandomButton.getY();
                savedFriendX = challengeFriendButton.getX();
                savedFriendY = challengeFriendButton.getY();
            }
        });

        swipeRefresh =
                (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.bg_blue,
                R.color.bg_pink,
                R.color.bg_green,
                R.color.bg_purple);

        // Utils.isNetworkAvailable picks the first state. Online hides the empty and no-internet
        // groups and fetches, while offline shows the no-internet group with the loader hidden.
        if (Utils.isNetworkAvailable(getActivity())) {
            noGamesGroup.setVisibility(View.INVISIBLE);
            groupNoInternet.setVisibility(View.INVISIBLE);
            topWhiteCover.setVisibility(View.INVISIBLE);
            checkInternetProgressBar.setVisibility(View.INVISIBLE);
            fetchGames();
        } else {
            loader.setVisibility(View.INVISIBLE);
            noGamesGroup.setVisibility(View.INVISIBLE);
            groupNoInternet.setVisibility(View.VISIBLE);
            challengeFriendButton.setVisibility(View.INVISIBLE);
            challengeRandomButton.setVisibility(View.INVISIBLE);
            collectionViewLayout.setVisibility(View.INVISIBLE);
            bottomProgressGroup.setVisibility(View.INVISIBLE);
            topWhiteCover.setVisibility(View.INVISIBLE);
        }

        levelProgressBar = (RoundCornerProgressBar) rootView.findViewById(R.id.progress_bar);
        levelNumberTextView = (TextView) rootView.findViewById(R.id.levelNumberTextView);
        progressLabel = (TextView) rootView.findViewById(R.id.progressLabel);
        // The level views are bound just before this call because updateLevelProgress writes to
        // them at once and animates them 800 ms later.
        updateLevelProgress();

        // h is created after the first fetchGames call, which does not use it. refreshTask does
        // need it, and that runs only from onResume, after this method.
        h = new Handler();

        // The avatar is assigned only when none is stored and the shared flag allows it. The flag
        // is cleared first, so later creations of this view do not assign again.
        if (prefs.getString("user_photo").isEmpty() && ApplicationData.shouldAssignAvatar) {
            ApplicationData.shouldAssignAvatar = false;
            assignUserPhoto();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters exactly the six receivers registered in onResume. The two lists must stay
        // paired, since unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        getActivity().unregisterReceiver(newGameReceiver);
        getActivity().unregisterReceiver(newFriendReceiver);
        getActivity().unregisterReceiver(gameUpdateReceiver);
        getActivity().unregisterReceiver(gameEndedReceiver);
        getActivity().unregisterReceiver(newRoundReceiver);
        getActivity().unregisterReceiver(refreshListReceiver);

        // Cleared so ApplicationData.currentScreen no longer names this screen while it is paused.
        ApplicationData.currentScreen = "";

        if (messagePopup != null) {
            removeMessagePopup();
        }

        try {
            if (h != null && refreshTask != null) {
                // Stops polling so no fetch is posted while the screen is not shown. onResume
                // starts it again if notifications are still disabled.
                stopRefreshLoop();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        stopRefreshLoop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks this screen as current for code that reads ApplicationData.currentScreen.
        ApplicationData.currentScreen = "MultiplayerMainFragment";

        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", "Multiplayer Main Fragment");
            analytics.logEvent("screen_view", bundle);
        }

        // Undoes the state left by the random-challenge launch, using the coordinates saved after
        // the first layout.
        if (buttonsMoved) {
            titleText.setAlpha(1.0f);
            challengeRandomButton.setX(savedRandomX);
            challengeRandomButton.setY(savedRandomY);
            challengeFriendButton.setX(savedFriendX);
            challengeFriendButton.setY(savedFriendY);
            buttonsMoved = false;
        }

        // Both buttons are enabled again here because their click handlers disable them before
        // launching a screen.
        challengeRandomButton.setEnabled(true);
        challengeFriendButton.setEnabled(true);



        // Registered with RECEIVER_NOT_EXPORTED, so only broadcasts sent from within this app
        // reach these receivers.
        getActivity().registerReceiver(
                newGameReceiver,
                new IntentFilter("new_game"),
                Context.RECEIVER_NOT_EXPORTED);

        getActivity().registerReceiver(
                gameUpdateReceiver,
                new IntentFilter("game_update_completed"),
                Context.RECEIVER_NOT_EXPORTED);

        getActivity().registerReceiver(
                newFriendReceiver,
                new IntentFilter("newFriend"),
                Context.RECEIVER_NOT_EXPORTED);

        getActivity().registerReceiver(
                gameEndedReceiver,
                new IntentFilter("game_ended"),
                Context.RECEIVER_NOT_EXPORTED);

        getActivity().registerReceiver(
                newRoundReceiver,
                new IntentFilter("new_round"),
                Context.RECEIVER_NOT_EXPORTED);

        getActivity().registerReceiver(
                refreshListReceiver,
                new IntentFilter("refresh_local_list"),
                Context.RECEIVER_NOT_EXPORTED);

        //update level progress when the stored score has changed
        if (userScore == null || userScore.intValue() != prefs.getInt("user_score")) {
            // userScore is null until the first progress read, so a resume before then always
            // redraws progress.
            userLevel = prefs.getInt("user_level");
            updateLevelProgress();
        }

        //load data on resume unless a skip was requested
        if (!skipResume) {

            // With notifications enabled, list loading depends on the time since the last
            // successful fetch. With them disabled, the 10 s polling loop starts instead and runs
            // until onPause.
            if (androidx.core.app.NotificationManagerCompat.from(getActivity()).areNotificationsEnabled()) {
                if (ApplicationData.lastGamesFetch > 0) {

                    Calendar c = Calendar.getInstance();
                    long unixTime = c.getTimeInMillis();

                    long difference = unixTime - ApplicationData.lastGamesFetch;

                    // Integer division truncates: 5 min 59 s gives 5 minutes and, with
                    // friendsLoaded false, only rebuilds locally, while 6 min gives 6 and
                    // refetches. friendsLoaded true also refetches.
                    long differenceInSeconds = difference / 1000;
                    long differenceInMinutes = differenceInSeconds / 60;

                    if (differenceInMinutes <= 5 && !ApplicationData.friendsLoaded) {
                        refreshGameList();
                    } else {

                        //more than 5 min since the last fetch - update the list and check new games
                        refreshGameList();
                        swipeRefresh.setRefreshing(true);
                        fetchGames();
                    }
                } else if (loadOnResume) {
                    // Retries, once, a fetch that earlier found no token. This path is reached
                    // only while no fetch has yet succeeded.
                    loadOnResume = false;
                    fetchGames();
                }
            } else {
                startRefreshLoop();
            }
        } else {
            // The skip applies to a single resume only.
            skipResume = false;
        }

        try {
            ApplicationData.currentScreen = "MultiplayerMainFragment";

            // Runs on every resume, including skipped ones, and starts UpdateMPLSService only when
            // its own 20-second check allows it.
            startLastSeenUpdate();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Removing the listener from inside onGlobalLayout limits that callback to a single run.
     */
    private void removeLayoutListener(View rootView, ViewTreeObserver.OnGlobalLayoutListener rootViewLayoutListener) {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(rootViewLayoutListener);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh. The spinner is stopped by showGameList, or by fetchGames's deferral,
        // no-token and unsuccessful-response paths.
        fetchGames();
    }

    /**
     * Has no methods. onAttach only checks that the host activity implements it.
     */
    public interface FragmentInteractionListener {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
