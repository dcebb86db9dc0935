/*
 * Hosts the app's main screen: a five-page ViewPager of fragments with a sliding tab strip, a
 * navigation drawer and a custom action bar, where page changes recolor the bars. onCreate builds
 * the views in dependency order, starts in-app billing for the remove-ads product, decides whether
 * interstitial ads load, and routes a launching notification to a tab or a one-time dialog.
 * Paging, drawer and tab strip all work on the same page indexes 0 to 4. The static
 * ApplicationData.visibleActivity is set in onCreate and onResume and cleared in onPause, and
 * several background service starts, including delayed ones, check that value before running.
 * Locale is applied in attachBaseContext from the stored "lang" preference, and a "recreate_main"
 * broadcast rebuilds the activity so a language change takes effect.
 */
package qualatix.com.quiz360.activities;

import app.quiz.adapters.DrawerAdapter;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.amazon.A3L.messaging.A3LMessaging;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;
import com.squareup.picasso.Picasso;

import app.quiz.question.ChallengeApprovedDialog;
import app.quiz.question.ChallengesFragment;
import app.quiz.question.LeaderboardFragment;
import app.quiz.question.MultiplayerMainFragment;
import app.quiz.question.QuestionsTabFragment;
import app.quiz.question.UserProfileFragment;

import app.game.AppRater;
import app.game.InterstitialAdManager;
import app.game.LevelThresholds;
import app.game.MessageUtils;
import app.game.NativeLoader;
import app.game.PreferenceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.google.gson.Gson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.customviews.SlidingTabLayout;
import qualatix.com.quiz360.services.CheckUserSyncService;
import qualatix.com.quiz360.services.CleanDBService;
import qualatix.com.quiz360.services.FixQuestionsService;
import qualatix.com.quiz360.services.GetUserRanking;
import qualatix.com.quiz360.services.IABService;
import qualatix.com.quiz360.services.RefreshChallengesService;
import qualatix.com.quiz360.services.UpdateLangService;
import qualatix.com.quiz360.services.UpdateMpRandomPref;
import qualatix.com.quiz360.services.UpdateQuestionsService;
import qualatix.com.quiz360.services.UpdatenotificationsPref;
import qualatix.com.quiz360.utils.Utils;

/**
 * Besides being the main activity, it receives callbacks from its fragments (profile photo,
 * remove-ads, multiplayer requests) and billing purchase updates through the interfaces it
 * implements, so those fragments can drive paging and billing without holding the pager or billing
 * client themselves.
 */
