// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk), which is not in this build.
// Own code written from this project's calls: no ad is ever loaded or shown.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void destroy();
}
