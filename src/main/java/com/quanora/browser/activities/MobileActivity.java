/*
 * Shows one page per screen in a WebView and opens each followed link as a new instance of itself,
 * passing the target in the "URL_CALLED" extra and the referring page in "BACK_URL". onCreate
 * loads that target with a Referer header, and the WebViewClient built in initWebView sends each
 * clicked link to an external app, deep-link handling, a mail chooser, the dialer or a new screen.
 * Deep links handled by initDeepLink can open the library, share the current URL or start a movie
 * download. A download goes through a storage-permission request (code 112) and then a no-Wi-Fi
 * confirmation whose "don't ask again" choice is kept in SharedPreferences. A Timer checks the
 * WebView's menu and popup state every 500 ms to switch pull-to-refresh on or off, and it is
 * cancelled in onDestroy.
 */
package com.quanora.browser.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quanora.Utils.Environment;
import com.quanora.Utils.Utils;
import com.quanora.browser.R;
import com.quanora.browser.interfaces.OnNoDeepLinkListener;
import com.quanora.browser.utility.AppRater;
import com.quanora.browser.utility.CustomProgressBar;
import com.quanora.browser.utility.CustomSwipeToRefreshLayout;
import com.quanora.browser.utility.CustomWebViewClient;
import com.quanora.browser.utility.Util;
import com.quanora.services.downloadtogo.DownloadMovie;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MobileActivity extends MainActivity {

    /**
     * Movie id parsed from the deep-link token when the download deep link is handled.
     */
    private int downloadMovieId;
    /**
     * Pending download built in initDeepLink and kept so that the callback for permission request
     * 112 can start it after storage access is granted.
     */
    private DownloadMovie downloadMovie;
    private Timer refreshTimer;
    private TimerTask refreshTimerTask;
    /**
     * Created with the activity, so its posts run on the UI thread; the Timer thread uses it to
     * reach the views.
     */
    private Handler mTimerHandler = new Handler();
    private CustomSwipeToRefreshLayout refreshLayout;
    /**
     * Set by the first back press at task root and cleared 2 s later; a second press inside that
     * window leaves the app.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Last tel: link seen by the WebView client, kept for the callback of permission request 113.
     */
    private String phoneUrl;


    @Override
    @SuppressLint("JavascriptInterface")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initRefreshView();

        // Loads a page only while the WebView has no URL yet.
        if(webView.getUrl() == null) {

            // With no URL_CALLED extra the screen is a launch entry: the rater runs and
            // urlFormated is left as it is before loading.
            if(!getIntent().hasExtra("URL_CALLED")){
                loadHomePage();
            } else {
                // An empty URL_CALLED leaves nothing to show, so the screen closes at once and
                // nothing is loaded.
                if(getIntent().getStringExtra("URL_CALLED").equals("")){
                    finish();
                    return;
                } else {
                    urlFormated = getIntent().getStringExtra("URL_CALLED");
                }
            }
            formatAndLoadWebview();
        }
    }


    /**
     * Load Home Page
     */
    public void loadHomePage() {
        // Once per start of the app, not per page screen
        AppRater.app_launched(this, partnerCode);
    }

    /**
     * Show Progress bar wheel for a moment
     * @param miliSeconds to display
     */
    public void showLoader(final int miliSeconds) {
        // The wait runs on a background thread so the UI thread is not blocked, and hideLoader is
        // posted back because views may only be changed on the UI thread; showLoader(3000) hides
        // the wheel about 3 s later, or sooner if the thread is interrupted.
        showLoader();
        Thread timerThread = new Thread() {

            @Override
            public void run() {
                try {
                    Thread.sleep(miliSeconds);
                } catch (InterruptedException e) {

                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        hideLoader();
                    }
                });
            }
        };
        timerThread.start();
    }

    /**
     * Show Progress bar wheel
     */
    public void showLoader() {
        CustomProgressBar progressBar = (CustomProgressBar) findViewById(R.id.progressBar);
        LinearLayout linProgress = (LinearLayout) findViewById(R.id.linProgress);
        progressBar.setVisibility(View.VISIBLE);
        linProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Hide Progress bar wheel
     */
    public void hideLoader() {
        CustomProgressBar progressBar = (CustomProgressBar) findViewById(R.id.progressBar);
        LinearLayout linProgress = (LinearLayout) findViewById(R.id.linProgress);
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        if (linProgress.getVisibility() == View.VISIBLE) {
            linProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initDeepLink(OnNoDeepLinkListener listener) {
        super.initDeepLink(listener);

        // tokenType, token and params are read only after the superclass call above; a null
        // tokenType does nothing, not even call the listener.
        if (tokenType != null) {
            switch (tokenType) {
                case "library":
                    openLibrary();
                    break;
                case "download":
                    // Get ctsId
                    int cstId = Integer.parseInt(params.get(1));
                    downloadMovieId = Integer.parseInt(token);

                    Util.pushVideoEvent(this, "videoDownload", downloadMovieId+"");
                    // Create download Movie object and download
                    downloadMovie = new DownloadMovie(getContext(), downloadMovieId,
                            Util.getApplicationLanguage(this), Utils.getUUID(this),
                            deepLinkScheme + "://library/1", cstId, partnerCode);
                    // Before Android M the permission is granted at install, so the download
                    // starts at once; from M on, a missing permission triggers request 112 and the
                    // download resumes in onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
                        } else {
                            download();
                        }
                    } else {
                        download();
                    }
                    break;
                case "share":
                    share();
                    break;
                default:
                    // Unknown token types go to the listener; the WebView client passes null, so
                    // for links it clicks they do nothing.
                    if (listener != null) {
                        listener.onNoDeepLink();
                    }
                    break;

            }
        }
    }

    /**
     * Overridable hook that supplies the context given to DownloadMovie.
     */
    protected Context getContext() {
        return this;
    }

    public void openLibrary() {
        Intent libraryIntent = getLibraryActivityIntent();
        startActivity(libraryIntent);
    }

    /**
     * Overridable so a subclass can open its own library screen.
     */
    protected Intent getLibraryActivityIntent() {
        return new Intent(getApplicationContext(), LibraryActivity.class);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The codes match the requests made in this class: 113 for CALL_PHONE from a tel: link and
        // 112 for storage from the download deep link.
        switch (requestCode) {
            case 113:
                // The phone link that asked for the permission opens once it is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(phoneUrl)));
                }
                break;
            case 112:
                // A grant starts the pending download only if a DownloadMovie was built before the
                // request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(downloadMovie != null) {
                        download();
                    }
                }
            default:
                super.onRequestPermissionsResult(requestCode,permissions, grantResults);
                break;
        }
    }
    private void download() {
        // No player intent is passed, so only the download branch of the Wi-Fi check applies.
        askIfContinueOutOfWifi(null, downloadMovie);
    }

    private void share(){
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // Shares the URL of the page now shown as plain text under the localized subject.
        String shareBody = webView.getUrl();
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_title)));
    }



    @Override
    protected void formatAndLoadWebview() {
        // Referer defaults to the home page
        String backUrl = getHomeUrl(null);
        // The Referer is replaced only when BACK_URL is present and non-empty; otherwise it is
        // getHomeUrl(null), which in this class is "" and is supplied by subclasses.
        if(getIntent().hasExtra("BACK_URL") && getIntent().getStringExtra("BACK_URL")!=null && !getIntent().getStringExtra("BACK_URL").equals("")) {
            backUrl = getIntent().getStringExtra("BACK_URL");
        }
        Map<String,String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", backUrl);
        webView.loadUrl(urlFormated, extraHeaders);
    }

    /**
     * Base version logs an error and returns ""; subclasses provide the real home URL for an
     * environment.
     */
    protected String getHomeUrl(Environment env) {
        Log.e("myLog", "getHomeUrl should be defined in Child class");
        return "";
    }

    /**
     * Base version logs an error and returns ""; goContact builds on the value a subclass returns.
     */
    protected String getContactUrl() {
        Log.e("myLog", "getContactUrl should be defined in Child class");
        return "";
    }

    protected void initRefreshView() {
        // Init refresh view
        refreshLayout = (CustomSwipeToRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        refreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("myLog", "RELOAD : " + webView.getOriginalUrl() + " " + webView.getUrl());
                // Reload current URL
                webView.reload();
                // The spinner is cleared right after reload is called, so it does not wait for the
                // page to finish.
                refreshLayout.setRefreshing(false);
            }
        });

        // Disable pull to refresh while the menu or the popup is open
        refreshTimer = new Timer();
        // Runs on the Timer's own thread 1 ms after scheduling and then every 500 ms; the work is
        // posted to mTimerHandler because the WebView and the layout must be used on the UI
        // thread.
        refreshTimerTask = new TimerTask() {
            @Override
            public void run() {
                mTimerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After each tick the layout is disabled if the menu or the sky popup is
                        // open and enabled if neither is: with the menu closed and the popup open,
                        // the first block may re-enable it but the second disables it again, and
                        // an open menu blocks the second block from enabling it.
                        if (webView.getIsMenuOpen() && refreshLayout.isEnabled()) {
                            refreshLayout.setEnabled(false);
                        } else if (!webView.getIsMenuOpen() && !refreshLayout.isEnabled()
                                ) {
                            refreshLayout.setEnabled(true);
                        }
                        if (webView.getIsPopupSkyDisplay() && refreshLayout.isEnabled()) {
                            refreshLayout.setEnabled(false);
                        } else if (!webView.getIsPopupSkyDisplay() && !webView.getIsMenuOpen() && !refreshLayout.isEnabled()) {
                            refreshLayout.setEnabled(true);
                        }
                    }
                });
            }
        };
        refreshTimer.schedule(refreshTimerTask, 1, 500);
    }

    @Override
    protected void initWebView() {
        Log.i("myLog", "com.quanora.browser.activities.MobileActivity - initWebView");
        super.initWebView();

        // Create webView client
        webView.setWebViewClient(new CustomWebViewClient(this) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // check if the url is already opened, if yes don't load it and let the webview load actual loaded url
                boolean shouldOverride = true;
                Log.i("myLog", "com.quanora.browser.activities.MobileActivity - shouldOverrideUrlLoading from : " + view.getUrl() + " to : " + url);
                // A link to the page already shown stops loading and returns true, so no new
                // screen is opened.
                if(view.getUrl()!=null && view.getUrl().equals(url)) {
                    view.stopLoading();
                // check if link is directed to play store or other apps
                } else if(url.contains("guuru.com") || url.contains("play.google.com") || url.contains("itunes.apple.com") || url.startsWith("partnerapp://")){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("myLog", "Could not load url" + url);
                    }
                // On the authenticate page let the webview load the url itself
                } else if (view.getUrl() != null && view.getUrl().contains("Authenticate?")) {
                    shouldOverride = false;
                } else if (url.startsWith(deepLinkScheme) || url.startsWith(Utils.getOldDeepLinkScheme())) {
                    // The link becomes the intent data, so initDeepLink parses it as if the app
                    // had been opened with it; the null listener makes unknown tokens a no-op.
                    getIntent().setData(Uri.parse(url));
                    initDeepLink(null);
                } else if (url.startsWith("mailto")) {
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // MailTo.parse splits the link into the recipient, subject and body used to
                    // fill the send intent.
                    MailTo mt = MailTo.parse(url);
                    // Build intent and start activity
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
                } else if (url.startsWith("tel")){
                    // The dialer shows the number, and the user places the call
                    phoneUrl = url;
                    if (ActivityCompat.checkSelfPermission(MobileActivity.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MobileActivity.this, new String[]{android.Manifest.permission.CALL_PHONE}, 113);
                    }
                    // Checked again after a request because requestPermissions does not wait for
                    // an answer; if the permission was missing, this check fails and the dialer is
                    // opened from the callback for request 113 instead.
                    if (ActivityCompat.checkSelfPermission(MobileActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                    }
                } else {
                    try {
                        Log.i("myLog", "View getProgress:" + view.getProgress());
                        // Any other link opens a new screen of this activity; if starting it
                        // fails, the failure is logged and shouldOverride stays true, so nothing
                        // loads.
                        shouldOverride = openNextUrlInNewIntent(url, view);
                    } catch (ActivityNotFoundException e) {
                        Log.e("myLog", "Could not load url" + url);
                    }
                }
                return shouldOverride;
            }


            @Override
            public void onPageFinished(WebView wv, String url) {
                // The HTML check is started on this activity's WebView before the client's own
                // page-finished handling.
                webView.startCheckHtml();
                super.onPageFinished(wv, url);
                String cookies = CookieManager.getInstance().getCookie(url);
                // Logs only whether cookies exist for the URL, not their values.
                Log.d("myLog", "Cookies ("+url+"):" + (cookies != null ? "set" : "none"));
            }
        });

    }

    protected boolean openNextUrlInNewIntent(String url, WebView view) {
        // Get an Intent to self
        Intent intent = getNewIntent();
        intent.putExtra("URL_CALLED", url);
        if(view.getUrl()!=null) {
            // The current page becomes BACK_URL, which the new screen's formatAndLoadWebview sends
            // as Referer; with no current URL the home URL is used.
            intent.putExtra("BACK_URL", view.getUrl());
        } else {
            intent.putExtra("BACK_URL", getHomeUrl(null));
        }
        startActivity(intent);
        overridePendingTransition(R.anim.webview_disappear_left, R.anim.webview_disappear_right);
        // Always returns true, so the current WebView never navigates to the link itself.
        return true;
    }


    /**
     * Ask if user want to play a video from mpd link or download a movie without wifi
     *
     * @param mpdIntent     Intent of the Player activity to launch Or
     * @param downloadMovie object to download
     */
    @Override
    protected void askIfContinueOutOfWifi(final Intent mpdIntent, final DownloadMovie downloadMovie) {
        // Callers pass either a player intent or a download; if both are given, the player intent
        // wins in both the dialog path and the direct path.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        LayoutInflater adbInflater = LayoutInflater.from(this);
        View checkboxLayout = adbInflater.inflate(R.layout.checkbox, null);

        final SharedPreferences settingsNoWifi = getSharedPreferences("no_wifi", MODE_PRIVATE);
        // Stored as the string "checked" or "NOT checked" in the "no_wifi" preferences; a missing
        // value counts as not checked.
        final String skipMessage = settingsNoWifi.getString("skipMessage", "NOT checked");
        final CheckBox dontShowAgain = (CheckBox) checkboxLayout.findViewById(R.id.skip);
        adb.setView(checkboxLayout);
        adb.setTitle(R.string.warning);
        adb.setMessage(R.string.not_on_wifi_message);
        // Yes button is confirm
        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons store the checkbox state, so ticking it and choosing No also
                // suppresses the dialog on later calls, which then go straight to the player or
                // the download.
                String checkBoxResult = "NOT checked";

                if (dontShowAgain.isChecked())
                    checkBoxResult = "checked";

                // open settings and set result
                SharedPreferences settings = getSharedPreferences("no_wifi", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putString("skipMessage", checkBoxResult);
                editor.commit();

                // finally open the player, or show the loader and start the download
                if (mpdIntent != null) {
                    openPlayer(mpdIntent);
                } else if (downloadMovie != null) {
                    // Only the confirmed-dialog path shows the loader for 3 s; the direct path
                    // below starts the download without it.
                    showLoader(3000);
                    downloadMovie.download();
                }
            }
        });
        // No button is cancel
        adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String checkBoxResult = "NOT checked";

                if (dontShowAgain.isChecked())
                    checkBoxResult = "checked";

                // open settings and set result
                SharedPreferences settings = getSharedPreferences("no_wifi", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putString("skipMessage", checkBoxResult);
                editor.commit();
                // No only notifies the player case through doNotOpenPlayer; a declined download is
                // simply dropped.
                if (mpdIntent != null) {
                    doNotOpenPlayer();
                }
            }
        });

        // The dialog is skipped when the user chose not to be asked again or when the device is on
        // Wi-Fi.
        if (skipMessage.equals("checked") || Utils.hasWifiInternetConnexion(this)) {
            if (mpdIntent != null) {
                openPlayer(mpdIntent);
            } else if (downloadMovie != null) {
                downloadMovie.download();
            }
        } else {
            adb.show();
        }
    }

    /**
     * Empty hook that subclasses can override to react when the player is declined.
     */
    protected void doNotOpenPlayer() {

    }

    @Override
    protected void goBackHome(Environment env) {
        // Start the home page in a fresh task
        Intent intent = getNewIntent();
        // CLEAR_TASK together with NEW_TASK leaves the home screen as the only screen in the task,
        // so the next back press at task root needs the double press to exit.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("URL_CALLED", getHomeUrl(env));
        startActivity(intent);
    }

    @Override
    protected void goContact(String parameters) {
        String url = getContactUrl();

        // An empty parameter string leaves the contact URL as is; "5" gives the contact URL
        // followed by "?review=5", appended without encoding.
        if (!parameters.equals("")) {
            url += "?review=" + parameters;
        }

        Intent intent = getNewIntent();
        intent.putExtra("URL_CALLED", url);
        startActivity(intent);
    }

    protected Intent getNewIntent() {
        // Default target for every new screen opened from this class; subclasses override it to
        // open their own activity.
        return new Intent(this.getApplicationContext(), MobileActivity.class);
    }

    @Override
    protected void onDestroy() {
        // The refresh timer and the page polling end with the screen
        refreshTimer.cancel();
        // The WebView is destroyed before the superclass teardown runs.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes any open overlay in this order: search, menu, popup, sky popup; it
        // navigates only when none is open.
        if (webView.getIsResearchOpen()) {
            webView.closeResearch();
        } else if (webView.getIsMenuOpen()) {
            webView.closeMenu();
        } else if (webView.getIsPopupDisplay()) {
            webView.closePopup();
        } else if (webView.getIsPopupSkyDisplay()) {
            webView.closePopupSky();
        } else if (this.isTaskRoot()) {
            // At task root the first press shows a toast and arms the flag, and only a second
            // press within 2000 ms exits, for example presses 1.5 s apart exit but presses 2.5 s
            // apart only show the toast again.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                overridePendingTransition(R.anim.webview_reappear_left, R.anim.webview_reappear_right);
                return;
            }
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.back_again_to_exit), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        } else {
            // Not at task root, back closes this screen and returns to the previous page's screen
            // with the reverse animation.
            super.onBackPressed();
            overridePendingTransition(R.anim.webview_reappear_left, R.anim.webview_reappear_right);
        }
    }
}
