/*
 * inferContentType knows only .mpd, unlike ExoPlayer's, which also recognizes HLS and
 * SmoothStreaming file names.
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ExoPlayer r2.4's utility methods.
 */
public final class Util {

    private static final Pattern XS_DURATION = Pattern.compile("^P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?$");

    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.4.0";
    }

    public static int inferContentType(String fileName) {
        return fileName != null && fileName.toLowerCase().endsWith(".mpd") ? C.TYPE_DASH : C.TYPE_OTHER;
    }

    /**
     * An xs:duration such as "PT1H30M0S" in milliseconds; C.TIME_UNSET for null.
     */
    public static long parseXsDuration(String value) {
        if (value == null) {
            return C.TIME_UNSET;
        }
        Matcher matcher = XS_DURATION.matcher(value);
        // No years or months are read, and a non-matching value throws, where ExoPlayer parses it
        // as a number of hours.
        if (!matcher.matches()) {
            throw new NumberFormatException("Invalid duration: " + value);
        }
        double seconds = 0;
        int[] unitSeconds = {86400, 3600, 60};
        for (int i = 0; i < 3; i++) {
            if (matcher.group(i + 1) != null) {
                seconds += Long.parseLong(matcher.group(i + 1)) * unitSeconds[i];
            }
        }
        if (matcher.group(4) != null) {
            seconds += Double.parseDouble(matcher.group(4));
        }
        return (long) (seconds * 1000);
    }

    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        return outputStream.toByteArray();
    }
}
