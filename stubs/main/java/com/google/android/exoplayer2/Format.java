package com.google.android.exoplayer2;

import com.google.android.exoplayer2.drm.DrmInitData;

/**
 * Stand-in for ExoPlayer r2.4's track format: what the DASH manifest says of one representation.
 * Values the manifest does not give are -1 (or null).
 */
public final class Format {

    public final String id;
    public final int bitrate;
    public final int width;
    public final int height;
    public final String language;
    public final DrmInitData drmInitData;

    public Format(String id, int bitrate, int width, int height, String language, DrmInitData drmInitData) {
        this.id = id;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.language = language;
        this.drmInitData = drmInitData;
    }
}
