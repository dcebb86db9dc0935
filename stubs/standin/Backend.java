package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * Stand-in for the game's backend (the "service1.svc/" and "api/" endpoints declared in
 * qualatix.com.quiz360.infra.Quiz360ServiceInterface), for the Wikipedia API and for the image
 * hosts the app loads pictures from. One small HTTP server on 127.0.0.1 answers from in-memory
 * state seeded by stubs/standin/seed.json and changed by what the app sends.
 *
 * The call sites keep their host names: start() points the JVM's proxy settings at this server
 * (HTTPS through CONNECT tunnels, with a certificate made here for each host name and a local root
 * the JVM is told to trust), and sets the native-lib.getE1/getE2 settings that Utils.encrypt uses,
 * so the payloads it encrypts can be read here.
 */
public final class Backend {

    /** Made-up key and IV of the payload encoding shared with the native-lib stand-in. */
    static final String PAYLOAD_KEY = "standin-key-0001";
    static final String PAYLOAD_IV = "standin-iv--0001";

    private static Backend instance;
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    final Gson gson = new Gson();
    final Random random = new Random(360);
    private final Tls tls;
    private final MockWebServer tlsServer = new MockWebServer();
    private final MockWebServer plainServer = new MockWebServer();
    final Games games = new Games(this);
    final Wiki wiki = new Wiki(this);

    // ---- state (reset() rebuilds it from the seed) ----
    JsonObject seed;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, JsonObject> questions = new LinkedHashMap<>();
    final List<JsonObject> reviewQuestions = new ArrayList<>();
    final List<JsonObject> challenges = new ArrayList<>();
    final List<JsonObject> comments = new ArrayList<>();
    final List<JsonObject> ideas = new ArrayList<>();
    final List<JsonObject> reports = new ArrayList<>();
    final List<JsonObject> addedQuestions = new ArrayList<>();
    final List<JsonObject> votes = new ArrayList<>();
    final List<JsonObject> submittedChallenges = new ArrayList<>();
    final List<JsonObject> challengeResults = new ArrayList<>();
    final List<JsonObject> scores = new ArrayList<>();
    final List<JsonObject> questionStats = new ArrayList<>();
    final List<JsonObject> wikipediaSuggestions = new ArrayList<>();
    final List<JsonObject> purchases = new ArrayList<>();
    final List<JsonObject> roundResults = new ArrayList<>();
    final Map<String, byte[]> uploads = new LinkedHashMap<>();
    final Map<String, List<JsonElement>> received = new LinkedHashMap<>();
    final List<String> requests = new ArrayList<>();
    long challengesUpdated;
    int nextUserId;
    int nextReviewId;
    int nextChallengeId;

    /** What GetSystemConfig answers; tests may set them. */
    public volatile boolean upgrade, forceUpgrade;

    /** An "api/" endpoint ("GuessWho", "Challenges", ...) that answers 500 instead; tests may set it. */
    public volatile String failing;

    /** A player: a seeded (bot) user or one the app registered. */
    public static final class User {
        public int id;
        public String token, provider, providerId, providerToken;
        public String displayName, imageUrl, country, lang, device, osVersion;
        public int score, dailyScore, weeklyScore, level, stage, mpWins;
        public int addedQuestions, votes;
        public boolean bot, opponent, adFree;
        public String inviteToken, pushToken;
        public final List<Integer> friends = new ArrayList<>();
        public final Set<Integer> voted = new HashSet<>();
        public JsonObject notificationSettings, randomGameSettings, lastSeen;
    }

    private Backend() throws Exception {
        tls = new Tls();
    }

