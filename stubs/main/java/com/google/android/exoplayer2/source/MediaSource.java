package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer r2.4's media source. The player prepares it on a loading thread.
 */
public interface MediaSource {

    /**
     * Loads what playback needs and returns the manifest (null for a progressive stream).
     */
    Object prepareSource() throws IOException;
}
