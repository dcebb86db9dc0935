/*
 * Applies push-message payloads, given as string maps, to the shared state in ApplicationData and
 * informs the user. The game-ended, friend-added, new-game and new-round handlers parse their
 * fields and merge the result into the stored games or friends. Only when that merge reports a
 * change do they send a broadcast limited to the app's own package, plus a system notification
 * through showNotification unless a multiplayer screen recorded in ApplicationData is showing.
 * New-game and new-round payloads first fetch their questions from the server asynchronously, and
 * the merge waits for a successful reply with a body. Push tokens are kept in preferences, and
 * UpdatePushTokenService is started once an app token exists.
 */
package app.game;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import qualatix.com.quiz360.model.Friend;
import qualatix.com.quiz360.model.GameData;
import qualatix.com.quiz360.model.GameRoundData;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.services.UpdatePushTokenService;
import qualatix.com.quiz360.utils.Utils;

public class PushNotificationHandler {
    /**
     * Read by showNotification and updatePushToken. The two fetching handlers build their own
     * PreferenceHelper instead.
     */
    PreferenceHelper prefs;
    /**
     * Used to build intents and notifications, send package-scoped broadcasts and start the token
     * service.
     */
    Context context;

    public PushNotificationHandler(Context c) {
        prefs = new PreferenceHelper(c);
        this.context = c;
    }

