package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer r2.4's default track selector.
 */
public class DefaultTrackSelector extends MappingTrackSelector {
}
