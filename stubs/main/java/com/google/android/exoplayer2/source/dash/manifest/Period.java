/*
 * Keeps no start time, unlike ExoPlayer's Period.
 */
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.List;

/**
 * Stand-in for ExoPlayer r2.4's DASH period.
 */
public class Period {

    public final String id;
    public final List<AdaptationSet> adaptationSets;

    public Period(String id, List<AdaptationSet> adaptationSets) {
        this.id = id;
        this.adaptationSets = adaptationSets;
    }
}
