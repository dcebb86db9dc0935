/*
 * Holds the process-wide state of a quiz app in static fields and keeps the multiplayer game list
 * in memory, writing it back to preferences as Gson JSON after most changes. Game-list methods
 * lock on gameLock, change the shared list in place and then call saveGameList; mergeGames
 * reconciles a list fetched from the server with local entries using each game's serverStatus,
 * temporary negative id, createGUID, action and update date. Friends, score, wins and request ids
 * are read, changed and written straight to preferences under their own locks. onCreate has to run
 * before anything that uses appContext, soundPool or lastAdTime, and it also installs the default
 * font, the notification channel and the foreground tracking.
 */
package qualatix.com.quiz360.bll;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import android.app.Application;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.game.InterstitialAdManager;
import app.game.PreferenceHelper;

import io.github.inflationx.viewpump.ViewPump;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.model.ChallengeData;
import qualatix.com.quiz360.model.FailedRequest;
import qualatix.com.quiz360.model.Friend;
import qualatix.com.quiz360.model.GameData;
import qualatix.com.quiz360.model.GameRoundData;
import qualatix.com.quiz360.model.MPUserAnswerData;
import qualatix.com.quiz360.model.NewGameIds;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.model.QuestionMetadata;
import qualatix.com.quiz360.model.QuestionReviewItem;
import qualatix.com.quiz360.model.QuestionStats;
import qualatix.com.quiz360.model.UserStatus;
import qualatix.com.quiz360.services.DeleteGameService;
import qualatix.com.quiz360.utils.Utils;

/**
 * Registers itself with the process lifecycle in onCreate, so the two annotated callbacks below
 * keep isForeground current for the whole app rather than for one screen.
 */
public class ApplicationData extends Application implements LifecycleObserver {
    public static String visibleActivity;
    public static boolean challengesLoaded;
    public static List<ChallengeData> challengeQueue;
    public static List<QuestionReviewItem> reviewItems;
    public static boolean adsEnabled;
    public static boolean isForeground;
    public static boolean soundReady = true;
    public static ArrayList<QuestionData> activeQuestions;
    public static boolean isOnline;
    public static boolean isPaused;
    public static long lastPollTime;
    private int listItemPosition = 1;
    public static List<QuestionData> skippedQuestions;
    public static UserStatus userStatus;
    public static boolean gameSyncing;
    public static boolean friendsLoaded;
    public static boolean notifyEnabled;
    public static long lastSyncTime;
    public static ArrayList<QuestionStats> questionStats;
    public static String username = "";
    public static String password = "";
    public static String email = "";
    public static String userId = "";
    public static String authToken = "";
    public static String deviceId = "";
    public static String appVersion = "";
    public static String locale = "";
    public static long lastUpdateTime;
    public static boolean isRefreshing;
    public static GameData lastGame;
    public static List<ChallengeData> challengeList;
    public static List<QuestionData> answeredQuestions;
    public static List<QuestionData> pendingQuestions;
    public static List<QuestionData> questionPool;
    public static List<QuestionData> questionList;
    public static ArrayList<MPUserAnswerData> mpAnswerBuffer;
    public static List<MPUserAnswerData> mpAnswers;
    public static List<QuestionMetadata> metadataList;
    public static ArrayList<QuestionData> questionBuffer;
    public static boolean dataLoaded;
    public static boolean isMultiplayer;
    public static StringBuffer logBuffer = new StringBuffer();
    public static StringBuffer debugBuffer = new StringBuffer();
    // Name of the visible multiplayer screen; the push handlers compare it with simple class names.
    public static String currentScreen = "";
    public static String baseUrl;
    public static String sessionKey = "";
    // Keys read from native code by QuestionsManager; empty until first needed.
    public static String questionSecret = "";
    public static String answer1Secret = "";
    public static String answer2Secret = "";
    public static String answer3Secret = "";
    public static String answer4Secret = "";
    public static boolean shouldAssignAvatar = true;
    public static boolean dailyChallengesUpdated;
    public static boolean loadingRandomQuestions;
    public static boolean loadingCategoryQuestions;
    public static boolean loadingLevelQuestions;
    public static long latestGameUpdate;
    public static long lastGameUpdate;
    public static long lastGamesFetch;
    public static List<ChallengeData> freshChallenges;
    public static ArrayList<QuestionData> reviewQuestions;
    public static ArrayList<QuestionData> levelQuestions;
    public static ArrayList<QuestionData> orderedCategoryQuestions;
    public static List<QuestionData> usedQuestions;
    // Comma-separated ids of the questions voted up and down on the review screen.
    public static StringBuffer upVotes = new StringBuffer();
    public static StringBuffer downVotes = new StringBuffer();
    /**
     * Guards gameList and its saved JSON copy; friendLock guards the mp_friends entry and
     * scoreLock the user_score and mp_wins counters, so each read-modify-write on those entries
     * runs alone.
     */
    static Object gameLock = new Object();
    static Object friendLock = new Object();
    static Object scoreLock = new Object();
    /**
     * Time of the last interstitial; onCreate sets it to the launch time, so showAdIfDue cannot
     * show an ad during the first 80 seconds.
     */
    static Date lastAdTime;
    /**
     * Created in onCreate with room for 9 simultaneous streams; playSound plays through it.
     */
    private static SoundPool soundPool;
    private static boolean soundsEnabled;
    /**
     * Null until initGameList, mergeGames or addGameAndSelect creates it, and null again after
     * clearGames.
     */
    private static ArrayList<GameData> gameList;
    /**
     * Application context saved in onCreate; the static preference and service helpers below use
     * it.
     */
    private static Context appContext;
    PreferenceHelper preferences;
    /**
     * Maps the keys 1 to 9 to the sample ids that SoundPool.load returned for each raw sound.
     */
    private HashMap<Integer, Integer> soundIds;

