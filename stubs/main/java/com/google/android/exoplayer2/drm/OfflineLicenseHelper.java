package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.util.HashMap;

/**
 * Stand-in for ExoPlayer r2.4's offline licence helper: it takes the init data from the manifest
 * (never from the media), opens a download session and returns its key set id.
 */
public final class OfflineLicenseHelper {

    private final DefaultDrmSessionManager drmSessionManager;

    public static OfflineLicenseHelper newWidevineInstance(MediaDrmCallback callback, HashMap<String, String> optionalKeyRequestParameters) throws UnsupportedDrmException {
        return new OfflineLicenseHelper(DefaultDrmSessionManager.newWidevineInstance(callback, optionalKeyRequestParameters));
    }

    private OfflineLicenseHelper(DefaultDrmSessionManager drmSessionManager) {
        this.drmSessionManager = drmSessionManager;
    }

    /**
     * Returns null when the manifest has no protected adaptation set.
     */
    public byte[] download(HttpDataSource dataSource, DashManifest dashManifest) throws IOException, InterruptedException, DrmSession.DrmSessionException {
        for (AdaptationSet adaptationSet : dashManifest.getPeriod(0).adaptationSets) {
            DrmInitData drmInitData = adaptationSet.representations.isEmpty() ? null : adaptationSet.representations.get(0).format.drmInitData;
            if (drmInitData != null) {
                drmSessionManager.setMode(DefaultDrmSessionManager.MODE_DOWNLOAD, null);
                if (drmSessionManager.acquireSession(drmInitData).getState() == DrmSession.STATE_ERROR) {
                    throw drmSessionManager.getError();
                }
                return drmSessionManager.getOfflineLicenseKeySetId();
            }
        }
        return null;
    }

    /**
     * Nothing to release here: this stand-in runs no thread of its own.
     */
    public void releaseResources() {
    }
}
