package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's update site (https://updates.example/), not the real one: it holds APK
 * files in a folder, answers /android-update.json with the manifest of the one with the highest
 * version code (package, version code and name, minimum SDK as `aapt dump badging` reads them from
 * the file, its size and SHA-256, and the notes it is given), and serves the APK files.
 */
public final class UpdateSite {
    private final File folder;
    private final String notes;

    private UpdateSite(File folder, String notes) { this.folder = folder; this.notes = notes; }

    public static void serve(File folder, String notes) throws Exception {
        UpdateSite site = new UpdateSite(folder, notes);
        Https.serve("updates.example", site::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File[] apks = folder.listFiles((dir, file) -> file.endsWith(".apk"));
        if (name.equals("android-update.json")) {
            String best = null;
            long bestCode = -1;
            File bestFile = null;
            for (File apk : apks == null ? new File[0] : apks) {
                String badging = badging(apk);
                long code = Long.parseLong(field(badging, "versionCode='([0-9]+)'"));
                if (code > bestCode) { bestCode = code; bestFile = apk; best = badging; }
            }
            if (bestFile == null) Https.send(exchange, 404, "text/plain", "Not Found");
            else Https.send(exchange, 200, "application/json", "{\"schemaVersion\":1,\"packageName\":" + GitHub.quote(field(best, "package: name='([^']+)'"))
                    + ",\"versionCode\":" + bestCode + ",\"versionName\":" + GitHub.quote(field(best, "versionName='([^']*)'"))
                    + ",\"minSdk\":" + field(best, "sdkVersion:'([0-9]+)'") + ",\"apk\":" + GitHub.quote(bestFile.getName())
                    + ",\"size\":" + bestFile.length() + ",\"sha256\":\"" + GitHub.sha256(bestFile) + "\",\"notes\":" + GitHub.quote(notes) + "}");
            return;
        }
        File apk = new File(folder, name);
        if (name.contains("/") || !apk.isFile() || !name.endsWith(".apk")) Https.send(exchange, 404, "text/plain", "Not Found");
        else Https.send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }

    private static String badging(File apk) throws IOException {
        try {
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
            String text = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (aapt.waitFor() != 0) throw new IOException("aapt dump badging failed: " + text);
            return text;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static String field(String badging, String pattern) throws IOException {
        Matcher match = Pattern.compile(pattern).matcher(badging);
        if (!match.find()) throw new IOException("no " + pattern + " in " + badging);
        return match.group(1);
    }
}
