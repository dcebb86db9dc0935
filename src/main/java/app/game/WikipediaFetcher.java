package app.game;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import qualatix.com.quiz360.model.GuessWhoQuestion;

/**
 * Fetches the plain-text intro of a question's Wikipedia article and stores it on the question as
 * its abstract. The request runs in the background; until it answers, and when it fails, the
 * abstract stays as it was.
 */
public class WikipediaFetcher {

    /**
     * wikilink is an article link (".../wiki/Title") or a bare title. maxChars caps the intro
     * length; Wikipedia cuts a longer intro and ends it with "...".
     */
    public void fetch(final GuessWhoQuestion question, String lang, String wikilink, int maxChars) {
        if (wikilink == null || wikilink.isEmpty()) {
            return;
        }
        String title = wikilink;
        int wikiPath = title.indexOf("/wiki/");
        if (wikiPath >= 0) {
            // Only a link's path is percent-encoded, and a "+" in it is a plus sign. A bare title
            // is sent as it is.
            title = Uri.decode(title.substring(wikiPath + "/wiki/".length()));
        }

        // Like WikipediaUrls, an unset language falls back to English Wikipedia. Retrofit requires
        // a base URL ending in "/", hence the slash after api.php.
        String host = (lang == null || lang.isEmpty()) ? "en" : lang;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://" + host + ".wikipedia.org/w/api.php/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder().build())
                .build();
        Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);

        Map<String, String> params = new HashMap<String, String>();
        params.put("format", "json");
        params.put("action", "query");
        params.put("prop", "extracts");
        params.put("exintro", "1");
        params.put("explaintext", "1");
        params.put("redirects", "1");
        params.put("exchars", String.valueOf(maxChars));
        params.put("titles", title);

        service.getWikipediaContent(params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body != null && body.has("query") && body.getAsJsonObject("query").has("pages")) {
                    // Pages are keyed by page id; the first page with an extract is used.
                    JsonObject pages = body.getAsJsonObject("query").getAsJsonObject("pages");
                    for (Map.Entry<String, JsonElement> entry : pages.entrySet()) {
                        JsonObject page = entry.getValue().getAsJsonObject();
                        if (page.has("extract")) {
                            question.setWikipediaAbstract(page.get("extract").getAsString());
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }
}
