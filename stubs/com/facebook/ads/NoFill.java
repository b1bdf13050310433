// Part of the Facebook Audience Network stand-in (audience-network-sdk): the ad server is not
// reached, so every load answers "no fill" to its listener on the main thread, as a server reply would.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {
    static void report(final Ad ad, final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onError(ad, AdError.NO_FILL);
            }
        });
    }
}
