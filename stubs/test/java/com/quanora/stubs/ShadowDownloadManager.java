/*
 * Downloads sit in one static map shared by every manager instance, with ids from a counter that
 * only grows; nothing here clears either. Each enqueue starts a daemon thread that writes its
 * Download's volatile fields, which query and remove read. A removed download sends no broadcast.
 */
package com.quanora.stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for android.app.DownloadManager under Robolectric: enqueue downloads the request's URI
 * over HTTP on a background thread into its destination file, query reports each download's state,
 * remove cancels it and deletes its file, and ACTION_DOWNLOAD_COMPLETE is sent when one ends. Its two
 * nested shadows give the public folders as the code's target SDK has them: Request makes the folder
 * it names, whatever its name, and Environment's public directory is only a path (Robolectric's own
 * makes a folder of every path asked, the file's too).
 */
@Implements(DownloadManager.class)
public class ShadowDownloadManager {

    private static final Map<Long, Download> downloads = new TreeMap<Long, Download>();
    private static long lastId = 0;

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        Uri uri = ReflectionHelpers.getField(request, "mUri");
        Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
        Download download;
        synchronized (downloads) {
            download = new Download(++lastId, uri, new File(destination.getPath()));
            downloads.put(download.id, download);
        }
        Thread thread = new Thread(download);
        thread.setDaemon(true);
        thread.start();
        return download.id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        // The real manager's cursor also has columns such as COLUMN_REASON, COLUMN_TITLE and
        // COLUMN_MEDIA_TYPE, which getColumnIndex finds as -1 here, so a failed download carries
        // no reason.
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_URI});
        synchronized (downloads) {
            for (Download download : downloads.values()) {
                boolean idMatches = ids == null;
                for (int i = 0; ids != null && i < ids.length; i++) {
                    idMatches |= ids[i] == download.id;
                }
                if (idMatches && (statusFlags == null || (statusFlags & download.status) != 0)) {
                    cursor.addRow(new Object[]{download.id, download.status, download.bytesSoFar, download.totalSize,
                            Uri.fromFile(download.file).toString()});
                }
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int count = 0;
        for (long id : ids) {
            Download download;
            synchronized (downloads) {
                download = downloads.remove(id);
            }
            if (download != null) {
                download.cancel();
                count++;
            }
        }
        return count;
    }

    private static class Download implements Runnable {
        final long id;
        final Uri uri;
        final File file;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile long bytesSoFar = 0;
        volatile long totalSize = -1;
        volatile boolean removed = false;

        Download(long id, Uri uri, File file) {
            this.id = id;
            this.uri = uri;
            this.file = file;
        }

        public void run() {
            status = DownloadManager.STATUS_RUNNING;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // The file is there once the server has answered, as the real manager reserves its name then
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    totalSize = connection.getContentLengthLong();
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!removed && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytesSoFar += count;
                    }
                    in.close();
                    if (!removed && totalSize != -1 && bytesSoFar != totalSize) {
                        throw new IOException("Closed at " + bytesSoFar + " of " + totalSize + " bytes");
                    }
                } finally {
                    out.close();
                }
                totalSize = bytesSoFar;
                status = DownloadManager.STATUS_SUCCESSFUL;
            } catch (IOException e) {
                // Any I/O error fails the download at once, unlike the real manager, which pauses
                // with STATUS_PAUSED and retries network errors later.
                status = DownloadManager.STATUS_FAILED;
                file.delete();
            }
            if (removed) {
                file.delete();
            } else {
                Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
                RuntimeEnvironment.getApplication().sendBroadcast(intent);
            }
        }

        // A transfer that waits on the server stops at its next read; its file goes at once
        void cancel() {
            removed = true;
            file.delete();
        }
    }

    @Implements(DownloadManager.Request.class)
    public static class ShadowRequest {

        @RealObject
        private DownloadManager.Request realObject;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File base = Environment.getExternalStoragePublicDirectory(dirType);
            if (!base.isDirectory() && !base.mkdirs()) {
                throw new IllegalStateException("Unable to create directory: " + base.getAbsolutePath());
            }
            return realObject.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(base), subPath));
        }
    }

    @Implements(Environment.class)
    public static class ShadowEnvironment extends org.robolectric.shadows.ShadowEnvironment {

        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            File base = org.robolectric.shadows.ShadowEnvironment.getExternalStoragePublicDirectory(null);
            return type == null ? base : new File(base, type);
        }
    }
}
