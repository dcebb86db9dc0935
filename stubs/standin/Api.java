/*
 * Routes one "api/" request by "METHOD first-segment" to a handler that reads and changes the
 * shared Backend state (users, questions, challenges, comments, uploads). Uploads are routed
 * before the body is decoded as UTF-8 text, because their body is multipart. Every other request
 * is recorded under its endpoint name before any check, so refused calls are still logged. Then
 * the "token" header must match a user (401 otherwise), and the endpoint named in Backend.failing
 * answers 500. Backend.handle calls this while holding the Backend's lock, so the handlers do no
 * locking of their own.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the backend's "api/" endpoints (the app token travels in the "token" header).
 * Answers are the plain JSON the Retrofit converters read (lists, objects, booleans, ints, JSON
 * strings); an unknown token answers 401, a request that cannot be read 400, an unknown game or
 * friend 404 and an update already applied 409, which the callers' error paths expect.
 */
final class Api {

    private Api() {
    }

    static MockResponse handle(Backend b, RecordedRequest request, List<String> path, HttpUrl url, byte[] bodyBytes) {
        String method = request.getMethod();
        String first = path.get(0);
        if ("upload".equals(first)) {
            return upload(b, request, bodyBytes);
        }
        String body = new String(bodyBytes, StandardCharsets.UTF_8);
        JsonElement json = body.isEmpty() ? null : Svc.parseLenient(body);
        b.record(first, json);
        Backend.User u = b.userByToken(request.getHeader("token") == null ? "" : request.getHeader("token"));
        if (u == null) {
            return Backend.text(401, "invalid token");
        }
        if (first.equals(b.failing)) {
            return Backend.text(500, "server error");
        }
        JsonObject req = json != null && json.isJsonObject() ? json.getAsJsonObject() : null;
        String route = method + " " + first;
        switch (route) {
            case "GET Friends": {
                JsonArray list = new JsonArray();
                for (int id : u.friends) {
                    list.add(b.friendJson(b.users.get(id)));
                }
                return b.json(200, list);
            }
            case "PUT Friends":
                return addFriend(b, u, Backend.str(req, "id"));
            case "PUT InviteToken":
                return addFriend(b, u, Backend.str(req, "inviteToken"));
            case "GET GetInviteToken":
            case "GET GetFriendRequest":
                return b.json(200, new JsonPrimitive(b.inviteToken(u)));
            case "GET Game":
                return b.games.list(u, path.size() > 1 ? path.get(1) : "");
            case "PUT Game":
                return b.games.create(u, req);
            case "POST Game":
                return b.games.update(u, req);
            case "DELETE Game":
                return b.games.delete(u, url.queryParameter("id"));
            case "PUT Retry":
                return b.games.retry(u, req);
            case "GET SearchRandom":
                return searchRandom(b, u, path);
            case "GET SearchChallengeQuestions":
                return searchQuestions(b, path);
            case "GET questions":
                return questionsByIds(b, path);
            case "GET Challenges":
                if (path.size() > 1 && "refresh".equals(path.get(1))) {
                    return refresh(b, url.queryParameter("updateDate"));
                }
                return dailyChallenges(b, url.queryParameter("updateDate"));
            case "POST Challenges":
                return challengeResult(b, u, req);
            case "POST Challenge":
                if (req == null) {
                    return Backend.text(400, "bad request");
                }
                JsonObject challenge = req.deepCopy();
                challenge.addProperty("userId", u.id);
                b.submittedChallenges.add(challenge);
                return Backend.empty(200);
            case "PUT Wikipedia":
                return metadata(b, json, body);
            case "POST Wikipedia":
                return wikipediaSuggestion(b, u, req);
            case "GET GuessWho":
                return guessWho(b, path);
            case "POST Comments":
                return postComment(b, u, req);
            case "GET Comments":
                return comments(b, path);
            case "PUT FCM":
                if (req == null) {
                    return Backend.text(400, "bad request");
                }
                u.pushToken = Backend.str(req, "pushToken");
                return Backend.empty(200);
            case "POST UpdateLastSeen":
                u.lastSeen = req;
                return Backend.empty(200);
            case "PUT NotificationsSettings":
                u.notificationSettings = req;
                return Backend.empty(200);
            case "PUT MPRandomGameSettings":
                u.randomGameSettings = req;
                return Backend.empty(200);
            default:
                return Backend.text(404, "unknown endpoint " + route);
        }
    }

    // ---------------------------------------------------------------- friends and opponents

