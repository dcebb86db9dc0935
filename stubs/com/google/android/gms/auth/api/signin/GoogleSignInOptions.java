// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), which is not in this build.
// Own code written from this project's calls. See SignInStandInActivity for how an account is given.
// The options are only carried: the stand-in asks for nothing.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {}

    public static final class Builder {
        /**
         * Drops the given options; the real Builder copies them.
         */
        public Builder(GoogleSignInOptions options) {
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
