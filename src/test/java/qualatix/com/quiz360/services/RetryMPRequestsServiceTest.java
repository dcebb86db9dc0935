package qualatix.com.quiz360.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.FailedRequest;
import qualatix.com.quiz360.model.GameData;
import qualatix.com.quiz360.model.MPUserAnswerData;
import standin.Backend;
import standin.Games;

/**
 * Multiplayer (issue 14): a round result that did not reach the backend is kept and sent again by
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
        // No request in flight, online, no forced refresh, no opponent answers on screen.
        ApplicationData.challengesLoaded = false;
        ApplicationData.soundReady = true;
        ApplicationData.friendsLoaded = false;
        ApplicationData.mpAnswers = null;
        runner.signedIn("Ada Quiz");
        prefs = new PreferenceHelper(runner.app);
        me = Backend.get().userByToken(prefs.getString("app_token"));
        ApplicationData.mpAnswerBuffer = new ArrayList<>();
        for (int id = 100001; id <= 100005; id++) {
            MPUserAnswerData answer = new MPUserAnswerData();
            answer.setId(id);
            answer.setScore(250);
            answer.setCorrect(true);
            ApplicationData.mpAnswerBuffer.add(answer);
        }
    }

    @Test
    public void failedRoundResultsAreKeptAndSettledByTheRetry() throws Exception {
        // A new game's first round is sent while the backend cannot be reached.
        GameData newGame = localGame(-77);
        String proxyPort = System.getProperty("https.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            runner.app.startService(roundResult(newGame, true));
            runner.until(() -> newGame.getServerStatus() == 3);
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
        }
        // A round of a game the backend does not know is refused.
        GameData unknownGame = localGame(424242);
        ApplicationData.lastGame = unknownGame;
        runner.app.startService(roundResult(unknownGame, false));
        runner.until(() -> unknownGame.getServerStatus() == 3);

        List<FailedRequest> kept = new Gson().fromJson(prefs.getString("mp_failed_requests"),
                new TypeToken<List<FailedRequest>>() {
                }.getType());
        assertEquals(2, kept.size());
        assertEquals("new_game", kept.get(0).getRequestType());
        assertEquals(999, kept.get(0).getFailCode());
        assertEquals("update_game", kept.get(1).getRequestType());
        assertEquals(404, kept.get(1).getFailCode());
        assertTrue(Backend.get().games().stream().noneMatch(g -> g.player1 == me.id));

        runner.app.startService(new Intent(runner.app, RetryMPRequestsService.class));
        runner.until(() -> prefs.getString("mp_failed_requests").isEmpty());
        // The new game now exists at the backend and the local game carries its id; the refused one is dropped.
        Games.Game created = Backend.get().games().stream().filter(g -> g.player1 == me.id).findFirst().orElse(null);
        assertNotNull(created);
        assertEquals(2, created.player2);
        assertEquals(1000, created.rounds.get(0).results.get(me.id).score);
        assertEquals(created.id, newGame.getGameId());
        assertEquals("remove", unknownGame.getAction());
    }

    /** A game on the local list as MPGamePlayActivity leaves it when it sends a round. */
    private static GameData localGame(int id) {
        GameData game = new GameData();
        game.setGameId(id);
        game.setOpID(2);
        game.setActive(true);
        game.setRoundNumber(1);
        game.setCreateGUID(UUID.randomUUID().toString());
        game.setServerStatus(2);
        ApplicationData.addGameAndSelect(game);
        return game;
    }

    /** The intent MPGamePlayActivity.updateScore starts UpdateMpRoundResultService with. */
    private Intent roundResult(GameData game, boolean newGame) {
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
