// Stand-in for Google Cast's CastDevice (play-services-cast). No Cast device exists here, so none is made.
package com.google.android.gms.cast;

public abstract class CastDevice {
    public abstract String getFriendlyName();
}
