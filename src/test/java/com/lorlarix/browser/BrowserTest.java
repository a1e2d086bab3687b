/*
 * Robolectric tests that start the browser's phone and TV activities and check what they load and
 * launch. Helpers build launch intents from key/value pairs, follow a link through the web view
 * client's shouldOverrideUrlLoading, and pop the next started intent from the application shadow.
 * The tests cover start-up extras and user agents, link routing and custom-scheme deep links, the
 * loader and pushed events, back-press layers, timer cleanup, the call permission and the rating
 * prompt. @Before resets a static first-start flag and clears the pushed events, so every test
 * begins from the same state.
 */
package com.lorlarix.browser;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.tagmanager.DataLayer;
import com.lorlarix.browser.activities.LibraryActivity;
import com.lorlarix.browser.activities.MobileActivity;
import com.lorlarix.browser.activities.TvActivity;
import com.quanora.browser.utility.CustomWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone and TV starts, web navigation, deep links without a server, the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * This is the home page a French phone start with partner HOLLY is expected to load, and also
     * the Referer expected on it and on screens opened from it.
     */
    private static final String HOME = "https://www.lorlarix.example/fr/home?version=8.3.0";

    @Before
    public void resetFirstTime() throws Exception {
        // A static field keeps its value across activity starts in one run, so reflection sets it
        // back to true before each test and between starts in the rating test.
        Field first = com.quanora.browser.activities.MainActivity.class.getDeclaredField("isFirstTime");
        first.setAccessible(true);
        first.set(null, true);
        // Events pushed by earlier tests would otherwise be read as the latest one.
        DataLayer.PUSHED.clear();
    }

    private static Intent launch(Class<? extends Activity> cls, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // Extras come as key/value pairs; a trailing key without a value is skipped by the i + 1
        // bound. The value "false" becomes a boolean extra and every other value a string, so
        // "IsProd", "false" gives getBooleanExtra a real false.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            if (extras[i + 1].equals("false")) {
                intent.putExtra(extras[i], false);
            } else {
                intent.putExtra(extras[i], extras[i + 1]);
            }
        }
        return intent;
    }

    private static <T extends Activity> T start(Class<T> cls, String... extras) {
        // setup drives the activity through create, start, resume and visible before returning it.
        return Robolectric.buildActivity(cls, launch(cls, extras)).setup().get();
    }

    private static MobileActivity phone() {
        return start(MobileActivity.class, "PartnerCode", "HOLLY", "Language", "fr");
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.myWebView));
    }

    /** What the page would do when the user follows a link. */
    private static boolean click(Activity activity, String url) {
        WebView view = activity.findViewById(R.id.myWebView);
        // A true result means the app handled the link itself instead of letting the web view load
        // it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static Intent next() {
        // Returns and removes the oldest started intent, or null once none are left. Several tests
        // call it right after a start to drain anything the start itself launched.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void phoneStartStoresTheExtrasAndLoadsHomeWithReferer() {
        MobileActivity activity = phone();
        SharedPreferences config = activity.getSharedPreferences("app_config", 0);
        assertEquals("HOLLY", config.getString("PartnerCode", null));
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(activity).getString("saved_language", null));
        ShadowWebView web = web(activity);
        assertEquals(HOME, web.getLastLoadedUrl());
        assertEquals(HOME, web.getLastAdditionalHttpHeaders().get("Referer"));
        String ua = ((WebView) activity.findViewById(R.id.myWebView)).getSettings().getUserAgentString();
        // The version from the home URL appears in the user agent under the HOLLY app name.
        assertTrue(ua, ua.contains("/LorlaRixApp/Android/8.3.0/"));
    }

    @Test
    public void phoneStartWithSignInExtrasLoadsTheSignInPageAndDevBase() {
        // The sign-in extras make the first page the Authenticate URL. The space in the auth token
        // is percent-encoded as %20, and the partner code appears twice. IsProd false switches the
        // base to the dev host and is saved.
        MobileActivity activity = start(MobileActivity.class, "PartnerCode", "SKY", "IsProd", "false", "Language", "de",
                "AuthToken", "a b", "PairingToken", "p1", "EntryPoint", "tv");
        assertFalse(activity.getSharedPreferences("app_config", 0).getBoolean("IsProd", true));
        assertEquals("https://dev.lorlarix.example/de/Account/Authenticate?partner=SKY&authToken=a%20b&pairingToken=p1&entryPoint=tv&partnerCode=SKY",
                web(activity).getLastLoadedUrl());
        String ua = ((WebView) activity.findViewById(R.id.myWebView)).getSettings().getUserAgentString();
        assertTrue(ua, ua.contains("/SkyApp/Android/"));
    }

    @Test
    public void tvStartLoadsTheTvPageAndSendsKeysAndStick() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("saved_language", "it").commit();
        // The UI mode shadow is set to television before the start, so the TV activity's setup
        // runs in TV mode.
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        TvActivity activity = start(TvActivity.class);
        ShadowWebView web = web(activity);
        assertEquals("https://tv.lorlarix.example/it/", web.getLastLoadedUrl());
        assertTrue(((WebView) activity.findViewById(R.id.myWebView)).getSettings().getUserAgentString().contains(" AndroidTv/"));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back reaches the page as key code 8, while the blue programme key is passed on with its
        // Android key code unchanged.
        assertEquals("javascript: handleKeyCode(8);", web.getLastLoadedUrl());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_BLUE));
        assertEquals("javascript: handleKeyCode(" + KeyEvent.KEYCODE_PROG_BLUE + ");", web.getLastLoadedUrl());

        // Lets some real time pass before the stick event is sent after the two key presses.
        Thread.sleep(350);
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 1f);
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        long now = SystemClock.uptimeMillis();
        // A one-pointer move with the X axis fully at 1.0, a full tilt right, is expected to reach
        // the page as key code 39.
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{props}, new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, 0, 0, 0, 0));
        assertEquals("javascript: handleKeyCode(39);", web.getLastLoadedUrl());
    }

    @Test
    public void linksOpenNewScreensOutsideAppsMailAndAuthenticateInPlace() {
        MobileActivity activity = phone();
        next();
        assertTrue(click(activity, "https://www.lorlarix.example/fr/movie/12"));
        Intent screen = next();
        assertEquals(MobileActivity.class.getName(), screen.getComponent().getClassName());
        // The new screen gets the clicked address as URL_CALLED and the opener's page as BACK_URL,
        // and it loads the address with that page as its Referer.
        assertEquals("https://www.lorlarix.example/fr/movie/12", screen.getStringExtra("URL_CALLED"));
        assertEquals(HOME, screen.getStringExtra("BACK_URL"));
        MobileActivity second = Robolectric.buildActivity(MobileActivity.class, screen).setup().get();
        assertEquals("https://www.lorlarix.example/fr/movie/12", web(second).getLastLoadedUrl());
        assertEquals(HOME, web(second).getLastAdditionalHttpHeaders().get("Referer"));

        // Store links and unknown schemes leave the app as VIEW intents, and a mailto link goes
        // through a chooser whose inner intent carries the address in EXTRA_EMAIL.
        click(activity, "https://play.google.com/store/apps/details?id=x");
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        click(activity, "partnerapp://open");
        assertEquals(Uri.parse("partnerapp://open"), next().getData());
        click(activity, "mailto:help@lorlarix.example?subject=Hi");
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@lorlarix.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        second.findViewById(R.id.myWebView);
        ((WebView) second.findViewById(R.id.myWebView)).loadUrl("https://www.lorlarix.example/fr/Account/Authenticate?x=1");
        assertFalse(click(second, "https://www.lorlarix.example/fr/home"));
        assertNull(next());

        // No app for a link, whether followed or opened in a new window: the app stays up
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(click(activity, "partnerapp://open"));
        WebView view = activity.findViewById(R.id.myWebView);
        // The hit test result makes the link look like the anchor that asked for the new window.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "partnerapp://open"));
        assertFalse(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, null));
    }

    @Test
    public void aClosedScreenLeavesNoTimerRunning() throws Exception {
        // Threads alive before the screen starts are left out, so only timers this screen created
        // are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MobileActivity> screen = Robolectric.buildActivity(MobileActivity.class,
                launch(MobileActivity.class, "PartnerCode", "HOLLY", "Language", "fr")).setup();
        WebView view = screen.get().findViewById(R.id.myWebView);
        // Two finished pages are reported before the screen goes through pause, stop and destroy.
        shadowOf(view).getWebViewClient().onPageFinished(view, HOME);
        shadowOf(view).getWebViewClient().onPageFinished(view, HOME + "&page=2");
        screen.pause().stop().destroy();
        // Polls every 20 ms for up to 2000 ms, because a cancelled timer thread can take a moment
        // to end.
        for (long end = System.currentTimeMillis() + 2000; newTimers(before) > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(0, newTimers(before));
    }

    private static int newTimers(Set<Thread> before) {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new threads whose name starts with Timer-, the default name of java.util.Timer
            // threads, are counted.
            count += thread.getName().startsWith("Timer-") && !before.contains(thread) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void telAsksForThePermissionAndDialsOnceGranted() {
        MobileActivity activity = phone();
        next();
        click(activity, "tel:0123");
        // Without the CALL_PHONE grant, the first tel link does not open the dialer and asks for
        // the permission; next() may be null here, and equals then gives false.
        assertFalse(Intent.ACTION_DIAL.equals(next().getAction()));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The same link after the grant opens the dialer with the tel URI as its data.
        click(activity, "tel:0123");
        // The dialer shows the number; the user places the call
        Intent call = next();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:0123"), call.getData());
    }

    @Test
    public void loaderShowsWhileAPageLoadsAndTheEventIsPushed() {
        MobileActivity activity = phone();
        WebView view = activity.findViewById(R.id.myWebView);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, "https://www.lorlarix.example/fr/movies", null);
        // linProgress is visible between onPageStarted and onPageFinished, and gone after it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linProgress).getVisibility());
        client.onPageFinished(view, "https://www.lorlarix.example/fr/movies");
        assertEquals(View.GONE, activity.findViewById(R.id.linProgress).getVisibility());
        Map<String, Object> event = DataLayer.PUSHED.get(DataLayer.PUSHED.size() - 1);
        assertEquals("urlLoaded", event.get("event"));
        // The screen name is the URL's path without its leading slash. A bare host gives an empty
        // name, as the last check shows.
        assertEquals("fr/movies", event.get("screenName"));
        // Finishing a page on the main host records the environment in app_config.
        assertEquals("LORLARIX", activity.getSharedPreferences("app_config", 0).getString("Environment", null));
        client.onPageFinished(view, "https://www.lorlarix.example");
        assertEquals("", DataLayer.PUSHED.get(DataLayer.PUSHED.size() - 1).get("screenName"));
    }

    @Test
    public void pullToRefreshReloadsAndIsOffWhileTheMenuIsOpen() throws Exception {
        MobileActivity activity = phone();
        View layout = activity.findViewById(R.id.activity_main_swipe_refresh_layout);
        ((CustomWebView) activity.findViewById(R.id.myWebView)).setIsMenuOpen(true);
        // The sleep, followed by draining the main looper, gives the activity time to see the open
        // menu and switch pull-to-refresh off.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(layout.isEnabled());
        // The refresh listener is private, so it is read by reflection and called directly; this
        // checks that a refresh reloads exactly once, even though the gesture itself is now
        // disabled.
        Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        assertEquals(1, web(activity).getReloadInvocations());
    }

    @Test
    public void backClosesThePageLayersThenExitsOnTheSecondPress() {
        MobileActivity activity = phone();
        CustomWebView view = activity.findViewById(R.id.myWebView);
        view.setIsResearchOpen(true);
        // Each open layer is closed by its own JavaScript call, one layer per press, in the order
        // search, menu, popup, then partner popup.
        activity.onBackPressed();
        assertEquals("javascript:InstantSearch.hide();", web(activity).getLastLoadedUrl());
        view.setIsResearchOpen(false);
        view.setIsMenuOpen(true);
        activity.onBackPressed();
        assertEquals("javascript:Menu.hideMobileMenu();", web(activity).getLastLoadedUrl());
        view.setIsMenuOpen(false);
        view.setIsPopupDisplay(true);
        activity.onBackPressed();
        assertEquals("javascript:PopUp.hidePopUp();", web(activity).getLastLoadedUrl());
        view.setIsPopupDisplay(false);
        view.setIsPopupSkyDisplay(true);
        activity.onBackPressed();
        assertEquals("javascript:InfosDropDown.closeMobilePopUp();", web(activity).getLastLoadedUrl());
        view.setIsPopupSkyDisplay(false);
        // With no layer open, the first press only shows the toast and the second press finishes
        // the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.back_again_to_exit), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinksWithoutServer() {
        MobileActivity activity = phone();
        next();
        // Changing the culture saves the language and restarts the German home page with
        // CLEAR_TASK.
        click(activity, "quanora-holly://change-culture/de");
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(activity).getString("saved_language", null));
        Intent home = next();
        assertEquals("https://www.lorlarix.example/de/home?version=8.3.0", home.getStringExtra("URL_CALLED"));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        click(activity, "quanora://link/home");
        assertTrue((next().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        click(activity, "quanora-holly://link/contact/3");
        // A trailing number becomes the review query on the contact page; without it, the plain
        // contact page is opened.
        assertEquals("https://www.lorlarix.example/de/contact?review=3", next().getStringExtra("URL_CALLED"));
        click(activity, "quanora-holly://link/contact");
        assertEquals("https://www.lorlarix.example/de/contact", next().getStringExtra("URL_CALLED"));
        click(activity, "quanora-holly://share/page");
        // The share link sends the page currently loaded in the web view as EXTRA_TEXT.
        Intent share = ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(web(activity).getLastLoadedUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
        // A link without a segment does nothing, not the share before it again
        click(activity, "quanora-holly://change-culture");
        assertNull(next());
        click(activity, "quanora-holly://library/1");
        assertEquals(LibraryActivity.class.getName(), next().getComponent().getClassName());
        click(activity, "quanora-holly://exit/now");
        // The exit link finishes the current screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratePromptOnTheThirdLaunchAfterFiveDaysThenNeverAgain() throws Exception {
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        // The launch count starts at 1, and the first launch is dated six days back.
        rater.edit().putLong("launch_count_rating", 1).putLong("date_firstlaunch", System.currentTimeMillis() - 6L * 24 * 3600 * 1000).commit();
        phone();
        // The first start of this test shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        resetFirstTime();
        phone();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activityString(R.string.tiptop), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activityString(R.string.couldBeBetter), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(activityString(R.string.decent), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        next();
        // The middle answer opens the contact deep link with review 2 and stores 2 as the result.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("quanora-holly://link/contact/2"), next().getData());
        assertEquals(2, rater.getInt("result", 0));
        rater.edit().putLong("launch_count_rating", 5).commit();
        // Once the user has answered, a start with a high launch count shows no new dialog, so the
        // latest dialog is still the old one.
        phone();
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void skyRatePromptOpensTheStoreListing() {
        // Here the count starts at 2, so the first start already prompts.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit().putLong("launch_count_rating", 2)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 6L * 24 * 3600 * 1000).commit();
        start(MobileActivity.class, "PartnerCode", "SKY", "Language", "de");
        next();
        // For this partner, the positive answer opens the app's store listing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=quanora.sky.sport"), next().getData());
    }

    private static String activityString(int id) {
        // Reads the expected button labels from the application's resources.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
