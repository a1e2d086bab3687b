/*
 * Binds a list of offline movies into grid rows, each showing a cover bitmap and one inflated
 * asset row whose buttons depend on the download state. A zip still downloading shows its
 * percentage and a cancel button, while a movie with a video or a finished zip shows delete and
 * play buttons. Play on a video starts playback from the video's folder, while play on a zip first
 * unzips it, polling the folder size every 100 ms to report progress to the LibraryActivity, and
 * plays when the unzip completes. Playback passes the first .mpd manifest found and the
 * base64-decoded contents of license.txt to MainActivity. Cancel and delete both go through
 * cleanFolder, which deletes the files and removes the movie from the list the ArrayAdapter
 * superclass also holds.
 */
package com.quanora.browser.utility;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanora.Utils.StreamType;
import com.quanora.Utils.Utils;
import com.quanora.browser.R;
import com.quanora.browser.activities.LibraryActivity;
import com.quanora.player.MainActivity;
import com.quanora.services.downloadtogo.DownloadToGoFile;
import com.quanora.services.downloadtogo.DownloadToGoMovie;
import com.quanora.services.downloadtogo.FilesFilter;
import com.quanora.services.downloadtogo.UnzipFileEventListener;
import com.quanora.services.downloadtogo.UnzipTask;
import com.quanora.services.http.Stream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows one row per movie: the cover image plus one asset row. A zip that is downloading shows its
 * progress; a downloaded zip or a present video means the movie can be played or deleted.
 */
@SuppressLint("InflateParams")
public class LibraryAdapter extends ArrayAdapter<DownloadToGoMovie> {
	/**
	 * The activity is used for inflating views, building dialogs, starting playback and driving
	 * its loading overlay through displayLoading, setProgressTxtProgress and hideLoading.
	 */
	private LibraryActivity context;
	private int layoutResourceId;
	/**
	 * This is the same list object handed to the superclass, so removing an entry here changes
	 * what the adapter reports and displays after notifyDataSetChanged.
	 */
	private List<DownloadToGoMovie> downloadToGoMovies = null;
	private String language;

	public LibraryAdapter(LibraryActivity context, int layoutResourceId, List<DownloadToGoMovie> downloadToGoMovies, String language) {
		super(context, layoutResourceId, downloadToGoMovies);

		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.downloadToGoMovies = downloadToGoMovies;
		this.language = language;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row;
		LibraryHolder holder = null;

		row = convertView;

		final DownloadToGoMovie downloadToGoMovie = downloadToGoMovies.get(position);

		// Only a fresh row inflates the layout and caches its two child views in a LibraryHolder
		// tag; a recycled row reuses the cached views.
		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new LibraryHolder();
			holder.imgMovie = (ImageView) row.findViewById(R.id.imgMovie);
			holder.layoutVideos = (LinearLayout) row.findViewById(R.id.layoutVideos);

			row.setTag(holder);
		} else {
			holder = (LibraryHolder) row.getTag();
		}

