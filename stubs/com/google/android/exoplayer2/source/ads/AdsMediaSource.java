// Stand-in for ExoPlayer 2's AdsMediaSource (exoplayer-core; <=2.8 API, not served): content wrapped
// with its ads loader; the ads loader stand-in never fills, so only the content is read.
package com.google.android.exoplayer2.source.ads;

import android.view.ViewGroup;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class AdsMediaSource implements MediaSource {
    private final MediaSource contentMediaSource;

    public AdsMediaSource(MediaSource contentMediaSource, DataSource.Factory dataSourceFactory,
                          AdsLoader adsLoader, ViewGroup adUiViewGroup) {
        // The ads loader and ad overlay are ignored.
        this.contentMediaSource = contentMediaSource;
    }

    @Override
    public void load() throws IOException {
        contentMediaSource.load();
    }
}
