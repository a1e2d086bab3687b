/*
 * Static helpers for the browser app: package version strings, the app language kept in default
 * SharedPreferences, a login check based on WebView cookies, Tag Manager data-layer pushes for the
 * HOLLY and SKY partners, and parsing a numeric movie id out of a URL.
 */
package com.quanora.browser.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.quanora.Utils.Utils;
import com.quanora.browser.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class Util {
	
	/**
	 * Returns the manifest versionName, or an empty string if the app's own package cannot be
	 * looked up.
	 */
	public static String getVersionName(Activity activity) {
		String versionName = "";
		 final PackageManager packageManager = activity.getPackageManager();
         PackageInfo packageInfo = null;
         
         try {
             packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
         } catch (NameNotFoundException e) {}
         
         if (packageInfo != null) {
        	 versionName = packageInfo.versionName;
         }
         return versionName;
	}
	
	/**
	 * The integer versionCode is returned as text, such as "42", and is empty if the package
	 * lookup fails.
	 */
	public static String getVersionCode(Activity activity) {
		String versionCode = "";
		 final PackageManager packageManager = activity.getPackageManager();
         PackageInfo packageInfo = null;
         
         try {
             packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
         } catch (NameNotFoundException e) {}
         
         if (packageInfo != null) {
        	 versionCode = packageInfo.versionCode + "";
         }
         return versionCode;
	}
	
	/**
	 * Only fr, de and it pass through unchanged; any other saved language, such as "es", maps to
	 * "en".
	 */
	public static String getWebSiteLanguage(Context context) {
		String llgUrl = "en";
		if (getApplicationLanguage(context).equals("fr")) {
			llgUrl = "fr";
		} else if (getApplicationLanguage(context).equals("de")) {
			llgUrl = "de";
		} else if (getApplicationLanguage(context).equals("it")) {
			llgUrl = "it";
		}
		return llgUrl;
	}
	
	public static String getBrand() {
        return capitalize(Build.BRAND);
    }

	public static String getModel() {
	    return capitalize(Build.MODEL);
	}

	/**
	 * Only the first character is changed: "samsung" becomes "Samsung", while null or empty input
	 * gives "".
	 */
	private static String capitalize(String str) {
	    if (str == null || str.length() == 0) {
	        return "";
	    }
	    char first = str.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return str;
	    } else {
	        return Character.toUpperCase(first) + str.substring(1);
	    }
	}
	
	// Locale //
	public static String getApplicationLanguage(Context context) {
		String language;
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// With no saved value, the device locale's language code is used, so the result is never
		// stored until saveApplicationLanguage runs.
		language = sharedPref.getString(context.getString(R.string.saved_language), Locale.getDefault().getLanguage());
		
		return language;
	}
	
	public static boolean saveApplicationLanguage(Context context, String language) {
		// The check runs before the write, so the result is true only when the new language
		// differs ignoring case: saved "fr" and new "FR" return false, yet the value is still
		// rewritten.
		boolean changed = !getApplicationLanguage(context).equalsIgnoreCase(language);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(context.getString(R.string.saved_language), language);
		// commit writes synchronously, so a following getApplicationLanguage already sees the new
		// value.
		editor.commit();
		
		Utils.setLanguage(context, language);
		
		return changed;
	}
		
	// Cookie
	public static String getCookieFromAppCookieManager(String url) throws MalformedURLException {
		String cookie = "";
			CookieManager cookieManager = CookieManager.getInstance();
			if (cookieManager == null) {
				cookie = null;
			} else {
				// Cookies are looked up by host alone, so the path and scheme of the url are
				// ignored; an invalid url throws MalformedURLException to the caller.
				URL urlObj = new URL(url);
				cookie = cookieManager.getCookie(urlObj.getHost());
			}
		return cookie;
	}
	
	public static boolean isLogged(Context context, String url) {
		boolean ret = false;
		String cookie = "";
		
		// Any failure leaves cookie empty, and an empty or null cookie string counts as logged
		// out.
		try {
			cookie = getCookieFromAppCookieManager(url);
		} catch (Exception e) {}
		
		if (cookie != null) {
			// A substring match on either cookie name is enough for the user to count as logged
			// in.
			if (cookie.contains("HollyCookie")) {
				ret = true;
			}

			if (cookie.contains("SkyCookie")) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	// Google Tag Manager push open event //
	public static void pushOpenScreenEvent(Context context, String url) {
		// Only the HOLLY and SKY partners push events; the lorlarix base URL is checked before the
		// sky one, and a url matching neither is pushed whole as the screen name.
		if (Utils.getPartnerCode(context).equals("HOLLY") || Utils.getPartnerCode(context).equals("SKY")) { 
			if (url.contains(context.getResources().getString(R.string.lorlarix_base_url))) {
				// The extra +1 also drops the character after the base URL. For a 20-character
				// base, the screen name starts at index 21; the base URL alone gives an empty name.
				url = url.substring(Math.min(url.length(), context.getResources().getString(R.string.lorlarix_base_url).length() + 1));
			} else if (url.contains(context.getResources().getString(R.string.sky_base_url))) {
				url = url.substring(Math.min(url.length(), context.getResources().getString(R.string.sky_base_url).length() + 1));
			}

			// The application context is passed so the TagManager singleton does not hold on to a
			// short-lived context.
			final DataLayer dataLayer = TagManager.getInstance(context.getApplicationContext()).getDataLayer();
			dataLayer.push(DataLayer.mapOf("event", "urlLoaded", "screenName", url));
		}
	}
	
	public static void pushVideoEvent(Context context, String event, String videoName) {
		// The same partner gate as pushOpenScreenEvent applies, and the event name comes from the
		// caller rather than being fixed.
		if (Utils.getPartnerCode(context).equals("HOLLY") || Utils.getPartnerCode(context).equals("SKY")) { 
			Log.i("myLog", "pushVideoEvent event=" + event + " videoName=" + videoName);

			final DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();				
			dataLayer.push(DataLayer.mapOf("event", event, "videoName", videoName));
		}
	}
	
	/**
	 * Takes the second-to-last "/" segment and keeps it only if it parses as an int:
	 * ".../movie/1234/play" gives "1234", but ".../movie/1234/" gives "unknown video" because
	 * split drops the trailing empty segment and "movie" is picked.
	 */
	public static String retriveMovieIdFromUrl(String url) {
		String movieId;
		if (url != null) {
			String[] spl = url.split("/");
			movieId = spl[(spl.length - 2)]; 

			try {
				Integer.parseInt(movieId); 
			} catch (NumberFormatException e) {
				movieId = "unknown video";
			}
		} else {
			movieId = "unknown video";
		}
		return movieId;
	}
}
