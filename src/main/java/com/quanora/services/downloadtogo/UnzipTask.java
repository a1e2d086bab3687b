/*
 * Unpacks a zip file into a folder on a background thread and then notifies a listener on the main
 * thread. doInBackground walks the entries in order, creating folders and streaming each file's
 * bytes into place.
 */
package com.quanora.services.downloadtogo;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip into the destination folder in the background. onPostExecute calls
 * onUnzipCompleted on the main thread, also when the extraction failed.
 */
public class UnzipTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Given at construction; it is told when the task ends.
	 */
	private UnzipFileEventListener unzipFileEventListener;
	private String zipPath;
	private String destinationDir;

	public UnzipTask(UnzipFileEventListener unzipFileEventListener, String zipPath, String destinationDir) {
		this.unzipFileEventListener = unzipFileEventListener;
		this.zipPath = zipPath;
		this.destinationDir = destinationDir;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// A ZipInputStream reads entries one after another, so each file is copied as soon as
			// its entry is reached.
			ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipPath));
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zipInputStream.getNextEntry()) != null) {
				// Each entry's name is resolved relative to destinationDir, so subfolders recorded
				// in the zip are recreated there.
				File file = new File(destinationDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are created because a file's folder entry may come later in
					// the zip, or may be absent.
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					int count;
					// read returns -1 at the end of the current entry, not of the whole archive;
					// the outer loop then moves to the next entry.
					while ((count = zipInputStream.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					out.close();
				}
			}
			zipInputStream.close();
			return true;
		} catch (IOException e) {
			Log.e("myLog", "UnzipTask - Exception: " + e.getMessage());
			// Any I/O failure stops the extraction after logging, and entries written so far stay
			// on disk.
			return false;
		}
	}

	@Override
	protected void onPostExecute(final Boolean outcome) {
		unzipFileEventListener.onUnzipCompleted();
	}

}
