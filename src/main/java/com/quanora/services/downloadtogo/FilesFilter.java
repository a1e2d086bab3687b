/*
 * Accepts files whose lowercased name ends with the extension; the extension is not lowercased, so
 * ".mp4" matches "Movie.MP4" but ".MP4" matches nothing.
 */
package com.quanora.services.downloadtogo;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileFilter;

@SuppressLint("DefaultLocale")
public class FilesFilter implements FileFilter {
	private String extension;

	public FilesFilter(String extension) {
		this.extension = extension;
	}

	public boolean accept(File pathname) {
		return pathname.getName().toLowerCase().endsWith(extension);
	}
}
