package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer r2.4's DRM session manager. Here the session opens before the call
 * returns, so it is acquired off the main thread.
 */
public interface DrmSessionManager {

    DrmSession acquireSession(DrmInitData drmInitData);
}
