/*
 * Talks to a local torrent streaming server over HTTP: it checks that the server answers, adds a
 * magnet or .torrent link, polls until the server reports the file list, and builds a playback URL
 * for one chosen video file. Every call goes through request, which sends optional JSON, enforces
 * timeouts and a byte limit and turns HTTP errors into localized messages. The connection in
 * flight is kept in a volatile field so that close, called from another thread, can set the cancel
 * flag and disconnect it. Call resolve before stream and pass stream the Torrent it returned.
 */
package ru.talralin.tvlink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TorrServerClient implements AutoCloseable {
    /**
     * Receives user-facing status text while resolve waits; it is called on the thread running
     * resolve.
     */
    public interface Progress { void update(String status); }

    public static final class FileEntry {
        public final int id;
        public final String path;
        public final long length;

        FileEntry(int id, String path, long length) {
            this.id = id;
            this.path = path;
            this.length = length;
        }

        /**
         * Shows the size in mebibytes with one decimal; a 1,572,864-byte file shows 1.5 after the
         * path.
         */
        public String label() {
            return path + String.format(Locale.ROOT, I18n.t("  ·  %.1f МБ"), length / 1_048_576.0);
        }
    }

    public static final class Torrent {
        public final String hash;
        public final List<FileEntry> files;

        Torrent(String hash, List<FileEntry> files) {
            this.hash = hash;
            this.files = files;
        }
    }

    /**
     * Normalized base URL ending in '/', produced by TorrentLinks.endpoint, so request paths are
     * appended without a leading slash.
     */
    private final String base;
    private final String authorization;
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    /**
     * Throws IllegalArgumentException from endpoint for addresses that are not plain http to
     * loopback or a private network.
     */
    public TorrServerClient(String server, String authorization) {
        this.base = TorrentLinks.endpoint(server);
        this.authorization = authorization;
    }

    /**
     * Sends a POST with JSON when body is non-null and a GET otherwise, and returns the response
     * as UTF-8 text of at most maxBytes bytes.
     */
    private String request(String path, JSONObject body, int maxBytes) throws Exception {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException();
        HttpURLConnection link = (HttpURLConnection) new URL(base + path).openConnection();
        connection = link;
        try {
            // Redirects are not followed, so a 3xx reply falls into the non-2xx error below.
            link.setInstanceFollowRedirects(false);
            link.setConnectTimeout(5000);
            link.setReadTimeout(8000);
            link.setRequestProperty("User-Agent", "TVLinks/1.13.0");
            if (!authorization.isEmpty()) link.setRequestProperty("Authorization", authorization);
            if (body != null) {
                link.setRequestMethod("POST");
                link.setDoOutput(true);
                link.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                link.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = link.getOutputStream()) { output.write(bytes); }
            }
            int code = link.getResponseCode();
            if (code == 401 || code == 403) throw new IOException(I18n.t("TorrServer требует логин и пароль. Укажите их в настройках торрентов."));
            if (code < 200 || code >= 300) {
                throw new IOException(I18n.t("TorrServer вернул HTTP ") + code +
                        I18n.t(". Проверьте ссылку на .torrent или magnet и версию сервера."));
            }
            // The declared length is checked up front, but the loop below also counts bytes
            // because the header can be missing (-1) or wrong.
            if (link.getContentLength() > maxBytes) throw new IOException(I18n.t("Слишком большой ответ TorrServer."));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try (InputStream input = link.getInputStream()) {
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Checked per chunk so that close stops a long download between reads.
                    if (cancelled) throw new InterruptedException();
                    if (out.size() + read > maxBytes) throw new IOException(I18n.t("Слишком большой ответ TorrServer."));
                    out.write(buffer, 0, read);
                }
            }
            if (cancelled) throw new InterruptedException();
            return out.toString("UTF-8");
        } finally {
            link.disconnect();
            // Clears the field only if no later request has replaced it.
            if (connection == link) connection = null;
        }
    }

    /**
     * Connection refusal or a timeout becomes a start-the-server message, and the trimmed reply
     * must contain one of two identifying words, compared case-insensitively.
     */
    public String check() throws Exception {
        String version;
        try { version = request("echo", null, 4096).trim(); }
        catch (ConnectException | SocketTimeoutException e) {
            throw new IOException(I18n.t("TorrServer не отвечает. Запустите его на телевизоре и проверьте адрес в настройках торрентов."), e);
        }
        if (!version.toLowerCase(Locale.ROOT).contains("matrix") && !version.toLowerCase(Locale.ROOT).contains("torrserver")) {
            throw new IOException(I18n.t("По этому адресу не обнаружен TorrServer MatriX."));
        }
        return version;
    }

    public Torrent resolve(String link, Progress progress) throws Exception {
        if (!TorrentLinks.torrent(link)) {
            throw new IOException(I18n.t("Нужна magnet-ссылка или HTTP(S)-ссылка на файл .torrent."));
        }
        progress.update(I18n.t("Проверяем TorrServer…"));
        check();
        progress.update(I18n.t("Получаем список файлов раздачи…"));
        // Adds the link without saving it in the server's database; replies are capped at 2 << 20
        // = 2,097,152 bytes.
        JSONObject info = new JSONObject(request("torrents", new JSONObject()
                .put("action", "add").put("link", link).put("save_to_db", false), 2 << 20));
        String hash = info.optString("hash").toLowerCase(Locale.ROOT);
        // Only 40-hex-digit v1 info hashes are accepted; a missing hash becomes an empty string
        // and stops here too.
        if (!hash.matches("[0-9a-f]{40}")) {
            throw new IOException(I18n.t("TorrServer не вернул корректный хеш раздачи. Эта версия поддерживает BitTorrent v1 и гибридные раздачи с btih."));
        }
        // 90 seconds in nanoseconds; nanoTime is unaffected by wall-clock changes.
        long deadline = System.nanoTime() + 90_000_000_000L;
        for (;;) {
            List<FileEntry> files = videoFiles(info);
            if (!files.isEmpty()) return new Torrent(hash, files);
            // A non-empty file list with no video entries means the metadata arrived but nothing
            // is playable, so waiting longer would not help.
            if (info.optJSONArray("file_stats") != null && info.optJSONArray("file_stats").length() > 0) {
                throw new IOException(I18n.t("В раздаче нет подходящих видеофайлов. Поддерживаются, например, MP4, MKV, WebM и TS."));
            }
            if (System.nanoTime() > deadline) {
                throw new IOException(I18n.t("Не удалось получить список файлов за 90 секунд. Возможно, нет доступных участников раздачи."));
            }
            progress.update(I18n.t("Ищем участников раздачи… Пиров: ") +
                    Math.max(0, info.optInt("active_peers")) + I18n.t(". Назад — отменить."));
            // Polls once a second with a 'get' for the same hash; an interrupt or close ends the
            // wait through an exception from sleep or request.
            Thread.sleep(1000);
            info = new JSONObject(request("torrents", new JSONObject().put("action", "get").put("hash", hash), 2 << 20));
        }
    }

    /**
     * Reads at most the first 10,000 entries and skips items with an id outside 1..1,000,000, a
     * non-positive length, a path over 4096 characters or an id already seen; it keeps only video
     * extensions and sorts by path ignoring case.
     */
    public static List<FileEntry> videoFiles(JSONObject info) {
        ArrayList<FileEntry> files = new ArrayList<>();
        HashSet<Integer> ids = new HashSet<>();
        JSONArray stats = info.optJSONArray("file_stats");
        if (stats != null) {
            for (int i = 0; i < Math.min(stats.length(), 10000); i++) {
                JSONObject item = stats.optJSONObject(i);
                if (item == null) continue;
                String path = item.optString("path");
                int id = item.optInt("id", -1);
                long length = item.optLong("length", 0);
                if (id < 1 || id > 1_000_000 || length <= 0 || path.length() > 4096 || !ids.add(id)) continue;
                if (path.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|m4v|mkv|webm|ts|m2ts|mts|mov|mpg|mpeg|3gp|flv|ogv)$")) {
                    files.add(new FileEntry(id, path, length));
                }
            }
        }
        Collections.sort(files, (a, b) -> a.path.compareToIgnoreCase(b.path));
        return files;
    }

    /**
     * selected must be one of torrent.files by reference, since FileEntry does not override
     * equals. Only the last path segment is encoded, with spaces as %20, so 'Show/Ep 1.mkv' gives
     * stream/Ep%201.mkv?link=<hash>&index=<id>&play.
     */
    public String stream(Torrent torrent, FileEntry selected) throws Exception {
        if (!torrent.files.contains(selected)) throw new IllegalArgumentException("Unknown torrent file");
        int slash = Math.max(selected.path.lastIndexOf('/'), selected.path.lastIndexOf('\\'));
        String fileName = selected.path.substring(slash + 1);
        String encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        return base + "stream/" + encoded + "?link=" + torrent.hash + "&index=" + selected.id + "&play";
    }

    public String authorization() { return authorization; }
    /**
     * Can be called from another thread: it sets the cancel flag, then disconnects any request in
     * flight so that a blocked connect or read ends.
     */
    @Override public void close() { cancelled = true; HttpURLConnection link = connection; if (link != null) link.disconnect(); }
}
