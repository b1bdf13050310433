// Stand-in for the Verve ad SDK's banner AdListener (com.vervewireless.advert).
package com.vervewireless.advert;

public interface AdListener {
    void onAdError(AdError error);

    void onAdPageFinished();

    void onNoAdReturned(AdResponse response);

    void onAdLoaded(AdResponse response);
}
