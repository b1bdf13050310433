// Stand-in for ExoPlayer 2's AdsMediaSource (exoplayer-core; <=2.8 API, not served): reads the ads
// its loader hands over, each as a media file, then the content.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;
import android.view.ViewGroup;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class AdsMediaSource implements MediaSource {
    private final MediaSource contentMediaSource;
    private final DataSource.Factory dataSourceFactory;
    private final AdsLoader adsLoader;
    private final ViewGroup adUiViewGroup;

    public AdsMediaSource(MediaSource contentMediaSource, DataSource.Factory dataSourceFactory,
                          AdsLoader adsLoader, ViewGroup adUiViewGroup) {
        this.contentMediaSource = contentMediaSource;
        this.dataSourceFactory = dataSourceFactory;
        this.adsLoader = adsLoader;
        this.adUiViewGroup = adUiViewGroup;
    }

    @Override
    public void load() throws IOException {
        for (Uri ad : adsLoader.attachPlayer(adUiViewGroup))
            new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(ad).load();
        contentMediaSource.load();
    }
}
