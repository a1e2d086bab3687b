/*
 * Reports playback progress for one downloaded title to the server. The constructor reads user,
 * VOD, device and movie ids from a Download JSON string and sends an Init report. After that,
 * Start, Update and Stop each set the position and send another report. Every report serializes
 * the current fields through ToJson and goes out via DorviVio.WatchTracking. Each successful reply
 * writes the server's Ip and CurrentPosition back into the object, so later reports carry them.
 * The no-arg constructor and an empty download string both leave the object unusable, which
 * IsUsable exposes.
 */
package com.quanora.services.http;

import android.content.Context;
import android.util.Log;

import com.quanora.Utils.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchTracking {

    /**
     * Device ids sent in every report, chosen by whether the device is a TV.
     */
    private static int ANDROIDDEVICEID = 19;
    private static int ANDROIDTVDEVICEID = 29;

    /**
     * Keys read from the Download JSON in the constructor.
     */
    private static String IDUSER = "IdUser";
    private static String IDVOD = "IdVod";
    private static String IDMOVIE = "IdMovie";
    private static String IDDEVICE = "IdDevice";

    /**
     * Keys written by ToJson; Ip and CurrentPosition are also read back from server replies.
     */
    private static String CSTID = "CstId";
    private static String VODID = "VodId";
    private static String DEVICEID = "DeviceId";
    private static String MOVID = "MovId";
    private static String CURRENTPOSITION = "CurrentPosition";
    private static String FILEDURATION = "FileDuration";
    private static String DEVICEKEY = "DeviceKey";
    private static String IP = "Ip";

    private static String WATCHTRACKING = "WatchTracking";

    /**
     * Becomes true only after the JSON constructor has parsed a non-empty download and sent Init.
     */
    private boolean isUsable = false;
    private Context context;
    private int cstId;
    private int vodId;
    private int deviceId;
    private int movId;
    private String deviceKey;
    private long currentPosition;
    private long fileDuration;
    private String ip;

    public int GetCstId() {
        return cstId;
    }

    public void SetCstId(int cstId) {
        this.cstId = cstId;
    }

    public int GetVodId() {
        return vodId;
    }

    public void SetVodId(int vodId) {
        this.vodId = vodId;
    }

    public int GetDeviceId() {
        return deviceId;
    }

    public void SetDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int GetMovId() {
        return movId;
    }

    public void SetMovId(int movId) {
        this.movId = movId;
    }

    public String GetDeviceKey() {
        return deviceKey;
    }

    public void SetDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public long GetCurrentPosition() {
        return currentPosition;
    }

    public void SetCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
    }

    public long GetFileDuration() {
        return fileDuration;
    }

    public void SetFileDuration(long fileDuration) {
        this.fileDuration = fileDuration;
    }

    public String GetIp() {
        return ip;
    }

    public void SetIp(String ip) {
        this.ip = ip;
    }

    public boolean IsUsable() {
        return isUsable;
    }

    public WatchTracking() {
        isUsable = false;
    }

    public WatchTracking(Context context, String download, String deviceKey) throws JSONException {

        isUsable = false;
        this.context = context;
        // -1 is the value left when download is empty and no movie id is read.
        movId = -1;

        // An empty download sends nothing and leaves isUsable false; a null download throws
        // NullPointerException here.
        if (download.length() > 0) {
            JSONObject oDownload = new JSONObject();

            try {
                oDownload = new JSONObject(download);
            } catch (JSONException e) {

            }

            // If parsing failed, the empty object is still in place, so this getInt throws
            // JSONException out of the constructor.
            this.cstId = oDownload.getInt(IDUSER);
            this.vodId = oDownload.getInt(IDVOD);
            this.deviceId = oDownload.getInt(IDDEVICE);
            this.movId = oDownload.getInt(IDMOVIE);

            this.deviceKey = deviceKey;
            // The deviceId sent is 29 on TV devices and 19 otherwise, replacing the value just
            // read.
            this.deviceId = Utils.isATVDevice(context) ? ANDROIDTVDEVICEID : ANDROIDDEVICEID;

            // Init is sent before isUsable is set, and its reply arrives later on the handler
            // callback.
            httpRequest("Init");

            isUsable = true;
        }
    }

    public void Start(long currentPosition, long fileDuration) {

        // Positions under 10 seconds restart from the beginning
        this.currentPosition = currentPosition < 10000 ? 0 : currentPosition;
        this.fileDuration = fileDuration;

        // e.g. Start(9500, d) reports 0 while Start(10000, d) reports 10000.
        httpRequest("Start");
    }

    /**
     * Update and Stop send the position as given, without the Start threshold.
     */
    public void Update(long currentPosition) {
        this.currentPosition = currentPosition;
        httpRequest("Update");
    }

    public void Stop(long currentPosition) {
        this.currentPosition = currentPosition;
        httpRequest("Stop");
    }

    /**
     * Produces the field set each report sends; ip stays null until a reply has set it.
     */
    public JSONObject ToJson() {

        JSONObject ret = new JSONObject();
        try {
            ret.put(CSTID, cstId);
            ret.put(VODID, vodId);
            ret.put(DEVICEID, deviceId);
            ret.put(MOVID, movId);
            ret.put(CURRENTPOSITION, currentPosition);
            ret.put(FILEDURATION, fileDuration);
            ret.put(DEVICEKEY, deviceKey);
            ret.put(IP, ip);

        } catch (JSONException e) {

        }

        return ret;
    }

    /**
     * A reply missing WatchTracking or Ip throws before anything changes; a missing
     * CurrentPosition leaves the new ip in place.
     */
    private void updateWatchTracking(JSONObject json) throws JSONException {
        JSONObject oWatchTracking = json.getJSONObject(WATCHTRACKING);
        ip = oWatchTracking.getString(IP);
        this.currentPosition = oWatchTracking.getLong(CURRENTPOSITION);
    }

    /**
     * The report is built from the fields at call time, but the reply is applied later. A server
     * position from an earlier reply can therefore replace one set by a later call.
     */
    private void httpRequest(String type) {
        DorviVio.WatchTracking(context, type, this.ToJson(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the body with the platform default charset.
                String jsonText = new String(responseBody);
                try {
                    JSONObject json = new JSONObject(jsonText);
                    updateWatchTracking(json);
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures are only logged; the fields stay unchanged and no retry is made.
                Log.e("Error WatchTracking", "-");
            }
        });
    }

}
