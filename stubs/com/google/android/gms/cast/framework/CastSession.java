// Stand-in for Google Cast's CastSession (play-services-cast-framework). No Cast device exists here,
// so no session is ever made.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public abstract class CastSession extends Session {
    public abstract CastDevice getCastDevice();

    public abstract RemoteMediaClient getRemoteMediaClient();
}
