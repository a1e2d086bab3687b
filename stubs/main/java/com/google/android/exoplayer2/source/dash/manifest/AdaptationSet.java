package com.google.android.exoplayer2.source.dash.manifest;

import java.util.List;

/**
 * Stand-in for ExoPlayer r2.4's DASH adaptation set; type is a C.TRACK_TYPE_* value.
 */
public class AdaptationSet {

    public final int type;
    public final List<Representation> representations;

    public AdaptationSet(int type, List<Representation> representations) {
        this.type = type;
        this.representations = representations;
    }
}
