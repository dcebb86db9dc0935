/*
 * Routes each POST to a handler by endpoint name and keeps every piece of state in the Backend
 * passed in: users, scores, votes, review questions, purchases and reports. The request is
 * recorded before the body check, so unreadable bodies are logged too. CreateOrUpdateUser and
 * GetSystemConfig answer without a token; every other name first needs a user found by its token.
 * ok, status and envelope build the answers, except reviewQuestions, which builds its own
 * envelope: it sends "success" only when more candidates remain than fit on one page. Endpoints
 * that can unlock badges compare the unlocked badge IDs before and after the change, and answer
 * true when a new ID appears. Non-POST requests get 405 as plain text, and unknown names get 404.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;

/**
 * Stand-in for the backend's "service1.svc/" endpoints (POST, JSON body, token in the body). Every
 * answer has the shape the app's services read through Utils.getFirstJsonObject: one object
 * {"&lt;Name&gt;Result": {"statusCode", "statusMessage", "payload"}}. Payloads the app reads with
 * getString are JSON text; those it reads with getJSONObject/getBoolean are objects/booleans.
 * An unknown token or an unreadable body answers without "payload" and with a statusMessage other
 * than "success", which every caller treats as "nothing to store".
 */
final class Svc {

    private Svc() {
    }

    static MockResponse handle(Backend b, String name, String method, String body) {
        if (!"POST".equals(method)) {
            return Backend.text(405, "method not allowed");
        }
        JsonObject req = Backend.parseObject(body);
        b.record(name, req);
        if (req == null) {
            return status(b, name, 400, "bad request");
        }
        switch (name) {
            case "CreateOrUpdateUser":
                return createOrUpdateUser(b, name, req);
            case "GetSystemConfig": {
                JsonObject payload = new JsonObject();
                payload.addProperty("upgrade", String.valueOf(b.upgrade));
                payload.addProperty("forceUpgrade", String.valueOf(b.forceUpgrade));
                return ok(b, name, payload);
            }
            default:
                break;
        }
        Backend.User u = b.userByToken(Backend.str(req, "token"));
        if (u == null) {
            return status(b, name, 401, "invalid token");
        }
        switch (name) {
            case "GetUserConfig":
                return userConfig(b, name, req, u);
            case "GetUserBadges":
                return ok(b, name, Backend.jsonString(b.badges(u).toString()));
            case "GetLeaderboard":
                return leaderboard(b, name, req, u);
            case "GetLeaderboardUserRank":
                return leaderboardUserRank(b, name, req, u);
            case "GetUserTopScoresOffset":
                return userTopScores(b, name, req, u);
            case "GetUserRank":
            case "CheckRankSync":
            case "GetUserRankAndSync":
                return userRank(b, name, req, u);
            case "GetUserCountry":
                if (u.country == null || u.country.isEmpty()) {
                    u.country = b.seed.getAsJsonObject("settings").get("defaultCountry").getAsString();
                }
                return ok(b, name, Backend.jsonString(u.country));
            case "UpdateProfile":
                if (!Backend.str(req, "displayName").isEmpty()) {
                    u.displayName = Backend.str(req, "displayName");
                }
                if (!Backend.str(req, "country").isEmpty()) {
                    u.country = Backend.str(req, "country");
                }
                return ok(b, name, Backend.jsonString(""));
            case "UpdateLang":
                if (!Backend.str(req, "lang").isEmpty()) {
                    u.lang = Backend.str(req, "lang");
                }
                return ok(b, name, Backend.jsonString(""));
            case "UpdateAvatar":
                u.imageUrl = Backend.str(req, "avatar");
                return ok(b, name, Backend.jsonString(""));
            case "UpdateScore":
            case "UpdateScoreSync":
                return updateScore(b, name, req, u);
            case "CheckUserSync":
                return checkUserSync(b, name, req, u);
            case "UpdateQuestionsStats":
                return questionStats(b, name, req, u);
            case "ReportQuestion":
                b.reports.add(withUser(req, u));
                return ok(b, name, Backend.jsonString(""));
            case "SubmitUserIdea":
                b.ideas.add(withUser(req, u));
                return ok(b, name, Backend.jsonString(""));
            case "AddUserQuestion":
                return addUserQuestion(b, name, req, u);
            case "GetQuestionsUpdate":
            case "GetQuestionsUpdateWithTrueFalseEnc":
                return questionsUpdate(b, name, req);
            case "GetQuestionsFix":
                return questionsFix(b, name, req);
            case "GetReviewQuestions":
                return reviewQuestions(b, name, req, u);
            case "UpdateReviewQuestions":
                return updateReviewQuestions(b, name, req, u);
            case "ConnectUserToFacebook":
            case "ConnectUserToGoogle":
                return connectUser(b, name, req, u);
            default:
                return Backend.text(404, "unknown endpoint " + name);
        }
    }

