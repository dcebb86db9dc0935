/*
 * Plays one multiplayer round through the real screens while HTTPS connections are refused, then
 * sends a round result for a game id the backend has never seen. It then checks what the app kept
 * under mp_failed_requests and how a refresh of the game list replays it. AppRunner drives the
 * main looper through settle, until and current, and Backend holds the server's games.
 * ApplicationData's static game list, last game and cached question lists are shared by the
 * screens, the services and this test, which is why setUp resets them before signing in.
 */
package qualatix.com.quiz360.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.game.PreferenceHelper;
import app.quiz.question.MultiplayerMainFragment;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.MPRoundEndActivity;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.FailedRequest;
import qualatix.com.quiz360.model.GameData;
import standin.Backend;
import standin.Games;

/**
 * Multiplayer: a round result that did not reach the backend is kept and sent again by
 * RetryMPRequestsService, which then settles each kept request by the backend's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class RetryMPRequestsServiceTest {

    private AppRunner runner;
    private PreferenceHelper prefs;
    private Backend.User me;

    @Before
    public void setUp() {
        runner = new AppRunner(null);
        ApplicationData.clearGames();
        ApplicationData.lastGame = null;
        ApplicationData.levelQuestions = null;
        ApplicationData.orderedCategoryQuestions = null;
        ApplicationData.lastGamesFetch = 0;
        // No request in flight, online, no forced refresh, no opponent answers on screen.
        ApplicationData.challengesLoaded = false;
        ApplicationData.soundReady = true;
        ApplicationData.friendsLoaded = false;
        ApplicationData.mpAnswers = null;
        runner.signedIn("Ada Quiz");
        prefs = new PreferenceHelper(runner.app);
        // The user is found through the app's stored token, so its id can be matched as player1 of
        // the games the backend holds.
        me = Backend.get().userByToken(prefs.getString("app_token"));
    }

    @Test
    public void failedRoundResultsAreKeptAndSettledByTheRetry() throws Exception {
        // A new game against a random opponent; its first round is played while the backend cannot be reached.
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent().putExtra("tabSelect", 1));
        // The click waits until at least 9 level questions are cached and the random-challenge
        // button is showing.
        runner.until(() -> ApplicationData.levelQuestions != null && ApplicationData.levelQuestions.size() >= 9
                && main.findViewById(R.id.challengeRandomButton).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.challengeRandomButton).performClick();
        runner.settle(0);
        Activity play = runner.current();
        runner.until(() -> play.findViewById(R.id.startGame).getVisibility() == View.VISIBLE);
        String proxyPort = System.getProperty("https.proxyPort");
        // The proxy port is pointed at a port that was bound and then released, so connections
        // made through that proxy are refused; finally puts the old value back even if the round
        // fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        GameData newGame;
        try {
            play.findViewById(R.id.startGame).performClick();
            // No answer is given: each question runs out of time.
            for (int i = 0; i < 60 && !(runner.current() instanceof MPRoundEndActivity); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                runner.settle(0);
            }
            newGame = ApplicationData.lastGame;
            // Both failed sends here leave getServerStatus() at 3, which is what the poll waits
            // for.
            runner.until(() -> newGame.getServerStatus() == 3);
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
        }
        // A round of a game the backend does not know is refused.
        GameData unknownGame = localGame(424242);
        ApplicationData.lastGame = unknownGame;
        runner.app.startService(roundResult(unknownGame, false));
        runner.until(() -> unknownGame.getServerStatus() == 3);

        // The kept requests are read back as stored JSON, in order of failure: the refused
        // connection first with fail code 999, then the unknown game with 404.
        List<FailedRequest> kept = new Gson().fromJson(prefs.getString("mp_failed_requests"),
                new TypeToken<List<FailedRequest>>() {
                }.getType());
        assertEquals(2, kept.size());
        assertEquals("new_game", kept.get(0).getRequestType());
        assertEquals(999, kept.get(0).getFailCode());
        assertEquals("update_game", kept.get(1).getRequestType());
        assertEquals(404, kept.get(1).getFailCode());
        // No backend game has this user as player1, which proves the first round never arrived.
        assertTrue(Backend.get().games().stream().noneMatch(g -> g.player1 == me.id));

        // Back on the list, a refresh keeps the game the backend does not have yet and starts the retry.
        runner.current().onBackPressed();
        runner.settle(200);
        // onRefresh is called on every MultiplayerMainFragment found, because the fragment is
        // reachable only through the main screen's fragment manager.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MultiplayerMainFragment) {
                ((MultiplayerMainFragment) f).onRefresh();
            }
        }
        // An empty mp_failed_requests means every kept request was settled, whether it was sent or
        // dropped.
        runner.until(() -> prefs.getString("mp_failed_requests").isEmpty());
        // The new game now exists at the backend and the local game carries its id; the refused request is dropped
        // and its game is off the list.
        Games.Game created = Backend.get().games().stream().filter(g -> g.player1 == me.id).findFirst().orElse(null);
        assertNotNull(created);
        assertEquals(newGame.getOpID(), created.player2);
        assertEquals(newGame.getGameRoundDataList().get(0).getUserScore(), created.rounds.get(0).results.get(me.id).score);
        // The local game now carries the backend's id in place of the one it was created with.
        assertEquals(created.id, newGame.getGameId());
        // null means the refused game was taken off the shared local list.
        assertNull(ApplicationData.getGameById(unknownGame.getGameId()));
    }

    /** A game on the local list as MPGamePlayActivity leaves it when it sends a round. */
    private static GameData localGame(int id) {
        // Opponent 2, round 1 and server status 2 mirror a game whose round is being sent; the
        // random GUID is what roundResult passes as uid.
        GameData game = new GameData();
        game.setGameId(id);
        game.setOpID(2);
        game.setActive(true);
        game.setRoundNumber(1);
        game.setCreateGUID(UUID.randomUUID().toString());
        game.setServerStatus(2);
        game.setUpdateDate(new Date());
        ApplicationData.addGameAndSelect(game);
        return game;
    }

    /** The intent MPGamePlayActivity.updateScore starts UpdateMpRoundResultService with. */
    private Intent roundResult(GameData game, boolean newGame) {
        // tempID is the local game id, isNewRound is always the opposite of isNewRandomGame, and
        // isNewGame is always true.
        Intent intent = new Intent(runner.app, UpdateMpRoundResultService.class);
        intent.putExtra("tempID", game.getGameId());
        intent.putExtra("opId", 2);
        intent.putExtra("isNewRandomGame", newGame);
        intent.putExtra("gameType", 2);
        intent.putExtra("uid", game.getCreateGUID());
        intent.putExtra("score", 1000);
        intent.putExtra("round", 1);
        intent.putExtra("isNewRound", !newGame);
        intent.putExtra("isNewGame", true);
        return intent;
    }

}
