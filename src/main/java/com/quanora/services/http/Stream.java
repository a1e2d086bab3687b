/*
 * Holds one playback answer from the web service. The JSON constructor reads a response body into
 * fields, and callers read them through the Get methods. Alternatively, callers start from
 * defaults with the no-arg constructor and fill fields through setters. Being Serializable, a
 * Stream carries all its plain fields with it when serialized.
 */
package com.quanora.services.http;

import com.quanora.Utils.StreamType;
import com.quanora.Utils.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Stream implements Serializable {

    private String url;
    private String returnCode;
    /**
     * The Download sub-object, kept as JSON text rather than parsed.
     */
    private String downloadObject;
    private String licenseUrl;
    private boolean isReplay;
    private String title;
    private int cstId;
    private String coverUrl;
    private String monitoringInfo;
    /**
     * Template number that GetStreamType maps to a StreamType through Utils; defaults to 1.
     */
    private int playerTemplate;

    public String GetUrl() {
        return url;
    }

    public void SetUrl(String url) {
        this.url = url;
    }

    public String GetReturnCode() {
        return returnCode;
    }

    public void SetReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String GetDownloadObject() {
        return downloadObject;
    }

    public void SetDownloadObject(String downloadObject) {
        this.downloadObject = downloadObject;
    }

    public String GetLicenseUrl() {
        return licenseUrl;
    }

    public void SetLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    public boolean GetIsReplay() {
        return isReplay;
    }

    public void SetIsReplay(boolean isReplay) {
        this.isReplay = isReplay;
    }

    public String GetCoverUrl() {
        return coverUrl;
    }

    public void SetCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public int GetCstId() {
        return cstId;
    }

    public void SetCstId(int cstId) {
        this.cstId = cstId;
    }

    public String GetTitle() {
        return title;
    }

    public void SetTitle(String title) {
        this.title = title;
    }

    public String GetMonitoringInfo() {
        return monitoringInfo;
    }

    public void SetMonitoringInfo(String monitoringInfo) {
        this.monitoringInfo = monitoringInfo;
    }

    public int GetPlayerTemplate() {
        return playerTemplate;
    }

    public void SetPlayerTemplate(int playerTemplate) {
        this.playerTemplate = playerTemplate;
    }

    /**
     * Every string starts empty rather than null, cstId at 0, isReplay false and playerTemplate at
     * 1.
     */
    public Stream() {
        this.url = "";
        returnCode = "";
        downloadObject = "";
        licenseUrl = "";
        this.isReplay = false;
        this.title = "";
        this.cstId = 0;
        this.coverUrl = "";
        this.monitoringInfo = "";
        this.playerTemplate = 1;
    }

    public StreamType GetStreamType() {
        return Utils.GetStreamType(this.playerTemplate);
    }

    /**
     * Url, ReturnCode.Code, CoverUrl, CstId, Title, IsReplay, MonitoringInfo and PlayerTemplate
     * are required. A missing key or wrong type throws JSONException, and no Stream is built.
     */
    public Stream(String rawJson) throws JSONException {

        JSONObject json = new JSONObject(rawJson);
        url = json.getString("Url");
        returnCode = json.getJSONObject("ReturnCode").getString("Code");

        // Download and LicenseUrl are optional; when absent or JSON null, their fields stay null,
        // not the empty strings the no-arg constructor sets.
        if(!json.isNull("Download")) {
            // Re-serialized to text so the object keeps only String fields.
            downloadObject = json.getJSONObject("Download").toString();
        }
        if(!json.isNull("LicenseUrl")) {
            licenseUrl = json.getString("LicenseUrl");
        }
        coverUrl = json.getString("CoverUrl");
        cstId = json.getInt("CstId");
        title = json.getString("Title");
        isReplay = json.getBoolean("IsReplay");
        monitoringInfo = json.getString("MonitoringInfo");
        playerTemplate = json.getInt("PlayerTemplate");
    }

}
