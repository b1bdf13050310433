// Stand-in for ExoPlayer 2's AdsLoader (exoplayer-core; <=2.8 API, not served): the ad service an
// AdsMediaSource asks for the ads to play before its content.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;
import android.view.ViewGroup;

import java.util.List;

public interface AdsLoader {
    /** Loads the ads, their UI going into adUiViewGroup; returns the ad media to play. */
    List<Uri> attachPlayer(ViewGroup adUiViewGroup);
}
