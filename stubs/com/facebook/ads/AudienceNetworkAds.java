// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk), which is not in this build.
// Own code written from this project's calls: no ad is ever loaded or shown.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {}

    /**
     * Does nothing here; Audience Network starts its SDK initialization.
     */
    public static void initialize(Context context) {
    }
}
