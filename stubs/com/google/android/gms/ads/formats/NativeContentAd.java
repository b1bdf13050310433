// Stand-in for Google Mobile Ads' native content ad (play-services-ads). The stand-in loader never
// delivers one; the type is here for the app's listener and view binding.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeContentAd extends NativeAd {
    public abstract CharSequence getHeadline();

    public abstract List<NativeAd.Image> getImages();

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
