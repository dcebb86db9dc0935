// Stand-in for the Facebook SDK (com.facebook.android:facebook-login), which is not in this build.
// Own code written from this project's calls.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
    private final AccessToken accessToken;
    /**
     * Stored but never returned here; the SDK's LoginResult hands it back through
     * getRecentlyGrantedPermissions.
     */
    private final Set<String> recentlyGrantedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions) {
        this.accessToken = accessToken;
        this.recentlyGrantedPermissions = recentlyGrantedPermissions;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
