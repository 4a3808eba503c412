package ru.talralin.tvlink;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubs.Https;
import stubs.Site;

/** The jobs that read the app's assets: the English table, the third-party notices, the page-scanning script. */
@RunWith(RobolectricTestRunner.class)
public class AssetJobsTest {
    /** The torrent setup prompt of the first start is taken as seen, so the connect screen stays on top. */
    @Before public void promptSeen() {
        // Written before the activity is built, so MainActivity sees the flag when it sets up.
        RuntimeEnvironment.getApplication().getSharedPreferences("tv_link_private", Context.MODE_PRIVATE).edit()
                .putBoolean("torrent_setup_seen", true).apply();
    }

    @Test public void englishChosenInTheLanguageDialogShowsTheConnectScreenInEnglish() {
        try (ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup()) {
            // The button label is in both languages, so it can be found whatever the current
            // language.
            Screen.find(started.get().findViewById(android.R.id.content), Button.class, "Язык / Language").performClick();
            Screen.until(() -> true);
            CheckedTextView english = Screen.find(Screen.dialog(), CheckedTextView.class, "English");
            ListView list = (ListView) english.getParent();
            list.performItemClick(english, list.getPositionForView(english), 0);
            Screen.until(() -> true);
            String texts = Screen.texts(started.get().findViewById(android.R.id.content));
            assertTrue(texts, texts.contains("Connect the TV\n") && texts.contains("Link the app to the site once"));
            assertTrue(Screen.find(started.get().findViewById(android.R.id.content), Button.class, "Connect the TV  →").isShown());
            // "Подключ" is the stem shared by the Russian connect texts, so none of them may
            // remain.
            assertFalse(texts, texts.contains("Подключ"));
        }
    }

    @Test public void aboutShowsTheThirdPartyNotices() throws Exception {
        // The path is relative, so the test must run with the module directory as its working
        // directory.
        String notices = new String(Files.readAllBytes(Paths.get("src/main/assets/THIRD_PARTY_NOTICES.txt")), UTF_8);
        try (ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup()) {
            Screen.find(started.get().findViewById(android.R.id.content), Button.class, "О приложении").performClick();
            View dialog = Screen.dialog();
            assertTrue(Screen.texts(dialog).contains("О приложении"));
            assertTrue(Screen.texts(dialog).contains(notices));
        }
    }

    /**
     * A web page as a play command's link: the search card covers the screen, the page loads, the
     * script scans it, and the video it finds opens in the player.
     */
    @Test public void pageLinkOpensTheSearchCardAndPlaysTheVideoTheScriptFinds() throws Exception {
        String film = Site.ADDRESS + "media/60.mp4";
        assertEquals(film, played(film));
    }

    /**
     * Of two streams that the script ranks alike, the HLS master playlist is played, also when its
     * many audio tracks put its variant stream past the first 4 KB that the probe reads.
     */
    @Test public void ofTwoLikeStreamsTheMasterPlaylistWhoseVariantComesLateIsPlayed() throws Exception {
        String played = played(Site.ADDRESS + "media/30.m3u8", "master.m3u8");
        assertTrue(played, played.endsWith("/master.m3u8"));
    }

    /**
     * Sends a play command for a web page that holds these videos (relative to the page, whose
     * server also serves master.m3u8), hands the search card the value of the page's script, all
     * ranked alike, and returns what the player opens.
     */
    private static String played(String... videos) throws Exception {
        StringBuilder master = new StringBuilder("#EXTM3U\n"), body = new StringBuilder("<!doctype html><html><body>");
        // Each entry carries Site.ADDRESS plus about 100 bytes, so 40 entries push the STREAM-INF
        // line beyond the first 4096 bytes.
        for (int track = 1; track <= 40; track++)
            master.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"Перевод ").append(track).append("\",LANGUAGE=\"ru\",URI=\"").append(Site.ADDRESS).append("media/30.m3u8\"\n");
        master.append("#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\",AUDIO=\"audio\"\n").append(Site.ADDRESS).append("media/30.m3u8\n");
        // Port 0 lets the system pick a free port; it is read back below for the link.
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // body is captured by reference and filled by the loop below, before any request arrives.
        pages.createContext("/", exchange -> Https.send(exchange, 200, "text/html", body + "</body></html>"));
        pages.createContext("/master.m3u8", exchange -> Https.send(exchange, 200, "application/vnd.apple.mpegurl", master.toString()));
        pages.start();
        String link = "http://127.0.0.1:" + pages.getAddress().getPort() + "/watch?v=7";
        JSONArray found = new JSONArray();
        for (String video : videos) {
            body.append("<video src=\"").append(video).append("\"></video>");
            // URLs are resolved against the page link, and all of them get the same priority, 7.
            found.put(new JSONObject().put("url", URI.create(link).resolve(video).toString()).put("priority", 7));
        }
        Site site = Site.start();
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            View screen = tv.get().findViewById(android.R.id.content);
            site.command(new JSONObject().put("action", "play").put("url", link).put("title", "Фильм").put("startMode", "start"));
            Paired.until(() -> !Screen.all(screen, WebView.class).isEmpty());
            assertTrue(Screen.find(screen, TextView.class, "Ищем видео…").isShown());
            ShadowWebView page = shadowOf(Screen.all(screen, WebView.class).get(0));
            assertEquals(link, page.getLastLoadedUrl());
            Paired.until(() -> page.getLastEvaluatedJavascript() != null);
            // The WebView must be handed exactly the asset's text.
            assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/discover-video.js")), UTF_8), page.getLastEvaluatedJavascript());
            // The script's value for this page in Chromium (DiscoverVideoScriptTest's way), JSON-encoded as a WebView hands it over.
            page.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(new JSONObject().put("urls", found).put("frames", new JSONArray())
                    .put("framesAmbiguous", false).put("ambiguous", false).put("protected", false).toString()));
            Paired.until(() -> !Screen.all(screen, PlayerView.class).isEmpty() && Screen.all(screen, PlayerView.class).get(0).getPlayer() != null);
            return Screen.all(screen, PlayerView.class).get(0).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
        } finally {
            pages.stop(0);
        }
    }
}
