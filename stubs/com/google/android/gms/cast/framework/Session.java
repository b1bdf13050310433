// Stand-in for Google Cast's Session (play-services-cast-framework). Sessions run on a Cast device,
// and no device exists here, so none is ever made.
package com.google.android.gms.cast.framework;

public abstract class Session {
    public abstract boolean isConnected();

    public abstract boolean isConnecting();
}
