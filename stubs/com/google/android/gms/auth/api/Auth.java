// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), which is not in this build.
// Own code written from this project's calls. See SignInStandInActivity for how an account is given.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(client.getContext(), SignInStandInActivity.class);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return SignInStandInActivity.resultFrom(data);
        }
    };

    private Auth() {}
}
