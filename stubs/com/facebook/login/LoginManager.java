// Stand-in for the Facebook SDK (com.facebook.android:facebook-login), which is not in this build.
// Own code written from this project's calls.
// Login shows nothing. logInWithReadPermissions answers the registered callback on the main thread:
// - onSuccess with the account that a test's own call LoginManager.setTestAccount(id, name, token)
//   gave, or else the system properties standin.facebook.id / .name / .token (id required; the token
//   defaults to "fb-" + id). The account becomes the current AccessToken and Profile.
// - onCancel when no account is given.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static String[] testAccount;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {}

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** A test's own call: the account every later login returns (null id: login is cancelled). */
    public static synchronized void setTestAccount(String userId, String name, String token) {
        testAccount = userId == null ? null : new String[]{userId, name, token != null ? token : "fb-" + userId};
    }

    private static synchronized String[] givenAccount() {
        if (testAccount != null) {
            return testAccount;
        }
        String id = System.getProperty("standin.facebook.id");
        if (id == null || id.isEmpty()) {
            return null;
        }
        return new String[]{id, System.getProperty("standin.facebook.name", ""),
                System.getProperty("standin.facebook.token", "fb-" + id)};
    }

    /**
     * The callbackManager is ignored; the SDK routes results through it from onActivityResult,
     * while here logIn calls the stored callback directly.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Never reports onError, where the SDK's login UI can fail with a FacebookException.
     */
    private void logIn(Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final String[] account = givenAccount();
        // Every asked permission is reported granted, where Facebook grants only what the user
        // accepts and lists the rest as denied.
        final HashSet<String> granted = new HashSet<>(permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    if (target != null) {
                        target.onCancel();
                    }
                    return;
                }
                AccessToken token = new AccessToken(account[2], account[0]);
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(account[0], account[1]));
                if (target != null) {
                    target.onSuccess(new LoginResult(token, granted));
                }
            }
        });
    }
}
