// Stand-in for ExoPlayer 2's Player (exoplayer-core; the code uses the <=2.8 API, not served): what a
// player view reads of the player it shows.
package com.google.android.exoplayer2;

public interface Player {
    long getCurrentPosition();
}
