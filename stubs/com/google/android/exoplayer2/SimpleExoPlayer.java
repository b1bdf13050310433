// Stand-in for ExoPlayer 2's SimpleExoPlayer (exoplayer-core; the code uses the <=2.8 API, not
// served): reads its media source through and decodes nothing, but keeps play/pause state, the
// volume and a position that runs on while playing.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;

public class SimpleExoPlayer implements Player {
    private boolean playWhenReady;
    private long positionMs;
    private long startedAtMs;
    private float volume = 1;

    public SimpleExoPlayer(Context context) {
    }

    /** Reads the source through on a loading thread; a source that fails leaves nothing to play. */
    public void prepare(final MediaSource mediaSource) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaSource.load();
                } catch (IOException e) {
                    Log.e("SimpleExoPlayer", "Source error", e);
                }
            }
        }, "ExoPlayer:Loader").start();
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        positionMs = getCurrentPosition();
        startedAtMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        startedAtMs = SystemClock.elapsedRealtime();
    }

    @Override
    public long getCurrentPosition() {
        // Runs on with the clock while playing, loaded or not.
        return playWhenReady ? positionMs + SystemClock.elapsedRealtime() - startedAtMs : positionMs;
    }

    public void release() {
        // Only pauses, unlike ExoPlayer's full release.
        setPlayWhenReady(false);
    }
}
