/*
 * Robolectric tests that start MainActivity paired to a fresh Site, queue a play command for a VK
 * address through it, and check what the screen then shows. The result is one of three: a
 * PlayerView whose current media item has the expected address and MIME type, the page finder with
 * its WebView's last loaded URL, or the error dialog's text. play() first waits for vk.received to
 * grow and then for one of those three screens, so every assertion runs only after the app has
 * acted on that command.
 */
package ru.talralin.tvlink;

import android.view.View;
import android.webkit.WebView;

import androidx.media3.ui.PlayerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubs.Site;
import stubs.Vk;

/** VK links, unknown sources and signed VK media through MainActivity, the site and the VK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VkTest {
    private Site site;
    private Vk vk;

    @Before public void start() throws Exception {
        site = Site.start();
        vk = new Vk();
        // Two entries that differ in the last argument: -22_33 leads to the player and -22_44 to
        // the page finder, while -22_55, never added, leads to the error dialog.
        vk.add("-22_33", "Кот & пёс <1080p>", true);
        vk.add("-22_44", "Трансляция с YouTube", false);
    }

    /** Sends a play command for the link; once the stand-in is asked, waits until the player, the error dialog or the page finder shows. */
    private View play(ActivityController<MainActivity> tv, String url) throws Exception {
        View screen = tv.get().findViewById(android.R.id.content);
        // The size is taken before the command is sent, so the first wait passes only on an entry
        // added after this play, not on entries from earlier calls in the same test.
        int asked = vk.received.size();
        site.command(new JSONObject().put("action", "play").put("url", url).put("title", "Ссылка").put("startMode", "start"));
        Paired.until(() -> vk.received.size() > asked);
        // && binds tighter than ||, so this waits for a player with a media item, or a dialog
        // containing the unplayable text, or the finder's searching text.
        Paired.until(() -> uri(screen) != null || Screen.dialog() != null && Screen.texts(Screen.dialog()).contains("Не воспроизводится")
                || Screen.texts(screen).contains("Ищем видео…"));
        return screen;
    }

    /** The player's stream address and the type the app gave it, once a player shows. */
    private static String uri(View screen) {
        for (PlayerView view : Screen.all(screen, PlayerView.class))
            if (view.getPlayer() != null && view.getPlayer().getCurrentMediaItem() != null)
                return view.getPlayer().getCurrentMediaItem().localConfiguration.uri + " " + view.getPlayer().getCurrentMediaItem().localConfiguration.mimeType;
        return null;
    }

    private boolean received(String host, String path) {
        // Streams vk.received under its own lock; path is a regular expression that must match the
        // whole request path, while host must be equal.
        synchronized (vk.received) { return vk.received.stream().anyMatch(r -> r.host.equals(host) && r.path.matches(path)); }
    }

    private static String finder(View screen) {
        // Null unless the searching text is on screen; otherwise it reads the first WebView found,
        // so the finder's WebView has to be present by then.
        return Screen.texts(screen).contains("Ищем видео…") ? shadowOf(Screen.all(screen, WebView.class).get(0)).getLastLoadedUrl() : null;
    }

    @Test public void vkLinkPlaysTheStandInsStreamAndTheNextReportCarriesTheTitle() throws Exception {
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            View screen = play(tv, "https://vk.com/video-22_33");
            assertTrue(uri(screen), uri(screen).matches("https://vkvd1\\.vkuser\\.net/expires/\\d+/sig/\\w+/-22_33/720\\.mp4 video/mp4"));
            // get(0) is the first entry since start(), which is the request made for this play.
            assertEquals("act=show&al=1&video=-22_33", vk.received.get(0).body);
            // The report can come later than the player, so this waits for one that has
            // metadataTitle; the title then has to keep its &, < and > unchanged.
            Paired.until(() -> site.report() != null && site.report().has("metadataTitle"));
            assertEquals("Кот & пёс <1080p>", site.report().getString("metadataTitle"));
            assertEquals("https://vk.com/video-22_33", site.report().getString("metadataSource"));
        }
    }

    @Test public void vkVideoWithoutStreamsGoesToThePageFinderAndAnUnknownOneToTheErrorDialog() throws Exception {
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            assertEquals("https://vk.com/video-22_44", finder(play(tv, "https://vk.com/video-22_44")));
            // The same activity plays a second link; play() counts from the current size, so its
            // first wait covers only the -22_55 request.
            play(tv, "https://vk.com/video-22_55");
            assertTrue(Screen.texts(Screen.dialog()).contains("VK сообщил, что это видео недоступно."));
        }
    }

    @Test public void pageLinkWhoseBodyIsMediaOpensThePlayer() throws Exception {
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            assertEquals("https://vk.com/doc-22_33 video/mp4", uri(play(tv, "https://vk.com/doc-22_33")));
            // Both requests have to appear: the page at vk.com/doc-22_33 and then the signed
            // -22_33 720.mp4 file on Vk.MEDIA.
            assertTrue(received("vk.com", "/doc-22_33") && received(Vk.MEDIA, "/expires/.+/-22_33/720\\.mp4"));
        }
    }

    @Test public void signedVkMediaAndDashOpenThePlayerWithVksHeaders() throws Exception {
        String signed = vk.signed("-22_33", "480.mp4");
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            assertEquals(signed + " video/mp4", uri(play(tv, signed)));
            // Waits for more than one entry so that the loop checks each request made for the
            // signed stream against the User-Agent in MediaOpening.vkHeaders().
            Paired.until(() -> vk.received.size() > 1);
            for (Vk.Request request : vk.received)
                assertEquals(MediaOpening.vkHeaders().get("User-Agent"), request.headers.getFirst("User-Agent"));
            String manifest = vk.signed("-22_33", "manifest.mpd");
            // An .mpd address has to reach the player as application/dash+xml, while the signed
            // .mp4 above gives video/mp4.
            assertEquals(manifest + " application/dash+xml", uri(play(tv, manifest)));
        }
    }
}
