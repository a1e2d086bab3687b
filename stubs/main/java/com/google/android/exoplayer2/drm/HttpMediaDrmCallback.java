package com.google.android.exoplayer2.drm;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for ExoPlayer r2.4's HTTP DRM callback: it posts the key request to the licence URL and
 * returns the answer; a refusal throws HttpDataSource.InvalidResponseCodeException.
 */
public class HttpMediaDrmCallback implements MediaDrmCallback {

    private final String defaultUrl;
    private final HttpDataSource.Factory dataSourceFactory;

    public HttpMediaDrmCallback(String defaultUrl, HttpDataSource.Factory dataSourceFactory) {
        this.defaultUrl = defaultUrl;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws IOException {
        HttpDataSource dataSource = dataSourceFactory.createDataSource();
        dataSource.setRequestProperty("Content-Type", "application/octet-stream");
        // Always posts to the URL given here and ignores the uuid; the library prefers a URL
        // carried by the key request.
        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, new DataSpec(Uri.parse(defaultUrl), request.getData()));
        try {
            return Util.toByteArray(inputStream);
        } finally {
            inputStream.close();
        }
    }
}
