// Stand-in for the Verve ad SDK's InterstitialAd (com.vervewireless.advert): no ad server can be
// reached, so a request answers "no ad" to the listener on the main thread and nothing is displayed.
package com.vervewireless.advert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdKeyword(String keyword) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void requestAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onNoAdReturned();
            }
        });
    }

    public void display() {
    }
}
