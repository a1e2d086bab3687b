package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer r2.4's media DRM wrapper: only its key request, which here carries the
 * content's Widevine init data (its PSSH) as the request body.
 */
public interface ExoMediaDrm {

    final class KeyRequest {

        private final byte[] data;

        public KeyRequest(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }
}