    // ---------------------------------------------------------------- envelopes

    static MockResponse ok(Backend b, String name, JsonElement payload) {
        JsonObject inner = new JsonObject();
        inner.addProperty("statusCode", 200);
        inner.addProperty("statusMessage", "success");
        inner.add("payload", payload);
        return envelope(b, name, inner);
    }

    static MockResponse status(Backend b, String name, int code, String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("statusCode", code);
        inner.addProperty("statusMessage", message);
        return envelope(b, name, inner);
    }

    private static MockResponse envelope(Backend b, String name, JsonObject inner) {
        JsonObject outer = new JsonObject();
        outer.add(name + "Result", inner);
        return b.json(200, outer);
    }

    private static JsonObject withUser(JsonObject req, Backend.User u) {
        JsonObject copy = req.deepCopy();
        copy.remove("token");
        copy.addProperty("userId", u.id);
        return copy;
    }

    // ---------------------------------------------------------------- users

    private static MockResponse createOrUpdateUser(Backend b, String name, JsonObject req) {
        Backend.User u = b.register(req);
        JsonObject payload = new JsonObject();
        payload.addProperty("display_name", u.displayName);
        payload.addProperty("token", u.token);
        payload.addProperty("imageUrl", u.imageUrl == null ? "" : u.imageUrl);
        payload.addProperty("country", u.country == null ? "" : u.country);
        payload.addProperty("score", u.score);
        payload.addProperty("level", u.level);
        payload.addProperty("stage", u.stage);
        payload.addProperty("mpWins", u.mpWins);
        payload.addProperty("id", u.id);
        return ok(b, name, payload);
    }

    private static MockResponse connectUser(Backend b, String name, JsonObject req, Backend.User u) {
        String providerToken = Backend.str(req, "providerToken");
        String provider = name.endsWith("Facebook") ? "2" : "3";
        if (providerToken.isEmpty()) {
            return status(b, name, 400, "bad request");
        }
        for (Backend.User other : b.users.values()) {
            if (other != u && provider.equals(other.provider) && providerToken.equals(other.providerToken)) {
                return status(b, name, 409, "exist");
            }
        }
        u.provider = provider;
        u.providerToken = providerToken;
        if (!Backend.str(req, "id").isEmpty()) {
            u.providerId = Backend.str(req, "id");
        }
        return ok(b, name, Backend.jsonString(u.token));
    }

    private static MockResponse userConfig(Backend b, String name, JsonObject req, Backend.User u) {
        JsonObject purchase = Backend.parseObject(Backend.decrypt(Backend.str(req, "pl")));
        if (purchase == null) {
            return status(b, name, 400, "bad request");
        }
        purchase.addProperty("userId", u.id);
        b.purchases.add(purchase);
        // the purchase token comes from the billing library only after a purchase
        if ("remove_ads".equals(Backend.str(purchase, "product")) && !Backend.str(purchase, "pt").isEmpty()) {
            u.adFree = true;
            return ok(b, name, Backend.jsonString(""));
        }
        return status(b, name, 402, "not purchased");
    }

    // ---------------------------------------------------------------- leaderboards and rank

    private static MockResponse leaderboard(Backend b, String name, JsonObject req, Backend.User u) {
        int period = Backend.num(req, "period");
        if (period < 1 || period > 6) {
            period = 1;
        }
        String country = Backend.str(req, "country");
        List<Backend.User> ranked = b.ranked(period, country);
        int offset = Math.max(0, Backend.num(req, "offset"));
        int size = b.setting("leaderboardPageSize");
        JsonArray rows = new JsonArray();
        for (int i = offset; i < ranked.size() && i < offset + size; i++) {
            rows.add(b.leaderboardRow(ranked.get(i), i + 1, period, u));
        }
        return ok(b, name, Backend.jsonString(rows.toString()));
    }

    private static String localCountry(int rankType, JsonObject req, Backend.User u) {
        if (rankType % 2 != 0) {
            return null;
        }
        String country = Backend.str(req, "country");
        return country.isEmpty() ? u.country : country;
    }

