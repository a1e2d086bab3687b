/*
 * Ignores the context, which the library uses to build its renderers.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

/**
 * Stand-in for ExoPlayer r2.4's player factory.
 */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, MappingTrackSelector trackSelector, DrmSessionManager drmSessionManager) {
        return new SimpleExoPlayer(trackSelector, drmSessionManager);
    }
}
