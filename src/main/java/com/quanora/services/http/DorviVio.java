/*
 * Builds GET requests for the VOD web service. Each public method packs its arguments into
 * RequestParams under fixed query keys, derives the device type from the Context, logs the
 * endpoint and passes the request to WebService.get. Results come back only through the caller's
 * AsyncHttpResponseHandler. The base URL is worked out on every call, so a system property set at
 * any time affects later requests. WatchTracking objects send their playback reports through the
 * WatchTracking method here.
 */
package com.quanora.services.http;

import android.content.Context;
import android.util.Log;

import com.quanora.Utils.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class DorviVio {

    // GetUri, GetEventUri and GetStreamUri param
    private static String WS_USER_KEY_PARAM = "wsUserKey";
    private static String TOKEN_PARAM = "token";
    private static String UUID_PARAM = "uuid";
    private static String STREAM_TYPE_PARAM = "streamType";
    /**
     * Sent as streamType when DRM is wanted; GetStreamUri always uses it, and GetDownloadableUrl
     * sends the same text as a literal.
     */
    private static String STREAM_TYPE_VALUE_DRM = "dash_widevine";
    private static String STREAM_TYPE_VALUE_NO_DRM = "dash";
    /**
     * The value sent under this key is Android, or AndroidTv on TV devices, as getDeviceType
     * decides.
     */
    private static String DEVICE_TYPE_PARAM = "deviceType";
    private static String DEVICE_TYPE_VALUE = "Android";

    // WatchTracking param
    private static String WATCHTRACKING_PARAM = "watchTracking";

    // GetMovie and IsDownloadableOnMobile param
    private static String MOVIE_ID_PARAM = "movieId";
    private static String PORTAL_LANGUAGE_PARAM = "portalLanguage";
    /**
     * GetMovie, IsDownloadableOnMobile and GetDownloadableUrl send the device type under this key
     * instead of deviceType.
     */
    private static String DEVICE_PARAM = "device";

    // GetDownloadableUrl param
    private static String MOVIE_LANGUAGE_PARAM = "movieLanguage";
    private static String CST_ID_PARAM = "cstId";
    /**
     * Same key text as STREAM_TYPE_PARAM; only GetDownloadableUrl uses this constant.
     */
    private static String STREAM_TYPE = "streamType";

    // GetChannel param
    private static String CHANNEL_ID_PARAM = "channelId";

    /**
     * Appends Tv to the base value when Utils.isATVDevice reports a TV device, giving AndroidTv,
     * otherwise Android; callers send it under deviceType or device depending on the endpoint.
     */
    private static String getDeviceType(Context context) {
        return Utils.isATVDevice(context) ? DEVICE_TYPE_VALUE + "Tv" : DEVICE_TYPE_VALUE;
    }

    /**
     * A quanora.service.url system property, when set, overrides both built-in hosts; otherwise
     * Utils.isProd picks production or staging. Each endpoint path is appended directly, so an
     * override must end with a slash.
     */
    private static String getBaseUrl(Context context) {
        return System.getProperty("quanora.service.url", Utils.isProd(context) ?
                "https://stb.vodservice.example/services/api/" :
                "https://staging.vodservice.example/db_preprod/stb.vodservice.example/services/api/");
    }

    public static void GetUri(Context context, String token, String uuid, boolean withDrm, String wsUserKey, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add(WS_USER_KEY_PARAM, wsUserKey);
        params.add(TOKEN_PARAM, token);
        params.add(UUID_PARAM, uuid);
        // withDrm true gives dash_widevine, false gives dash.
        params.add(STREAM_TYPE_PARAM, withDrm ? STREAM_TYPE_VALUE_DRM : STREAM_TYPE_VALUE_NO_DRM);
        params.add(DEVICE_TYPE_PARAM, getDeviceType(context));

        LogWsUrl(getBaseUrl(context) + "Movie/GetUrlByToken", params);

        WebService.get(getBaseUrl(context) + "Movie/GetUrlByToken", params, responseHandler);
    }

    /**
     * Same parameters as GetUri but always without DRM, against the event-token endpoint.
     */
    public static void GetEventUri(Context context, String token, String uuid, String wsUserKey, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add(WS_USER_KEY_PARAM, wsUserKey);
        params.add(TOKEN_PARAM, token);
        params.add(UUID_PARAM, uuid);
        params.add(STREAM_TYPE_PARAM, STREAM_TYPE_VALUE_NO_DRM);
        params.add(DEVICE_TYPE_PARAM, getDeviceType(context));

        LogWsUrl(getBaseUrl(context) + "Movie/GetUrlByEventToken", params);

        WebService.get(getBaseUrl(context) + "Movie/GetUrlByEventToken", params, responseHandler);
    }

    /**
     * Always asks for the DRM stream type, under the App path rather than Movie.
     */
    public static void GetStreamUri(Context context, String token, String uuid, String wsUserKey, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add(WS_USER_KEY_PARAM, wsUserKey);
        params.add(TOKEN_PARAM, token);
        params.add(UUID_PARAM, uuid);
        params.add(STREAM_TYPE_PARAM, STREAM_TYPE_VALUE_DRM);
        params.add(DEVICE_TYPE_PARAM, getDeviceType(context));

        LogWsUrl(getBaseUrl(context) + "App/GetStreamUrlByToken", params);

        WebService.get(getBaseUrl(context) + "App/GetStreamUrlByToken", params, responseHandler);
    }

    /**
     * Identifies content by channelId instead of a token; putting wsUserKey last only changes the
     * query order.
     */
    public static void GetChannel(Context context, String channelId, String uuid, String wsUserKey, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add(CHANNEL_ID_PARAM, channelId);
        params.add(UUID_PARAM, uuid);
        params.add(STREAM_TYPE_PARAM, STREAM_TYPE_VALUE_NO_DRM);
        params.add(DEVICE_TYPE_PARAM, getDeviceType(context));
        params.add(WS_USER_KEY_PARAM, wsUserKey);

        LogWsUrl(getBaseUrl(context) + "Movie/GetChannel", params);

        WebService.get(getBaseUrl(context) + "Movie/GetChannel", params, responseHandler);
    }

    /**
     * Sends the same parameters as GetChannel; only the endpoint differs.
     */
    public static void GetTestStream(Context context, String channelId, String uuid, String wsUserKey, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add(CHANNEL_ID_PARAM, channelId);
        params.add(UUID_PARAM, uuid);
        params.add(STREAM_TYPE_PARAM, STREAM_TYPE_VALUE_NO_DRM);
        params.add(DEVICE_TYPE_PARAM, getDeviceType(context));
        params.add(WS_USER_KEY_PARAM, wsUserKey);

        LogWsUrl(getBaseUrl(context) + "Movie/GetTestStream", params);

        WebService.get(getBaseUrl(context) + "Movie/GetTestStream", params, responseHandler);
    }

    /**
     * The endpoint name is built from type, e.g. type Init gives Player/InitWatchTracking1. The
     * whole tracking object travels as one JSON string in the watchTracking query parameter. type
     * is concatenated unencoded, so it must be a plain path segment.
     */
    public static void WatchTracking(Context context, String type, JSONObject watchTracking, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add(WATCHTRACKING_PARAM, watchTracking.toString());

        LogWsUrl(getBaseUrl(context) + "Player/" + type + "WatchTracking1", params);

        WebService.get(getBaseUrl(context) + "Player/" + type + "WatchTracking1", params, responseHandler);
    }

    public static void GetMovie(Context context, int movieId, String portalLanguage, String wsUserKey,
                                AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add(WS_USER_KEY_PARAM, wsUserKey);
        params.add(MOVIE_ID_PARAM, "" + movieId);
        params.add(PORTAL_LANGUAGE_PARAM, portalLanguage);
        // This endpoint takes the device type under device, not deviceType.
        params.add(DEVICE_PARAM, getDeviceType(context));

        LogWsUrl(getBaseUrl(context) + "Movie/GetMovie", params);

        WebService.get(getBaseUrl(context) + "Movie/GetMovie", params, responseHandler);
    }

    /**
     * Sends exactly the same parameters as GetMovie; only the endpoint differs.
     */
    public static void IsDownloadableOnMobile(Context context, int movieId, String portalLanguage, String wsUserKey,
                                              AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add(WS_USER_KEY_PARAM, wsUserKey);
        params.add(MOVIE_ID_PARAM, "" + movieId);
        params.add(PORTAL_LANGUAGE_PARAM, portalLanguage);
        params.add(DEVICE_PARAM, getDeviceType(context));

        LogWsUrl(getBaseUrl(context) + "Movie/IsDownloadableOnMobile", params);

        WebService.get(getBaseUrl(context) + "Movie/IsDownloadableOnMobile", params, responseHandler);
    }

    /**
     * cstId is sent as decimal text, and the stream type is always dash_widevine whatever the
     * caller wants.
     */
    public static void GetDownloadableUrl(Context context, int movieId, int cstId, String portalLanguage, String wsUserKey,
                                          AsyncHttpResponseHandler responseHandler) {
        // The movie language is fixed; the caller's portalLanguage only fills the portalLanguage
        // parameter.
        final String movieLanguage = "fr";
        RequestParams params = new RequestParams();
        params.add(WS_USER_KEY_PARAM, wsUserKey);
        params.add(MOVIE_ID_PARAM, "" + movieId);
        params.add(MOVIE_LANGUAGE_PARAM, movieLanguage);
        params.add(DEVICE_PARAM, getDeviceType(context));

        params.add(CST_ID_PARAM, "" + cstId);

        params.add(PORTAL_LANGUAGE_PARAM, portalLanguage);

        params.add(STREAM_TYPE, "dash_widevine");

        LogWsUrl(getBaseUrl(context) + "Movie/GetDownloadableUrl", params);

        WebService.get(getBaseUrl(context) + "Movie/GetDownloadableUrl", params, responseHandler);
    }

    // Only the endpoint is logged; the params carry tokens and user keys
    private static void LogWsUrl(String url, RequestParams params) {
        Log.i("myLog", url);
    }

}
