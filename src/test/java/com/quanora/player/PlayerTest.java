package com.quanora.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.quanora.Utils.StreamType;
import com.quanora.Utils.Utils;
import com.quanora.player.exoplayer.CustomMediaRouteButton;
import com.quanora.player.exoplayer.MyTrack;
import com.quanora.services.http.Stream;
import com.quanora.stubs.ServiceStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The player screen opened as the browser opens it, on streams of the service stand-in: controls by
 * stream type, track popups, watch tracking, the refused licence and the cast button.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private Context app;
    private String base;

    @Before
    public void setUp() throws Exception {
        base = ServiceStub.start();
        app = RuntimeEnvironment.getApplication();
    }

    // A trailer: play and pause, -30 s and +30 s within the video, the volume bar, full screen, close
    @Test
    public void trailerPlaysWithItsControls() throws Exception {
        MainActivity a = ready(open(stream("Movie/GetUrlByToken", "b81e07aa", "dash"), StreamType.TRAILER, "HOLLY"));
        assertEquals("02:05", text(a, R.id.exo_duration));
        assertEquals(View.GONE, a.findViewById(R.id.backToLiveButton).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.backToStartButton).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.languageButton).getVisibility());

        a.findViewById(R.id.exo_pause).performClick();
        assertFalse(a.player.getPlayWhenReady());
        assertEquals(View.VISIBLE, a.findViewById(R.id.exo_play).getVisibility());
        long position = a.player.getCurrentPosition();
        a.findViewById(R.id.goToFutureButton).performClick();
        assertEquals(position + 30000, a.player.getCurrentPosition());
        a.findViewById(R.id.goToPastButton).performClick();
        a.findViewById(R.id.goToPastButton).performClick();
        assertEquals(0, a.player.getCurrentPosition());
        for (int i = 0; i < 5; i++) {
            a.findViewById(R.id.goToFutureButton).performClick();
        }
        assertEquals(125000, a.player.getCurrentPosition());
        a.findViewById(R.id.exo_play).performClick();
        assertTrue(a.player.getPlayWhenReady());

        SeekBar volume = (SeekBar) a.findViewById(R.id.volumeSeekBar);
        volume.setProgress(volume.getMax() / 3);
        assertEquals((float) (volume.getMax() / 3) / volume.getMax(), a.player.getVolume(), 1e-6);

        a.findViewById(R.id.fullScreenButton).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, a.simpleExoPlayerView.getResizeMode());
        a.findViewById(R.id.fullScreenButton).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, a.simpleExoPlayerView.getResizeMode());

        a.findViewById(R.id.closeLayout).performClick();
        assertTrue(a.isFinishing());
    }

    // A live event: no languages, top bar or seek buttons; it starts at the live edge and goes back
    // to it; it sends no watch tracking (no download object); media key 86 closes
    @Test
    public void liveEventGoesBackToLiveAndMediaKeyStopCloses() throws Exception {
        MainActivity a = ready(open(stream("Movie/GetUrlByEventToken", "e41d7c0f", "dash"), StreamType.LIVE_STREAM, "HOLLY"));
        for (int id : new int[] {R.id.languageButton, R.id.subtitlesButton, R.id.topBar, R.id.goToPastButton, R.id.goToFutureButton, R.id.backToStartButton}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.backToLiveButton).getVisibility());
        assertNull(a.findViewById(R.id.exo_ffwd));
        assertEquals(3600000, a.player.getCurrentPosition());

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND));
        assertEquals(3595000, a.player.getCurrentPosition());
        a.findViewById(R.id.backToLiveButton).performClick();
        assertEquals(3600000, a.player.getCurrentPosition());
        assertEquals(0, logged("WatchTracking1"));

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 86));
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 86));
        assertTrue(a.isFinishing());
    }

    // A start-over channel: back to start and back to live, without position and duration
    @Test
    public void startOverChannelGoesBackToStartAndToLive() throws Exception {
        MainActivity a = ready(open(stream("App/GetStreamUrlByToken", "s1c9a07e", "dash"), StreamType.LIVE_START_OVER_STREAM, "HOLLY"));
        assertEquals(View.GONE, a.findViewById(R.id.exo_position).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.exo_duration).getVisibility());
        a.findViewById(R.id.backToStartButton).performClick();
        assertEquals(0, a.player.getCurrentPosition());
        a.findViewById(R.id.backToLiveButton).performClick();
        assertEquals(3600000, a.player.getCurrentPosition());
    }

    // On a TV the controller holds only what it wires there: rewind and fast forward, no top bar,
    // volume or -30 s / +30 s; the remote's arrows reach its buttons and the popup's rows
    @Test
    @Config(qualifiers = "television")
    public void tvControllerShowsOnlyItsWiredControls() throws Exception {
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity a = ready(open(stream("Movie/GetUrlByToken", "77d0e4b9", "dash"), StreamType.VOD, "HOLLY"));
        for (int id : new int[] {R.id.topBar, R.id.volumeContainer, R.id.volumeButton, R.id.goToPastButton, R.id.goToFutureButton}) {
            assertNull(a.findViewById(id));
        }
        a.findViewById(R.id.exo_pause).performClick();
        long position = a.player.getCurrentPosition();
        a.findViewById(R.id.exo_ffwd).performClick();
        assertEquals(position + 15000, a.player.getCurrentPosition());
        a.findViewById(R.id.exo_rew).performClick();
        assertEquals(position + 10000, a.player.getCurrentPosition());

        // The remote: from the first focus, right to Audio, centre opens its popup, up to a row, centre picks it
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER}) {
            press(a, key);
        }
        assertEquals(a.getString(R.string.label_audio), text(a, R.id.subLangTitle));
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, a.trackSelector.getSelectionOverride(1, a.trackSelector.getCurrentMappedTrackInfo().getTrackGroups(1)).groupIndex);
    }

    // Audio and subtitle popups list the languages in their own language; a pick selects the track;
    // only the picked row is marked; the same button closes its popup; five taps on play list the
    // video formats
    @Test
    public void popupsListTracksAndPickOne() throws Exception {
        MainActivity a = ready(open(stream("Movie/GetUrlByToken", "77d0e4b9", "dash"), StreamType.VOD, "HOLLY"));
        View popup = a.findViewById(R.id.langSubSpinner);
        ListView list = (ListView) a.findViewById(R.id.trackList);

        a.findViewById(R.id.languageButton).performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(a.getString(R.string.label_audio), text(a, R.id.subLangTitle));
        assertEquals(Arrays.asList("Deutsch", "Français", "Italiano"), names(list));
        assertTrue(((MyTrack) list.getAdapter().getItem(0)).isEnabled());
        pick(list, 1);
        SelectionOverride override = a.trackSelector.getSelectionOverride(1, a.trackSelector.getCurrentMappedTrackInfo().getTrackGroups(1));
        assertEquals(1, override.groupIndex);
        assertFalse(((MyTrack) list.getAdapter().getItem(0)).isEnabled());
        pick(list, 2);
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 2 ? Utils.getMainColor(a) : Color.WHITE, ((TextView) list.getChildAt(i)).getCurrentTextColor());
        }
        a.findViewById(R.id.languageButton).performClick();
        assertEquals(View.GONE, popup.getVisibility());

        a.findViewById(R.id.subtitlesButton).performClick();
        assertEquals(Arrays.asList("Français"), names(list));

        for (int i = 0; i < 5; i++) {
            a.findViewById(R.id.exo_play).performClick();
        }
        assertEquals(a.getString(R.string.label_format_videos), text(a, R.id.subLangTitle));
        assertEquals(Arrays.asList("360p", "720p", "1080p"), names(list));
    }

    // Init, Start, Update and Stop reach the service; the next opening resumes where Stop left
    @Test
    public void watchTrackingReachesTheServiceAndResumes() throws Exception {
        final Stream stream = stream("Movie/GetUrlByToken", "f3a9c1d2", "dash");
        MainActivity a = ready(open(stream, StreamType.VOD, "HOLLY"));
        waitFor(() -> logged("StartWatchTracking1") == 1);
        a.goToFuture(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, logged("UpdateWatchTracking1"));
        waitFor(() -> stored() > 600000);
        a.goToFuture(600);
        long stop = a.player.getCurrentPosition();
        a.closeActivity();
        waitFor(() -> stored() == stop);
        assertTrue(ShadowLog.getLogsForTag("Error WatchTracking").isEmpty());

        MainActivity b = ready(open(stream, StreamType.VOD, "HOLLY"));
        waitFor(() -> logged("StartWatchTracking1") == 2);
        assertTrue(b.player.getCurrentPosition() >= stop && b.player.getCurrentPosition() < stop + 1000);
    }

    // A protected stream asks the licence proxy, which refuses: the error shows, and OK closes
    // without a watch tracking Stop, as no Start was sent
    @Test
    public void protectedStreamShowsTheRefusedLicence() throws Exception {
        MainActivity a = open(stream("Movie/GetUrlByToken", "0be5d8a1", "dash_widevine"), StreamType.VOD, "HOLLY");
        assertError(R.string.player_error_licence, "Response code: 403");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(1, logged("InitWatchTracking1"));
        assertEquals(0, logged("StopWatchTracking1"));
    }

    // A downloaded movie with an empty offline key set fails without asking the proxy
    @Test
    public void offlineMovieWithoutLicenceShowsTheLicenceError() throws Exception {
        File mpd = new File(app.getCacheDir(), "6002.mpd");
        try (InputStream in = new URL(base + "dash/movie/6002.mpd?streamType=dash_widevine").openStream();
             FileOutputStream out = new FileOutputStream(mpd)) {
            out.write(new Scanner(in, "UTF-8").useDelimiter("\\A").next().getBytes("UTF-8"));
        }
        Intent intent = intent(Uri.parse(mpd.getAbsolutePath()), StreamType.D2GO, "HOLLY", new Stream())
                .putExtra(Utils.INTENT_PARAM_OFFLINE_ASSET_KEY_ID, new byte[0]);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertError(R.string.player_error_licence, "No offline licence to restore");
    }

    // A stream that can't be loaded shows the error
    @Test
    public void missingStreamShowsTheError() throws Exception {
        Stream stream = new Stream();
        stream.SetUrl(base + "dash/movie/999.mpd");
        open(stream, StreamType.VOD, "HOLLY");
        assertError(R.string.player_error, "Response code: 404");
    }

    // The cast button gets the partner's receiver id and is tinted in its colour
    @Test
    public void castButtonIsSetUpForThePartner() throws Exception {
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putString(Utils.INTENT_PARAM_PARTNER_CODE, "EXL").commit();
        MainActivity a = open(stream("Movie/GetUrlByToken", "b81e07aa", "dash"), StreamType.TRAILER, "EXL");
        CustomMediaRouteButton button = (CustomMediaRouteButton) a.findViewById(R.id.media_route_button);
        assertEquals(a.getString(R.string.chromecast_exl_app_id), button.getReceiverApplicationId());
        assertEquals(new PorterDuffColorFilter(a.getColor(R.color.exlibris), PorterDuff.Mode.SRC_ATOP), ((ShapeDrawable) button.getRemoteIndicatorDrawable()).getPaint().getColorFilter());
    }

    private Stream stream(String endpoint, String token, String streamType) throws Exception {
        return new Stream(get(base + "services/api/" + endpoint + "?wsUserKey=HOLLY&deviceType=Android&uuid=1&token=" + token + "&streamType=" + streamType));
    }

    private Intent intent(Uri data, StreamType type, String partner, Stream stream) {
        return new Intent(app, MainActivity.class).setData(data)
                .putExtra("PartnerCode", partner)
                .putExtra("Language", "en")
                .putExtra("StreamType", Utils.GetStreamTypeId(type))
                .putExtra("StreamObject", stream)
                .setAction("com.google.android.exoplayer.demo.action.VIEW");
    }

    private MainActivity open(Stream stream, StreamType type, String partner) {
        return Robolectric.buildActivity(MainActivity.class, intent(Uri.parse(stream.GetUrl()), type, partner, stream)).setup().get();
    }

    private MainActivity ready(final MainActivity a) throws Exception {
        waitFor(() -> a.player.getPlaybackState() == ExoPlayer.STATE_READY);
        return a;
    }

    private void assertError(int title, String message) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    // The watch position that the service keeps for movie 4711 on this device
    private long stored() throws Exception {
        JSONObject tracking = new JSONObject().put("MovId", 4711).put("DeviceKey", Utils.getUUID(app));
        String answer = get(base + "services/api/Player/InitWatchTracking1?watchTracking=" + URLEncoder.encode(tracking.toString(), "UTF-8"));
        return new JSONObject(answer).getJSONObject("WatchTracking").getLong("CurrentPosition");
    }

    private static long logged(String part) {
        return ShadowLog.getLogsForTag("myLog").stream().filter(l -> l.msg.contains(part)).count();
    }

    // Taps a row of the popup as shown, then lets the list show the change
    private static void pick(ListView list, int row) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // A key of the remote as the window passes it on: to the activity, then, for an arrow that nothing
    // handled, to the next view that takes focus in its direction
    private static void press(MainActivity a, int key) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (!a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)) && key != KeyEvent.KEYCODE_DPAD_CENTER) {
            int direction = key == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : View.FOCUS_RIGHT;
            View next = a.getWindow().getDecorView().findFocus().focusSearch(direction);
            if (next != null) {
                next.requestFocus(direction);
            }
        }
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((MyTrack) list.getAdapter().getItem(i)).getDisplayName());
        }
        return names;
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    // Runs the main looper, 100 ms of its clock at a time, until the condition holds (10 s at most)
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        fail("Timed out");
    }
}
