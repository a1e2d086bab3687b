/*
 * Groups the files of one movie id: image, video, zip and metadata, each built by its setter as a
 * DownloadToGoFile. Image, video and metadata are always recorded as downloaded at 100%. setZip
 * takes the status and progress it is given and, because the file is TYPE_ZIP, starts tracking the
 * download if its .tmp status file exists. Whole-movie deletion is passed to DownloadMovie.
 */
package com.quanora.services.downloadtogo;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

public class DownloadToGoMovie {
	
	private int movieId;
	private DownloadToGoFile image;
	private DownloadToGoFile video;
	private DownloadToGoFile zip;
	private DownloadToGoMetadata metadata;
	
	private Context context;

	public int getMovieId() {
		return movieId;
	}
	public DownloadToGoFile getImage() {
		return image;
	}
	public DownloadToGoMetadata getMetadata() {
		return metadata;
	}
	
	public DownloadToGoFile getVideo() {
		return video;
	}
	public DownloadToGoFile getZip() {
		return zip;
	}
	
	public DownloadToGoMovie(Context context, int movieId) {
		this.context = context;
		this.movieId = movieId;
		image = null;
		video = null;
		zip = null;
		metadata = null;
	}
	
	public void setImage(String imagePath) {
		image = new DownloadToGoFile(context, imagePath, DownloadToGoFile.STATUS_DOWNLOADED, 100, DownloadToGoFile.TYPE_IMAGE);
	}
	
	public void setMetadata(String path, JSONObject meta) {
		metadata = new DownloadToGoMetadata(context, path, DownloadToGoFile.STATUS_DOWNLOADED, 100, DownloadToGoFile.TYPE_METADATA, meta);
	}
	
	public void setVideo(String videoPath) {
		video = new DownloadToGoFile(context, videoPath, DownloadToGoFile.STATUS_DOWNLOADED, 100, DownloadToGoFile.TYPE_VIDEO);
	}
	
	public void setZip(String videoPath, int status, int progress) {
		zip = new DownloadToGoFile(context, videoPath, status, progress, DownloadToGoFile.TYPE_ZIP);
	}
	
	public boolean delete() {
		return DownloadMovie.delete(movieId, context);
	}
	
	/**
	 * The video file takes priority: if it exists, its delete result is returned and the zip is
	 * not checked; the method returns false when neither file exists or both parts are unset.
	 */
	public boolean deleteVideo() {

		if (video != null) {
			if (video.getPath() != null && video.getPath() != "") {
				File videoFile = new File(video.getPath());
				if (videoFile.exists()) {
					return DownloadMovie.deleteFile(videoFile.getPath());
				}
			}
		}

		if (zip != null) {
			if (zip.getPath() != null && zip.getPath() != "") {
				File zipFile = new File(zip.getPath());
				if (zipFile.exists()) {
					return DownloadMovie.deleteFile(zipFile.getPath());
				}
			}
		}

		return false;
	}

}
