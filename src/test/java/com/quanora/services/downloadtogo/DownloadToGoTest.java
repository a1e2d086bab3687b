/*
 * Exercises the download deep link and the library screen under Robolectric, against a local
 * service whose base URL setUp keeps in base. Helpers lay out movie folders on external storage
 * the way downloads leave them, start a zip download against a loopback server that sends half its
 * body and then stalls, and open MobileActivity or LibraryActivity by intent. Tests then poll with
 * idleUntil, which advances the main looper, until files, notifications, toasts or started intents
 * show up. The stalled socket list and stalledUrl are static and shared by all tests, so the
 * server is built once, while tearDown closes its sockets and removes running DownloadManager
 * entries after each test.
 */
package com.quanora.services.downloadtogo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlarix.browser.activities.LibraryActivity;
import com.lorlarix.browser.activities.MobileActivity;
import com.quanora.Utils.StreamType;
import com.quanora.Utils.Utils;
import com.quanora.browser.R;
import com.quanora.stubs.ServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download/<movieId>/<cstId> deep link and the library screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadToGoTest {

    /**
     * Validity date far enough ahead that folders built with it are kept; the expiry test passes a
     * past date instead.
     */
    private static final String FUTURE = "2999-01-01 00:00:00";
    // Sockets of the server that sends half a movie and then nothing more
    private static final List<Socket> stalled = new ArrayList<Socket>();
    /**
     * Set once by running() under the stalled lock and never reset, so later calls and later tests
     * reuse the same server thread and port.
     */
    private static String stalledUrl;

    private Context app;
    private String base;
    /**
     * Held so a test can destroy the library screen itself after reading the screen's private
     * fields.
     */
    private ActivityController<LibraryActivity> libraryScreen;

    @Before
    public void setUp() throws Exception {
        // isFirstTime is static on MainActivity, so it is set back to true through reflection
        // before each test rather than carrying over from an earlier test in the same JVM.
        Field first = com.quanora.browser.activities.MainActivity.class.getDeclaredField("isFirstTime");
        first.setAccessible(true);
        first.set(null, true);
        base = ServiceStub.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws IOException {
        // Removes each download still in STATUS_RUNNING, reading cursor column 0 as its id, so
        // stalled downloads from one test do not remain for the next.
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor running = manager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_RUNNING));
        while (running.moveToNext()) {
            manager.remove(running.getLong(0));
        }
        running.close();
        // Closing the accepted sockets ends the half-sent responses; the list is emptied, but the
        // server and stalledUrl stay for later tests.
        synchronized (stalled) {
            for (Socket socket : stalled) {
                socket.close();
            }
            stalled.clear();
        }
    }

    /**
     * Checks the condition first, so an already true one returns at once; otherwise it idles the
     * main looper and sleeps 20 ms per round, giving both posted main-thread work and background
     * threads time to run, and fails with "timed out" after 20 seconds.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Pops one recorded started-activity intent, or null when none is left; each call consumes it,
     * so a test sees each intent once.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * With granted true, it grants write storage up front and stores skipMessage in the no_wifi
     * preferences; with false the caller deals with the permission request itself, as the first
     * test does.
     */
    private MobileActivity download(String idAndCst, boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            app.getSharedPreferences("no_wifi", 0).edit().putString("skipMessage", "checked").commit();
        }
        // The link is download/<movieId>/<cstId>, so "4711/12" gives download/4711/12 under the
        // quanora-holly scheme, with the partner and language as extras.
        Intent intent = new Intent(app, MobileActivity.class).putExtra("PartnerCode", "HOLLY").putExtra("Language", "fr")
                .setData(Uri.parse("quanora-holly://download/" + idAndCst));
        return Robolectric.buildActivity(MobileActivity.class, intent).setup().get();
    }

    private LibraryActivity library() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Kept in libraryScreen so one test can later destroy it; the looper is then advanced 1100
        // ms so work the screen posts with a delay up to that long has run before rows are read.
        libraryScreen = Robolectric.buildActivity(LibraryActivity.class, new Intent(app, LibraryActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return libraryScreen.get();
    }

    private File dir(int movieId) {
        // The movie id is appended straight to the app's download directory name, e.g. the
        // directory followed by 4711.
        return Environment.getExternalStoragePublicDirectory(Utils.getDownloadToGoDirectory(app) + movieId);
    }

    /** A movie folder as the app leaves it: cover and metadata, then the files named. */
    private File movie(int movieId, String validityDate, String... zipEntries) throws IOException {
        // Every file is named after the id: a 12x17 JPEG cover, a .dat holding Id, Title and
        // ValidityDate, and optionally the zip.
        File dir = dir(movieId);
        dir.mkdirs();
        FileOutputStream cover = new FileOutputStream(new File(dir, movieId + ".jpg"));
        Bitmap.createBitmap(12, 17, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, cover);
        cover.close();
        DownloadMovie.writeFile("{\"Id\":" + movieId + ",\"Title\":\"T\",\"ValidityDate\":\"" + validityDate + "\"}", dir + "/" + movieId + ".dat");
        // With no entries no zip is written, which is how tests build a folder whose zip is still
        // coming or was already unpacked.
        if (zipEntries.length > 0) {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, movieId + ".zip")));
            for (String entry : zipEntries) {
                zip.putNextEntry(new ZipEntry(entry));
                // Each entry holds 4096 zero bytes; the play test checks that size after
                // unpacking.
                zip.write(new byte[4096]);
            }
            zip.close();
        }
        return dir;
    }

    /** A movie whose zip is still coming, half of it there, with the .tmp that the app keeps writing. */
    private void running(int movieId) throws Exception {
        synchronized (stalled) {
            if (stalledUrl == null) {
                // Port 0 lets the system pick a free port, bound to loopback only, with a backlog
                // of 10.
                final ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Accepts connections one after another; each gets a 200 header
                            // announcing 1000 bytes but only 500 are sent and the socket stays
                            // open, so the client waits at half, which the library test reads as
                            // "50%".
                            while (true) {
                                Socket socket = server.accept();
                                synchronized (stalled) {
                                    stalled.add(socket);
                                }
                                OutputStream out = socket.getOutputStream();
                                out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes());
                                out.write(new byte[500]);
                                out.flush();
                            }
                        } catch (IOException e) {
                        }
                    }
                });
                // Daemon, so the endless accept loop does not keep the JVM alive after the tests.
                thread.setDaemon(true);
                thread.start();
                stalledUrl = "http://127.0.0.1:" + server.getLocalPort() + "/movie.zip";
            }
        }
        movie(movieId, FUTURE);
        // The app's own zip download, as it starts once the service has given the zip's URL
        Method start = DownloadMovie.class.getDeclaredMethod("downloadMovieFile", String.class, String.class, String.class);
        start.setAccessible(true);
        start.invoke(new DownloadMovie(app, movieId, "fr", "1", "quanora-holly://library/1", 12, "HOLLY"),
                stalledUrl, "172800", base + "dash/movie/" + movieId + ".mpd?streamType=dash_widevine");
        // Returns only once the movie's .tmp exists, so callers see the download as already under
        // way.
        final File tmp = new File(dir(movieId), movieId + ".tmp");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return tmp.exists();
            }
        });
    }

    /**
     * A GridView holds children only for visible rows; child i shows adapter position
     * getFirstVisiblePosition() + i, so both are walked together, and an AssertionError is thrown
     * when the movie has no visible row.
     */
    private static View row(LibraryActivity activity, int movieId) {
        GridView grid = (GridView) activity.findViewById(R.id.listLibraries);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((DownloadToGoMovie) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i)).getMovieId() == movieId) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + movieId);
    }

    /**
     * Clicks the positive button of the most recent AlertDialog, then idles so the work the click
     * posts has run before the caller checks.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadAsksStorageAndWifiThenFetchesCoverMetadataAndZipAndOpensLibrary() throws Exception {
        MobileActivity activity = download("4711/12", false);
        // Without the permission the activity asks for it with request code 112; the test grants
        // it and delivers the result by hand.
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once permission is given, the not-on-Wi-Fi dialog is expected, and confirming it lets
        // the download go on.
        assertEquals(activity.getString(R.string.not_on_wifi_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();

        final File dir = dir(4711);
        assertTrue(new File(dir, "4711.jpg").exists());
        final File tmp = new File(dir, "4711.tmp");
        // Accumulated across polls because the .tmp exists only while the zip is downloading and
        // is gone by the end, as checked below.
        final boolean[] sawTmp = {false};
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                sawTmp[0] |= tmp.exists();
                // Stops once notification 4711 has been posted and the latest toast names the
                // downloaded movie.
                return shadowOf(notifications).getNotification(4711) != null && "Les Heures Claires is downloaded".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(sawTmp[0]);
        assertFalse(tmp.exists());
        assertTrue(new File(dir, "4711.jpg").length() > 0);
        assertNotNull(new java.util.zip.ZipFile(new File(dir, "4711.zip")).getEntry("4711.mpd"));
        String dat = new String(java.nio.file.Files.readAllBytes(new File(dir, "4711.dat").toPath()));
        // The .dat is rewritten with the title from the service and a validity date.
        assertTrue(dat, dat.contains("\"Title\":\"Les Heures Claires\"") && dat.contains("\"ValidityDate\":\""));
        // The licence proxy refuses: the failure is logged, no key is kept, the download went on
        boolean refused = false;
        // Any error-level entry under the myLog tag whose message contains 403 counts as the
        // refusal.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("myLog")) {
            refused |= item.type == Log.ERROR && String.valueOf(item.msg).contains("403");
        }
        assertTrue(refused);
        assertFalse(new File(dir, "license.txt").exists());
        Notification notification = shadowOf(notifications).getNotification(4711);
        assertEquals("Download finished", shadowOf(notification).getContentTitle());
        assertEquals("Les Heures Claires", shadowOf(notification).getContentText());

        // After the download the app starts the library deep link; opening that link in
        // MobileActivity must start LibraryActivity.
        Intent library = next();
        assertEquals("quanora-holly://library/1", library.getDataString());
        Robolectric.buildActivity(MobileActivity.class, library).setup();
        assertEquals(LibraryActivity.class.getName(), next().getComponent().getClassName());
    }

    // A cover or a zip whose download never begins holds the screen for three seconds at most
    @Test
    public void aDownloadThatNeverBeginsLetsTheAppGoOn() throws Exception {
        final File cover = new File(dir(9999), "9999.jpg");
        final File zip = new File(dir(9999), "9999.zip");
        final boolean[] held = {false};
        // Without an end to the wait the test would hang: the files come after ten seconds instead
        Thread unblock = new Thread(() -> {
            try {
                Thread.sleep(10000);
                cover.getParentFile().mkdirs();
                // A single | makes both files get created; held turns true only if this thread ran
                // its full ten seconds.
                held[0] = cover.createNewFile() | zip.createNewFile();
            } catch (InterruptedException | IOException e) {
            }
        });
        unblock.setDaemon(true);
        unblock.start();
        download("9999/12", true);
        Method start = DownloadMovie.class.getDeclaredMethod("downloadMovieFile", String.class, String.class, String.class);
        start.setAccessible(true);
        start.invoke(new DownloadMovie(app, 9999, "fr", "1", "quanora-holly://library/1", 12, "HOLLY"),
                base + "download/9999.zip", "172800", base + "dash/movie/9999.mpd");
        // Interrupting and joining ends the thread early; held still false proves the download
        // call returned before ten seconds.
        unblock.interrupt();
        unblock.join();
        assertFalse(held[0]);
        // The app then went on to the library link.
        assertEquals("quanora-holly://library/1", next().getDataString());
    }

    // A download that breaks off ends its polling with the error, which stays its last status
    @Test
    public void aBrokenOffDownloadEndsWithTheError() throws Exception {
        // Closing the stalled sockets breaks the download off after its first 500 bytes.
        running(5230);
        synchronized (stalled) {
            for (Socket socket : stalled) {
                socket.close();
            }
        }
        final java.nio.file.Path tmp = new File(dir(5230), "5230.tmp").toPath();
        // Waits until the .tmp text holds status:6.
        idleUntil(() -> new String(java.nio.file.Files.readAllBytes(tmp)).contains("status:6"));
        // Read again 300 ms later to check a later poll did not write another status over it.
        Thread.sleep(300);
        assertTrue(new String(java.nio.file.Files.readAllBytes(tmp)).contains("status:6"));
    }

    // Cancel before the service has answered, then once both files have come
    @Test
    public void cancelBeforeAndAfterTheDownloadGoesThrough() throws Exception {
        DownloadMovie movie = new DownloadMovie(app, 4711, "fr", "1", "quanora-holly://library/1", 12, "HOLLY");
        // Cancelling before download() has run still returns true.
        assertTrue(movie.cancelDownload());
        movie.download();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 4711 marks the download as done; cancelling then must remove the zip.
        idleUntil(() -> shadowOf(notifications).getNotification(4711) != null);
        assertTrue(movie.cancelDownload());
        assertFalse(new File(dir(4711), "4711.zip").exists());
    }

    @Test
    public void thirdDownloadWhileTwoRunShowsTheMaxDownloadDialog() throws Exception {
        // Two stalled downloads keep running, so the third link must be refused with the dialog
        // and no folder for 6002 made.
        running(4711);
        running(5230);
        download("6002/14", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Too many downloads", shadowOf(dialog).getTitle());
        assertFalse(dir(6002).exists());
    }

    @Test
    public void movieAlreadyThereShowsFileExistsToast() throws Exception {
        // A folder with its zip already there; its length is kept to show later that nothing
        // rewrote it.
        File dir = movie(4711, FUTURE, "4711.mpd");
        final long zipLength = new File(dir, "4711.zip").length();
        download("4711/12", true);
        // Waits for at least two toasts, the latest of which must be the already-downloaded
        // message.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() >= 2;
            }
        });
        assertEquals("This movie is already downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(zipLength, new File(dir, "4711.zip").length());
    }

    @Test
    public void libraryShowsEachDownloadWithCoverAndARunningOneCancels() throws Exception {
        // One finished movie and one stalled at 500 of 1000 bytes, shown as 50%.
        movie(4711, FUTURE, "4711.mpd");
        running(5230);
        LibraryActivity activity = library();
        View finished = row(activity, 4711);
        View downloading = row(activity, 5230);
        assertNotNull(((ImageView) finished.findViewById(R.id.imgMovie)).getDrawable());
        assertNotNull(((ImageView) downloading.findViewById(R.id.imgMovie)).getDrawable());
        assertEquals(View.VISIBLE, finished.findViewById(R.id.imgButtonPlayVideo).getVisibility());
        assertEquals(View.GONE, finished.findViewById(R.id.imgButtonCancelDownload).getVisibility());
        assertEquals("50%", ((TextView) downloading.findViewById(R.id.txtDowloadProgress)).getText().toString());
        assertEquals(View.GONE, downloading.findViewById(R.id.imgButtonPlayVideo).getVisibility());

        // Cancelling the running one removes its folder and leaves no running download, while the
        // finished folder stays.
        downloading.findViewById(R.id.imgButtonCancelDownload).performClick();
        confirm();
        assertFalse(dir(5230).exists());
        DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_RUNNING);
        assertEquals(0, ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(query).getCount());
        assertTrue(dir(4711).exists());
    }

    @Test
    public void libraryDropsMoviesWhoseCoverIsGoneAndShowsTheRest() throws Exception {
        movie(4711, FUTURE, "4711.mpd");
        // Folders without a cover are deleted on open and not listed; only 4711 remains in the
        // grid.
        new File(movie(5230, FUTURE, "5230.mpd"), "5230.jpg").delete();
        new File(movie(6002, FUTURE, "6002.mpd"), "6002.jpg").delete();
        LibraryActivity activity = library();
        assertFalse(dir(5230).exists() || dir(6002).exists());
        assertEquals(1, ((GridView) activity.findViewById(R.id.listLibraries)).getCount());
        assertNotNull(row(activity, 4711));
    }

    @Test
    public void libraryDeletesAFinishedMovieAfterConfirmation() throws Exception {
        movie(4711, FUTURE, "4711.mpd");
        LibraryActivity activity = library();
        // The delete click alone keeps the folder; only the confirmation removes it.
        row(activity, 4711).findViewById(R.id.imgButtonDeleteVideo).performClick();
        assertTrue(dir(4711).exists());
        confirm();
        assertFalse(dir(4711).exists());
    }

    @Test
    public void libraryDeletesAnExpiredMovieOnOpenAndShowsTheEmptyLayout() throws Exception {
        // A validity date in the past gets the folder deleted when the screen opens, leaving the
        // empty layout.
        movie(4711, "2001-01-01 00:00:00", "4711.mpd");
        LibraryActivity activity = library();
        assertFalse(dir(4711).exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutNoMovies).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listLibraries).getVisibility());
    }

    @Test
    public void playOnAZipUnpacksWithBackBlockedThenOpensThePlayer() throws Exception {
        // A zip with manifest and segment: play shows unpacking progress, and back does not finish
        // the screen meanwhile.
        File dir = movie(4711, FUTURE, "4711.mpd", "4711.m4s");
        LibraryActivity activity = library();
        row(activity, 4711).findViewById(R.id.imgButtonPlayVideo).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linProgress).getVisibility());
        assertEquals("Unpacking the movie", ((TextView) activity.findViewById(R.id.progressTxt1)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.progressTxt2)).getText().toString().endsWith("%"));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        final Intent[] player = {null};
        // Polls until the player's intent is recorded, which happens only after unpacking.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                player[0] = next();
                return player[0] != null;
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.linProgress).getVisibility());
        assertEquals(com.quanora.player.MainActivity.class.getName(), player[0].getComponent().getClassName());
        // The player gets the unpacked manifest path as data, the segment is unpacked with its
        // 4096 bytes, and the key id is empty.
        assertEquals(new File(dir, "4711.mpd").getAbsolutePath(), player[0].getDataString());
        assertEquals(4096, new File(dir, "4711.m4s").length());
        assertEquals(Utils.GetStreamTypeId(StreamType.D2GO), player[0].getIntExtra("StreamType", -1));
        assertArrayEquals(new byte[0], player[0].getByteArrayExtra("offline_asset_key_id"));
    }

    @Test
    public void playOnAnUnpackedMovieOpensThePlayerAtOnce() throws Exception {
        // No zip but a manifest already on disk, so play opens the player at once, without
        // polling.
        File dir = movie(4711, FUTURE);
        new File(dir, "4711.mpd").createNewFile();
        LibraryActivity activity = library();
        row(activity, 4711).findViewById(R.id.imgButtonPlayVideo).performClick();
        Intent player = next();
        assertEquals(com.quanora.player.MainActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(new File(dir, "4711.mpd").getAbsolutePath(), player.getDataString());
    }

    @Test
    public void aZipWithoutManifestShowsCantLaunchVideo() throws Exception {
        // A zip without a .mpd entry ends in the cant_launch_video toast and no started activity.
        movie(4711, FUTURE, "4711.m4s");
        LibraryActivity activity = library();
        row(activity, 4711).findViewById(R.id.imgButtonPlayVideo).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(activity.getString(R.string.cant_launch_video), ShadowToast.getTextOfLatestToast());
        assertNull(next());
    }

    @Test
    public void onlineLibraryButtonGoesBackToTheWebHomePage() throws Exception {
        LibraryActivity activity = library();
        activity.findViewById(R.id.onlineLibrary).performClick();
        assertTrue(activity.isFinishing());
        // Its refresh task goes with it
        Handler handler = ReflectionHelpers.getField(activity, "libraryHandler");
        Runnable task = ReflectionHelpers.getField(activity, "libraryTask");
        libraryScreen.destroy();
        assertFalse(handler.hasCallbacks(task));
        // The button leads to MobileActivity with the link/home deep link, which in turn starts an
        // activity carrying the home page as URL_CALLED.
        Intent home = next();
        assertEquals(MobileActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("quanora-holly://link/home", home.getDataString());
        Robolectric.buildActivity(MobileActivity.class, home).setup();
        assertEquals("https://www.lorlarix.example/en/home?version=8.3.0", next().getStringExtra("URL_CALLED"));
    }
}
