/*
 * Shows the player's multiplayer friends in a swipe-to-refresh list, backed by a JSON copy of the
 * list cached in preferences under "mp_friends". onCreate either shows that cache or fetches from
 * the game server through Retrofit. It fetches when the cache is empty or the
 * "should_refresh_mp_friends_list" flag is set, and a non-empty result rewrites the cache, clears
 * the flag and goes to showFriends. An invite code is fetched once, wrapped into a long link,
 * shortened with Firebase Dynamic Links, cached under "mp_share_link" and shared through the
 * system chooser. While the screen is resumed, a "refreshFriendsList" broadcast reloads the cached
 * list and can raise a popup offering a game against a newly added friend; returning from a share
 * may trigger the notification permission request.
 */
package qualatix.com.quiz360.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ironsource.mediationsdk.IronSource;

import app.quiz.adapters.FriendsAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import views.GamePopupView;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import app.game.PreferenceHelper;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.Friend;
import qualatix.com.quiz360.model.LinkBuilder;
import qualatix.com.quiz360.utils.Utils;

/**
 * Implements OnRefreshListener so the pull-to-refresh gesture calls onRefresh, which reruns
 * loadFriends.
 */
public class MPFriendsListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    RecyclerView friendsList;
    /**
     * Stays null until showFriends first builds an adapter; showFriends checks it before attaching
     * it to the list.
     */
    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;
    PreferenceHelper prefs;
    TextView shareLinkText;
    ImageButton backButton;
    SwipeRefreshLayout swipeRefresh;
    Button noFriendsInviteButton;
    Group noFriendsGroup;
    ConstraintLayout rootLayout;
    ImageView topBackground;
    private FirebaseAnalytics analytics;

    /**
     * Set by shareInvite and consumed once in onResume, so the permission check runs only on the
     * first resume after the share chooser was opened.
     */
    private boolean returnedFromShare = false;

    /**
     * The popup currently shown by showFriendAddedPopup or showPendingGameMessage; both remove the
     * previous one before creating a new one, so only one is tracked at a time.
     */
    GamePopupView popup;

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the screen is in
     * front. The list itself is read from the "mp_friends" cache, not from the intent, so the
     * sender is expected to have written the cache before broadcasting.
     */
    private BroadcastReceiver friendsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String jsonFriendsList = prefs.getString("mp_friends");
                Type listType = new TypeToken<List<Friend>>() {
                }.getType();
                // A parse error, or any other exception in this handler, lands in the catch and is
                // only reported to Crashlytics, leaving the current list on screen.
                ArrayList<Friend> friendList = new Gson().fromJson(jsonFriendsList, listType);
                showFriends(friendList);

                String friendName = intent.getStringExtra("friend_name");
                // Falls back to -1 when the broadcast carries no "opId" extra; that value is still
                // passed on to the popup and then to the game screen.
                int friendOpId = intent.getIntExtra("opId", -1);
                String friendImageURL = intent.getStringExtra("imageUrl");
                String friendCountry = intent.getStringExtra("country");
                // Only a non-empty friend name raises the popup; a broadcast without one just
                // refreshes the list.
                if (friendName != null && !friendName.isEmpty()) {
                    showFriendAddedPopup(friendName, friendOpId, friendImageURL, friendCountry);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };

    /**
     * Turns the spinner on, then asks the server asynchronously for the friends of the user
     * identified by the stored "app_token". Retrofit delivers Android callbacks on the main
     * thread, so they touch views directly. Every outcome stops the spinner: the empty branch and
     * onFailure stop it directly, and the non-empty branch stops it through showFriends, on either
     * its success path or its catch.
     */
    private void loadFriends() {
        swipeRefresh.setRefreshing(true);
        PreferenceHelper preferences = new PreferenceHelper(this);
        String appToken = preferences.getString("app_token");

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // A new Retrofit instance is built per call, with the Gson converter turning the JSON body
        // into List<Friend>.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://mp.game-server.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        Quiz360ServiceInterface client = retrofit.create(Quiz360ServiceInterface.class);
        Call<List<Friend>> call = client.getUserFriends(appToken);
        call.enqueue(new Callback<List<Friend>>() {
            @Override
            public void onResponse(Call<List<Friend>> call, Response<List<Friend>> response) {
                List<Friend> result = response.body();
                // A null body, as Retrofit gives for a non-2xx response, counts the same as an
                // empty list. In both cases the cache and the refresh flag are left unchanged, so
                // a later onCreate still fetches again.
                if (result == null || result.size() <= 0) {
                    friendsList.setVisibility(View.INVISIBLE);
                    noFriendsGroup.setVisibility(View.VISIBLE);
                    noFriendsGroup.requestLayout();
                    swipeRefresh.setRefreshing(false); // disable loading

                } else {
                    noFriendsGroup.setVisibility(View.INVISIBLE);
                    // Caching the list and clearing the flag lets the next onCreate show this list
                    // without a network call, until something sets the flag back to true.
                    prefs.putString("mp_friends", new Gson().toJson(result));
                    prefs.putBoolean("should_refresh_mp_friends_list", false);
                    showFriends(result);
                }
            }

            @Override
            public void onFailure(Call<List<Friend>> call, Throwable t) {
                // A network failure keeps whatever is currently displayed and only stops the
                // spinner.
                swipeRefresh.setRefreshing(false); // disable loading
            }
        });
    }

    /**
     * Does nothing when no app token is stored. The server returns a code that is escaped with
     * Uri.encode and placed into a long link built by LinkBuilder, which Firebase then shortens.
     * Only the final short link is cached and shown, so a failure at any step leaves
     * "mp_share_link" unset and the next onCreate tries again.
     */
    private void loadShareLink() {
        String appToken = prefs.getString("app_token");
        if (appToken == null || appToken.isEmpty())
            return;

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://mp.game-server.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        Quiz360ServiceInterface client = retrofit.create(Quiz360ServiceInterface.class);
        Call<String> call = client.getInviteLink(appToken);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // An empty or error response leaves the link text as it was.
                if (response.body() == null)
                    return;

                try {

                    String shortLink = response.body();
                    String finalLink;
                    String appPackageName = "com.example.gameapp";

                    // A "lang" value of "he" selects fixed Hebrew texts, its own iOS bundle id,
                    // and its own minimum-version values. Every other language uses the localized
                    // string resources. A null "lang" would throw here and be caught below, so no
                    // link is built.
                    if (prefs.getString("lang").equals("he")) {
                        finalLink = new LinkBuilder()
                                .setDomain("share.game-links.example/friend")
                                .setLink("https://share.game-links.example/" + Uri.encode(shortLink))
                                .setSd("ליחצו להתקנה מחנות האפליקציות או להוספת החבר/ה כשהמשחק מותקן")
                                .setSt("בקשת חברות - טריוויה 360")
                                .setSi("https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/share-image.png?alt=media&token=YOUR_STORAGE_TOKEN")
                                .setApn(appPackageName)
                                .setAmv("82")
                                .setIbi("com.example.gameapp.he") // AppStore Bundle ID.
                                .setImv("1.5")
                                .setIsi("YOUR_APP_STORE_ID_HE") //AppStore ID.
                                .build();
                    } else {
                        finalLink = new LinkBuilder()
                                .setDomain("share.game-links.example/friend")
                                .setLink("https://share.game-links.example/" + Uri.encode(shortLink))
                                .setSd(getString(R.string.friend_request_message))
                                .setSt(getString(R.string.friend_request_title))
                                .setSi("https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/share-image.png?alt=media&token=YOUR_STORAGE_TOKEN")
                                .setApn(appPackageName)
                                .setAmv("86")
                                .setIbi("com.example.gameapp") // AppStore Bundle ID.
                                .setImv("2.9")
                                .setIsi("YOUR_APP_STORE_ID") //AppStore ID.
                                .build();
                    }

                    // The shortening runs asynchronously. The complete listener fires on success
                    // and on failure, and on failure task.getResult throws into the inner catch,
                    // which reports it. The failure listener adds nothing beyond that.
                    FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(Uri.parse(finalLink)).buildShortDynamicLink(2).addOnCompleteListener(task -> {
                        try {
                            ShortDynamicLink result = task.getResult();
                            Uri shortLink1 = result.getShortLink();
                            String link = shortLink1.toString();
                            if (link != null && !link.isEmpty()) {
                                // Once cached, later onCreate calls skip loadShareLink and reuse
                                // this link directly.
                                prefs.putString("mp_share_link", link);
                                shareLinkText.setText(link);
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }).addOnFailureListener(e -> {

                    });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    /**
     * Shares whatever the link TextView currently holds, so tapping before loadShareLink finishes
     * shares its earlier text. Setting returnedFromShare first makes the next onResume, after the
     * chooser closes, run checkNotificationPermission.
     */
    private void shareInvite() {
        returnedFromShare = true;
        String link = shareLinkText.getText().toString();

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareSub = "Subject Here";
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSub);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using)));

        // Firebase
        if (analytics != null) {
            // Logged without parameters, and skipped if analytics has not been set.
            analytics.logEvent("mp_invite_button", null);
        }
    }

    /**
     * Used by the custom action bar back button; it plays the same slide-out-to-right animation as
     * the system back key before finishing.
     */
    private void onBackClicked(View view) {
        this.overridePendingTransition(R.anim.stay, R.anim.activity_slide_out_to_right);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.stay, R.anim.activity_slide_out_to_right);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be set before anything else, since the language setup, the cache checks and
        // the receiver all read through it.
        prefs = new PreferenceHelper(this);
        // Runs before setContentView, so whatever it changes in the resources is in effect when
        // the layout inflates.
        Utils.applyLanguage(this, prefs);
        setContentView(R.layout.activity_mpfriends_list);

        // Info: Use custom action bar layout.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The action bar shows a custom layout whose backButton routes to onBackClicked; if the
        // custom view or button is missing, only the system back key leaves the screen.
        getSupportActionBar().setCustomView(R.layout.custom_action_bar_no_drawer_back_button);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.h2h_green_bg)));

        // Info: Back button setup.
        View view = getSupportActionBar().getCustomView();
        if (view != null) {
            backButton = view.findViewById(R.id.backButton);
            if (backButton != null) {
                backButton.setOnClickListener(view1 -> onBackClicked(view1));
            }
        }

        Window window = this.getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#42b5a4"));

        analytics = FirebaseAnalytics.getInstance(this);

        friendsList = (RecyclerView) findViewById(R.id.friends_list);

        // Lookup the swipe container view
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // Setup refresh listener which triggers new data loading
        swipeRefresh.setOnRefreshListener(this);
        // Configure the refreshing colors
        swipeRefresh.setColorSchemeResources(R.color.bg_blue,
                R.color.bg_pink, R.color.bg_green, R.color.bg_purple);

        noFriendsInviteButton = (Button) findViewById(R.id.noFriendsInviteButton);
        // The empty-state invite button and a tap on the link text (below) both open the same
        // share chooser.
        noFriendsInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite();
            }
        });

        shareLinkText = (TextView) findViewById(R.id.linkShareTv);
        shareLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite();
            }
        });

        rootLayout = findViewById(R.id.constraintLayout);
        topBackground = findViewById(R.id.topBackground);

        noFriendsGroup = findViewById(R.id.noFriendsGroup);

        // A cached share link is shown at once; only a missing or empty one triggers the network
        // request.
        String shareLink = prefs.getString("mp_share_link");
        if (shareLink == null || shareLink.isEmpty()) {
            loadShareLink();
        } else {
            shareLinkText.setText(shareLink);
        }

        String json = prefs.getString("mp_friends");
        // An empty cache shows the empty-state group while loadFriends runs; a non-empty server
        // result then hides it and shows the list.
        if (json.isEmpty()) {
            friendsList.setVisibility(View.INVISIBLE);
            friendsList.requestLayout();
            noFriendsGroup.setVisibility(View.VISIBLE);
            noFriendsGroup.requestLayout();
            loadFriends();
        } else {
            // With a cached list, the flag (default false) decides. When it is true, the list is
            // reloaded from the server and stays in its inflated state until the result arrives.
            // When it is false, the cache is parsed and shown with no network call.
            boolean shouldRefreshList = prefs.getBoolean("should_refresh_mp_friends_list", false);
            if (shouldRefreshList) {
                noFriendsGroup.setVisibility(View.INVISIBLE);
                loadFriends();

            } else {
                noFriendsGroup.setVisibility(View.INVISIBLE);
                Type listType = new TypeToken<List<Friend>>() {
                }.getType();
                ArrayList<Friend> friendList = new Gson().fromJson(json, listType);
                showFriends(friendList);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // visibleActivity holds this screen's name only between onResume and onPause.
        ApplicationData.visibleActivity = "";
        // Paired with the registerReceiver call in onResume.
        this.unregisterReceiver(friendsReceiver);
        IronSource.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 99 is the one requestNotificationPermission uses; whether granted or not, nothing
        // further happens here.
        switch (requestCode) {
            case 99: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                } else {
                    return;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationData.visibleActivity = "MPFriendsListActivity";
        IronSource.onResume(this);

        try {
            // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts from this app. If
            // registration throws, the error is reported and the screen carries on without live
            // list updates.
            registerReceiver(friendsReceiver, new IntentFilter("refreshFriendsList"), Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Check the notification permission when returning from share.
        if (returnedFromShare) {
            returnedFromShare = false;
            this.checkNotificationPermission();
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The base context is wrapped twice: first with the stored locale through wrapContext,
        // then by ViewPump so its interceptors apply to views inflated here.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(wrapContext(context)));
    }

    /**
     * Locale.setDefault changes the process-wide default locale, not just this context. On API 25
     * and above a new configuration context is created. On API 24 and below the shared Resources
     * configuration is updated in place and the same context is returned.
     */
    private Context wrapContext(Context context) {
        PreferenceHelper preferences = new PreferenceHelper(context);
        String lang = preferences.getString("lang");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        if (Build.VERSION.SDK_INT > 24) {
            return createConfigContext(context, locale);
        } else {
            return updateLegacyContext(context, locale);
        }
    }

    @TargetApi(25)
    private Context createConfigContext(Context context, Locale locale) {
        // The configuration is copied, so the original stays untouched and only the returned
        // context sees the new locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private Context updateLegacyContext(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Writes into the live Configuration of the shared Resources, so the locale change reaches
        // every user of those resources.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }


    /**
     * Positive button of the rationale dialog: close it, then show the system permission prompt.
     */
    private void onPermissionDialogOk(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        this.requestNotificationPermission();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void requestNotificationPermission() {
        String[] permissions = new String[] {
                Manifest.permission.POST_NOTIFICATIONS
        };
        // Request code 99 is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, 99);
    }

    private void showNotificationRationale(Context context) {
        // The negative button only closes the dialog, and the request counter is not touched on
        // this path.
        new AlertDialog.Builder(context)
                .setTitle(R.string.push_notification)
                .setMessage(this.getString(R.string.push_notification_message_friends))
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> onPermissionDialogOk(dialogInterface, i))
                .setNegativeButton(android.R.string.no, (dialogInterface, i) -> dismissDialog(dialogInterface, i))
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /**
     * Acts only on Android 13 (TIRAMISU) and later, where POST_NOTIFICATIONS is a runtime
     * permission, and only while it is not granted. At counts 0 and 1 it always asks; from 2 on it
     * asks only when the count is a multiple of 8 and otherwise increments. For example, counts 2
     * to 7 step up to 8, 8 asks, 9 to 15 step up, and 16 asks. Counts are not increased on the
     * asking paths here, so a count that asks keeps asking on each call.
     */
    public void checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permissionCount = prefs.getInt("key_permission_request_count");

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // From the second request on, ask only when the counter is a multiple of 8; otherwise just count up.
                if (permissionCount >= 2 && permissionCount % 8 != 0) {
                    prefs.putInt("key_permission_request_count", permissionCount + 1);

                } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    showNotificationRationale(this);

                } else {
                    requestNotificationPermission();
                }
            }
        }
    }

    /**
     * Builds a new adapter and a new LinearLayoutManager on every call instead of updating the old
     * ones. If the adapter constructor throws, the field keeps any previous adapter, which is
     * reattached below. With no previous adapter, nothing is attached and only the catch stops the
     * spinner.
     */
    private void showFriends(List<Friend> result) {
        // specify an adapter
        try {
            adapter = new FriendsAdapter(this, result);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            swipeRefresh.setRefreshing(false); // disable loading
        }

        if (adapter != null) {
            friendsList.setAdapter(adapter);
            friendsList.setVisibility(View.VISIBLE);
            // Any shown list, even an empty one from the cache, hides the empty-state group.
            noFriendsGroup.setVisibility(View.INVISIBLE);

            // use a linear layout manager
            layoutManager = new LinearLayoutManager(this);
            friendsList.setLayoutManager(layoutManager);

            swipeRefresh.setRefreshing(false); // disable loading
        }
    }

    /**
     * Replaces any current popup with a full-width GamePopupView added to the root
     * ConstraintLayout, placed 10 pixels below topBackground and raised above the other views.
     */
    private void showFriendAddedPopup(String name, int opId, String imageUrl, String country) {
        if (popup != null)
            removePopup();

        // Info: Show new friend game popup.
        popup = new GamePopupView(this);
        // ConstraintSet refers to views by id, so the popup needs a generated id before it can be
        // constrained.
        popup.setId(View.generateViewId());
        ConstraintLayout.LayoutParams paramsPopup = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );

        popup.setLayoutParams(paramsPopup);
        rootLayout.addView(popup);

        ConstraintSet cs = new ConstraintSet();
        // clone captures the current constraints of every child, including the new popup, so
        // applyTo keeps the existing layout and only adds the popup's top link.
        cs.clone(rootLayout);
        cs.connect(popup.getId(), ConstraintSet.TOP, topBackground.getId(), ConstraintSet.BOTTOM, 10);
        cs.applyTo(rootLayout);

        // Info: Raise the popup above the other views.
        ViewCompat.setTranslationZ(popup, 1000f);

        String string = this.getString(R.string.you_have_added_friend_prefix);

        // The message is prefix, then space, name, space, then suffix; for example, a prefix of
        // "You added", a name of "Player1" and a suffix of "as a friend" give "You added Player1
        // as a friend".
        String appendString = " " + name + " ";
        String addedString = this.getString(R.string.added_friend_suffix);

        popup.messageText.setText(string + appendString + addedString);
        popup.messageText.setGravity(Gravity.CENTER);

        // Dismiss Listener.
        popup.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only detaches the view; the popup field keeps its reference until removePopup or
                // a new popup replaces it.
                rootLayout.removeView(popup);
            }
        });

        // Play Game Listener.
        popup.actionButton.setText(this.getString(R.string.play_short));
        popup.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the game first, then removes the popup and finishes this screen, so going
                // back from the game does not return to the list.
                startFriendGame(name, opId, imageUrl, country);
                rootLayout.removeView(popup);
                finish();
            }
        });
    }

    /**
     * The extra keys and the gameType value 1 must match what MPGamePlayActivity reads to start a
     * new-friend game against this opponent.
     */
    private void startFriendGame(String name, int opId, String imageUrl, String country) {
        // Info: Start a new game against the added friend.
        Intent game = new Intent(this, MPGamePlayActivity.class);
        game.putExtra("isNewFriendGame", true);
        game.putExtra("opName", name);
        game.putExtra("opId", opId);
        game.putExtra("gameType", 1);
        game.putExtra("opImageUrl", imageUrl);
        game.putExtra("opCountry", country);
        this.startActivity(game);
        this.overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);
    }

    /**
     * Detaches the tracked popup and clears the field; any exception is reported rather than
     * thrown.
     */
    private void removePopup() {
        synchronized (new Object()) {
            try {
                if (popup != null) {
                    rootLayout.removeView(popup);
                    popup = null;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    // Info: Shows a popup telling that a game is already active.
    public void showPendingGameMessage(String roomId) {
        // Uses the same placement as the friend-added popup, but the message embeds roomId through
        // the already_active_game format string, and both buttons only close the popup.
        if (popup != null)
            removePopup();

        // Info: Show already active game popup.
        popup = new GamePopupView(this);
        popup.setId(View.generateViewId());
        popup.messageText.setText(this.getString(R.string.already_active_game, roomId));
        popup.actionButton.setText(this.getString(R.string.ok));

        ConstraintLayout.LayoutParams paramsPopup = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );

        popup.setLayoutParams(paramsPopup);
        rootLayout.addView(popup);

        ConstraintSet cs = new ConstraintSet();
        cs.clone(rootLayout);
        cs.connect(popup.getId(), ConstraintSet.TOP, topBackground.getId(), ConstraintSet.BOTTOM, 10);
        cs.applyTo(rootLayout);

        // Info: Raise the popup above the other views.
        ViewCompat.setTranslationZ(popup, 1000f);

        // Dismiss Listener.
        popup.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootLayout.removeView(popup);
            }
        });

        // OK Listener.
        popup.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootLayout.removeView(popup);
            }
        });
    }


    /**
     * The swipe gesture always refetches from the server, regardless of the cache or the refresh
     * flag.
     */
    @Override
    public void onRefresh() {
        // DO Refresh.
        loadFriends();
    }
}
