/*
 * Handles the MediaWiki summary response requested by ReviewAdapter.loadWikiSummary for one
 * question row. For each returned page with an extract, it starts a thumbnail load through
 * WikiImageTarget, cleans the text, caches it on the review item, shows a shortened version and
 * reveals the read-more button. A page without an extract falls back to the adapter's
 * search/selection state. The loading bar is hidden after a parsed response or a network failure,
 * and parsing exceptions are recorded.
 */
package app.quiz.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import qualatix.com.quiz360.model.QuestionReviewItem;

class WikiSummaryCallback implements Callback<JsonObject> {
     /**
      * Captured when the request was made; the response is written into this holder and item
      * whenever it arrives.
      */
     final ReviewAdapter reviewAdapter;
    final  ReviewAdapter.QuestionViewHolder holder;
    final  QuestionReviewItem item;
    final  Button readMoreButton;
    final  ProgressBar loadingBar;

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

        try {
            JsonObject jsonResponse = response.body();
            if (jsonResponse.has("query")) {
                if(jsonResponse.getAsJsonObject("query").has("pages")) {
                    JsonObject pages = jsonResponse.getAsJsonObject("query").getAsJsonObject("pages");
                    if(pages != null) {
                        for (Map.Entry<String, JsonElement> entry : pages.entrySet()) {
                            if (entry != null && entry.getValue() != null) {
                                JsonObject page = entry.getValue().getAsJsonObject();
                                if (page != null && page.get("extract") != null) {
                                    String extract = page.get("extract").getAsString();
                                    if (page.has("thumbnail")) {
                                        String logoURL = page.get("thumbnail").getAsJsonObject().get("source").getAsString();
                                        if (logoURL != null && !logoURL.isEmpty()) {
                                            Picasso.get().load(logoURL).into(new WikiImageTarget(this, logoURL));
                                        }
                                    }
                                    if (extract != null && !extract.isEmpty()) {
                                        // Drops the first bracketed group near the start, so "Rome
                                        // (Italian: Roma) is" becomes "Rome is".
                                        String finalText = reviewAdapter.removeParentheses(extract, '(', ')');
                                        List<String> acronyms = new ArrayList<String>();
                                        // Matches three characters from Latin letters, digits,
                                        // hyphen, comma, apostrophe or the Hebrew block, followed
                                        // by a period and a space. Short abbreviations such as
                                        // "U.S. " do not match.
                                        Pattern pattern = Pattern.compile("[-,a-zA-Z0-9\\u0590-\\u05fe']{3}\\.[ ]");
                                        Matcher matcher = pattern.matcher(finalText);
                                        while (matcher.find()) {
                                            acronyms.add(matcher.group());
                                        }
                                        for (int i = 0; i < acronyms.size(); i++) {
                                            // Each match becomes the same three characters plus a
                                            // period and a blank line, so "in 1889. It" becomes
                                            // "in 1889.\r\n\r\nIt". replace covers every
                                            // occurrence, so a repeated match is harmless.
                                            finalText = finalText.replace(acronyms.get(i), acronyms.get(i).substring(0, 3) + ".\r\n\r\n");
                                        }
                                        // The full cleaned text is cached for read more and for
                                        // rebinding. The view shows the first 195 characters plus
                                        // "..." when the text is longer than 300, so a
                                        // 400-character text shows 198.
                                        item.setWikiText(finalText);
                                        if (finalText.length() > 300) {
                                            holder.wikiText.setText((finalText.substring(0, 195) + "..."));
                                        } else {
                                            holder.wikiText.setText(finalText);
                                        }

                                        readMoreButton.setVisibility(View.VISIBLE);
                                    }
                                } else{
                                    reviewAdapter.bindWikiSelection(holder, item);
                                }
                            }
                        }
                    }
                }
            }
            // Reached for any response that parses, including one without pages, so the bar is
            // hidden even when no text was shown.
            loadingBar.setVisibility(View.INVISIBLE);
        } catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    WikiSummaryCallback(ReviewAdapter reviewAdapter, ReviewAdapter.QuestionViewHolder holder, QuestionReviewItem item, Button readMoreButton, ProgressBar loadingBar) {
        this.reviewAdapter = reviewAdapter;
        this.holder = holder;
        this.item = item;
        this.readMoreButton = readMoreButton;
        this.loadingBar = loadingBar;
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        loadingBar.setVisibility(View.INVISIBLE);
    }
}
