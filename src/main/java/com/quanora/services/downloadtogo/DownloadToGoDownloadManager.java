/*
 * Wraps Android's DownloadManager for one download. download() enqueues a request, keeps its id in
 * downloadReference and registers two receivers: one opens urlActivity when that download's
 * notification is clicked, and the other queries the final status when the download completes. For
 * TYPE_VIDEO, download() also starts a polling thread that reports percent progress. Both paths
 * report through the DownloadFileEventListener, which must be set before download() or
 * downloadProgress() runs. unRegisteredReceivers() is the shared cleanup, reached from success,
 * cancel and notification click, and two static helpers inspect or remove running downloads.
 */
package com.quanora.services.downloadtogo;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class DownloadToGoDownloadManager {

	public static final int toastDuration = 3;

	private Context context;
	/**
	 * Compared with DownloadToGoFile.TYPE_VIDEO to decide whether progress polling runs and
	 * whether a success event is sent.
	 */
	private long downloadType;
	private DownloadManager downloadManager;
	/**
	 * Holds the id from enqueue, or the id given to the attaching constructor; every receiver,
	 * query and remove() uses it, so it must be set before any of them run.
	 */
	private Long downloadReference;
	private String urlActivity;
	private BroadcastReceiver receiverNotificationClicked;
	private BroadcastReceiver receiverDownloadComplete;

	public DownloadManager getDownloadManager() {
		return downloadManager;
	}

	private DownloadFileEventListener downloadFileEventListener;

	public DownloadToGoDownloadManager() {

	}

	/**
	 * Only a downloadType of TYPE_VIDEO gets progress events; urlActivity is
	 * the URI opened when the notification is clicked.
	 */
	public DownloadToGoDownloadManager(Context context, int downloadType, String urlActivity) {
		this.context = context;
		this.downloadType = downloadType;
		this.urlActivity = urlActivity;
		downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Attaches to a download that is already enqueued, so downloadProgress() or cancelDownload()
	 * can work on it without calling download(); this constructor registers no receivers.
	 */
	public DownloadToGoDownloadManager(Context context, long referenceId, int downloadType) {
		this(context, downloadType, "");
		downloadReference = referenceId;
	}

	public void download(DownloadManager.Request request) {
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		// enqueue returns the id that both receivers and the polling thread filter on, so it is
		// stored before any of them are created.
		downloadReference = downloadManager.enqueue(request);

		// set filter to only when download is clicked for notification
		IntentFilter filterNotificationClicked = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		receiverNotificationClicked = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String extraId = DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS;
				long[] references = intent.getLongArrayExtra(extraId);
				// One click broadcast can carry several download ids; openActivity runs once for
				// each id that matches.
				for (long reference : references) {
					if (reference == downloadReference) {
						openActivity();
					}
				}
			}
		};
		context.registerReceiver(receiverNotificationClicked, filterNotificationClicked);

		// set filter for when download finishes and report the final status
		// to the listener
		IntentFilter filterDownloadComplete = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		receiverDownloadComplete = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// Other downloads also trigger this broadcast, so only the one whose id matches is
				// handled.
				if (downloadReference == reference) {
					try {
						// check status of the download
						DownloadManager.Query query = new DownloadManager.Query();
						query.setFilterById(reference);
						// A missing row or column makes these reads throw, and the catch below
						// only logs the error, so the listener hears nothing.
						Cursor c = downloadManager.query(query);
						c.moveToFirst();
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int status = c.getInt(columnIndex);
						c.close();

						// Pending, paused and running do nothing here. Success notifies only for a
						// video, and failure always notifies.
						switch (status) {
						case DownloadManager.STATUS_SUCCESSFUL:
							// The receivers are removed before the listener is notified, so a
							// repeated completion broadcast is not handled again; for TYPE_VIDEO
							// the polling thread reports the same 100% result when it sees
							// success.
							unRegisteredReceivers();
							if (downloadType == DownloadToGoFile.TYPE_VIDEO) {
								downloadFileEventListener.downloadProgress(100, DownloadToGoFile.STATUS_DOWNLOADED,
										downloadReference);
							}
							break;
						case DownloadManager.STATUS_PENDING:
							break;
						case DownloadManager.STATUS_PAUSED:
							break;
						case DownloadManager.STATUS_RUNNING:
							break;
						case DownloadManager.STATUS_FAILED:
							// report failure to the listener
							downloadFileEventListener.downloadProgress(-1, DownloadToGoFile.STATUS_ERROR, downloadReference);
							break;
						}
					} catch (Exception ex) {
						Log.e("myLog", "DownloadToGoDownloadManager - receiverDownloadComplete Exception catched: " + ex);
					}
				}
			}
		};
		context.registerReceiver(receiverDownloadComplete, filterDownloadComplete);

		// Only TYPE_VIDEO downloads get percent updates; other types hear only the completion
		// receiver's failure event.
		if (downloadType == DownloadToGoFile.TYPE_VIDEO) {
			Log.i("--->", "####DonwloadProgress");
			downloadProgress();
		}

	}

	public Boolean cancelDownload() {
		// remove() returns how many downloads it removed; the receivers are dropped only when at
		// least one was removed, so a cancel that removes nothing leaves completion handling in
		// place.
		Boolean ret = downloadManager.remove(downloadReference) > 0 ? true : false;
		if (ret) {
			unRegisteredReceivers();
		}
		return ret;
	}

	/**
	 * Polls on a new thread until the download succeeds or fails, or any exception ends the loop.
	 * Listener callbacks run on that thread, not the main thread.
	 */
	public void downloadProgress() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				boolean downloading = true;

				while (downloading) {
					Cursor cursor = null;
					try {
						int dl_progress = 0;

						DownloadManager.Query query = new DownloadManager.Query();
						query.setFilterById(downloadReference);

						cursor = downloadManager.query(query);
						cursor.moveToFirst();
						long bytes_downloaded = cursor
								.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

						if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
							downloading = false;
							dl_progress = 100;

							// final result it reached, sending event to the
							// listener

							downloadFileEventListener.downloadProgress(dl_progress, DownloadToGoFile.STATUS_DOWNLOADED,
									downloadReference);
						} else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
							// A failed download ends the polling with the error
							downloading = false;
							downloadFileEventListener.downloadProgress(-1, DownloadToGoFile.STATUS_ERROR, downloadReference);
						} else {

							// Example: 2,500,000 of 10,000,000 bytes gives
							// 2,500,000*100/10,000,000 = 25; multiplying in long before dividing
							// keeps the result from truncating to 0. A total of 0 makes the
							// division throw ArithmeticException, which the catch turns into the
							// end of polling.
							dl_progress = (int) ((bytes_downloaded * 100l) / bytes_total);

							// downloading is still true in this branch, so the status passed here
							// is always STATUS_DOWNLOADING.
							downloadFileEventListener.downloadProgress(dl_progress,
									(downloading) ? DownloadToGoFile.STATUS_DOWNLOADING
											: DownloadToGoFile.STATUS_DOWNLOADED,
									downloadReference);
						}

						cursor.close();
					} catch (Exception e) {
						// Any exception, including a missing row or an unset listener, ends the
						// loop without a listener call.
						downloading = false;
						if (cursor != null) {
							cursor.close();
						}
						Log.e("myLog", "DownloadToGoDownloadManager - downloadProgress - Exception: " + e.getMessage());
					}
				}

			}
		}).start();

	}

	public void setDownloadFileEventListener(DownloadFileEventListener downloadFileEventListener) {
		this.downloadFileEventListener = downloadFileEventListener;
	}

	/**
	 * Both receivers are unregistered before the view intent starts, so after a click the
	 * completion receiver no longer reports; a polling thread that is already running keeps going.
	 */
	public void openActivity() {
		unRegisteredReceivers();
		Uri uri = Uri.parse(urlActivity);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.putExtra("URL_CALLED", "");
		context.startActivity(intent);
	}

	/**
	 * The null checks and resetting each field make repeated calls harmless, which matters because
	 * success, cancel and notification click can all reach this method.
	 */
	public void unRegisteredReceivers() {
		if (receiverDownloadComplete != null) {
			context.unregisterReceiver(receiverDownloadComplete);
			receiverDownloadComplete = null;
		}
		if (receiverNotificationClicked != null) {
			context.unregisterReceiver(receiverNotificationClicked);
			receiverNotificationClicked = null;
		}
	}

	public Long getDownloadReference() {
		return downloadReference;
	}
	
	/**
	 * True when the query finds at least one download in STATUS_RUNNING among all downloads the
	 * DownloadManager query returns, not only this instance's.
	 */
	public static boolean isDownloading(Context context) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
		DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cur = mgr.query(query);
		int count = cur.getCount();
		cur.close();
		if (count == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	public static void stopAllDownloads(Context context) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
		DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cur = mgr.query(query);
		try {
			// Only the first running row is used: its id is removed, and only if removal counted
			// at least one entry is the parent directory of its local file passed to
			// DownloadMovie.deleteRecursive.
			if (cur.moveToFirst()) {

				File f = new File(Uri.parse(cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
				int idDownload = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_ID));
				int count = mgr.remove(idDownload);
				
				if (count > 0) {
					DownloadMovie.deleteRecursive(f.getParentFile());
				}

			}
		} finally {
			cur.close();
		}
	}
	

}
