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

import java.nio.file.Files;
import java.nio.file.Paths;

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
        RuntimeEnvironment.getApplication().getSharedPreferences("tv_link_private", Context.MODE_PRIVATE).edit()
                .putBoolean("torrent_setup_seen", true).apply();
    }

    @Test public void englishChosenInTheLanguageDialogShowsTheConnectScreenInEnglish() {
        try (ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup()) {
            Screen.find(started.get().findViewById(android.R.id.content), Button.class, "Язык / Language").performClick();
            Screen.until(() -> true);
            CheckedTextView english = Screen.find(Screen.dialog(), CheckedTextView.class, "English");
            ListView list = (ListView) english.getParent();
            list.performItemClick(english, list.getPositionForView(english), 0);
            Screen.until(() -> true);
            String texts = Screen.texts(started.get().findViewById(android.R.id.content));
            assertTrue(texts, texts.contains("Connect the TV\n") && texts.contains("Link the app to the site once"));
            assertTrue(Screen.find(started.get().findViewById(android.R.id.content), Button.class, "Connect the TV  →").isShown());
            assertFalse(texts, texts.contains("Подключ"));
        }
    }

    @Test public void aboutShowsTheThirdPartyNotices() throws Exception {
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
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", exchange -> Https.send(exchange, 200, "text/html", "<!doctype html><html><body><video src=\"" + film + "\"></video></body></html>"));
        pages.start();
        String link = "http://127.0.0.1:" + pages.getAddress().getPort() + "/watch?v=7";
        Site site = Site.start();
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            View screen = tv.get().findViewById(android.R.id.content);
            site.command(new JSONObject().put("action", "play").put("url", link).put("title", "Фильм").put("startMode", "start"));
            Paired.until(() -> !Screen.all(screen, WebView.class).isEmpty());
            assertTrue(Screen.find(screen, TextView.class, "Ищем видео…").isShown());
            ShadowWebView page = shadowOf(Screen.all(screen, WebView.class).get(0));
            assertEquals(link, page.getLastLoadedUrl());
            Paired.until(() -> page.getLastEvaluatedJavascript() != null);
            assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/discover-video.js")), UTF_8), page.getLastEvaluatedJavascript());
            // The script's value for this page in Chromium (DiscoverVideoScriptTest's way), JSON-encoded as a WebView hands it over.
            page.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"urls\":[{\"url\":\"" + film + "\",\"priority\":7}],"
                    + "\"frames\":[],\"framesAmbiguous\":false,\"ambiguous\":false,\"protected\":false}"));
            Paired.until(() -> !Screen.all(screen, PlayerView.class).isEmpty() && Screen.all(screen, PlayerView.class).get(0).getPlayer() != null);
            assertEquals(film, Screen.all(screen, PlayerView.class).get(0).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        } finally {
            pages.stop(0);
        }
    }
}
