/*
 * Tests the multiplayer games list of MainSlidingTabs by playing real matches at Backend. move
 * posts one player's encrypted round result over HTTP with that player's token, and stored reads
 * back Backend's record of the game. push builds the data map Backend would send to this user, and
 * deliver hands it to MyFirebaseMessagingService as a RemoteMessage. setUp resets the static
 * ApplicationData state, which outlives each test, before signing in. listText and click reach the
 * list through fragment(), so the list must be open first; listText flattens the visible row texts
 * so that section order can be matched with regular expressions.
 */
package app.quiz.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.google.firebase.messaging.RemoteMessage;

import app.game.PreferenceHelper;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.MPGameLost;
import qualatix.com.quiz360.activities.MPGameWinner;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.GameData;
import qualatix.com.quiz360.services.MyFirebaseMessagingService;
import qualatix.com.quiz360.utils.Utils;
import standin.Backend;
import standin.Games;

/**
 * Multiplayer: the games list as push messages move it on. The opponents here are players registered at
 * the stand-in backend, whose moves the test sends as their app would, and whose pushes it delivers as Firebase
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerMainFragmentTest {

    private AppRunner runner;
    private Backend.User me;
    private MainSlidingTabs main;

    @Before
    public void setUp() {
        runner = new AppRunner(null);
        // ApplicationData holds games and flags in static fields, so each test clears what an
        // earlier test left; openList waits for lastGamesFetch to leave 0.
        ApplicationData.clearGames();
        ApplicationData.lastGame = null;
        ApplicationData.lastGamesFetch = 0;
        // No request in flight, online, no forced refresh, no opponent answers on screen.
        ApplicationData.challengesLoaded = false;
        ApplicationData.soundReady = true;
        ApplicationData.friendsLoaded = false;
        ApplicationData.mpAnswers = null;
        runner.signedIn("Ada Quiz");
        PreferenceHelper prefs = new PreferenceHelper(runner.app);
        // The Backend record of the signed-in user, whose id and token the tests use to play as
        // the user.
        me = Backend.get().userByToken(prefs.getString("app_token"));
    }

    @Test
    public void pushedNewRoundMakesTheGameTheUsersTurn() {
        Backend.User bo = Backend.get().addUser("Bo Rival");
        // A gameId of 0 makes move create a new game against Bo with the user's round-1 score of
        // 900; Bo has not answered, so the game waits on Bo.
        int game = move(me, 0, bo.id, 1, 900, 100001, 100002, 100003, 100004, 100005);
        openList();
        // Sections in order: the seeded game on the user's turn, the one waiting on Bo, the seeded ended one.
        assertTrue(listText(), listText().matches("(?s).*YOUR TURN.*Tomas V.*THEIR TURN.*Bo R.*ENDED GAMES.*Lena O.*"));

        // Bo answers round 1 and starts round 2; the backend pushes the new round.
        runner.settle(1100);
        // Bo answers round 1 with 400, which loses it to the user's 900, then opens round 2 with
        // 500 on five new questions.
        move(bo, game, 0, 1, 400, 100001, 100002, 100003, 100004, 100005);
        move(bo, game, 0, 2, 500, 100006, 100007, 100008, 100009, 100010);
        Games.Game g = stored(game);
        // push counts only rounds that have both results: after round 1 (900 against 400) that
        // gives userRoundWins 1 and opRoundWins 0.
        Map<String, String> push = push("new_round", g);
        push.put("roundNumber", "2");
        push.put("roundID", "2");
        push.put("opRoundScore", "500");
        // Rounds are stored from index 0, so get(1) is round 2; its raw string is Bo's stored
        // answers as Backend keeps them.
        push.put("opRawQuestions", g.rounds.get(1).results.get(bo.id).raw);
        push.put("prevRoundData", "{\"roundNumber\":1,\"userScore\":900,\"opScore\":400}");
        push.put("ids", g.rounds.get(1).questionIds);
        deliver(push);

        // Waits on the local game model, which the service updates from the push, before checking
        // the screen.
        runner.until(() -> ApplicationData.getGameById(game).isMyTurn());
        // On the list the broadcast updates the screen instead of a notification.
        assertTrue(shadowOf(runner.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // Bo's game moves into the top section ahead of Tomas's seeded game, and the
        // opponent's-turn section disappears.
        assertTrue(listText(), listText().matches("(?s).*YOUR TURN.*Bo R.*Tomas V.*ENDED GAMES.*Lena O.*"));
        assertFalse(listText(), listText().contains("THEIR TURN"));
        GameData local = ApplicationData.getGameById(game);
        assertEquals(2, local.getRoundNumber());
        // These values match the push: userRoundWins 1, the opScore of 400 in prevRoundData, and
        // the five ids for round 2.
        assertEquals(1, local.getUserRoundWins());
        assertEquals(400, local.getGameRoundDataList().get(0).getOpScore());
        assertEquals(5, local.getGameRoundDataList().get(1).getQuestionsList().size());
    }

    @Test
    public void gameEndedPushInTheBackgroundIsNotifiedAndTheListOpensWinnerOrLost() {
        // Against Bo the user leads into round 3 and Bo's answer ends it; Cy has beaten the user already.
        Backend.User bo = Backend.get().addUser("Bo Rival");
        int won = move(me, 0, bo.id, 1, 900, 100001, 100002, 100003, 100004, 100005);
        // Round 1 is the user's (900 against 100) and round 2 is Bo's (600 against 200); the user
        // then opens round 3 with 800, so the wins stand at 1 to 1.
        move(bo, won, 0, 1, 100, 100001, 100002, 100003, 100004, 100005);
        move(bo, won, 0, 2, 600, 100006, 100007, 100008, 100009, 100010);
        move(me, won, 0, 2, 200, 100006, 100007, 100008, 100009, 100010);
        move(me, won, 0, 3, 800, 100011, 100012, 100013, 100014, 100015);
        Backend.User cy = Backend.get().addUser("Cy Winner");
        // Cy opens the second game and takes both rounds, 900 to 100 and 700 to 200.
        int lost = move(cy, 0, me.id, 1, 900, 100016, 100017, 100018, 100019, 100020);
        move(me, lost, 0, 1, 100, 100016, 100017, 100018, 100019, 100020);
        move(me, lost, 0, 2, 200, 100021, 100022, 100023, 100024, 100025);
        move(cy, lost, 0, 2, 700, 100021, 100022, 100023, 100024, 100025);
        // tabSelect 1 opens the games list directly; a nonzero lastGamesFetch shows the games were
        // loaded from Backend.
        main = runner.launch(MainSlidingTabs.class, new Intent().putExtra("tabSelect", 1));
        runner.until(() -> ApplicationData.lastGamesFetch > 0);
        assertTrue(ApplicationData.getGameById(won).isActive());

        // The user leaves the app; Bo's answer ends the game and the backend pushes the result.
        runner.home();
        // Bo's 300 loses round 3 to the user's 800, which makes the final tally 2 to 1 for the
        // user.
        move(bo, won, 0, 3, 300, 100011, 100012, 100013, 100014, 100015);
        Map<String, String> push = push("game_ended", stored(won));
        push.put("didUserWin", "true");
        deliver(push);
        PreferenceHelper prefs = new PreferenceHelper(runner.app);
        // The service updates mp_wins and user_score itself while the app is in the background,
        // before any screen opens.
        assertEquals(1, prefs.getInt("mp_wins"));
        assertEquals(300, prefs.getInt("user_score"));
        List<Notification> shownNotes = shadowOf(runner.app.getSystemService(NotificationManager.class)).getAllNotifications();
        // With the user away from the list, the push produces exactly one notification, on the
        // default channel.
        assertEquals(1, shownNotes.size());
        assertEquals("default", shownNotes.get(0).getChannelId());
        // The intent saved inside the notification's PendingIntent, which is launched next as a
        // tap would launch it.
        Intent tap = shadowOf(shownNotes.get(0).contentIntent).getSavedIntent();

        // Its notification opens the main screen on the games list, where the game has ended.
        main = runner.launch(MainSlidingTabs.class, tap);
        runner.until(() -> !ApplicationData.getGameById(won).isActive());
        runner.settle(300);
        // The ended game shows the round tally as 2 : 1 next to the shortened opponent name.
        assertTrue(listText(), listText().matches("(?s).*ENDED GAMES.*2 : 1 Bo R.*"));
        click(won);
        assertTrue(runner.current() instanceof MPGameWinner);
        assertTrue(AppRunner.visibleText(runner.current()), AppRunner.visibleText(runner.current()).contains("Bo R"));
        // The winner shares a picture of the result.
        runner.current().findViewById(R.id.shareButton).performClick();
        // The share button starts a chooser whose wrapped intent streams an image through the
        // app's FileProvider authority.
        Intent chooser = shadowOf(runner.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("qualatix.com.quiz360.myapp.fileprovider", image.getAuthority());
        // Finishing the winner screen returns to the list, so click can then tap the lost game.
        runner.current().finish();
        runner.settle(100);
        click(lost);
        assertTrue(runner.current() instanceof MPGameLost);
        assertTrue(AppRunner.visibleText(runner.current()), AppRunner.visibleText(runner.current()).contains("Cy W"));
    }

    @Test
    public void aRoundResultCountsAsAWinOnlyWhenTheUserWonThatRound() {
        Backend.User bo = Backend.get().addUser("Bo Rival");
        int game = move(me, 0, bo.id, 1, 900, 100001, 100002, 100003, 100004, 100005);
        openList();
        PreferenceHelper prefs = new PreferenceHelper(runner.app);
        // Bo's answer loses round 1 to the user.
        move(bo, game, 0, 1, 400, 100001, 100002, 100003, 100004, 100005);
        // roundEnd reports Bo's 400 against the user's 900, so the user won round 1: mp_wins goes
        // to 1 and user_score to 300.
        deliver(roundEnd(game, bo, 1));
        assertEquals(1, prefs.getInt("mp_wins"));
        assertEquals(300, prefs.getInt("user_score"));

        // Rounds 2 and 3 are ties: the user still leads, but won neither.
        move(bo, game, 0, 2, 500, 100006, 100007, 100008, 100009, 100010);
        move(me, game, 0, 2, 500, 100006, 100007, 100008, 100009, 100010);
        move(me, game, 0, 3, 600, 100011, 100012, 100013, 100014, 100015);
        move(bo, game, 0, 3, 600, 100011, 100012, 100013, 100014, 100015);
        // Only round 3 is reported here; the counters stay at 1 and 300, so a tied round does not
        // count as a win even while the user leads.
        deliver(roundEnd(game, bo, 3));
        assertEquals(1, prefs.getInt("mp_wins"));
        assertEquals(300, prefs.getInt("user_score"));
    }

    // ---------------------------------------------------------------- helpers

    /** The push that tells the user the opponent finished a round the user had played. */
    private Map<String, String> roundEnd(int game, Backend.User op, int round) {
        Games.Game g = stored(game);
        Map<String, String> push = push("update_round", g);
        // round - 1 because Backend stores rounds from index 0; the score and raw answers are the
        // opponent's result in that round.
        push.put("opRoundScore", String.valueOf(g.rounds.get(round - 1).results.get(op.id).score));
        push.put("opRawQuestions", g.rounds.get(round - 1).results.get(op.id).raw);
        return push;
    }

    private void openList() {
        // Opens the games tab, waits for the first fetch, then settles 300 ms more before the
        // tests read the list.
        main = runner.launch(MainSlidingTabs.class, new Intent().putExtra("tabSelect", 1));
        runner.until(() -> ApplicationData.lastGamesFetch > 0);
        runner.settle(300);
    }

    private MultiplayerMainFragment fragment() {
        // Searches the activity's current fragments and fails the test when no multiplayer
        // fragment is attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MultiplayerMainFragment) {
                return (MultiplayerMainFragment) f;
            }
        }
        throw new AssertionError("no multiplayer tab");
    }

    /** The list's rows as shown, top to bottom. */
    private String listText() {
        RecyclerView list = fragment().getView().findViewById(R.id.games_list);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling each position into view and idling the main looper binds its holder; a
            // position that still has no holder is skipped.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                text.append(rowText(holder.itemView)).append('\n');
            }
        }
        return text.toString();
    }

    private static String rowText(View row) {
        StringBuilder text = new StringBuilder();
        collect(row, text);
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        // Views that are not visible are skipped together with all their children, so the text
        // holds only what is on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A text view adds its text and a space; groups are walked depth-first in child order.
        if (view instanceof android.widget.TextView) {
            text.append(((android.widget.TextView) view).getText()).append(' ');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Taps the list row of a game. */
    private void click(int gameId) {
        RecyclerView list = fragment().getView().findViewById(R.id.games_list);
        // The game's index in ApplicationData's list is used as the adapter position; the last
        // match wins, and -1 remains when no game has the id.
        int position = -1;
        for (int i = 0; i < ApplicationData.getGames().size(); i++) {
            position = ApplicationData.getGames().get(i).getGameId() == gameId ? i : position;
        }
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        runner.settle(300);
    }

    /** The data of a push about a game as the backend sends it to this user. */
    private Map<String, String> push(String type, Games.Game g) {
        Map<String, String> data = new HashMap<>();
        int[] wins = new int[2];
        for (Games.Round r : g.rounds) {
            // Rounds missing a result are skipped and ties add to neither count; for example,
            // rounds of 900 against 400 and 500 against 500 give 1 and 0.
            if (r.results.size() == 2) {
                int mine = r.results.get(me.id).score;
                int theirs = r.results.get(g.opponentOf(me.id)).score;
                wins[0] += mine > theirs ? 1 : 0;
                wins[1] += theirs > mine ? 1 : 0;
            }
        }
        data.put("pushType", type);
        data.put("gamdID", String.valueOf(g.id));
        data.put("userRoundWins", String.valueOf(wins[0]));
        data.put("opRoundWins", String.valueOf(wins[1]));
        // Backend's last update time of the game, formatted in the default time zone.
        data.put("updateDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(g.updated)));
        data.put("title", "Your move");
        data.put("body", "A new round is waiting");
        return data;
    }

    private void deliver(Map<String, String> data) {
        // setupService creates the service, and onMessageReceived is called directly instead of
        // through Firebase; the 300 ms settle lets the work the service starts run.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        runner.settle(300);
    }

    private static Games.Game stored(int id) {
        // Backend's record of the game; the test fails when no game has the id.
        for (Games.Game g : Backend.get().games()) {
            if (g.id == id) {
                return g;
            }
        }
        throw new AssertionError("no game " + id);
    }

    /**
     * A player's round result as their app sends it (PUT Game for a new match against opId, POST Game otherwise);
     * answers the game's id.
     */
    private static int move(Backend.User player, int gameId, int opId, int round, int score, int... questions) {
        JsonObject data = new JsonObject();
        // A new game is sent with gameID -1 as a PUT; any existing game is sent with its id as a
        // POST.
        data.addProperty("gameID", gameId == 0 ? -1 : gameId);
        data.addProperty("opID", opId);
        data.addProperty("gameType", 1);
        data.addProperty("lang", "en");
        data.addProperty("roundNumber", round);
        data.addProperty("score", score);
        // Each request gets a fresh random updateToken.
        data.addProperty("updateToken", UUID.randomUUID().toString());
        JsonArray answers = new JsonArray();
        for (int id : questions) {
            JsonObject answer = new JsonObject();
            answer.addProperty("id", id);
            // Integer division splits the round score evenly; for example, 900 over five questions
            // gives 180 each.
            answer.addProperty("score", score / questions.length);
            answer.addProperty("isCorrect", true);
            answer.addProperty("questionType", 1);
            answers.add(answer);
        }
        data.add("userAnswersList", answers);
        JsonObject body = new JsonObject();
        // The whole payload travels encrypted with Utils.encrypt inside a single data field.
        body.addProperty("data", Utils.encrypt(data.toString()));
        Request request = new Request.Builder().url(Backend.get().url() + "api/Game").header("token", player.token)
                .method(gameId == 0 ? "PUT" : "POST", RequestBody.create(body.toString(), MediaType.get("application/json")))
                .build();
        // try-with-resources closes the response; any status other than 200 fails the test with
        // the reply body as the message.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String answer = response.body().string();
            assertEquals(answer, 200, response.code());
            // For a new game the id comes from the gameId field of Backend's reply; otherwise the
            // given id is returned.
            return gameId == 0 ? com.google.gson.JsonParser.parseString(answer).getAsJsonObject().get("gameId").getAsInt() : gameId;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

}
