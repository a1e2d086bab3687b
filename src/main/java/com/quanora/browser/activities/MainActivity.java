/*
 * Hosts the browser web view and turns incoming deep links into actions: a language change, home,
 * contact, or playback of a movie, event, channel or stream. init stores the launch intent's
 * configuration once per process, reads it back into fields, then dispatches the deep link. When
 * there is no link, the callback sets up the web view; init sets it up in any case before building
 * the user agent. Playback tokens go to a web service whose JSON reply becomes a Stream, and
 * buildPlayer wraps that in an intent for the player activity. Several protected hooks are empty
 * here, and errors reach the user through a modal alert.
 */
package com.quanora.browser.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebSettings;

import com.quanora.Utils.Environment;
import com.quanora.Utils.StreamType;
import com.quanora.Utils.Utils;
import com.quanora.browser.R;
import com.quanora.browser.interfaces.OnNoDeepLinkListener;
import com.quanora.browser.utility.CustomWebChromeClient;
import com.quanora.browser.utility.CustomWebView;
import com.quanora.browser.utility.Util;
import com.quanora.services.downloadtogo.DownloadMovie;
import com.quanora.services.http.DorviVio;
import com.quanora.services.http.Stream;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONException;

public class MainActivity extends Activity {
    protected String deepLinkScheme;
    protected String partnerCode;
    protected boolean isProd;

    protected WebSettings webSettings;

    protected CustomWebView webView;

    /**
     * Host of the current deep link, set only when the link has at least one path segment; token
     * holds that first segment.
     */
    protected String tokenType;
    protected String token;

    protected List<String> params;

    protected String urlPortal;
    protected String urlFormated;

    /**
     * Static, so it is shared by every instance in the process: only the first creation writes the
     * intent's configuration to preferences, and later launches keep what was stored.
     */
    private static boolean isFirstTime = true;

    /**
     * When true, the next back press only clears it instead of leaving the screen.
     */
    protected boolean popUpDisplayed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    protected void init() {
        // The launch configuration is only stored on the first start
        if (isFirstTime) {
            setAppConfig();
            isFirstTime = false;
        }
        // Then we can init App configuration
        initAppConfig();

        deepLinkScheme  = Utils.getDeepLinkScheme(this);
        urlFormated = urlPortal;

        // The layout must be set before initDeepLink, because its no-link callback looks up the
        // web view in this layout.
        setContentView(R.layout.browser_activity_main);

        initDeepLink(new OnNoDeepLinkListener() {
            @Override
            public void onNoDeepLink() {
                initWebView();
            }
        });



        // A handled deep link skips the callback, so the web view is set up here too; setUserAgent
        // below needs webSettings to be non-null.
        if (webView == null) {
            initWebView();
        }

        setUserAgent();
    }

    /**
     * Writes PartnerCode, IsProd and the language from the launch intent. A missing PartnerCode
     * extra falls back to the partnerCode field, and a missing IsProd extra leaves the stored
     * value untouched.
     */
    protected void setAppConfig() {
        SharedPreferences settings = getSharedPreferences("app_config", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Intent intent = getIntent();

        if (intent.hasExtra("PartnerCode")) {
            editor.putString("PartnerCode", intent.getStringExtra("PartnerCode"));
        } else if (partnerCode != null) {
            editor.putString("PartnerCode", partnerCode);
        }

        if (intent.hasExtra("IsProd")) {
            // The true fallback applies only when the extra exists but cannot be read as a
            // boolean.
            editor.putBoolean("IsProd", intent.getBooleanExtra("IsProd", true));
        }

        // commit writes synchronously, so the values are stored before init goes on to
        // initAppConfig.
        editor.commit();

        if (intent.hasExtra("Language")) {
            Util.saveApplicationLanguage(this, intent.getStringExtra("Language"));
        }
    }

    /**
     * Applies the saved language and loads the partner code and production flag into the fields
     * used by the user agent and the service calls.
     */
    protected void initAppConfig() {
        Utils.setLanguage(this, Util.getApplicationLanguage(this));
        partnerCode = Utils.getPartnerCode(this);
        isProd = Utils.isProd(this);
    }

    /**
     * Enables JavaScript and multiple windows, then attaches the custom chrome client and a
     * transparent background; buildPlayer calls it again when webView is still null.
     */
    protected void initWebView() {
        // Initialize the WebView
        webView = (CustomWebView) findViewById(R.id.myWebView);


        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);

        // Set the Chrome Client
        webView.setWebChromeClient(new CustomWebChromeClient(this));
        webView.setBackgroundColor(Color.TRANSPARENT);

    }

