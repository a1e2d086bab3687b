/*
 * Callback carrying the progress, status and DownloadManager reference of one file download.
 */
package com.quanora.services.downloadtogo;

import java.util.EventListener;

interface DownloadFileEventListener extends EventListener {
    void downloadProgress(int progress, int status, long downloadReference);
}
