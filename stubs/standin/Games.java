package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;

/**
 * Stand-in for the backend's multiplayer games ("api/Game", "api/Retry"). A game is played in
 * rounds of the same questions: one player starts a round, the other answers it, the answerer
 * starts the next round, and two round wins decide the match. Seeded players answer their turns
 * at once (random right and wrong answers); registered players play through the app. Round results
 * arrive as {"data": Utils.encrypt(RoundData json)}.
 */
public final class Games {

    private final Backend b;
    private final Map<Integer, Game> games = new LinkedHashMap<>();
    private int nextGameId;

    /** One match between two players. */
    public static final class Game {
        public int id, gameType, player1, player2;
        public String lang = "en";
        public long updated;
        public final List<Round> rounds = new ArrayList<>();
        public final Set<Integer> deletedBy = new HashSet<>();
        public final Map<Integer, String> lastUpdateToken = new HashMap<>();
        public final Set<String> updateTokens = new HashSet<>();

        public int opponentOf(int user) {
            return user == player1 ? player2 : player1;
        }
    }

    /** One round: its starter, its questions and each player's result. */
    public static final class Round {
        public int number, starter;
        public String questionIds = "";
        public JsonArray questions;
        public final Map<Integer, Result> results = new LinkedHashMap<>();

        boolean complete() {
            return results.size() >= 2;
        }
    }

    /** A player's score and answers (the MPUserAnswerData list as JSON text) in a round. */
    public static final class Result {
        public int score;
        public String raw;
    }

    Games(Backend backend) {
        this.b = backend;
    }

    void clear() {
        games.clear();
        nextGameId = 5000;
    }

    Collection<Game> all() {
        return games.values();
    }

    // ---------------------------------------------------------------- state of a game for a player

    private static int[] wins(Game g, int user) {
        int[] w = new int[2];
        for (Round r : g.rounds) {
            if (r.complete()) {
                int mine = r.results.get(user).score;
                int theirs = r.results.get(g.opponentOf(user)).score;
                if (mine > theirs) {
                    w[0]++;
                } else if (theirs > mine) {
                    w[1]++;
                }
            }
        }
        return w;
    }

    private static boolean decided(Game g) {
        int[] w = wins(g, g.player1);
        return w[0] >= 2 || w[1] >= 2;
    }

    private static Round last(Game g) {
        return g.rounds.isEmpty() ? null : g.rounds.get(g.rounds.size() - 1);
    }

    private static int responder(Game g, Round r) {
        return g.opponentOf(r.starter);
    }

    /** Round number the player is at: the open round, or the next one once the last is complete. */
    private static int currentRound(Game g) {
        Round last = last(g);
        if (last == null) {
            return 1;
        }
        return last.complete() && !decided(g) ? last.number + 1 : last.number;
    }

    private static boolean myTurn(Game g, int user) {
        if (decided(g)) {
            return false;
        }
        Round last = last(g);
        if (last == null) {
            return true;
        }
        if (last.complete()) {
            return responder(g, last) == user;
        }
        return !last.results.containsKey(user);
    }

    private JsonObject gameJson(Game g, int user) {
        int opId = g.opponentOf(user);
        Backend.User op = b.users.get(opId);
        int[] w = wins(g, user);
        JsonObject o = new JsonObject();
        o.addProperty("gameId", g.id);
        o.addProperty("player1", g.player1);
        o.addProperty("player2", g.player2);
        o.addProperty("roundNumber", currentRound(g));
        o.addProperty("gameType", g.gameType);
        o.addProperty("opID", opId);
        o.addProperty("opDisplayName", op != null ? op.displayName : "");
        o.addProperty("opImageUrl", op != null && op.imageUrl != null ? op.imageUrl : "");
        o.addProperty("opCountryName", op != null && op.country != null ? op.country : "");
        o.addProperty("isMyTurn", myTurn(g, user));
        o.addProperty("isActive", !decided(g));
        o.addProperty("winner", w[0] >= 2);
        o.addProperty("userRoundWins", w[0]);
        o.addProperty("opRoundWins", w[1]);
        o.addProperty("updateDate", Backend.format(g.updated, "yyyy-MM-dd HH:mm:ss"));
        // Every game carries one, as the app compares it unchecked; empty when this user sent no token for it.
        o.addProperty("createGUID", g.lastUpdateToken.getOrDefault(user, ""));
        o.addProperty("viewType", 0);
        o.addProperty("serverStatus", 1);
        // The stand-in's rule: a match waiting on the opponent may be deleted (the list's delete button).
        o.addProperty("delete", !decided(g) && !myTurn(g, user));
        JsonArray rounds = new JsonArray();
        for (Round r : g.rounds) {
            Result mine = r.results.get(user);
            Result theirs = r.results.get(opId);
            JsonObject ro = new JsonObject();
            ro.addProperty("roundNumber", r.number);
            ro.addProperty("roundId", r.number);
            ro.addProperty("userScore", mine != null ? mine.score : 0);
            ro.addProperty("opScore", theirs != null ? theirs.score : 0);
            if (mine != null) {
                ro.addProperty("userRawResult", mine.raw);
            }
            if (theirs != null) {
                ro.addProperty("opRawResult", theirs.raw);
            }
            ro.addProperty("questionIds", r.questionIds);
            if (mine == null && r.questions != null) {
                ro.add("questionsList", r.questions.deepCopy());
            }
            ro.addProperty("isActive", !r.complete());
            ro.addProperty("isResponse", r.starter != user);
            ro.addProperty("isServerUpdated", true);
            rounds.add(ro);
        }
        o.add("gameRoundDataList", rounds);
        return o;
    }

