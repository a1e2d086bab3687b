/*
 * Each test opens the browser screen with a deep link and waits until it either starts the player
 * screen or shows a dialog. The wait works by idling the main looper repeatedly. Before each test,
 * the launch flag of the first activity is reset, recorded Tag Manager pushes are cleared and
 * Wi-Fi is switched on. Tests about the mobile-data question or service failures then change the
 * Wi-Fi state or the service address themselves. The tests check the player intent's extras and
 * the pushed events through shared helpers, and drive dialogs by clicking their buttons.
 */
package com.quanora.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;

import com.google.android.gms.tagmanager.DataLayer;
import com.lorlarix.browser.activities.MobileActivity;
import com.lorlarix.browser.activities.TvActivity;
import com.quanora.Utils.StreamType;
import com.quanora.Utils.Utils;
import com.quanora.services.http.Stream;
import com.quanora.stubs.ServiceStub;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Play deep links (player, player-event, launchstream, player-channel) through the service stand-in:
 * the player intent, the Tag Manager events, the Wi-Fi question and the error dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayDeepLinkTest {

    /**
     * Each test appends a route (player, player-event, launchstream or player-channel) and a token
     * or id to this prefix.
     */
    private static final String LINK = "quanora-holly://";

    /**
     * The Robolectric application, used for string resources, system services and shared
     * preferences.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        ServiceStub.start();
        app = RuntimeEnvironment.getApplication();
        // The launch extras are stored only by the first activity of the process
        Field first = com.quanora.browser.activities.MainActivity.class.getDeclaredField("isFirstTime");
        first.setAccessible(true);
        // The target is null because the field is static; setting it to true before every test
        // puts each test's first launch in the state the comment above describes, whatever earlier
        // tests left.
        first.set(null, true);
        // Cleared so that assertPushed and the emptiness check only see events from the current
        // test.
        DataLayer.PUSHED.clear();
        // On by default so that launches go straight to the player; the tests about the
        // mobile-data question turn it off themselves.
        setWifi(true);
    }

    // player/<token>: a .mp4 token plays at once from trailers_url, without the service, even off Wi-Fi
    @Test
    public void playerMp4TokenOpensTrailerAtOnce() throws Exception {
        // With Wi-Fi off, a direct start of the player shows that this route skips the question.
        setWifi(false);
        Intent player = await(launch(MobileActivity.class, LINK + "player/teaser-4711.mp4"));
        assertPlayer(player, StreamType.TRAILER);
        // The token is appended to the trailers_url resource, giving that base followed by
        // "teaser-4711.mp4".
        assertEquals(app.getString(R.string.trailers_url) + "teaser-4711.mp4", player.getDataString());
        // No event is pushed on this route.
        assertTrue(DataLayer.PUSHED.isEmpty());
        // A full address plays as it is
        player = await(launch(MobileActivity.class, LINK + "player/" + Uri.encode("https://cdn.lorlarix.example/teaser-4711.mp4")));
        assertEquals("https://cdn.lorlarix.example/teaser-4711.mp4", player.getDataString());
    }

    // player/<token>: a service token with a CstId plays as VOD, asked with DRM; on Wi-Fi it opens at once
    @Test
    public void playerTokenPlaysVod() throws Exception {
        Intent player = await(launch(MobileActivity.class, LINK + "player/f3a9c1d2"));
        Stream stream = assertPlayer(player, StreamType.VOD);
        assertEquals("Les Heures Claires", stream.GetTitle());
        // The data address is the DASH manifest for movie 4711, requested with the dash_widevine
        // stream type.
        assertTrue(player.getDataString().endsWith("/dash/movie/4711.mpd?streamType=dash_widevine"));
        assertPushed("videoStream", "Les Heures Claires");
    }

    // player/<token>: CstId 0 plays as TRAILER, which asks nothing off Wi-Fi
    @Test
    public void playerTokenWithoutCstIdPlaysTrailer() throws Exception {
        setWifi(false);
        Intent player = await(launch(MobileActivity.class, LINK + "player/b81e07aa"));
        assertPlayer(player, StreamType.TRAILER);
        assertPushed("trailerPlay", "Les Heures Claires");
    }

    @Test
    public void playerEventPlaysReplayOrLiveByIsReplay() throws Exception {
        // The two event tokens differ in their replay flag: the first gives REPLAY and a
        // replayPlay event, the second gives LIVE_STREAM and a livePlay event, each labelled
        // "event/<id>/<title>".
        assertPlayer(await(launch(MobileActivity.class, LINK + "player-event/e5a82b66")), StreamType.REPLAY);
        assertPushed("replayPlay", "event/9002/Concert du lac");
        assertPlayer(await(launch(MobileActivity.class, LINK + "player-event/e41d7c0f")), StreamType.LIVE_STREAM);
        assertPushed("livePlay", "event/9001/Finale de slalom");
    }

    @Test
    public void launchStreamTakesTheTypeFromPlayerTemplate() throws Exception {
        // The stream type here is start-over live, and the label has the form
        // "channel/<id>/<name>".
        assertPlayer(await(launch(MobileActivity.class, LINK + "launchstream/s1c9a07e")), StreamType.LIVE_START_OVER_STREAM);
        assertPushed("livePlay", "channel/12/Sport Direct");
    }

    @Test
    public void playerChannelPlaysLive() throws Exception {
        assertPlayer(await(launch(MobileActivity.class, LINK + "player-channel/7")), StreamType.LIVE_STREAM);
        assertPushed("livePlay", "channel/7/Cinema Un");
    }

    @Test
    public void offWifiYesOpensThePlayer() throws Exception {
        setWifi(false);
        Activity activity = launch(MobileActivity.class, LINK + "player-channel/7");
        // A null result means a dialog appeared before any player intent; its title must be the
        // warning string.
        assertNull(await(activity));
        assertEquals(app.getString(R.string.warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Because await returned null, no player intent was taken from the queue, so the next
        // started activity after the click is the one the click caused.
        click(DialogInterface.BUTTON_POSITIVE);
        assertPlayer(shadowOf(activity).getNextStartedActivity(), StreamType.LIVE_STREAM);
    }

    @Test
    public void offWifiNoKeepsThePlayerClosed() throws Exception {
        setWifi(false);
        Activity activity = launch(MobileActivity.class, LINK + "player/f3a9c1d2");
        assertNull(await(activity));
        click(DialogInterface.BUTTON_NEGATIVE);
        // Choosing No starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dontAskAgainIsStoredThenThePlayerOpensAtOnce() throws Exception {
        setWifi(false);
        Activity activity = launch(MobileActivity.class, LINK + "player/f3a9c1d2");
        assertNull(await(activity));
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.skip)).setChecked(true);
        click(DialogInterface.BUTTON_POSITIVE);
        assertPlayer(shadowOf(activity).getNextStartedActivity(), StreamType.VOD);
        // The choice is stored as "checked" under skipMessage in the "no_wifi" preferences.
        assertEquals("checked", app.getSharedPreferences("no_wifi", 0).getString("skipMessage", null));
        // Wi-Fi is still off, yet this launch returns the player intent at once, with no dialog.
        assertPlayer(await(launch(MobileActivity.class, LINK + "player/f3a9c1d2")), StreamType.VOD);
    }

    // The TV app (a TV device: the service is told AndroidTv) opens the player without asking
    @Test
    public void tvAppOpensThePlayerWithoutAsking() throws Exception {
        setWifi(false);
        // Switching the UI mode to television is what makes this launch count as a TV device.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Stream stream = assertPlayer(await(launch(TvActivity.class, LINK + "player/f3a9c1d2")), StreamType.VOD);
        // The download object's JSON must carry IdDevice 29 for this TV launch.
        assertTrue(stream.GetDownloadObject().contains("\"IdDevice\":29"));
    }

    @Test
    public void unknownTokenShowsTheServiceCode() throws Exception {
        assertNull(await(launch(MobileActivity.class, LINK + "player/0000dead")));
        // The title is error_webservice formatted with the code the service returned.
        assertEquals(app.getString(R.string.error_webservice, "UNKNOWN_TOKEN"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void noServerShowsNetworkError() throws Exception {
        String service = System.getProperty("quanora.service.url");
        // Port 0 asks for a free loopback port; closing the socket straight away leaves nothing
        // listening there, so requests to it fail to connect.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.close();
        try {
            System.setProperty("quanora.service.url", "http://127.0.0.1:" + socket.getLocalPort() + "/services/api/");
            assertNull(await(launch(MobileActivity.class, LINK + "player-event/e5a82b66")));
        } finally {
            // Restored in finally so that later tests reach the service again even if the
            // assertion fails.
            System.setProperty("quanora.service.url", service);
        }
        assertEquals(app.getString(R.string.error_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void unreadableAnswerShowsNetworkError() throws Exception {
        String service = System.getProperty("quanora.service.url");
        try {
            // A base whose answers are DASH manifests, not Streams
            System.setProperty("quanora.service.url", service.replace("services/api/", "dash/channel/7.mpd?ws="));
            assertNull(await(launch(MobileActivity.class, LINK + "launchstream/s1c9a07e")));
        } finally {
            System.setProperty("quanora.service.url", service);
        }
        assertEquals(app.getString(R.string.error_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * Only the TYPE_WIFI entry is replaced; the arguments are the detailed state, type, subtype 0,
     * available and connected (which follows the on flag).
     */
    private void setWifi(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    // Starts the app as the partner's launcher does, with a deep link
    private Activity launch(Class<? extends Activity> screen, String link) {
        // An explicit VIEW intent carries the link; assertPlayer expects the PartnerCode and
        // Language extras to be passed on to the player.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link), app, screen)
                .putExtra("PartnerCode", "HOLLY")
                .putExtra("Language", "fr");
        // setup() takes the activity through create, start and resume, so the deep link is handled
        // before this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // Idles the main looper until the player is started (its intent) or a dialog shows (null)
    private Intent await(Activity activity) throws InterruptedException {
        // The loop polls in real time for up to 15 s, sleeping 20 ms per pass, because the service
        // answers arrive outside the main looper.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Runs the tasks already queued on the main looper, such as callbacks posted once a
            // service answer has come back.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent from the queue, so intents started for
            // other screens are passed over and lost.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(com.quanora.player.MainActivity.class.getName())) {
                return next;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog that exists but is no longer showing does not end the wait.
            if (dialog != null && dialog.isShowing()) {
                return null;
            }
        }
        fail("neither the player nor a dialog");
        // Never reached, because fail throws; the return is only there because the method must
        // return a value.
        return null;
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling lets the work posted by the button's handler run before the caller makes its
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Stream assertPlayer(Intent player, StreamType type) {
        assertNotNull(player);
        assertEquals(com.quanora.player.MainActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("HOLLY", player.getStringExtra("PartnerCode"));
        assertEquals("fr", player.getStringExtra("Language"));
        // The extra holds the int id of the expected type; -1 is returned when the extra is
        // missing.
        assertEquals(Utils.GetStreamTypeId(type), player.getIntExtra("StreamType", -1));
        Stream stream = (Stream) player.getSerializableExtra("StreamObject");
        // The intent's data must be the same address as the one held in the serialized Stream.
        assertEquals(stream.GetUrl(), player.getDataString());
        return stream;
    }

    private void assertPushed(String event, String videoName) {
        // contains relies on map equality, so a pushed map passes only if it holds exactly these
        // two keys with these values; on failure, the message lists every push.
        assertTrue(DataLayer.PUSHED.toString(), DataLayer.PUSHED.contains(DataLayer.mapOf("event", event, "videoName", videoName)));
    }
}
