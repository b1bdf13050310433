// Stand-in for ExoPlayer 2's MediaSource (exoplayer-core; <=2.8 API, not served): media the player
// reads through; nothing is decoded.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    /** Reads the media through; blocks, so the player calls it on its loading thread. */
    void load() throws IOException;
}
