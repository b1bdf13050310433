// Stand-in for ExoPlayer 2's TransferListener (exoplayer-core; the code uses the generic <=2.8 form,
// not served).
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
