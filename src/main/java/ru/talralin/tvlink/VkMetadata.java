/*
 * Fetches player metadata for a single video page from the service's `al_video.php` endpoint and
 * turns it into a playable stream. The public `open` parses the link with `VkVideo.target`, POSTs
 * a form body through `request`, and validates the JSON reply in `parseData`. It then probes the
 * extracted stream addresses in priority order with `MediaHttp.sniff` and returns the first one
 * that reports a MIME type. One nanosecond deadline is shared by the request and every probe, and
 * each error becomes a `Failure` whose `terminal` flag is chosen per case.
 */
package ru.talralin.tvlink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class VkMetadata {
    static final String ENDPOINT = "https://vk.com/al_video.php";
    /**
     * Size cap of 2 << 20 = 2,097,152. It is checked against the declared Content-Length, against
     * the bytes accumulated while reading, and against the character length of the body passed to
     * `parseData`.
     */
    static final int MAX_BYTES = 2 << 20;
    /**
     * Order matters: a key's index sets its candidate priority and its place in the signature. The
     * first six (hls … dash_webm) get 8-i, so hls=8 down to dash_webm=3, and every urlNNNN key
     * gets 2.
     */
    private static final String[] KEYS = {"hls", "hls_ondemand", "hls_fmp4", "dash_sep", "dash", "dash_webm", "url2160", "url1440", "url1080", "url720", "url480", "url360", "url240", "url144"};

    /**
     * One stream address. `priority` is larger for earlier `KEYS` entries; `open` simply walks the
     * list in the order it was built.
     */
    public static final class Candidate {
        public final String url;
        public final int priority;
        Candidate(String url, int priority) { this.url = url; this.priority = priority; }
    }
    /**
     * `terminal` is true for redirects, 401/403/429, account or availability refusals, mismatched
     * or protected streams and exhausted probes. It is false for size limits, malformed or missing
     * data and some HTTP errors such as 404 and 5xx.
     */
    public static final class Failure extends IOException {
        public final boolean terminal;
        Failure(String message, boolean terminal) { super(message); this.terminal = terminal; }
    }
    public static final class Playback {
        public final String url;
        public final MediaHttp.Probe probe;
        public final Map<String, String> headers;
        /**
         * The headers map is copied before being wrapped, so later changes to the caller's map do
         * not show through.
         */
        Playback(String url, MediaHttp.Probe probe, Map<String, String> headers) {
            this.url = url;
            this.probe = probe;
            this.headers = Collections.unmodifiableMap(new HashMap<String, String>(headers));
        }
    }

    public interface TitleCallback {
        void found(String title);
    }

    /**
     * Parsed result of one reply; `title` has already passed through `cleanTitle` and may be
     * empty.
     */
    static final class Metadata {
        final List<Candidate> candidates;
        final String title;
        Metadata(List<Candidate> candidates, String title) {
            this.candidates = candidates;
            this.title = title;
        }
    }

    private VkMetadata() {}

    public static boolean eligible(String url) {
        VkVideo.Target target = VkVideo.target(url);
        return target != null && target.metadataEligible();
    }

    /**
     * Form body for the POST. `list` is appended only when non-empty, e.g. identity "x" with an
     * empty list gives "act=show&al=1&video=x". An ineligible target raises a non-terminal
     * failure.
     */
    static String body(VkVideo.Target target) throws IOException {
        if (target == null || !target.metadataEligible()) {
            throw new Failure(I18n.t("Для этой ссылки нужен встроенный плеер VK."), false);
        }
        return "act=show&al=1&video=" + URLEncoder.encode(target.identity, "UTF-8")
                + (target.list.isEmpty() ? "" : "&list=" + URLEncoder.encode(target.list, "UTF-8"));
    }

    /**
     * Returns the milliseconds left before `deadline`, clamped to [1, max]. An interrupted thread
     * is checked first and reported as cancellation. Integer division means 999,999 ns left counts
     * as 0 ms and throws a timeout, while 3.2 s left with max 5000 gives 3200.
     */
    private static int remaining(long deadline, int max) throws IOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException(I18n.t("Открытие отменено."));
        long ms = (deadline - System.nanoTime()) / 1_000_000L;
        if (ms <= 0)
            throw new SocketTimeoutException(I18n.t("VK не ответил вовремя."));
        return (int) Math.min(max, Math.max(1L, ms));
    }

    static String request(String endpoint, VkVideo.Target target, long deadline) throws IOException {
        byte[] payload = body(target).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Redirects are not followed so that a 3xx can be inspected below and turned into a
            // challenge or terminal failure.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(remaining(deadline, 5000));
            connection.setReadTimeout(remaining(deadline, 8000));
            // Reuses the shared header set except Sec-Fetch-Mode, then overrides Accept, encoding
            // and Referer with values suited to an XHR-style form POST.
            for (Map.Entry<String, String> e : MediaOpening.vkHeaders().entrySet()) {
                if (!e.getKey().equalsIgnoreCase("Sec-Fetch-Mode"))
                    connection.setRequestProperty(e.getKey(), e.getValue());
            }
            connection.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
            // Identity is requested, but the reader below still decodes gzip or deflate if the
            // server applies them anyway.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Referer", endpoint);
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(payload); }

            int status = connection.getResponseCode();
            // A Location that mentions "challenge" or "captcha" is reported as an access check;
            // any other redirect stops with a terminal failure.
            if (status >= 300 && status < 400) {
                String location = connection.getHeaderField("Location");
                if (location != null && (location.contains("challenge") || location.contains("captcha")))
                    throw challenge();
                throw new Failure(I18n.t("VK перенаправил запрос данных плеера. Автоматическое открытие остановлено."), true);
            }
            if (status == 401 || status == 403)
                throw new Failure(I18n.t("VK не разрешил получить данные видео (HTTP ") + status + ").", true);
            if (status == 429) throw new Failure(I18n.t("VK ограничил запросы (HTTP 429). Повторите позже."), true);
            // Remaining non-2xx codes are terminal only for 4xx other than 404 and 405: 410 is
            // terminal, while 404, 405 and 500 are not.
            if (status < 200 || status >= 300)
                throw new Failure(I18n.t("VK: запрос данных плеера завершился HTTP ") + status + ".",
                        status >= 400 && status < 500 && status != 404 && status != 405);
            // An unknown length (-1) passes here; the loop below still enforces the cap on the
            // actual bytes.
            if (connection.getContentLength() > MAX_BYTES)
                throw new Failure(I18n.t("VK вернул слишком большой ответ плеера."), false);

            try (InputStream raw = connection.getInputStream();
                 InputStream in = body(raw, connection.getContentEncoding());
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                while (true) {
                    // Each read gets only the time left before the overall deadline.
                    connection.setReadTimeout(remaining(deadline, 8000));
                    int read = in.read(buffer);
                    if (read < 0) break;
                    // Checked before writing, so the buffer never grows past `MAX_BYTES` even when
                    // the server sent no length.
                    if (out.size() + read > MAX_BYTES)
                        throw new Failure(I18n.t("VK вернул слишком большой ответ плеера."), false);
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Wraps the raw stream according to Content-Encoding; missing, empty or "identity" returns it
     * unchanged. An unknown encoding closes the stream and reports missing data. If the gzip
     * header read fails, the raw stream is closed before rethrowing, since the try-with-resources
     * in `request` never received it.
     */
    private static InputStream body(InputStream in, String encoding) throws IOException {
        try {
            if (encoding == null || encoding.isEmpty() || encoding.equalsIgnoreCase("identity")) return in;
            if (encoding.equalsIgnoreCase("gzip")) return new GZIPInputStream(in);
            if (encoding.equalsIgnoreCase("deflate")) return new InflaterInputStream(in);
            in.close(); throw unavailable();
        } catch (IOException e) { in.close(); throw e; }
    }

    private static Failure unavailable() { return new Failure(I18n.t("VK не вернул данные плеера для этого видео."), false); }
    private static Failure challenge() { return new Failure(I18n.t("VK запросил проверку доступа. Автоматическое открытие остановлено."), true); }

    // Rejects unbalanced or too deeply nested JSON before it reaches the parser.
    private static void depth(String text) throws Failure {
        int depth = 0, state = 0; boolean escaped = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (state != 0) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') state = 0;
            } else if (c == '"') state = 1;
            else if (c == '{' || c == '[') { if (++depth > 64) throw unavailable(); }
            else if (c == '}' || c == ']') { if (--depth < 0) throw unavailable(); }
        }
        if (state != 0 || depth != 0) throw unavailable();
    }

    /**
     * Reads `key`, falling back to `alternative` when absent or JSON null, and stringifies the
     * value, so number 123 becomes "123". Returns "" when both are missing.
     */
    private static String id(JSONObject source, String key, String alternative) {
        Object value = source.opt(key);
        if (value == null || value == JSONObject.NULL) value = source.opt(alternative);
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /**
     * Truthy unless missing, null, false, "", "0" or "false" in any case; number 0 stringifies to
     * "0" and counts as false.
     */
    private static boolean flag(JSONObject source, String name) {
        Object value = source.opt(name);
        return value != null && value != JSONObject.NULL && !Boolean.FALSE.equals(value)
                && !"".equals(value) && !"0".equals(String.valueOf(value)) && !"false".equalsIgnoreCase(String.valueOf(value));
    }

    // Fingerprint of the stream addresses and protection flags, used to tell player entries apart.
    private static String signature(JSONObject value) {
        // Each address is length-prefixed, so "ab"+"c" and "a"+"bc" give different fingerprints;
        // non-string values count as empty.
        StringBuilder signature = new StringBuilder();
        for (String key : KEYS) {
            Object raw = value.opt(key);
            String text = raw instanceof String ? (String) raw : "";
            signature.append(text.length()).append(':').append(text).append(';');
        }
        for (String key : new String[] {"drm", "widevine", "license_url"})
            signature.append(flag(value, key)).append(';');
        return signature.toString();
    }

    public static List<Candidate> parse(String body, VkVideo.Target target) throws IOException {
        List<Candidate> result = parseData(body, target).candidates;
        if (result.isEmpty())
            throw new Failure(I18n.t("VK вернул плеер без доступных HLS, DASH или MP4 адресов."), false);
        return result;
    }

    /**
     * Accepts only a single JSON object of the form {"payload":[status,data]}, optionally preceded
     * by a BOM and a "<!json>" marker (7 characters). It picks exactly one matching player entry
     * and returns its stream addresses and title.
     */
    static Metadata parseData(String body, VkVideo.Target target) throws IOException {
        if (body == null || body.length() > MAX_BYTES || target == null)
            throw unavailable();
        String text = body.trim();
        if (text.startsWith("\uFEFF")) text = text.substring(1).trim();
        if (text.startsWith("<!json>")) text = text.substring(7).trim();
        // Non-JSON replies are scanned for challenge markers, so an access check is not
        // misreported as missing data.
        if (!text.startsWith("{")) {
            String lower = text.toLowerCase(Locale.ROOT);
            if (lower.contains("hash429") || lower.contains("captcha_sid") || lower.contains("/challenge.html"))
                throw challenge();
            throw unavailable();
        }
        // The structural scan runs before `JSONTokener`, so deep or unbalanced input never reaches
        // the recursive parser.
        depth(text);
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object parsed = tokener.nextValue();
            // `nextClean` returning '\0' means nothing but whitespace follows the object; trailing
            // text is rejected.
            if (!(parsed instanceof JSONObject) || tokener.nextClean() != '\0')
                throw unavailable();
            JSONObject root = (JSONObject) parsed;
            JSONArray payload = root.optJSONArray("payload");
            if (payload == null || payload.length() != 2) throw unavailable();
            // A numeric status stringifies the same as a string one, so 0 and "0" both mean
            // success. In failure messages, a status is shown only when it is 1 to 3 digits.
            String status = String.valueOf(payload.opt(0));
            if (status.equals("3"))
                throw new Failure(I18n.t("VK требует вход в аккаунт для этого видео."), true);
            if (!status.equals("0"))
                throw new Failure(status.equals("8")
                        ? I18n.t("VK сообщил, что это видео недоступно.")
                        : I18n.t("VK отказал в выдаче данных плеера (код ")
                          + (status.matches("[0-9]{1,3}") ? status : I18n.t("неизвестен"))
                          + ").", true);
            JSONArray data = payload.optJSONArray(1);
            if (data == null || data.length() < 1 || data.length() > 32) throw unavailable();
            // Only the last element of `data` is read, and it must contain player.params with 1 to
            // 32 entries.
            JSONObject entry = data.optJSONObject(data.length() - 1);
            JSONArray params = entry == null ? null : entry.optJSONObject("player") == null
                    ? null : entry.optJSONObject("player").optJSONArray("params");
            if (params == null || params.length() < 1 || params.length() > 32) throw unavailable();

            JSONObject selected = null; String selectedSignature = "";
            // Entries whose owner or video id differ from the target are skipped. Missing ids are
            // tolerated only when params holds a single entry. All accepted entries must share one
            // signature; otherwise playback stops rather than picking one.
            for (int i = 0; i < params.length(); i++) {
                JSONObject candidate = params.optJSONObject(i);
                if (candidate == null) continue;
                String owner = id(candidate, "oid", "owner_id"), video = id(candidate, "vid", "video_id");
                if ((!owner.isEmpty() && !owner.equals(target.owner))
                        || (!video.isEmpty() && !video.equals(target.id))
                        || (params.length() > 1 && (owner.isEmpty() || video.isEmpty()))) continue;
                String current = signature(candidate);
                if (selected != null && !selectedSignature.equals(current))
                    throw new Failure(I18n.t("VK вернул несколько разных потоков для одного видео."), true);
                selected = candidate; selectedSignature = current;
            }
            // No entry matched the target's owner and id, which is treated as a reply for another
            // video.
            if (selected == null)
                throw new Failure(I18n.t("VK вернул данные другого видео. Воспроизведение остановлено."), true);
            if (flag(selected, "drm") || flag(selected, "widevine") || flag(selected, "license_url"))
                throw new Failure(I18n.t("VK использует защищённый видеопоток, который не поддерживается."), true);

            List<Candidate> result = new ArrayList<Candidate>();
            Set<String> seen = new HashSet<String>();
            for (int i = 0; i < KEYS.length; i++) {
                Object raw = selected.opt(KEYS[i]);
                if (!(raw instanceof String)) continue;
                String url = (String) raw;
                if (url.startsWith("//")) url = "https:" + url;
                // Addresses over 4096 characters, those rejected by `Protocol.httpMedia`, those
                // flagged by `StreamChoice.advertisement`, and repeats already in `seen` are
                // dropped.
                if (url.length() > 4096 || !Protocol.httpMedia(url) || StreamChoice.advertisement(url) || !seen.add(url))
                    continue;
                // Adaptive formats rank above progressive MP4 qualities.
                result.add(new Candidate(url, i < 6 ? 8 - i : 2));
                // At most 10 candidates are kept, taken in `KEYS` order.
                if (result.size() >= 10) break;
            }
            // md_title wins when it is a non-blank string; otherwise title is used, and a
            // non-string becomes "".
            Object markdownTitle = selected.opt("md_title");
            Object title = markdownTitle instanceof String && !((String) markdownTitle).trim().isEmpty()
                    ? markdownTitle : selected.opt("title");
            return new Metadata(result, cleanTitle(title instanceof String ? (String) title : ""));
        } catch (JSONException ignored) { throw unavailable(); }
    }

    /**
     * Decodes HTML entities in one pass, so "&amp;lt;" becomes "&lt;" rather than "<". Input is
     * cut to 8192 chars before matching.
     */
    static String cleanTitle(String value) {
        String limited = value.length() > 8192 ? value.substring(0, 8192) : value;
        Matcher matcher = Pattern.compile("&(#x[0-9a-fA-F]{1,6}|#[0-9]{1,7}|amp|lt|gt|quot|apos|nbsp);")
                .matcher(limited);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            String type = matcher.group(1);
            String replacement = matcher.group();
            try {
                if (type.startsWith("#")) {
                    int radix = type.startsWith("#x") ? 16 : 10;
                    int code = Integer.parseInt(type.substring(type.startsWith("#x") ? 2 : 1), radix);
                    // Numeric references outside the code-point range, or inside the surrogate
                    // block, are left as written: "&#x41;" becomes "A", but "&#xD800;" stays. The
                    // catch below also keeps the original text.
                    replacement = Character.isValidCodePoint(code) && (code < 0xD800 || code > 0xDFFF)
                            ? new String(Character.toChars(code)) : matcher.group();
                } else {
                    switch (type) {
                        case "amp": replacement = "&"; break;
                        case "lt": replacement = "<"; break;
                        case "gt": replacement = ">"; break;
                        case "quot": replacement = "\""; break;
                        case "apos": replacement = "'"; break;
                        case "nbsp": replacement = " "; break;
                        default: break;
                    }
                }
            } catch (IllegalArgumentException ignored) {}
            // `quoteReplacement` is needed because decoded text such as "$" or "\" would otherwise
            // be read as group syntax.
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(decoded);
        // Runs of control characters and whitespace become one space. The 200-code-point cut uses
        // `offsetByCodePoints`, so surrogate pairs are not split.
        String title = decoded.toString().replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        if (title.codePointCount(0, title.length()) > 200)
            title = title.substring(0, title.offsetByCodePoints(0, 200));
        return title;
    }

    /**
     * Uses the default endpoint and a 30-second overall budget, with no title callback.
     */
    public static Playback open(String video) throws IOException {
        return open(video, ENDPOINT, 30_000, null);
    }

    public static Playback open(String video, TitleCallback callback) throws IOException {
        return open(video, ENDPOINT, 30_000, callback);
    }

    static Playback open(String video, String endpoint, int timeoutMs) throws IOException {
        return open(video, endpoint, timeoutMs, null);
    }

    /**
     * `timeoutMs` is clamped to at least 1 ms.
     */
    static Playback open(String video, String endpoint, int timeoutMs,
                         TitleCallback callback) throws IOException {
        VkVideo.Target target = VkVideo.target(video);
        if (target == null || !target.metadataEligible()) throw unavailable();
        long deadline = System.nanoTime() + Math.max(1, timeoutMs) * 1_000_000L;
        // The metadata request gets at most 10 s of the overall budget, so with 30000 ms about 20
        // s stay for probing.
        Metadata metadata = parseData(request(endpoint, target,
                Math.min(deadline, System.nanoTime() + 10_000_000_000L)), target);
        List<Candidate> candidates = metadata.candidates;
        // The title is reported before the candidate check, so the callback can fire even when no
        // stream is usable.
        if (callback != null && !metadata.title.isEmpty()) callback.found(metadata.title);
        if (candidates.isEmpty())
            throw new Failure(I18n.t("VK вернул плеер без доступных HLS, DASH или MP4 адресов."), false);
        String lastError = I18n.t("VK выдал адреса, но получить видеоданные не удалось.");
        Map<String, String> headers = MediaOpening.vkHeaders();
        for (Candidate candidate : candidates) {
            // Called outside the try, so running out of time while probing propagates the timeout
            // immediately instead of recording `lastError`. Each probe gets at most 6500 ms.
            int millis = remaining(deadline, 6500);
            try {
                String host = new URI(candidate.url).getHost();
                MediaHttp.Probe probe = MediaHttp.sniff(candidate.url, host, headers, millis);
                // The first candidate whose probe reports a non-empty MIME type wins; the same
                // header map used for probing is returned with it.
                if (!probe.mime.isEmpty()) return new Playback(candidate.url, probe, headers);
                lastError = I18n.t("VK выдал адрес, который не содержит поддерживаемого видеопотока.");
            } catch (InterruptedIOException cancelled) {
                // `SocketTimeoutException` is also an `InterruptedIOException`, so only a real
                // thread interrupt aborts the loop. Other cases count as a per-candidate timeout
                // and the next address is tried.
                if (Thread.currentThread().isInterrupted()) throw cancelled;
                lastError = I18n.t("VK: видеопоток не ответил вовремя.");
            } catch (Exception failure) {
                lastError = "VK: " + MediaOpening.failure(failure);
            }
        }
        // Every candidate failed; the message from the last attempt is reported as terminal.
        throw new Failure(lastError, true);
    }
}
