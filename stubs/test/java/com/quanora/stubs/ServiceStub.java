/*
 * Serves generated content only: manifests whose segments are not served, plain colour covers,
 * downloads of random bytes, and watch positions held in memory for the life of the JVM.
 */
package com.quanora.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the VOD web service (DorviVio), the Widevine licence proxy and the cover server: one HTTP
 * server on 127.0.0.1 that answers from catalog.json and from the request. The licence proxy refuses
 * every request.
 */
public class ServiceStub {

    private static final String API = "/services/api/";
    private static final String DRM = "services/Widevine/ProxyModular";
    private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    private static final Pattern COVER = Pattern.compile("/movieCover/ch/images/17([dei]?)/(\\d+)\\1\\.jpg");
    private static final Pattern MANIFEST = Pattern.compile("/dash/(movie|trailer|event|channel)/(\\d+)\\.mpd");
    private static final Pattern ZIP = Pattern.compile("/download/(\\d+)\\.zip");

    private final String base;
    private final JSONObject catalog;
    // Watch tracking positions by movie id and device key
    private final Map<String, Long> positions = new ConcurrentHashMap<>();

    private ServiceStub(String base, JSONObject catalog) {
        this.base = base;
        this.catalog = catalog;
    }

    /**
     * Starts the server once per JVM (the base URL is kept in a system property, so every Robolectric
     * sandbox gets the same one) and points the app's three hosts at it.
     */
    public static synchronized String start() throws IOException, JSONException {
        String base = System.getProperty("quanora.stub.url");
        if (base == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            final ServiceStub stub = new ServiceStub(base, new JSONObject(new String(read(ServiceStub.class.getResourceAsStream("/catalog.json")), "UTF-8")));
            server.createContext("/", stub::handle);
            server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "service-stub");
                    t.setDaemon(true);
                    return t;
                }
            }));
            server.start();
            System.setProperty("quanora.stub.url", base);
        }
        System.setProperty("quanora.service.url", base + API.substring(1));
        System.setProperty("quanora.drm.url", base + DRM);
        System.setProperty("quanora.covers.url", base);
        return base;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Matcher m;
            if (path.startsWith(API)) {
                JSONObject answer = api(path.substring(API.length()), q, ex.getRemoteAddress().getAddress().getHostAddress());
                send(ex, answer == null ? 404 : 200, "application/json", answer == null ? new byte[0] : answer.toString().getBytes("UTF-8"));
            } else if (path.equals("/" + DRM)) {
                read(ex.getRequestBody());
                send(ex, 403, "text/plain", new byte[0]);
            } else if ((m = MANIFEST.matcher(path)).matches() && find(m.group(1), Integer.parseInt(m.group(2))) != null) {
                String mpd = manifest(m.group(1), find(m.group(1), Integer.parseInt(m.group(2))), "dash_widevine".equals(q.get("streamType")));
                send(ex, 200, "application/dash+xml", mpd.getBytes("UTF-8"));
            } else if ((m = COVER.matcher(path)).matches() && find("movie", Integer.parseInt(m.group(2))) != null) {
                send(ex, 200, "image/jpeg", cover(find("movie", Integer.parseInt(m.group(2))), m.group(1)));
            } else if ((m = ZIP.matcher(path)).matches() && find("movie", Integer.parseInt(m.group(1))) != null) {
                send(ex, 200, "application/zip", zip(find("movie", Integer.parseInt(m.group(1)))));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    private JSONObject api(String endpoint, Map<String, String> q, String ip) throws Exception {
        if (endpoint.startsWith("Player/") && endpoint.endsWith("WatchTracking1")) {
            return watchTracking(endpoint.substring(7, endpoint.length() - 14), new JSONObject(q.get("watchTracking")), ip);
        }
        String token = q.get("token");
        JSONObject ret;
        switch (endpoint) {
            case "Movie/GetUrlByToken":
                JSONObject movie = findBy("movies", "token", token);
                if (movie != null) {
                    return stream(q, "movie", movie, 1);
                }
                for (int i = 0; i < catalog.getJSONArray("movies").length(); i++) {
                    movie = catalog.getJSONArray("movies").getJSONObject(i);
                    if (movie.has("trailer") && movie.getJSONObject("trailer").getString("token").equals(token)) {
                        return stream(q, "trailer", movie, 0);
                    }
                }
                return stream(q, "movie", null, 0);
            case "Movie/GetUrlByEventToken":
                JSONObject event = findBy("events", "token", token);
                return stream(q, "event", event, event != null && event.getBoolean("isReplay") ? 4 : 3);
            case "App/GetStreamUrlByToken":
                JSONObject s = findBy("streams", "token", token);
                return stream(q, s == null ? "movie" : s.getString("kind"), s == null ? null : find(s.getString("kind"), s.getInt("id")), s == null ? 0 : s.getInt("playerTemplate"));
            case "Movie/GetChannel":
                return stream(q, "channel", findBy("channels", "id", q.get("channelId")), 3);
            case "Movie/GetMovie":
                movie = findBy("movies", "id", q.get("movieId"));
                ret = answer(q, movie, "UNKNOWN_MOVIE");
                if (movie != null && ret.getJSONObject("ReturnCode").getString("Code").equals("SUCCESS")) {
                    ret.put("Movie", new JSONObject().put("Title", movie.getString("title")));
                }
                return ret;
            case "Movie/GetDownloadableUrl":
                movie = findBy("movies", "id", q.get("movieId"));
                ret = answer(q, movie, "UNKNOWN_MOVIE");
                if (movie != null && ret.getJSONObject("ReturnCode").getString("Code").equals("SUCCESS")) {
                    ret.put("Url", base + "download/" + movie.getInt("id") + ".zip");
                    ret.put("LicenseDuration", String.valueOf(catalog.getInt("licenseDuration")));
                    // The protected manifest, from which the app asks the offline licence
                    ret.put("LicenseUrl", base + "dash/movie/" + movie.getInt("id") + ".mpd?streamType=" + q.get("streamType"));
                }
                return ret;
            default:
                return null;
        }
    }

    private JSONObject answer(Map<String, String> q, JSONObject item, String unknown) throws JSONException {
        boolean partner = false;
        for (int i = 0; i < catalog.getJSONArray("partners").length(); i++) {
            partner |= catalog.getJSONArray("partners").getString(i).equals(q.get("wsUserKey"));
        }
        String code = item == null ? unknown : !partner ? "UNKNOWN_PARTNER" : "SUCCESS";
        return new JSONObject().put("ReturnCode", new JSONObject().put("Code", code));
    }

    /**
     * A Stream as the app reads it; kind is movie, trailer (item is its movie), event or channel.
     */
    private JSONObject stream(Map<String, String> q, String kind, JSONObject item, int playerTemplate) throws Exception {
        JSONObject ret = answer(q, item, "UNKNOWN_TOKEN");
        boolean ok = ret.getJSONObject("ReturnCode").getString("Code").equals("SUCCESS");
        String streamType = q.containsKey("streamType") ? q.get("streamType") : "dash";
        int id = ok ? item.getInt("id") : 0;
        String title = ok ? item.getString("title") : "";
        boolean movie = kind.equals("movie") || kind.equals("trailer");
        JSONObject download = null;
        if (ok && kind.equals("movie")) {
            download = new JSONObject().put("IdUser", item.getInt("idUser")).put("IdVod", item.getInt("idVod"))
                    .put("IdDevice", catalog.getJSONObject("devices").optInt(q.get("deviceType"))).put("IdMovie", id);
        }
        int cstId = !ok || kind.equals("trailer") ? 0 : kind.equals("event") ? find("channel", item.getInt("channelId")).getInt("cstId") : item.getInt("cstId");
        ret.put("Url", ok ? base + "dash/" + kind + "/" + id + ".mpd?streamType=" + streamType : "");
        ret.put("Download", download == null ? JSONObject.NULL : download);
        ret.put("LicenseUrl", ok && streamType.equals("dash_widevine") ? base + DRM : JSONObject.NULL);
        ret.put("CoverUrl", ok && movie ? base + "movieCover/ch/images/17/" + id + ".jpg" : "");
        ret.put("CstId", cstId);
        ret.put("Title", title);
        ret.put("IsReplay", ok && kind.equals("event") && item.getBoolean("isReplay"));
        ret.put("MonitoringInfo", ok ? kind + "/" + id + "/" + title : "");
        ret.put("PlayerTemplate", playerTemplate);
        return ret;
    }

    /**
     * Init answers the stored position; Start stores a position that is not 0 (0 is a start from the
     * beginning, so the stored one is answered and the player resumes); Update and Stop store theirs.
     */
    private JSONObject watchTracking(String type, JSONObject tracking, String ip) throws JSONException {
        String key = tracking.optInt("MovId") + "/" + tracking.optString("DeviceKey");
        long position = tracking.optLong("CurrentPosition");
        if (type.equals("Update") || type.equals("Stop") || (type.equals("Start") && position > 0)) {
            positions.put(key, position);
        } else if (!type.equals("Init") && !type.equals("Start")) {
            return null;
        }
        tracking.put("Ip", ip);
        tracking.put("CurrentPosition", positions.containsKey(key) ? positions.get(key) : 0L);
        return new JSONObject().put("WatchTracking", tracking);
    }

    private String manifest(String kind, JSONObject item, boolean protect) throws Exception {
        // Events show on their channel: its renditions, its languages
        JSONObject media = kind.equals("event") ? find("channel", item.getInt("channelId")) : item;
        boolean live = kind.equals("channel") || (kind.equals("event") && !item.getBoolean("isReplay"));
        int seconds = kind.equals("trailer") ? item.getJSONObject("trailer").getInt("duration") : item.optInt("duration");
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        x.append("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" minBufferTime=\"PT2S\"");
        if (live) {
            x.append(" type=\"dynamic\" availabilityStartTime=\"1970-01-01T00:00:00Z\" minimumUpdatePeriod=\"PT10S\" timeShiftBufferDepth=\"").append(duration(media.getInt("timeShift"))).append("\">\n");
        } else {
            x.append(" type=\"static\" mediaPresentationDuration=\"").append(duration(seconds)).append("\">\n");
        }
        x.append(" <Period id=\"0\" start=\"PT0S\">\n");
        // The segment files this template names get 404 from handle, since no path pattern matches
        // them.
        x.append("  <SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"1\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\"/>\n");
        String protection = protect ? "   <ContentProtection schemeIdUri=\"urn:uuid:" + WIDEVINE + "\"><cenc:pssh>" + pssh(kind + "/" + item.getInt("id")) + "</cenc:pssh></ContentProtection>\n" : "";
        x.append("  <AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">\n").append(protection);
        JSONArray heights = media.getJSONArray("heights");
        for (int i = 0; i < heights.length(); i++) {
            int h = heights.getInt(i);
            int w = (h * 16 / 9 + 1) / 2 * 2;
            x.append("   <Representation id=\"video-").append(h).append("\" bandwidth=\"").append(w * h * 3).append("\" width=\"").append(w)
                    .append("\" height=\"").append(h).append("\" codecs=\"").append(h >= 1080 ? "avc1.640028" : "avc1.4d401f").append("\"/>\n");
        }
        x.append("  </AdaptationSet>\n");
        JSONArray audio = media.getJSONArray("audio");
        for (int i = 0; i < audio.length(); i++) {
            x.append("  <AdaptationSet id=\"").append(1 + i).append("\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"").append(audio.getString(i)).append("\">\n").append(protection);
            x.append("   <Representation id=\"audio-").append(audio.getString(i)).append("\" bandwidth=\"128000\" audioSamplingRate=\"48000\" codecs=\"mp4a.40.2\"/>\n  </AdaptationSet>\n");
        }
        JSONArray text = media.getJSONArray("subtitles");
        for (int i = 0; i < text.length(); i++) {
            x.append("  <AdaptationSet id=\"").append(1 + audio.length() + i).append("\" contentType=\"text\" mimeType=\"text/vtt\" lang=\"").append(text.getString(i)).append("\">\n");
            x.append("   <Representation id=\"text-").append(text.getString(i)).append("\" bandwidth=\"256\"/>\n  </AdaptationSet>\n");
        }
        return x.append(" </Period>\n</MPD>\n").toString();
    }

    /**
     * A Widevine pssh box whose data names a key id and a content id made from the item.
     */
    private static String pssh(String content) throws Exception {
        byte[] kid = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[] {0x08, 0x01, 0x12, 0x10});
        data.write(kid);
        data.write(0x22);
        data.write(content.length());
        data.write(content.getBytes("UTF-8"));
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(box);
        out.writeInt(32 + data.size());
        out.writeBytes("pssh");
        out.writeInt(0);
        out.write(ByteBuffer.allocate(16).putLong(WIDEVINE.getMostSignificantBits()).putLong(WIDEVINE.getLeastSignificantBits()).array());
        out.writeInt(data.size());
        data.writeTo(out);
        return Base64.getEncoder().encodeToString(box.toByteArray());
    }

    private static String duration(int seconds) {
        return "PT" + seconds / 3600 + "H" + seconds / 60 % 60 + "M" + seconds % 60 + "S";
    }

    private static byte[] cover(JSONObject movie, String suffix) throws Exception {
        BufferedImage image = new BufferedImage(120, 170, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The catalog's hex colour fills the cover; no artwork is drawn.
        Color color = new Color(Integer.parseInt(movie.getString("cover"), 16));
        g.setColor(color);
        g.fillRect(0, 0, 120, 170);
        // A darker band, lower for each language version of the cover
        g.setColor(color.darker());
        g.fillRect(0, 110 + 15 * (suffix.isEmpty() ? 0 : 1 + "dei".indexOf(suffix)), 120, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * The movie as downloaded: its protected manifest and a stored media file (64 bytes a second).
     */
    private byte[] zip(JSONObject movie) throws Exception {
        int id = movie.getInt("id");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(id + ".mpd"));
        zip.write(manifest("movie", movie, true).getBytes("UTF-8"));
        byte[] media = new byte[movie.getInt("duration") * 64];
        // Seeded by the movie id, so each download of a movie gives the same bytes, which are not
        // playable media.
        new Random(id).nextBytes(media);
        ZipEntry entry = new ZipEntry(id + ".m4s");
        CRC32 crc = new CRC32();
        crc.update(media);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(media.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(media);
        zip.close();
        return bytes.toByteArray();
    }

    private JSONObject find(String kind, int id) throws JSONException {
        JSONObject item = findBy(kind.equals("trailer") ? "movies" : kind + "s", "id", String.valueOf(id));
        return item != null && kind.equals("trailer") && !item.has("trailer") ? null : item;
    }

    private JSONObject findBy(String list, String field, String value) throws JSONException {
        JSONArray items = catalog.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(field).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            // Sent in parts at a modest pace, so a movie download is seen running for a while
            for (int i = 0; i < body.length; i += 16384) {
                out.write(body, i, Math.min(16384, body.length - i));
                out.flush();
                if (body.length > 65536) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
