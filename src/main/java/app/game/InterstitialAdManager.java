/*
 * Loads and shows full-screen interstitial ads from one ad network at a time, picked from the
 * comma-separated remote config value 'android_ads_providers'. The constructor strips whitespace,
 * splits the value, selects the entry at networkIndex and initializes that SDK. loadNext then
 * loads an ad for that network, and the static show displays it once a load callback has set
 * isReady. Load failures on Facebook, ironSource and Ad Manager call tryNextNetwork, which moves
 * down the list until it runs out and loading is disabled, while AdMob retries itself with growing
 * delays. All state is static and shared across instances.
 */
package app.game;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import qualatix.com.quiz360.R;

public class InterstitialAdManager {
    /**
     * Cleared by selectNetwork when networkIndex passes the end of the list; after that, loadNext
     * and tryNextNetwork load nothing more.
     */
    static boolean enabled = true;
    static com.google.android.gms.ads.interstitial.InterstitialAd admobAd;
    static  String[] networkList;
    /**
     * currentNetwork starts empty. If the remote list is empty, no SDK is initialized, and a later
     * loadNext takes its fallback branch and loads ironSource.
     */
    static  String networkNames, currentNetwork ="";
    /**
     * Static and never reset, so a second instance continues from the position the first reached
     * in the network list.
     */
    static int networkIndex;
    static  Context appContext;
    static InterstitialAd  facebookAd;
    /**
     * Set true by each network's load callback; only an ironSource close sets it back to false.
     */
    public static boolean isReady;

    static AdManagerInterstitialAd adManagerAd;
   static String  TAG = "quiz360log";

    /**
     * Needs an Activity because the ironSource init and every show cast the stored context to
     * Activity. It selects and initializes a network but loads nothing; loading starts only with
     * loadNext.
     */
    public InterstitialAdManager(Activity activity){

        appContext = activity;
        networkNames = FirebaseRemoteConfig.getInstance().getString("android_ads_providers");

        // With an empty or missing value, networkList and currentNetwork keep their previous
        // values.
        if(networkNames !=null && !networkNames.isEmpty()) {

            // remove spaces
            networkNames = networkNames.replaceAll("\\s", "");
            networkList = networkNames.split(",");

            selectNetwork();
        }
        if(currentNetwork !=null && !currentNetwork.isEmpty()) {
            initNetwork();
        }


    }

    /**
     * 'admob' and 'google' both initialize MobileAds, and 'applovin' initializes nothing. Any
     * unrecognized name falls back to ironSource, matching the fallback in loadNext.
     */
    private void initNetwork(){
       if(currentNetwork.equals("facebook")){
            AudienceNetworkAds.initialize(appContext);
           Log.i(TAG, "initalizeAdNetwork facebook");
        }
        else if(currentNetwork.equals("ironsource")){
           IronSource.init((Activity)appContext, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);
           Log.i(TAG, "initalizeAdNetwork ironsource");
        }
        else if(currentNetwork.equals("admob")){
           MobileAds.initialize(appContext);
           Log.i(TAG, "initalizeAdNetwork admob");
        }
        else if(currentNetwork.equals("google")){
            MobileAds.initialize(appContext);
            Log.i(TAG, "initalizeAdNetwork google");
        }else if(currentNetwork.equals("applovin")){

        }
        else{
            IronSource.init((Activity)appContext, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);
            Log.i(TAG, "initalizeAdNetwork default (ironsource)");
        }
    }

    /**
     * Counts consecutive AdMob load failures; it is reset to 0 on a successful load and used for
     * both the retry delay and the retry cap.
     */
    static int retryCount;

