/*
 * Keeps no segment templates, segment lists or BaseURL elements, unlike the library's parser, so
 * the manifest it builds describes tracks but gives no way to load their media.
 */
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;
import android.util.Base64;
import android.util.Xml;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.util.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for ExoPlayer r2.4's DASH manifest parser: MPD type and durations, periods, adaptation
 * sets (content type, language), representations (id, bandwidth, width, height) and the
 * urn:uuid ContentProtection elements with their cenc:pssh, which become the formats' DRM init
 * data.
 */
public class DashManifestParser {

    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(inputStream, null);
            long duration = C.TIME_UNSET;
            long timeShiftBufferDepth = C.TIME_UNSET;
            boolean dynamic = false;
            List<Period> periods = new ArrayList<>();
            List<AdaptationSet> adaptationSets = null;
            List<String[]> representations = null;
            List<DrmInitData.SchemeData> schemeDatas = null;
            String type = null;
            String language = null;
            String schemeIdUri = null;
            for (int event = xpp.next(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                String name = xpp.getName();
                if (event == XmlPullParser.START_TAG) {
                    if (name.equals("MPD")) {
                        dynamic = "dynamic".equals(xpp.getAttributeValue(null, "type"));
                        duration = Util.parseXsDuration(xpp.getAttributeValue(null, "mediaPresentationDuration"));
                        timeShiftBufferDepth = Util.parseXsDuration(xpp.getAttributeValue(null, "timeShiftBufferDepth"));
                    } else if (name.equals("Period")) {
                        adaptationSets = new ArrayList<>();
                        periods.add(new Period(xpp.getAttributeValue(null, "id"), adaptationSets));
                    } else if (name.equals("AdaptationSet")) {
                        type = xpp.getAttributeValue(null, "contentType");
                        if (type == null) {
                            // Only the AdaptationSet's own contentType or mimeType decides the
                            // type here; the library also uses each Representation's mimeType, so
                            // a set typed only on its representations ends up unknown.
                            type = xpp.getAttributeValue(null, "mimeType");
                        }
                        language = xpp.getAttributeValue(null, "lang");
                        representations = new ArrayList<>();
                        schemeDatas = new ArrayList<>();
                    } else if (name.equals("ContentProtection")) {
                        schemeIdUri = xpp.getAttributeValue(null, "schemeIdUri");
                    } else if (name.equals("pssh") && schemeIdUri != null && schemeIdUri.toLowerCase().startsWith("urn:uuid:")) {
                        schemeDatas.add(new DrmInitData.SchemeData(UUID.fromString(schemeIdUri.substring(9)), Base64.decode(xpp.nextText().trim(), Base64.DEFAULT)));
                    } else if (name.equals("Representation")) {
                        representations.add(new String[] {xpp.getAttributeValue(null, "id"), xpp.getAttributeValue(null, "bandwidth"),
                                xpp.getAttributeValue(null, "width"), xpp.getAttributeValue(null, "height")});
                    }
                } else if (event == XmlPullParser.END_TAG && name.equals("AdaptationSet")) {
                    // The formats are made at the end, as ContentProtection may follow the representations
                    DrmInitData drmInitData = schemeDatas.isEmpty() ? null : new DrmInitData(schemeDatas);
                    List<Representation> set = new ArrayList<>();
                    for (String[] r : representations) {
                        set.add(new Representation(new Format(r[0], parseInt(r[1]), parseInt(r[2]), parseInt(r[3]), language, drmInitData)));
                    }
                    adaptationSets.add(new AdaptationSet(parseTrackType(type), set));
                }
            }
            return new DashManifest(duration, dynamic, timeShiftBufferDepth, periods);
        } catch (XmlPullParserException | RuntimeException e) {
            throw new IOException("Invalid manifest " + uri, e);
        }
    }

    private static int parseInt(String value) {
        return value == null ? -1 : Integer.parseInt(value);
    }

    private static int parseTrackType(String contentType) {
        if (contentType == null) {
            return C.TRACK_TYPE_UNKNOWN;
        }
        return contentType.startsWith("video") ? C.TRACK_TYPE_VIDEO : contentType.startsWith("audio") ? C.TRACK_TYPE_AUDIO
                : contentType.startsWith("text") || contentType.startsWith("application") ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_UNKNOWN;
    }
}
