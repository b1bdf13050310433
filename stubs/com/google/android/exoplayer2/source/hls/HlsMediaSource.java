// Stand-in for ExoPlayer 2's HlsMediaSource (exoplayer-hls; <=2.8 API, not served): the stream's
// playlist is read through like a media file; no segment is fetched, nothing is decoded.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource {
    public static final class Factory extends ExtractorMediaSource.Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
            super(dataSourceFactory);
        }
    }
}
