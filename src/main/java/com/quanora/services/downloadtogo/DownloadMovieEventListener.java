/*
 * Callback through which DownloadMovie reports progress and status; progress -1 signals an error.
 */
package com.quanora.services.downloadtogo;

import java.util.EventListener;

public interface DownloadMovieEventListener extends EventListener {
    void downloadProgress(int progress, int status);
}
