// Stand-in for the Facebook SDK (com.facebook.android:facebook-core/-login/-share), which is not in this build.
// Own code written from this project's calls; nothing reaches Facebook. See login/LoginManager.java.
// The profile of the account the stand-in login gave; the Graph "me" request answers from it.
package com.facebook;

public final class Profile {
    private static Profile current;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    /**
     * Keeps the profile only in memory, where the SDK also caches it and broadcasts the change.
     */
    public static synchronized void setCurrentProfile(Profile profile) {
        current = profile;
    }
}
