/*
 * Launches MainSlidingTabs for a signed-in user and checks what it drives: the five ViewPager
 * pages and their tab strip, the ten drawer rows and the settings gear. It also covers the
 * remove_ads purchase through BillingClient's test purchase and the Backend, the requests and
 * alarm that startup schedules, and the connectivity receiver. The rest are the upgrade dialogs
 * fed by GetConfigService, the notification extras and the app-rater's launch count. open launches
 * and idles the main looper for 100 ms, collect and AppRunner.visibleText read visible text, and
 * currentPage finds the shown fragment.
 */
package qualatix.com.quiz360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.game.PreferenceHelper;
import app.quiz.question.ChallengeApprovedDialog;
import app.quiz.question.ChallengesFragment;
import app.quiz.question.LeaderboardFragment;
import app.quiz.question.MultiplayerMainFragment;
import app.quiz.question.QuestionsTabFragment;
import app.quiz.question.UserProfileFragment;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.services.CleanDBService;
import qualatix.com.quiz360.services.GetConfigService;
import standin.Backend;

/**
 * The main screen as a signed-in user meets it: tabs, drawer rows, the gear, the remove_ads purchase
 * against the unpaid billing stand-in, the background work it starts, the upgrade prompts, the
 * notification routing and the app-rater.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private AppRunner runner;
    private PreferenceHelper prefs;

    @Before
    public void setUp() {
        runner = new AppRunner(null);
        runner.signedIn("Ada Quiz");
        prefs = new PreferenceHelper(runner.app);
    }

    @After
    public void tearDown() {
        // The test purchase is set through a static call, so it is cleared after every test;
        // otherwise a purchase from one test would count as owned in the next.
        BillingClient.setTestPurchase(null);
    }

    /**
     * Every call launches a new MainSlidingTabs; tests that call it again read the latest
     * instance, with preferences and Backend state kept from the earlier one.
     */
    private MainSlidingTabs open(Intent intent) {
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, intent);
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Turns a started intent's component name into its class so tests can compare classes; an
     * unknown name fails the test as an AssertionError.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first resumed fragment whose view is a direct child of the ViewPager, or null
     * when there is none; the tests take that fragment as the page on screen.
     */
    private static Fragment currentPage(MainSlidingTabs main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isResumed() && f.getView() != null && f.getView().getParent() instanceof ViewPager) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void tabsDrawerRowsAndGearOpenTheirContent() {
        MainSlidingTabs main = open(new Intent());
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The strip is the first child of SlidingTabLayout and holds one view per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(5, strip.getChildCount());

        Class<?>[] pages = {UserProfileFragment.class, MultiplayerMainFragment.class, LeaderboardFragment.class,
                QuestionsTabFragment.class, ChallengesFragment.class};
        // tapping each tab, then swiping back one page at a time
        for (int i = 0; i < pages.length; i++) {
            strip.getChildAt(i).performClick();
            idle();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(strip.getChildAt(i).isSelected());
            assertEquals(pages[i], currentPage(main).getClass());
            String content = collect(currentPage(main).getView());
            // Page 0 is the profile and must show the user's name; the other pages need only some
            // visible text.
            assertTrue(content, i == 0 ? content.contains("Ada Quiz") : !content.trim().isEmpty());
        }
        // Walks back from page 3 to page 0 with setCurrentItem, as a swipe would, checking that
        // the strip's selection follows the pager.
        for (int i = pages.length - 2; i >= 0; i--) {
            pager.setCurrentItem(i, true);
            idle();
            assertTrue(strip.getChildAt(i).isSelected());
            assertEquals(pages[i], currentPage(main).getClass());
        }

        ListView drawer = main.findViewById(R.id.drawerItemsListView);
        assertEquals(10, drawer.getAdapter().getCount());
        // Drawer rows 0, 1, 2 and 4 switch tabs, to pages 0 to 3 in that order. The pager is put
        // on page 4 first so each click shows a change.
        int[] tabRows = {0, 1, 2, 4};
        for (int row = 0; row < tabRows.length; row++) {
            pager.setCurrentItem(4);
            drawer.performItemClick(null, tabRows[row], tabRows[row]);
            idle();
            assertEquals(row, pager.getCurrentItem());
        }
        // null marks rows that start no activity. Each other row's click must start the listed
        // screen, and row 9 passes a link ending in the privacy policy page.
        Class<?>[] screens = {null, null, null, BadgeList.class, null, FavoriteQuestions.class, SettingsActivity.class,
                SubmitIdeaActivity.class, AboutUs.class, InternalBrowser.class};
        for (int row = 0; row < screens.length; row++) {
            if (screens[row] != null) {
                drawer.performItemClick(null, row, row);
                Intent started = shadowOf(main).getNextStartedActivity();
                assertEquals(screens[row], classOf(started));
                if (row == 9) {
                    assertTrue(started.getStringExtra("link").endsWith("privacy_policy.html"));
                }
            }
        }

        // The gear lives in the action bar's custom view, not in the activity layout.
        main.getSupportActionBar().getCustomView().findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class, classOf(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void removeAdsWithTheUnpaidStoreLeavesAdsOn() {
        MainSlidingTabs main = open(new Intent());
        View removeAds = main.findViewById(R.id.removeAds);
        assertEquals(View.VISIBLE, removeAds.getVisibility());

        // No test purchase is set, so the purchase ends unpaid: display_ads stays true, a
        // developer payload is still stored, the failure message shows and the Backend records no
        // purchase.
        removeAds.performClick();
        runner.settle(300);

        assertTrue(prefs.getBoolean("display_ads", true));
        assertEquals(11, prefs.getString("ads_developer_payload").length());
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertTrue(AppRunner.visibleText(main).contains(main.getString(R.string.ads_remove_fail)));
        assertTrue(Backend.get().purchases().isEmpty());
    }

    @Test
    public void purchaseTurnsAdsOffUntilTheBackendRefusesIt() throws Exception {
        // the user pays in the store: ads go off, the purchase is acknowledged and confirmed by the backend
        MainSlidingTabs main = open(new Intent());
        View removeAds = main.findViewById(R.id.removeAds);
        // A Purchase built from its JSON with an empty signature, carrying product remove_ads,
        // purchase token t1 and order o1.
        BillingClient.setTestPurchase(new Purchase("{\"productId\":\"remove_ads\",\"purchaseToken\":\"t1\",\"orderId\":\"o1\"}", ""));
        removeAds.performClick();
        // After the purchase, ads go off and the button becomes INVISIBLE rather than GONE.
        // ads_response keeps the purchase JSON with its token. The Backend receives product, pt
        // and dp, where dp must equal the payload stored before buying.
        runner.settle(1500);
        assertFalse(prefs.getBoolean("display_ads", true));
        assertEquals(View.INVISIBLE, removeAds.getVisibility());
        assertTrue(prefs.getString("ads_response").contains("t1"));
        assertTrue(AppRunner.visibleText(main).contains(main.getString(R.string.ads_remove_success)));
        JsonObject sent = Backend.get().purchases().get(0);
        assertEquals("remove_ads", sent.get("product").getAsString());
        assertEquals("t1", sent.get("pt").getAsString());
        assertEquals(prefs.getString("ads_developer_payload"), sent.get("dp").getAsString());

        // owned at the next start: ads stay off
        main = open(new Intent());
        assertFalse(prefs.getBoolean("display_ads", true));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.removeAds).getVisibility());

        // a purchase the backend refuses turns ads back on
        BillingClient.setTestPurchase(new Purchase("{\"productId\":\"remove_ads\",\"orderId\":\"o2\"}", ""));
        // This second purchase has no purchaseToken. The Backend still logs it as a second
        // purchase request but refuses it, which sets display_ads back to true.
        main.onRemoveAdsRequested();
        runner.settle(1500);
        assertEquals(2, Backend.get().purchases().size());
        assertTrue(prefs.getBoolean("display_ads", false));

        // no longer owned: the next start shows ads and the button again
        BillingClient.setTestPurchase(null);
        // display_ads is forced to false, so the next start must turn ads on by itself when it
        // finds no owned purchase.
        prefs.putBoolean("display_ads", false);
        main = open(new Intent());
        assertTrue(prefs.getBoolean("display_ads", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.removeAds).getVisibility());
    }

    @Test
    public void backgroundWorkReachesTheBackend() {
        // Seeds the state that startup reads: a score, a launch count, and an empty
        // daily-challenge list valid for another hour. Both retry flags are set so the multiplayer
        // settings requests get sent; they must be cleared once those requests succeed.
        prefs.putInt("user_score", 150);
        prefs.putInt("launch_count", 1);
        prefs.putBoolean("retry_mp_random_update", true);
        prefs.putBoolean("retry_mp_notifications_update", true);
        prefs.putString("key_daily_chalenges", "[]");
        prefs.putLong("key_daily_chalenges_valid_until", System.currentTimeMillis() + 3600_000L);

        MainSlidingTabs main = open(new Intent());
        // the local questions load, then the delayed starts (language after 2 s, question fixes after 4.5 s) run
        runner.settle(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        runner.settle(1500);

        List<String> reached = new ArrayList<>();
        for (String request : Backend.get().requests()) {
            reached.add(request.replaceAll("^\\S+ https?://[^/]+/", ""));
        }
        String all = reached.toString();
        for (String endpoint : new String[]{"GetUserRankAndSync", "CheckUserSync", "Challenges/refresh", "UpdateLang",
                "MPRandomGameSettings", "NotificationsSettings", "GetQuestionsFix"}) {
            assertTrue(endpoint + " in " + all, all.contains(endpoint));
        }
        assertTrue(prefs.getInt("user_rank") > 0);
        assertTrue(prefs.getLong("user_sync_time") > 0);
        assertTrue(prefs.getBoolean("server_update_lang", false));
        assertFalse(prefs.getBoolean("retry_mp_random_update", true));
        assertFalse(prefs.getBoolean("retry_mp_notifications_update", true));
        assertTrue(prefs.getLong("last_questions_update") > 0);

        // The next scheduled alarm must fire CleanDBService's intent more than an hour from now.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(CleanDBService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR);

        // the connectivity receiver follows the network
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network plus the NO_CONNECTIVITY extra turns ApplicationData.soundReady off; a
        // connected Wi-Fi network with a plain broadcast turns it back on.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        assertFalse(ApplicationData.soundReady);
        shadowOf(cm).setActiveNetworkInfo(wifi());
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(ApplicationData.soundReady);
    }

    @Test
    public void upgradePromptsFollowTheStoredConfig() {
        // none stored: no dialog
        open(new Intent());
        assertNull(ShadowDialog.getLatestDialog());

        // upgrade: a dialog the user may dismiss
        Backend.get().upgrade = true;
        // GetConfigService fetches the config from the Backend and stores the upgrade flag, which
        // the next open of the main screen reads.
        runner.app.startService(new Intent(runner.app, GetConfigService.class));
        runner.settle(800);
        assertTrue(prefs.getBoolean("upgrade", false));
        MainSlidingTabs main = open(new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppRunner.visibleText(main).contains("A new version of the app is available"));
        dialog.cancel();

        // force upgrade, as GetConfigService stores it: only OK, which opens the store and closes the app
        prefs.putBoolean("upgrade", false);
        Backend.get().forceUpgrade = true;
        runner.app.startService(new Intent(runner.app, GetConfigService.class));
        runner.settle(800);
        main = open(new Intent());
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppRunner.visibleText(main).contains("A new version of the app is required"));
        // The forced dialog ignores back and stays open; only its positive button closes it, by
        // starting an ACTION_VIEW intent and finishing the activity.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationsOpenTheirTabOrTheApprovedDialogOnce() {
        // An approved-challenge notification: tab 0 plus a title, a body and id 42 opens
        // ChallengeApprovedDialog showing that title and body.
        Intent approved = new Intent().putExtra("tabSelect", 0).putExtra("title", "Approved!")
                .putExtra("body", "Your challenge is live").putExtra("id", 42);
        MainSlidingTabs main = open(approved);
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("challenge_approve_dialog");
        assertTrue(dialog instanceof ChallengeApprovedDialog);
        String text = AppRunner.visibleText(main) + collect(dialog.getView());
        assertTrue(text, text.contains("Approved!") && text.contains("Your challenge is live"));

        // The same intent again, with the same id, must open no dialog.
        main = open(approved);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("challenge_approve_dialog"));

        // A multiplayer notification selects page 1, the MultiplayerMainFragment page.
        main = open(new Intent().putExtra("isMpNotification", true));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void appRaterAsksForAReviewFromTheSixthLaunch() {
        // The app-rater keeps its count in its own apprater preferences, apart from
        // PreferenceHelper; starting from 4, one launch makes it 5.
        android.content.SharedPreferences rater = runner.app.getSharedPreferences("apprater", 0);
        rater.edit().putLong("launch_count", 4).commit();
        open(new Intent());
        assertEquals(5, rater.getLong("launch_count", -1));
        // This is the sixth launch, which runs the review flow.
        open(new Intent());
        // the review flow ran and completed, so counting starts again
        assertEquals(0, rater.getLong("launch_count", -1));
    }

    /** A connected Wi-Fi network with its type name, as a device reports it. */
    private static NetworkInfo wifi() {
        // newInstance takes no type name, so mTypeName is set by reflection afterwards.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        return info;
    }

    /** The visible text of a view tree. */
    private static String collect(View view) {
        StringBuilder text = new StringBuilder();
        // A view that is not VISIBLE returns nothing, which also drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // TextViews, buttons included, add their text and a newline; groups then recurse into
        // their children in order.
        if (view instanceof android.widget.TextView) {
            text.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(collect(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