    // ---------------------------------------------------------------- endpoints

    MockResponse list(Backend.User u, String langOrEnded) {
        boolean endedOnly = "ended".equals(langOrEnded);
        JsonArray list = new JsonArray();
        for (Game g : games.values()) {
            if ((g.player1 == u.id || g.player2 == u.id) && !g.deletedBy.contains(u.id)
                    && (!endedOnly || decided(g))) {
                list.add(gameJson(g, u.id));
            }
        }
        return b.json(200, list);
    }

    /** PUT Game: a new match whose first round the sender has just played. */
    MockResponse create(Backend.User u, JsonObject req) {
        Outcome outcome = createGame(u, req);
        if (outcome.code != 200) {
            return Backend.text(outcome.code, outcome.message);
        }
        JsonObject ids = new JsonObject();
        ids.addProperty("gameId", outcome.game.id);
        ids.addProperty("tempId", outcome.tempId);
        return b.json(200, ids);
    }

    /** POST Game: the sender's result for a round of an existing match. */
    MockResponse update(Backend.User u, JsonObject req) {
        Outcome outcome = updateGame(u, req);
        if (outcome.code != 200) {
            return Backend.text(outcome.code, outcome.message);
        }
        return b.json(200, new JsonPrimitive(outcome.round));
    }

    MockResponse delete(Backend.User u, String id) {
        Game g;
        try {
            g = games.get(Integer.parseInt(id));
        } catch (Exception e) {
            return Backend.text(400, "bad id");
        }
        if (g == null || (g.player1 != u.id && g.player2 != u.id)) {
            return Backend.text(404, "unknown game");
        }
        g.deletedBy.add(u.id);
        return Backend.empty(200);
    }

    /** PUT Retry: replays the app's failed requests and says what to do with each. */
    MockResponse retry(Backend.User u, JsonObject req) {
        JsonElement data = req == null ? null : Svc.parseLenient(Backend.str(req, "data"));
        if (data == null || !data.isJsonArray()) {
            return Backend.text(400, "bad request");
        }
        JsonArray results = new JsonArray();
        for (JsonElement e : data.getAsJsonArray()) {
            JsonObject failed = e.getAsJsonObject();
            JsonObject body = failed.has("requestBody") && failed.get("requestBody").isJsonObject()
                    ? failed.getAsJsonObject("requestBody") : null;
            boolean newGame = "new_game".equals(Backend.str(failed, "requestType"));
            Outcome outcome = newGame ? createGame(u, body) : updateGame(u, body);
            String action;
            if (outcome.code == 200) {
                action = newGame ? "keep_and_update_id" : "keep_already_updated";
            } else if (outcome.code == 409) {
                action = "remove_if_duplicate";
            } else {
                action = "remove_retry_request";
            }
            JsonObject r = new JsonObject();
            r.addProperty("requestID", Backend.num(failed, "requestID"));
            r.addProperty("isSuccess", true);
            r.addProperty("action", action);
            r.addProperty("gameId", outcome.game != null ? outcome.game.id : 0);
            r.addProperty("updateToken", Backend.str(failed, "updateToken"));
            results.add(r);
        }
        return b.json(200, results);
    }

    // ---------------------------------------------------------------- rules

    private static final class Outcome {
        int code = 200, tempId, round;
        String message = "";
        Game game;

        static Outcome error(int code, String message) {
            Outcome o = new Outcome();
            o.code = code;
            o.message = message;
            return o;
        }
    }

    private JsonObject roundData(JsonObject req) {
        JsonObject data = Backend.parseObject(Backend.decrypt(Backend.str(req, "data")));
        if (data != null) {
            b.roundResults.add(data);
        }
        return data;
    }

    private Game byUpdateToken(String token) {
        for (Game g : games.values()) {
            if (g.updateTokens.contains(token)) {
                return g;
            }
        }
        return null;
    }