		// If binding fails (for example, the movie has no image), the movie is deleted and dropped
		// from the list once the grid's layout is over, but the row is still returned.
		try {

			// Set movie image
			DownloadToGoFile image = downloadToGoMovie.getImage();
			File imgFile = new File(image.getPath());
			// When the cover file is missing the ImageView is left as it was, so a recycled row
			// keeps the bitmap it showed before.
			if (imgFile.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				holder.imgMovie.setImageBitmap(myBitmap);
			}

			// Set movie video
			holder.layoutVideos.removeAllViews();      
			Boolean downloading = false;

			DownloadToGoFile video;
			View videoAssets = context.getLayoutInflater().inflate(R.layout.row_library_asset, null);
			ImageButton btnDeleteVideo = (ImageButton) videoAssets.findViewById(R.id.imgButtonDeleteVideo);
			ImageButton btnPlayVideo = (ImageButton) videoAssets.findViewById(R.id.imgButtonPlayVideo);
			ImageButton btnCancelDownload = (ImageButton) videoAssets.findViewById(R.id.imgButtonCancelDownload);

			// A downloading zip is checked first, so it wins even if a video file is also present.
			if (downloadToGoMovie.getZip() != null && downloadToGoMovie.getZip().getStatus() == DownloadToGoFile.STATUS_DOWNLOADING) {
				downloading = true;
				final DownloadToGoFile zip = downloadToGoMovie.getZip();
				TextView txtProgress = ((TextView) videoAssets.findViewById(R.id.txtDowloadProgress));
				// The percentage is read once per bind; it only changes on screen when getView
				// runs again.
				txtProgress.setText(zip.getDownloadProgress() + "%");
				txtProgress.setTextColor(Utils.getMainColor(getContext()));
				txtProgress.setVisibility(View.VISIBLE);

				btnCancelDownload.setColorFilter(Utils.getMainColor(getContext()));
				btnCancelDownload.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Log.e("--->", "CancelDownload");

						AlertDialog.Builder dialog = new AlertDialog.Builder(context);
						dialog
						.setTitle(context.getString(R.string.download_alert_title))
						.setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								cancelDownload(downloadToGoMovie);
							}

						}).setNegativeButton(context.getString(android.R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setMessage(context.getString(R.string.download_cancel))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setCancelable(false)
						.create();

						dialog.show(); 
					}
				});
			} else if (downloadToGoMovie.getVideo() != null || (downloadToGoMovie.getZip() != null && downloadToGoMovie.getZip().getStatus() == DownloadToGoFile.STATUS_DOWNLOADED)) {
				boolean unzipped;
				if (downloadToGoMovie.getVideo() != null) {
					unzipped = true;
					video = downloadToGoMovie.getVideo();
				} else {
					unzipped = false;
					video = downloadToGoMovie.getZip();
				}

				btnDeleteVideo.setColorFilter(Utils.getMainColor(getContext()));
				btnDeleteVideo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(context);
						dialog
						.setTitle(context.getString(R.string.download_alert_title))
						.setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								deleteVideo(downloadToGoMovie);
							}

						}).setNegativeButton(context.getString(android.R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setMessage(context.getString(R.string.download_delete))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setCancelable(false)
						.create();

						dialog.show(); 
					}
				});

				btnPlayVideo.setColorFilter(Utils.getMainColor(getContext()));
				btnPlayVideo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// A zip is extracted first, and unzipFile starts playback itself once
						// extraction completes.
						if (!unzipped) {
							try {
								unzipFile(video.getPath());
							} catch (Exception e) {
								Log.e("myLog", "Unzip exception", e);
							}
						} else {
							// The video's parent folder is the one expected to hold the .mpd
							// manifest and license.txt.
							playVideo(new File(video.getPath()).getParentFile());
						}
					}
				});
			} 
			// Visibility is set in every case, including a movie with neither a downloading zip
			// nor a playable file, where delete and play are shown without click listeners.
			btnDeleteVideo.setVisibility(!downloading ? View.VISIBLE : View.GONE);
			btnPlayVideo.setVisibility(!downloading ? View.VISIBLE : View.GONE);
			btnCancelDownload.setVisibility(downloading ? View.VISIBLE : View.GONE);

			holder.layoutVideos.addView(videoAssets);

		} catch (Exception e) {
			Log.e("myLog", "LibraryAdapter - getView - Exception : " + e);
			try {
				Boolean deleted = downloadToGoMovie.delete();
				if (deleted) {
					// The removal is posted to a Handler rather than done inline so the list is
					// not changed while this getView call is still running.
					new Handler().post(new Runnable() {
						public void run() {
							downloadToGoMovies.remove(downloadToGoMovie);
							notifyDataSetChanged();
						}
					});
				}
			} catch (Exception ex) {}
		}

		return row;
	}

	/**
	 * Joins every line of the license file with no separators, then base64-decodes the result; if
	 * reading fails partway, whatever was read before the error is still decoded.
	 */
	private byte[] getOfflineAssetKeyId(String pathToLicense) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		try {
			br = new BufferedReader(new FileReader(new File(pathToLicense)));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return Base64.decode(sb.toString(), Base64.DEFAULT);
	}

	/**
	 * Overwritten on each playVideo call and passed to the player as the offline_asset_key_id
	 * extra.
	 */
	private byte[] offlineAssetKeyId;

	private void playVideo(File offlineLibraryDir) {
		offlineAssetKeyId = getOfflineAssetKeyId(offlineLibraryDir.getAbsolutePath() + "/license.txt");

		String mpdPath = "";
		// Only the first .mpd in the listing is used; File.listFiles gives no guaranteed order
		// when several match.
		if (offlineLibraryDir.listFiles(new FilesFilter(".mpd")).length > 0) {
			mpdPath = offlineLibraryDir.listFiles(new FilesFilter(".mpd"))[0].getAbsolutePath();
		}

		if (mpdPath != "") {
			// The player receives the manifest as the intent data plus partner code, language, the
			// D2GO stream type id, the key id and an empty Stream object.
			Intent intent = new Intent(context, MainActivity.class)
			.setData(Uri.parse(mpdPath))
			.putExtra("PartnerCode", Utils.getPartnerCode(context))
			.putExtra("Language", Util.getApplicationLanguage(context))
			.putExtra("StreamType", Utils.GetStreamTypeId(StreamType.D2GO))
			.putExtra("offline_asset_key_id", offlineAssetKeyId)
			.putExtra("StreamObject", new Stream())
			.setAction("com.google.android.exoplayer.demo.action.VIEW");
			context.startActivity(intent);
		} else {
			// Without a manifest nothing is launched and the user only sees a toast.
			Toast.makeText(context, context.getString(R.string.cant_launch_video), Toast.LENGTH_LONG).show();
		}
	}

	public static class LibraryHolder {
		ImageView imgMovie;
		LinearLayout layoutVideos;
	}

	/**
	 * Sums file lengths recursively, so bytes in nested folders created by extraction are counted
	 * too.
	 */
	private static long folderSize(File directory) {
		long length = 0;
		for (File file : directory.listFiles()) {
			if (file.isFile())
				length += file.length();
			else
				length += folderSize(file);
		}
		return length;
	}

	private void unzipFile(String filePath) throws IOException{
		context.displayLoading();

		// The Timer fires on its own thread; posting through a Handler made here runs the size
		// check and progress update on this thread's looper.
		final Timer timer = new Timer();
		final Handler timerHandler = new Handler();

		final File dir = new File(filePath);
		final File folder = dir.getParentFile();
		// The baseline includes the zip itself, so progress is bytes added over the starting
		// folder size: a 200 MB folder that has grown by 50 MB reports 25, and unpacked content
		// larger than the starting size reports more than 100.
		final long folderSizeAtBegining = folderSize(folder);
		final TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				timerHandler.post(new Runnable() {
					public void run() {
						long currentSize = folderSize(folder);
						long weightAdded = currentSize - folderSizeAtBegining;
						long percentageDone = (long) ((weightAdded/(float) folderSizeAtBegining) * 100f);
						context.setProgressTxtProgress((int) percentageDone);
					}
				});
			}

		};
		// The first check runs after 1 ms and then every 100 ms until onUnzipCompleted cancels the
		// timer.
		timer.schedule(timerTask, 1, 100);

		final File parentFolder = new File(filePath).getParentFile();
		UnzipFileEventListener unzipFileEventListener = new UnzipFileEventListener() 
		{
			@Override
			public void onUnzipCompleted() {
				// Cancelling the timer and clearing the Handler's queue stops progress posts that
				// are already scheduled from touching the overlay after playback starts.
				context.hideLoading();
				playVideo(parentFolder);
				timer.cancel();
				timer.purge();
				timerHandler.removeCallbacksAndMessages(null);
			}
		};
		// Files are extracted into the zip's own folder, which is where playVideo then looks for
		// the manifest and license.
		UnzipTask unzipTask = new UnzipTask(unzipFileEventListener, filePath, new File(filePath).getParent() + "/");
		unzipTask.execute();
	}

	public void cancelDownload(DownloadToGoMovie downloadToGoMovie) {
		DownloadToGoFile zip = downloadToGoMovie.getZip();

		// Files are cleaned up only when the zip reports that the download was actually cancelled.
		boolean downloadCanceled = zip.cancelDownload();
		if (downloadCanceled) {
			cleanFolder(downloadToGoMovie);
		}
	}

	public void deleteVideo(DownloadToGoMovie downloadToGoMovie) {
		cleanFolder(downloadToGoMovie);
	}

	public void cleanFolder(DownloadToGoMovie downloadToGoMovie) {
		// The movie leaves the list only if its files were deleted, but the adapter is refreshed
		// either way so the rows are rebound.
		Boolean success = downloadToGoMovie.delete();
		if (success) {
			downloadToGoMovies.remove(downloadToGoMovie);
		}
		notifyDataSetChanged();
	}
}
