// Stand-in for the Google sign-in screen of play-services-auth, which is not in this build.
// Own code, not the vendor's. The Intent from Auth.GoogleSignInApi.getSignInIntent opens this
// activity; it shows nothing and at once finishes with a result for startActivityForResult:
// - RESULT_OK with the account that a test's own call SignInStandInActivity.setTestAccount(...) gave,
//   or else the system properties standin.google.id / .email / .name / .idtoken (id required);
// - RESULT_CANCELED (status 12501, "sign in cancelled") when no account is given.
// getSignInResultFromIntent(data) reads that result Intent back (a null or foreign Intent is a failure).
// The manifest must declare it: <activity android:name="com.google.android.gms.auth.api.signin.SignInStandInActivity"
//   android:exported="false" android:theme="@android:style/Theme.Translucent.NoTitleBar"/>
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class SignInStandInActivity extends Activity {
    private static final int SIGN_IN_CANCELLED = 12501;
    private static final String EXTRA_ID = "standin.google.id";
    private static final String EXTRA_EMAIL = "standin.google.email";
    private static final String EXTRA_NAME = "standin.google.name";
    private static final String EXTRA_ID_TOKEN = "standin.google.idtoken";

    private static GoogleSignInAccount testAccount;

    /** A test's own call: the account every later sign-in returns (null: sign-in is cancelled). */
    public static void setTestAccount(GoogleSignInAccount account) {
        testAccount = account;
    }

    private static GoogleSignInAccount givenAccount() {
        if (testAccount != null) {
            return testAccount;
        }
        String id = System.getProperty("standin.google.id");
        if (id == null || id.isEmpty()) {
            return null;
        }
        return new GoogleSignInAccount(id, System.getProperty("standin.google.email"),
                System.getProperty("standin.google.name"), System.getProperty("standin.google.idtoken"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInAccount account = givenAccount();
        Intent result = new Intent();
        if (account != null) {
            result.putExtra(EXTRA_ID, account.getId());
            result.putExtra(EXTRA_EMAIL, account.getEmail());
            result.putExtra(EXTRA_NAME, account.getDisplayName());
            result.putExtra(EXTRA_ID_TOKEN, account.getIdToken());
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }

    public static GoogleSignInResult resultFrom(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.INTERNAL_ERROR, "no sign-in result"));
        }
        String id = data.getStringExtra(EXTRA_ID);
        // An account with a null id, even one given by setTestAccount, is read back as a cancelled
        // sign-in.
        if (id == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "sign in cancelled"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_ID_TOKEN));
        return new GoogleSignInResult(account, new Status(CommonStatusCodes.SUCCESS));
    }
}
