// Stand-in for ExoPlayer 2's IMA extension ads loader (extension-ima over the IMA SDK; not served as
// usable libraries): Google's ad servers can't be reached here, so an ad tag never fills.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.ads.AdsLoader;

public final class ImaAdsLoader implements AdsLoader {
    public ImaAdsLoader(Context context, Uri adTagUri) {
    }

    public void release() {
    }
}
