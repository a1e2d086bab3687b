package com.google.android.exoplayer2.drm;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for ExoPlayer r2.4's DRM init data: the scheme data (PSSH) of a protected manifest.
 */
public final class DrmInitData {

    private final List<SchemeData> schemeDatas;

    public DrmInitData(List<SchemeData> schemeDatas) {
        // Keeps the caller's list itself, where ExoPlayer copies the scheme data into a sorted
        // array.
        this.schemeDatas = schemeDatas;
    }

    public SchemeData get(UUID uuid) {
        for (SchemeData schemeData : schemeDatas) {
            if (schemeData.uuid.equals(uuid)) {
                return schemeData;
            }
        }
        return null;
    }

    public static final class SchemeData {

        private final UUID uuid;
        public final byte[] data;

        public SchemeData(UUID uuid, byte[] data) {
            this.uuid = uuid;
            this.data = data;
        }
    }
}
