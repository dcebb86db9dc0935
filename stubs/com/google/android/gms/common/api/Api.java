// Stand-in for play-services-base (not in this build): only what Google Sign-In calls here use.
// Own code written from this project's calls; the client never connects to any service.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