    private static MockResponse addFriend(Backend b, Backend.User u, String idOrToken) {
        if (idOrToken.isEmpty()) {
            return Backend.text(400, "missing id");
        }
        Backend.User friend = null;
        for (Backend.User other : b.users.values()) {
            if (idOrToken.equals(other.inviteToken) || idOrToken.equals(String.valueOf(other.id))) {
                friend = other;
            }
        }
        if (friend == null) {
            return Backend.text(404, "unknown invite");
        }
        if (friend == u) {
            return Backend.text(400, "cannot befriend yourself");
        }
        b.befriend(u, friend);
        return b.json(200, b.friendJson(friend));
    }

    private static MockResponse searchRandom(Backend b, Backend.User u, List<String> path) {
        int score;
        try {
            score = Integer.parseInt(path.get(1));
        } catch (Exception e) {
            return Backend.text(400, "bad score");
        }
        List<Backend.User> candidates = new ArrayList<>();
        for (Backend.User other : b.users.values()) {
            if (other.opponent && other != u) {
                candidates.add(other);
            }
        }
        if (candidates.isEmpty()) {
            return Backend.text(404, "no opponent");
        }
        candidates.sort((x, y) -> Integer.compare(Math.abs(x.score - score), Math.abs(y.score - score)));
        Backend.User picked = candidates.get(b.random.nextInt(Math.min(3, candidates.size())));
        return b.json(200, b.opponentJson(picked));
    }

    // ---------------------------------------------------------------- questions

    private static MockResponse searchQuestions(Backend b, List<String> path) {
        if (path.size() < 3) {
            return Backend.text(400, "bad request");
        }
        String value = path.get(2).toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (JsonObject q : b.bank(path.get(1))) {
            if (Backend.str(q, "question").toLowerCase(Locale.ROOT).contains(value)
                    || Backend.str(q, "answer1").toLowerCase(Locale.ROOT).contains(value)) {
                list.add(b.question(Backend.num(q, "id")));
            }
            if (list.size() >= 30) {
                break;
            }
        }
        return b.json(200, list);
    }

    private static MockResponse questionsByIds(Backend b, List<String> path) {
        if (path.size() < 3) {
            return Backend.text(400, "bad request");
        }
        JsonArray list = new JsonArray();
        for (int id : Backend.ids(path.get(2))) {
            JsonObject q = b.question(id);
            if (q != null) {
                list.add(q);
            }
        }
        return b.json(200, list);
    }

    private static MockResponse metadata(Backend b, JsonElement json, String body) {
        String ids = json != null && json.isJsonPrimitive() ? json.getAsString() : body;
        JsonArray list = new JsonArray();
        for (int id : Backend.ids(ids)) {
            JsonObject q = b.questions.get(id);
            if (q != null && (!Backend.str(q, "wikipedia").isEmpty() || !Backend.str(q, "youtube").isEmpty())) {
                JsonObject m = new JsonObject();
                m.addProperty("id", id);
                if (!Backend.str(q, "wikipedia").isEmpty()) {
                    m.addProperty("wikilink", Backend.str(q, "wikipedia"));
                }
                if (!Backend.str(q, "youtube").isEmpty()) {
                    m.addProperty("youtube", Backend.str(q, "youtube"));
                }
                list.add(m);
            }
        }
        return b.json(200, list);
    }

    private static MockResponse wikipediaSuggestion(Backend b, Backend.User u, JsonObject req) {
        if (req == null || Backend.str(req, "wikipediaTitle").isEmpty()) {
            return Backend.text(400, "bad request");
        }
        JsonObject copy = req.deepCopy();
        copy.addProperty("userId", u.id);
        b.wikipediaSuggestions.add(copy);
        JsonObject q = b.questions.get(Backend.num(req, "questionID"));
        if (q != null) {
            q.addProperty("wikipedia", Backend.str(req, "wikipediaTitle"));
        }
        return Backend.empty(200);
    }

    private static MockResponse guessWho(Backend b, List<String> path) {
        String target = path.size() > 2 ? path.get(2) : "all";
        JsonArray list = new JsonArray();
        for (JsonElement e : b.seed.getAsJsonArray("guessWho")) {
            JsonObject q = e.getAsJsonObject();
            if ("all".equals(target) || target.equalsIgnoreCase(Backend.str(q, "category"))) {
                list.add(q.deepCopy());
            }
        }
        return b.json(200, list);
    }

    // ---------------------------------------------------------------- challenges

