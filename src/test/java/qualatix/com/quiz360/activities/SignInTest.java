/*
 * Walks sign-in end to end under Robolectric: the launcher TRIVIA360 leads to Login, whose guest,
 * Google and Facebook buttons each end on MainSlidingTabs with a user the Backend created, told
 * apart by the provider code stored ("1" guest, "2" Facebook, "3" Google). It also covers the
 * guest name length check, an offline start with retry, and share links that carry a friend's id
 * or a minimum app version. Each test builds a fresh AppRunner. The Google and Facebook outcomes
 * come from static test accounts that tearDown resets, after first waiting for calls still in
 * flight. idle advances only the main looper's clock, while settle and settleUntil hand control to
 * the runner.
 */
package qualatix.com.quiz360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.services.RegisterUserService;
import standin.Backend;

/** Sign-in on Login (guest name, Google, Facebook) and the launcher's deep links. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private AppRunner runner;

    @Before
    public void setUp() {
        runner = new AppRunner(null);
    }

    @After
    public void tearDown() {
        // Lets the calls still in flight (the country lookup after sign-in) answer within this test.
        runner.awaitCalls();
        // The Google outcome is static; null brings back the cancel outcome, which a later test's
        // first click relies on.
        SignInStandInActivity.setTestAccount(null);
        LoginManager.setTestAccount(null, null, null);
    }

    @Test
    public void guestNameSignsInWithTheBackendsTokenAndTheMainScreenShowsIt() {
        // Makes the Backend's config ask for an upgrade, so the upgrade preference checked near
        // the end shows that the config call ran.
        Backend.get().upgrade = true;
        Login login = openLogin(new Intent(Intent.ACTION_MAIN));

        // The padded name must come back trimmed: the Backend record and the main screen both show
        // it without spaces.
        typeGuestName(login, "  Ada Quiz ");
        PreferenceHelper prefs = new PreferenceHelper(login);
        // Waits for all three results of registration (country, badge list and push-token flag)
        // before any of them is asserted.
        settleUntil(() -> !prefs.getString("user_country").isEmpty() && !prefs.getString("badge_list").isEmpty()
                && prefs.getBoolean("inital_push_token", false));

        // Kept so the second start can be shown to open a new main screen instead of leaving this
        // one current.
        Activity main = runner.current();
        assertTrue(main instanceof MainSlidingTabs);
        assertTrue(AppRunner.visibleText(main).contains("Ada Quiz"));
        Backend.User user = Backend.get().userByToken(prefs.getString("app_token"));
        assertNotNull(user);
        assertEquals("Ada Quiz", user.displayName);
        assertEquals("1", user.provider);
        // The Backend stores the provider as the string "1" and the app stores it as the int 1;
        // both are checked.
        assertEquals(1, prefs.getInt("login_provider"));
        // the services registration starts: country, push token, badges
        assertFalse(user.country.isEmpty());
        assertEquals(user.country, prefs.getString("user_country"));
        assertEquals(prefs.getString("push_token"), user.pushToken);
        assertTrue(prefs.getBoolean("inital_push_token", false));
        assertFalse(prefs.getString("badge_list").isEmpty());
        // GetConfigService, started by Login
        assertTrue(prefs.getBoolean("upgrade", false));

        // a second start goes straight to the main screen
        runner.launch(TRIVIA360.class, new Intent(Intent.ACTION_MAIN));
        // Waits for a different MainSlidingTabs, because the old one is still current right after
        // the launch and would pass a plain instanceof check.
        settleUntil(() -> runner.current() instanceof MainSlidingTabs && runner.current() != main);
        assertTrue(runner.current() instanceof MainSlidingTabs);
        assertTrue(runner.current() != main);
    }

    @Test
    public void nameOutsideTwoToNineteenCharactersShowsTheLimitHintAndSignsNobodyIn() {
        Login login = openLogin(new Intent(Intent.ACTION_MAIN));
        // A one-character name is below the allowed range.
        EditText name = typeGuestName(login, "A");

        String hint = login.getString(R.string.user_chars_limit);
        // The rejected name is cleared and the limit hint replaces it, coloured red.
        assertEquals("", name.getText().toString());
        assertEquals(hint, name.getHint().toString());
        assertEquals(login.getResources().getColor(R.color.bg_red), name.getCurrentHintTextColor());

        // Twenty characters is one above the range; this time the field keeps the text, yet
        // nothing is sent.
        name.setText("Twenty characters ok");
        login.findViewById(R.id.startButtonFrameLayout).performClick();
        assertEquals("Twenty characters ok", name.getText().toString());

        // Gives any sign-in 300 ms to start, then checks that Login is still current, no
        // CreateOrUpdateUser call came in and RegisterUserService was never started.
        runner.settle(300);
        assertSame(login, runner.current());
        assertTrue(Backend.get().received("CreateOrUpdateUser").isEmpty());
        for (Intent started : runner.services) {
            assertFalse(started.getComponent().getClassName().equals(RegisterUserService.class.getName()));
        }
    }

    @Test
    public void googleCancelReenablesTheButtonsAndAnAccountSignsInAsProviderThree() {
        Login login = openLogin(new Intent(Intent.ACTION_MAIN));
        View google = login.findViewById(R.id.google_sign_in_button);

        // With no test account the Google sign-in is cancelled; the button is disabled while it
        // runs, and a 50 ms settle brings back both buttons.
        google.performClick();
        assertFalse(google.isEnabled());
        runner.settle(50);
        assertTrue(google.isEnabled());
        assertTrue(login.findViewById(R.id.guest_button).isEnabled());
        assertSame(login, runner.current());

        // The account's id becomes providerId and its email, not its name, becomes the display
        // name, as the assertions below show.
        SignInStandInActivity.setTestAccount(new GoogleSignInAccount("g-42", "ada@example.com", "Ada", null));
        google.performClick();
        runner.settle(50);
        PreferenceHelper prefs = new PreferenceHelper(login);
        settleUntil(() -> runner.current() instanceof MainSlidingTabs && !prefs.getString("app_token").isEmpty());

        assertTrue(runner.current() instanceof MainSlidingTabs);
        Backend.User user = Backend.get().userByToken(prefs.getString("app_token"));
        assertEquals("3", user.provider);
        assertEquals("g-42", user.providerId);
        assertEquals("ada@example.com", user.displayName);
    }

    @Test
    public void facebookCancelReenablesTheButtonsAndAnAccountSignsInAsProviderTwo() {
        Login login = openLogin(new Intent(Intent.ACTION_MAIN));
        View facebook = login.findViewById(R.id.login_facebook);

        facebook.performClick();
        assertFalse(facebook.isEnabled());
        // Only the main looper is advanced here, and 100 ms of it is enough for the cancel to
        // re-enable the button.
        idle(100);
        assertTrue(facebook.isEnabled());
        assertSame(login, runner.current());

        LoginManager.setTestAccount("7001", "Ada Face", "fb-token-7001");
        facebook.performClick();
        idle(100);
        PreferenceHelper prefs = new PreferenceHelper(login);
        settleUntil(() -> runner.current() instanceof MainSlidingTabs && !prefs.getString("app_token").isEmpty());

        assertTrue(runner.current() instanceof MainSlidingTabs);
        Backend.User user = Backend.get().userByToken(prefs.getString("app_token"));
        assertEquals("2", user.provider);
        assertEquals("fb-token-7001", user.providerToken);
        assertEquals("Ada Face", user.displayName);
        // A Facebook sign-in also stores the account id locally.
        assertEquals("7001", prefs.getString("facebook_id"));
    }

    @Test
    public void offlineLoginKeepsTheButtonsDisabledUntilRetryFindsANetwork() {
        ConnectivityManager connectivity = runner.app.getSystemService(ConnectivityManager.class);
        // Both the active network and the Wi-Fi entry are cleared, so the app finds no connection
        // when Login opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        Login login = openLogin(new Intent(Intent.ACTION_MAIN));

        assertTrue(AppRunner.visibleText(login).contains(login.getString(R.string.no_internet_connection)));
        assertFalse(login.findViewById(R.id.guest_button).isEnabled());

        // The network is restored before Retry is pressed, so the buttons only come back if Retry
        // checks connectivity again.
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        clickText(login, login.getString(R.string.retry));
        assertTrue(login.findViewById(R.id.guest_button).isEnabled());
    }

    @Test
    public void friendLinkWhenSignedOutReachesLoginAndTheFriendIsAddedAfterSignIn() {
        Backend.User friend = Backend.get().addUser("Bob Friend");
        // A share link whose path is the friend's id; Login must receive it as the friendID extra,
        // which is passed on from the launcher.
        Login login = openLogin(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://share.game-links.example/" + friend.id)));
        assertEquals(String.valueOf(friend.id), login.getIntent().getStringExtra("friendID"));

        typeGuestName(login, "Ada Quiz");
        PreferenceHelper prefs = new PreferenceHelper(login);
        // Checks the lookup for null first: until the token is stored, userByToken has no user and
        // reading friends would throw.
        settleUntil(() -> Backend.get().userByToken(prefs.getString("app_token")) != null
                && Backend.get().userByToken(prefs.getString("app_token")).friends.contains(friend.id));

        Backend.User me = Backend.get().userByToken(prefs.getString("app_token"));
        assertTrue(me.friends.contains(friend.id));
    }

    @Test
    public void friendLinkWhenSignedInOpensTheMainScreenAndAddsTheFriend() {
        runner.signedIn("Ada Quiz");
        Backend.User friend = Backend.get().addUser("Bob Friend");
        // Signed in this time; the friend's link is URL-encoded inside the link parameter, and
        // amv=86 lets it through, whereas amv=200 in the next test brings up the update prompt.
        runner.launch(TRIVIA360.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://share.game-links.example/?link=https%3A%2F%2Fshare.game-links.example%2F"
                        + friend.id + "&amv=86")));
        // Looked up right after the launch, which works because signedIn has already stored the
        // token.
        Backend.User me = Backend.get().userByToken(new PreferenceHelper(runner.app).getString("app_token"));
        settleUntil(() -> me.friends.contains(friend.id));

        assertTrue(runner.current() instanceof MainSlidingTabs);
        assertTrue(me.friends.contains(friend.id));
    }

    @Test
    public void linkNeedingANewerAppShowsTheUpdatePrompt() {
        TRIVIA360 splash = runner.launch(TRIVIA360.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://share.game-links.example/?link=https%3A%2F%2Fshare.game-links.example%2F1001&amv=200")));
        runner.settle(300);

        // No other screen replaces the splash; it stays current and shows the prompt.
        assertSame(splash, runner.current());
        assertTrue(AppRunner.visibleText(splash).contains("newer version"));
    }

    // ---------------------------------------------------------------- helpers

    /** Launches the app and waits on Login until its sign-in buttons have slid in. */
    private Login openLogin(Intent launch) {
        runner.launch(TRIVIA360.class, launch);
        runner.settle(300);
        // The cast fails if the launcher went anywhere but Login within the first 300 ms settle.
        Login login = (Login) runner.current();
        idle(3000);
        runner.settle(100);
        return login;
    }

    /** Chooses the guest sign-in, types the name into the field it shows and presses start. */
    private EditText typeGuestName(Login login, String text) {
        login.findViewById(R.id.guest_button).performClick();
        // Waits 1300 ms so the name field has appeared before text is typed into it.
        idle(1300);
        EditText name = login.findViewById(R.id.nameEdit);
        name.setText(text);
        login.findViewById(R.id.startButtonFrameLayout).performClick();
        return name;
    }

    /** Runs the app until the condition holds, for at most 15 s of real time. */
    private void settleUntil(BooleanSupplier done) {
        // Bounded by wall-clock time, not looper time; on timeout the loop just ends and the
        // caller's assertions report the failure.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            runner.settle(100);
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void clickText(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Searches the whole window and clicks the first view that shows the text; if none does,
        // the assertion names the text.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view shows " + text, found.isEmpty());
        found.get(0).performClick();
    }
}
