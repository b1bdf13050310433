// Stand-in for Google Cast's MediaInfo (play-services-cast). Only a session on a Cast device has one,
// and no device exists here.
package com.google.android.gms.cast;

public abstract class MediaInfo {
    public abstract MediaMetadata getMetadata();
}