public class MainSlidingTabs extends AppCompatActivity implements
        UserProfileFragment.ProfileListener,
        LeaderboardFragment.LeaderboardHost, MultiplayerMainFragment.FragmentInteractionListener, PurchasesUpdatedListener {

    private SlidingTabLayout slidingTabs;
    private ViewPager viewPager;
    TabsPagerAdapter tabsAdapter;
    PreferenceHelper preferences;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ImageButton drawerButton;
    private ImageButton settingsButton;
    ImageView userImage;
    TextView userName;
    TextView userLocation;
    ListView drawerListView;
    DrawerAdapter drawerMenuAdapter;
    InterstitialAdManager adsManager;
    private FirebaseAnalytics analytics;
    ApplicationData appData;
    private Boolean launchedFlag = false;
    int selectedTab = 0;
    String pendingText = "";
    int pendingCount = 0;
    boolean questionsChecked = false;
    /**
     * Set from the launching intent's "isMpNotification" extra; onCreate uses it to jump to the
     * multiplayer page.
     */
    Boolean isMpNotification = false;
    String friendId = "";
    String language = "";
    private String logTag = "quiz360log";
    /**
     * These ad fields are static, so they belong to the class rather than one activity instance;
     * onDestroy destroys interstitialAd whenever it is set.
     */
    public static AdView bannerAd;
    public static AdManagerAdView adManagerBanner;
    public static InterstitialAd interstitialAd;
    LinearLayout tabsLayout;
    public static boolean adsShown;

    public static Boolean adsEnabled = false;
    public static Boolean adsLoaded = false;
    public static Boolean adsPending = false;

    static {
        // Runs once when the class is loaded, before onCreate can call any of the native methods
        // declared further down.
        NativeLoader.loadNativeLibrary();
    }

    /**
     * Built only by initBilling, so it stays null when onCreate skips billing; launchBillingFlow
     * and acknowledgePurchase dereference it directly.
     */
    private BillingClient billingClient;
    /**
     * Filled asynchronously by queryRemoveAdsDetails; onRemoveAdsRequested uses its first entry to
     * start the purchase.
     */
    List<SkuDetails> skuDetailsList;

    public MainSlidingTabs() {
    }

    /**
     * The steps run in an order that later steps depend on: preferences must exist before any
     * read, the drawer views before loadUserPhoto and setupDrawerMenu, and setupViewPager before
     * the tab strip and the notification handling call into viewPager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new PreferenceHelper(this);
        setContentView(R.layout.activity_main_tabs);
        // The first screen is the home page, so the status bar starts in the same blue that
        // onPageSelected uses for page 0.
        setStatusBarColor(R.color.bg_blue);
        language = preferences.getString("lang");

        // Copies each native method's result into static ApplicationData fields once per onCreate,
        // so code elsewhere can read them without calling into the native library.
        ApplicationData.baseUrl = getX1();
        ApplicationData.userId = getX2();
        ApplicationData.authToken = getX3();
        ApplicationData.deviceId = getX4();
        ApplicationData.appVersion = getX5();
        ApplicationData.locale = getE1();
        ApplicationData.sessionKey = getE2();

        // The cast holds only if the manifest's application class is ApplicationData; otherwise it
        // throws here.
        appData = (ApplicationData) getApplication();
        analytics = FirebaseAnalytics.getInstance(this);

        //show tabs
        tabsLayout = (LinearLayout) findViewById(R.id.tabsLo);

        //change action bar color to blue by default
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.bg_blue));
        // Blue matches page 0; onPageSelected replaces this drawable whenever the page changes.
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent; the view's real container is the action bar, which receives it
        // through setCustomView below.
        View customActionBarView = inflater.inflate(R.layout.custom_action_bar, null);

        getSupportActionBar().setCustomView(customActionBarView);
        // Marks this screen as visible so guarded service starts later in onCreate, such as the
        // ranking request, are allowed to run.
        ApplicationData.visibleActivity = "MainSlidingTabs";

        // Both extras default when absent, so a plain launcher start leaves isMpNotification false
        // and friendId empty.
        if (getIntent() != null && getIntent().getExtras() != null) {
            isMpNotification = getIntent().getExtras().getBoolean("isMpNotification", false);
            friendId = getIntent().getExtras().getString("friendID", "");
        }

        settingsButton = (ImageButton) customActionBarView.findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(view -> openSettings(view));

        drawerButton = (ImageButton) customActionBarView.findViewById(R.id.drawerButton);
        // The listener reads drawerLayout only when tapped, so assigning the field a few lines
        // later is early enough.
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(3)) {
                    drawerLayout.closeDrawer(3);
                } else {
                    drawerLayout.openDrawer(3);
                }
            }
        });

        // The profile views are looked up inside the drawer layout, because the drawer header
        // holds them.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        userImage = (ImageView) drawerLayout.findViewById(R.id.userImage);
        userName = (TextView) drawerLayout.findViewById(R.id.userName);
        userName.setText(preferences.getString("user_name"));
        userLocation = (TextView) drawerLayout.findViewById(R.id.userLocation);
        // The preference value is shown as is; an empty string simply leaves the location line
        // blank.
        String userCountry = preferences.getString("user_country");
        userLocation.setText(userCountry);
        drawerListView = (ListView) drawerLayout.findViewById(R.id.drawerItemsListView);

        // Needs userImage and preferences to be set, which is why it runs only after the lookups
        // above.
        loadUserPhoto();
        setupDrawerMenu();

        // The toggle only keeps the drawer's highlighted row in step with the current page; the
        // open and close overrides add nothing beyond the superclass.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.play, R.string.close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                // Pager pages and drawer rows do not share indexes, because some drawer rows open
                // other screens instead of tabs. Pages 0 to 2 highlight the row with the same
                // number, page 3 highlights row 4 (the row whose click opens page 3), and page 4
                // highlights row 6. The check above skips the update when the highlighted row
                // already equals the page index.
                if (drawerMenuAdapter != null && drawerMenuAdapter.getSelectedPosition() != viewPager.getCurrentItem()) {
                    if (viewPager.getCurrentItem() == 0) {
                        drawerMenuAdapter.setSelectedPosition(viewPager.getCurrentItem());
                        drawerMenuAdapter.notifyDataSetChanged();
                    } else if (viewPager.getCurrentItem() == 1) {
                        drawerMenuAdapter.setSelectedPosition(viewPager.getCurrentItem());
                        drawerMenuAdapter.notifyDataSetChanged();
                    } else if (viewPager.getCurrentItem() == 2) {
                        drawerMenuAdapter.setSelectedPosition(2);
                        drawerMenuAdapter.notifyDataSetChanged();
                    } else if (viewPager.getCurrentItem() == 3) {
                        drawerMenuAdapter.setSelectedPosition(4);
                        drawerMenuAdapter.notifyDataSetChanged();
                    } else if (viewPager.getCurrentItem() == 4) {
                        drawerMenuAdapter.setSelectedPosition(6);
                        drawerMenuAdapter.notifyDataSetChanged();
                    }
                }
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        // Without registering the toggle as the drawer listener, onDrawerSlide never runs and the
        // highlight never updates.
        drawerLayout.setDrawerListener(drawerToggle);

        // Billing only starts outside the Amazon store. Otherwise billingClient stays null,
        // skuDetailsList is never filled, and onRemoveAdsRequested never reaches launchBillingFlow.
        if (!Utils.isAmazonDevice()) {
            initBilling();
        }
        // Defaults to true, so a fresh install loads interstitials until the billing query finds a
        // remove_ads purchase and stores false.
        if (preferences.getBoolean("display_ads", true)) {
            //init InterstitialAdManager and load the first ads
            adsManager = new InterstitialAdManager(this);
            adsManager.loadNext();
        }

        // Must precede setViewPager below and the notification handling, which both read
        // viewPager.
        setupViewPager();

        slidingTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        // Each tab is built from custom_tab_view with the image, text and badge views named here,
        // so the tab layout must contain all three ids.
        slidingTabs.setCustomTabView(R.layout.custom_tab_view, R.id.tabImage, R.id.tabText, R.id.tabNewBadge);
        slidingTabs.setDistributeEvenly(true);

        // Binds the strip to the pager; the strip takes its tab count and titles from
        // TabsPagerAdapter.getPageTitle.
        slidingTabs.setViewPager(viewPager);

        // GetConfigService stores either "upgrade" or "force_upgrade", never both.
        if (!Utils.isAmazonDevice() && (preferences.getBoolean("upgrade", false) || preferences.getBoolean("force_upgrade", false))) {
            MessageUtils messageUtils = new MessageUtils();
            if (preferences.getBoolean("force_upgrade", false)) {
                messageUtils.showForceUpgradeDialog(this);
            } else {
                messageUtils.showUpgradeDialog(this);
            }
        }

        // Each launch is reported to the rating helper, which decides itself whether to prompt.
        AppRater.onAppLaunch(this);

        //try to get user ranking
        if (!preferences.getString("app_token").isEmpty() &&
                ApplicationData.visibleActivity != null &&
                !ApplicationData.visibleActivity.isEmpty()) {
            // A failed service start is recorded to Crashlytics instead of stopping onCreate.
            try {
                Intent getUserRankingIntent = new Intent(this, GetUserRanking.class);
                startService(getUserRankingIntent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // The counter is raised on every onCreate, so the first launch stores 1; the delayed
        // language check in onResume depends on this.
        int launch_count = preferences.getInt("launch_count");
        preferences.putInt("launch_count", launch_count + 1);

        //handle the tab or the challenge dialog requested by the launching notification
        try {
            // Uses -1 as the default so three cases differ: no extra (-1) does nothing, 0 shows
            // the challenge dialog, and any positive value opens the multiplayer page.
            int selectTab = getIntent().getIntExtra("tabSelect", -1);
            // Any positive tabSelect, for example 3, still opens page 1; the value picks the
            // branch, not the page.
            if (isMpNotification || selectTab > 0) {
                ApplicationData.notifyEnabled = true;
                try {
                    // Level thresholds are loaded only when missing or empty, so a warm start
                    // keeps the list already in memory.
                    if (LevelThresholds.levels == null || LevelThresholds.levels.size() == 0) {
                        LevelThresholds.initLevels(this, false);
                    }
                } catch (Exception hex) {
                    FirebaseCrashlytics.getInstance().recordException(hex);
                }
                viewPager.setCurrentItem(1);
            } else if (selectTab == 0) {
                // The notification id becomes a preference key: id 42 is stored under "42" as
                // true, so the same notification opens the dialog at most once. The key is marked
                // even when title or body is empty and no dialog is shown, and a missing id uses
                // the key "-1" for all such intents.
                String title = getIntent().getStringExtra("title");
                String message = getIntent().getStringExtra("body");
                int notificationId = getIntent().getIntExtra("id", -1);
                String foundNotification = String.valueOf(notificationId);
                boolean approved = preferences.getBoolean(foundNotification, false);
                if (!approved) {
                    preferences.putBoolean(foundNotification, true);
                    if (title != null && !title.isEmpty()
                            && message != null && !message.isEmpty()) {
                        ChallengeApprovedDialog challengeApprovedDialog = ChallengeApprovedDialog.newInstance(title, message);
                        // Adding the dialog through a transaction lets the fragment manager
                        // restore it with the activity.
                        getSupportFragmentManager().beginTransaction()
                                .add(challengeApprovedDialog, "challenge_approve_dialog")
                                .commit();
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            // On these devices the push library's class is probed first, so devices without it
            // skip registration silently instead of failing on the first A3L call.
            if (Utils.isAmazonDevice()) {
                try {
                    String amazonClassPath = "com.amazon.A3L.messaging.A3LMessaging";
                    //check if Amazon A3L class exists
                    Class.forName(amazonClassPath);
                    registerAmazonPush();
                } catch (Exception classEx) {

                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        // Only logs the screen size in dp: pixels divided by density, for example 1920 px at
        // density 3.0 gives 640 dp.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float screenHeightPx = displayMetrics.heightPixels;
        float screenHeightPxDp = screenHeightPx / displayMetrics.density;
        Log.e("quiz360log", "device width dp: " + displayMetrics.widthPixels / displayMetrics.density);
        Log.e("quiz360log", "device height dp: " + screenHeightPxDp);
    }

    /**
     * Acknowledges a completed purchase by its token; only an OK response shows the success
     * snackbar, and other responses show nothing.
     */
    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                int response = billingResult.getResponseCode();
                if (response == BillingClient.BillingResponseCode.OK) {
                    showSnackbar(getString(R.string.ads_remove_success), R.color.bg_blue);
                }
            }
        };
        // Runs asynchronously, so the snackbar can appear after handlePurchase has already
        // returned.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * The details are cached only when exactly one SKU comes back. Otherwise skuDetailsList keeps
     * its earlier value, null at first, and onRemoveAdsRequested does nothing.
     */
    private void queryRemoveAdsDetails() {

        // Asks only for the "remove_ads" product, which is why a single result is expected below.
        List<String> purchaseList = new ArrayList<>();
        purchaseList.add("remove_ads");

        SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(purchaseList).setType("inapp");
        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {

            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetails) {
                // Process the result.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                    if (skuDetails.size() == 1) {
                        skuDetailsList = skuDetails;
                    }
                }
            }
        };
        // The answer arrives later in the listener, so a tap on remove-ads made before it arrives
        // finds skuDetailsList still unset.
        billingClient.querySkuDetailsAsync(paramsBuilder.build(), listener);
    }

    /**
     * Creates the billing client and connects; after a successful setup it both restores the ad
     * setting from owned purchases and caches the remove_ads product details.
     */
    public void initBilling() {
        // Registering this activity as the listener routes new purchases to onPurchasesUpdated,
        // which hands them to handlePurchase.
        billingClient = BillingClient.newBuilder(MainSlidingTabs.this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Connection is asynchronous; nothing below runs unless setup reports OK, so on failure
        // display_ads keeps its stored value and no SKU details are cached.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // Re-derives display_ads from the store's record of owned in-app purchases, so
                    // a purchase made on another device or after a reinstall also hides ads.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                try {
                                    // Only the first purchase and its first SKU are examined; ads
                                    // are hidden when that SKU is exactly "remove_ads" and turned
                                    // back on in every other case.
                                    if (purchases != null
                                            && purchases.size() > 0
                                            && purchases.get(0).getSkus() != null
                                            && purchases.get(0).getSkus().size() > 0
                                            && purchases.get(0).getSkus().get(0).equals("remove_ads")) {
                                        preferences.putBoolean("display_ads", false);
                                        refreshAdsVisibility(false);
                                    } else {
                                        // When ads had been off and are turned back on, the
                                        // interstitial manager may never have been created in
                                        // onCreate, so it is built here before the first load.
                                        if (!preferences.getBoolean("display_ads", true)) {
                                            //might need to start interstitial manager
                                            if (adsManager == null) {
                                                adsManager = new InterstitialAdManager(MainSlidingTabs.this);
                                            }
                                            adsManager.loadNext();
                                        }
                                        preferences.putBoolean("display_ads", true);
                                        refreshAdsVisibility(true);
                                    }
                                } catch (Exception ex) {
                                    // Any failure while reading the purchase falls back to showing
                                    // ads.
                                    preferences.putBoolean("display_ads", true);
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                }
                            }
                        }
                    });
                    // Called only after setup reports OK, because querying details on a client
                    // that is not connected would fail.
                    queryRemoveAdsDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Shared by the action bar button; the drawer's row 6 starts the same settings screen
     * directly.
     */
    private void openSettings(View view) {
        Intent intent = new Intent(MainSlidingTabs.this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Clearing visibleActivity stops the runnables posted in onResume and refreshQuestions from
     * starting services while this screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ApplicationData.visibleActivity = "";
        IronSource.onPause(this);
        try {
            // Unregistering a receiver that was never registered throws, for example when
            // registration in onResume failed, so the exception is recorded and ignored.
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Destroys the static interstitial when set; a failure there is only recorded.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Handles an intent delivered to this already running instance: a positive gameID opens that
     * game in the multiplayer fragment, otherwise the extras may switch to page 1.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The game is opened only when a multiplayer fragment already exists in the fragment
        // manager; otherwise the intent is dropped without changing pages.
        int gameId = intent.getIntExtra("gameID", -1);
        if (gameId > 0) {
            //pass the game to the multiplayer fragment if it exists
            Fragment fmnt = findGameFragment();
            boolean isFragmentVisible = fmnt != null;
            if (fmnt instanceof MultiplayerMainFragment & isFragmentVisible) {
                MultiplayerMainFragment multiplayerMainFragment = (MultiplayerMainFragment) fmnt;
                multiplayerMainFragment.openGame(gameId, true);
            }
        } else {
            try {
                // Unlike onCreate, the default here is 0, and neither 0 nor a missing extra shows
                // the challenge dialog; only a positive tabSelect or the multiplayer flag switch
                // pages.
                int selectTab = intent.getIntExtra("tabSelect", 0);
                boolean isMessageNotification = intent.getBooleanExtra("isMpNotification", false);
                Log.e(logTag, "isMpNotification: " + isMessageNotification);
                Log.e(logTag, "selectTab: " + selectTab);

                if (selectTab > 0) {
                    viewPager.setCurrentItem(1);
                } else if (isMessageNotification) {
                    viewPager.setCurrentItem(1);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Returns the first MultiplayerMainFragment attached to this activity's fragment manager,
     * visible or not, or null when there is none.
     */
    public Fragment findGameFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null) {
            return null;
        } else {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    if (fragment instanceof MultiplayerMainFragment) {
                        return fragment;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns the first fragment in fragment-manager order whose isVisible is true, or null;
     * callers then check its type before casting.
     */
    public Fragment findVisibleFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments == null) {
            return null;
        } else {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    if (fragment.isVisible()) {
                        return fragment;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Runs on every return to the screen, so the work here repeats each time: challenge refresh,
     * user sync, pending preference retries and receiver registration.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
        ApplicationData.visibleActivity = "MainSlidingTabs";
        //update challenges data
        try {
            // visibleActivity was set on the line above, so this check passes and the refresh
            // service starts on each resume.
            if (!ApplicationData.visibleActivity.isEmpty()) {
                Intent refreshIntent = new Intent(this, RefreshChallengesService.class);
                startService(refreshIntent);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The question load runs only while ApplicationData.isOnline is false; its callback then
        // schedules cleanup and the questions update.
        if (!ApplicationData.isOnline) {
            //load the questions, then schedule the db cleanup and the questions update
            QuestionsManager qmgr = new QuestionsManager() {
                @Override
                public void onLoadFinished() {
                    // Cleanup is scheduled until "db_clean" becomes true; each resume before then
                    // schedules it again.
                    if (!preferences.getBoolean("db_clean", false)) {
                        scheduleDbCleanup();
                    }
                    // The flag lives on this instance, so the questions check runs at most once
                    // per activity instance, not once per resume.
                    if (!questionsChecked) {
                        questionsChecked = true;
                        refreshQuestions();
                    }
                }

                @Override
                public void onDatabaseError() {

                }
            };
            // Loads questions for the "general" category at the stored user level; onLoadFinished
            // above runs when loading ends.
            qmgr.startRandomTask(MainSlidingTabs.this, "general", preferences.getInt("user_level"));
        }
        //Update user details if needed
        try {
            // Starts the user sync service on each resume while this screen counts as visible.
            if (ApplicationData.visibleActivity != null && !ApplicationData.visibleActivity.isEmpty()) {
                Intent syncIntent = new Intent(this, CheckUserSyncService.class);
                startService(syncIntent);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        //call server supported languages after 2000ms if needed

        try {
            // The delayed check reads launch_count inside run(), so it sees the value stored by
            // onCreate.
            Handler startHandler = new Handler();
            startHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // launch_count minus one is positive from the second launch on: the first
                        // launch stores 1 and 1 - 1 = 0 skips the update, the second stores 2 and
                        // runs it, unless "server_update_lang" is already true.
                        if (preferences.getInt("launch_count") - 1 > 0
                                && !preferences.getBoolean("server_update_lang", false)) {
                            //update the local server support languages if needed
                            Intent intent = new Intent(MainSlidingTabs.this, UpdateLangService.class);
                            MainSlidingTabs.this.startService(intent);
                        }
                    } catch (Exception exception) {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }
            }, 2000L);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        //check for mp_random update request
        try {
            // The retry flags keep a failed preference update pending until the matching service
            // runs on a later resume.
            if (preferences.getBoolean("retry_mp_random_update", false)) {
                if (ApplicationData.visibleActivity != null && !ApplicationData.visibleActivity.isEmpty()) {
                    Intent mpRandomUpdate = new Intent(this, UpdateMpRandomPref.class);
                    startService(mpRandomUpdate);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        //check for mp_notification update request
        try {
            if (preferences.getBoolean("retry_mp_notifications_update", false)) {
                if (ApplicationData.visibleActivity != null && !ApplicationData.visibleActivity.isEmpty()) {
                    Intent mpNotificationsUpdate = new Intent(this, UpdatenotificationsPref.class);
                    startService(mpNotificationsUpdate);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            // Paired with the unregister in onPause, so the receiver listens only while the screen
            // is in the foreground.
            registerReceiver(connectivityReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            // Registered as not exported, so only broadcasts sent from within this app can trigger
            // the recreate.
            if (Build.VERSION.SDK_INT >= 26) {
                IntentFilter intentFilter = new IntentFilter("recreate_main");
                registerReceiver(recreateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    //broadcast receiver to detect network changes
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        // Keeps ApplicationData.soundReady in step with connectivity: any connected network sets
        // it true, and only the broadcast's no-connectivity flag sets it false.
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // Any WIFI or MOBILE entry that is connected sets the flag true; none of the entries
            // can set it false.
            NetworkInfo[] activeNetInfo = cm.getAllNetworkInfo();
            for (NetworkInfo netInfo : activeNetInfo) {
                if (netInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (netInfo.isConnected()) {
                        ApplicationData.soundReady = true;
                    }
                }
                if (netInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                    if (netInfo.isConnected()) {
                        ApplicationData.soundReady = true;
                    }
                }
            }

            // A connected active network also sets it true; when there is no active network and
            // the no-connectivity extra is missing, the flag keeps whatever value it had before.
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                ApplicationData.soundReady = true;
            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                ApplicationData.soundReady = false;
            }
        }
    };

    /**
     * Only a purchase whose SKU list includes "remove_ads" is processed; any other purchase is
     * ignored here and never acknowledged.
     */
    private void handlePurchase(Purchase purchase) {

        List<String> skuList = purchase.getSkus();
        if (skuList.contains("remove_ads")) {
            //hide ads
            try {
                // Hides the profile fragment's remove-ads control right away when that fragment is
                // the one visible; otherwise the refresh happens on its own display.
                Fragment fmnt = findVisibleFragment();
                boolean isFragmentVisible = fmnt != null;
                if (fmnt instanceof UserProfileFragment & isFragmentVisible) {
                    UserProfileFragment userProfileFragment = (UserProfileFragment) findVisibleFragment();
                    userProfileFragment.hideRemoveAds();
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            //set preferences
            String purchaseResponse = new Gson().toJson(purchase);
            preferences.putString("ads_response", purchaseResponse);
            preferences.putBoolean("display_ads", false);
            //call acknowledge api
            acknowledgePurchase(purchase);

            // The server submission runs after the local changes, so a failure here is only
            // recorded and ads stay hidden.
            try {
                //submit to servers
                Intent purchaseIntent = new Intent(this, IABService.class);
                // The service receives the purchase token, order id, product name and a flag
                // marking this as a purchase.
                purchaseIntent.putExtra("pt", purchase.getPurchaseToken());
                purchaseIntent.putExtra("orderId", purchase.getOrderId());
                purchaseIntent.putExtra("product", "remove_ads");
                purchaseIntent.putExtra("isPurchase", true);
                startService(purchaseIntent);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * An OK result with a purchase list sends each purchase to handlePurchase; every other
     * outcome, cancellation included, shows the same red failure snackbar.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            showSnackbar(getString(R.string.ads_remove_fail), R.color.bg_red);
        } else {
            showSnackbar(getString(R.string.ads_remove_fail), R.color.bg_red);
        }
    }

    /**
     * resId is a color resource used as the snackbar background; the duration of 7000 is in
     * milliseconds, so the message stays about seven seconds.
     */
    private void showSnackbar(String message, int resId) {
        Snackbar mSnackbar = Snackbar.make(findViewById(android.R.id.content), message, 7000);
        mSnackbar.getView()
                .setBackgroundColor(getResources().getColor(resId));
        mSnackbar.show();
    }

    /****
     * Method that refresh ads visibility according the provided boolean value
     * if true showRemoveAds is invoked, else hideRemoveAds is invoked
     * @param setupAds boolean to show ads or not
     */
    private void refreshAdsVisibility(boolean setupAds) {

        // Only acts when the visible fragment is the profile fragment; with any other page in
        // front, the call changes nothing.
        try {
            Fragment fmnt = findVisibleFragment();
            boolean isFragmentVisible = fmnt != null;
            if (fmnt instanceof UserProfileFragment & isFragmentVisible) {
                UserProfileFragment fragment = (UserProfileFragment) findVisibleFragment();
                if (setupAds) {
                    fragment.showRemoveAds();
                } else {
                    fragment.hideRemoveAds();
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * These native methods are called only in onCreate, each once, and their results are stored in
     * ApplicationData.
     */
    public native String getX1();

    public native String getX2();

    public native String getX3();

    public native String getX4();

    public native String getX5();

    public native String getE1();

    public native String getE2();

    /**
     * Supplies the five main pages: profile, multiplayer, leaderboard, user questions and
     * challenges at indexes 0 to 4, the same indexes onPageSelected and openDrawerTab use.
     */
    class TabsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Reused on every getPageTitle call; each call assigns it before use because positions
         * never fall outside 0 to 4.
         */
        Drawable tabIcon;

        public TabsPagerAdapter() {
            // Uses the activity's own fragment manager, so findGameFragment and
            // findVisibleFragment can find the pages this adapter creates.
            super(MainSlidingTabs.this.getSupportFragmentManager(), 1);
        }

        /**
         * Tabs show icons, not text: the title is a one-space string whose only character is
         * replaced by an ImageSpan of the page's icon.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                //Home fragment
                tabIcon = ContextCompat.getDrawable(MainSlidingTabs.this, R.drawable.ic_home);
            } else if (position == 1) {
                //MP fragment
                tabIcon = ContextCompat.getDrawable(MainSlidingTabs.this, R.drawable.ic_mp);
            } else if (position == 2) {
                //Leaderboard fragment
                tabIcon = ContextCompat.getDrawable(MainSlidingTabs.this, R.drawable.ic_leaderboard);
            } else if (position == 3) {
                //questions tab fragment
                tabIcon = ContextCompat.getDrawable(MainSlidingTabs.this, R.drawable.ic_user_questions);
            } else if (position == 4) {
                //Challenges fragment
                tabIcon = ContextCompat.getDrawable(MainSlidingTabs.this, R.drawable.ic_challenges);
            }
            // The image span draws the drawable at its bounds, so without setting them to the
            // intrinsic size the icon would have no size.
            tabIcon.setBounds(0, 0, tabIcon.getIntrinsicWidth(), tabIcon.getIntrinsicHeight());
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(tabIcon);
            sb.setSpan(imageSpan, 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            return sb;
        }

        /**
         * Creates a new fragment for a position; the adapter asks for it only when it has none for
         * that page yet.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return UserProfileFragment.newInstance("", "");
            } else if (position == 1) {
                return MultiplayerMainFragment.newInstance("", "");
            } else if (position == 2) {
                return LeaderboardFragment.newInstance("", "");
            } else if (position == 3) {
                return QuestionsTabFragment.newInstance();
            } else if (position == 4) {
                return ChallengesFragment.newInstance();
            }
            // Unreachable through the pager, since getCount limits positions to 0 to 4.
            return null;
        }

        /**
         * Fixed at five; adding a page means extending getItem, getPageTitle, onPageSelected and
         * the drawer mappings together.
         */
        @Override
        public int getCount() {
            return 5;
        }
    }

    /**
     * Creates the adapter and attaches a page listener that recolors the tab strip, action bar and
     * status bar per page.
     */
    public void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabsAdapter = new TabsPagerAdapter();
        viewPager.setAdapter(tabsAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page uses a darker shade for the tab strip and a lighter one for the action
                // bar and status bar, for example page 1 pairs h2h_green_bg_dark with
                // h2h_green_bg.
                if (position == 0) {
                    tabsLayout.setBackgroundColor(getResources().getColor(R.color.tabs_blue_not_selected));
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_blue)));
                    setStatusBarColor(R.color.bg_blue);
                } else if (position == 1) {
                    tabsLayout.setBackgroundColor(getResources().getColor(R.color.h2h_green_bg_dark));
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.h2h_green_bg)));
                    setStatusBarColor(R.color.h2h_green_bg);
                } else if (position == 2) {
                    tabsLayout.setBackgroundColor(getResources().getColor(R.color.bg_pink_dark));
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_pink)));
                    setStatusBarColor(R.color.bg_pink);
                } else if (position == 3) {
                    tabsLayout.setBackgroundColor(getResources().getColor(R.color.bg_purple_dark_new));
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_purple_new)));
                    setStatusBarColor(R.color.bg_purple_new);
                } else if (position == 4) {
                    tabsLayout.setBackgroundColor(getResources().getColor(R.color.challenges_tab));
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.challenges_screen_bg)));
                    setStatusBarColor(R.color.challenges_screen_bg);
                }
            }
        });
    }

    /**
     * Drawer rows 0, 1, 2 and 4 switch to pages 0, 1, 2 and 3; rows 3 and 5 to 9 close the drawer
     * and start other activities.
     */
    private void setupDrawerMenu() {

        drawerMenuAdapter = new DrawerAdapter(this);
        drawerListView.setAdapter(drawerMenuAdapter);
        drawerListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            openDrawerTab(0);
                        } else if (position == 1) {
                            openDrawerTab(1);
                        } else if (position == 2) {
                            openDrawerTab(2);
                        } else if (position == 3) {
                            // Each row that starts an activity closes the drawer first, so the
                            // drawer is shut when the user returns.
                            drawerLayout.closeDrawer(3);
                            Intent intent = new Intent(MainSlidingTabs.this, BadgeList.class);
                            startActivity(intent);
                        } else if (position == 4) {
                            openDrawerTab(3);
                        } else if (position == 5) {
                            drawerLayout.closeDrawer(3);
                            Intent intent = new Intent(MainSlidingTabs.this, FavoriteQuestions.class);
                            startActivity(intent);
                        } else if (position == 6) {
                            drawerLayout.closeDrawer(3);
                            Intent intent = new Intent(MainSlidingTabs.this, SettingsActivity.class);
                            startActivity(intent);
                        } else if (position == 7) {
                            drawerLayout.closeDrawer(3);
                            Intent intent = new Intent(MainSlidingTabs.this, SubmitIdeaActivity.class);
                            startActivity(intent);
                        } else if (position == 8) {
                            drawerLayout.closeDrawer(3);
                            Intent intent = new Intent(MainSlidingTabs.this, AboutUs.class);
                            startActivity(intent);
                        } else if (position == 9) {
                            drawerLayout.closeDrawer(3);
                            Intent intent = new Intent(MainSlidingTabs.this, InternalBrowser.class);
                            // The internal browser receives the policy page address through the
                            // "link" extra.
                            intent.putExtra("link", "https://app.example/privacy_policy.html");
                            startActivity(intent);
                        }
                    }
                }
        );
    }

    /**
     * Closes the drawer before switching pages, so the change is visible once the drawer slides
     * away.
     */
    private void openDrawerTab(int tabIndex) {
        drawerLayout.closeDrawer(3);
        tabsLayout.setVerticalScrollbarPosition(tabIndex);
        viewPager.setCurrentItem(tabIndex);
    }

    /**
     * Starts the remove-ads purchase if the product details were cached; otherwise the tap does
     * nothing.
     */
    @Override
    public void onRemoveAdsRequested() {

        try {
            // A UUID string is 36 characters long, so it is always cut, and the stored payload is
            // its first 11 characters.
            String payload = UUID.randomUUID().toString();
            if (payload.length() > 12) {
                payload = payload.substring(0, 11);
            }
            preferences.putString("ads_developer_payload", payload);

            //launch billing flow with the cached sku details
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                // Only the first cached entry is used; queryRemoveAdsDetails caches only lists of
                // exactly one entry.
                launchBillingFlow(skuDetailsList.get(0));
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Opens the store's purchase screen for this product; the outcome comes back through
     * onPurchasesUpdated.
     */
    private void launchBillingFlow(SkuDetails skuDetails) {

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // Launch the billing flow
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Loads the saved file from the folder and file name joined with "/" into the drawer's user
     * image.
     */
    @Override
    public void onPhotoFileSaved(String folderName, String fileName) {
        userImage.setImageBitmap(Utils.loadBitmap(this, folderName + "/" + fileName));
    }

    /**
     * Lets fragments change the page directly; the index must be 0 to 4.
     */
    public void setTab(int tabIndex) {
        tabsLayout.setVerticalScrollbarPosition(tabIndex);
        viewPager.setCurrentItem(tabIndex);
    }

    /**
     * A failed reload of the photo is recorded and the previous image stays.
     */
    @Override
    public void onProfilePhotoChanged() {
        try {
            loadUserPhoto();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Back first returns to page 0 with a smooth scroll; only on page 0 does it finish this
     * activity and the ones below it in its task.
     */
    @Override
    public void onBackPressed() {
        int currentItem = viewPager.getCurrentItem();
        if (currentItem > 0) {
            viewPager.setCurrentItem(0, true);
        } else {
            finishAffinity();
        }
    }

    /**
     * The pager check lets a fragment call this safely before setupViewPager has run.
     */
    @Override
    public void onMultiplayerRequested() {
        if (viewPager != null) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * A stored name containing "av", unless it starts with "http", is treated as a drawable name,
     * one starting with "http" is loaded through Picasso, and anything else is read as a local
     * file path. When no drawable matches the name, the default silhouette is shown.
     */
    public void loadUserPhoto() {
        String userPhoto = preferences.getString("user_photo");
        // An empty stored value skips the three cases and goes to the resource lookup in the else
        // branch.
        if (!userPhoto.isEmpty()) {
            if (!userPhoto.startsWith("http") && userPhoto.indexOf("av") >= 0) {
                // getIdentifier returns 0 when no drawable has this name, which is why the
                // silhouette is the fallback.
                int resId = getResources().getIdentifier(userPhoto, "drawable", getPackageName());
                if (resId > 0) {
                    userImage.setImageResource(resId);
                } else {
                    userImage.setImageResource(R.drawable.silo_man);
                }
            } else {
                if (userPhoto.startsWith("http")) {
                    Picasso.get().load(userPhoto).into(userImage);
                } else {
                    userImage.setImageBitmap(Utils.loadBitmap(this, userPhoto));
                }
            }
        } else {
            // The lookup runs with the empty name; when it yields 0, the silhouette is shown.
            int resId = getResources().getIdentifier(userPhoto, "drawable", getPackageName());
            if (resId > 0) {
                userImage.setImageResource(resId);
            } else {
                userImage.setImageResource(R.drawable.silo_man);
            }
        }
    }

    /**
     * Runs CleanDBService two hours from now; INTERVAL_HOUR * 2 is 7,200,000 ms.
     */
    private void scheduleDbCleanup() {

        AlarmManager alarmMgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, CleanDBService.class);
        // Request code 0 with the same service intent yields the same PendingIntent each time, so
        // a later call replaces the pending alarm rather than adding a second one.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP measures from wall-clock time and wakes the device, so the cleanup runs even
        // if the device sleeps at that moment.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (AlarmManager.INTERVAL_HOUR * 2), alarmIntent);
    }

    /**
     * Does nothing offline. The first time, it only records the current time and starts
     * FixQuestionsService after a delay; later calls start UpdateQuestionsService once more than
     * 500 seconds have passed since the stored time.
     */
    private void refreshQuestions() {

        if (Utils.isNetworkAvailable(this)) {
            long lastUpdate = preferences.getLong("last_questions_update");
            // Zero means no time has been stored yet, so this branch runs on the first check after
            // install.
            if (lastUpdate == 0) {
                //add current time
                preferences.putLong("last_questions_update", Calendar.getInstance().getTimeInMillis());

                // The fix service starts 4500 ms later (1000 * 4 + 500), and only if the screen
                // still counts as visible at that moment.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ApplicationData.visibleActivity != null && !ApplicationData.visibleActivity.isEmpty()) {
                            try {
                                Intent fixQuestionsIntent = new Intent(MainSlidingTabs.this, FixQuestionsService.class);
                                startService(fixQuestionsIntent);
                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                    }
                }, 1000 * 4 + 500);

            } else {
                //last update found in preferences
                Calendar calendar = Calendar.getInstance();
                long currentTimeMillis = calendar.getTimeInMillis();
                // Milliseconds are converted to whole seconds: stored 1,000,000 ms and now
                // 1,600,000 ms gives 600 s, which passes the 500 s check.
                long difference = (currentTimeMillis - lastUpdate) / 1000;
                //update again only after more than 500 seconds
                if (difference > 500) {
                    // The new time is saved only when the service is started, so a check made
                    // while hidden leaves the old time and retries on the next call.
                    if (ApplicationData.visibleActivity != null && !ApplicationData.visibleActivity.isEmpty()) {

                        //save current time
                        preferences.putLong("last_questions_update", Calendar.getInstance().getTimeInMillis());
                        try {
                            Intent updateQuestionsIntent = new Intent(this, UpdateQuestionsService.class);
                            startService(updateQuestionsIntent);
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Locale is applied first and the result is then wrapped by ViewPump, so every resource and
     * inflated view uses the stored language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(wrapContextLocale(newBase)));
    }

    /**
     * Creates its own PreferenceHelper from the incoming context because attachBaseContext runs
     * before onCreate sets the preferences field.
     */
    private Context wrapContextLocale(Context ctx) {

        PreferenceHelper preferenceHelper = new PreferenceHelper(ctx);
        String lang = preferenceHelper.getString("lang");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        // Versions above N, that is API 25 and later, get a new configuration context; API 24 and
        // below change the configuration in place.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return createLocaleContext(ctx, locale);
        } else {
            return updateLegacyLocale(ctx, locale);
        }
    }

    /**
     * Copies the configuration before changing it, so the original context's configuration stays
     * untouched.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private Context createLocaleContext(Context ctx, Locale locale) {

        Configuration configuration = new Configuration(ctx.getResources().getConfiguration());
        configuration.setLocale(locale);
        return ctx.createConfigurationContext(configuration);
    }

    /**
     * Changes the configuration the resources already hold and pushes it back, returning the same
     * context instead of a new one.
     */
    @SuppressWarnings("deprecation")
    private Context updateLegacyLocale(Context ctx, Locale locale) {
        Resources resources = ctx.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return ctx;
    }

    /**
     * Returns the assets of the activity's Resources object, so asset lookups go through the same
     * resources the rest of the activity uses.
     */
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    /**
     * The window flag is required for setStatusBarColor to have an effect; the color argument is a
     * resource id resolved here.
     */
    private void setStatusBarColor(final int colorId) {
        Window window = MainSlidingTabs.this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(colorId));
    }

    /**
     * Rebuilds the activity on the in-app "recreate_main" broadcast so a changed language or
     * setting is applied.
     */
    private BroadcastReceiver recreateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //update the locale manually only on API 25 and below
            if (Build.VERSION.SDK_INT <= 25) {
                // Reads the stored language on every broadcast; on API 25 and below it also
                // updates the base context's resources before the recreate.
                final String language = preferences.getString("lang");
                Locale locale = new Locale(language);
                Locale.setDefault(locale);
                Configuration configuration = getResources().getConfiguration();
                configuration.locale = locale;
                getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
            }
            // recreate runs attachBaseContext again, which rereads "lang" through
            // wrapContextLocale.
            recreate();
        }
    };

    /**
     * Logs only whether fetching the push token succeeded and whether it came back null; the token
     * is not stored or sent anywhere.
     */
    private void onTokenFetched(Task<String> task) {
        if (!task.isSuccessful()) {
            Log.w(logTag, "Fetching registration token failed", task.getException());
            return;
        }

        // Get new registration token
        String token = task.getResult();

        Log.d(logTag, "Registration token fetched" + (token == null ? " (empty)" : ""));
    }

    /**
     * Requests the push token asynchronously and hands the finished task to onTokenFetched.
     */
    private void registerAmazonPush() {
        A3LMessaging.getToken().addOnCompleteListener(
                task -> onTokenFetched(task)
        );
    }
}
