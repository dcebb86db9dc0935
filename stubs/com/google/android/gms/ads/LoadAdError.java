// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not in this build.
// Own code written from this project's calls: no ad is ever loaded or shown.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
