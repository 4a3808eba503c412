package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Stand-in for GitHub's releases, not the real service: api.github.com answers
 * /repos/{owner}/{repo}/releases/latest with the newest release it holds, github.com redirects a
 * release download to release-assets.githubusercontent.com, and that host serves the file. A
 * release is a folder {root}/{owner}/{repo}/{tag}/ of asset files; its JSON (assets with name,
 * size, sha256 digest and download address) is computed from those files on every request.
 */
public final class GitHub {
    private static final String ASSETS = "https://release-assets.githubusercontent.com/github-production-release-asset/";
    private final File root;

    private GitHub(File root) { this.root = root; }

    /** Serves the releases under root on GitHub's three names. */
    public static GitHub serve(File root) throws Exception {
        GitHub hub = new GitHub(root);
        Https.serve("api.github.com", hub::api);
        Https.serve("github.com", hub::download);
        Https.serve("release-assets.githubusercontent.com", hub::asset);
        return hub;
    }

    /** Copies the files into a new release of repo ("owner/name") under tag; it becomes the latest. */
    public void publish(String repo, String tag, File... files) throws IOException {
        File folder = new File(root, repo + "/" + tag);
        folder.mkdirs();
        for (File file : files) Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        File latest = latest(folder.getParentFile());
        folder.setLastModified(Math.max(System.currentTimeMillis(), latest == null ? 0 : latest.lastModified() + 1000));
    }

    private static File latest(File repo) {
        File[] tags = repo.listFiles(File::isDirectory);
        if (tags == null || tags.length == 0) return null;
        // The latest release here is the tag folder with the newest modification time; GitHub
        // instead picks the most recent release that is neither a draft nor a prerelease, by its
        // creation date.
        return Arrays.stream(tags).max((a, b) -> Long.compare(a.lastModified(), b.lastModified())).get();
    }

    private void api(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        File release = path.length == 6 && path[1].equals("repos") && path[4].equals("releases") && path[5].equals("latest")
                ? latest(new File(root, path[2] + "/" + path[3])) : null;
        if (release == null) {
            Https.send(exchange, 404, "application/json", "{\"message\":\"Not Found\",\"status\":\"404\"}");
            return;
        }
        String repo = path[2] + "/" + path[3], tag = release.getName();
        StringBuilder assets = new StringBuilder();
        File[] files = release.listFiles(File::isFile);
        Arrays.sort(files);
        for (File file : files)
            assets.append(assets.length() == 0 ? "" : ",").append("{\"name\":").append(quote(file.getName()))
                    .append(",\"content_type\":").append(quote(file.getName().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream"))
                    .append(",\"state\":\"uploaded\",\"size\":").append(file.length()).append(",\"digest\":").append(quote("sha256:" + sha256(file)))
                    .append(",\"browser_download_url\":").append(quote("https://github.com/" + repo + "/releases/download/" + tag + "/" + file.getName())).append('}');
        // The release JSON carries only these fields; GitHub's also has ids, API urls, the author,
        // dates and other fields for the release and for each asset.
        Https.send(exchange, 200, "application/json; charset=utf-8", "{\"html_url\":" + quote("https://github.com/" + repo + "/releases/tag/" + tag)
                + ",\"tag_name\":" + quote(tag) + ",\"name\":" + quote(tag) + ",\"draft\":false,\"prerelease\":false,\"assets\":[" + assets + "]}");
    }

    static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** github.com/{owner}/{repo}/releases/download/{tag}/{name}: a 302 to the asset host, as GitHub answers. */
    private void download(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        File file = path.length == 7 && path[3].equals("releases") && path[4].equals("download")
                ? new File(root, path[1] + "/" + path[2] + "/" + path[5] + "/" + path[6]) : null;
        if (file == null || !file.isFile() || path[6].startsWith(".")) {
            Https.send(exchange, 404, "text/plain", "Not Found");
            return;
        }
        exchange.getResponseHeaders().set("Location", ASSETS + sha256(file) + "?response-content-disposition=attachment%3B%20filename%3D" + file.getName());
        Https.send(exchange, 302, "text/html", "");
    }

    /** The asset host: the held file whose SHA-256 the path names. */
    private void asset(HttpExchange exchange) throws IOException {
        String wanted = exchange.getRequestURI().getPath().replaceFirst("^/github-production-release-asset/", "");
        File[] found = {null};
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
            files.map(java.nio.file.Path::toFile).filter(File::isFile).forEach(file -> {
                try { if (found[0] == null && sha256(file).equals(wanted)) found[0] = file; } catch (IOException ignored) {}
            });
        }
        if (found[0] == null) Https.send(exchange, 404, "text/plain", "Not Found");
        else Https.send(exchange, 200, "application/octet-stream", Files.readAllBytes(found[0].toPath()));
    }

    /** Lowercase hex SHA-256 of the file. */
    public static String sha256(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b & 255));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
