// Stand-in for Google Cast's MediaStatus (play-services-cast). Only a session on a Cast device has
// one, and no device exists here.
package com.google.android.gms.cast;

public abstract class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int IDLE_REASON_FINISHED = 1;

    public abstract int getPlayerState();

    public abstract int getIdleReason();
}
