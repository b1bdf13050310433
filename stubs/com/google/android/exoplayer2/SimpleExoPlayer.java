// Stand-in for ExoPlayer 2's SimpleExoPlayer (exoplayer-core; the code uses the <=2.8 API, not
// served): decodes nothing, but keeps play/pause state and a position that runs on while playing.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.SystemClock;

public class SimpleExoPlayer implements Player {
    private boolean playWhenReady;
    private long positionMs;
    private long startedAtMs;

    public SimpleExoPlayer(Context context) {
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        positionMs = getCurrentPosition();
        startedAtMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        startedAtMs = SystemClock.elapsedRealtime();
    }

    @Override
    public long getCurrentPosition() {
        return playWhenReady ? positionMs + SystemClock.elapsedRealtime() - startedAtMs : positionMs;
    }

    @Override
    public void release() {
        setPlayWhenReady(false);
    }
}
