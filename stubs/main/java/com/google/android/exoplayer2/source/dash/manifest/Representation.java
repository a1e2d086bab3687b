package com.google.android.exoplayer2.source.dash.manifest;

import com.google.android.exoplayer2.Format;

/**
 * Stand-in for ExoPlayer r2.4's DASH representation: its format (no segments are played here).
 */
public class Representation {

    public final Format format;

    public Representation(Format format) {
        this.format = format;
    }
}
