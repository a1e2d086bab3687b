/*
 * Static helpers for a video-streaming Android app that resolve partner-specific branding, ids and
 * paths, store the runtime environment, identify devices and format times and languages. A shared
 * preferences file named "app_config" holds the partner code, the environment and the production
 * flag, and most partner helpers read the partner code from it first and then pick a value in a
 * switch. setEnvironmentByUrl and setEnvironment write the environment that getMainColor and
 * getPlayerMainColor later read for the "SKY" partner. Language helpers turn three-letter codes
 * into Locale objects through the replacement chain and the isoMap table.
 */
package com.quanora.Utils;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.dorviVio.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Utils
{

	/**
	 * Keys for intent extras; the partner code, environment and production-flag keys also serve as
	 * keys in the "app_config" preferences.
	 */
	public static final String INTENT_PARAM_ENTRY_POINT = "EntryPoint";
	public static final String INTENT_PARAM_AUTH_TOKEN = "AuthToken";
	public static final String INTENT_PARAM_STREAM_OBJECT = "StreamObject";
	public static final String INTENT_PARAM_STREAM_TYPE = "StreamType";
	public static final String INTENT_PARAM_PARTNER_CODE = "PartnerCode";
	public static final String INTENT_PARAM_ENVIRONMENT = "Environment";
	public static final String INTENT_PARAM_PAIRING_TOKEN = "PairingToken";
	public static final String INTENT_PARAM_LANGUAGE = "Language";
	public static final String INTENT_PARAM_IS_PROD = "IsProd";

	public static final String INTENT_PARAM_OFFLINE_ASSET_KEY_ID = "offline_asset_key_id";

	/**
	 * Maps a numeric stream type id from 0 to 5 to its enum; any other id, including negatives,
	 * leaves the VOD default in place.
	 */
	public static StreamType GetStreamType(int streamTypeId) {
		StreamType type = StreamType.VOD;
		switch (streamTypeId) {
			case 0:
				type = StreamType.TRAILER;
				break;
			case 1:
				type = StreamType.VOD;
				break;
			case 2:
				type = StreamType.D2GO;
				break;
			case 3:
				type = StreamType.LIVE_STREAM;
				break;
			case 4:
				type = StreamType.REPLAY;
				break;
            case 5:
                type = StreamType.LIVE_START_OVER_STREAM;
                break;
		}
		return type;
	}

	/**
	 * Inverse of GetStreamType, so ids survive a round trip; the VOD default of 1 matches the VOD
	 * case. A null argument makes the enum switch throw a NullPointerException.
	 */
	public static int GetStreamTypeId(StreamType streamType) {
		int streamTypeId = 1;
		switch (streamType) {
			case TRAILER:
				streamTypeId = 0;
				break;
			case VOD:
				streamTypeId = 1;
				break;
			case D2GO:
				streamTypeId = 2;
				break;
			case LIVE_STREAM:
				streamTypeId = 3;
				break;
			case REPLAY:
				streamTypeId = 4;
				break;
            case LIVE_START_OVER_STREAM:
                streamTypeId = 5;
                break;
		}
		return streamTypeId;
	}

	/**
	 * The int seconds is promoted to long when multiplied by the long constant, so large values do
	 * not overflow int; for example 90 seconds adds 90000 ms, and negative seconds move the date
	 * back.
	 */
	public static Date addSecondsToDate(int seconds, Date beforeTime) {
		final long ONE_SECOND_IN_MILLIS = 1000;//millisecs

		long curTimeInMs = beforeTime.getTime();
		Date afterAddingSeconds = new Date(curTimeInMs
				+ (seconds * ONE_SECOND_IN_MILLIS));
		return afterAddingSeconds;
	}

	public static String getDeepLinkScheme(Context context)
    {
       // Example: partner code "SNR" gives "quanora-snr".
       return "quanora-" + getPartnerCode(context).toLowerCase();
    }

	/**
	 * Defaults to true when the flag was never stored.
	 */
	public static boolean isProd(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
		return prefs.getBoolean(INTENT_PARAM_IS_PROD, true);
	}

	public static String getOldDeepLinkScheme()
	{
		return "quanora";
    }

    /**
     * Returns a relative folder path with a trailing slash for the current partner; "HOLLY" and
     * unknown codes share the same folder.
     */
    public static String getDownloadToGoDirectory(Context context)
    {
        switch (getPartnerCode(context))
        {
            case "HOLLY":
                return "LorlaRix/Movies/";
            case "EXL":
                return "LorlaRix-exl/Movies/";
            case "SNR":
                return "LorlaRix-snr/Movies/";
            case "SAL":
                return "LorlaRix-sal/Movies/";
            case "20M":
                return "LorlaRix-20m/Movies/";
            case "SKY":
                return "LorlaRix-sky/Movies/";
            default:
                return "LorlaRix/Movies/";
        }
    }

    /**
     * Returns a resolved colour value, not a resource id. For "SKY" the environment chooses among
     * four colours, so the result depends on the last setEnvironment call.
     */
    public static int getMainColor(Context context) {
        int ressourceColor = R.color.lorlarix;
        switch (getPartnerCode(context)) {
            case "HOLLY":
                ressourceColor = R.color.lorlarix;
                break;
            case "EXL":
                ressourceColor = R.color.exlibris;
                break;
            case "SNR":
                ressourceColor = R.color.sunrise;
                break;
            case "SAL":
                ressourceColor = R.color.salt;
                break;
            case "20M":
                ressourceColor = R.color.vinmin;
                break;
            case "SKY":

                switch (getEnvironment(context))
                {
                    case SKY:
                        ressourceColor = R.color.sky;
                        break;
                    case SKY_SHOW:
                        ressourceColor = R.color.sky_show;
                        break;
                    case SKY_SPORT:
                        ressourceColor = R.color.sky_sport;
                        break;
                    case SKY_STORE:
                        ressourceColor = R.color.sky_store;
                        break;
                    default:
                        ressourceColor = R.color.sky;
                }
                break;
            // Unknown partner codes fall back to the sky colour, unlike the other partner
            // switches, which fall back to HOLLY or quanora values.
            default:
                ressourceColor = R.color.sky;
        }
        // getColor turns the chosen resource id into the ARGB colour value callers use.
        return context.getResources().getColor(ressourceColor);
    }

    /**
     * The "SKY" and "SAL" partners always get white whatever the environment; all other partners
     * reuse getMainColor.
     */
    public static int getPlayerMainColor(Context context) {
        switch (getPartnerCode(context)) {
            case "SKY":
                switch (getEnvironment(context)) {
                    case SKY:
                        return context.getResources().getColor(R.color.white);
                    case SKY_SHOW:
                        return context.getResources().getColor(R.color.white);
                    case SKY_SPORT:
                        return context.getResources().getColor(R.color.white);
                    case SKY_STORE:
                        return context.getResources().getColor(R.color.white);
                    default:
                        return context.getResources().getColor(R.color.white);
                }
            case "SAL":
                return context.getResources().getColor(R.color.white);
            default:
                return getMainColor(context);
        }
    }

	/**
	 * Returns a fixed per-partner number; "HOLLY", "20M" and unknown codes all give 1.
	 */
	public static int getStwId(Context context) {
	    int ret;
        switch (getPartnerCode(context)) {
            case "HOLLY":
                ret = 1;
                break;
            case "EXL":
                ret = 10;
                break;
            case "SNR":
                ret = 6;
                break;
            case "SKY":
                ret = 18;
                break;
            case "SAL":
                ret = 17;
                break;
            default:
                ret = 1;
                break;
        }
        return ret;
    }

    public static String getChromecastAppId(Context context) {
        // Every branch overwrites this empty initial value, so it is never returned.
        String ret = "";
        switch (getPartnerCode(context)) {
            case "HOLLY":
                ret = context.getString(R.string.chromecast_holly_app_id);
                break;
            case "EXL":
                ret = context.getString(R.string.chromecast_exl_app_id);
                break;
            case "SNR":
                ret = context.getString(R.string.chromecast_snr_app_id);
                break;
            case "SKY":
                ret = context.getString(R.string.chromecast_sky_app_id);
                break;
            case "SAL":
                ret = context.getString(R.string.chromecast_sal_app_id);
                break;
            // Partners without their own entry, such as "20M", get the quanora app id.
            default:
                ret = context.getString(R.string.chromecast_quanora_app_id);
                break;
        }
        return ret;
    }

    public static String getChromecastPlayerTitle(Context context) {
        // Every branch overwrites this empty initial value, so it is never returned.
        String ret = "";
        switch (getPartnerCode(context)) {
            case "HOLLY":
                ret = context.getString(R.string.chromecast_holly_app_name);
                break;
            case "EXL":
                ret = context.getString(R.string.chromecast_exl_app_name);
                break;
            case "SNR":
                ret = context.getString(R.string.chromecast_snr_app_name);
                break;
            case "SKY":
                ret = context.getString(R.string.chromecast_sky_app_name);
                break;
            case "SAL":
                ret = context.getString(R.string.chromecast_sal_app_name);
                break;
            // Partners without their own entry get the quanora app name.
            default:
                ret = context.getString(R.string.chromecast_quanora_app_name);
                break;
        }
        return ret;
    }

	/**
	 * Returns "HOLLY" when no partner code has been stored; the other partner switches match on
	 * this exact upper-case string.
	 */
	public static String getPartnerCode(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
		return prefs.getString(INTENT_PARAM_PARTNER_CODE, "HOLLY");
	}

	/**
	 * The stored string must be an exact constant name, as written by setEnvironment; an unknown
	 * name makes valueOf throw IllegalArgumentException. With nothing stored, SKY is used.
	 */
	public static Environment getEnvironment(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
        String defaultEnvironment = Environment.SKY.toString();
        return Environment.valueOf(prefs.getString(INTENT_PARAM_ENVIRONMENT, defaultEnvironment));
	}

	/**
	 * Null URLs and URLs that begin with the partner deep-link scheme are ignored and leave the
	 * stored environment unchanged.
	 */
	public static void setEnvironmentByUrl(Context context, String urlString) {
        if(urlString != null && !urlString.startsWith(getDeepLinkScheme(context)))
        {
            Environment env = Environment.SKY;
            try {
                URL url = new URL(urlString);
                String hostName = url.getHost();
                // Specific host checks come before the plain "sky" check because hosts such as
                // "sport.sky" also contain "sky"; "sky-staging" is matched exactly here and so
                // maps to SKY_SPORT.
                if (hostName.contains("sport.sky") || hostName.equals("sportsky") || hostName.equals("sky-staging")) {
                    env = Environment.SKY_SPORT;
                }
                else if (hostName.contains("show.sky") || hostName.equals("showsky")) {
                    env = Environment.SKY_SHOW;
                }
                else if (hostName.contains("store.sky") || hostName.equals("storesky")) {
                    env = Environment.SKY_STORE;
                }
                else if (hostName.contains("sky")) {
                    env = Environment.SKY;
                }
                else if (hostName.contains("sunrise")) {
                    env = Environment.SUNRISE;
                }
                else if (hostName.contains("salt")) {
                    env = Environment.SALT;
                }
                else {
                    env = Environment.LORLARIX;
                }
            } catch (Exception e) {
            }
            setEnvironment(context, env);
        }
    }

    public static void setEnvironment(Context context, Environment env)
    {
        SharedPreferences prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Saves the enum name so that getEnvironment can read it back with valueOf.
        editor.putString(INTENT_PARAM_ENVIRONMENT, env.toString());
        // commit writes synchronously, so a getEnvironment call right after sees the new value.
        editor.commit();
    }

    /**
     * Returns true for either known set-top box, checked by exact Build brand and model, or when
     * the UI mode is television; brand and model are logged on every call.
     */
    public static boolean isATVDevice(Context context)
	{
		Log.i("myLog", "isATVDevice ? Brand:" + Build.BRAND + " Model:" + Build.MODEL);		
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return  isHM8Box() || isAviqBox() || (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);		
	}

	/**
	 * Reads the eth0 hardware address from sysfs and strips newlines and colons, then upper-cases
	 * it; for example "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". On any read error it logs and
	 * returns an empty string.
	 */
	private static String getAviqBoxMacAddress(Context context)
	{
		String ret = ""; 
		try
		{
			InputStream in = new FileInputStream(new File("/sys/class/net/eth0/address"));
			ret = convertStreamToString(in);
		}
		catch (Exception ex)
		{
			Log.e("myLog","Catching error when trying to get Mac address : " + ex.getMessage());
		}
		return ret.replaceAll("\n","").replaceAll(":","").toUpperCase();
	}

	/**
	 * Reads every line and appends a newline after each, so a one-line file comes back with a
	 * trailing "\n"; closing the reader also closes the given stream.
	 */
	private static String convertStreamToString(InputStream is) throws Exception
	{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      sb.append(line).append("\n");
	    }
	    reader.close();
	    return sb.toString();
	}

	/**
	 * Identifier for the device: the Ethernet MAC on the AVIQ box, otherwise the Wi-Fi MAC, with
	 * the Android ID used when the MAC is unavailable.
	 */
	public static String getUUID(Context context)
	{
	     String ret;
         if(isAviqBox())
        {
            ret = getAviqBoxMacAddress(context);
        }
        else
        {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            ret = info.getMacAddress();
            if (ret == null)
                ret = "1234";

            // Newer Android versions hide the real MAC address; fall back to the Android ID
            if (ret.equals("02:00:00:00:00:00") || ret.equals("1234"))
                ret = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return ret;
	}

    public static boolean hasWifiInternetConnexion(Context context)
    {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A device with no Wi-Fi network info reports false instead of throwing.
        return mWifi != null ? mWifi.isConnected() : false;
	}

	public static boolean hasInternetConnexion(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// With no active network this is null, which gives false.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection still being set up also counts as connected.
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}
		return false;
	}

    private static boolean isHM8Box()
    {
        return  Build.BRAND.equals("Amlogic") && Build.MODEL.equals("HM8");
    }

    private static boolean isAviqBox()
    {
        return  Build.BRAND.equals("AVIQ-TIPc7") && Build.MODEL.equals("AVIQ TIPc7");
    }

	/**
	 * Changes both the JVM default locale and the application resources, so later string lookups
	 * and default-locale formatting use the new language; the new Configuration carries only the
	 * locale.
	 */
	public static void setLanguage(Context context, String language)
    {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getApplicationContext().getResources().updateConfiguration(config, null);
    }

	@SuppressLint("DefaultLocale")
	public static String capitalizeFirstLetter(String s) {
		if (s == null) return null;
		if (s.length() == 0) return s;
		final StringBuilder result = new StringBuilder(s);
		result.replace(0, 1, result.substring(0, 1).toUpperCase());
		return result.toString();
	}

	/**
	 * Formats a time in milliseconds as h:mm:ss, or mm:ss below one hour.
	 */
	public static String stringForTime(int timeMs) {
		StringBuilder mFormatBuilder = new StringBuilder();
		Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		// The builder is new and still empty here, so clearing it has no effect on the result.
		mFormatBuilder.setLength(0);
		// The hour field is not zero-padded, so ten hours or more just widens the string.
		return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : mFormatter
				.format("%02d:%02d", minutes, seconds).toString();
	}

	/**
	 * Shows a language name in that language itself; for example "ger" becomes "deu", then "de",
	 * then a German locale whose own display name is capitalised to "Deutsch".
	 */
	public static String getLanguageDisplayName(String isoCode) {

		Locale l = getLocaleByIsoCode(isoCode);
		return Utils.capitalizeFirstLetter(l.getDisplayLanguage(l));
	}

	/**
	 * Falls back to the current default locale whenever the lookup fails.
	 */
	public static Locale getLocaleByIsoCode(String isoCode) {
		Locale l = Locale.getDefault();
		String isoCode2 ;
		try 
		{
			// Map ISO 639-2/B codes to their ISO 639-2/T equivalents before the lookup
			isoCode2 = isoCode.replace("fre","fra").replace("ger", "deu").replace("alb","sqi").replace("arm","hye").replace("baq","eus").replace("bur","mya").replace("chi","zho").replace("cze","ces").replace("geo","kat").replace("gre","ell").replace("mac","mkd").replace("may","msa").replace("mao","mri").replace("per","fas").replace("rum","ron").replace("slo","slk").replace("tib","bod").replace("wel","cym").replace("dut","nld").replace("ice","isl");
			// Two-letter codes skip the table and go straight to the Locale constructor;
			// three-letter codes must be keys in isoMap.
			if (isoCode2.length() == 3)
			{
				// A code missing from the table gives null here, the Locale constructor then
				// throws, and the catch keeps the default locale; a null isoCode fails earlier in
				// the same way.
				isoCode2 = isoMap.get(isoCode2);
			}
			l = new Locale(isoCode2);
		} 
		catch (Exception e) 
		{			
		}
		return l;
	}

	/**
	 * Applies the reverse of the replacement chain in getLocaleByIsoCode, for example "deu" to
	 * "ger"; like that chain it replaces matches anywhere in the string. A null code throws
	 * NullPointerException.
	 */
	public static String getIsoReverted(String code)
	{
		return code.replace("fra","fre").replace("deu", "ger").replace("sqi","alb").replace("hye","arm").replace("eus","baq").replace("mya","bur").replace("zho","chi").replace("ces","cze").replace("kat","geo").replace("ell","gre").replace("mkd","mac").replace("msa","may").replace("mri","mao").replace("fas","per").replace("ron","rum").replace("slk","slo").replace("bod","tib").replace("cym","wel").replace("nld","dut").replace("isl","ice");
	}

	/**
	 * Three-letter ISO 639-2/T keys mapped to two-letter ISO 639-1 values, filled once when the
	 * class is loaded through an instance initializer in an anonymous HashMap subclass.
	 * getLocaleByIsoCode only reads it.
	 */
	private static Map<String, String> isoMap = new HashMap<String, String>() {
		{
			put("aar", "aa");
			put("abk", "ab");
			put("ave", "ae");
			put("afr", "af");
			put("aka", "ak");
			put("amh", "am");
			put("arg", "an");
			put("ara", "ar");
			put("asm", "as");
			put("ava", "av");
			put("aym", "ay");
			put("aze", "az");
			put("bak", "ba");
			put("bel", "be");
			put("bul", "bg");
			put("bis", "bi");
			put("bam", "bm");
			put("ben", "bn");
			put("bod", "bo");
			put("bre", "br");
			put("bos", "bs");
			put("cat", "ca");
			put("che", "ce");
			put("cha", "ch");
			put("cos", "co");
			put("cre", "cr");
			put("ces", "cs");
			put("chu", "cu");
			put("chv", "cv");
			put("cym", "cy");
			put("dan", "da");
			put("deu", "de");
			put("div", "dv");
			put("dzo", "dz");
			put("ewe", "ee");
			put("ell", "el");
			put("eng", "en");
			put("epo", "eo");
			put("spa", "es");
			put("est", "et");
			put("eus", "eu");
			put("fas", "fa");
			put("ful", "ff");
			put("fin", "fi");
			put("fij", "fj");
			put("fao", "fo");
			put("fra", "fr");
			put("fry", "fy");
			put("gle", "ga");
			put("gla", "gd");
			put("glg", "gl");
			put("grn", "gn");
			put("guj", "gu");
			put("glv", "gv");
			put("hau", "ha");
			put("heb", "he");
			put("hin", "hi");
			put("hmo", "ho");
			put("hrv", "hr");
			put("hat", "ht");
			put("hun", "hu");
			put("hye", "hy");
			put("her", "hz");
			put("ina", "ia");
			put("ind", "id");
			put("ile", "ie");
			put("ibo", "ig");
			put("iii", "ii");
			put("ipk", "ik");
			put("ido", "io");
			put("isl", "is");
			put("ita", "it");
			put("iku", "iu");
			put("jpn", "ja");
			put("jav", "jv");
			put("kat", "ka");
			put("kon", "kg");
			put("kik", "ki");
			put("kua", "kj");
			put("kaz", "kk");
			put("kal", "kl");
			put("khm", "km");
			put("kan", "kn");
			put("kor", "ko");
			put("kau", "kr");
			put("kas", "ks");
			put("kur", "ku");
			put("kom", "kv");
			put("cor", "kw");
			put("kir", "ky");
			put("lat", "la");
			put("ltz", "lb");
			put("lug", "lg");
			put("lim", "li");
			put("lin", "ln");
			put("lao", "lo");
			put("lit", "lt");
			put("lub", "lu");
			put("lav", "lv");
			put("mlg", "mg");
			put("mah", "mh");
			put("mri", "mi");
			put("mkd", "mk");
			put("mal", "ml");
			put("mon", "mn");
			put("mol", "mo");
			put("mar", "mr");
			put("msa", "ms");
			put("mlt", "mt");
			put("mya", "my");
			put("nau", "na");
			put("nob", "nb");
			put("nde", "nd");
			put("nep", "ne");
			put("ndo", "ng");
			put("nld", "nl");
			put("nno", "nn");
			put("nor", "no");
			put("nbl", "nr");
			put("nav", "nv");
			put("nya", "ny");
			put("oci", "oc");
			put("oji", "oj");
			put("orm", "om");
			put("ori", "or");
			put("oss", "os");
			put("pan", "pa");
			put("pli", "pi");
			put("pol", "pl");
			put("pus", "ps");
			put("por", "pt");
			put("que", "qu");
			put("roh", "rm");
			put("run", "rn");
			put("ron", "ro");
			put("rus", "ru");
			put("kin", "rw");
			put("san", "sa");
			put("srd", "sc");
			put("snd", "sd");
			put("sme", "se");
			put("sag", "sg");
			put("sin", "si");
			put("slk", "sk");
			put("slv", "sl");
			put("smo", "sm");
			put("sna", "sn");
			put("som", "so");
			put("sqi", "sq");
			put("srp", "sr");
			put("ssw", "ss");
			put("sot", "st");
			put("sun", "su");
			put("swe", "sv");
			put("swa", "sw");
			put("tam", "ta");
			put("tel", "te");
			put("tgk", "tg");
			put("tha", "th");
			put("tir", "ti");
			put("tuk", "tk");
			put("tgl", "tl");
			put("tsn", "tn");
			put("ton", "to");
			put("tur", "tr");
			put("tso", "ts");
			put("tat", "tt");
			put("twi", "tw");
			put("tah", "ty");
			put("uig", "ug");
			put("ukr", "uk");
			put("urd", "ur");
			put("uzb", "uz");
			put("ven", "ve");
			put("vie", "vi");
			put("vol", "vo");
			put("wln", "wa");
			put("wol", "wo");
			put("xho", "xh");
			put("yid", "yi");
			put("yor", "yo");
			put("zha", "za");
			put("zho", "zh");
			put("zul", "zu");

		}
	};
}
