package com.google.android.exoplayer2.drm;

import java.util.UUID;

/**
 * Stand-in for ExoPlayer r2.4's DRM callback: it runs a key request against a licence server and
 * returns the licence.
 */
public interface MediaDrmCallback {

    byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception;
}
