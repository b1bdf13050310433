// Stand-in for the Verve ad SDK's entry point (com.vervewireless.advert): initialising reports back
// on the main thread; there is no ad server, so nothing else happens.
package com.vervewireless.advert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VerveAdSDK {
    public interface InitializationListener {
        void onInitialized(VerveAdSDK sdk);
    }

    public static void initialize(Context context, String partnerKeyword,
                                  final InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitialized(new VerveAdSDK());
            }
        });
    }

    public void setLogPrintLevel(int level) {
    }
}
