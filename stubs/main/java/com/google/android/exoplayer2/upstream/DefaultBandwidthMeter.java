package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer r2.4's bandwidth meter: it counts the bytes that its data sources load.
 */
public final class DefaultBandwidthMeter implements TransferListener {

    private long totalBytesTransferred;

    @Override
    public synchronized void onBytesTransferred(Object source, int bytesTransferred) {
        totalBytesTransferred += bytesTransferred;
    }
}
