/*
 * Answers the app's MediaWiki query requests from the seed's "wikipedia" articles, picked by the
 * language taken from the host name, and serves image URLs from the player's uploads or a fixed
 * one-pixel PNG.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * Stand-in for the MediaWiki API at https://&lt;lang&gt;.wikipedia.org/w/api.php (action=query with
 * generator=prefixsearch / gpssearch, titles, pageids or list=search; prop=extracts|pageimages)
 * answering from the seed's made-up articles, and for the image hosts (any path ending in an
 * image extension answers a small picture, or the file a player uploaded).
 */
final class Wiki {

    /** A 1x1 PNG. */
    private static final byte[] PIXEL = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final Backend b;

    Wiki(Backend backend) {
        this.b = backend;
    }

    static boolean isImage(HttpUrl url) {
        String path = url.encodedPath().toLowerCase(Locale.ROOT);
        return path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg")
                || path.endsWith(".gif") || path.endsWith(".webp");
    }

    MockResponse image(HttpUrl url) {
        byte[] uploaded = b.uploads.get(url.toString());
        // Any URL ending in an image extension gets 200 with a picture, even one that no article
        // or upload names, whereas a real image host answers 404 for an unknown file.
        byte[] bytes = uploaded != null ? uploaded : PIXEL;
        return new MockResponse().setResponseCode(200)
                .setHeader("Content-Type", uploaded != null ? "image/jpeg" : "image/png")
                .setBody(new Buffer().write(bytes));
    }

    private List<JsonObject> articles(String lang) {
        List<JsonObject> all = new ArrayList<>();
        List<JsonObject> inLang = new ArrayList<>();
        for (JsonElement e : b.seed.getAsJsonArray("wikipedia")) {
            JsonObject a = e.getAsJsonObject();
            all.add(a);
            if (lang.equals(Backend.str(a, "lang"))) {
                inLang.add(a);
            }
        }
        // When no article has the host's language, every article answers, so a wiki in another
        // language returns the same pages as a real one would not.
        return inLang.isEmpty() ? all : inLang;
    }

    /** Search text as the app sends it: some callers URL-encode it before Retrofit does. */
    private static String plain(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8.name()).trim();
        } catch (Exception e) {
            return text.replace('+', ' ').trim();
        }
    }

    /** "Marie_Curie", "https://en.m.wikipedia.org/wiki/Marie_Curie" and "Marie Curie" name the same page. */
    private static String title(String text) {
        String t = plain(text);
        int wiki = t.indexOf("/wiki/");
        if (wiki >= 0) {
            t = t.substring(wiki + 6);
        }
        return t.replace('_', ' ').trim();
    }

    MockResponse query(HttpUrl url) {
        String lang = url.host().substring(0, url.host().indexOf('.'));
        List<JsonObject> articles = articles(lang);
        String prop = url.queryParameter("prop") == null ? "" : url.queryParameter("prop");
        boolean oneSentence = "1".equals(url.queryParameter("exsentences"));
        int thumbSize = 100;
        try {
            thumbSize = Integer.parseInt(url.queryParameter("pithumbsize"));
        } catch (Exception ignored) {
            // MediaWiki's default size
        }
        JsonObject pages = new JsonObject();
        JsonObject root = new JsonObject();
        root.addProperty("batchcomplete", "");

        if ("search".equals(url.queryParameter("list"))) {
            String search = plain(url.queryParameter("srsearch")).toLowerCase(Locale.ROOT);
            JsonArray hits = new JsonArray();
            for (JsonObject a : articles) {
                if (!search.isEmpty() && (Backend.str(a, "title").toLowerCase(Locale.ROOT).contains(search)
                        || Backend.str(a, "extract").toLowerCase(Locale.ROOT).contains(search))) {
                    JsonObject hit = new JsonObject();
                    hit.addProperty("ns", 0);
                    hit.addProperty("title", Backend.str(a, "title"));
                    hit.addProperty("pageid", Backend.num(a, "pageid"));
                    // The snippet is the plain first sentence of the extract, while MediaWiki's
                    // search snippets are HTML fragments with the matched words wrapped in
                    // searchmatch spans.
                    hit.addProperty("snippet", firstSentence(Backend.str(a, "extract")));
                    hits.add(hit);
                }
            }
            JsonObject query = new JsonObject();
            JsonObject info = new JsonObject();
            info.addProperty("totalhits", hits.size());
            query.add("searchinfo", info);
            query.add("search", hits);
            root.add("query", query);
            return b.json(200, root);
        }

        if ("prefixsearch".equals(url.queryParameter("generator"))) {
            String search = plain(url.queryParameter("gpssearch")).toLowerCase(Locale.ROOT);
            int index = 1;
            List<JsonObject> matches = new ArrayList<>();
            for (JsonObject a : articles) {
                if (!search.isEmpty() && Backend.str(a, "title").toLowerCase(Locale.ROOT).startsWith(search)) {
                    matches.add(a);
                }
            }
            for (JsonObject a : matches) {
                JsonObject page = page(a, prop, oneSentence, thumbSize);
                page.addProperty("index", index++);
                pages.add(String.valueOf(Backend.num(a, "pageid")), page);
            }
        } else if (url.queryParameter("titles") != null || url.queryParameter("pageids") != null) {
            boolean byId = url.queryParameter("titles") == null;
            String[] wanted = (byId ? url.queryParameter("pageids") : url.queryParameter("titles")).split("\\|");
            int missing = -1;
            for (String w : wanted) {
                JsonObject found = null;
                for (JsonObject a : articles) {
                    if (byId ? String.valueOf(Backend.num(a, "pageid")).equals(w.trim())
                            : Backend.str(a, "title").equalsIgnoreCase(title(w))) {
                        found = a;
                    }
                }
                if (found != null) {
                    pages.add(String.valueOf(Backend.num(found, "pageid")), page(found, prop, oneSentence, thumbSize));
                } else {
                    JsonObject page = new JsonObject();
                    page.addProperty("ns", 0);
                    page.addProperty("title", byId ? w : title(w));
                    page.addProperty("missing", "");
                    pages.add(String.valueOf(missing--), page);
                }
            }
        }
        if (pages.size() > 0) {
            JsonObject query = new JsonObject();
            query.add("pages", pages);
            root.add("query", query);
        }
        return b.json(200, root);
    }

    private static JsonObject page(JsonObject a, String prop, boolean oneSentence, int thumbSize) {
        JsonObject page = new JsonObject();
        page.addProperty("pageid", Backend.num(a, "pageid"));
        page.addProperty("ns", 0);
        page.addProperty("title", Backend.str(a, "title"));
        if (prop.contains("extracts")) {
            String extract = Backend.str(a, "extract");
            page.addProperty("extract", oneSentence ? firstSentence(extract) : extract);
        }
        if (prop.contains("pageimages") && !Backend.str(a, "image").isEmpty()) {
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("source", Backend.str(a, "image"));
            // Width and height both get pithumbsize, so every thumbnail is square, while MediaWiki
            // scales the longer side to that size and keeps the image's proportions.
            thumbnail.addProperty("width", thumbSize);
            thumbnail.addProperty("height", thumbSize);
            page.add("thumbnail", thumbnail);
            page.addProperty("pageimage", Backend.str(a, "image").substring(Backend.str(a, "image").lastIndexOf('/') + 1));
        }
        return page;
    }

    private static String firstSentence(String text) {
        int end = text.indexOf(". ");
        return end < 0 ? text : text.substring(0, end + 1);
    }
}
