package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer r2.4's transfer listener.
 */
public interface TransferListener {

    void onBytesTransferred(Object source, int bytesTransferred);
}
