/*
 * Checks a fixed update site for a JSON release manifest and downloads the APK it names, rejecting
 * anything outside strict limits. check() fetches the manifest through open(), which follows at
 * most three redirects and only to addresses allowed() accepts, and hands the bounded text to
 * parse(), which builds a Release. download() fetches that release's APK into a temporary file,
 * verifies its length and SHA-256, and renames it to a name carrying the version code and hash so
 * a later call can reuse it. Both fetches fix a deadline up front that every timeout() call
 * measures against. Release.validateArchive compares an APK's package, version, SDK and single
 * signer with the release and the built-in fingerprint, and cleanupInstalled removes cached APKs
 * that are not newer than the installed app.
 */
package ru.talralin.tvlink;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Fail-closed network client for TVLinks' self-update manifest and APK downloads. */
public final class AppUpdateClient {
    /**
     * Required both as the manifest's packageName and as the candidate APK's package in
     * validateArchive.
     */
    public static final String PACKAGE = "ru.talralin.tvlink";
    /** SHA-256 fingerprint that the single signer of a downloaded APK must match. */
    public static final String CERTIFICATE =
            "1021459f3f49c757c5a82374e3bdeffe6266fe420d7f245c476678dc1e0c2f3b";
    /**
     * 64 MiB, 67,108,864 bytes: the upper bound parse accepts for the manifest's size field.
     */
    public static final long MAX_APK = 64L << 20;

    private static final String MANIFEST = "android-update.json";
    /**
     * 65,536: bounds both the manifest byte count read by check() and the character count parse()
     * accepts.
     */
    private static final int MAX_MANIFEST = 64 * 1024;
    /**
     * 12 seconds for the whole manifest check, shared by every redirect hop and every read.
     */
    private static final long BUDGET_NS = 12_000_000_000L;
    /**
     * 180 seconds for the whole APK download, covering the requests, the reads and the final check
     * before the rename.
     */
    private static final long DOWNLOAD_BUDGET_NS = 180_000_000_000L;
    /**
     * The loop in open() runs for redirect counts 0 to 3, so at most four requests are made and
     * the fourth may not redirect again.
     */
    private static final int MAX_REDIRECTS = 3;

    /**
     * Lets the package-private constructor inject how a URL becomes a connection; the public
     * constructor opens it directly.
     */
    interface Connector { HttpURLConnection open(URL url) throws IOException; }

    public static final class Release { public final int versionCode; public final String versionName; public final int minSdk; public final String apk; public final long size; public final String sha256, notes;
        Release(int versionCode, String versionName, int minSdk, String apk, long size, String sha256, String notes) { this.versionCode = versionCode; this.versionName = versionName; this.minSdk = minSdk; this.apk = apk; this.size = size; this.sha256 = sha256; this.notes = notes; }
        /**
         * Strict comparison: a release with the installed code is not newer.
         */
        public boolean newerThan(long installedCode) { return versionCode > installedCode; }
        public boolean compatible(int sdk) { return minSdk <= sdk; }
        /** Rejects a candidate APK whose package, version, SDK or signer does not match this release. */
        public void validateArchive(String packageName, long candidateCode, String candidateName,
                int candidateSdk, String[] signers, long installedCode) throws IOException {
            if (!PACKAGE.equals(packageName) || candidateCode != versionCode
                    || !versionName.equals(candidateName) || candidateCode <= installedCode
                    || candidateSdk != minSdk) throw new IOException(I18n.t(
                    "Скачанный APK не соответствует обновлению TVLinks."));
            // A null array, zero signers or more than one signer are all rejected, even if one of
            // them matches.
            if (signers == null || signers.length != 1 || !CERTIFICATE.equals(signers[0]))
                throw new IOException(I18n.t("Подпись APK отличается от подписи TVLinks. Установка отменена."));
        }
    }
    public interface Progress { void changed(int percent); }

    /**
     * Every manifest rejection shares this one message, so callers cannot tell which field failed.
     */
    private static IOException invalid() { return new IOException(I18n.t("Сайт вернул некорректные сведения об обновлении.")); }

    private static long integer(JSONObject o, String name, long lo, long hi) throws IOException {
        Object v = o.opt(name); if (!(v instanceof Number)) throw invalid();
        Number n = (Number) v; double d = n.doubleValue(); long x = n.longValue();
        // Rejects fractional values by comparing the double with its truncated long, e.g. 22.5
        // gives x = 22 and d != x; NaN and infinities are rejected explicitly, then the inclusive
        // range lo..hi applies.
        if (Double.isNaN(d) || Double.isInfinite(d) || d != x || x < lo || x > hi) throw invalid();
        return x;
    }

