/*
 * Checks the latest stable releases of a client app and of its server engine through the GitHub
 * releases API, and downloads and verifies the client APK. latest() fetches the API document
 * through open(), which follows up to five redirects under one shared deadline and checks every
 * target before connecting. It reads at most 1 MiB and hands the text to parse(), which
 * pre-screens the JSON with json() and builds a Release. download() reuses open() for the APK,
 * streams it into a temporary .part file while checking its size, compares the SHA-256 digest and
 * renames the file to a digest-based name. cleanup() removes other digest-named APKs and stale
 * partial files.
 */
package ru.talralin.tvlink;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class TorrentUpdates {
    /**
     * The package-private constructor accepts any Connector, while the public constructor opens
     * connections with URL.openConnection.
     */
    interface Connector { HttpURLConnection open(URL url) throws IOException; }
    public interface Progress { void changed(int percent); }

    static final String CLIENT_API =
            "https://api.github.com/repos/YouROK/TorrServe/releases/latest";
    static final String SERVER_API =
            "https://api.github.com/repos/YouROK/TorrServer/releases/latest";
    public static final String CLIENT_PAGE = "https://github.com/YouROK/TorrServe/releases/latest";
    public static final String SERVER_PAGE = "https://github.com/YouROK/TorrServer/releases/latest";
    public static final String PACKAGE = "ru.yourok.torrserve";
    public static final String CERTIFICATE =
            "6cbc24b62d7c7cbcdfa534a863b3612e8abde28af6ab41a566a3a9b879293f4e";

    /**
     * Upper bound of 64 MiB on the APK size reported in release metadata; parse rejects larger
     * assets.
     */
    static final long MAX_APK = 64L * 1024L * 1024L;
    private final Connector connector;

    public TorrentUpdates() { this(new Connector() {
        @Override public HttpURLConnection open(URL url) throws IOException {
            return (HttpURLConnection) url.openConnection();
        }
    }); }
    TorrentUpdates(Connector connector) { this.connector = connector; }

    /**
     * For a client release, apk, url, sha256 and size describe the single matching APK, and
     * binaries is empty. For a server release those fields are empty strings and zero, and
     * binaries holds the engine asset names that were found.
     */
    public static final class Release {
        public final boolean client;
        public final String version, apk, url, sha256;
        public final long size;
        private final Set<String> binaries;

        Release(boolean client, String version, String apk, String url, String sha256,
                long size, Set<String> binaries) {
            this.client = client;
            this.version = version;
            this.apk = apk;
            this.url = url;
            this.sha256 = sha256;
            this.size = size;
            this.binaries = binaries;
        }

        /**
         * compare() throws IllegalArgumentException when current is not a recognised version
         * string. For example, "MatriX.133" against "MatriX.132.1" gives true.
         */
        public boolean newerThan(String current) { return compare(version, current) > 0; }

        /**
         * Client releases report true without checking. Each Android ABI is mapped to an asset
         * suffix, for example "arm64-v8a" to "TorrServer-android-arm64", and unknown ABIs are
         * skipped. The result is true at the first ABI whose asset exists in the release; a null
         * array or no match gives false.
         */
        public boolean supports(String[] abis) {
            if (client) return true;
            if (abis != null)
                for (String abi : abis) {
                    final String asset = abi.equals("arm64-v8a") ? "arm64" :
                            abi.equals("armeabi-v7a") ? "arm7" :
                                    abi.equals("x86_64") ? "amd64" :
                                            abi.equals("x86") ? "386" : "";
                    if (!asset.isEmpty() && binaries.contains("TorrServer-android-" + asset))
                        return true;
                }
            return false;
        }

        /**
         * Throws IOException at the first mismatch between an archive's metadata and this release.
         * The parameter version shadows the field, so this.version (the tag) is compared with
         * name, while version is the numeric code. That code must be positive and not lower than
         * installedVersion; an equal code passes. The certificate check needs exactly one signer
         * whose string equals CERTIFICATE exactly, case included.
         */
        public void validateArchive(
                String packageName,
                long version,
                String name,
                int minimumSdk,
                String[] certificates,
                long installedVersion,
                int deviceSdk)
                throws IOException {
            if (!client || !PACKAGE.equals(packageName) || !this.version.equals(name) ||
                    version <= 0L || version < installedVersion)
                throw new IOException(I18n.t("APK не соответствует выбранному выпуску TorrServe."));
            if (minimumSdk > deviceSdk)
                throw new IOException(I18n.t(
                        "Новая версия TorrServe не поддерживает Android на этом телевизоре."));
            if (certificates == null || certificates.length != 1 || !CERTIFICATE.equals(certificates[0]))
                throw new IOException(I18n.t(
                        "Подпись TorrServe отличается от официальной. Установка отменена."));
        }
    }

    /**
     * Shared exception for any malformed or unexpected release data.
     */
    private static IOException invalid() {
        return new IOException(I18n.t(
                "GitHub вернул неподдерживаемые сведения о выпуске. Повторите проверку позже."));
    }

    /**
     * Accepts, after trimming and ignoring case, an optional "TorrServer " prefix, then "MatriX.",
     * then one to four dot-separated groups of up to six digits, then an optional ".Client"
     * suffix. For example, "MatriX.134.2.Client" gives {134, 2}. Six digits always fit in an int,
     * so parseInt cannot overflow here.
     */
    static int[] numbers(String version) {
        if (version == null) throw new IllegalArgumentException(I18n.t("Неизвестная версия"));
        final Matcher match = Pattern.compile(
                "(?i)^(?:TorrServer\\s+)?MatriX\\.([0-9]{1,6}(?:\\.[0-9]{1,6}){0,3})" +
                        "(?:\\.Client)?$").matcher(version.trim());
        if (!match.matches())
            throw new IllegalArgumentException(I18n.t("Неизвестная версия"));
        final String[] parts = match.group(1).split("\\.");
        final int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) result[i] = Integer.parseInt(parts[i]);
        return result;
    }

    /**
     * Missing trailing groups count as zero, so "MatriX.134" equals "MatriX.134.0". Unrecognised
     * strings on either side throw IllegalArgumentException.
     */
    public static int compare(String left, String right) {
        final int[] a = numbers(left), b = numbers(right);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            final int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            final int result = Integer.compare(x, y);
            if (result != 0) return result;
        }
        return 0;
    }

    /**
     * Uses the exception from numbers() as a yes-or-no test, so null gives false.
     */
    public static boolean knownVersion(String version) {
        try {
            numbers(version);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Rejects null and any text over 1,048,576 characters. The scan tracks whether it is inside a
     * string, with the escape flag covering \" and \\, so brackets inside strings are not counted.
     * It also rejects nesting deeper than 20, a close bracket with nothing open, and text that
     * ends unbalanced or inside a string.
     */
    private static JSONObject json(String value) throws IOException {
        if (value == null || value.length() > 1024 * 1024) throw invalid();
        // Bound nesting depth and check bracket balance before handing the text to the parser.
        boolean quoted = false, escaped = false;
        int depth = 0;
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (quoted) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') quoted = false;
            } else if (c == '"') quoted = true;
            else if (c == '{' || c == '[') {
                if (++depth > 20) throw invalid();
            } else if ((c == '}' || c == ']') && --depth < 0) throw invalid();
        }
        if (quoted || depth != 0) throw invalid();
        try {
            final JSONTokener tokener = new JSONTokener(value);
            final Object result = tokener.nextValue();
            // nextClean() returns 0 only at the end of input, so any non-whitespace text after the
            // first value, such as a second object, is rejected.
            if (!(result instanceof JSONObject) || tokener.nextClean() != 0) throw invalid();
            return (JSONObject) result;
        } catch (JSONException e) {
            throw invalid();
        }
    }

    /**
     * The tag must be a recognised version, and draft and prerelease must both be present and
     * false, because opt() yields null for a missing key. A client tag must end in ".Client" and a
     * server tag must not. The assets array may hold at most 100 entries, and each must be an
     * object.
     */
    public static Release parse(String content, boolean client) throws IOException {
        final JSONObject root = json(content);
        final Object tagValue = root.opt("tag_name");
        if (!(tagValue instanceof String)) throw invalid();
        final String tag = (String) tagValue;
        if (!knownVersion(tag) || !Boolean.FALSE.equals(root.opt("draft")) ||
                !Boolean.FALSE.equals(root.opt("prerelease")))
            throw invalid();
        if ((client && !tag.endsWith(".Client")) || (!client && tag.endsWith(".Client")))
            throw invalid();
        final JSONArray assets = root.optJSONArray("assets");
        if (assets == null || assets.length() > 100) throw invalid();
        final Set<String> binaries = new HashSet<>();
        Release apk = null;
        for (int i = 0; i < assets.length(); i++) {
            final JSONObject asset = assets.optJSONObject(i);
            if (asset == null) throw invalid();
            final String name = asset.optString("name", "");
            // Server releases collect only the four engine binaries, matched by exact name; every
            // other asset is ignored.
            if (!client) {
                if (name.matches("TorrServer-android-(arm64|arm7|amd64|386)"))
                    binaries.add(name);
                continue;
            }
            // Only the asset named from the tag with the .apk suffix counts. A second asset with
            // that name throws, so the choice stays unambiguous.
            if (!name.equals("TorrServe_" + tag + ".apk")) continue;
            if (apk != null) throw invalid();
            final Object raw = asset.opt("size");
            if (!(raw instanceof Number)) throw invalid();
            // The size must be a whole number from 1024 to MAX_APK. For example, 2048.5 gives
            // longValue 2048 but doubleValue 2048.5, so it is rejected.
            long size = ((Number) raw).longValue();
            if (((Number) raw).doubleValue() != size || size < 1024L || size > MAX_APK)
                throw invalid();
            // substring(7) drops the "sha256:" prefix, and the hex is stored in lowercase.
            final String digest = asset.optString("digest", "");
            if (!digest.matches("sha256:[a-fA-F0-9]{64}"))
                throw new IOException(I18n.t(
                        "У официального APK нет контрольной суммы GitHub. " +
                                "Автоматическая установка недоступна."));
            // The URL must equal the download path built from the tag and asset name, and must
            // also pass allowedDownload.
            final String url = asset.optString("browser_download_url", "");
            if (!("https://github.com/YouROK/TorrServe/releases/download/" +
                    tag + "/" + name).equals(url) || !allowedDownload(url))
                throw invalid();
            apk = new Release(true, tag, name, url, digest.substring(7).toLowerCase(Locale.ROOT),
                    size, Collections.<String>emptySet());
        }
        // A client release with no matching APK gets its own error; a server release carries empty
        // APK fields.
        if (client) {
            if (apk == null) throw new IOException(I18n.t(
                    "В последнем стабильном выпуске не найден однозначный APK TorrServe."));
            return apk;
        }
        return new Release(false, tag, "", "", "", 0L,
                Collections.unmodifiableSet(binaries));
    }

    /**
     * Requires HTTPS, a host, no user info, no fragment, and either the default port or 443. Raw
     * paths containing %2e, %2f, %5c, a backslash or ".." are refused, regardless of case. On
     * github.com the path must sit under the project's release download prefix; on the three asset
     * hosts any path passes. Any parse exception yields false.
     */
    static boolean allowedDownload(String value) {
        try {
            final URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null ||
                    uri.getRawUserInfo() != null || uri.getRawFragment() != null ||
                    (uri.getPort() != -1 && uri.getPort() != 443))
                return false;
            final String host = uri.getHost().toLowerCase(Locale.ROOT);
            final String path = uri.getRawPath();
            if (path == null || path.toLowerCase(Locale.ROOT).matches(
                    ".*(%2e|%2f|%5c|\\\\|\\.\\.).*"))
                return false;
            return host.equals("github.com") ?
                    path.startsWith("/YouROK/TorrServe/releases/download/") :
                    (host.equals("release-assets.githubusercontent.com") ||
                            host.equals("objects.githubusercontent.com") ||
                            host.equals("github-releases.githubusercontent.com"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Throws InterruptedIOException if the thread is interrupted, and SocketTimeoutException if no
     * time remains. Otherwise it returns the smaller of preferred and the remaining milliseconds,
     * but at least 1, since 0 would mean no timeout for HttpURLConnection. For example, 4,500 ms
     * left with a preferred 10,000 gives 4,500.
     */
    private static int timeout(long deadline, int preferred) throws IOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException(I18n.t("Действие отменено."));
        final long remaining = (deadline - System.nanoTime()) / 1000000L;
        if (remaining <= 0L)
            throw new SocketTimeoutException(I18n.t("GitHub не ответил вовремя."));
        return (int) Math.min(preferred, Math.max(1L, remaining));
    }

    /**
     * length holds Content-Length, or -1 when the header is absent, unparsable, or the body is
     * compressed. close() ignores errors from the stream and then disconnects.
     */
    private static final class Response implements AutoCloseable {
        final HttpURLConnection connection;
        final InputStream input;
        final long length;

        Response(HttpURLConnection connection, InputStream input, long length) {
            this.connection = connection;
            this.input = input;
            this.length = length;
        }

        @Override public void close() {
            try {
                input.close();
            } catch (IOException ignored) {
            }
            connection.disconnect();
        }
    }

    /**
     * In API mode only the two exact API URLs are accepted, so any redirect elsewhere fails;
     * download mode uses allowedDownload instead. Redirects are followed by hand so every hop is
     * validated. After five requests that all redirect, the loop ends with an error.
     */
    private Response open(String value, boolean api, long deadline) throws IOException {
        String next = value;
        for (int redirect = 0; redirect < 5; redirect++) {
            final boolean valid = api ?
                    next.equals(CLIENT_API) || next.equals(SERVER_API) :
                    allowedDownload(next);
            if (!valid)
                throw new IOException(I18n.t(
                        "GitHub перенаправил загрузку на недопустимый адрес."));
            final HttpURLConnection connection = connector.open(new URL(next));
            try {
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                // Both timeouts come from the shared deadline, so later redirect hops get less
                // time.
                connection.setConnectTimeout(timeout(deadline, 7000));
                connection.setReadTimeout(timeout(deadline, 10000));
                connection.setRequestProperty("User-Agent", "TVLinks-Torrent-Setup/1");
                connection.setRequestProperty("Accept",
                        api ? "application/vnd.github+json" : "application/octet-stream");
                // Asks for an uncompressed body; gzip is still decoded if the server sends it, and
                // other encodings are rejected.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("Cache-Control", "no-cache");

                final int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM ||
                        status == HttpURLConnection.HTTP_MOVED_TEMP ||
                        status == HttpURLConnection.HTTP_SEE_OTHER ||
                        status == 307 || status == 308) {
                    final String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException(
                            I18n.t("Пустое перенаправление GitHub."));
                    // Location is resolved against the current URL, so relative redirects work.
                    next = new URL(new URL(next), location).toString();
                    connection.disconnect();
                    continue;
                }
                // 403 and 429 produce a rate-limit message; other statuses are reported by number.
                if (status != 200)
                    throw new IOException(status == 403 || status == 429 ?
                            I18n.t("GitHub временно ограничил запросы. Повторите позже.") :
                            I18n.t("GitHub ответил HTTP ") + status + I18n.t(
                                  ". Повторите позже."));
                InputStream input = connection.getInputStream();
                final String encoding = connection.getContentEncoding();
                final boolean compressed;
                if (encoding == null || encoding.isEmpty() ||
                        encoding.equalsIgnoreCase("identity")) {
                    compressed = false;
                } else if (encoding.equalsIgnoreCase("gzip")) {
                    compressed = true;
                    input = new GZIPInputStream(input);
                } else {
                    throw new IOException(I18n.t("Неподдерживаемое сжатие загрузки."));
                }
                // Content-Length is used only for uncompressed bodies, since with gzip it counts
                // compressed bytes.
                long length = -1L;
                if (!compressed) try {
                    length = Long.parseLong(connection.getHeaderField("Content-Length"));
                } catch (Exception ignored) {
                }
                return new Response(connection, input, length);
            } catch (IOException | RuntimeException e) {
                connection.disconnect();
                throw e;
            }
        }
        throw new IOException(I18n.t("Слишком много перенаправлений GitHub."));
    }

    /**
     * The 15-second deadline covers the redirects and the whole read. A declared length over 1 MiB
     * is rejected early, and the loop also caps the bytes actually read, because the header may be
     * missing. The read timeout is reset before each read to match the time left.
     */
    public Release latest(boolean client) throws IOException {
        final long deadline = System.nanoTime() + 15000L * 1000000L;
        try (Response response = open(client ? CLIENT_API : SERVER_API, true, deadline);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            if (response.length > 1024 * 1024) throw invalid();
            final byte[] buffer = new byte[8192];
            int count;
            while (true) {
                response.connection.setReadTimeout(timeout(deadline, 10000));
                count = response.input.read(buffer);
                if (count < 0) break;
                if (bytes.size() + count > 1024 * 1024) throw invalid();
                bytes.write(buffer, 0, count);
            }
            return parse(bytes.toString("UTF-8"), client);
        }
    }

    /**
     * Only client releases are downloaded. cleanup() runs first, keeping only the finished APK
     * named by this digest. If that file already has the expected size and hash, it is returned
     * and 100 is reported without any network request.
     */
    public File download(Release release, File directory, Progress progress)
            throws IOException {
        if (!release.client)
            throw new IOException(I18n.t("Движок обновляется внутри TorrServe."));
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException(I18n.t("Нет доступа к папке загрузки."));
        cleanup(directory, release.sha256);
        final File finalFile = new File(directory, "torrserve-" + release.sha256 + ".apk");
        if (finalFile.isFile() && finalFile.length() == release.size &&
                AppUpdateClient.hash(finalFile).equals(release.sha256)) {
            progress.changed(100);
            return finalFile;
        }
        // The temporary name fits cleanup's .part pattern, so leftovers older than a day are
        // removed later; the finally block deletes it on any failure.
        final File file = File.createTempFile("torrserve-", ".part", directory);
        boolean complete = false;
        final long deadline = System.nanoTime() + 180L * 1000000000L;
        try (Response response = open(release.url, false, deadline);
             OutputStream output = new FileOutputStream(file)) {
            // When the server sends a length, it must equal the size from the release metadata.
            if (response.length >= 0 && response.length != release.size)
                throw new IOException(I18n.t(
                        "Размер APK не совпал с данными GitHub."));
            final byte[] buffer = new byte[32768];
            int count, percent = -1;
            long downloaded = 0L;
            while (true) {
                response.connection.setReadTimeout(timeout(deadline, 10000));
                count = response.input.read(buffer);
                if (count < 0) break;
                downloaded += count;
                // Stops as soon as more bytes than expected arrive, before they are written.
                if (downloaded > release.size)
                    throw new IOException(I18n.t("APK больше ожидаемого размера."));
                output.write(buffer, 0, count);
                // For example, size 2,000,000 with 1,000,000 downloaded gives 50, and progress is
                // called only when this whole number changes. parse gives client releases a size
                // of at least 1024, so the division has a nonzero divisor.
                final int next = (int) (downloaded * 100L / release.size);
                if (next != percent) {
                    percent = next;
                    progress.changed(percent);
                }
            }
            if (downloaded != release.size)
                throw new IOException(I18n.t("APK загрузился не полностью."));
            // The file and the connection are closed before hashing so every byte is on disk;
            // try-with-resources closes them again afterwards.
            output.close();
            response.close();
            if (!AppUpdateClient.hash(file).equals(release.sha256))
                throw new IOException(I18n.t(
                        "Контрольная сумма APK TorrServe не совпала."));
            // Called only to check the deadline and interruption once more before renaming; its
            // value is unused.
            timeout(deadline, 10000);
            // An existing final file is deleted first because renameTo can fail when the target
            // exists.
            if ((finalFile.exists() && !finalFile.delete()) || !file.renameTo(finalFile))
                throw new IOException(I18n.t("Не удалось сохранить APK TorrServe."));
            complete = true;
            progress.changed(100);
            return finalFile;
        } finally {
            if (!complete) file.delete();
        }
    }

    /**
     * Deletes digest-named APKs other than the one for current, plus .part files last modified
     * over 24 hours ago. Directories are skipped, and an unreadable folder makes listFiles return
     * null, so nothing is deleted.
     */
    public static void cleanup(File directory, String current) {
        final File[] files = directory.listFiles();
        if (files == null) return;
        final long stale = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        for (File file : files) {
            if (!file.isFile()) continue;
            if (file.getName().matches("torrserve-[a-f0-9]{64}\\.apk") &&
                    !file.getName().equals("torrserve-" + current + ".apk"))
                file.delete();
            else if (file.getName().matches("torrserve-[a-zA-Z0-9_-]+\\.part") &&
                    file.lastModified() < stale)
                file.delete();
        }
    }
}
