/*
 * Under Robolectric, starts the local service, sets up the device from system properties and
 * launches the chosen activity, then loops for -Dseconds seconds (default 8). Each round of about
 * 100 ms idles the main looper, prints the visible views of every followed activity, the latest
 * dialog and new toasts, and launches each activity started since. All view lines pass through
 * print, which drops lines already printed, so after the first round mostly changes appear.
 */
package com.lorlarix.browser;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorlarix.browser.activities.MobileActivity;
import com.lorlarix.browser.activities.TvActivity;
import com.quanora.stubs.ServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: does the host's part under Robolectric. It starts the service stand-in,
 * launches the phone app (or the TV app, -Dapp=tv) with the extras (-Dextras=Key=value,...) and
 * the deep link (-Duri=...) given on the command line, on Wi-Fi with -Dwifi=true and with the
 * permissions granted with -Dgrant=true, runs the main looper and prints what the user sees,
 * following each activity that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Every line printed so far; a line seen once is not printed again even if it comes back
     * later.
     */
    private final Set<String> printed = new HashSet<>();
    /**
     * How many toasts have been reported, used as the starting index into the shown toasts.
     */
    private int toasts = 0;

    @Test
    public void start() throws Exception {
        System.out.println("service stand-in: " + ServiceStub.start());
        // Any value of app other than "tv" gives the phone app.
        boolean tv = "tv".equals(System.getProperty("app", "phone"));
        if (tv) {
            // Both the resource qualifiers and the UiModeManager are switched to television.
            RuntimeEnvironment.setQualifiers("television");
            shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        // The device's id, which the app sends as its UUID
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9e1a7b3d4c60");
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (Boolean.getBoolean("grant")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        }
        if (Boolean.getBoolean("wifi")) {
            ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reports a connected Wi-Fi network.
            shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(RuntimeEnvironment.getApplication(), tv ? TvActivity.class : MobileActivity.class);
        // Split on commas, then at the first '=', so a value may hold '=' but not ','; pairs
        // without '=' are skipped; "true" or "false" become booleans, e.g.
        // "PartnerCode=HOLLY,Debug=true" gives a string and a boolean.
        for (String pair : System.getProperty("extras", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) {
                continue;
            }
            if (kv[1].equals("true") || kv[1].equals("false")) {
                intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            } else {
                intent.putExtra(kv[0], kv[1]);
            }
        }
        String uri = System.getProperty("uri", "");
        if (!uri.isEmpty()) {
            // With a uri the action becomes VIEW and the link is the data.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        List<Activity> activities = new ArrayList<>();
        launch(intent, activities);
        long end = System.currentTimeMillis() + Long.getLong("seconds", 8) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Iterates over a copy because launch adds to the list later in the round.
            for (Activity activity : new ArrayList<>(activities)) {
                show(activity);
            }
            showDialogsAndToasts();
            Intent next;
            // Drains every intent started during this round, printing each before trying to follow
            // it.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("started: " + next + (next.getExtras() != null ? " extras " + next.getExtras() : ""));
                launch(next, activities);
            }
            Thread.sleep(100);
        }
    }

    /** Follows an activity of this app; other intents (choosers, outside links) are only printed. */
    private void launch(Intent intent, List<Activity> activities) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An explicit component is used as it is; an implicit intent is resolved, and ignored when
        // nothing resolves or it resolves to another package.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
                return;
            }
            name = info.activityInfo.name;
        }
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        System.out.println("== " + name + (intent.getData() != null ? " " + intent.getData() : ""));
        activities.add(Robolectric.buildActivity(cls, intent).setup().get());
    }

    private void show(Activity activity) {
        String name = activity.getClass().getSimpleName();
        // A finishing activity prints one "finished" line and its views are no longer walked.
        if (activity.isFinishing()) {
            print(name + " finished");
            return;
        }
        showViews(name, activity.getWindow().getDecorView());
    }

    private void showViews(String name, View view) {
        // Hidden views are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Checked in this order: web view, non-empty text, content description, then children; a
        // group with a content description is printed as a button and its children are not
        // visited.
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            print(name + " web view: " + shadowOf(webView).getLastLoadedUrl() + " headers " + shadowOf(webView).getLastAdditionalHttpHeaders());
            print(name + " user agent: " + webView.getSettings().getUserAgentString());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            print(name + " text: " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            print(name + " button: " + view.getContentDescription());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showViews(name, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void showDialogsAndToasts() {
        // Only the latest dialog, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            showViews("dialog", dialog.getWindow().getDecorView());
        }
        List<android.widget.Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // For each toast shown since the last round it prints the text of the latest toast.
        for (; toasts < shown.size(); toasts++) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(String line) {
        if (printed.add(line)) {
            System.out.println(line);
        }
    }
}
