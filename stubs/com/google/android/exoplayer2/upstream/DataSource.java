// Stand-in for ExoPlayer 2's DataSource (exoplayer-core; <=2.8 API, not served). Nothing decodes
// here, so a data source reads nothing.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }
}