    private void setUserAgent(){
        String ua = webSettings.getUserAgentString();
        String versionName = Util.getVersionName(this);
        // Only the two listed partner codes report the real version name; every other code reports
        // the fixed 8.2.0.
        if (!(partnerCode.equals("HOLLY") || partnerCode.equals("SKY"))){
            versionName = "8.2.0";
        }
        // With an unlisted partner code, a TV gets the base agent plus "
        // AndroidTv/<uuid>/8.2.0/<language>" and a phone gets the base agent plus "/<app
        // tag>/Android/8.2.0/<android id>"; both then end with "/<brand>/<model>".
        if (Utils.isATVDevice(this)){
            ua += " AndroidTv/";
            ua += Utils.getUUID(this) + "/";
            ua += versionName;
            ua += "/" + Util.getApplicationLanguage(this);
        } else {
            String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.i("myLog", "android_id=" + android_id);
            if (partnerCode.equals("SKY")) {
                ua += "/SkyApp";
            } else {
                ua+= "/LorlaRixApp";
            }
            ua += "/Android";
            ua += "/" + versionName;
            ua += "/" + android_id;
        }
        ua += "/"+Util.getBrand() +"/"+ Util.getModel();
        Log.i("myLog", "UserAgent=" + ua);
        webSettings.setUserAgentString(ua);
    }


    /**
     * Reads the launch intent's URI: the host picks the action and the first path segment is the
     * token. A missing URI, or a URI with no path segment, calls the listener instead.
     */
    protected void initDeepLink(OnNoDeepLinkListener listener) {
        Intent intent = getIntent();

        Uri data = intent.getData();

        // Handle the deep link information, if any has been captured
        if (data == null) {
            if (listener != null) {
                listener.onNoDeepLink();
            }
        } else {
            params = data.getPathSegments();
            // A link without a segment leaves no action of the link before
            tokenType = null;

            // When there is no parameter appended at the end of the deep link we get
            // data != null but params.size() == 0
            if (params !=null && params.size() >= 1) {

                // Example: <scheme>://player/1234 gives tokenType "player" and token "1234", so
                // getMovieUrl("1234") runs.
                tokenType = data.getHost();

                if (params.get(0) != null) {
                    token = params.get(0);
                }

                Log.i("myLog", "DeepLink: " + tokenType + "/" + token);

                switch (tokenType) {

                    case "change-culture":
                        changeCulture(token);
                        break;
                    case "home":
                        goBackHome(null);
                        break;
                    case "link":
                        // For the link host, the first segment names the action:
                        // <scheme>://link/contact/0123 calls goContact with "0123", and with no
                        // second segment it passes an empty string.
                        switch (params.get(0)) {
                            case "home":
                                goBackHome(null);
                                break;
                            case "contact":
                                String phone = "";
                                if(params.size() > 1){
                                    phone = params.get(1);
                                }
                                goContact(phone);
                            default:break;
                        }
                        break;
                    case "player":
                        getMovieUrl(token);
                        break;

                    case "player-event":
                        getEventStreamUrl(token);
                        break;
                    case "launchstream":
                        launchStream(token);
                        break;

                    case "player-channel":
                        getChannelUrl(token);
                        break;
                    case "exit":
                        finish();
                        break;
                    default:
                        break;
                }
            } else if (listener != null) {
                listener.onNoDeepLink();
            }
        }

    }

