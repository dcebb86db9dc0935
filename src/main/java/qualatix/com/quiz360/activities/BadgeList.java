/*
 * Shows the signed-in user's badges in a sectioned list, with the user's name and photo taken from
 * preferences. When the network is available, onCreate calls loadBadges; otherwise it shows a
 * snackbar whose Retry action checks again. loadBadges sends the stored token and rank, decodes
 * the response, caches the payload and a timestamp, and turns each badge and its following badge
 * into flat rows under three section headers for a RecyclerView. After a short delay it finds the
 * highest-id unlocked badge the user has not yet seen and opens its detail screen; tapping an
 * unlocked row opens the same screen. Locale setup and foreground tracking happen in lifecycle
 * hooks.
 */
package qualatix.com.quiz360.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import app.game.PreferenceHelper;

import app.quiz.adapters.BadgeAdapter;
import app.quiz.adapters.ItemClickSupport;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.ApiBadgesRequest;
import qualatix.com.quiz360.model.Badge;
import qualatix.com.quiz360.utils.Utils;

/* ===================================================== */
/*                  BADGES ACTIVITY                     */
/* ===================================================== */
public class BadgeList extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Created in onCreate. It supplies the user name, photo, token, rank and language, and it
     * stores the badge cache and the last-seen badge id.
     */
    PreferenceHelper preferences;
    private FirebaseAnalytics analytics;
    ProgressBar loadingProgress;
    RelativeLayout rootLayout;
    TextView userNameView;
    CircleImageView userImageView;

    @Override
    public void onBackPressed() {

        // finish() comes before overridePendingTransition so the closing animation is the
        // slide-down used everywhere this screen closes.
        finish();
        overridePendingTransition(R.anim.stay, R.anim.bottom_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badge_list);

        //Action bar
        getSupportActionBar().setTitle("");
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_action_bar_no_drawer);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_blue)));
        getSupportActionBar().setElevation(0);

        //Status bar
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(getResources().getColor(R.color.bg_blue));

        // Must be set before loadUserPhoto and loadBadges below, which both read from it.
        preferences = new PreferenceHelper(BadgeList.this);
        analytics = FirebaseAnalytics.getInstance(BadgeList.this);

        loadingProgress = (ProgressBar) findViewById(R.id.badgesProgressView);
        rootLayout = (RelativeLayout) findViewById(R.id.screenLayout);
        userNameView = (TextView) findViewById(R.id.userName);
        userImageView = (CircleImageView) findViewById(R.id.userImage);

        // The name and photo come from stored preferences, so they appear even when the network
        // check fails.
        userNameView.setText(preferences.getString("user_name"));
        loadUserPhoto();

        // loadBadges repeats this check because the snackbar's Retry action calls it directly as
        // well.
        if (Utils.isNetworkAvailable(BadgeList.this)) {

            //load badge data
            loadBadges();
        } else {
            showNoInternetSnackbar();
        }
    }

    private void loadBadges() {
        if (Utils.isNetworkAvailable(BadgeList.this)) {
            //Instancier le service retrofit
            //1.Service logging intercepor
            HttpLoggingInterceptor logginInterceptor = new HttpLoggingInterceptor();
            logginInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            //2. Client HTTP
            OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

            //3. Instance de classe retrofit
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.example/service1.svc/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpBuilder.build())
                    .build();

            //4. Instance du service
            Quiz360ServiceInterface userService = retrofit.create(Quiz360ServiceInterface.class);

            //5. Créer la requête
            ApiBadgesRequest req = new ApiBadgesRequest();
            // The request carries the stored app token and the user's rank from preferences.
            req.setToken(preferences.getString("app_token"));
            req.setRank(preferences.getInt("user_rank"));

            //6. Appel du service web
            Call<JsonObject> call = userService.getUserBadges(req);
            //7. Réponse à la requête
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    Log.i(getClass().getSimpleName(), "onResponse");

                    // A null body, for example on an unsuccessful HTTP status, is skipped
                    // entirely.
                    if (response.body() != null) {
                        String plain = response.body().toString();

                        // The body is passed through Utils.decode before JSON parsing. Its
                        // "payload" field is itself a JSON text holding the badge array.
                        plain = Utils.decode(plain);

                        try {
                            JSONObject queryRes = new JSONObject(plain);
                            // getString throws JSONException when "payload" is absent, and that
                            // exception goes to the catch below.
                            String payload = queryRes.getString("payload");

                            // The raw payload and the current time are cached before parsing, even
                            // when the payload later turns out to be empty.
                            preferences.putString("badge_list", payload);
                            //Last time the user checked
                            preferences.putLong("badge_status_last_update", Calendar.getInstance().getTimeInMillis());

                            Gson converter = new Gson();

                            Type listType = new TypeToken<List<Badge>>() {
                            }.getType();

                            // An empty payload closes the screen with the same animation as Back.
                            if (payload != null && !payload.isEmpty()) {

                                //Parse data
                                List<Badge> badges = converter.fromJson(payload, listType);

                                // groupBadgesWithNext returns null only for a null list, for
                                // example when the payload text is "null".
                                List<Badge> displayBadges = groupBadgesWithNext(badges);

                                if (displayBadges != null) {
                                    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.badgesRecyclerView);
                                    BadgeAdapter adapter = new BadgeAdapter(BadgeList.this, displayBadges);

                                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(BadgeList.this);
                                    recyclerView.setLayoutManager(mLayoutManager);
                                    recyclerView.setAdapter(adapter);

                                    // The position indexes displayBadges, which includes header
                                    // rows, so it lines up with the adapter's rows. Only unlocked
                                    // rows open the detail screen.
                                    ItemClickSupport.forView(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(RecyclerView recyclerView, int position, View v) {
                                            //Show baadge details
                                            if (displayBadges.get(position).isUnlocked())
                                                showBadgeReceived(displayBadges.get(position));
                                        }
                                    });

                                    // The spinner is hidden only on this successful path.
                                    loadingProgress.setVisibility(View.INVISIBLE);

                                    //Check for new published badge
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            int lastBadgeId = preferences.getInt("badge_last_id_seen");
                                            Badge newBadge = null;

                                            // The loop keeps the highest unlocked id above the
                                            // stored one, whatever the order. For example, with
                                            // last seen 5 and unlocked ids 7, 3, 6, it picks 7; id
                                            // 6 is skipped because it is not above 7.
                                            for (int i = 0; i < badges.size(); i++) {
                                                if (badges.get(i).isUnlocked() && badges.get(i).getId() > lastBadgeId) {
                                                    lastBadgeId = badges.get(i).getId();
                                                    newBadge = badges.get(i);
                                                }
                                            }

                                            // check the last id
                                            if (newBadge != null) {
                                                Log.i("quiz360", "last seen badge id: " + lastBadgeId);
                                                // The new id is stored before the screen opens, so
                                                // the same badge is not shown automatically again on
                                                // the next visit.
                                                preferences.putInt("badge_last_id_seen", lastBadgeId);
                                                showBadgeReceived(newBadge);
                                            }
                                        }
                                    }, 1200);
                                }
                            } else {
                                // error, go back
                                finish();
                                overridePendingTransition(R.anim.stay, R.anim.bottom_down);

                            }
                        } catch (JSONException e) {
                            // JSON errors are recorded to Crashlytics, and the screen stays on the
                            // loading state.
                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // A network failure is only logged; the Retry snackbar is shown only by the
                    // connectivity checks.
                    Log.i(getClass().getSimpleName(), "onFailure");
                }
            });
        }
    }

    /**
     * Builds three sections, each starting with a header row (view type 1): group 4, then groups 1
     * to 3, then groups 6 and 7. Any other group is dropped. For example, groups [4, 1, 5, 6]
     * become header, 4, header, 1, header, 6, and group 5 is left out.
     */
    private List<Badge> addSectionHeaders(List<Badge> badges) {
        List<Badge> result = new ArrayList<>();

        // all time score header
        Badge scoreHeader = new Badge();
        scoreHeader.setViewType(1);
        scoreHeader.setHeaaderText(getString(R.string.score_achievements));
        result.add(scoreHeader);

        // all time score section
        for (int i = 0; i < badges.size(); i++) {
            Badge badge = badges.get(i);
            if (badge.getGroupId() == 4) {
                result.add(badge);
            }
        }

        // leaderboards header
        Badge lbHeader = new Badge();
        lbHeader.setViewType(1);
        lbHeader.setHeaaderText(getString(R.string.leaderboard_achievements));

        result.add(lbHeader);

        // leaderboard section
        for (int i = 0; i < badges.size(); i++) {
            Badge badge = badges.get(i);
            if (badge.getGroupId() == 1 || badge.getGroupId() == 2 || badge.getGroupId() == 3) {
                result.add(badge);
            }
        }

        // creative header
        Badge creaHeader = new Badge();
        creaHeader.setViewType(1);
        creaHeader.setHeaaderText(getString(R.string.creative_achievements));

        result.add(creaHeader);

        // creative section
        for (int i = 0; i < badges.size(); i++) {
            Badge badge = badges.get(i);
            if (badge.getGroupId() == 6 || badge.getGroupId() == 7) {
                result.add(badge);
            }
        }

        return result;
    }

    /**
     * Puts each badge's next badge immediately after it, then adds section headers. For example,
     * [A with next B, C] becomes [A, B, C] before sectioning.
     */
    private List<Badge> groupBadgesWithNext(List<Badge> badges) {
        List<Badge> result = new ArrayList<>();

        if (badges != null) {
            Badge nextBadge;
            for (int i = 0; i < badges.size(); i++) {
                Badge badge = badges.get(i);

                // Equivalent to reading getNextBadge() once; the value is kept before the link is
                // cleared.
                nextBadge = badge.getNextBadge() != null ? badge.getNextBadge() : null;

                // Clearing the link changes the parsed objects themselves, which the delayed
                // new-badge scan also reads.
                badge.setNextBadge(null);

                result.add(badge);

                if (nextBadge != null) {
                    result.add(nextBadge);
                }
            }

            return addSectionHeaders(result);
        }

        return null;
    }

    /**
     * The title is a string resource named by the badge title and formatted with the criteria,
     * grouped by the default locale (for example 10000 as "10,000" in English). If no such
     * resource exists, the identifier is 0 and nothing is launched.
     */
    private void showBadgeReceived(Badge badge) {
        Intent i = new Intent(BadgeList.this, BadgeReceived.class);
        i.putExtra("badge_image", badge.getBadgeImage());
        int titleRessourceIndex = getResources().getIdentifier(badge.getBadgeTitle(), "string", getPackageName());
        String formatedCriteria = NumberFormat.getIntegerInstance().format(badge.getCriteria());
        if (titleRessourceIndex > 0) {
            i.putExtra("badge_title", getResources().getString(titleRessourceIndex, formatedCriteria));

            // Passed as false both for tapped badges and for the badge opened automatically after
            // loading.
            i.putExtra("is_new_badge", false);

            String subtitle = "";

            // Check if it is all time score
            if (badge.getGroupId() == 4) {
                if (badge.getBadgeTitle().toLowerCase().indexOf("rookie") > -1)
                    subtitle = getResources().getString(R.string.all_time_score_rookie_desc);
                else {
                    formatedCriteria = NumberFormat.getIntegerInstance().format(badge.getCriteria());

                    subtitle = getResources().getString(R.string.all_time_score_clever_desc, formatedCriteria);
                }
            } else {
                // Other groups look up a description resource named by the badge; when none
                // exists, the subtitle stays empty.
                int descriptionRessourceIndex = getResources().getIdentifier(badge.getBadgeDescription(), "string", getPackageName());
                formatedCriteria = NumberFormat.getIntegerInstance().format(badge.getCriteria());

                if (descriptionRessourceIndex > 0) {
                    subtitle = getResources().getString(descriptionRessourceIndex, formatedCriteria);
                }
            }

            i.putExtra("badge_description", subtitle);

            startActivity(i);

            // Slide-up entry, which mirrors the slide-down used when this screen closes.
            overridePendingTransition(R.anim.bottom_up, R.anim.stay);
        }
    }

    //region No internet connexion
    private void showNoInternetSnackbar() {
        // The snackbar stays until the user acts. Retry either loads the badges or shows a new
        // snackbar, so the prompt repeats until the network is available.
        Snackbar.make(rootLayout, R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Utils.isNetworkAvailable(BadgeList.this)) {
                            loadBadges();
                        } else
                            showNoInternetSnackbar();
                    }
                }).show();
    }
    //endregion

    //region Langue setting
    @Override
    protected void attachBaseContext(Context newBase) {
        // The saved language is applied to the base context first, and the ViewPump wrapper is
        // added around it.
        Context context = ViewPumpContextWrapper.wrap(applySavedLanguage(newBase));
        super.attachBaseContext(context);
    }

    private Context applySavedLanguage(Context context) {
        String lang = new PreferenceHelper(context).getString("lang");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        // API levels above N (25 and up) get a new configuration context; older levels change the
        // shared Resources configuration in place.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N)
            return updateLocaleContext(context, locale);
        else
            return updateLocaleLegacy(context, locale);
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private Context updateLocaleContext(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private Context updateLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }
    //endregion

    //region User photo
    public void loadUserPhoto() {
        // Needs preferences and userImageView, which onCreate sets before calling this.
        String userPhoto = preferences.getString("user_photo");
        // A non-empty value that starts with "http" or has no "av" is loaded as a URL when it
        // starts with "http", otherwise as a local bitmap. Anything else is treated as a drawable
        // resource name.
        if (!userPhoto.isEmpty() && (userPhoto.startsWith("http") || userPhoto.indexOf("av") < 0)) {
            if (userPhoto.startsWith("http"))
                Picasso.get().load(userPhoto).into(userImageView);
            else
                userImageView.setImageBitmap(Utils.loadBitmap(this, userPhoto));
        } else {
            // An empty value also reaches this branch and is looked up as a drawable name.
            int iconResId = getResources().getIdentifier(userPhoto, "drawable", getPackageName());
            userImageView.setImageResource(iconResId);
        }
    }
    //endregion

    //region User tracking
    @Override
    protected void onResume() {
        super.onResume();

        // visibleActivity holds this screen's simple class name while it is in the foreground and is
        // cleared in onPause.
        ApplicationData.visibleActivity = getClass().getSimpleName();

        // IronSource resume and pause calls are paired with this activity's own onResume and
        // onPause.
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ApplicationData.visibleActivity = "";

        IronSource.onPause(this);
    }
    //endregion
}
