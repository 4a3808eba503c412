package ru.talralin.tvlink;

import android.view.View;

import androidx.media3.ui.PlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import stubs.Site;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    @Test public void playCommandOpensThePlayerAndTheNextReportCarriesPositionAndDuration() throws Exception {
        Site site = Site.start();
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            View screen = tv.get().findViewById(android.R.id.content);
            long seq = site.command(new JSONObject().put("action", "play").put("url", "https://remote-site.example/media/600.mp4").put("title", "Фильм").put("position", 30).put("startMode", "resume"));
            Paired.until(() -> !Screen.all(screen, PlayerView.class).isEmpty());
            Paired.until(() -> site.report() != null && site.report().optLong("commandSeq") == seq && site.report().optDouble("duration") > 0);
            assertEquals(600, site.report().getDouble("duration"), 0);
            assertTrue(site.report().toString(), site.report().getDouble("position") >= 30);
        }
    }
}
