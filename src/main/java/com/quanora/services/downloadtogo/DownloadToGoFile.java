/*
 * Describes one piece of a movie by its path, type, status and percent progress. Only TYPE_ZIP
 * files follow a live download: the constructor looks for a sibling .tmp status file holding the
 * DownloadManager id and attaches a DownloadToGoDownloadManager to that id. Each polled event is
 * then copied into status and downloadProgress and forwarded to the DownloadMovieEventListener.
 */
package com.quanora.services.downloadtogo;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadToGoFile {

	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_DOWNLOADED = 2;
	public static final int STATUS_ERROR = 6;

	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_METADATA = 3;
	public static final int TYPE_ZIP = 4;

	private String path;
	private int status;
	private int downloadProgress;
	private int type;
	private Context context;

	private File fileStatus;

	private DownloadToGoDownloadManager downloadToGoDownloadManager;
	private DownloadMovieEventListener downloadMovieEventListener;

	public String getPath() {
		return path;
	}

	public int getStatus() {
		return status;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public int getType() {
		return type;
	}

	public DownloadToGoFile() {

	}

	public DownloadToGoFile(Context context, String path, int status, int downloadProgress, int type) {
		this.path = path;
		this.status = status;
		this.downloadProgress = downloadProgress;
		this.type = type;
		this.context = context;

		if (this.type == TYPE_ZIP) {
			initDownloadManager();
		}

	}

	private void initDownloadManager() {

		// Example: /movies/7/film.zip gives /movies/7/film.tmp; String.replace changes every
		// ".zip" in the path, not only the suffix.
		String tmpPath = path.replace(".zip", ".tmp");

		fileStatus = new File(tmpPath);

		// When the status file is missing, the zip counts as fully downloaded, whatever status and
		// progress the constructor was given.
		if (fileStatus.exists()) {

			// Read text from file
			StringBuilder text = new StringBuilder();
			try {
				BufferedReader br = new BufferedReader(new FileReader(fileStatus));
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line);
				}
				br.close();
			} catch (IOException e) {
			}

			String data = text.toString();

			// If reading or parsing fails, the id stays -1 and polling starts with it anyway.
			long downloadReference = -1;

			try {
				// convert string into JSONObject
				JSONObject json = new JSONObject(data);
				downloadReference = json.getLong("downloadReference");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// TYPE_VIDEO is the downloadType that makes the manager send progress events.
			downloadToGoDownloadManager = new DownloadToGoDownloadManager(context, downloadReference, TYPE_VIDEO);

			// creating the event listener
			DownloadFileEventListener downloadFileEventListener = new DownloadFileEventListener() {
				@Override
				public void downloadProgress(int progress, int status, long downloadReference) {

					// These assignments run on the manager's polling thread, so status and
					// progress change off the main thread; a listener set later through
					// setDownloadMovieListener receives only the events that follow.
					DownloadToGoFile.this.status = status;
					DownloadToGoFile.this.downloadProgress = progress;

					if (downloadMovieEventListener != null) {
						downloadMovieEventListener.downloadProgress(progress, status);
					}
				}
			};

			downloadToGoDownloadManager.setDownloadFileEventListener(downloadFileEventListener);
			downloadToGoDownloadManager.downloadProgress();

		} else {
			status = STATUS_DOWNLOADED;
			downloadProgress = 100;
		}
	}

	public void setDownloadMovieListener(DownloadMovieEventListener downloadMovieEventListener) {
		this.downloadMovieEventListener = downloadMovieEventListener;
	}

	/**
	 * Only a zip whose .tmp status file existed at construction has a manager to cancel through.
	 */
	public Boolean cancelDownload() {
		return downloadToGoDownloadManager.cancelDownload();
	}

}
