// Stand-in for ExoPlayer 2's DataSpec (exoplayer-core; <=2.8 API, not served): the URI a data source
// opens.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
