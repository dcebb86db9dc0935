/*
 * Searches Wikipedia in the language stored under "lang" and returns the tapped article to the
 * calling activity. A text watcher sends a prefix search once the input reaches four characters.
 * searchWikipedia builds a Retrofit client for that language's API, and its callback turns the
 * returned pages into WikipediaSearchResultItem objects. Those fill the shared results list and
 * the adapter, which the item click listener reads to build the RESULT_OK intent. A failed request
 * shows the no-internet group, and the retry button increments retryCount and calls
 * retryInternetCheck to search again.
 */
package qualatix.com.quiz360.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import app.game.PreferenceHelper;
import app.quiz.adapters.ItemClickSupport;
import app.quiz.adapters.WikipediaResultAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.WikipediaSearchResultItem;
import qualatix.com.quiz360.utils.Utils;

public class SearchWikipedia extends AppCompatActivity {
    RecyclerView.LayoutManager layoutManager;
    PreferenceHelper prefs;
    EditText searchInput;
    RecyclerView resultsList;
    /**
     * Replaced with a new list on each response that contains pages. The click listener reads it
     * to map a row position to an article.
     */
    List<WikipediaSearchResultItem> results;
    /**
     * Created lazily by the first response that has pages. Later responses call setResults on it
     * instead.
     */
    WikipediaResultAdapter resultsAdapter;

    Group noInternetGroup;
    ProgressBar progressBar;
    Button retryButton;
    /**
     * Starts at 0 and is incremented by the retry button before each retryInternetCheck call. It
     * chooses which branch that method takes.
     */
    int retryCount;

    /**
     * Also hides the action bar. With gameType 0 the status bar is dark blue whatever isSuccess
     * is; otherwise isSuccess picks the completed or failed colour. onCreate passes true and 0
     * when the extras are absent.
     */
    private void applyStatusBarColor(boolean isSuccess, int gameType) {
        this.getSupportActionBar().hide();
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (gameType == 0) {
            window.setStatusBarColor(this.getResources().getColor(R.color.bg_blue_dark));
        } else {
            if (isSuccess) {
                window.setStatusBarColor(this.getResources().getColor(R.color.level_completed_bg_color));
            } else {
                window.setStatusBarColor(this.getResources().getColor(R.color.level_failed_bg_color));
            }
        }
    }

    private void showRetryButton(){
        this.progressBar.setVisibility(View.INVISIBLE);
        this.retryButton.setVisibility(View.VISIBLE);
    }

