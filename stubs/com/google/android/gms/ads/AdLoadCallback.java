// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not in this build.
// Own code written from this project's calls: no ad is ever loaded or shown.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
