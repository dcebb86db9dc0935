// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not in this build.
// Own code written from this project's calls: no ad is ever loaded or shown.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