    private Outcome createGame(Backend.User u, JsonObject req) {
        JsonObject data = req == null ? null : roundData(req);
        if (data == null) {
            return Outcome.error(400, "bad request");
        }
        String token = Backend.str(data, "updateToken");
        Game existing = token.isEmpty() ? null : byUpdateToken(token);
        if (existing != null) {
            Outcome o = Outcome.error(409, "already created");
            o.game = existing;
            return o;
        }
        Backend.User op = b.users.get(Backend.num(data, "opID"));
        if (op == null || op == u) {
            return Outcome.error(404, "unknown opponent");
        }
        Game g = new Game();
        g.id = nextGameId++;
        g.gameType = Backend.num(data, "gameType");
        g.player1 = u.id;
        g.player2 = op.id;
        g.lang = Backend.str(data, "lang").isEmpty() ? u.lang : Backend.str(data, "lang");
        games.put(g.id, g);
        Round r = new Round();
        r.number = 1;
        r.starter = u.id;
        play(g, r, u.id, data);
        g.rounds.add(r);
        accepted(g, u, token);
        Outcome o = new Outcome();
        o.game = g;
        o.tempId = Backend.num(data, "gameID");
        o.round = 1;
        return o;
    }

    private Outcome updateGame(Backend.User u, JsonObject req) {
        JsonObject data = req == null ? null : roundData(req);
        if (data == null) {
            return Outcome.error(400, "bad request");
        }
        Game g = games.get(Backend.num(data, "gameID"));
        if (g == null || (g.player1 != u.id && g.player2 != u.id)) {
            return Outcome.error(404, "unknown game");
        }
        String token = Backend.str(data, "updateToken");
        if (!token.isEmpty() && g.updateTokens.contains(token)) {
            Outcome o = Outcome.error(409, "already updated");
            o.game = g;
            return o;
        }
        if (decided(g)) {
            Outcome o = Outcome.error(409, "match decided");
            o.game = g;
            return o;
        }
        int number = Backend.num(data, "roundNumber") > 0 ? Backend.num(data, "roundNumber") : currentRound(g);
        Round r = null;
        for (Round each : g.rounds) {
            if (each.number == number) {
                r = each;
            }
        }
        if (r == null) {
            Round last = last(g);
            if (last == null || !last.complete() || number != last.number + 1 || responder(g, last) != u.id) {
                return Outcome.error(400, "not your round");
            }
            r = new Round();
            r.number = number;
            r.starter = u.id;
            g.rounds.add(r);
        } else if (r.results.containsKey(u.id)) {
            Outcome o = Outcome.error(409, "round already played");
            o.game = g;
            return o;
        }
        play(g, r, u.id, data);
        accepted(g, u, token);
        Outcome o = new Outcome();
        o.game = g;
        o.round = r.number;
        return o;
    }

