// Stand-in for Google Cast's MediaMetadata (play-services-cast). Only a session on a Cast device has
// one, and no device exists here.
package com.google.android.gms.cast;

public abstract class MediaMetadata {
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    public abstract String getString(String key);
}
