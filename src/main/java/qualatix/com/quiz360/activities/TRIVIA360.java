/*
 * Entry screen that routes the user after launch. When the network is up, it spins the logo and
 * asks Firebase Dynamic Links for a link in the launching intent. The last path segment of that
 * link is taken as a friend id: it is passed to the next screen and, for a logged-in user, sent to
 * AddFriendService. With no network, no link, or a failed lookup, it routes with an empty id.
 * openNextScreen opens Login or MainSlidingTabs depending on the "app_token" preference and
 * finishes this activity.
 */
package qualatix.com.quiz360.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import app.game.LevelThresholds;
import app.game.MessageUtils;
import app.game.PreferenceHelper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.services.AddFriendService;
import qualatix.com.quiz360.utils.Utils;

public class TRIVIA360 extends AppCompatActivity {

    String language = "";
    PreferenceHelper preferences;
    ImageView logoImage;
    ObjectAnimator spinAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trivia360);
        logoImage = findViewById(R.id.logo);

        ActionBar ab = getSupportActionBar();
        ab.hide();

        setStatusBarColorRes(R.color.bg_pink);

        preferences = new PreferenceHelper(this);
        language = preferences.getString("lang");

        Log.e("quiz360log","TRIVIA360");
        // Online, routing waits for the asynchronous link lookup and the spin covers that wait;
        // offline, it routes at once with no friend id.
        if (Utils.isNetworkAvailable(TRIVIA360.this)) {

            Intent intent = getIntent();
            if (intent != null) {
                startSpinAnimation();
                handleIntent(intent);
            }

        } else {
            openNextScreen("");
        }

    }

    /**
     * Runs when the activity already exists and gets a new launch intent: the same link handling,
     * without restarting the spin.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        if (Utils.isNetworkAvailable(TRIVIA360.this)) {
            if (intent != null) {
                handleIntent(intent);
            }

        } else {
            openNextScreen("");
        }

    }

    /**
     * A linear 0 to 360 degree rotation over 1500 ms; a repeat count of 2 gives three turns, about
     * 4.5 seconds in total. The listener callbacks are empty.
     */
    private void startSpinAnimation() {
        spinAnimator = ObjectAnimator.ofFloat(logoImage, "rotation", 0f, 360f);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.setDuration(1500);
        spinAnimator.setRepeatCount(2);
        spinAnimator.start();
        spinAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void handleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        try {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(intent)
                    .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {

                            // Get deep link from result (may be null if no link is found)
                            if (pendingDynamicLinkData != null) {
                                try {
                                    Uri deepLink = pendingDynamicLinkData.getLink();
                                    if (deepLink != null) {

                                        // the link requires a newer app version than 127
                                        if (pendingDynamicLinkData.getMinimumAppVersion() > 127) {
                                            // Stops the spin before the update prompt. This branch
                                            // does not call openNextScreen, so the screen stays
                                            // open behind the prompt.
                                            if(spinAnimator != null && spinAnimator.isRunning()){
                                                spinAnimator.cancel();
                                            }
                                            android.content.Intent forceupdateIntent = pendingDynamicLinkData.getUpdateAppIntent(TRIVIA360.this);
                                            new MessageUtils().showUpdatePrompt(TRIVIA360.this, forceupdateIntent);
                                        } else {
                                            // For example, a link whose path ends in "/u/42" gives
                                            // userId "42".
                                            String userId = deepLink.getLastPathSegment();
                                            openNextScreen(userId);

                                            // Only a logged-in user, with a non-empty "app_token",
                                            // sends the friend request. A logged-out user just
                                            // carries friendID into Login.
                                            if (!preferences.getString("app_token").isEmpty()) {
                                                try {
                                                    android.content.Intent addFriendIntent =
                                                            new android.content.Intent(TRIVIA360.this, AddFriendService.class);
                                                    addFriendIntent.putExtra("id", userId);
                                                    startService(addFriendIntent);
                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }
                                        }

                                    } else {
                                        openNextScreen("");
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            } else {
                                // No link in the launch: move on with an empty friend id.
                                openNextScreen("");
                            }

                        }

                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            openNextScreen("");
                        }
                    });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void openNextScreen(String userId) {

        // An empty "app_token" means not logged in. Login opens and this screen finishes. In the
        // logged-in branch MainSlidingTabs opens and this activity also finishes.
        if (preferences.getString("app_token").isEmpty()) {

            android.content.Intent intent = new android.content.Intent(this, Login.class);
            // Both branches set "isMpNotification" to true; friendID is "" when no link supplied
            // one.
            intent.putExtra("isMpNotification", true);
            intent.putExtra("friendID", userId);

            startActivity(intent);
            finish();

        } else {

            try {
                // The static level list is loaded only when it is null or empty. A failure is
                // recorded and the user still moves on to the main screen.
                if (LevelThresholds.levels == null || LevelThresholds.levels.size() == 0) {
                    LevelThresholds.initLevels(this, false);
                }
            } catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);

            }

            android.content.Intent intent = new android.content.Intent(this, MainSlidingTabs.class);
            intent.putExtra("isMpNotification", true);

            startActivity(intent);
            // The slide transition is applied only on the logged-in branch.
            overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);
            finish();

        }
    }

    /**
     * Takes a color resource id, not a color int, and resolves it through getResources().
     */
    private void setStatusBarColorRes(int color) {

        Window window = getWindow();
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(color));

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
