// Stand-in for the Verve ad SDK's InterstitialAdListener (com.vervewireless.advert).
package com.vervewireless.advert;

public interface InterstitialAdListener {
    void onNoAdReturned();

    void onAdReady();

    void onAdFailed(AdError error);

    void onAdClosed();
}
