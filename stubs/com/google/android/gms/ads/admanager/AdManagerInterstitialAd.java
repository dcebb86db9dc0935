// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not in this build.
// Own code written from this project's calls: no ad is ever loaded or shown.
// load() always answers onAdFailedToLoad on the main thread.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public abstract class AdManagerInterstitialAd extends InterstitialAd {
    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            AdManagerInterstitialAdLoadCallback callback) {
        postLoadFailure(callback);
    }
}
