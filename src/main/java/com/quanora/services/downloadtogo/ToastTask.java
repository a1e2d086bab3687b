/*
 * Shows a Toast through an AsyncTask: doInBackground only stores the first argument as the
 * message, and onPostExecute, which AsyncTask runs on the main thread, shows it with the chosen
 * duration.
 */
package com.quanora.services.downloadtogo;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

public class ToastTask extends AsyncTask<String, Void, Boolean> {
	
	private Context context;
	private int toastDuration;
	private String message;

	
	public ToastTask(Context context) {
		this.context = context;
		this.toastDuration = Toast.LENGTH_LONG;
		this.message = "";
	}
	
	public ToastTask(Context context, int toastDuration) {
		this.context = context;
		this.toastDuration = toastDuration;
		this.message = "";
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// execute() needs at least one argument, or params[0] throws.
		message = params[0];
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean outcome) {
		Toast.makeText(context, message, toastDuration).show();
	}

}