    /**
     * Empty in this class. buildPlayer hands live, replay, VOD and start-over intents here instead
     * of to openPlayer, so whether those streams start depends on an override.
     */
    protected void askIfContinueOutOfWifi(Intent mpdIntent, DownloadMovie downloadMovie){

    }

    private void changeCulture(String token) {
        Util.saveApplicationLanguage(this, token);
        goBackHome(null);
    }

    @Override
    public void onBackPressed() {

        // A back press while a pop-up is marked as shown only clears the mark and keeps the screen
        // open.
        if (!popUpDisplayed) {
            super.onBackPressed();
        } else {
            popUpDisplayed = false;
        }
    }

    protected void launchStream(String token) {
        // Requests the stream tied to the token and this device. A SUCCESS code logs a replay or
        // live play event and opens the player with the stream's own type; any other code fills
        // the web-service error message, and unparsable JSON or a failed request shows the network
        // error.
        DorviVio.GetStreamUri(this, token, Utils.getUUID(this), partnerCode, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The body is decoded with the platform default charset before JSON parsing.
                String result = new String(response);

                try {
                    Stream stream = new Stream(result);

                    if (stream.GetReturnCode().equals("SUCCESS")) {

                        Util.pushVideoEvent(getApplicationContext(), stream.GetIsReplay() ? "replayPlay" : "livePlay", stream.GetMonitoringInfo());
                        buildPlayer(stream, stream.GetStreamType());
                    } else {
                        showError(String.format(getResources().getString(R.string.error_webservice), stream.GetReturnCode()));
                    }
                } catch (JSONException e) {
                    showError(getResources().getString(R.string.error_network));
                    Log.e("myLog", "JSONException : " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showError(getResources().getString(R.string.error_network));
            }
        });
    }

    protected void getEventStreamUrl(String token) {
        DorviVio.GetEventUri(this, token, Utils.getUUID(this), partnerCode, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = new String(response);

                try {
                    Stream stream = new Stream(result);

                    if (stream.GetReturnCode().equals("SUCCESS")) {

                        // Unlike launchStream, the type here comes only from the replay flag:
                        // either replay or live.
                        StreamType streamType = stream.GetIsReplay() ? StreamType.REPLAY : StreamType.LIVE_STREAM;

                        Util.pushVideoEvent(getApplicationContext(), stream.GetIsReplay() ? "replayPlay" : "livePlay", stream.GetMonitoringInfo());
                        buildPlayer(stream, streamType);
                    } else {
                        showError(String.format(getResources().getString(R.string.error_webservice), stream.GetReturnCode()));
                    }
                } catch (JSONException e) {
                    showError(getResources().getString(R.string.error_network));
                    Log.e("myLog", "JSONException : " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showError(getResources().getString(R.string.error_network));
            }
        });
    }

    protected void getChannelUrl(String token) {
        DorviVio.GetChannel(this, token, Utils.getUUID(this), partnerCode, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = new String(response);

                try {
                    Stream stream = new Stream(result);

                    if (stream.GetReturnCode().equals("SUCCESS")) {

                        // Channels are always played and reported as live streams.
                        StreamType streamType = StreamType.LIVE_STREAM;

                        Util.pushVideoEvent(getApplicationContext(), "livePlay", stream.GetMonitoringInfo());
                        buildPlayer(stream, streamType);
                    } else {
                        showError(String.format(getResources().getString(R.string.error_webservice), stream.GetReturnCode()));
                    }
                } catch (JSONException e) {
                    showError(getResources().getString(R.string.error_network));
                    Log.e("myLog", "JSONException : " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showError(getResources().getString(R.string.error_network));
            }
        });
    }

