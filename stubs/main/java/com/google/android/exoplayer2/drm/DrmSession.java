package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer r2.4's DRM session.
 */
public interface DrmSession {

    int STATE_ERROR = 1;
    int STATE_OPENING = 2;
    int STATE_OPENED_WITH_KEYS = 4;

    final class DrmSessionException extends Exception {

        public DrmSessionException(Throwable cause) {
            super(cause);
        }
    }

    int getState();

    DrmSessionException getError();
}
