/*
 * Passes no timeouts or default request properties, unlike ExoPlayer's factory.
 */
package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer r2.4's HTTP data source factory.
 */
public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {

    private final String userAgent;
    private final TransferListener listener;

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new DefaultHttpDataSource(userAgent, listener);
    }
}
