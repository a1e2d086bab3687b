/*
 * Wraps one Android DownloadManager request that saves either a movie archive or a cover image
 * into a public external storage folder, and hands the request to a DownloadToGoDownloadManager.
 * download() scans the target folder first: it shows a toast instead of starting when a .tmp, .zip
 * or .mpd file is already there. For movies, the progress events coming back from the manager
 * trigger a one-time offline license registration through WidevineModularDrm. When a movie
 * finishes, the .tmp marker is removed and a toast and a notification announce it. Every event is
 * then forwarded to the listener set by the caller.
 */
package com.quanora.services.downloadtogo;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dorviVio.R;
import com.quanora.Utils.Utils;

import java.io.File;

public class DownloadFile {
    /**
     * A movie request is shown in the downloads UI, gets a license and gets completion handling.
     * An image request only gets a description and a title.
     */
    public static final int DOWNLOAD_MOVIE = 1;
    public static final int DOWNLOAD_IMAGE = 2;

    // region properties

    private Context context;
    private Uri uri;
    private int downloadType;
    /**
     * Set to the public external directory plus "folder/path" in init. Its parent folder is what
     * the has*File checks scan, and removeTempFile derives the .tmp name from it.
     */
    private File file;
    private String destinationPath;
    private String destinationFolder;
    private BroadcastReceiver receiverDownloadComplete;
    private BroadcastReceiver receiverNotificationClicked;
    private DownloadFileEventListener downloadFileEventListener;
    private String deviceUuid;
    private String licenseDuration;
    private String movieTitle;
    private int movieId;
    private String mpegDashUrl;
    private int cstId;
    private Boolean licenseAcquiredUrl = false;
    /**
     * Set the first time a movie's progress passes 1, so the license is registered at most once
     * per instance.
     */
    private Boolean licenseAcquiredStorage = false;
    private DownloadToGoDownloadManager downloadToGoManager;

    // endregion

    public DownloadFile(Context context, String url, int downloadType, String destinationFolder, String destinationPath, String deviceUuid, String urlActivity, int movieId, String licenseDuration, String mpegDashUrl, int cstId) {
        // These fields feed the DRM registration and the notification id. The other constructor
        // leaves them at 0 and null.
        this.movieId = movieId;
        this.mpegDashUrl = mpegDashUrl;
        this.cstId = cstId;
        init(context, url, downloadType, destinationFolder, destinationPath, deviceUuid, urlActivity, licenseDuration);
    }

    /**
     * Used for cover images, which need no license data.
     */
    public DownloadFile(Context context, String url, int downloadType, String destinationFolder, String destinationPath, String deviceUuid, String urlActivity, String licenseDuration) {
        init(context, url, downloadType, destinationFolder, destinationPath, deviceUuid, urlActivity, licenseDuration);
    }

    // region Public Method(s)

    public File getFile() {
        return this.file;
    }

    public DownloadToGoDownloadManager getDownloadToGoManager() {
        return this.downloadToGoManager;
    }

    /**
     * movieTitle starts empty and is set again when the download starts.
     */
    private void init(Context context, String url, int downloadType, String destinationFolder, String destinationPath, String deviceUuid, String urlActivity, String licenseDuration) {
        this.context = context;
        this.licenseDuration = licenseDuration;
        this.movieTitle = "";
        this.deviceUuid = deviceUuid;
        this.downloadType = downloadType;
        this.downloadToGoManager = new DownloadToGoDownloadManager(this.context, this.downloadType, urlActivity);
        this.uri = Uri.parse(url);
        this.destinationPath = destinationPath;
        this.destinationFolder = destinationFolder;
        // For example, folder "dir/42" and path "42.zip" give "<public storage>/dir/42/42.zip".
        this.file = Environment.getExternalStoragePublicDirectory(this.destinationFolder + "/" + this.destinationPath);
        this.licenseAcquiredUrl = false;
        this.licenseAcquiredStorage = false;
    }

    /**
     * The empty title makes an image request's title just "Image ".
     */
    public void download() {
        download("", "");
    }

    public void download(String movieTitle, String movieImage) {
        // The .tmp check comes first, so a folder with a download still running reports
        // "downloading" rather than "file exists". Every check looks at any matching file in the
        // folder, not only this file's own name.
        if (this.hasTmpFile()) {
            Toast.makeText(this.context, this.context.getString(R.string.download_downloading), Toast.LENGTH_LONG).show();
        } else if (this.hasZipFile() || this.hasMpdFile()) {
            Toast.makeText(this.context, this.context.getString(R.string.download_title_file_exists), Toast.LENGTH_LONG).show();
        } else {
            this.startDownload(movieTitle, movieImage);
        }
    }

    public void setDownloadFileListener(DownloadFileEventListener downloadFileEventListener) {
        this.downloadFileEventListener = downloadFileEventListener;
    }

    /**
     * Returns the manager's result. Receivers are unregistered only when that result is true and
     * the receiver field is set.
     */
    public Boolean cancelDownload() {
        Boolean ret = this.downloadToGoManager.cancelDownload();
        if (ret) {
            if (receiverDownloadComplete != null) {
                context.unregisterReceiver(receiverDownloadComplete);
            }
            if (receiverNotificationClicked != null) {
                context.unregisterReceiver(receiverNotificationClicked);
            }
        }
        return ret;
    }