    private static MockResponse leaderboardUserRank(Backend b, String name, JsonObject req, Backend.User u) {
        int rankType = Math.max(1, Backend.num(req, "rankType"));
        JsonObject payload = new JsonObject();
        payload.addProperty("rank", b.rank(u, rankType, localCountry(rankType, req, u)));
        payload.addProperty("score", u.score);
        payload.addProperty("dailyScore", u.dailyScore);
        payload.addProperty("weeklyScore", u.weeklyScore);
        return ok(b, name, Backend.jsonString(payload.toString()));
    }

    private static MockResponse userTopScores(Backend b, String name, JsonObject req, Backend.User u) {
        int rankType = Math.max(1, Backend.num(req, "rankType"));
        List<Backend.User> ranked = b.ranked(rankType, localCountry(rankType, req, u));
        int index = ranked.indexOf(u);
        if (index < 0) {
            index = 0;
        }
        JsonArray rows = new JsonArray();
        for (int i = Math.max(0, index - 10); i < ranked.size() && i <= index + 10; i++) {
            rows.add(b.leaderboardRow(ranked.get(i), i + 1, rankType, u));
        }
        return ok(b, name, Backend.jsonString(rows.toString()));
    }

    private static MockResponse userRank(Backend b, String name, JsonObject req, Backend.User u) {
        if (!Backend.str(req, "lang").isEmpty()) {
            u.lang = Backend.str(req, "lang");
        }
        if (!Backend.str(req, "country").isEmpty()) {
            u.country = Backend.str(req, "country");
        }
        int rank = b.rank(u, 1, null);
        int next = Backend.num(req, "next");
        JsonObject payload = new JsonObject();
        payload.addProperty("rankAllTime", rank);
        payload.addProperty("rank24Hours", b.rank(u, 3, null));
        payload.addProperty("rankLocal", b.rank(u, 2, u.country));
        // the rank badge the app is waiting for ("next") is reached
        payload.addProperty("checkBadge", next > 0 && rank <= next);
        return ok(b, name, payload);
    }

    // ---------------------------------------------------------------- scores

    private static MockResponse updateScore(Backend b, String name, JsonObject req, Backend.User u) {
        JsonObject item = Backend.parseObject(Backend.decrypt(Backend.str(req, "updateScoreItem")));
        if (item == null) {
            return status(b, name, 400, "bad request");
        }
        Set<Integer> before = b.unlockedBadgeIds(u);
        b.addScore(u, item);
        item.addProperty("userId", u.id);
        b.scores.add(item);
        return ok(b, name, new JsonPrimitive(!before.containsAll(b.unlockedBadgeIds(u))));
    }

    private static MockResponse checkUserSync(Backend b, String name, JsonObject req, Backend.User u) {
        JsonObject item = Backend.parseObject(Backend.decrypt(Backend.str(req, "updateScoreItem")));
        if (item == null) {
            return status(b, name, 400, "bad request");
        }
        u.score = Math.max(u.score, Backend.num(item, "generalScore"));
        u.mpWins = Math.max(u.mpWins, Backend.num(item, "mpWins"));
        JsonObject payload = new JsonObject();
        payload.addProperty("score", u.score);
        payload.addProperty("mpWins", u.mpWins);
        payload.addProperty("sync", true);
        return ok(b, name, payload);
    }

    private static MockResponse questionStats(Backend b, String name, JsonObject req, Backend.User u) {
        JsonObject stats = Backend.parseObject(Backend.str(req, "stats"));
        if (stats == null) {
            return status(b, name, 400, "bad request");
        }
        stats.addProperty("userId", u.id);
        b.questionStats.add(stats);
        return ok(b, name, Backend.jsonString(""));
    }

    // ---------------------------------------------------------------- questions

    private static MockResponse addUserQuestion(Backend b, String name, JsonObject req, Backend.User u) {
        if (Backend.str(req, "question").isEmpty() || Backend.str(req, "correctAnswer").isEmpty()) {
            return status(b, name, 400, "bad request");
        }
        Set<Integer> before = b.unlockedBadgeIds(u);
        JsonObject q = new JsonObject();
        q.addProperty("id", b.nextReviewId++);
        q.addProperty("authorId", u.id);
        q.addProperty("category", Backend.str(req, "category"));
        q.addProperty("questionType", 1);
        q.addProperty("question", Backend.str(req, "question"));
        q.addProperty("answer1", Backend.str(req, "correctAnswer"));
        q.addProperty("answer2", Backend.str(req, "wrongAnswer1"));
        q.addProperty("answer3", Backend.str(req, "wrongAnswer2"));
        q.addProperty("answer4", Backend.str(req, "wrongAnswer3"));
        q.addProperty("correct", 1);
        q.addProperty("level", Backend.num(req, "difficultyLevel"));
        q.addProperty("target", Backend.str(req, "target"));
        q.addProperty("wikipedia", Backend.str(req, "wikipedia"));
        q.addProperty("lang", Backend.str(req, "language").isEmpty() ? u.lang : Backend.str(req, "language"));
        b.reviewQuestions.add(q);
        b.addedQuestions.add(withUser(req, u));
        u.addedQuestions++;
        return ok(b, name, new JsonPrimitive(!before.containsAll(b.unlockedBadgeIds(u))));
    }

