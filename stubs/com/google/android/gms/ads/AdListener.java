// Stand-in for the ads SDK's AdListener (ad services are not rebuilt here): the callbacks the app overrides.
package com.google.android.gms.ads;

/**
 * The SDK's class also has callbacks such as onAdFailedToLoad and onAdOpened, which this stub
 * lacks.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
