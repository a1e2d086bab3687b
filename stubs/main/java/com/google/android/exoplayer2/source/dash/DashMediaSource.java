package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer r2.4's DASH media source: preparing loads and parses the manifest, from
 * the data source for a URL, from the file for a local path.
 */
public final class DashMediaSource implements MediaSource {

    private final Uri manifestUri;
    private final DataSource.Factory manifestDataSourceFactory;

    public DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory) {
        this.manifestUri = manifestUri;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
    }

    @Override
    public Object prepareSource() throws IOException {
        String scheme = manifestUri.getScheme();
        InputStream inputStream = scheme == null || scheme.equals("file") ? new FileInputStream(manifestUri.getPath())
                : new DataSourceInputStream(manifestDataSourceFactory.createDataSource(), new DataSpec(manifestUri));
        byte[] manifest;
        try {
            manifest = Util.toByteArray(inputStream);
        } finally {
            inputStream.close();
        }
        // Read first, so that a load error stays apart from a parse error
        return new DashManifestParser().parse(manifestUri, new ByteArrayInputStream(manifest));
    }
}
