package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.C;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for ExoPlayer r2.4's DRM session manager, which is also its one session. There is no
 * media DRM: opening the session asks the callback for the licence, or, for playback with an
 * offline key set id, restores that key set (an empty one fails).
 */
public class DefaultDrmSessionManager implements DrmSessionManager, DrmSession {

    public static final int MODE_PLAYBACK = 0;
    public static final int MODE_DOWNLOAD = 2;

    private final UUID uuid;
    private final MediaDrmCallback callback;
    private int mode = MODE_PLAYBACK;
    private byte[] offlineLicenseKeySetId;
    private int state = STATE_OPENING;
    private DrmSessionException lastException;

    public static DefaultDrmSessionManager newWidevineInstance(MediaDrmCallback callback, HashMap<String, String> optionalKeyRequestParameters) throws UnsupportedDrmException {
        return new DefaultDrmSessionManager(C.WIDEVINE_UUID, callback);
    }

    public DefaultDrmSessionManager(UUID uuid, MediaDrmCallback callback) {
        this.uuid = uuid;
        this.callback = callback;
    }

    public void setMode(int mode, byte[] offlineLicenseKeySetId) {
        this.mode = mode;
        this.offlineLicenseKeySetId = offlineLicenseKeySetId;
    }

    @Override
    public DrmSession acquireSession(DrmInitData drmInitData) {
        state = STATE_OPENING;
        lastException = null;
        try {
            DrmInitData.SchemeData schemeData = drmInitData.get(uuid);
            if (schemeData == null) {
                throw new IllegalStateException("Media does not support uuid: " + uuid);
            }
            if (mode == MODE_PLAYBACK && offlineLicenseKeySetId != null) {
                if (offlineLicenseKeySetId.length == 0) {
                    throw new IllegalStateException("No offline licence to restore");
                }
            } else {
                byte[] licence = callback.executeKeyRequest(uuid, new ExoMediaDrm.KeyRequest(schemeData.data));
                if (licence == null || licence.length == 0) {
                    throw new IllegalStateException("Empty licence");
                }
                // With no media DRM to store it, the licence itself is the key set id
                if (mode == MODE_DOWNLOAD) {
                    offlineLicenseKeySetId = licence;
                }
            }
            state = STATE_OPENED_WITH_KEYS;
        } catch (Exception e) {
            lastException = new DrmSessionException(e);
            state = STATE_ERROR;
        }
        return this;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public DrmSessionException getError() {
        return lastException;
    }

    public byte[] getOfflineLicenseKeySetId() {
        return offlineLicenseKeySetId;
    }
}
