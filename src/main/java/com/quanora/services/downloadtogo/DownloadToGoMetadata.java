/*
 * Adds a JSON metadata object to DownloadToGoFile; the other fields, and any zip tracking, come
 * from the parent constructor.
 */
package com.quanora.services.downloadtogo;

import android.content.Context;

import org.json.JSONObject;

public class DownloadToGoMetadata extends DownloadToGoFile {
	
	private JSONObject metadata;

	public JSONObject getMetadata() {
		return metadata;
	}
	
	public DownloadToGoMetadata(Context context, String path, int status, int downloadProgress, int type, JSONObject metadata) {
		super(context, path, status, downloadProgress, type);
		this.metadata = metadata;
	}

}