    private static MockResponse dailyChallenges(Backend b, String updateDate) {
        JsonArray list = new JsonArray();
        for (JsonObject c : b.challenges) {
            JsonObject copy = c.deepCopy();
            if (copy.has("questions")) {
                JsonArray questions = new JsonArray();
                for (JsonElement id : copy.getAsJsonArray("questions")) {
                    JsonObject q = b.question(id.getAsInt());
                    if (q != null) {
                        q.addProperty("challengeQuestion", true);
                        // the challenge screens add the question mark themselves
                        String text = Backend.str(q, "question");
                        if (text.endsWith("?")) {
                            q.addProperty("question", text.substring(0, text.length() - 1));
                        }
                        questions.add(q);
                    }
                }
                copy.remove("questions");
                copy.add("questionsList", questions);
            }
            list.add(copy);
        }
        JsonObject daily = new JsonObject();
        daily.add("challengesList", list);
        daily.addProperty("updateDate", Backend.format(b.challengesUpdated, "yyyy-MM-dd'T'HH:mm:ss"));
        daily.addProperty("refreshNeeded", changedSince(b, updateDate));
        return b.json(200, daily).setHeader("time-remains", String.valueOf(Backend.secondsToMidnight()));
    }

    private static boolean changedSince(Backend b, String updateDate) {
        long since = Backend.parse(updateDate, "yyyy-MM-dd'T'HH:mm:ss");
        return since < 0 || b.challengesUpdated / 1000 > since / 1000;
    }

    private static MockResponse refresh(Backend b, String updateDate) {
        return b.json(200, new JsonPrimitive(changedSince(b, updateDate)));
    }

    private static MockResponse challengeResult(Backend b, Backend.User u, JsonObject req) {
        JsonObject item = Backend.parseObject(Backend.decrypt(Backend.str(req, "hash")));
        if (item == null) {
            return Backend.text(400, "bad request");
        }
        Set<Integer> before = b.unlockedBadgeIds(u);
        b.addScore(u, item);
        item.addProperty("userId", u.id);
        b.challengeResults.add(item);
        return b.json(200, new JsonPrimitive(!before.containsAll(b.unlockedBadgeIds(u))));
    }

    // ---------------------------------------------------------------- comments

    private static MockResponse postComment(Backend b, Backend.User u, JsonObject req) {
        if (req == null || Backend.str(req, "commentText").trim().isEmpty() || Backend.num(req, "questionID") == 0) {
            return Backend.text(400, "bad request");
        }
        JsonObject c = new JsonObject();
        c.addProperty("lang", Backend.str(req, "lang"));
        c.addProperty("questionID", Backend.num(req, "questionID"));
        c.addProperty("entID", Backend.num(req, "entID"));
        c.addProperty("userId", u.id);
        c.addProperty("userName", u.displayName);
        c.addProperty("imageUrl", u.imageUrl == null ? "" : u.imageUrl);
        c.addProperty("commentText", Backend.str(req, "commentText").trim());
        c.addProperty("commentDate", Backend.format(System.currentTimeMillis(), "MMM dd, yyyy"));
        b.comments.add(c);
        return Backend.empty(200);
    }

    private static MockResponse comments(Backend b, List<String> path) {
        if (path.size() < 3) {
            return Backend.text(400, "bad request");
        }
        String lang = path.get(1);
        int questionId;
        try {
            questionId = Integer.parseInt(path.get(2));
        } catch (NumberFormatException e) {
            return Backend.text(400, "bad question id");
        }
        JsonArray list = new JsonArray();
        for (JsonObject c : b.comments) {
            if (Backend.num(c, "questionID") == questionId && lang.equals(Backend.str(c, "lang"))) {
                JsonObject o = new JsonObject();
                o.addProperty("commentText", Backend.str(c, "commentText"));
                o.addProperty("userName", Backend.str(c, "userName"));
                o.addProperty("imageUrl", Backend.str(c, "imageUrl"));
                o.addProperty("commentDate", Backend.str(c, "commentDate"));
                list.add(o);
            }
        }
        return b.json(200, list);
    }

    // ---------------------------------------------------------------- uploads

    /** Multipart upload: the "picture" part becomes the player's photo at a files.example URL. */
    private static MockResponse upload(Backend b, RecordedRequest request, byte[] body) {
        b.record("upload", null);
        Backend.User u = b.userByToken(request.getHeader("token") == null ? "" : request.getHeader("token"));
        if (u == null) {
            return Backend.text(401, "invalid token");
        }
        byte[] picture = part(request.getHeader("Content-Type"), body, "picture");
        if (picture == null) {
            return Backend.text(400, "no picture part");
        }
        String url = "https://files.example/img/upload-" + u.id + "-" + (b.uploads.size() + 1) + ".jpg";
        b.uploads.put(url, picture);
        u.imageUrl = url;
        JsonObject answer = new JsonObject();
        answer.addProperty("url", url);
        return b.json(200, answer);
    }

    private static byte[] part(String contentType, byte[] body, String name) {
        MediaType type = contentType == null ? null : MediaType.parse(contentType);
        String boundary = type == null ? null : type.parameter("boundary");
        if (boundary == null) {
            return null;
        }
        try (MultipartReader reader = new MultipartReader(new Buffer().write(body), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                if (disposition != null && disposition.contains("name=\"" + name + "\"")) {
                    return part.body().readByteArray();
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