    /**
     * Validates structure before handing the text to JSONTokener, then checks each field by type,
     * range or pattern, so any deviation raises invalid() rather than yielding a partial Release.
     */
    public static Release parse(String text) throws IOException {
        if (text == null || text.length() > MAX_MANIFEST) throw invalid();
        // Trims first so a BOM after leading whitespace is still found, then trims again after
        // removing it.
        String s = text.trim(); if (s.startsWith("\uFEFF")) s = s.substring(1).trim();
        // Pre-scan that counts brackets outside string literals; nesting deeper than 8, e.g. nine
        // opening braces in a row, or a closing bracket with nothing open, is rejected before
        // parsing.
        int depth = 0; boolean quoted = false, escaped = false;
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i);
            // Inside a string, the character after a backslash is skipped, so an escaped quote
            // does not end the literal.
            if (quoted) { if (escaped) escaped = false; else if (c == '\\') escaped = true; else if (c == '"') quoted = false; continue; }
            if (c == '"') quoted = true; else if (c == '{' || c == '[') { depth++; if (depth > 8) throw invalid(); }
            else if ((c == '}' || c == ']') && --depth < 0) throw invalid(); }
        if (quoted || depth != 0 || !s.startsWith("{")) throw invalid();
        try { JSONTokener tokener = new JSONTokener(s); Object value = tokener.nextValue();
              // nextClean() returns 0 only at end of input, so text after the closing brace, e.g.
              // "{...}x", is rejected.
              if (!(value instanceof JSONObject) || tokener.nextClean() != 0) throw invalid();
              JSONObject o = (JSONObject) value;
            if (integer(o, "schemaVersion", 1, 1) != 1 || !PACKAGE.equals(o.opt("packageName"))) throw invalid();
            // The casts to int cannot overflow because both ranges lie within int.
            int code = (int) integer(o, "versionCode", 1, 2_100_000_000L), sdk = (int) integer(o, "minSdk", 23, 100);
            long size = integer(o, "size", 1024, MAX_APK);
            Object name = o.opt("versionName"), apk = o.opt("apk"), sha = o.opt("sha256"), notes = o.opt("notes");
            // Accepts forms such as 1.17.0 or 2.0-beta.1: two or three numeric parts of up to four
            // digits and an optional suffix of up to 24 characters.
            if (!(name instanceof String) || !((String) name).matches("[0-9]{1,4}\\.[0-9]{1,4}(?:\\.[0-9]{1,4})?(?:-[a-zA-Z0-9.-]{1,24})?")) throw invalid();
            // The name must start with a letter or digit and may contain no slash, so it stays a
            // single segment under base; any ".." is rejected even where the pattern allows it.
            if (!(apk instanceof String) || !((String) apk).matches("[a-zA-Z0-9][a-zA-Z0-9._-]{0,100}\\.apk") || ((String) apk).contains("..")) throw invalid();
            if (!(sha instanceof String) || !((String) sha).matches("[a-fA-F0-9]{64}")) throw invalid();
            if (notes != null && notes != JSONObject.NULL && (!(notes instanceof String) || ((String) notes).length() > 2000)) throw invalid();
            // The hash is lowercased so it compares equal to the lowercase hex that hash()
            // produces.
            return new Release(code, (String) name, sdk, (String) apk, size, ((String) sha).toLowerCase(Locale.ROOT),
                    notesFor(o, I18n.language()));
        } catch (JSONException e) { throw invalid(); }
    }

    /**
     * Picks release notes for lang from notesByLanguage, falling back to the plain notes and then
     * to an empty string; a notesByLanguage that is present but not an object rejects the whole
     * manifest.
     */
    static String notesFor(JSONObject o, String lang) throws IOException {
        Object baseNotes = o.opt("notes");
        if (baseNotes != null && baseNotes != JSONObject.NULL
                && (!(baseNotes instanceof String) || ((String) baseNotes).length() > 2000)) throw invalid();
        Object localized = o.opt("notesByLanguage");
        if (localized == null || localized == JSONObject.NULL) return baseNotes instanceof String ? (String) baseNotes : "";
        if (!(localized instanceof JSONObject)) throw invalid();
        JSONObject map = (JSONObject) localized;
        // Only the ru and en entries are type and length checked.
        for (String key : new String[]{"ru", "en"}) { Object v = map.opt(key);
            if (v != null && (!(v instanceof String) || ((String) v).length() > 2000)) throw invalid(); }
        String preferred = map.optString(lang, "");
        // An empty localized value counts as missing, so the base notes are used.
        return preferred.isEmpty() ? (baseNotes instanceof String ? (String) baseNotes : "") : preferred;
    }

    private final String base; private final URI origin; private final Connector connector;
    public AppUpdateClient() { this("https://updates.example/", url -> (HttpURLConnection) url.openConnection()); }
    /**
     * origin is parsed from the value Protocol.server returns and anchors every allowed() check.
     */
    AppUpdateClient(String baseUrl, Connector connector) { base = Protocol.server(baseUrl); origin = URI.create(base); this.connector = connector; }

    boolean allowed(String raw) { try { URI u = new URI(raw); int port = u.getPort() == -1 ? 443 : u.getPort();
        int oport = origin.getPort() == -1 ? 443 : origin.getPort(); String path = u.getRawPath();
        return "https".equalsIgnoreCase(u.getScheme()) && origin.getHost().equalsIgnoreCase(u.getHost()) && port == oport
                && u.getRawUserInfo() == null && u.getRawFragment() == null && path != null && path.startsWith(origin.getRawPath())
                && !path.toLowerCase(Locale.ROOT).matches(".*(%2e|%2f|%5c|\\\\|\\.\\.).*"); } catch (Exception e) { return false; } }

    /**
     * Converts the remaining budget to milliseconds and clamps it to 1..cap: 3.2 s left with cap
     * 6,500 gives 3,200; 20 s left gives 6,500. Interruption or an expired budget throws instead.
     */
    private static int timeout(long deadline, int cap) throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(I18n.t("Обновление отменено."));
        long left = (deadline - System.nanoTime()) / 1_000_000L;
        if (left <= 0) throw new SocketTimeoutException(I18n.t("Сайт обновлений не ответил вовремя."));
        return (int) Math.min(cap, Math.max(1, left));
    }

    /**
     * Owns the connection once open() returns it; close() shuts the stream and disconnects.
     */
    private static final class Response implements AutoCloseable {
        final HttpURLConnection connection; final InputStream input; final long length;
        Response(HttpURLConnection connection, InputStream input, long length) { this.connection = connection; this.input = input; this.length = length; }
        @Override public void close() { try { input.close(); } catch (IOException ignored) {} connection.disconnect(); }
    }

    private Response open(String requested, long deadline) throws IOException {
        String url = requested;
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            if (!allowed(url)) throw new IOException(I18n.t("Сайт перенаправил обновление на недопустимый адрес."));
            // handoff is set only once a Response owns the connection; otherwise finally
            // disconnects it, including after each redirect's continue.
            HttpURLConnection c = connector.open(new URL(url)); boolean handoff = false;
            try { c.setRequestMethod("GET"); c.setInstanceFollowRedirects(false); c.setUseCaches(false);
                c.setConnectTimeout(timeout(deadline, 6_500)); c.setReadTimeout(timeout(deadline, 12_000));
                c.setRequestProperty("Accept-Encoding", "identity"); c.setRequestProperty("Cache-Control", "no-cache, no-store");
                c.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive, */*");
                c.setRequestProperty("User-Agent", "TVLinks-Updater/1"); int code = c.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String next = c.getHeaderField("Location"); if (next == null) throw new IOException(I18n.t("Пустое перенаправление сайта обновлений."));
                    // Location may be relative and is resolved against the current URL; the next
                    // iteration checks the result with allowed().
                    url = new URL(new URL(url), next).toString(); continue; }
                if (code != 200) throw new IOException(code == 404 ? I18n.t("Обновление пока не опубликовано на сайте (HTTP 404).")
                        : I18n.t("Сайт обновлений ответил HTTP ") + code + ".");
                InputStream in = c.getInputStream();
                String encoding = c.getContentEncoding();
                // Content-Length describes the compressed body, so it is ignored once decompression is applied.
                boolean compressed = false;
                // A missing, empty or identity encoding leaves the stream raw; only gzip and
                // deflate are unwrapped, and any other encoding closes the stream and fails.
                if (encoding != null && !encoding.isEmpty() && !encoding.equalsIgnoreCase("identity")) {
                    try {
                        if (encoding.equalsIgnoreCase("gzip")) in = new GZIPInputStream(in);
                        else if (encoding.equalsIgnoreCase("deflate")) in = new InflaterInputStream(in);
                        else throw new IOException(I18n.t("Неподдерживаемое сжатие обновления."));
                        compressed = true;
                    } catch (IOException e) { in.close(); throw e; }
                }
                // A length of -1 means unknown, so the callers skip their up-front size check.
                Response response = new Response(c, in, compressed ? -1 : parseLength(c.getHeaderField("Content-Length")));
                handoff = true; return response;
            } finally { if (!handoff) c.disconnect(); }
        }
        throw new IOException(I18n.t("Слишком много перенаправлений сайта обновлений."));
    }
    /**
     * A missing or malformed header yields -1, i.e. unknown length.
     */
    private static long parseLength(String v) { try { return Long.parseLong(v); } catch (Exception ignored) { return -1; } }

    /**
     * The timestamp query parameter changes each call's URL alongside the no-cache headers.
     */
    public Release check() throws IOException { long deadline = System.nanoTime() + BUDGET_NS;
        try (Response r = open(base + MANIFEST + "?check=" + System.currentTimeMillis(), deadline);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (r.length > MAX_MANIFEST) throw invalid(); byte[] buffer = new byte[4096];
            while (true) { r.connection.setReadTimeout(timeout(deadline, 12_000)); int n = r.input.read(buffer);
                // Counts bytes as they arrive, so a body without a length header is still capped
                // at 65,536 bytes.
                if (n < 0) break; if (out.size() + n > MAX_MANIFEST) throw invalid(); out.write(buffer, 0, n); }
            return parse(out.toString("UTF-8")); }
    }

    /**
     * Reads the file in 32 KiB chunks, checking for interruption between chunks, and returns the
     * digest as 64 lowercase hex characters.
     */
    static String hash(File file) throws IOException { try { MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) { byte[] b = new byte[32 * 1024]; int n; while ((n = in.read(b)) != -1) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); d.update(b, 0, n); } }
        // x & 255 stops negative bytes from sign-extending, e.g. (byte) -1 formats as ff.
        StringBuilder h = new StringBuilder(); for (byte x : d.digest()) h.append(String.format(Locale.ROOT, "%02x", x & 255)); return h.toString();
    } catch (NoSuchAlgorithmException e) { throw new IOException(I18n.t("Проверка APK недоступна."), e); } }

    /** Removes downloads that can no longer become newer than the installed app. */
    public static void cleanupInstalled(File directory, long installedVersionCode) {
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // removed.
        File[] files = directory.listFiles(); if (files == null) return;
        for (File file : files) { Matcher match = Pattern.compile("tvlinks-([0-9]+)-[a-f0-9]{64}\\.apk").matcher(file.getName());
            if (!file.isFile() || !match.matches()) continue;
            // A version number too long for a long throws NumberFormatException, and that file is
            // left alone.
            try { if (Long.parseLong(match.group(1)) <= installedVersionCode) file.delete(); } catch (NumberFormatException ignored) {} }
    }

    /**
     * Reuses a cached APK whose length and hash still match; otherwise streams to a temporary
     * .part file that is deleted in finally unless it was renamed into place.
     */
    public File download(Release release, File directory, Progress progress) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException(I18n.t("Нет доступа к папке загрузки обновлений."));
        // Version code and hash in the name let a repeat call find its earlier file and let
        // cleanupInstalled read the version back.
        File target = new File(directory, "tvlinks-" + release.versionCode + "-" + release.sha256 + ".apk");
        if (target.isFile() && target.length() == release.size && hash(target).equals(release.sha256)) {
            progress.changed(100); return target; }
        File part = File.createTempFile("tvlinks-", ".part", directory); boolean ready = false; long deadline = System.nanoTime() + DOWNLOAD_BUDGET_NS;
        try {
        try (Response r = open(base + release.apk, deadline); OutputStream out = new FileOutputStream(part)) {
            // A known length must equal the published size before any byte is written.
            if (r.length >= 0 && r.length != release.size) throw new IOException(I18n.t("Размер APK не совпал. Повторите загрузку позже."));
            byte[] buffer = new byte[32 * 1024]; long total = 0; int done = -1;
            while (true) { r.connection.setReadTimeout(timeout(deadline, 12_000)); int n = r.input.read(buffer); if (n < 0) break;
                total += n; if (total > release.size) throw new IOException(I18n.t("APK больше опубликованного размера."));
                // Progress is reported only when the integer percent changes, e.g. with size
                // 2,000,000 the first report after 20,000 bytes is 1.
                out.write(buffer, 0, n); int p = (int) (total * 100 / release.size); if (p != done) { done = p; progress.changed(p); } }
            if (total != release.size) throw new IOException(I18n.t("APK загрузился не полностью. Повторите попытку."));
        }
        // Hashing runs after the inner try has closed the output stream, so every written byte is
        // on disk.
        if (!hash(part).equals(release.sha256)) throw new IOException(I18n.t("Контрольная сумма APK не совпала. Повторите загрузку позже."));
        // One more budget and interruption check before the existing target is replaced.
        timeout(deadline, 12_000); if (target.exists() && !target.delete()) throw new IOException(I18n.t("Не удалось заменить файл обновления."));
        if (!part.renameTo(target)) throw new IOException(I18n.t("Не удалось сохранить APK.")); ready = true;
        progress.changed(100); return target;
        } finally { if (!ready) part.delete(); }
    }
}
