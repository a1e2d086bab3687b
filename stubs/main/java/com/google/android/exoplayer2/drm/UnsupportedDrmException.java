package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer r2.4's unsupported DRM error (this stand-in supports Widevine only).
 */
public final class UnsupportedDrmException extends Exception {
}
