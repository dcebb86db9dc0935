// Stand-in for the IronSource mediation SDK (com.ironsource.sdk:mediationsdk), which is not in this build.
// Own code written from this project's calls: no ad is ever loaded or shown.
// loadInterstitial answers the listener set at that time (or set right after, in the same main-thread
// turn) with onInterstitialAdLoadFailed on the main thread.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public final class IronSource {
    public enum AD_UNIT {
        INTERSTITIAL
    }

    private static InterstitialListener interstitialListener;

    private IronSource() {}

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (interstitialListener != null) {
                    interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(509, "no ads in this build"));
                }
            }
        });
    }

    /**
     * This does nothing and no listener is ever called, whereas IronSource answers a show with no
     * ready ad through onInterstitialAdShowFailed.
     */
    public static void showInterstitial(String placementName) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
