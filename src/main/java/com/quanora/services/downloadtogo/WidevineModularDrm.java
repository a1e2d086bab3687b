/*
 * Fetches and stores an offline Widevine licence for a DASH movie. registerOfflineAssetKeyId opens
 * the manifest at mpegDashUrl, parses it and has ExoPlayer's OfflineLicenseHelper request the
 * licence through CustomDrmCallback. That callback receives the licence server address from
 * Settings together with licenseDuration, cstId and movId. The returned key set id is Base64
 * encoded and written as license.txt in a public external storage directory; writeFile reports a
 * failed write as false.
 */
package com.quanora.services.downloadtogo;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.quanora.Utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

/** Widevine DRM wrapper for a Dash media drm scheme. */
public class WidevineModularDrm {

  /**
   * Static, so every instance and every data source factory share one bandwidth estimate.
   */
  private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
  
  private Context context;
  private UUID uuid;
  private String licenseUrl;
  private OfflineLicenseHelper offlineLicenseHelper;
  private String licenseDuration;
  private int movId;
  private String mpegDashUrl;
  private int cstId;

  public WidevineModularDrm(Context context, String licenseDuration, int movId, String mpegDashUrl, int cstId) {
    this.context = context;
    this.licenseDuration = licenseDuration;
    this.uuid = C.WIDEVINE_UUID;
    this.licenseUrl = Settings.getDrmServiceUri(context);
    this.movId = movId;
    this.mpegDashUrl = mpegDashUrl;         
    this.cstId = cstId;
    
  }
  
  /**
   * Both calls in registerOfflineAssetKeyId pass true, so every factory built here uses the shared
   * meter.
   */
  private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
    DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? BANDWIDTH_METER : null;

    String userAgent = Util.getUserAgent(context, "MediaStreamService");

    return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
  }
  
  /**
   * Blocks on network reads, so callers run it off the main thread; a new helper is built on each
   * call and released in the finally block even when the download throws.
   */
  public void registerOfflineAssetKeyId(String directory) throws UnsupportedDrmException, IOException, DrmSession.DrmSessionException, InterruptedException {
	  
	  offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(new CustomDrmCallback(buildHttpDataSourceFactory(true), licenseUrl, licenseDuration, cstId, movId), null);
      String keySetId = "";
      Uri uri = Uri.parse(mpegDashUrl);
      InputStream is = null;
      byte[] offlineAssetKeyId;
      try {
          is = new URL(mpegDashUrl).openStream();
          // The parsed manifest supplies the DRM init data, and the Uri passed with the stream
          // serves as the manifest's base address.
          offlineAssetKeyId = offlineLicenseHelper.download(buildHttpDataSourceFactory(true).createDataSource(), new DashManifestParser().parse(uri, is));
      } finally {
          // The manifest stream and the helper are released, with or without a licence
          if (is != null) {
              is.close();
          }
          offlineLicenseHelper.releaseResources();
      }
      // Base64.DEFAULT breaks output lines longer than 76 characters.
      keySetId = Base64.encodeToString(offlineAssetKeyId, Base64.DEFAULT);
      // A failed write becomes an IOException, so the caller cannot mistake it for a stored
      // licence.
      if (!writeFile(keySetId, Environment.getExternalStoragePublicDirectory(directory).toString()+"/license.txt")) {
          throw new IOException("license.txt could not be written");
      }
  }

  
  /**
   * Creates or overwrites the file, returns false on any IOException from opening, writing or
   * closing, and closes the writer even when writing fails.
   */
  public static Boolean writeFile(String text, String fileName) {        
	  Boolean ret = true;
      try {  
          File file = new File(fileName);  
          FileWriter writer = new FileWriter(file);          
          try {
              writer.write(text);
              writer.flush();
          } finally {
              writer.close();
          }
      } catch(IOException e) {
    	  ret = false;
      }  
      return ret; 
      
  }  
  

  /** Configuration parameters for the DRM service. */
  public static class Settings {

    /**
     * The quanora.drm.url system property, when set, overrides the choice between the production
     * and staging proxy addresses made by Utils.isProd.
     */
    public static String getDrmServiceUri(Context context) {
      return System.getProperty("quanora.drm.url", Utils.isProd(context) ? "https://stb.media.example/services/Widevine/ProxyModular" :
              "https://staging.media.example/db_preprod/stb.media.example/services/Widevine/ProxyModular");
      
    }
  }
}
