// Stand-in for Google Cast's RemoteMediaClient (play-services-cast-framework). Only a session on a
// Cast device has one, and no device exists here.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

public abstract class RemoteMediaClient {
    public abstract MediaInfo getMediaInfo();

    public abstract MediaStatus getMediaStatus();

    public abstract boolean hasMediaSession();

    public abstract long getApproximateStreamPosition();

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }
}