    private static boolean trueFalse(JsonObject q) {
        int type = Backend.num(q, "questionType");
        return type == 9 || type == 10;
    }

    private static MockResponse questionsUpdate(Backend b, String name, JsonObject req) {
        int lastID = Backend.num(req, "lastID");
        int lastTrueFalseID = Backend.num(req, "lastTrueFalseID");
        String lang = Backend.str(req, "lang");
        JsonArray list = new JsonArray();
        for (JsonElement e : b.seed.getAsJsonArray("updates")) {
            JsonObject q = e.getAsJsonObject();
            boolean langOk = Backend.str(q, "lang").isEmpty() || Backend.str(q, "lang").equals(lang);
            int id = Backend.num(q, "id");
            if (langOk && id > (trueFalse(q) ? lastTrueFalseID : lastID)) {
                list.add(b.question(id));
            }
        }
        return ok(b, name, Backend.jsonString(list.toString()));
    }

    private static MockResponse questionsFix(Backend b, String name, JsonObject req) {
        int lastID = Backend.num(req, "lastID");
        String lang = Backend.str(req, "lang");
        JsonArray list = new JsonArray();
        for (JsonElement e : b.seed.getAsJsonArray("fixes")) {
            JsonObject q = e.getAsJsonObject();
            if (Backend.num(q, "fixID") > lastID
                    && (Backend.str(q, "lang").isEmpty() || Backend.str(q, "lang").equals(lang))) {
                list.add(q.deepCopy());
            }
        }
        return ok(b, name, Backend.jsonString(list.toString()));
    }

    private static MockResponse reviewQuestions(Backend b, String name, JsonObject req, Backend.User u) {
        int lastID = Backend.num(req, "lastID");
        String lang = Backend.str(req, "lang");
        List<JsonObject> candidates = new ArrayList<>();
        for (JsonObject q : b.reviewQuestions) {
            int id = Backend.num(q, "id");
            boolean langOk = Backend.str(q, "lang").isEmpty() || lang.isEmpty() || Backend.str(q, "lang").equals(lang);
            if (id > lastID && langOk && Backend.num(q, "authorId") != u.id && !u.voted.contains(id)) {
                candidates.add(q);
            }
        }
        candidates.sort((x, y) -> Integer.compare(Backend.num(x, "id"), Backend.num(y, "id")));
        int size = b.setting("reviewPageSize");
        JsonArray page = new JsonArray();
        for (int i = 0; i < candidates.size() && i < size; i++) {
            page.add(b.question(Backend.num(candidates.get(i), "id")));
        }
        JsonObject inner = new JsonObject();
        inner.addProperty("statusCode", 200);
        inner.addProperty("statusMessage", candidates.size() > size ? "success" : "not available");
        inner.addProperty("payload", page.toString());
        JsonObject outer = new JsonObject();
        outer.add(name + "Result", inner);
        return b.json(200, outer);
    }

    private static MockResponse updateReviewQuestions(Backend b, String name, JsonObject req, Backend.User u) {
        Set<Integer> before = b.unlockedBadgeIds(u);
        int count = 0;
        for (String key : new String[]{"upvotes", "downvotes"}) {
            for (int id : Backend.ids(Backend.str(req, key))) {
                JsonObject vote = new JsonObject();
                vote.addProperty("userId", u.id);
                vote.addProperty("questionId", id);
                vote.addProperty("up", key.equals("upvotes"));
                b.votes.add(vote);
                u.voted.add(id);
                for (JsonObject q : b.reviewQuestions) {
                    if (Backend.num(q, "id") == id) {
                        String counter = key.equals("upvotes") ? "upVotes" : "downVotes";
                        q.addProperty(counter, Backend.num(q, counter) + 1);
                    }
                }
                count++;
            }
        }
        u.votes += count;
        return ok(b, name, new JsonPrimitive(!before.containsAll(b.unlockedBadgeIds(u))));
    }

    static JsonElement parseLenient(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (Exception e) {
            return null;
        }
    }
}