    /**
     * Starts the stand-in once (later calls return the running one), points the JVM's proxy and
     * trust settings at it, and sets native-lib.getE1/getE2 unless they are already set.
     */
    public static synchronized Backend start() {
        if (instance != null) {
            return instance;
        }
        try {
            Backend backend = new Backend();
            backend.reset();
            backend.listen();
            instance = backend;
            return backend;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    /** The running stand-in, started on first use. */
    public static Backend get() {
        return start();
    }

    private void listen() throws Exception {
        SERVER_LOG.setLevel(Level.WARNING);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tlsServer.setProtocolNegotiationEnabled(false);
        tlsServer.useHttps(tls.serverSocketFactory(), true);
        tlsServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }

            @Override
            public MockResponse peek() {
                // every connection arrives as a CONNECT tunnel that then turns into TLS
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        plainServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        tlsServer.start(loopback, 0);
        plainServer.start(loopback, 0);

        tls.trustRootInJvm();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tlsServer.getPort()));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(plainServer.getPort()));
        // the JVM's default list then keeps localhost and 127.* direct
        System.clearProperty("http.nonProxyHosts");
        if (System.getProperty("native-lib.getE1", "").isEmpty()) {
            System.setProperty("native-lib.getE1", PAYLOAD_KEY);
        }
        if (System.getProperty("native-lib.getE2", "").isEmpty()) {
            System.setProperty("native-lib.getE2", PAYLOAD_IV);
        }
    }

    /** Port of the proxy the app's HTTPS calls go through (CONNECT, then TLS). */
    public int port() {
        return tlsServer.getPort();
    }

    /** Port answering plain HTTP: proxied http:// calls, or direct calls from tests. */
    public int plainPort() {
        return plainServer.getPort();
    }

    /** Direct plain-HTTP address of the stand-in, for example url() + "api/Friends". */
    public String url() {
        return "http://127.0.0.1:" + plainServer.getPort() + "/";
    }

    // ---------------------------------------------------------------- seed and state

    /** Drops everything the app sent and rebuilds the state from the seed file. */
    public synchronized void reset() {
        try {
            seed = readSeed();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the seed file", e);
        }
        users.clear();
        questions.clear();
        reviewQuestions.clear();
        challenges.clear();
        comments.clear();
        for (List<?> list : new List<?>[]{ideas, reports, addedQuestions, votes, submittedChallenges,
                challengeResults, scores, questionStats, wikipediaSuggestions, purchases, roundResults, requests}) {
            list.clear();
        }
        uploads.clear();
        received.clear();
        games.clear();
        upgrade = false;
        forceUpgrade = false;
        failing = null;
        nextUserId = 1000;
        nextReviewId = 700100;
        nextChallengeId = 201;
        challengesUpdated = startOfToday();

        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsInt();
            u.token = "seed-" + u.id;
            u.displayName = str(o, "displayName");
            u.imageUrl = str(o, "imageUrl");
            u.country = str(o, "country");
            u.lang = "en";
            u.score = num(o, "score");
            u.dailyScore = num(o, "dailyScore");
            u.weeklyScore = num(o, "weeklyScore");
            u.level = num(o, "level");
            u.stage = 1;
            u.mpWins = num(o, "mpWins");
            u.bot = true;
            u.opponent = o.has("opponent") && o.get("opponent").getAsBoolean();
            users.put(u.id, u);
        }
        for (String key : new String[]{"questions", "updates"}) {
            for (JsonElement e : seed.getAsJsonArray(key)) {
                questions.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().deepCopy());
            }
        }
        // The questions as they stand now: each fix rewrites its question, the latest last.
        for (JsonElement e : seed.getAsJsonArray("fixes")) {
            JsonObject q = questions.get(e.getAsJsonObject().get("id").getAsInt());
            if (q != null) {
                e.getAsJsonObject().entrySet().forEach(field -> q.add(field.getKey(), field.getValue().deepCopy()));
                q.remove("fixID");
            }
        }
        for (JsonElement e : seed.getAsJsonArray("reviewQuestions")) {
            reviewQuestions.add(e.getAsJsonObject().deepCopy());
        }
        for (JsonElement e : seed.getAsJsonArray("challenges")) {
            challenges.add(e.getAsJsonObject().deepCopy());
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            User author = users.get(c.get("userId").getAsInt());
            c.addProperty("userName", author != null ? author.displayName : "");
            c.addProperty("imageUrl", author != null ? author.imageUrl : "");
            comments.add(c);
        }
    }

    private static JsonObject readSeed() throws Exception {
        String configured = System.getProperty("standin.seed", "");
        File file = configured.isEmpty() ? null : new File(configured);
        if (file == null) {
            // the project root is the working directory of Maven and of the start command
            for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
                File candidate = new File(dir, "stubs/standin/seed.json");
                if (candidate.isFile()) {
                    file = candidate;
                    break;
                }
            }
        }
        if (file != null) {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        InputStream in = Backend.class.getResourceAsStream("seed.json");
        if (in == null) {
            throw new IllegalStateException("stubs/standin/seed.json not found from " + System.getProperty("user.dir"));
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    int setting(String name) {
        return seed.getAsJsonObject("settings").get(name).getAsInt();
    }

    // ---------------------------------------------------------------- what tests read

    /** All players, seeded and registered. */
    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    /**
     * Registers a player as CreateOrUpdateUser does (new token, the seed's default friends and
     * starter games), for tests that start with a logged-in app ("app_token" = user.token).
     */
    public synchronized User addUser(String displayName) {
        JsonObject request = new JsonObject();
        request.addProperty("provider", 1);
        request.addProperty("displayName", displayName);
        return register(request);
    }

    /** The registered player holding this app token, or null. */
    public synchronized User userByToken(String token) {
        for (User u : users.values()) {
            if (u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    /** Bodies received by SubmitUserIdea. */
    public synchronized List<JsonObject> ideas() {
        return new ArrayList<>(ideas);
    }

    /** Bodies received by ReportQuestion. */
    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    /** Questions received by AddUserQuestion (they also join the review questions). */
    public synchronized List<JsonObject> addedQuestions() {
        return new ArrayList<>(addedQuestions);
    }

    /** One entry per vote received by UpdateReviewQuestions: userId, questionId, up. */
    public synchronized List<JsonObject> votes() {
        return new ArrayList<>(votes);
    }

    /** Challenges received by POST Challenge, with the sender's userId. */
    public synchronized List<JsonObject> submittedChallenges() {
        return new ArrayList<>(submittedChallenges);
    }

    /** Decoded challenge results received by POST Challenges. */
    public synchronized List<JsonObject> challengeResults() {
        return new ArrayList<>(challengeResults);
    }

    /** Decoded score items received by UpdateScoreSync / UpdateScore. */
    public synchronized List<JsonObject> scores() {
        return new ArrayList<>(scores);
    }

    /** Decoded multiplayer round results received by PUT/POST Game and Retry. */
    public synchronized List<JsonObject> roundResults() {
        return new ArrayList<>(roundResults);
    }

    /** Comments, seeded and posted (lang, questionID, userName, commentText, ...). */
    public synchronized List<JsonObject> comments() {
        return new ArrayList<>(comments);
    }

    /** Question statistics received by UpdateQuestionsStats (the decoded "stats"). */
    public synchronized List<JsonObject> questionStats() {
        return new ArrayList<>(questionStats);
    }

    /** Bodies received by POST Wikipedia. */
    public synchronized List<JsonObject> wikipediaSuggestions() {
        return new ArrayList<>(wikipediaSuggestions);
    }

    /** Decoded purchases received by GetUserConfig. */
    public synchronized List<JsonObject> purchases() {
        return new ArrayList<>(purchases);
    }

    /** Uploaded files by their URL. */
    public synchronized Map<String, byte[]> uploads() {
        return new LinkedHashMap<>(uploads);
    }

    /** Daily challenges as they are served (without their questions). */
    public synchronized List<JsonObject> challenges() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : challenges) {
            JsonObject copy = c.deepCopy();
            copy.remove("questions");
            list.add(copy);
        }
        return list;
    }

    /** Multiplayer games. */
    public synchronized List<Games.Game> games() {
        return new ArrayList<>(games.all());
    }

    /** Every JSON body received by an endpoint, by its name ("SubmitUserIdea", "Game", ...). */
    public synchronized List<JsonElement> received(String endpoint) {
        List<JsonElement> list = received.get(endpoint);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Every request seen, as "METHOD url", in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Approves the index-th challenge received by POST Challenge: it joins the daily challenges,
     * credited to its sender, and the challenges' update date moves on.
     */
    public synchronized JsonObject approveChallenge(int index) {
        JsonObject sent = submittedChallenges.get(index);
        User author = users.get(sent.get("userId").getAsInt());
        JsonObject c = new JsonObject();
        c.addProperty("id", nextChallengeId++);
        c.addProperty("title", str(sent, "title"));
        c.addProperty("icon", "ic_challenges");
        c.addProperty("category", str(sent, "category"));
        c.addProperty("gameType", 3);
        c.addProperty("credit", author != null ? author.displayName : "");
        c.addProperty("userImageUrl", author != null ? author.imageUrl : "");
        c.addProperty("backgroundColor", "#00ADF5");
        c.addProperty("secondaryColor", "#0083BA");
        c.addProperty("sortOrder", challenges.size() + 1);
        c.addProperty("points", 300);
        JsonArray list = new JsonArray();
        int id = 800000 + c.get("id").getAsInt() * 100;
        if (sent.has("questions") && sent.get("questions").isJsonArray()) {
            for (JsonElement e : sent.getAsJsonArray("questions")) {
                JsonObject q = e.getAsJsonObject().deepCopy();
                if (num(q, "id") <= 0) {
                    q.addProperty("id", ++id);
                }
                if (num(q, "questionType") <= 0) {
                    q.addProperty("questionType", 1);
                }
                list.add(q);
            }
        }
        c.add("questionsList", list);
        challenges.add(c);
        challengesUpdated = System.currentTimeMillis();
        return c.deepCopy();
    }

    // ---------------------------------------------------------------- HTTP

    private MockResponse handle(RecordedRequest request) {
        String line = request.getRequestLine();
        if (line.startsWith("CONNECT ")) {
            return new MockResponse().setResponseCode(200);
        }
        try {
            HttpUrl url = requestUrl(request);
            if (url == null) {
                return text(400, "bad request line");
            }
            Buffer bodyBuffer = request.getBody();
            byte[] bodyBytes = bodyBuffer.readByteArray();
            synchronized (this) {
                requests.add(request.getMethod() + " " + url);
                if (url.host().endsWith("wikipedia.org") && url.encodedPath().startsWith("/w/api.php")) {
                    return wiki.query(url);
                }
                if (Wiki.isImage(url)) {
                    return wiki.image(url);
                }
                List<String> segments = url.pathSegments();
                int svc = segments.indexOf("service1.svc");
                if (svc >= 0 && segments.size() > svc + 1) {
                    String name = segments.get(svc + 1);
                    String body = new String(bodyBytes, StandardCharsets.UTF_8);
                    return Svc.handle(this, name, request.getMethod(), body);
                }
                int api = segments.indexOf("api");
                if (api >= 0 && segments.size() > api + 1) {
                    return Api.handle(this, request, segments.subList(api + 1, segments.size()), url, bodyBytes);
                }
                return text(404, "not found");
            }
        } catch (Exception e) {
            return text(500, String.valueOf(e));
        }
    }

    /** The URL the app asked for, from the request line (absolute when proxied) and Host. */
    private static HttpUrl requestUrl(RecordedRequest request) {
        String[] parts = request.getRequestLine().split(" ");
        if (parts.length < 2) {
            return null;
        }
        String target = parts[1];
        if (target.startsWith("http://") || target.startsWith("https://")) {
            return HttpUrl.parse(target);
        }
        String host = request.getHeader("Host");
        String scheme = request.getTlsVersion() != null ? "https" : "http";
        return HttpUrl.parse(scheme + "://" + (host == null ? "localhost" : host) + target);
    }

    void record(String endpoint, JsonElement body) {
        received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(body == null ? new JsonObject() : body);
    }

    // ---------------------------------------------------------------- responses

    MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(gson.toJson(body));
    }

    static MockResponse text(int code, String message) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "text/plain; charset=utf-8")
                .setBody(message);
    }

    static MockResponse empty(int code) {
        return new MockResponse().setResponseCode(code);
    }

    // ---------------------------------------------------------------- shared helpers

    /** Reads a payload that Utils.encrypt produced (AES/CBC, key and IV from the native-lib settings). */
    static String decrypt(String payload) {
        if (payload == null || payload.isEmpty()) {
            return null;
        }
        try {
            String key = System.getProperty("native-lib.getE1", PAYLOAD_KEY);
            String iv = System.getProperty("native-lib.getE2", PAYLOAD_IV);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            byte[] data = Base64.getMimeDecoder().decode(payload.trim().replace('-', '+').replace('_', '/'));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static JsonObject parseObject(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String key) {
        try {
            return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean bool(JsonObject o, String key) {
        try {
            return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    User register(JsonObject request) {
        String provider = str(request, "provider");
        String providerId = str(request, "id");
        String providerToken = str(request, "providerToken");
        if (!"1".equals(provider) && !provider.isEmpty()) {
            for (User u : users.values()) {
                if (!u.bot && provider.equals(u.provider)
                        && ((!providerId.isEmpty() && providerId.equals(u.providerId))
                        || (!providerToken.isEmpty() && providerToken.equals(u.providerToken)))) {
                    u.device = str(request, "device");
                    u.osVersion = str(request, "osVersion");
                    if (!str(request, "lang").isEmpty()) {
                        u.lang = str(request, "lang");
                    }
                    return u;
                }
            }
        }
        User u = new User();
        u.id = nextUserId++;
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.provider = provider;
        u.providerId = providerId;
        u.providerToken = providerToken;
        u.displayName = str(request, "displayName").isEmpty() ? "Player " + u.id : str(request, "displayName");
        u.imageUrl = str(request, "imageUrl");
        u.country = str(request, "country");
        u.lang = str(request, "lang").isEmpty() ? "en" : str(request, "lang");
        u.device = str(request, "device");
        u.osVersion = str(request, "osVersion");
        u.level = 1;
        u.stage = 1;
        users.put(u.id, u);
        for (JsonElement e : seed.getAsJsonArray("defaultFriends")) {
            befriend(u, users.get(e.getAsInt()));
        }
        games.giveStarterGames(u);
        return u;
    }

    void befriend(User a, User b) {
        if (a == null || b == null || a == b) {
            return;
        }
        if (!a.friends.contains(b.id)) {
            a.friends.add(b.id);
        }
        if (!b.friends.contains(a.id)) {
            b.friends.add(a.id);
        }
    }

    String inviteToken(User u) {
        if (u.inviteToken == null) {
            String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 9; i++) {
                sb.append(chars.charAt(random.nextInt(chars.length())));
            }
            u.inviteToken = sb.toString();
        }
        return u.inviteToken;
    }

    JsonObject friendJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("displayName", u.displayName);
        o.addProperty("imageUrl", u.imageUrl);
        o.addProperty("country", u.country);
        return o;
    }

    JsonObject opponentJson(User u) {
        JsonObject o = friendJson(u);
        o.addProperty("level", u.level);
        o.addProperty("score", u.score);
        return o;
    }

    // ---- leaderboards: rank types 1/2 all time, 3/4 last 24 hours, 5/6 weekly; even = local

    static int metric(User u, int rankType) {
        if (rankType == 3 || rankType == 4) {
            return u.dailyScore;
        }
        if (rankType == 5 || rankType == 6) {
            return u.weeklyScore;
        }
        return u.score;
    }

    List<User> ranked(int rankType, String country) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (country == null || country.isEmpty() || country.equalsIgnoreCase(u.country)) {
                list.add(u);
            }
        }
        list.sort((a, b) -> metric(b, rankType) != metric(a, rankType)
                ? Integer.compare(metric(b, rankType), metric(a, rankType)) : Integer.compare(a.id, b.id));
        return list;
    }

    int rank(User u, int rankType, String country) {
        return ranked(rankType, country).indexOf(u) + 1;
    }

    JsonObject leaderboardRow(User u, int position, int rankType, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("position", position);
        o.addProperty("level", u.level);
        o.addProperty("score", metric(u, rankType));
        o.addProperty("name", u.displayName);
        o.addProperty("imageUrl", u.imageUrl == null ? "" : u.imageUrl);
        o.addProperty("country", u.country == null ? "" : u.country);
        o.addProperty("isUser", u == me);
        return o;
    }

    // ---- badges: one entry per unlocked tier of each group, the highest with its next tier

    private int badgeMetric(User u, String metric) {
        switch (metric) {
            case "rank":
                return rank(u, 1, null);
            case "questions":
                return u.addedQuestions;
            case "votes":
                return u.votes;
            default:
                return u.score;
        }
    }

    private static boolean unlocked(JsonObject tier, String metric, int value) {
        int criteria = tier.get("criteria").getAsInt();
        return "rank".equals(metric) ? value > 0 && value <= criteria : value >= criteria;
    }

    JsonArray badges(User u) {
        JsonArray list = new JsonArray();
        for (JsonElement g : seed.getAsJsonArray("badges")) {
            JsonObject group = g.getAsJsonObject();
            String metric = str(group, "metric");
            int value = badgeMetric(u, metric);
            JsonArray tiers = group.getAsJsonArray("tiers");
            List<JsonObject> entries = new ArrayList<>();
            int firstLocked = -1;
            for (int i = 0; i < tiers.size(); i++) {
                if (unlocked(tiers.get(i).getAsJsonObject(), metric, value)) {
                    entries.add(badgeJson(group, tiers.get(i).getAsJsonObject(), value, true));
                } else if (firstLocked < 0) {
                    firstLocked = i;
                }
            }
            JsonObject next = firstLocked < 0 ? null : badgeJson(group, tiers.get(firstLocked).getAsJsonObject(), value, false);
            if (entries.isEmpty()) {
                if (next != null) {
                    list.add(next);
                }
                continue;
            }
            if (next != null) {
                entries.get(entries.size() - 1).add("nextBadge", next);
            }
            for (JsonObject entry : entries) {
                list.add(entry);
            }
        }
        return list;
    }

    private static JsonObject badgeJson(JsonObject group, JsonObject tier, int value, boolean isUnlocked) {
        JsonObject o = tier.deepCopy();
        o.addProperty("groupId", group.get("groupId").getAsInt());
        o.addProperty("isIncremental", bool(group, "incremental"));
        o.addProperty("isMultiple", false);
        o.addProperty("count", 1);
        o.addProperty("currentScore", value);
        o.addProperty("isUnlocked", isUnlocked);
        o.addProperty("viewType", 0);
        return o;
    }

    Set<Integer> unlockedBadgeIds(User u) {
        Set<Integer> ids = new HashSet<>();
        for (JsonElement e : badges(u)) {
            if (e.getAsJsonObject().get("isUnlocked").getAsBoolean()) {
                ids.add(e.getAsJsonObject().get("id").getAsInt());
            }
        }
        return ids;
    }

    /** Adds a decoded score item (UpdateScoreItem / ChallengeScoreItem) to the player's scores. */
    void addScore(User u, JsonObject item) {
        int points = Math.max(0, num(item, "totalPoints"));
        u.score = Math.max(u.score + points, num(item, "generalScore"));
        u.dailyScore += points;
        u.weeklyScore += points;
        if (num(item, "level") > 0) {
            u.level = num(item, "level");
        }
        if (num(item, "stage") > 0) {
            u.stage = num(item, "stage");
        }
    }

    // ---- questions

    List<JsonObject> bank(String lang) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject q : questions.values()) {
            if (num(q, "id") < 500000 && (str(q, "lang").isEmpty() || str(q, "lang").equals(lang))) {
                list.add(q);
            }
        }
        return list;
    }

    JsonObject question(int id) {
        JsonObject q = questions.get(id);
        if (q == null) {
            for (JsonObject r : reviewQuestions) {
                if (num(r, "id") == id) {
                    q = r;
                }
            }
        }
        if (q == null) {
            return null;
        }
        JsonObject copy = q.deepCopy();
        copy.remove("authorId");
        copy.remove("upVotes");
        copy.remove("downVotes");
        return copy;
    }

    // ---- dates

    static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    static long parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            return -1;
        }
    }

    static long startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static long secondsToMidnight() {
        long left = (startOfToday() + 24L * 3600 * 1000 - System.currentTimeMillis()) / 1000;
        return Math.max(60, left);
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return a;
    }

    static List<Integer> ids(String commaSeparated) {
        List<Integer> list = new ArrayList<>();
        if (commaSeparated == null) {
            return list;
        }
        for (String part : commaSeparated.split(",")) {
            try {
                if (!part.trim().isEmpty()) {
                    list.add(Integer.parseInt(part.trim()));
                }
            } catch (NumberFormatException ignored) {
                // not an id
            }
        }
        return list;
    }

    static JsonPrimitive jsonString(String s) {
        return new JsonPrimitive(s);
    }

    static <T> List<T> shuffled(List<T> list, Random random) {
        List<T> copy = new ArrayList<>(list);
        Collections.shuffle(copy, random);
        return copy;
    }
}
