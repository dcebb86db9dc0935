/*
 * Runs the launch and sign-in screen. It picks and applies the UI language, seeds first-run
 * preferences, then spins the logo once layout has finished. A user with a stored app_token goes
 * straight to MainSlidingTabs, sometimes after a one-time background pass over asked counts.
 * Anyone else sees the logo rise and the Facebook, Google and guest buttons slide in. Every
 * sign-in path ends in registerUser, which starts RegisterUserService, opens MainSlidingTabs and
 * finishes this activity, while failures re-enable the buttons that were disabled at click time.
 * Activity results are split between Google sign-in and the Facebook callback manager.
 */
package qualatix.com.quiz360.activities;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.google.gson.Gson;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ironsource.mediationsdk.IronSource;

import app.game.LevelThresholds;
import app.game.PreferenceHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.UserStatus;
import qualatix.com.quiz360.services.GetConfigService;
import qualatix.com.quiz360.services.RegisterUserService;
import qualatix.com.quiz360.services.UpdatePushTokenService;
import qualatix.com.quiz360.utils.Utils;

/**
 * Implements OnConnectionFailedListener because startGoogleSignIn passes this activity to
 * enableAutoManage as both the lifecycle owner and the failure listener.
 */
public class Login extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Read permissions requested from Facebook; only the public profile is asked for, and the
     * Graph request later reads just id and name.
     */
    List<String> facebookPermissions = Arrays.asList("public_profile");
    TextView loginWithLabel, orLabel;
    PreferenceHelper prefs;
    FrameLayout facebookButton, googleSignInButton;
    Button guestButton;
    CallbackManager callbackManager;
    TelephonyManager telephonyManager;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Request code that onActivityResult uses to tell the Google sign-in result apart from results
     * meant for the Facebook CallbackManager.
     */
    private static int signInRequestCode = 1;
    GoogleApiClient googleApiClient;
    ApplicationData appData;
    ImageView logoImage;
    ImageView innerLogoImage;
    ConstraintLayout loginLayout;
    FirebaseRemoteConfig remoteConfig;
    /**
     * True once the guest name field has been faded in; onBackPressed uses it to return to the
     * login buttons instead of leaving the activity.
     */
    boolean nameFieldShown;
    Guideline logoTopGuideline;
    /**
     * Set in onCreate when the launching intent carries a non-empty game or friend extra, then
     * forwarded to RegisterUserService, MainSlidingTabs and analytics.
     */
    boolean isMpNotification;
    /**
     * Starts as an empty string, so the friendID extra passed on by registerUser is never null,
     * even when the launch intent had no friend.
     */
    String friendId = "";

    /**
     * Common end of all three sign-in paths. The guest path passes empty id and token with
     * provider 1, Facebook passes the access token with provider 2, and Google passes the account
     * id with provider 3, with the email used as username. Registration runs in a started service
     * that is not awaited, so MainSlidingTabs opens at once, whatever the server outcome.
     */
    private void registerUser(String id, String token, int provider, String username) {
        Intent registerUserService = new Intent(this, RegisterUserService.class);
        registerUserService.putExtra("provider", provider);
        registerUserService.putExtra("username", username);
        registerUserService.putExtra("id", id);
        registerUserService.putExtra("token", token);
        registerUserService.putExtra("isMpNotification", isMpNotification);
        registerUserService.putExtra("friendID", friendId);
        startService(registerUserService);
        // The name is saved locally here, independent of whether the service's registration later
        // succeeds.
        prefs.putString("user_name", username);

        // The same multiplayer extras given to the service are handed to the main screen, so it
        // can act on the notification that launched the app.
        Intent mainIntent = new Intent(this, MainSlidingTabs.class);
        mainIntent.putExtra("isMpNotification", isMpNotification);
        mainIntent.putExtra("friendID", friendId);
        startActivity(mainIntent);
        overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);

        // Analytics records only the provider number and the notification flag, not the username
        // or identifiers.
        Bundle bundle = new Bundle();
        bundle.putInt("provider", provider);
        bundle.putBoolean("isMpNotification", isMpNotification);
        firebaseAnalytics.logEvent("register_user_start_game", bundle);

        // Finishing removes Login from the back stack, so Back on the main screen does not return
        // to sign-in.
        finish();
    }

    /**
     * Slides the three sign-in buttons in from the left with staggered starts of 0, 300 and 500
     * ms, each lasting 700 ms, while both labels fade to 0.7 alpha over 1000 ms. It relies on
     * measured widths, so it must run after layout; both callers satisfy that.
     */
    private void animateButtonsIn() {
        // setX to minus the width puts the button's right edge at the parent's left edge;
        // animating translationX back to 0 returns it to its laid-out spot. For a 300 px wide
        // button laid out at x = 40, translationX starts at -340 and goes to 0.
        facebookButton.setX(-facebookButton.getWidth());
        facebookButton.setVisibility(View.VISIBLE);

        ObjectAnimator animation =
                ObjectAnimator.ofFloat(facebookButton, "translationX", 0f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(700);
        animation.start();


        googleSignInButton.setX(-googleSignInButton.getWidth());
        // The Google button is still positioned and animated on Amazon devices but stays hidden
        // there, as the Google sign-in flow is not offered on them.
        if (!Utils.isAmazonDevice()) {
            googleSignInButton.setVisibility(View.VISIBLE);
        }
        ObjectAnimator animation2 =
                ObjectAnimator.ofFloat(googleSignInButton, "translationX", 0f);
        animation2.setInterpolator(new DecelerateInterpolator());
        animation2.setDuration(700);
        animation2.setStartDelay(300);
        animation2.start();

        // Only these label fades give explicit start values; the button animators start from the
        // current translationX set just above.
        ObjectAnimator animation3 =
                ObjectAnimator.ofFloat(orLabel, "alpha", 0.0f, 0.7f);
        animation3.setDuration(1000);
        animation3.start();

        // The guest button's animation ends last, at 500 + 700 = 1200 ms, which is why the network
        // check is hung on animation4.
        guestButton.setX(-guestButton.getWidth());
        guestButton.setVisibility(View.VISIBLE);
        ObjectAnimator animation4 =
                ObjectAnimator.ofFloat(guestButton, "translationX", 0f);
        animation4.setInterpolator(new DecelerateInterpolator());
        animation4.setDuration(700);
        animation4.setStartDelay(500);
        animation4.start();

        ObjectAnimator animation5 =
                ObjectAnimator.ofFloat(loginWithLabel, "alpha", 0.0f, 0.7f);
        animation5.setDuration(1000);
        animation5.start();

        // When the last button has arrived, a missing connection disables every button and shows a
        // retry snackbar. This keeps sign-in from starting offline.
        animation4.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!Utils.isNetworkAvailable(Login.this)) {
                    disableButtons();
                    showNoInternetSnackbar();

                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "no_internet");
                        // Analytics failures are swallowed so that a logging problem cannot break
                        // the offline handling.
                        firebaseAnalytics.logEvent("login", bundle);
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });


    }


    /**
     * Spins the logo one full turn, 1200 ms after a 450 ms delay, then branches on whether a
     * session exists. A stored app_token leads to the main screen, possibly through the one-time
     * fix below. No token means a first sign-in: the logo rises to its guideline and the login
     * buttons slide in.
     */
    private void animateLogoAndContinue() {

        // Rotation goes from 0 to 360 degrees with a linear interpolator, so the spin has a steady
        // speed and ends where it began.
        ObjectAnimator animation =
                ObjectAnimator.ofFloat(logoImage, "rotation", 0f, 360);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(1200);
        animation.setStartDelay(450);
        animation.start();

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // A non-empty app_token marks a user who has already registered, so the sign-in
                // buttons are skipped entirely.
                if (!prefs.getString("app_token").isEmpty()) {

                    // The one-time pass runs only when all three hold: the key_mp_fix_asked_count
                    // flag is unset, an mp_game_list exists, and user_score exceeds 75000. For
                    // example, a score of 80000 with a saved game list and no flag takes this
                    // branch, while a score of exactly 75000 does not.
                    if (!prefs.getBoolean("key_mp_fix_asked_count", false) && !prefs.getString("mp_game_list").isEmpty() && prefs.getInt(("user_score")) > 75000) {
                        // one-time multiplayer fix before opening the main screen
                        try {
                            // orLabel is reused as a "please wait" message; it is forced fully
                            // opaque because on this path it was never faded in.
                            orLabel.setText(R.string.please_wait);
                            orLabel.setVisibility(View.VISIBLE);
                            orLabel.setAlpha(1.0f);

                            // A second, longer spin of two turns over 2400 ms keeps the screen
                            // moving while the background thread works.
                            ObjectAnimator animation2 = ObjectAnimator.ofFloat(logoImage, "rotation", 0f, 720);
                            animation2.setInterpolator(new LinearInterpolator());
                            animation2.setDuration(2400);
                            animation2.start();

                            // decrementAskedCounts runs off the main thread so the spinning logo
                            // is not frozen. Both the success path and the failure path open
                            // MainSlidingTabs and finish, so the user always leaves this screen.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // The flag is set before the fix runs, so a crash or
                                        // exception inside decrementAskedCounts will not retry it
                                        // on the next launch.
                                        prefs.putBoolean("key_mp_fix_asked_count", true);
                                        QuestionsManager.decrementAskedCounts(Login.this);

                                        Intent mainIntent = new Intent(Login.this, MainSlidingTabs.class);
                                        mainIntent.putExtra("isMpNotification", isMpNotification);
                                        startActivity(mainIntent);
                                        overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);
                                        finish();

                                    } catch (Exception ex) {
                                        // Failure inside the fix is reported to Crashlytics and
                                        // the user continues to the main screen as if it had
                                        // succeeded.
                                        FirebaseCrashlytics.getInstance().recordException(ex);

                                        Intent mainIntent = new Intent(Login.this, MainSlidingTabs.class);
                                        mainIntent.putExtra("isMpNotification", isMpNotification);
                                        startActivity(mainIntent);
                                        overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);
                                        finish();
                                    }
                                }
                            }.start();


                        } catch (Exception ex) {
                            // Catches failures while setting up the label, animation or thread
                            // itself, and still moves on to the main screen.
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            Intent mainIntent = new Intent(Login.this, MainSlidingTabs.class);
                            mainIntent.putExtra("isMpNotification", isMpNotification);
                            startActivity(mainIntent);
                            overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);
                            finish();
                        }

                    } else {
                        // Setting the flag on this branch too means the one-time pass can never
                        // trigger on a later launch, even if the user's score later crosses the
                        // threshold.
                        prefs.putBoolean("key_mp_fix_asked_count", true);
                        Intent mainIntent = new Intent(Login.this, MainSlidingTabs.class);
                        mainIntent.putExtra("isMpNotification", isMpNotification);
                        startActivity(mainIntent);
                        overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);

                        // Posting to the Handler defers the flag change and finish until after the
                        // current animation callback returns and the transition has been
                        // scheduled.
                        new Handler().post(() -> {
                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                            finish();
                        });

                    }
                } else {
                    // New users also get the flag set, so the asked-count pass is never applied to
                    // anyone who signs in fresh.
                    prefs.putBoolean("key_mp_fix_asked_count", true);

                    AnimatorSet set = new AnimatorSet();

                    // Both logos move by the gap between the guideline and the logo's current top.
                    // For example, a guideline at y = 200 and a logo at y = 800 give -600, lifting
                    // both images by 600 px. The cast to int drops the fraction.
                    float amountToMoveY = logoTopGuideline.getY() - logoImage.getY();
                    int tranY = (int) amountToMoveY;

                    Animator innerLogoAnimator = ObjectAnimator.ofFloat(innerLogoImage, "translationY", tranY);
                    innerLogoAnimator.setInterpolator(new DecelerateInterpolator());

                    Animator logoAnimator = ObjectAnimator.ofFloat(logoImage, "translationY", tranY);
                    logoAnimator.setInterpolator(new DecelerateInterpolator());

                    // Both translations share one AnimatorSet, so they start after the same 300 ms
                    // delay and run for the same 500 ms.
                    set.setStartDelay(300);
                    set.setDuration(500);
                    set.playTogether(innerLogoAnimator, logoAnimator);
                    set.start();


                    set.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Buttons slide in only after the logo has settled at its new height,
                            // so the two motions do not overlap.
                            animateButtonsIn();

                            // Stores one fixed integer under each language's last_fix key. Any
                            // failure is recorded and does not stop the buttons, which were
                            // already started above.
                            try {
                                prefs.putInt("en_last_fix", 10056);
                                prefs.putInt("es_last_fix", 2714);
                                prefs.putInt("pt_last_fix", 1723);
                                prefs.putInt("it_last_fix", 3139);
                                prefs.putInt("fr_last_fix", 1834);
                                prefs.putInt("he_last_fix", 352);
                                prefs.putInt("de_last_fix", 2247);
                                prefs.putInt("ru_last_fix", 793);
                                prefs.putInt("hi_last_fix", 1);
                                prefs.putInt("ja_last_fix", 48);
                                prefs.putInt("ko_last_fix", 22);
                                prefs.putInt("nl_last_fix", 1095);
                                prefs.putInt("sv_last_fix", 947);
                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

    }

    /**
     * Clears the sign-in buttons off to the right and, after 1200 ms, fades in the name field and
     * start button. 1200 ms equals the guest button's 500 ms delay plus its 700 ms slide, so the
     * field appears as the last button leaves. The only caller passes 3, so all three buttons
     * move.
     */
    private void animateOutAndShowNameEntry(int provider) {
        guestButton.getY();

        // A provider of 1 would leave the Facebook button in place; with 3 this condition holds.
        if (provider != 1) {
            ObjectAnimator animation =
                    ObjectAnimator.ofFloat(facebookButton, "translationX", Utils.getScreenWidth());
            animation.setInterpolator(new AnticipateInterpolator());
            animation.setDuration(700);
            animation.start();
        }

        // The same test gates both the Google and the guest buttons, so a provider of 2 keeps both
        // of them on screen.
        if (provider != 2) {
            ObjectAnimator animation2 =
                    ObjectAnimator.ofFloat(googleSignInButton, "translationX", Utils.getScreenWidth());
            animation2.setInterpolator(new AnticipateInterpolator());
            animation2.setDuration(700);
            animation2.setStartDelay(300);
            animation2.start();
        }


        if (provider != 2) {
            ObjectAnimator animation4 =
                    ObjectAnimator.ofFloat(guestButton, "translationX", Utils.getScreenWidth());
            animation4.setInterpolator(new AnticipateInterpolator());
            animation4.setDuration(700);
            animation4.setStartDelay(500);
            animation4.start();
        }


        // The labels are hidden instantly rather than animated, so they do not sit over the empty
        // space left by the buttons.
        loginWithLabel.setAlpha(0f);
        orLabel.setAlpha(0f);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                final EditText editText = findViewById(R.id.nameEdit);

                try {
                    // Capitalises each word as the user types a name; a failure setting the input
                    // type is ignored, since the field still works without it.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                } catch (Exception ex) {

                }

                // Tints the field's underline to the app colour. The red tint applied on invalid
                // input later replaces this filter.
                editText.getBackground()
                        .setColorFilter(getResources().getColor(R.color.edit_text_underline), PorterDuff.Mode.SRC_IN);
                View startBtn = findViewById(R.id.startButtonFrameLayout);

                editText.setVisibility(View.VISIBLE);
                startBtn.setVisibility(View.VISIBLE);

                AnimatorSet set = new AnimatorSet();

                Animator animator = ObjectAnimator.ofFloat(editText, "alpha", 0.0f, 1f);
                Animator animator2 = ObjectAnimator.ofFloat(startBtn, "alpha", 0.0f, 1f);

                // Set only when the fields actually appear. A Back press during the 1200 ms delay
                // still takes the default route and leaves the activity.
                nameFieldShown = true;

                set.playTogether(animator, animator2);
                set.setDuration(1000);
                set.start();

                startBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Accepts a trimmed name of 2 to 19 characters. For example, "  Al  "
                        // trims to "Al" (length 2) and registers as a guest with provider 1, while
                        // a single "A" or a 20-character name is rejected.
                        if (editText.getText().toString().trim().length() > 1 && editText.getText().toString().trim().length() < 20) {

                            prefs.putInt("login_provider", 1);
                            registerUser("", "", 1, editText.getText().toString().trim());
                        } else {
                            // A lone character is cleared so the red hint becomes visible in its
                            // place.
                            if (editText.getText().toString().trim().length() == 1) {
                                editText.getBackground()
                                        .setColorFilter(getResources().getColor(R.color.bg_red), PorterDuff.Mode.SRC_IN);
                                editText.setHintTextColor(getResources().getColor(R.color.bg_red));

                                editText.setText("");
                                editText.setHint(R.string.user_chars_limit);
                            } else {
                                // The empty and too-long cases only turn the underline and hint
                                // red; the typed text is left unchanged.
                                editText.getBackground()
                                        .setColorFilter(getResources().getColor(R.color.bg_red), PorterDuff.Mode.SRC_IN);
                                editText.setHintTextColor(getResources().getColor(R.color.bg_red));

                                editText.setHint(R.string.user_chars_limit);
                            }
                        }
                    }
                });
            }
        }, 1200);


    }

    /**
     * Starts GetConfigService except on Amazon devices. A failure to start the service is recorded
     * and does not interrupt onCreate.
     */
    private void startConfigService() {
        if (!Utils.isAmazonDevice()) {
            try {
                startService(new Intent(this, GetConfigService.class));
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Used while a sign-in is in progress or the device is offline, so a second login flow cannot
     * be started by another tap.
     */
    private void disableButtons() {
        facebookButton.setEnabled(false);
        googleSignInButton.setEnabled(false);
        guestButton.setEnabled(false);
    }

    private void enableButtons() {
        facebookButton.setEnabled(true);
        googleSignInButton.setEnabled(true);
        guestButton.setEnabled(true);
    }

    /**
     * Builds the GoogleApiClient once and reuses it on later taps. enableAutoManage ties its
     * connection to this activity's lifecycle, which is why the field is checked for null rather
     * than rebuilt.
     */
    private void startGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .build();


        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        // The result of the sign-in screen comes back through onActivityResult with
        // signInRequestCode.
        launchGoogleSignIn();
    }

    /**
     * On success, saves provider 3 and registers with the account id and the email as username. On
     * failure, logs the status message and re-enables the buttons so the user can choose again.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(getClass().getSimpleName(), "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // login_provider is written before registerUser so the chosen provider is stored even
            // though registration runs asynchronously.
            prefs.putInt("login_provider", 3);
            // Signed in successfully
            GoogleSignInAccount acct = result.getSignInAccount();
            registerUser(acct.getId(), "", 3, acct.getEmail());
        } else {
            // If reading the status message or logging throws, the event is logged again with "not
            // available" in place of the message. A second failure is dropped silently.
            try {
                Bundle bundle = new Bundle();
                bundle.putString("action", "google");
                bundle.putString("error", result.getStatus().getStatusMessage());
                firebaseAnalytics.logEvent("login_failure", bundle);
            } catch (Exception ex) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "google");
                    bundle.putString("error", "not available");
                    firebaseAnalytics.logEvent("login_failure", bundle);
                } catch (Exception ignored) {
                }
            }
            // Buttons are re-enabled only on failure; on success registerUser finishes the
            // activity instead.
            enableButtons();
        }
    }

    /**
     * Click handler for the Google button: logs the attempt, locks the buttons and starts the
     * sign-in flow.
     */
    private void onGoogleSignInClicked(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "google");
        firebaseAnalytics.logEvent("login", bundle);

        disableButtons();
        startGoogleSignIn();
    }

    /**
     * Stores the English country name from the SIM country code, or from the network country if
     * the SIM gives none. For example, "us" becomes "United States". The value is written only
     * while user_country is empty, so the first detection is kept, and any exception is recorded
     * instead of propagating.
     */
    private void detectCountry() {
        try {
            Locale detectedLocale = null;
            // The SIM country is preferred; the network country is used only when the SIM code is
            // an empty string.
            if (!telephonyManager.getSimCountryIso().isEmpty()) {
                detectedLocale = new Locale("", telephonyManager.getSimCountryIso());
            } else if (!telephonyManager.getNetworkCountryIso().isEmpty()) {
                detectedLocale = new Locale("", telephonyManager.getNetworkCountryIso());
            }

            if (detectedLocale != null) {
                if (prefs.getString("user_country").isEmpty()) {
                    // An English display locale keeps the stored country name the same whatever UI
                    // language was chosen.
                    String countryName = detectedLocale.getDisplayCountry(new Locale("en"));
                    prefs.putString("user_country", countryName);
                }
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Makes the layout draw under the status bar and sets its colour. On API 23 and above the
     * status bar icons are switched to the dark variant. Below 23 that flag does not exist, so the
     * requested colour is replaced with white.
     */
    private void setupStatusBar(int color) {
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // Overwrites the caller's colour: onCreate asks for transparent, but older devices get
            // white.
            color = R.color.white;
        }
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // The colour argument is a resource id and is resolved here, after the possible
        // substitution above.
        window.setStatusBarColor(getResources().getColor(color));
    }

    /**
     * Sets up Firebase Remote Config with defaults from an XML resource and a minimum fetch
     * interval of 1800 seconds (30 minutes), then fetches and activates in the background.
     */
    private void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchInterval(1800L)
                .build();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig.setConfigSettingsAsync(configSettings);

        // Passing this activity to the listener scopes the callback to the activity's lifecycle.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        task.isSuccessful();
                    }
                });
    }


    /**
     * Shows an indefinite no-internet snackbar whose Retry action re-checks the connection. When
     * still offline, it re-disables the buttons and shows a fresh snackbar, so the prompt stays
     * until a connection appears.
     */
    private void showNoInternetSnackbar() {
        Snackbar
                .make(loginLayout, R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A connection on retry only re-enables the buttons; nothing else has to
                        // be redone, because the buttons are already on screen.
                        if (Utils.isNetworkAvailable(Login.this)) {
                            enableButtons();
                        } else {
                            disableButtons();
                            showNoInternetSnackbar();
                        }
                    }
                })
                .show();
    }

    /**
     * Requires googleApiClient to have been built by startGoogleSignIn first.
     */
    private void launchGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, signInRequestCode);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Registers the Facebook login callback and then opens the login screen. On success it fetches
     * the profile through a Graph "me" request and registers with provider 2. Cancel and error
     * only log and re-enable the buttons.
     */
    public void startFacebookLogin() {

        // Results reach this callback only because onActivityResult forwards non-Google request
        // codes to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {

                // The token is kept in preferences and is also the credential passed to
                // registerUser.
                final String accessToken = result.getAccessToken().getToken();

                prefs.putString("facebook_token", accessToken);

                // The profile request runs asynchronously; registration happens in its callback,
                // not in onSuccess.
                GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        try {
                            // A null profile shows a generic error snackbar and re-enables the
                            // buttons, leaving the user on this screen.
                            if (object == null) {
                                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Something went wrong, please try again", Snackbar.LENGTH_LONG);
                                snackbar.getView()
                                        .setBackgroundColor(getResources().getColor(R.color.bg_blue_dark));
                                snackbar.setActionTextColor(getResources().getColor(R.color.white));
                                snackbar.show();
                                enableButtons();
                                return;

                            } else {
                                // The photo URL is built by formatting a string resource with the
                                // Facebook id. A missing id throws JSONException, which stops the
                                // flow before registration.
                                prefs.putString("user_photo", getResources().getString(R.string.facebook_photo_url, object.getString("id")));
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            enableButtons();
                            return;
                        }

                        // The id is read a second time here; a failure is only recorded, and
                        // registration still goes ahead.
                        try {
                            prefs.putString("facebook_id", object.getString("id"));
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);


                        }

                        // A missing name makes getString throw, so the user is not registered and
                        // the buttons are re-enabled for another try.
                        try {
                            prefs.putInt("login_provider", 2);
                            registerUser("", accessToken, 2, object.getString("name"));
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            enableButtons();
                        }
                    }

                });
                // Limits the Graph response to the two fields read above.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name");
                request.setParameters(parameters);
                request.executeAsync();


            }

            // A user who backs out of Facebook login simply gets the buttons back.
            @Override
            public void onCancel() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "facebook");
                    firebaseAnalytics.logEvent("login_cancelled", bundle);
                } catch (Exception ex) {
                }

                enableButtons();
            }

            // Logs the SDK's error message as the failure reason before re-enabling the buttons.
            @Override
            public void onError(FacebookException error) {

                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "facebook");
                    bundle.putString("error", error.getMessage());
                    firebaseAnalytics.logEvent("login_failure", bundle);
                } catch (Exception ex) {
                }

                enableButtons();
            }
        });


        LoginManager.getInstance().logInWithReadPermissions(this, facebookPermissions);
    }

    /**
     * Routes activity results: the Google request code goes to handleSignInResult, and every other
     * code goes to the Facebook CallbackManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // getSignInResultFromIntent is given the raw data, which can be null if the sign-in screen
        // returned nothing.
        if (requestCode == signInRequestCode) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * While the guest name field is shown, Back hides it and brings the sign-in buttons back.
     * Otherwise Back behaves as usual and closes the screen.
     */
    @Override
    public void onBackPressed() {

        if (nameFieldShown) {


            EditText nameEditText = findViewById(R.id.nameEdit);
            FrameLayout startButtonFrameLayout = findViewById(R.id.startButtonFrameLayout);

            startButtonFrameLayout.setVisibility(View.INVISIBLE);
            nameEditText.setVisibility(View.INVISIBLE);

            // The buttons slide in again from the left, even though they left to the right;
            // animateButtonsIn resets their position first.
            animateButtonsIn();
            enableButtons();

            nameFieldShown = false;
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Startup order: discard duplicate launcher starts, read notification extras, load preferences
     * and analytics, pick and apply the language, seed first-run values, then build the UI.
     * Language is applied before setContentView so the layout inflates with the chosen strings.
     * The logo animation waits for the first layout pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // When the launcher starts this activity in a task that already has activities, it
            // finishes at once. The existing task is resumed instead of a second login screen
            // opening on top. Exceptions in this check are recorded, and startup continues.
            if (!isTaskRoot()
                    && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                    && getIntent().getAction() != null
                    && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

                finish();
                return;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        getSupportActionBar().hide();

        // Reads every extra as a String; any exception is recorded to Crashlytics without stopping
        // startup.
        if (getIntent() != null && getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                try {
                    getIntent().getExtras().getString(key);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }

            }
        }

        // A non-empty game or friend extra marks this launch as coming from a multiplayer
        // notification. Only the friend id is kept for forwarding.
        if (getIntent() != null && getIntent().getExtras() != null) {

            // The extra key is read exactly as "gamdID"; a launch intent using any other spelling
            // leaves gameID empty.
            String gameID = getIntent().getExtras().getString("gamdID", "");
            String friendID = getIntent().getExtras().getString("friendID", "");

            if (!gameID.isEmpty()) {
                isMpNotification = true;
            }

            if (!friendID.isEmpty()) {
                isMpNotification = true;
                friendId = friendID;
            }

        }


        // All preference reads below depend on this helper, so it must be created before them.
        prefs = new PreferenceHelper(this);

        // A stored 0 stands for an unset badge count and is replaced with 2; any other stored
        // value is left alone.
        if (prefs.getInt("new_tab_badge") == 0) {
            prefs.putInt("new_tab_badge", 2);
        }

        // Analytics must exist before any button handler or callback logs an event.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        initRemoteConfig();

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // country_code is set once, from the SIM or else from the network country. An empty stored
        // value is treated as unset.
        try {
            if (prefs.getString("country_code").isEmpty()) {
                if (!telephonyManager.getSimCountryIso().isEmpty()) {
                    prefs.putString("country_code", telephonyManager.getSimCountryIso());
                } else if (!telephonyManager.getNetworkCountryIso().isEmpty()) {
                    prefs.putString("country_code", telephonyManager.getNetworkCountryIso());
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }


        // An empty "lang" means no language has been chosen yet, so one is detected; otherwise the
        // stored one is applied directly.
        String langPref = prefs.getString("lang");

        // Detection order: a Hebrew device language wins; then a SIM in Israel; then Italian by
        // device or SIM; then a supported device language; then SIM country groups; then, only
        // with no SIM country, the network country; otherwise English. For example, device "fr"
        // with an Israeli SIM yields "he", because the SIM check comes first.
        if (langPref.equals("")) {
            // language of the current configuration
            String locale = getResources().getConfiguration().locale.getLanguage();
            // Both "iw" and "he" are accepted as Hebrew, since Java locales have used either code.
            if (!locale.equals("iw") && !locale.equals("he")) {
                // not Hebrew so check for simcountry
                //is it Israel?
                if (telephonyManager.getSimCountryIso().equals("il")) {
                    // Applying a locale sets the JVM default and updates the base context's
                    // resource configuration, so strings loaded afterwards, including the layout
                    // inflated later in onCreate, use the new language.
                    prefs.putString("lang", "he");
                    Locale _locale = new Locale("he");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (locale.equals("it")) {
                    //set the locale to Italian
                    prefs.putString("lang", "it");
                    Locale _locale = new Locale("it");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (telephonyManager.getSimCountryIso().equals("it")) {
                    prefs.putString("lang", "it");
                    Locale _locale = new Locale("it");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (locale.equals("es")) {
                    prefs.putString("lang", "es");
                    Locale _locale = new Locale("es");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (locale.equals("pt")) {
                    prefs.putString("lang", "pt");
                    Locale _locale = new Locale("pt");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (locale.equals("fr")) {
                    prefs.putString("lang", "fr");
                    Locale _locale = new Locale("fr");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (locale.equals("de")) {
                    prefs.putString("lang", "de");
                    Locale _locale = new Locale("de");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (locale.equals("ru")) {
                    prefs.putString("lang", "ru");
                    Locale _locale = new Locale("ru");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (locale.equals("ja")) {
                    prefs.putString("lang", "ja");
                    Locale _locale = new Locale("ja");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (locale.equals("hi")) {
                    prefs.putString("lang", "hi");
                    Locale _locale = new Locale("hi");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (locale.equals("ko")) {
                    prefs.putString("lang", "ko");
                    Locale _locale = new Locale("ko");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (locale.equals("nl")) {
                    prefs.putString("lang", "nl");
                    Locale _locale = new Locale("nl");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (locale.equals("sv")) {
                    prefs.putString("lang", "sv");
                    Locale _locale = new Locale("sv");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (telephonyManager.getSimCountryIso().equals("es")
                        || telephonyManager.getSimCountryIso().equals("ar")
                        || telephonyManager.getSimCountryIso().equals("bo")
                        || telephonyManager.getSimCountryIso().equals("cl")
                        || telephonyManager.getSimCountryIso().equals("co")
                        || telephonyManager.getSimCountryIso().equals("cr")
                        || telephonyManager.getSimCountryIso().equals("cu")
                        || telephonyManager.getSimCountryIso().equals("do")
                        || telephonyManager.getSimCountryIso().equals("ec")
                        || telephonyManager.getSimCountryIso().equals("sv")
                        || telephonyManager.getSimCountryIso().equals("gt")
                        || telephonyManager.getSimCountryIso().equals("hn")
                        || telephonyManager.getSimCountryIso().equals("mx")
                        || telephonyManager.getSimCountryIso().equals("ni")
                        || telephonyManager.getSimCountryIso().equals("pa")
                        || telephonyManager.getSimCountryIso().equals("py")
                        || telephonyManager.getSimCountryIso().equals("pe")
                        || telephonyManager.getSimCountryIso().equals("uy")
                        || telephonyManager.getSimCountryIso().equals("ve")
                ) {
                    // Reached when the device language is not a supported one and the SIM country
                    // is in the Spanish-speaking list. For example, device "en" with SIM "mx"
                    // yields "es". This list is tested before the single-country checks below, so
                    // any code in it, "sv" included, resolves to "es".
                    prefs.putString("lang", "es");
                    Locale _locale = new Locale("es");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                } else if (telephonyManager.getSimCountryIso().equals("de")
                        || telephonyManager.getSimCountryIso().equals("ch")
                        || telephonyManager.getSimCountryIso().equals("at")) {
                    // SIM codes for Germany, Switzerland and Austria all map to German.
                    prefs.putString("lang", "de");
                    Locale _locale = new Locale("de");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (telephonyManager.getSimCountryIso().equals("ru")) {
                    prefs.putString("lang", "ru");
                    Locale _locale = new Locale("ru");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (telephonyManager.getSimCountryIso().equals("ja")) {
                    prefs.putString("lang", "ja");
                    Locale _locale = new Locale("ja");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (telephonyManager.getSimCountryIso().equals("hi")) {
                    prefs.putString("lang", "hi");
                    Locale _locale = new Locale("hi");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (telephonyManager.getSimCountryIso().equals("ko")) {
                    prefs.putString("lang", "ko");
                    Locale _locale = new Locale("ko");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (telephonyManager.getSimCountryIso().equals("nl")) {
                    prefs.putString("lang", "nl");
                    Locale _locale = new Locale("nl");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (telephonyManager.getSimCountryIso().equals("sv")) {
                    prefs.putString("lang", "sv");
                    Locale _locale = new Locale("sv");
                    Locale.setDefault(_locale);
                    Configuration config = getResources().getConfiguration();
                    config.locale = _locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                } else if (telephonyManager.getSimCountryIso().isEmpty()) {
                    //check the network country for detection instead
                    if (telephonyManager.getNetworkCountryIso().equals("il")) {
                        // Used only when the SIM country is empty, so the network country decides.
                        // Here the language is applied through Utils.applyLanguage rather than
                        // inline; for example, network "br" yields "pt".
                        prefs.putString("lang", "he");
                        Utils.applyLanguage(this, prefs);
                    } else if (telephonyManager.getNetworkCountryIso().equals("it")) {
                        prefs.putString("lang", "it");
                        Utils.applyLanguage(this, prefs);
                    } else if (telephonyManager.getNetworkCountryIso().equals("br")) {
                        prefs.putString("lang", "pt");
                        Utils.applyLanguage(this, prefs);
                    } else if (telephonyManager.getNetworkCountryIso().equals("fr")) {
                        prefs.putString("lang", "fr");
                        Utils.applyLanguage(this, prefs);
                    } else if (telephonyManager.getNetworkCountryIso().equals("es")
                            || telephonyManager.getNetworkCountryIso().equals("ar")
                            || telephonyManager.getNetworkCountryIso().equals("mx")
                            || telephonyManager.getNetworkCountryIso().equals("co")
                    ) {
                        prefs.putString("lang", "es");
                        Utils.applyLanguage(this, prefs);
                    } else if (telephonyManager.getNetworkCountryIso().equals("de")
                            || telephonyManager.getNetworkCountryIso().equals("ch")
                            || telephonyManager.getNetworkCountryIso().equals("at")) {
                        prefs.putString("lang", "de");
                        Utils.applyLanguage(this, prefs);
                    } else if (telephonyManager.getNetworkCountryIso().equals("ru")) {
                        prefs.putString("lang", "ru");
                        Utils.applyLanguage(this, prefs);
                    } else if (telephonyManager.getNetworkCountryIso().equals("ja")) {
                        prefs.putString("lang", "ja");
                        Utils.applyLanguage(this, prefs);
                    } else if (telephonyManager.getNetworkCountryIso().equals("hi")) {
                        prefs.putString("lang", "hi");
                        Utils.applyLanguage(this, prefs);
                    } else if (telephonyManager.getNetworkCountryIso().equals("ko")) {
                        prefs.putString("lang", "ko");
                        Utils.applyLanguage(this, prefs);
                    } else if (telephonyManager.getNetworkCountryIso().equals("nl")) {
                        prefs.putString("lang", "nl");
                        Utils.applyLanguage(this, prefs);
                    } else if (telephonyManager.getNetworkCountryIso().equals("sv")) {
                        prefs.putString("lang", "sv");
                        Utils.applyLanguage(this, prefs);
                    } else {
                        // English is stored without changing the locale, so the device's current
                        // configuration stays in effect.
                        prefs.putString("lang", "en");
                    }

                } else {
                    // in other cases just set lang to english
                    prefs.putString("lang", "en");
                }
            } else {
                // The device already uses Hebrew, but the locale is still set to "he" explicitly,
                // normalising "iw" devices to the same code.
                prefs.putString("lang", "he");
                Locale _locale = new Locale("he");
                Locale.setDefault(_locale);
                Configuration config = getResources().getConfiguration();
                config.locale = _locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }

        } else {
            // A previously chosen language is re-applied on every launch, so the app keeps it even
            // if the device language changes.
            Locale _locale = new Locale(langPref);
            Locale.setDefault(_locale);
            Configuration config = getResources().getConfiguration();
            config.locale = _locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        }

        // Initialises the level tables before user_level is read and before updateUserLevel runs
        // below.
        LevelThresholds.initLevels(this, false);

        // A user_level of 0 means the level has never been stored, so first-run defaults are
        // written: level 1, stage 1, score 100, 60 as the time limit, ads on, and sounds on.
        if (prefs.getInt("user_level") == 0) {
            //level is 1
            prefs.putInt("user_level", 1);
            // The starting score of 100 is well below the 75000 threshold checked by the one-time
            // fix in animateLogoAndContinue.
            prefs.putInt("user_stage", 1);
            prefs.putInt("user_score", 100);
            prefs.putInt("time_limit", 60);
            prefs.putBoolean("display_ads", true);
            prefs.putBoolean("sounds", true);
            ApplicationData.setSoundsEnabled(true);
        } else {
            // Returning users get their level recomputed from stored values before the main screen
            // can read it.
            Utils.updateUserLevel(prefs, this);

            // Done once: background music inherits the existing sounds setting, and the set-flag
            // stops later launches from overwriting a changed choice.
            if (!prefs.getBoolean("key_is_background_music_prefs_set", false)) {
                prefs.putBoolean("key_is_background_music_prefs_set", true);

                if (prefs.getBoolean("sounds", true)) {
                    prefs.putBoolean("key_background_music", true);
                } else {
                    prefs.putBoolean("key_background_music", false);
                }
            }

            // request a push token if the initial one was never stored
            if (!prefs.getBoolean("inital_push_token", false)) {
                //Startup push service
                try {
                    // Starting the service is retried on every launch until something sets
                    // inital_push_token.
                    Intent i2 = new Intent(this, UpdatePushTokenService.class);
                    startService(i2);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }

        // Created before any button exists, so startFacebookLogin and onActivityResult always have
        // a manager to use.
        callbackManager = CallbackManager.Factory.create();

        // Called before setContentView so the window flags are in place for the first draw.
        setupStatusBar(R.color.transparent);

        setContentView(R.layout.activity_login);

        loginLayout = findViewById(R.id.loginLo);
        logoImage = findViewById(R.id.logo);
        innerLogoImage = findViewById(R.id.innerLogo);
        loginWithLabel = findViewById(R.id.loginWithLabel);
        orLabel = findViewById(R.id.orLabel);
        logoTopGuideline = findViewById(R.id.logoTopGl);

        facebookButton = findViewById(R.id.login_facebook);
        // Each login button logs its choice, then disables all buttons before starting its flow,
        // so a second tap cannot begin a parallel login.
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                bundle.putString("action", "facebook");
                firebaseAnalytics.logEvent("login", bundle);

                disableButtons();

                startFacebookLogin();
            }
        });

        guestButton = findViewById(R.id.guest_button);
        // The guest button does not register directly; it opens the name entry, whose start button
        // calls registerUser.
        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("action", "guest");
                firebaseAnalytics.logEvent("login", bundle);

                disableButtons();

                // Passing 3 makes animateOutAndShowNameEntry slide all three buttons out.
                animateOutAndShowNameEntry(3);
            }
        });

        googleSignInButton = findViewById(R.id.google_sign_in_button);
        // Google clicks go through onGoogleSignInClicked, which does its own logging and
        // disabling.
        googleSignInButton.setOnClickListener(view -> onGoogleSignInClicked(view));

        // Saved user status is stored as JSON and restored with Gson into the shared static field.
        // With no saved status, a new default UserStatus is used, so the field is never left null
        // here.
        String userStatus = prefs.getString("user_status");

        appData = (ApplicationData) this.getApplication();

        if (!userStatus.isEmpty()) {
            ApplicationData.userStatus = new Gson().fromJson(userStatus, UserStatus.class);

        } else {
            ApplicationData.userStatus = new UserStatus();
        }

        // Runs after prefs and telephonyManager are set, both of which it needs.
        detectCountry();

        // Both upgrade flags are cleared on each launch, just before the config service is
        // started.
        prefs.putBoolean("force_upgrade", false);
        prefs.putBoolean("upgrade", false);
        startConfigService();

        // soundReady simply follows whether a network connection exists at startup.
        if (Utils.isNetworkAvailable(this)) {
            ApplicationData.soundReady = true;
        } else {
            ApplicationData.soundReady = false;
        }

        // wait for logo to be ready before animating it
        logoImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed on its first call, so the logo sequence starts only once
                // even though layout passes repeat. Waiting for layout matters because the
                // animations read measured positions and widths.
                removeLayoutListener(logoImage, this);

                animateLogoAndContinue();
            }
        });
    }


    /**
     * Clearing visibleActivity while paused means no other code sees Login as the foreground
     * screen. The IronSource SDK also receives the pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        ApplicationData.visibleActivity = "";

        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records "Login", the simple class name, as the visible screen while resumed, and
        // forwards the resume to IronSource.
        ApplicationData.visibleActivity = getClass().getSimpleName();

        IronSource.onResume(this);
    }

    /**
     * Reads the observer from the view at removal time rather than caching it, as an earlier
     * observer object may no longer be alive.
     */
    private void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();

        viewTreeObserver.removeOnGlobalLayoutListener(listener);
    }

    /**
     * Wraps the base context with ViewPump so its interceptors act on every view this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }
}
