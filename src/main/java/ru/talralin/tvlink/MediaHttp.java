/*
 * Helpers for playing media links: kind sorts a link into torrent, direct file or web page, and
 * the rest fetch a link over HTTP and identify its stream format from its first bytes. open
 * follows redirects itself, passing forwarded headers through scoped on each hop. It returns a
 * Response that owns the connection and decoded stream until closed. inspect and sniff read at
 * most 64 KB through it, re-running format after each chunk and stopping once known accepts the
 * result. sniff also bounds the whole exchange by a deadline, which timeout turns into per-call
 * limits.
 */
package ru.talralin.tvlink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public final class MediaHttp {
    private MediaHttp() { }
    public static String kind(String link) {
        if (TorrentLinks.torrent(link)) return "torrent";
        try {
            String path = new URI(link).getPath().toLowerCase(Locale.ROOT);
            if (path.matches(".*\\.(mp4|m4v|mkv|webm|m3u8|mpd|ts|m2ts|mov|mp3|aac|flac|ogg)$")
                    || path.contains("/udp/") || path.contains("/rtp/")) return "direct";
        } catch (Exception ignored) { }
        return "page";
    }
    public static Map<String, String> scoped(String target, String pageHost, Map<String, String> source) {
        Map<String, String> out = new HashMap<>(); String targetHost;
        try { targetHost = new URI(target).getHost(); } catch (Exception e) { targetHost = ""; }
        for (Map.Entry<String, String> e : source.entrySet()) {
            String name = e.getKey(), value = e.getValue();
            // Only a fixed set of browser-like headers pass, with values up to 8192 chars and free
            // of CR, LF and NUL so a value cannot split into extra header lines. Cookie passes
            // only when the target host equals the page host, ignoring case; an unparseable target
            // gets an empty host and so never receives cookies.
            if (value != null && value.length() <= 8192 && !value.matches("(?s).*[\\r\\n\\x00].*") && (name.equalsIgnoreCase("User-Agent") || name.equalsIgnoreCase("Accept") || name.equalsIgnoreCase("Accept-Language") || name.equalsIgnoreCase("Sec-Fetch-Mode") || name.equalsIgnoreCase("Referer") || name.equalsIgnoreCase("Origin") || (name.equalsIgnoreCase("Cookie") && pageHost.equalsIgnoreCase(targetHost)))) out.put(name, value);
        }
        return out;
    }
    public static Response open(String source, String pageHost, Map<String, String> headers, String range) throws IOException {
        return open(source, pageHost, headers, range, 0L);
    }
    /**
     * Turns an absolute deadline into a timeout in ms clamped to 1..maximum, where a deadline of 0
     * means none. Example: 3 s left with maximum 12000 gives 3000, while under 1 ms left rounds to
     * 0 and throws. An interrupted thread throws first, which is how a caller cancels.
     */
    private static int timeout(long deadlineNanos, int maximum) throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(I18n.t("Открытие отменено."));
        if (deadlineNanos == 0) return maximum;
        long remaining = (deadlineNanos - System.nanoTime()) / 1000000L;
        if (remaining <= 0) throw new SocketTimeoutException(I18n.t("Источник не ответил вовремя."));
        return (int) Math.min(maximum, Math.max(1L, remaining));
    }
    private static Response open(String source, String pageHost, Map<String, String> headers, String range, long deadlineNanos) throws IOException {
        String current = source;
        // At most five requests. Headers are rescoped on each hop, so a redirect to another host
        // drops the Cookie.
        for (int hop = 0; hop < 5; hop++) {
            if (!Protocol.httpMedia(current)) throw new IOException(I18n.t("Недопустимый адрес видеопотока."));
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            try {
                conn.setInstanceFollowRedirects(false); conn.setConnectTimeout(timeout(deadlineNanos, 5000)); conn.setReadTimeout(timeout(deadlineNanos, 12000));
                conn.setRequestProperty("Accept-Encoding", "identity");
                for (Map.Entry<String,String> e : scoped(current, pageHost, headers).entrySet()) conn.setRequestProperty(e.getKey(), e.getValue());
                if (range != null) conn.setRequestProperty("Range", range);
                // The read timeout is recomputed after the response arrives because waiting for it
                // used up part of the deadline.
                int status = conn.getResponseCode(); conn.setReadTimeout(timeout(deadlineNanos, 12000));
                // Only these codes redirect; other 3xx codes such as 304 fall through to the
                // non-2xx error below.
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String location = conn.getHeaderField("Location"); if (location == null) throw new IOException(I18n.t("Пустое перенаправление источника."));
                    String next = new URL(new URL(current), location).toString();
                    // A move from HTTPS to plain HTTP is refused, while HTTP to HTTPS is allowed.
                    if (current.regionMatches(true, 0, "https:", 0, 6) && !next.regionMatches(true, 0, "https:", 0, 6)) throw new IOException(I18n.t("Источник перенаправляет HTTPS на незащищённый адрес."));
                    conn.disconnect(); current = next; continue;
                }
                if (status < 200 || status >= 300) throw new IOException(I18n.t("Источник видео ответил HTTP ") + status + ".");
                String encoding = conn.getContentEncoding() == null ? "" : conn.getContentEncoding().trim().toLowerCase(Locale.ROOT);
                InputStream input = conn.getInputStream();
                boolean decoded = true;
                // gzip and deflate are unwrapped here, and identity or no header leaves the stream
                // raw; any other encoding is rejected after closing the stream.
                if (encoding.equals("gzip") || encoding.equals("x-gzip")) input = new GZIPInputStream(input);
                else if (encoding.equals("deflate")) input = new InflaterInputStream(input);
                else if (encoding.isEmpty() || encoding.equals("identity")) decoded = false;
                else { input.close(); throw new IOException(I18n.t("Источник использует неподдерживаемое сжатие: ") + encoding + "."); }
                // On success the connection stays open, and the Response now owns it.
                return new Response(conn, current, status, input, decoded);
            } catch (IOException | RuntimeException e) { conn.disconnect(); throw e; }
        }
        throw new IOException(I18n.t("Слишком много перенаправлений источника."));
    }
    public static final class Response implements AutoCloseable {
        public final HttpURLConnection connection; public final String url; public final int code; public final InputStream input; public final long length;
        Response(HttpURLConnection connection, String url, int code, InputStream input, boolean decoded) {
            this.connection = connection; this.url = url; this.code = code; this.input = input;
            // Content-Length counts encoded bytes, so it is used only for an undecoded body;
            // otherwise, or when the header is absent or unparseable, length is -1.
            long known = -1; if (!decoded) try { known = Long.parseLong(connection.getHeaderField("Content-Length")); } catch (Exception ignored) { }
            length = known;
        }
        /**
         * Closes the stream before disconnecting and ignores a failure to close.
         */
        @Override public void close() { try { input.close(); } catch (IOException ignored) { } connection.disconnect(); }
    }

    /**
     * Returns "" for unknown data. HTML is tested first, after trimming and dropping a leading
     * byte-order mark, so an error page never reads as media. HLS needs #EXTM3U plus one of four
     * playlist tags, and DASH matches an MPD element with or without a namespace prefix. MP4 is
     * "ftyp" at bytes 4 to 7 and WebM the EBML start bytes, both checked on the raw bytes.
     */
    public static String format(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8).trim();
        if (text.startsWith("\uFEFF")) text = text.substring(1).trim();
        if (text.matches("(?is)^(<!doctype\\s+html|<html|<head|<body).*")) return "";
        if (text.startsWith("#EXTM3U") && text.matches("(?s).*#EXT-X-(TARGETDURATION|STREAM-INF|MEDIA|MAP):.*")) return "application/x-mpegURL";
        if (text.matches("(?is).*<(?:[a-z0-9_]+:)?MPD\\b.*")) return "application/dash+xml";
        if (data.length >= 12 && data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p') return "video/mp4";
        if (data.length >= 4 && (data[0] & 255) == 0x1a && (data[1] & 255) == 0x45 && (data[2] & 255) == 0xdf && (data[3] & 255) == 0xa3) return "video/webm";
        return "";
    }
    private static Probe result(byte[] data) {
        String mime = format(data); String text = new String(data, StandardCharsets.UTF_8);
        return new Probe(mime, text.contains("#EXT-X-STREAM-INF:"));
    }
    /**
     * Accepts a result once a type is found, except that an HLS playlist counts only when a
     * STREAM-INF line marks it as a master. A media playlist therefore keeps being read to 64 KB
     * or the end of the body before it is returned.
     */
    private static boolean known(Probe result) { return !result.mime.isEmpty() && (result.master || !result.mime.equals("application/x-mpegURL")); }
    public static Probe inspect(String source, String pageHost, Map<String, String> headers) throws IOException {
        // The Range header asks for the first 64 KB. With no deadline, connect and read use the
        // fixed 5 s and 12 s limits.
        try (Response response = open(source, pageHost, headers, "bytes=0-65535")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] chunk = new byte[4096]; int read;
            // Reads at most 64 KB and returns as soon as a format is recognised, so large files
            // are not pulled whole; an HLS playlist is read on until a variant stream shows it is a
            // master playlist.
            while (out.size() < 65536 && (read = response.input.read(chunk, 0, Math.min(chunk.length, 65536 - out.size()))) > 0) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                // Parsing the whole buffer after each 4 KB chunk repeats work but lets detection
                // stop at the earliest chunk that settles the format.
                out.write(chunk, 0, read); Probe result = result(out.toByteArray()); if (known(result)) return result;
            }
            return result(out.toByteArray());
        }
    }
    public static Probe sniff(String source, String pageHost, Map<String, String> headers, int timeoutMillis) throws IOException {
        // The floor of 1 ms means a zero or negative timeout still yields a real deadline.
        long deadline = System.nanoTime() + Math.max(1, timeoutMillis) * 1000000L;
        // No Range header is sent here, and the loop stops at 64 KB on its own.
        try (Response response = open(source, pageHost, headers, null, deadline)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] chunk = new byte[4096];
            while (out.size() < 65536) {
                // Each read gets only the time left: with timeoutMillis 4000 and 3.5 s spent, the
                // read timeout is 500 ms.
                response.connection.setReadTimeout(timeout(deadline, 12000));
                int read = response.input.read(chunk, 0, Math.min(chunk.length, 65536 - out.size())); if (read < 0) break; if (read == 0) continue;
                out.write(chunk, 0, read); byte[] data = out.toByteArray(); Probe result = result(data); if (known(result)) return result;
                String text = new String(data, StandardCharsets.UTF_8).replaceFirst("^\uFEFF", "").trim();
                // An HTML page stops the read at once, and its Probe has an empty mime.
                if (text.matches("(?is)^(<!doctype\\s+html|<html|<head|<body).*")) return result;
            }
            return result(out.toByteArray());
        }
    }
    /**
     * Keeps only the mime, so "" means the format was not recognised.
     */
    public static String probe(String source, String pageHost, Map<String, String> headers) throws IOException { return inspect(source, pageHost, headers).mime; }
    /**
     * mime is "" when format recognised nothing, and master is true when the bytes contain an
     * #EXT-X-STREAM-INF tag.
     */
    public static final class Probe { public final String mime; public final boolean master; Probe(String mime, boolean master) { this.mime = mime; this.master = master; } }
}