    private void showRetryButtonAgain(){
        this.progressBar.setVisibility(View.INVISIBLE);
        this.retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * The progress bar shows while connectivity is checked. When retryCount is 0 and
     * ApplicationData.soundReady is true, it searches without calling Utils.isOnline; every other
     * path checks isOnline first. When offline, the retry button comes back after 1000 ms.
     */
    private void retryInternetCheck(){
        this.progressBar.setVisibility(View.VISIBLE);
        this.retryButton.setVisibility(View.INVISIBLE);

        if(this.retryCount == 0) {
            if (ApplicationData.soundReady) {
                this.searchWikipedia(this.searchInput.getText().toString());
                // The group is hidden as soon as the request is queued. onFailure shows it again
                // if the request later fails.
                noInternetGroup.setVisibility(View.GONE);
            } else {
                if(Utils.isOnline(this)) {
                    this.searchWikipedia(this.searchInput.getText().toString());
                    noInternetGroup.setVisibility(View.GONE);
                }
                else{
                    new Handler().postDelayed(() -> this.showRetryButton(), 1000);
                }
            }
        }
        else{
            if(Utils.isOnline(this)) {
                this.searchWikipedia(this.searchInput.getText().toString());
                noInternetGroup.setVisibility(View.GONE);
            }
            else{
                new Handler().postDelayed(() -> this.showRetryButtonAgain(), 1000);
            }
        }
    }

    /**
     * A null or empty term returns at once, with no request and no change to the progress bar.
     */
    private void searchWikipedia(String term) {
        if (term != null && !term.isEmpty()) {
            this.progressBar.setVisibility(View.VISIBLE);
            // Logging at BODY level records full request and response bodies through OkHttp. A new
            // client and Retrofit instance are built on every call.
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor()
                    .setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder().addInterceptor(logging);

            String lang = this.prefs.getString("lang");
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://" + lang + ".wikipedia.org/w/api.php/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();

                // These parameters ask for a prefix search in namespace 0 that follows redirects.
                // Each page comes back with a plain-text introductory extract limited to one
                // sentence and a thumbnail of size 100.
                Map<String, String> params = new HashMap<>();
                params.put("format", "json");
                params.put("action", "query");
                params.put("generator", "prefixsearch");
                params.put("prop", "pageimages|extracts");
                params.put("exintro", "1");
                params.put("exsentences", "1");
                params.put("explaintext", "1");
                params.put("pilimit", "max");
                params.put("redirects", "1");
                params.put("gpsnamespace", "0");
                params.put("pilicense", "any");
                params.put("pithumbsize", "100");
                // For every language except "he", the term is URL-encoded with URLEncoder before
                // it goes into the map. Hebrew terms are put in unchanged.
                if (!this.prefs.getString("lang").equals("he")) {
                    params.put("gpssearch", URLEncoder.encode(term));
                } else {
                    params.put("gpssearch", term);
                }
            retrofit.create(Quiz360ServiceInterface.class).SearchWikipedia(params)
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // Any exception here, including a null body, is sent to Crashlytics.
                            // Because the progress bar is hidden inside the try, it stays visible
                            // when parsing throws.
                            try {
                                JsonObject root = response.body();
                                // When the response has no query.pages object, for example when
                                // nothing matches, the results and the adapter are left as they
                                // were, so the previous list stays on screen.
                                JsonObject pages = root.has("query") && root.getAsJsonObject("query").has("pages") ? root.getAsJsonObject("query").getAsJsonObject("pages") : null;

                                if (pages != null) {
                                    results = new ArrayList<>();
                                    // The pages object is keyed by page id, and the list follows
                                    // the order of those keys in the response. An article with no
                                    // extract or no thumbnail gets an empty string for it.
                                    for (Map.Entry<String, JsonElement> entry : pages.entrySet()) {
                                        JsonObject articleObject = entry.getValue().getAsJsonObject();
                                        long pageId = articleObject.get("pageid").getAsLong();
                                        String title = articleObject.get("title").getAsString();
                                        String extract = articleObject.has("extract") ? articleObject.get("extract").getAsString() : "";
                                        String image = "";
                                        if (articleObject.has("thumbnail")) {
                                            image = articleObject.get("thumbnail").getAsJsonObject().get("source").getAsString();
                                        }

                                        WikipediaSearchResultItem item = new WikipediaSearchResultItem();
                                        item.setArticleID(pageId);
                                        item.setArticleTitle(title);
                                        item.setArticleText(extract);
                                        item.setImageUrl(image);

                                        results.add(item);
                                    }

                                    if (resultsAdapter == null) {
                                        resultsAdapter = new WikipediaResultAdapter(results, SearchWikipedia.this);
                                        SearchWikipedia.this.resultsList.setAdapter(resultsAdapter);
                                    } else {
                                        resultsAdapter.setResults(results);
                                    }
                                }
                                progressBar.setVisibility(View.GONE);
                            }
                            catch (Exception ex){
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // Runs for transport failures such as no connection. It hides the
                            // spinner and shows the no-internet group with its retry button.
                            progressBar.setVisibility(View.GONE);
                            noInternetGroup.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    private Context wrapLocaleContext(Context context) {
        String lang = new PreferenceHelper(context).getString("lang");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        if (Build.VERSION.SDK_INT > 24) {
            return this.createConfigurationLocaleContext(context, locale);
        }
        return this.updateLegacyLocale(context, locale);
    }

    @TargetApi(25)
    private Context createConfigurationLocaleContext(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private Context updateLegacyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_search_wikipedia);
        this.prefs = new PreferenceHelper(this);

        this.searchInput = findViewById(R.id.wikiSearchView);
        this.searchInput.requestFocus();

        this.noInternetGroup = findViewById(R.id.noInternetGroup);
        this.noInternetGroup.setVisibility(View.GONE);

        this.progressBar = findViewById(R.id.checkInternetProgressBar);

        this.retryButton = findViewById(R.id.retryInternetButton);
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryCount++;
                retryInternetCheck();
            }
        });

        this.addSearchWatcher();

        this.resultsList = findViewById(R.id.resultsRV);
        this.layoutManager = new LinearLayoutManager(this);
        this.resultsList.setLayoutManager(this.layoutManager);

        ItemClickSupport.forView(this.resultsList)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {

                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        // Guards against a position that is outside the current results list.
                        if(results == null || results.size() <= position){
                            return;
                        }

                        WikipediaSearchResultItem item = results.get(position);
                        Intent resultIntent = new Intent();
                        // The caller receives the page id, title, one-sentence extract and
                        // thumbnail URL under these keys, and the activity then finishes.
                        resultIntent.putExtra("articleId", item.getArticleID());
                        resultIntent.putExtra("articleTitle", item.getArticleTitle());
                        resultIntent.putExtra("articleText", item.getArticleText());
                        resultIntent.putExtra("imageUrl", item.getImageUrl());
                        setResult(Activity.RESULT_OK,resultIntent);
                        finish();
                    }
                });

        this.applyStatusBarColor(this.getIntent().getBooleanExtra("isSuccess", true), this.getIntent().getIntExtra("gameType", 0));
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    private void addSearchWatcher(){
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit that leaves four or more characters sends its own request, and
                // nothing cancels earlier ones. Typing "Paris" sends "Pari" and then "Paris", and
                // whichever response arrives last fills the list. Shortening the text below four
                // characters sends nothing and keeps the current results.
                if(s.length() >= 4){
                    searchWikipedia(s.toString());
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context first and ViewPump wraps the result, matching
        // the order used when resources and views are created.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(this.wrapLocaleContext(newBase)));
    }
}