    /**
     * Tapping the notification opens the "<scheme>://library/library" deep link once
     * (FLAG_ONE_SHOT).
     */
    public void sendNotification() {
        Notification.Builder mBuilder = new Notification.Builder(this.context);
        mBuilder.setAutoCancel(true);

        //-- Intent
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getDeepLinkScheme(this.context)+"://library/library"));
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        mBuilder.setContentIntent(pendingIntent);

        //-- Build the notification
        mBuilder.setSmallIcon(R.drawable.hollystarnotif);
        mBuilder.setContentTitle(this.context.getString(R.string.download_end_without_title));
        mBuilder.setContentText(this.movieTitle);

        NotificationManager mNotifyMgr = (NotificationManager) this.context.getSystemService(this.context.NOTIFICATION_SERVICE);
        // The notification id is the movie id, so a later notification for the same movie replaces
        // the earlier one.
        mNotifyMgr.notify(this.movieId, mBuilder.build());
    }

    // endregion

    // region Private Method(s)

    private void startDownload(String movieTitle, String movieImage) {
        // Stored so that sendNotification can show the title.
        this.movieTitle = movieTitle;
        DownloadManager.Request request = new DownloadManager.Request(this.uri);
        if (this.downloadType == DOWNLOAD_MOVIE) {
            request
                    .setDescription(this.context.getString(R.string.download_downloading))
                    .setTitle(movieTitle);
            request.setVisibleInDownloadsUi(true);
            // Only movies get the completion notification from the system; image requests keep the
            // default visibility.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        } else if (this.downloadType == DOWNLOAD_IMAGE) {
            request
                    .setDescription(this.context.getString(R.string.download_downloading))
                    .setTitle("Image " + movieTitle);
        }

        File fileDir = new File(this.destinationFolder);
        if (fileDir.isDirectory()) {
            request.setDestinationInExternalPublicDir(this.destinationFolder, this.destinationPath);
        } else {
            fileDir.mkdirs();
            request.setDestinationInExternalPublicDir(this.destinationFolder, this.destinationPath);
        }

        // This wrapper runs the movie-specific steps before passing each event on to the caller's
        // listener.
        DownloadFileEventListener downloadManagerFileEventListener = new DownloadFileEventListener() {
            @Override
            public void downloadProgress(int progress, int status, long downloadReference) {
                // Waiting for progress above 1 means registration happens only once data is
                // arriving. The flag is set before the attempt, so a failed registration is only
                // logged and never retried.
                if (!licenseAcquiredStorage && downloadType == DOWNLOAD_MOVIE && progress > 1) {
                    licenseAcquiredStorage = true;

                    WidevineModularDrm drm = new WidevineModularDrm(context, licenseDuration, movieId, mpegDashUrl, cstId);
                    try {
                        drm.registerOfflineAssetKeyId(Utils.getDownloadToGoDirectory(context) + movieId);
                    } catch (Exception ex) {
                        Log.e("myLog", ex.getMessage());
                    }
                }

                // When a movie completes: the marker file is deleted, a toast is shown and a
                // notification is posted.
                if (downloadType == DOWNLOAD_MOVIE && status == DownloadToGoFile.STATUS_DOWNLOADED) {
                    removeTempFile();
                    new ToastTask(context).execute(String.format(context.getString(R.string.download_end), movieTitle));
                    sendNotification();
                }

                // Every event is forwarded, image events included, after this class's own
                // handling.
                if (downloadFileEventListener != null) {
                    downloadFileEventListener.downloadProgress(progress, status, downloadReference);
                }
            }
        };

        // The listener is set before the request is queued, so the manager has it for the first
        // event.
        this.downloadToGoManager.setDownloadFileEventListener(downloadManagerFileEventListener);
        this.downloadToGoManager.download(request);
        
        if (this.downloadType == DOWNLOAD_MOVIE) {
            Toast.makeText(this.context, String.format(this.context.getString(R.string.download_start), movieTitle), Toast.LENGTH_LONG).show();

            // The library opens once the file is there, or after three seconds if the download has
            // not begun by then
            long start = System.currentTimeMillis();
            // This loop spins on the calling thread for up to 3000 ms. The library activity opens
            // after that even if the file has still not appeared.
            while (!this.file.exists() && System.currentTimeMillis() - start < 3000) {
                Log.i("-->", "### Video");
            }

            this.downloadToGoManager.openActivity();
        }
    }

    private void removeTempFile() {
        // For example, ".../42/42.zip" becomes ".../42/42.tmp". The result of delete is ignored.
        String tmpPath = this.file.getAbsolutePath().replace(".zip", ".tmp");
        File file = new File(tmpPath);
        file.delete();
    }

    private Boolean hasZipFile() {
        // Returns false when the parent folder does not exist; otherwise returns true if
        // FilesFilter(".zip") matches any file in it.
        return (this.file.getParentFile().isDirectory() && this.file.getParentFile().listFiles(new FilesFilter(".zip")).length > 0);
    }

    private Boolean hasTmpFile() {
        return (this.file.getParentFile().isDirectory() && this.file.getParentFile().listFiles(new FilesFilter(".tmp")).length > 0);
    }

    private Boolean hasMpdFile() {
        return (this.file.getParentFile().isDirectory() && this.file.getParentFile().listFiles(new FilesFilter(".mpd")).length > 0);
    }

    // endregion
}
