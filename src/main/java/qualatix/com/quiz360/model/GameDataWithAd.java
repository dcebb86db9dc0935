/*
 * Extends GameData with one AdView field, so an ad entry can go wherever a GameData is accepted.
 */
package qualatix.com.quiz360.model;

import com.google.android.gms.ads.AdView;

public class GameDataWithAd extends GameData {
    private AdView adView;

    public AdView getAdView() {
        return adView;
    }

    public void setAdView(AdView adView) {
        this.adView = adView;
    }
}