    /**
     * Shows one system notification for a payload unless the mp_notifications preference, true by
     * default, is off. The payload must hold pushType, and a challengeReview payload must also
     * hold an id that parses as an integer, because both are read without checks.
     */
    public void showNotification(Map<String, String> data) {
        boolean canSendPush = false;
        if (prefs != null) {
            canSendPush = prefs.getBoolean("mp_notifications", true);
        } else {
            canSendPush = true;
        }

        if (canSendPush) {
            Intent intent = new Intent(context, MainSlidingTabs.class);
            // Clearing the task makes a tap open a fresh main screen rather than return to
            // whatever was on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // A challengeReview payload opens tab 0 and passes the title, body and id as extras.
            // Any other type opens tab 1.
            if (data.get("pushType").equals("challengeReview")) {
                intent.putExtra("tabSelect", 0);
                intent.putExtra("title", String.valueOf(data.get("title")));
                intent.putExtra("body", String.valueOf(data.get("body")));
                intent.putExtra("id", Integer.valueOf(data.get("id")));
            } else {
                intent.putExtra("tabSelect", 1);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, whose extras are
            // replaced by the latest payload. FLAG_IMMUTABLE is needed because Android 12 and
            // later require a mutability flag.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Posts on the channel with id default, and the notification is dismissed when tapped.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default").setSmallIcon(R.drawable.ic_notification_2).setContentTitle(String.valueOf(data.get("title"))).setContentText(String.valueOf(data.get("body"))).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo)).setAutoCancel(true)
                            .setContentIntent(pendingIntent).setPriority(0);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            // Skipped when the user has blocked notifications for the app at the system level.
            if (notificationManager.areNotificationsEnabled()) {
                // The fixed id 1 makes a new notification replace the one already shown instead of
                // stacking.
                notificationManager.notify(1, notificationBuilder.build());
            }
        }
    }

    /**
     * Records a finished game by building a partial GameData from the payload and parsing the
     * round list from JSON. Both are merged through ApplicationData.updateGameRounds, and the
     * broadcast and notification follow only when that call returns true.
     */
    public void handleGameEnded(Map<String, String> data) {
        GameData game = new GameData();

        String roundDataString = String.valueOf(data.get("gameRoundDataList"));

        Type lstType = new TypeToken<List<GameRoundData>>() {
        }.getType();
        // The TypeToken keeps the generic List<GameRoundData> type that erasure would otherwise
        // lose, so Gson builds GameRoundData objects.
        ArrayList<GameRoundData> rounds = (ArrayList<GameRoundData>) new Gson().fromJson(roundDataString, lstType);
        // The payload key is spelled gamdID, the same as in the other game handlers.
        game.setGameId(Integer.parseInt(data.get("gamdID")));
        game.setOpRoundWins(Integer.valueOf(data.get("opRoundWins")));
        game.setUserRoundWins(Integer.valueOf(data.get("userRoundWins")));
        game.setWinner(Boolean.parseBoolean(data.get("didUserWin")));
        game.setShouldHighlight(true);
        // The highlight lasts 90000 ms, which is 90 seconds from now.
        game.setHighlighTime(Calendar.getInstance().getTimeInMillis() + 90000);

        // The win and 300 points are counted from the payload totals before updateGameRounds runs,
        // and whatever it returns.
        if (game.getUserRoundWins() > game.getOpRoundWins()) {
            ApplicationData.incrementMpWins();
            ApplicationData.addScore(300);
        }

        String dateString = String.valueOf(data.get("updateDate"));
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date date = null;
        try {
            date = format.parse(dateString);
            game.setUpdateDate(date);
        } catch (ParseException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (ApplicationData.updateGameRounds(game, rounds)) {
            try {
                Intent intent = new Intent("game_ended");
                intent.putExtra("gameId", game.getGameId());
                intent.putExtra("message", String.valueOf(data.get("title")));
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);

                // No notification is shown while the multiplayer main screen, friends list or
                // round-end screen is the recorded current screen or visible activity.
                if (!ApplicationData.currentScreen.equals("MultiplayerMainFragment") && !ApplicationData.visibleActivity.equals("MPFriendsListActivity") && !ApplicationData.visibleActivity.equals("MPRoundEndActivity")) {
                    showNotification(data);
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Adds the sender parsed from the friend JSON and shows a notification. Any failure while
     * parsing or showing is reported to Crashlytics.
     */
    public void handleFriendRequest(Map<String, String> data) {
        try {
            Gson converter = new Gson();
            Friend friend = converter.fromJson(data.get("friend"), Friend.class);

            if (friend != null) {
                if (ApplicationData.addFriend(friend)) {
                    showNotification(data);
                }
            }

            // Runs for every request, whether or not the friend parsed or was new. Because of the
            // fixed notification id, this call replaces any notification shown just above.
            showNotification(data);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Adds the new friend. If addFriend returns false or the friend JSON parses to null, there is
     * no broadcast and no notification.
     */
    public void handleFriendAdded(Map<String, String> data) {
        try {
            Gson converter = new Gson();
            Friend friend = converter.fromJson(data.get("friend"), Friend.class);

            if (friend != null) {
                if (ApplicationData.addFriend(friend)) {

                    boolean showPush = true;
                    // On the multiplayer main screen, the friend's details go out as a newFriend
                    // broadcast instead of a notification. On the friends list, they go out as
                    // refreshFriendsList.
                    if (ApplicationData.currentScreen.equals("MultiplayerMainFragment")) {
                        showPush = false;

                        Intent intent = new Intent("newFriend");
                        intent.putExtra("friend_name", friend.getDisplayName());
                        intent.putExtra("opId", friend.getId());
                        intent.putExtra("imageUrl", friend.getImageUrl());
                        intent.putExtra("country", friend.getCountry());
                        intent.setPackage(context.getPackageName());
                        context.sendBroadcast(intent);
                    } else if (ApplicationData.visibleActivity.equals("MPFriendsListActivity")) {
                        showPush = false;

                        Intent intent = new Intent("refreshFriendsList");
                        intent.putExtra("friend_name", friend.getDisplayName());
                        intent.putExtra("opId", friend.getId());
                        intent.putExtra("imageUrl", friend.getImageUrl());
                        intent.putExtra("country", friend.getCountry());
                        intent.setPackage(context.getPackageName());
                        context.sendBroadcast(intent);
                    }

                    if (showPush) {
                        showNotification(data);
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Builds a new game at round 1 with the user to move and the opponent's round-1 result and
     * score preloaded. It then fetches that round's questions using the ids field. Only after a
     * successful reply with a body is the game added, broadcast and possibly notified. On a
     * failure or an error reply, nothing is stored.
     */
    public void handleNewGame(Map<String, String> data) {
        final GameData game = new GameData();
        game.setGameId(Integer.parseInt(data.get("gamdID")));

        game.setOpImageUrl(data.get("opImageUrl"));
        game.setOpCountryName(data.get("opCountry"));
        game.setOpDisplayName(data.get("opDisplayName"));
        game.setOpID(Integer.parseInt(data.get("opID")));
        game.setOpRoundWins(0);
        game.setUserRoundWins(0);
        // Round counters start at zero wins and round 1, matching the single round added below.
        game.setRoundNumber(1);

        game.setActive(true);
        game.setShouldHighlight(true);
        game.setHighlighTime(Calendar.getInstance().getTimeInMillis() + 90000);

        String dateString = String.valueOf(data.get("updateDate"));
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date date = null;
        // A date that fails to parse is skipped silently, leaving the update date unset.
        try {
            date = format.parse(dateString);
            game.setUpdateDate(date);
        } catch (ParseException e) {
        }

        final GameRoundData roundData = new GameRoundData();
        roundData.setOpRawResult(data.get("opRawQuestions"));
        roundData.setOpScore(Integer.parseInt(data.get("opRoundScore")));
        roundData.setRoundId(Integer.parseInt(data.get("roundID")));
        roundData.setRoundNumber(1);
        roundData.setResponse(true);
        roundData.setActive(true);

        game.setGameRoundDataList(new ArrayList<>());
        game.getGameRoundDataList().add(roundData);
        game.setMyTurn(true);

        game.setActive(true);

        final String ids = data.get("ids");
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder client = new OkHttpClient.Builder();

        // A new Retrofit client is built on every call, with Gson converting the reply into
        // QuestionData.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://game-server.example/api/").addConverterFactory(GsonConverterFactory.create()).client(client.build()).build();

        PreferenceHelper prefs = new PreferenceHelper(context);
        // The stored app token and language are sent with the question request.
        String token = prefs.getString("app_token");
        String lang = prefs.getString("lang");

        Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);
        Call<List<QuestionData>> call = service.getRoundQuestions(token, lang, ids);

        // enqueue returns at once, and Retrofit runs the callback later on Android's main thread.
        // The game is therefore not yet stored when this method returns.
        call.enqueue(new Callback<List<QuestionData>>() {
            @Override
            public void onResponse(Call<List<QuestionData>> call, Response<List<QuestionData>> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        roundData.setQuestionsList(response.body());
                        // The broadcast and notification happen only when addGameIfAbsent returns
                        // true.
                        if (ApplicationData.addGameIfAbsent(game)) {
                            Intent intent = new Intent("new_game");
                            intent.putExtra("gameId", game.getGameId());
                            intent.putExtra("message", data.get("body"));
                            intent.setPackage(context.getPackageName());
                            context.sendBroadcast(intent);

                            if (!ApplicationData.currentScreen.equals("MultiplayerMainFragment") && !ApplicationData.visibleActivity.equals("MPFriendsListActivity") && !ApplicationData.visibleActivity.equals("MPRoundEndActivity")) {
                                // The notification also requires the displayNotifcation field to
                                // read true. parseBoolean treats a missing value or any other text
                                // as false.
                                if (Boolean.parseBoolean(data.get("displayNotifcation"))) {
                                    showNotification(data);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<QuestionData>> call, Throwable t) {
            }
        });


    }

    /**
     * Applies a new round to a game. Like handleNewGame, it fetches the round's questions first,
     * then passes the game and round to ApplicationData.applyRoundUpdate. The broadcast and
     * notification happen only when that call returns true.
     */
    public void handleNewRound(Map<String, String> data) {
        GameData game = new GameData();
        game.setGameId(Integer.parseInt(data.get("gamdID")));

        game.setOpRoundWins(Integer.valueOf(data.get("opRoundWins")));
        game.setUserRoundWins(Integer.valueOf(data.get("userRoundWins")));
        String dateString = String.valueOf(data.get("updateDate"));

        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date date = null;
        try {
            date = format.parse(dateString);
            game.setUpdateDate(date);
        } catch (ParseException e) {
            // A date that fails to parse is only printed, leaving the update date unset.
            e.printStackTrace();
        }
        game.setShouldHighlight(true);
        game.setHighlighTime(Calendar.getInstance().getTimeInMillis() + 90000);

        final GameRoundData roundData = new GameRoundData();
        roundData.setOpRawResult(data.get("opRawQuestions"));
        roundData.setOpScore(Integer.parseInt(data.get("opRoundScore")));
        roundData.setRoundId(Integer.parseInt(data.get("roundID")));
        roundData.setRoundNumber(Integer.parseInt(data.get("roundNumber")));
        roundData.setResponse(true);
        roundData.setActive(true);

        game.setMyTurn(true);

        String roundString = data.get("prevRoundData");
        // prevRoundData must be present in the payload. An empty string skips parsing and leaves
        // no previous round set.
        if (!roundString.isEmpty()) {
            Gson converter = new Gson();
            final GameRoundData round = converter.fromJson(roundString, new TypeToken<GameRoundData>() {
            }.getType());
            game.setPrevRoundData(round);
        }

        final String ids = data.get("ids");

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder client = new OkHttpClient.Builder();

        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://game-server.example/api/").addConverterFactory(GsonConverterFactory.create()).client(client.build()).build();

        PreferenceHelper prefs = new PreferenceHelper(context);
        String token = prefs.getString("app_token");
        String lang = prefs.getString("lang");

        Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);
        Call<List<QuestionData>> call = service.getRoundQuestions(token, lang, ids);

        call.enqueue(new Callback<List<QuestionData>>() {
            @Override
            public void onResponse(Call<List<QuestionData>> call, Response<List<QuestionData>> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        roundData.setQuestionsList(response.body());
                        if (ApplicationData.applyRoundUpdate(game, roundData)) {
                            Intent intent = new Intent("new_round");
                            intent.putExtra("gameId", game.getGameId());
                            // The message joins the title and body with a single space.
                            intent.putExtra("message", data.get("title") + " " + data.get("body"));
                            intent.setPackage(context.getPackageName());
                            context.sendBroadcast(intent);

                            // Unlike handleNewGame, this notification has no displayNotifcation
                            // check.
                            if (!ApplicationData.currentScreen.equals("MultiplayerMainFragment") && !ApplicationData.visibleActivity.equals("MPFriendsListActivity") && !ApplicationData.visibleActivity.equals("MPRoundEndActivity")) {
                                showNotification(data);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<QuestionData>> call, Throwable t) {
            }
        });
    }

    /**
     * Handles a push token. In every branch, UpdatePushTokenService starts only when a non-empty
     * app_token is stored, so a changed token that arrives before then is only saved.
     */
    public void updatePushToken(String pushToken) {
        try {
            String existingToken = prefs.getString("push_token");
            boolean pushOsUpdate = prefs.getBoolean("push_os_update", false);

            // A changed token is saved first, and then the service starts.
            if (!existingToken.equals(pushToken)) {
                prefs.putString("push_token", pushToken);
                if (!prefs.getString("app_token").isEmpty()) {
                    Intent serviceIntent = new Intent(context, UpdatePushTokenService.class);
                    context.startService(serviceIntent);
                }
            } else if (!prefs.getBoolean("inital_push_token", false)) {
                if (!prefs.getString("app_token").isEmpty()) {
                    Intent serviceIntent = new Intent(context, UpdatePushTokenService.class);
                    context.startService(serviceIntent);
                }
            } else {
                // If the token is unchanged and the flag is set, the service starts only while
                // push_os_update is false.
                if (!pushOsUpdate) {
                    if (!prefs.getString("app_token").isEmpty()) { // Update Push Token
                        Intent serviceIntent = new Intent(context, UpdatePushTokenService.class);
                        context.startService(serviceIntent);
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Records the opponent finishing a round. It finds the stored game by id, updates its
     * round-win totals, copies the opponent's score and raw result onto the current round and
     * marks that round inactive. It then broadcasts new_game with no extras. Nothing happens when
     * no stored game has that id or its round list is null.
     */
    public void handleOpponentRoundEnd(Map<String, String> data) {
        final GameData game = new GameData();
        game.setGameId(Integer.parseInt(data.get("gamdID")));

        game.setOpRoundWins(Integer.valueOf(data.get("opRoundWins")));
        game.setUserRoundWins(Integer.valueOf(data.get("userRoundWins")));

        GameRoundData roundData = new GameRoundData();
        roundData.setOpRawResult(data.get("opRawQuestions"));
        roundData.setOpScore(Integer.parseInt(data.get("opRoundScore")));
        game.setMyTurn(false);

        if (ApplicationData.getGames() != null) {
            // Iteration holds the wrapper's lock, and the loop stops at the first game with a
            // matching id.
            List<GameData> synhGames = Collections.synchronizedList(ApplicationData.getGames());
            synchronized (synhGames) {
                for (GameData g : synhGames) {
                    if (g != null && g.getGameId() == game.getGameId()) {
                        if (g.getGameRoundDataList() != null) {
                            // The current round is the first one whose number equals the stored
                            // game's round number.
                            GameRoundData round = GameRoundFinder.findCurrentRound(g);
                            // A round counts as won only when this result raises the user's round
                            // wins. Points, win count and level are updated right away.
                            if (game.getUserRoundWins() > g.getUserRoundWins()) {
                                ApplicationData.incrementMpWins();
                                ApplicationData.addScore(300);
                                Utils.updateUserLevel(new PreferenceHelper(context), context);
                            }
                            // The totals are copied after the comparison above, so that comparison
                            // sees the stored value from before this update.
                            g.setUserRoundWins(game.getUserRoundWins());
                            g.setOpRoundWins(game.getOpRoundWins());

                            round.setOpScore(roundData.getOpScore());
                            round.setOpRawResult(roundData.getOpRawResult());
                            round.setActive(false);

                            Intent i = new Intent("new_game");
                            i.setPackage(context.getPackageName());
                            context.sendBroadcast(i);

                            if (!ApplicationData.currentScreen.equals("MultiplayerMainFragment") && !ApplicationData.visibleActivity.equals("MPFriendsListActivity") && !ApplicationData.visibleActivity.equals("MPRoundEndActivity")) {
                                showNotification(data);
                            }
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets the shared friendsLoaded flag, which nothing in this class clears.
     */
    public void setAppReadyFlag() {
        ApplicationData.friendsLoaded = true;
    }
}
