package com.quanora.services.downloadtogo;

import android.net.Uri;

import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.upstream.HttpDataSource;

/**
 * The licence callback of a download: the key request is posted to the licence URL with the
 * licence duration, the customer id and the movie id in its query. The answer is the licence; a
 * refusal throws HttpDataSource.InvalidResponseCodeException.
 */
public class CustomDrmCallback extends HttpMediaDrmCallback {

    public CustomDrmCallback(HttpDataSource.Factory dataSourceFactory, String licenseUrl, String licenseDuration, int cstId, int movId) {
        super(Uri.parse(licenseUrl).buildUpon()
                .appendQueryParameter("licenseDuration", licenseDuration)
                .appendQueryParameter("cstId", String.valueOf(cstId))
                .appendQueryParameter("movId", String.valueOf(movId))
                .build().toString(), dataSourceFactory);
    }
}