    public static void clearGames() {
        // Dropping the list and then saving stores an empty string, because saveGameList writes ""
        // when getGames is null.
        synchronized (gameLock) {
            gameList = null;
            saveGameList();
        }
    }

    public static void initGameList() {
        synchronized (gameLock) {
            // Creates the list only when missing, so a second call keeps the games already held.
            if (gameList == null) {
                gameList = new ArrayList<>();
            }
        }
    }

    /**
     * The id is handed straight to SoundPool.play, so it must be a sample id returned by load;
     * both volumes are 1, the loop count 0 plays it once and the rate 1 plays it at normal speed.
     */
    public static void playSound(final int mSound, final Context context) {
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Plays only when sounds are on and the ringer is in normal mode, so silent and
            // vibrate modes keep the app quiet.
            if (soundsEnabled && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                soundPool.play(mSound, 1, 1, 1, 0, 1);
            }

        }

    }

    /**
     * Shows an interstitial when ads are allowed (display_ads, default true) and more than 80000
     * ms have passed since the last one; for example a call 60 s after the last ad does nothing,
     * while one at 90 s shows an ad and restarts the wait.
     */
    public static void showAdIfDue(Context context) {
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        boolean displayAds = preferenceHelper.getBoolean("display_ads",true);

        if (displayAds && System.currentTimeMillis() - ApplicationData.lastAdTime.getTime() > 80000) {
            // The timer is reset before show is called, so an ad that throws still starts a new
            // 80-second wait; the exception goes to Crashlytics and is not rethrown.
            lastAdTime = new Date();
            try {
                InterstitialAdManager.show();
            } catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Puts the stored games back in list order before they are regrouped.
     */
    public static void resetGameList() {
        // Sorting happens in place on the shared list and is not saved here.
        sortGames();
    }

    public static void sortGames() {
        synchronized (gameLock) {

            // A null or empty list is left alone; the new order reaches preferences only at the
            // next saveGameList.
            if (getGames() != null && getGames().size() > 0) {
                Collections.sort(getGames(), GameData.COMPARE_FOR_LIST);
            }

        }

    }

    public static void markGamesPending() {
        synchronized (gameLock) {
            // Every game is set to status 1; in mergeGames a local-only game with status 1 or
            // lower is not carried into the merged list.
            for (int i = 0; i < getGames().size(); i++) {
                getGames().get(i).setServerStatus(1);
            }
            saveGameList();
        }
    }

    public static void updateServerStatuses(List<Integer> gameIds) {
        synchronized (gameLock) {
            // Games whose id appears in gameIds get status 3 and all others status 1; with ids [5,
            // 9] and games 5 and 7, game 5 becomes 3 and game 7 becomes 1.
            for (int i = 0; i < getGames().size(); i++) {
                boolean isFound = false;
                for (int j = 0; j < gameIds.size(); j++) {
                    if (getGames().get(i).getGameId() == gameIds.get(j)) {
                        isFound = true;
                    }
                }

                if (isFound)
                    getGames().get(i).setServerStatus(3);
                else
                    getGames().get(i).setServerStatus(1);
            }
            saveGameList();
        }
    }

    /**
     * Turns every status 4 into 0; mergeGames calls it after adopting the server list outright, so
     * a status 4 there is not kept.
     */
    public static void resetStatusFour() {
        synchronized (gameLock) {
            for (int i = 0; i < getGames().size(); i++) {
                if (getGames().get(i).serverStatus == 4) {
                    getGames().get(i).setServerStatus(0);
                }
            }
            saveGameList();
        }
    }

    public static boolean addFriend(Friend friend) {
        synchronized (friendLock) {
            PreferenceHelper preferenceHelper = new PreferenceHelper(appContext);
            // An empty string means no friend list was saved yet, and the else branch starts a new
            // one holding just this friend.
            String gson = preferenceHelper.getString("mp_friends");
            Gson jsonConverter = new Gson();
            if (!gson.isEmpty()) {
                List<Friend> friends = jsonConverter.fromJson(gson, new TypeToken<List<Friend>>() {
                }.getType());
                boolean isFound = false;
                // Duplicates are decided by id alone; the method returns false and leaves the
                // stored list as it was when the id is already present.
                for (int i = 0; i < friends.size(); i++) {
                    if (friends.get(i).getId() == friend.getId()) {
                        isFound = true;
                    }
                }
                if (!isFound) {
                    friends.add(friend);
                    preferenceHelper.putString("mp_friends", jsonConverter.toJson(friends));
                    return true;
                } else {
                    return false;
                }
            } else {
                ArrayList<Friend> friends = new ArrayList<>();
                friends.add(friend);
                preferenceHelper.putString("mp_friends", jsonConverter.toJson(friends));
                return true;

            }


        }
    }

    /**
     * Needs gameList to exist already, and appends without any duplicate check; addGameIfAbsent
     * and addGameAndSelect handle those cases.
     */
    public static void addGame(GameData game) {

        synchronized (gameLock) {
            gameList.add(game);
            saveGameList();
        }
    }

    public static void addScore(int score) {
        // Reading and writing the total under one lock keeps two concurrent calls from both adding
        // to the same old value; a negative score lowers the total.
        synchronized (scoreLock) {

            PreferenceHelper preferenceHelper = new PreferenceHelper(appContext);
            int storedScore = preferenceHelper.getInt("user_score");
            preferenceHelper.putInt("user_score", storedScore + score);
        }
    }

    public static void incrementMpWins() {
        synchronized (scoreLock) {

            PreferenceHelper preferenceHelper = new PreferenceHelper(appContext);
            int wins = preferenceHelper.getInt("mp_wins");
            preferenceHelper.putInt("mp_wins", wins + 1);

        }
    }

    public static void recordWin() {
        incrementMpWins();
    }

    /**
     * Coins go into the same user_score counter as points.
     */
    public static void addCoins(int coins) {
        addScore(coins);
    }

    /**
     * Returns true only when no game with the same id was held and the game was added; a null list
     * is created first.
     */
    public static boolean addGameIfAbsent(GameData game) {
        synchronized (gameLock) {
            boolean exists = false;
            if (getGames() != null) {
                for (int i = 0; i < gameList.size(); i++) {
                    if (gameList.get(i).getGameId() == game.getGameId()) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) addGame(game);
            } else {
                initGameList();
                addGame(game);
            }
            if (!exists) {
                saveGameList();
                return true;
            }
            return false;
        }
    }

    public static GameData getGameById(int gameId) {
        return findGameById(gameId);
    }

    /**
     * Linear scan that returns the stored object itself, so changes to it reach preferences only
     * after a saveGameList; a null list throws inside the try and gives null after being sent to
     * Crashlytics.
     */
    public static GameData findGameById(int gameId) {
        synchronized (gameLock) {
            try {
                for (int i = 0; i < getGames().size(); i++) {
                    if (getGames().get(i).getGameId() == gameId) {
                        return getGames().get(i);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
            return null;
        }
    }

    /**
     * A position out of range or a null list is sent to Crashlytics and yields null instead of an
     * exception.
     */
    public static GameData getGameAt(int position) {
        synchronized (gameLock) {
            try {
                return getGames().get(position);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        }

    }

    /**
     * Returns the shared list itself, not a copy; code that changes it should hold gameLock and
     * call saveGameList afterwards.
     */
    public static ArrayList<GameData> getGames() {
        synchronized (gameLock) {
            return gameList;
        }
    }

    /**
     * Hands out the stored value and stores the next one: with 7 stored, the call returns 7 and
     * leaves 8 behind; it locks on the class object, separate from the other three locks.
     */
    public static int nextRequestId(Context context) {
        synchronized (ApplicationData.class) {
            PreferenceHelper preferenceHelper = new PreferenceHelper(context);
            int requestId = preferenceHelper.getInt("mp_request_id");
            preferenceHelper.putInt("mp_request_id", requestId + 1);
            return requestId;
        }
    }

    public static void markFailedRemoved(ArrayList<FailedRequest> failedRequests) {
        synchronized (gameLock) {
            for (int i = 0; i < failedRequests.size(); i++) {
                for (int j = 0; j < getGames().size(); j++) {
                    // Each failed request marks at most the first game whose createGUID equals its
                    // update token; mergeGames then skips that game when it has a negative id.
                    if (failedRequests.get(i).getUpdateToken().equals(getGames().get(j).getCreateGUID())) {
                        getGames().get(j).setAction("remove");
                        break;
                    }
                }
            }
            saveGameList();
        }
    }

    public static void saveGameList() {
        synchronized (gameLock) {
            PreferenceHelper preferenceHelper = new PreferenceHelper(appContext);
            // The whole list is serialized on each call, and a null or empty list is stored as an
            // empty string; the write is asynchronous, so it may finish after this method returns.
            if (getGames() != null && getGames().size() > 0) {
                preferenceHelper.putStringAsync("mp_game_list", (new Gson()).toJson(getGames()));
            } else {
                preferenceHelper.putStringAsync("mp_game_list", "");
            }
        }
    }

    public static boolean setGames(ArrayList<GameData> games, boolean refresh, boolean forceDataReset) {
        return mergeGames(games, refresh, forceDataReset);
    }

    /**
     * Returns false when at least one local game replaced a server entry or was appended to the
     * server list, true otherwise; a null or empty server list leaves the local games untouched
     * unless forceDataReset is set, which clears them.
     */
    public static boolean mergeGames(ArrayList<GameData> serverGames, boolean refresh, boolean forceDataReset) {
        synchronized (gameLock) {
            boolean gameListAddIncomplete = false;
            if (serverGames != null && serverGames.size() > 0) {
                // With no local list, a refresh or a forced reset the server list is adopted as it
                // stands, and resetStatusFour then saves it.
                if (getGames() == null || refresh || forceDataReset) {
                    //take the server's list as it is
                    gameList = serverGames;
                    resetStatusFour();
                } else {
                    //local games exist, merge the local changes into the server's list
                    for (int i = 0; i < getGames().size(); i++) {
                        // A non-negative id means the server knows the game; negative ids are
                        // temporary ones that setGameIdForGuid or replaceTempGameId later swap for
                        // the server id.
                        if (getGames().get(i).getGameId() >= 0) {

                            // Under status 3 or 2 the local copy wins only if it is strictly newer
                            // and its action is null or not "remove"; local updateDate 2000 ms
                            // against server 1000 ms replaces the server entry, while an older or
                            // removed local copy keeps the server one.
                            if (getGames().get(i).serverStatus == 3 || getGames().get(i).serverStatus == 2) {
                                //keep the local version when it is newer than the server's one
                                boolean replaced = false;
                                for (int j = 0; j < serverGames.size(); j++) {
                                    if (getGames().get(i).getGameId() == serverGames.get(j).getGameId()) {
                                        if (getGames().get(i).getAction() != null && !getGames().get(i).getAction().equals("remove")
                                                && getGames().get(i).getUpdateDate().getTime() > serverGames.get(j).getUpdateDate().getTime()) {
                                            serverGames.set(j, getGames().get(i));
                                            replaced = true;
                                        } else if (getGames().get(i).getAction() == null && getGames().get(i).getUpdateDate().getTime() > serverGames.get(j).getUpdateDate().getTime()) {
                                            serverGames.set(j, getGames().get(i));
                                            replaced = true;
                                        }
                                        break;
                                    }
                                }
                                // When the local copy did not win, or the server list lacks that
                                // id, the local copy is simply left out of the merged list.
                                if (!replaced)
                                    continue;
                            } else {
                                // Under status 4 the local copy overwrites every server entry with
                                // the same id regardless of dates, yet this does not count as an
                                // incomplete merge.
                                if (getGames().get(i).serverStatus == 4) {
                                    //preserve the local version of the game in the server's list
                                    for (int j = 0; j < serverGames.size(); j++) {
                                        if (getGames().get(i).getGameId() == serverGames.get(j).getGameId()) {
                                            serverGames.set(j, getGames().get(i));
                                        }
                                    }
                                }
                                // Games with any other status keep the server's version.
                                continue;
                            }
                        } else {//game not yet created on the server, add the local version
                            // Local-only games are matched by createGUID and appended only if the
                            // server lacks them, they are not marked "remove" and their status is
                            // above 1; status 0 or 1 drops them.
                            boolean isFound = false;
                            for (int j = 0; j < serverGames.size(); j++) {
                                if (getGames().get(i).getCreateGUID()!=null&&getGames().get(i).getCreateGUID().equals(serverGames.get(j).getCreateGUID())) {
                                    isFound = true;
                                }
                            }
                            if (isFound
                                    || getGames().get(i).getAction() != null && getGames().get(i).getAction().equals("remove")
                                    || getGames().get(i).getServerStatus() <= 1)
                                continue;
                            serverGames.add(getGames().get(i));
                        }

                        // Reached only after a local game replaced a server entry or was appended.
                        gameListAddIncomplete = true;
                    }
                    // The caller's list object itself becomes gameList, with the local entries
                    // already written into it.
                    gameList = serverGames;
                    saveGameList();
                }
            } else if (forceDataReset) {
                clearGames();
            }
            return !gameListAddIncomplete;
        }
    }

    public static boolean updateGameRounds(GameData gameData, ArrayList<GameRoundData> serverGameRounds) {
        synchronized (gameLock) {
            boolean isSuccess = false;
            for (int i = 0; i < getGames().size(); i++) {
                GameData game = getGames().get(i);
                if (game != null && game.getGameId() == gameData.getGameId()) {
                    // The last local round takes the opponent's score from the server's round at
                    // the same index only while its score is still 0 or -1 and both lists have the
                    // same length; with 3 rounds each it copies server round index 2.
                    if ((game.getGameRoundDataList().get(game.getGameRoundDataList().size() - 1).getOpScore() == 0 ||
                            game.getGameRoundDataList().get(game.getGameRoundDataList().size() - 1).getOpScore() == -1) &&
                            game.getGameRoundDataList().size() == serverGameRounds.size()) {
                        //take the opponent's score of the last round from the server's rounds
                        game.getGameRoundDataList().get(game.getGameRoundDataList().size() - 1).setOpScore(serverGameRounds.get(game.getGameRoundDataList().size() - 1).getOpScore());
                        game.getGameRoundDataList().get(game.getGameRoundDataList().size() - 1).setActive(false);
                    }

                    // The game itself is then closed from the client's side whatever the round
                    // check gave: not the user's turn, inactive, and round wins, winner and update
                    // date copied from gameData.
                    game.setMyTurn(false);
                    game.setActive(false);
                    game.setUserRoundWins(gameData.getUserRoundWins());
                    game.setOpRoundWins(gameData.getOpRoundWins());
                    game.setWinner(gameData.isWinner());
                    game.setUpdateDate(gameData.getUpdateDate());
                    isSuccess = true;
                    saveGameList();
                    break;
                }
            }
            // False when no held game has gameData's id; the matched game must have at least one
            // round.
            return isSuccess;
        }
    }

    public static void setGameIdForGuid(int gameId, String guid) {
        synchronized (gameLock) {
            for (int i = 0; i < getGames().size(); i++) {
                // Only view type 0 entries whose GUID matches and whose id is still negative take
                // the server id, and only the first such one; entries already holding a real id
                // are skipped.
                if (getGames().get(i).getViewType() == 0
                        && getGames().get(i).getCreateGUID() != null
                        && getGames().get(i).getCreateGUID().equals(guid)) {
                    if (getGames().get(i).getGameId() < 0) {
                        getGames().get(i).setGameId(gameId);
                        saveGameList();
                        break;
                    }
                }
            }
        }
    }

    public static void setServerStatusFor(int gameId, int status, String guid) {
        synchronized (gameLock) {
            for (int j = 0; j < getGames().size(); j++) {
                // A positive id is matched by id on every entry; zero or negative falls back to
                // the GUID among view type 0 entries, and the list is saved even when nothing
                // matched.
                if (gameId > 0) {
                    if (getGames().get(j).getGameId() == gameId)
                        getGames().get(j).setServerStatus(status);
                } else {
                    if (getGames().get(j).getViewType() == 0) {
                        if (getGames().get(j).getCreateGUID() != null && getGames().get(j).getCreateGUID().equals(guid)) {
                            getGames().get(j).setServerStatus(status);
                        }
                    }
                }
            }
            saveGameList();
        }
    }

    public static void addGameAndSelect(GameData game) {
        synchronized (gameLock) {
            if (gameList == null) initGameList();
            gameList.add(game);
            // The new game also becomes lastGame; no duplicate check is made.
            lastGame = game;
            ApplicationData.saveGameList();
        }
    }

    public static boolean replaceTempGameId(NewGameIds newGameIds) {
        synchronized (gameLock) {
            if (getGames() != null) {

                for (GameData game : getGames()) {
                    // Only the first game carrying the temporary id is changed, and true reports
                    // that a swap was saved.
                    if (game.getGameId() == (newGameIds.getTempId())) {
                        game.setGameId(newGameIds.getGameId());
                        ApplicationData.saveGameList();
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static boolean applyRoundUpdate(GameData serverGameData, GameRoundData gameRoundData) {
        synchronized (gameLock) {
            if (getGames() != null) {
                for (int j = 0; j < getGames().size(); j++) {
                    GameData games = getGames().get(j);
                    if (games != null && games.getGameId() == serverGameData.getGameId()) {

                        // A round update is applied only when the server's date is strictly after
                        // the local one, so a repeated or older update returns false and changes
                        // nothing.
                        if (serverGameData.getUpdateDate().after(games.getUpdateDate())) {
                            games.setMyTurn(true);
                            games.setUpdateDate(serverGameData.getUpdateDate());

                            if (games.getGameRoundDataList() != null) {
                                games.setRoundNumber(gameRoundData.getRoundNumber());
                                games.getGameRoundDataList().add(gameRoundData);
                                // Round numbers count from 1, so the new round n sits at index n-1
                                // and the previous round at n-2; for round 3 the entry at index 1
                                // is closed and takes its opponent score from getPrevRoundData.
                                if (gameRoundData.getRoundNumber() >= 2 && games.getGameRoundDataList().get(gameRoundData.getRoundNumber() - 2) != null) {
                                    games.getGameRoundDataList().get(gameRoundData.getRoundNumber() - 2).setActive(false);
                                    games.getGameRoundDataList().get(gameRoundData.getRoundNumber() - 2).setOpScore(serverGameData.getPrevRoundData().getOpScore());
                                }
                                games.setOpRoundWins(serverGameData.getOpRoundWins());
                                games.setUserRoundWins(serverGameData.getUserRoundWins());
                            } else {
                                // A game with no round list gets a new list holding only this
                                // round, and its round numbers and win counts are not updated on
                                // this path.
                                games.setGameRoundDataList(new ArrayList<>());
                                games.getGameRoundDataList().add(gameRoundData);
                            }

                            ApplicationData.saveGameList();
                            return true;
                        }
                    }
                }

            }
            return false;
        }
    }

    public static void removeGame(int gameId) {
        synchronized (gameLock) {
            boolean success = false;
            // Only the first game with the id is removed; if none matches, nothing else happens.
            for (Iterator<GameData> it = getGames().iterator(); it.hasNext(); ) {
                if (it.next().getGameId() == gameId) {
                    it.remove();
                    success = true;
                    break;
                }
            }
            if (success) {
                boolean hasGames = false;
                for (int i = 0; i < getGames().size(); i++) {
                    if (getGames().get(i).getViewType() == 0) {
                        hasGames = true;
                        break;
                    }
                }
                // When no view type 0 entry is left, the list is emptied completely, so entries of
                // other view types go too.
                if (!hasGames) {
                    ApplicationData.gameList.clear();

                }
                ApplicationData.gameList.trimToSize();
                Intent intent = new Intent(appContext, DeleteGameService.class);
                intent.putExtra("gameID", gameId);
                // The delete service is started only while visibleActivity is set; a failure of
                // startService is recorded and ignored, and the refresh broadcast is sent either
                // way.
                if (ApplicationData.visibleActivity != null && !ApplicationData.visibleActivity.isEmpty()) {
                    try {
                        appContext.startService(intent);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                appContext.sendBroadcast(new Intent("refresh_local_list"));
            }
        }

    }

    /**
     * Channels exist only from Android 8.0 (API 26), so older versions return early; creating a
     * channel whose id "default" already exists only updates its name and description.
     */
    public void createNotificationChannel(Context context) {
        // Check if device's Android version is Oreo or higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence newsChannelName = "Multiplayer Match Updates";
        String newsChannelDescription = "Notifications of new match invites and updates";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel newsChannel = new NotificationChannel("default", newsChannelName, importance);
        newsChannel.setDescription(newsChannelDescription);
        notificationManager.createNotificationChannel(newsChannel);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers the lifecycle callbacks below, which fire for the whole process rather than
        // for single activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // ViewPump is set up here so the Calligraphy default font applies to every view inflated
        // after start-up.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Semibold.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // appContext is set before anything that reads preferences through the static helpers.
        appContext = getApplicationContext();
        Utils.migratePreferences(this);


        preferences = new PreferenceHelper(this);
        // Sounds stay off unless the "sounds" preference was saved as true.
        ApplicationData.soundsEnabled = preferences.getBoolean("sounds", false);
        ApplicationData.soundPool = new SoundPool(9, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap<>();
        // Samples load asynchronously; each key from 1 to 9 maps to one raw resource's sample id.
        soundIds.put(1, soundPool.load(this, R.raw.correct, 1));
        soundIds.put(2, soundPool.load(this, R.raw.wrong, 1));
        soundIds.put(3, soundPool.load(this, R.raw.tick, 1));
        soundIds.put(4, soundPool.load(this, R.raw.level_failed, 1));
        soundIds.put(5, soundPool.load(this, R.raw.button_click, 1));
        soundIds.put(6, soundPool.load(this, R.raw.achievement, 1));
        soundIds.put(7, soundPool.load(this, R.raw.level_completed, 1));
        soundIds.put(8, soundPool.load(this, R.raw.quiz_correct, 1));
        soundIds.put(9, soundPool.load(this, R.raw.error, 1));

        // Starts the ad wait at launch so showAdIfDue never reads a null date.
        ApplicationData.lastAdTime = new Date();

        createNotificationChannel(this);
    }

    /**
     * Changes only the in-memory flag read by playSound; the "sounds" preference is read only in
     * onCreate.
     */
    public static void setSoundsEnabled(boolean soundsEnabled) {
        ApplicationData.soundsEnabled = soundsEnabled;
    }

    /**
     * ON_STOP from the process lifecycle arrives after the last activity stops, marking the app as
     * in the background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        //App in background
        isForeground = false;
    }

    /**
     * ON_START arrives when the first activity becomes visible again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        // App in foreground
        isForeground = true;
    }

}
