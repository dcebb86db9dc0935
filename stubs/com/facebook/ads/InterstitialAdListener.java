// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk), which is not in this build.
// Own code written from this project's calls: no ad is ever loaded or shown.
package com.facebook.ads;

public interface InterstitialAdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