    /** Records a result the app sent, then lets a seeded opponent take its turns. */
    private void play(Game g, Round r, int user, JsonObject data) {
        JsonArray answers = data.has("userAnswersList") && data.get("userAnswersList").isJsonArray()
                ? data.getAsJsonArray("userAnswersList") : new JsonArray();
        Result result = new Result();
        result.score = Backend.num(data, "score");
        result.raw = answers.toString();
        r.results.put(user, result);
        if (r.questionIds.isEmpty()) {
            StringBuilder ids = new StringBuilder();
            for (JsonElement a : answers) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(Backend.num(a.getAsJsonObject(), "id"));
            }
            r.questionIds = ids.toString();
        }
        if (user == g.player1 || user == g.player2) {
            Backend.User u = b.users.get(user);
            if (u != null && decided(g) && wins(g, user)[0] >= 2) {
                u.mpWins++;
            }
        }
    }

    private void accepted(Game g, Backend.User u, String token) {
        if (!token.isEmpty()) {
            g.updateTokens.add(token);
            g.lastUpdateToken.put(u.id, token);
        }
        g.updated = System.currentTimeMillis();
        botTurns(g);
    }

    /** A seeded opponent answers the open round and starts the next one when it is its turn. */
    private void botTurns(Game g) {
        for (int guard = 0; guard < 10 && !decided(g); guard++) {
            Round last = last(g);
            if (last == null) {
                return;
            }
            if (!last.complete()) {
                int waiting = last.results.containsKey(g.player1) ? g.player2 : g.player1;
                if (!isBot(waiting)) {
                    return;
                }
                Result first = last.results.values().iterator().next();
                last.results.put(waiting, botResult(Svc.parseLenient(first.raw), last.questionIds, new Random(g.id * 31L + last.number)));
            } else {
                int starter = responder(g, last);
                if (!isBot(starter)) {
                    return;
                }
                Round next = new Round();
                next.number = last.number + 1;
                next.starter = starter;
                pickQuestions(g, next);
                next.results.put(starter, botResult(null, next.questionIds, new Random(g.id * 31L + next.number)));
                g.rounds.add(next);
            }
            g.updated = System.currentTimeMillis();
            if (decided(g)) {
                int[] w = wins(g, g.player1);
                Backend.User winner = b.users.get(w[0] >= 2 ? g.player1 : g.player2);
                if (winner != null && winner.bot) {
                    winner.mpWins++;
                }
            }
        }
    }

    private boolean isBot(int id) {
        Backend.User u = b.users.get(id);
        return u != null && u.bot;
    }

    private void pickQuestions(Game g, Round r) {
        Set<Integer> used = new HashSet<>();
        for (Round each : g.rounds) {
            used.addAll(Backend.ids(each.questionIds));
        }
        List<JsonObject> pool = new ArrayList<>();
        for (JsonObject q : Backend.shuffled(b.bank(g.lang), new Random(g.id * 17L + r.number))) {
            if (!used.contains(Backend.num(q, "id"))) {
                pool.add(q);
            }
        }
        r.questions = new JsonArray();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < pool.size() && i < b.setting("roundQuestions"); i++) {
            JsonObject q = b.question(Backend.num(pool.get(i), "id"));
            r.questions.add(q);
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(Backend.num(q, "id"));
        }
        r.questionIds = ids.toString();
    }

    /**
     * Answers for a seeded player: the same questions as the other player's answers (when given)
     * or the round's question ids, each right with a 60% chance; a right answer scores
     * 200 + time left / 100 like the app does.
     */
    private Result botResult(JsonElement otherAnswers, String questionIds, Random random) {
        List<JsonObject> base = new ArrayList<>();
        if (otherAnswers != null && otherAnswers.isJsonArray()) {
            for (JsonElement e : otherAnswers.getAsJsonArray()) {
                base.add(e.getAsJsonObject().deepCopy());
            }
        } else {
            for (int id : Backend.ids(questionIds)) {
                JsonObject q = b.question(id);
                JsonObject a = new JsonObject();
                a.addProperty("id", id);
                a.addProperty("questionType", q != null ? Backend.num(q, "questionType") : 1);
                a.addProperty("question", q != null ? Backend.str(q, "question") : "");
                a.addProperty("correctAnswerText", q != null ? Backend.str(q, "answer1") : "");
                base.add(a);
            }
        }
        JsonArray answers = new JsonArray();
        int total = 0;
        for (JsonObject a : base) {
            boolean correct = random.nextInt(100) < 60;
            double timeLeft = 2000 + random.nextInt(12000);
            int score = correct ? Math.round((float) timeLeft / 100f + 200f) : 0;
            a.addProperty("isCorrect", correct);
            a.addProperty("timeLeft", timeLeft);
            a.addProperty("score", score);
            answers.add(a);
            total += score;
        }
        Result r = new Result();
        r.score = total;
        r.raw = answers.toString();
        return r;
    }

    /** Matches the seed's "newUserGames" give every new player, against seeded opponents. */
    void giveStarterGames(Backend.User u) {
        for (JsonElement e : b.seed.getAsJsonArray("newUserGames")) {
            JsonObject t = e.getAsJsonObject();
            Backend.User op = b.users.get(Backend.num(t, "opponent"));
            if (op == null) {
                continue;
            }
            Game g = new Game();
            g.id = nextGameId++;
            g.gameType = Backend.num(t, "gameType");
            g.player1 = op.id;
            g.player2 = u.id;
            g.lang = u.lang;
            for (JsonElement re : t.getAsJsonArray("rounds")) {
                JsonObject rt = re.getAsJsonObject();
                Round r = new Round();
                r.number = g.rounds.size() + 1;
                r.starter = "user".equals(Backend.str(rt, "starter")) ? u.id : op.id;
                StringBuilder ids = new StringBuilder();
                r.questions = new JsonArray();
                for (JsonElement id : rt.getAsJsonArray("questions")) {
                    if (ids.length() > 0) {
                        ids.append(',');
                    }
                    ids.append(id.getAsInt());
                    JsonObject q = b.question(id.getAsInt());
                    if (q != null) {
                        r.questions.add(q);
                    }
                }
                r.questionIds = ids.toString();
                for (JsonElement who : rt.getAsJsonArray("played")) {
                    int player = "user".equals(who.getAsString()) ? u.id : op.id;
                    r.results.put(player, botResult(null, r.questionIds, new Random(g.id * 31L + r.number + player)));
                }
                g.rounds.add(r);
            }
            g.updated = System.currentTimeMillis();
            games.put(g.id, g);
            botTurns(g);
        }
    }
}