    protected void getMovieUrl(final String token) {
        // DRM is requested only above Android 4.2, that is from API 18 on.
        final boolean withDrm = (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR1);
        if (token.indexOf(".mp4") >= 0) {
            Stream stream = new Stream();
            stream.SetUrl(token);
            if (
                    token.indexOf("http://") < 0 && token.indexOf("https://") < 0) {
                stream.SetUrl(getResources().getString(R.string.trailers_url) + token);
            }

            buildPlayer(stream, StreamType.TRAILER);

        } else {

            DorviVio.GetUri(this, token, Utils.getUUID(this), withDrm, partnerCode, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String result = new String(response);

                    try {
                        Stream stream = new Stream(result);
                        if (stream.GetReturnCode().equals("SUCCESS")) {
                            StreamType hollyStreamType = StreamType.VOD;
                            // A content id of 0 marks a trailer, reported as trailerPlay; any
                            // other id is played as VOD and reported as videoStream, both with the
                            // title.
                            if (stream.GetCstId() == 0) {
                                hollyStreamType = StreamType.TRAILER;
                                Util.pushVideoEvent(getApplicationContext(), "trailerPlay", stream.GetTitle());
                            } else {
                                Util.pushVideoEvent(getApplicationContext(), "videoStream", stream.GetTitle());
                            }

                            buildPlayer(stream, hollyStreamType);

                        } else {
                            showError(String.format(getResources().getString(R.string.error_webservice), stream.GetReturnCode()));
                        }
                    } catch (JSONException e) {
                        showError(getResources().getString(R.string.error_network));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    showError(getResources().getString(R.string.error_network));
                }
            });
        }
    }


    protected void buildPlayer(final Stream stream, final StreamType hollyStreamType) {

        try {
            // Calling getUrl on a null webView throws, and the catch sets the view up before the
            // player intent is built.
            webView.getUrl();
        } catch (NullPointerException e){
            initWebView();
        }

        try {
            // The intent carries the stream URL as data, plus the partner code, language, numeric
            // stream type and the Stream object itself, which putExtra accepts only as a
            // Parcelable or Serializable.
            final Intent mpdIntent = new Intent(this, com.quanora.player.MainActivity.class)
                    .setData(Uri.parse(stream.GetUrl()))
                    .putExtra("PartnerCode", Utils.getPartnerCode(this))
                    .putExtra("Language", Util.getApplicationLanguage(this))
                    .putExtra("StreamType", Utils.GetStreamTypeId(hollyStreamType))
                    .putExtra("StreamObject", stream)
                    .setAction("com.google.android.exoplayer.demo.action.VIEW");

            // Live, replay, VOD and start-over streams go through the Wi-Fi hook; trailers open at
            // once.
            if (hollyStreamType == StreamType.LIVE_STREAM || hollyStreamType == StreamType.REPLAY || hollyStreamType == StreamType.VOD || hollyStreamType == StreamType.LIVE_START_OVER_STREAM) {
                askIfContinueOutOfWifi(mpdIntent, null);
            }  else {
                openPlayer(mpdIntent);
            }

        } catch (Exception e) {
            // A failure while building or starting the player is logged and shown.
            Log.e("myLog", "buildPlayer Exception : " + e);
            showError(getResources().getString(R.string.cant_launch_video));
        }
    }

    protected void openPlayer(final Intent mpdIntent) {
        startActivity(mpdIntent);
    }

    protected void formatAndLoadWebview() {

    }

    protected void goBackHome(Environment env) {

    }

    protected void goContact(String phone) {

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Any exception, for instance from a null webView, is ignored so the lifecycle call
            // still completes.
            webView.onResume();
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Same guard as onResume: a failure to pause the web view is ignored.
            webView.onPause();
        } catch (Exception e){

        }
    }

    private void showError(String message) {
        // A non-cancelable alert with the message as its title; only the OK button closes it.
        new AlertDialog.Builder(this)
                .setTitle(message)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .create()
                .show();
    }

}
