// Stand-in for the ads SDK's banner AdView (ad services are not rebuilt here): a plain view whose
// load succeeds at once; the layout gives it a placeholder colour.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // Reports success synchronously, whereas the SDK loads over the network, asynchronously,
        // and can fail.
        if (adListener != null)
            adListener.onAdLoaded();
    }
}
