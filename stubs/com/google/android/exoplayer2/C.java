// Stand-in for ExoPlayer 2's C constants (exoplayer-core; <=2.8 API, not served).
package com.google.android.exoplayer2;

public final class C {
    public static final int RESULT_END_OF_INPUT = -1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;
}
