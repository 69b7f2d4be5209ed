// Stand-in for the ads SDK's InterstitialAd (ad services are not rebuilt here): loadAd loads at
// once, and show logs that it shows the ad and closes it at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
        if (adListener != null)
            adListener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        // Shows even when not loaded and closes at once; the SDK shows nothing until an ad has
        // loaded.
        Log.i("InterstitialAd", "shown");
        loaded = false;
        if (adListener != null)
            adListener.onAdClosed();
    }
}
