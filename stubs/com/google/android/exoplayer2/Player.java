// Stand-in for ExoPlayer 2's Player (exoplayer-core; the code uses the <=2.8 API, not served):
// play/pause and position state, no decoding.
package com.google.android.exoplayer2;

public interface Player {
    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    long getCurrentPosition();

    void release();
}
