// Stand-in for ExoPlayer 2's AdsLoader (exoplayer-core; <=2.8 API, not served): the ad service an
// AdsMediaSource plays its content with.
package com.google.android.exoplayer2.source.ads;

public interface AdsLoader {
}
