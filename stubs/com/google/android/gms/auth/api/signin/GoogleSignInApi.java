// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), which is not in this build.
// Own code written from this project's calls. See SignInStandInActivity for how an account is given.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {
    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
