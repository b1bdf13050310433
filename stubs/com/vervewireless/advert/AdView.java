// Stand-in for the Verve ad SDK's banner AdView (com.vervewireless.advert): no ad server can be
// reached, so a request answers "no ad" to the listener on the main thread and the view stays empty.
package com.vervewireless.advert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdKeyword(String keyword) {
    }

    public void setAdClickedListener(AdClickedListener listener) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void requestAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onNoAdReturned(new AdResponse());
            }
        });
    }
}