    private void loadAdmob(){
        String adFullAdMob = getAdUnitId();
        AdRequest adRequest = new AdRequest.Builder().build();

        com.google.android.gms.ads.interstitial.InterstitialAd.load(appContext, adFullAdMob, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                        admobAd = interstitialAd;
                        isReady = true;
                        retryCount = 0;

                        // Dismissing the ad drops it and loads the next AdMob ad straight away, so
                        // AdMob reloads without going through loadNext.
                        admobAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                admobAd = null;
                                loadAdmob();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                            }

                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {

                        // AdMob failures never call tryNextNetwork; the AdMob chain only retries
                        // itself.
                        admobAd = null;
                        retryCount++;

                        // retry later, waiting longer after each failure
                        try {
                            // The delay is retryCount * 3000 ms: 3 s after the first failure, 6 s
                            // after the second. The retry runs on the main looper and loads again
                            // only while retryCount is below 6, so after the sixth failure (an 18
                            // s wait) loading stops, after six attempts in all.
                            new Handler(Looper.getMainLooper()).postDelayed(this::retry, retryCount * 3000);
                        } catch (Exception ex2) {
                            FirebaseCrashlytics.getInstance().recordException(ex2);
                        }
                    }

                    private void retry() {

                        if (retryCount < 6) {
                            loadAdmob();
                        }
                    }


                });
    }

    private  void loadFacebook(){
         // A new ad object is built for every load. Dismissal reloads, and a load error moves on
         // to the next network in the list.
         facebookAd = new InterstitialAd(appContext, "YOUR_FACEBOOK_PLACEMENT_ID");

         // Create listeners for the Interstitial Ad
         InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
             @Override
             public void onInterstitialDisplayed(Ad ad) {
                 // Interstitial ad displayed callback
             }

             @Override
             public void onInterstitialDismissed(Ad ad) {
                 // Interstitial dismissed callback

                 facebookAd = null;
                 loadFacebook();

             }

             @Override
             public void onError(Ad ad, com.facebook.ads.AdError adError) {
                 // Ad error callback
                 try {
                     Log.i(TAG,"facebook ad not loaded");
                     tryNextNetwork();
                 }
                 catch(Exception ex){
                     FirebaseCrashlytics.getInstance().recordException(ex);
                 }

             }

             @Override
             public void onAdLoaded(Ad ad) {
                 // Interstitial ad is loaded and ready to be displayed
                 isReady = true;
                 Log.i(TAG,"facebook ad LOADED");
             }

             @Override
             public void onAdClicked(Ad ad) {
                 // Ad clicked callback
             }

             @Override
             public void onLoggingImpression(Ad ad) {
                 // Ad impression
             }
         };

         InterstitialAd.InterstitialLoadAdConfig loadAdConfig = facebookAd.buildLoadAdConfig()
                 .withAdListener(interstitialAdListener)
                 .build();
         facebookAd.loadAd(loadAdConfig);
     }

    private void loadIronSource(){
        // The result of this load arrives through the listener registered below: ready sets
        // isReady, failure moves to the next network, and close reloads.
        IronSource.loadInterstitial();
        InterstitialListener ironSourceListener = new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
                isReady =true;
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {


                try {
                    tryNextNetwork();
                }
                catch(Exception ex){
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

            @Override
            public void onInterstitialAdOpened() {

            }

            @Override
            public void onInterstitialAdClosed() {

                // Cleared on close so show skips ironSource until the reload reports ready.
                isReady = false;

                 loadIronSource();
            }

            @Override
            public void onInterstitialAdShowSucceeded() {

            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {

            }

            @Override
            public void onInterstitialAdClicked() {

            }
        };

        IronSource.setInterstitialListener(ironSourceListener);


    }

    private static void showIronSource(){
        IronSource.showInterstitial("DefaultInterstitial");

    }
    private static void showFacebook(){
        // Shows only an ad that is loaded and not invalidated; otherwise the call does nothing.
        if(facebookAd !=null) {
           if(facebookAd.isAdLoaded()){
                if(!facebookAd.isAdInvalidated()){
                   facebookAd.show();
                }
           }
        }
    }

    // tries next ad provider
    private void tryNextNetwork(){

        networkIndex++;

        selectNetwork();

        if(currentNetwork !=null && !currentNetwork.isEmpty()) {

            Log.d(TAG, "tryAnotherAdNetwork INIT: " + currentNetwork);
            initNetwork();

            // try loading next ad provider
            if(enabled)
                loadNext();
        }
    }
    private void selectNetwork(){
        // Reads the entry at networkIndex; when there is no list, or the index is at or past its
        // length, loading is disabled instead.
        if(networkList !=null && networkList.length > 0 && networkList.length > networkIndex) {
            currentNetwork = networkList[networkIndex];
            Log.d(TAG, "Current ad network " + currentNetwork);
        }
        else {

            enabled= false;
            Log.d(TAG, "No ad network available " + currentNetwork);
        }
    }

    /**
     * Used for the 'google' entry. Success stores the ad and sets isReady, and dismissal calls
     * loadNext, which for 'google' loads another Ad Manager ad. A load failure moves on to the
     * next network.
     */
    public void loadAdManager(){
         AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
         AdManagerInterstitialAd.load(appContext, "YOUR_AD_MANAGER_AD_UNIT_ID", adRequest,
                 new AdManagerInterstitialAdLoadCallback() {
                     @Override
                     public void onAdLoaded(AdManagerInterstitialAd ad) {
                         adManagerAd = ad;
                         isReady = true;


                         Log.i(TAG, "onAdLoaded");
                         adManagerAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                             @Override
                             public void onAdDismissedFullScreenContent() {
                                 super.onAdDismissedFullScreenContent();
                                 Log.d(TAG, "The ad was dismissed.");

                                 loadNext();
                             }

                             @Override
                             public void onAdFailedToShowFullScreenContent(AdError adError) {
                                 super.onAdFailedToShowFullScreenContent(adError);
                                 Log.d(TAG, "The ad failed to show.");
                             }

                             @Override
                             public void onAdImpression() {
                                 super.onAdImpression();
                                 Log.d(TAG, "The ad was shown.");
                             }

                             @Override
                             public void onAdShowedFullScreenContent() {
                                 super.onAdShowedFullScreenContent();
                             }
                         });
                     }

                     @Override
                     public void onAdFailedToLoad(LoadAdError loadAdError) {
                         Log.i(TAG, loadAdError.getMessage());
                         adManagerAd = null;
                         tryNextNetwork();
                     }
                 });
     }
    /**
     * Dispatches on currentNetwork; 'applovin' loads nothing, and unrecognized names load
     * ironSource, the same fallback initNetwork uses.
     */
    public void loadNext(){

        if(!enabled)
            return;

        if (currentNetwork.equals("facebook")) {
            loadFacebook();
        }
        else if (currentNetwork.equals("ironsource")) {
            loadIronSource();

        }
        else if (currentNetwork.equals("admob")) {
            loadAdmob();
        }
        else if (currentNetwork.equals("google")) {
            loadAdManager();
        }
        else if (currentNetwork.equals("applovin")) {
            // nothing is loaded for applovin
        }
        else {
            loadIronSource();
        }

    }

    /**
     * Static, so it acts on the context and network of the most recently constructed instance.
     * Only the four named networks have a show branch, so for any other name, or when no load has
     * set isReady, nothing is shown.
     */
    public static void show() {

       if(isReady) {
           if (currentNetwork.equals("facebook")) {
               showFacebook();
           }
           else if (currentNetwork.equals("ironsource")) {
               showIronSource();
    
           }
           else if (currentNetwork.equals("admob")) {
               showAdmob();
           }
           else if (currentNetwork.equals("google")) {
               showAdManager();
           }
        
       }
       else {
           Log.d("TAG", "The interstitial ad wasn't ready yet.");
       }
    }

    /**
     * Reads the AdMob unit id from resources; if that throws, the exception is recorded and the
     * same id is read through Context.getString.
     */
    public String getAdUnitId() {
        try {
            return appContext.getResources().getString(R.string.admob_interstitial);

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return appContext.getString(R.string.admob_interstitial);
        }
    }

    private static void showAdmob(){
        if (admobAd != null) {

            // appContext must be the Activity passed to the constructor, or this cast throws.
            admobAd.show((Activity)appContext );
        }
    }
    private static void showAdManager(){
        if (adManagerAd != null) {

            adManagerAd.show((Activity)appContext);
        }
    }

}
