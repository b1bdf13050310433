// Stand-in for ExoPlayer 2's HttpDataSource (exoplayer-core; <=2.8 API, not served).
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }
}
