// Stand-in for Facebook Audience Network's InterstitialAd (audience-network-sdk): never fills, so
// nothing is ever shown.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        NoFill.report(this, listener);
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
        listener = null;
    }
}
