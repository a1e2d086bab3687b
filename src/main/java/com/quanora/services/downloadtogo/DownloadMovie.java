/*
 * Runs the offline download of one movie into a folder named by its id under the download-to-go
 * directory. download() checks the parallel limit, fetches the cover image and waits up to three
 * seconds for it. It then asks the DorviVio service for the metadata, and after that for the
 * download URL and license data. Next it writes the metadata plus a computed ValidityDate into a
 * .dat file and starts the .zip download through DownloadFile. While the movie downloads, a .tmp
 * file holds the latest progress. Static helpers scan the stored folders to list movies, delete
 * those whose validity date has passed, and count the downloads in progress.
 */
package com.quanora.services.downloadtogo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import com.dorviVio.R;
import com.quanora.Utils.Utils;
import com.quanora.services.http.DorviVio;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadMovie {

    // region Properties
    private static final String IMAGE_URL = System.getProperty("quanora.covers.url", "http://static.covers.example/") + "movieCover/ch/images/17%1$s/%2$s%1$s.jpg";
    /**
     * canDownload refuses a new movie once this many stored zips report the downloading status.
     */
    private static final int MAXIMUM_DOWNLOAD_IN_PARALLEL = 2;

    private Context context;
    private String directory;
    private int movieId;
    private int cstId;
    private DownloadMovieEventListener downloadMovieEventListener;
    private String imageUrl;
    private String fileName;
    /**
     * Filled by the metadata response, then extended with ValidityDate and saved.
     * downloadMovieFile() therefore relies on downloadMetaData having run first.
     */
    private JSONObject jsonMovie;
    private String deviceUuid;
    private DownloadFile downloadImage;
    private DownloadFile downloadMovie;
    private String portalLanguage;
    private String urlActivity;
    private String partnerCode;
    private String movieTitle;

    //endregion

    @SuppressLint("DefaultLocale")
    public DownloadMovie(Context context, int movieId, String portalLanguage, String deviceUuid, String urlActivity, int cstId, String partnerCode) {
        this.context = context;
        this.movieId = movieId;
        this.deviceUuid = deviceUuid;
        // The language is lowercased so the suffix comparisons in downloadImage match. A null
        // language throws here.
        this.portalLanguage = portalLanguage.toLowerCase();
        this.cstId = cstId;
        // For id 42 the folder is the download-to-go directory followed by "42", and every file in
        // it is named "42.<ext>".
        this.directory = Utils.getDownloadToGoDirectory(context) + this.movieId;
        this.fileName = "" + this.movieId;
        this.partnerCode = partnerCode;
        this.urlActivity = urlActivity;
    }

    public void download() {
        if (DownloadMovie.canDownload(this.context)) {
            this.downloadImage();
            // The metadata follow once the cover is there, or after three seconds without it
            long start = System.currentTimeMillis();
            // This loop spins for up to 3000 ms waiting for the cover. The metadata request starts
            // even if the cover has not arrived.
            while(!this.downloadImage.getFile().exists() && System.currentTimeMillis() - start < 3000){
                Log.i("--->", "###IsDwonloading image:");
            }
            this.downloadMetaData();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
            dialog
                    .setTitle(this.context.getString(R.string.download_title_max_download))
                    .setPositiveButton(this.context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setMessage(this.context.getString(R.string.download_message_max_download))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setCancelable(false)
            .create();
            dialog.show();
        }
    }

    public void downloadImage() {
        // de gives "d", en gives "e", it gives "i", and any other language gives an empty suffix;
        // for id 42 that is ".../17/42.jpg".
        String suffixe = "";
        if (this.portalLanguage.equals("de")) {
            suffixe = "d";
        } else if (this.portalLanguage.equals("en")) {
            suffixe = "e";
        } else if (this.portalLanguage.equals("it")) {
            suffixe = "i";
        }
        this.imageUrl = String.format(DownloadMovie.IMAGE_URL, suffixe, this.movieId);
        downloadImage = new DownloadFile(this.context, this.imageUrl, DownloadFile.DOWNLOAD_IMAGE, this.directory, this.fileName + ".jpg", this.deviceUuid,this.urlActivity, "");
        downloadImage.download();
    }

    /**
     * Chains into downloadMovieFile on success. A JSON error reports progress -1 with
     * STATUS_ERROR. An HTTP failure is only logged, so the listener hears nothing.
     */
    public void downloadMetaData() {
        DorviVio.GetMovie(this.context, this.movieId, this.portalLanguage, this.partnerCode, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] bytes) {
                try {
                    // JSON Object
                    String json = new String(bytes);
                    final JSONObject object = new JSONObject(json);
                    jsonMovie = object.getJSONObject("Movie");
                    movieTitle = jsonMovie.getString("Title");
                    downloadMovieFile();
                } catch (JSONException e) {
                    if (downloadMovieEventListener != null) {
                        downloadMovieEventListener.downloadProgress(-1, DownloadToGoFile.STATUS_ERROR);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] bytes, Throwable error) {
                Log.e("myLog", "DownloadMovie - DownloadMetaData - Exception:" + error.getMessage());
            }
        });
    }

    /**
     * Requests the download URL, the license duration in seconds and the license URL. It then
     * stores the metadata before the movie download begins.
     */
    public void downloadMovieFile() {
        DorviVio.GetDownloadableUrl(this.context, this.movieId, this.cstId, this.portalLanguage, this.partnerCode, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    // JSON Object
                    String json = new String(bytes);
                    final JSONObject object = new JSONObject(json);
                    String urlMovie = object.getString("Url");
                    String licenseDuration = object.getString("LicenseDuration");

                    // write metadata to file
                    Date dateLicenseDuration = Utils.addSecondsToDate(Integer.parseInt(licenseDuration), new Date());
                    // This format must match the one parsed back in getDToGoMovies.
                    jsonMovie.put("ValidityDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateLicenseDuration));
                    DownloadMovie.writeFile(jsonMovie.toString(), Environment.getExternalStoragePublicDirectory(directory).toString() + "/" + fileName + ".dat");

                    // The value of LicenseUrl is passed on as the mpegDashUrl used for DRM
                    // registration.
                    String mpegDashUrl = object.getString("LicenseUrl");
                    DownloadMovie.this.downloadMovieFile(urlMovie, licenseDuration, mpegDashUrl);
                } catch (JSONException e) {
                    if (downloadMovieEventListener != null) {
                        downloadMovieEventListener.downloadProgress(-1, DownloadToGoFile.STATUS_ERROR);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                Log.e("myLog", "DownloadMovie - DownloadMovieFile - Exception: " + error);
            }
        });
    }

    private void downloadMovieFile (String urlMovie, String licenseDuration, String mpegDashUrl) {
        String pathZip = this.movieId + ".zip";
        this.downloadMovie = new DownloadFile(
                this.context,
                urlMovie,
                DownloadFile.DOWNLOAD_MOVIE,
                this.directory,
                pathZip,
                this.deviceUuid,
                this.urlActivity,
                this.movieId,
                licenseDuration,
                mpegDashUrl,
                this.cstId
        );
        DownloadFileEventListener downloadFileEventListener = new DownloadFileEventListener() {
            @Override
            public void downloadProgress(int progress, int status, long downloadReference) {
                // The .tmp file is overwritten on every event. Its presence is what
                // DownloadFile.hasTmpFile treats as a download in progress.
                String pathTmp = Environment.getExternalStoragePublicDirectory(directory).toString() + "/" + movieId + ".tmp";
                DownloadMovie.writeFile("{progress:" + progress + ",status:" + status + ", downloadReference: " + downloadReference +"}", pathTmp);
                // The marker is deleted on either completion sign, right after the final write.
                if (status == DownloadToGoFile.STATUS_DOWNLOADED || progress == 100) {
                    DownloadMovie.deleteFile(pathTmp);
                }

                if (downloadMovieEventListener != null) {
                    downloadMovieEventListener.downloadProgress(progress, status);
                }
            }
        };
        downloadMovie.setDownloadFileListener(downloadFileEventListener);
        downloadMovie.download(movieTitle, imageUrl);
    }

    public void setDownloadMovieListener(DownloadMovieEventListener downloadMovieEventListener) {
        this.downloadMovieEventListener = downloadMovieEventListener;
    }

    /**
     * Always returns true, whatever the individual cancels report.
     */
    public Boolean cancelDownload() {
        // Either download is there only once it has been started
        if (this.downloadImage != null) {
            this.downloadImage.cancelDownload();
        }
        if (this.downloadMovie != null) {
            this.downloadMovie.cancelDownload();
        }
        return true;
    }

    // region Static Method(s)

    public static Boolean writeFile(String text, String fileName) {
        // Returns true only if the rename succeeds; an IOException gives false.
        Boolean ret = true;
        try {
            // Written beside the name, then renamed over it, so a reader never finds it empty
            File file = new File(fileName + ".new");
            FileWriter writer = new FileWriter(file);
            try {
                writer.write(text);
                writer.flush();
            } finally {
                writer.close();
            }
            ret = file.renameTo(new File(fileName));
        } catch (IOException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Each subfolder name must parse as an integer movie id. For each of .jpg, .mpd, .zip and
     * .dat, only the first file listed is used, and listFiles gives no order. A movie is returned
     * only if its license is still valid and it has a video or a zip.
     */
    public static List<DownloadToGoMovie> getDToGoMovies(Context context, String deviceUuid) {
        List<DownloadToGoMovie> ret = new ArrayList<DownloadToGoMovie>();
        final File directory = Environment.getExternalStoragePublicDirectory(Utils.getDownloadToGoDirectory(context));
        File[] files = directory.listFiles();
        if (files != null && files.length > 0) {
            for (File inFile : files) {
                if (inFile.isDirectory()) {
                    Boolean licenseIsValid = true;
                    Date validityDate = new Date();
                    DownloadToGoMovie movie = new DownloadToGoMovie(context, Integer.parseInt(inFile.getName()));
                    File[] images = inFile.listFiles(new FilesFilter(".jpg"));
                    for (int i = 0, length = images.length; i < length; i++) {
                        movie.setImage(images[i].getAbsolutePath());
                        break;
                    }
                    File[] videos = inFile.listFiles(new FilesFilter(".mpd"));
                    for (int i = 0, length = videos.length; i < length; i++) {
                        movie.setVideo(videos[i].getAbsolutePath());
                        break;
                    }
                    File[] zips = inFile.listFiles(new FilesFilter(".zip"));
                    for (int i = 0, length = zips.length; i < length; i++) {
                        // Any .zip found is reported with downloaded status and progress 100.
                        movie.setZip(zips[i].getAbsolutePath(), DownloadToGoFile.STATUS_DOWNLOADED, 100);
                        break;
                    }
                    File[] metadatas = inFile.listFiles(new FilesFilter(".dat"));
                    for (int i = 0, length = metadatas.length; i < length; i++) {
                        File metadata = metadatas[i];
                        JSONObject jsonObject = new JSONObject();
                        StringBuilder text = new StringBuilder();
                        try {
                            BufferedReader br = new BufferedReader(new FileReader(metadata));
                            try {
                                String line;
                                while ((line = br.readLine()) != null) {
                                    text.append(line);
                                    text.append('\n');
                                }
                            } finally {
                                br.close();
                            }
                        } catch (IOException e) {

                        }

                        // If the read or the parse fails, the object stays empty; the ValidityDate
                        // lookup then throws and validityDate keeps its initial value.
                        try {
                            jsonObject = new JSONObject(text.toString());
                        } catch (JSONException e) {

                        }

                        try {
                            String validityDateString = jsonObject.getString("ValidityDate");
                            validityDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(validityDateString);
                        } catch (JSONException e) {

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        //VallidityDate
                        Log.i("myLog", "VallidityDate:" + validityDate + "--" + new Date() + "--" + validityDate.compareTo(new Date()));

                        // A date in the past marks the license invalid.
                        if (validityDate.compareTo(new Date()) < 0) {
                            licenseIsValid = false;
                        }

                        movie.setMetadata(metadata.getAbsolutePath(), jsonObject);

                        break;
                    }

                    // A folder with no .dat file skips the check above and stays valid.
                    if (licenseIsValid) {
                        // Folders holding only a cover or metadata are left out of the list.
                        if (movie.getVideo() != null || movie.getZip() != null) {
                            ret.add(movie);
                        }
                    } else {
                        // An expired movie's whole folder is removed, so listing movies can delete
                        // data.
                        DownloadMovie.delete(movie.getMovieId(), context);
                    }
                }
            }
        }

        // A fixed one-second busy wait before returning, so every caller, canDownload included,
        // blocks at least that long.
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 1000) ;
        return ret;
    }

    public static Boolean delete(int movieId, Context context) {
        final File directory = Environment.getExternalStoragePublicDirectory(Utils.getDownloadToGoDirectory(context) + movieId);

        return DownloadMovie.deleteRecursive(directory);
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. Only the
     * result of the last delete is returned.
     */
    public static Boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DownloadMovie.deleteRecursive(child);

        return fileOrDirectory.delete();
    }

    public static Boolean deleteFile(String path){
        File f = new File(path);
        return f.delete();
    }

    /**
     * Counts stored movies whose zip reports STATUS_DOWNLOADING and allows a new download while
     * that count is below 2. Scanning through getDToGoMovies also deletes expired movies.
     */
    public static Boolean canDownload(Context context) {
        List<DownloadToGoMovie> list = DownloadMovie.getDToGoMovies(context, "");
        int nbDownload = 0;
        for (DownloadToGoMovie movie: list) {
            if (movie.getZip() != null && movie.getZip().getStatus() == DownloadToGoFile.STATUS_DOWNLOADING) {
                nbDownload++;
            }
        }

        return (nbDownload >= MAXIMUM_DOWNLOAD_IN_PARALLEL) ? false : true;
    }

    //endregion
}
