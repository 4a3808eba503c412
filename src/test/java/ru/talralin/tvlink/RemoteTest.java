/*
 * Checks how remote commands sent through Site reach the TV app and how the app's reports answer
 * them. Paired.start opens a paired MainActivity, and site.command queues a JSON command and
 * returns its sequence number. The tests then wait with Paired.until on the Player found in the
 * view tree, on the latest dialog, or on site.report(). A report belongs to a command when its
 * commandSeq equals that number. Positions in commands and reports are seconds, while Player
 * positions are milliseconds, so 30 in a command is checked as 30_000.
 */
package ru.talralin.tvlink;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import stubs.Site;

/** Remote commands from the site stand-in through screen/poll, and the reports that answer them. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    /**
     * The 7200 in the path matches the 7200-second duration asserted from the first test's report.
     */
    private static final String FILM = Site.ADDRESS + "media/7200.mp4";

    /**
     * Screen.all skips views that are not VISIBLE, so a hidden PlayerView counts as no player and
     * this returns null.
     */
    private static Player player(View screen) {
        List<PlayerView> views = Screen.all(screen, PlayerView.class);
        return views.isEmpty() ? null : views.get(0).getPlayer();
    }

    /** Waits for a new player (not the one before) to be READY. */
    private static Player ready(View screen, Player before) {
        // Requiring a player other than `before` makes a second play command wait for the new
        // player, not for the old one that is already READY.
        Paired.until(() -> player(screen) != null && player(screen) != before && player(screen).getPlaybackState() == Player.STATE_READY);
        return player(screen);
    }

    /**
     * `position` is in seconds. Callers add fields such as startMode, duration or completed to the
     * returned object before sending it.
     */
    private static JSONObject play(double position) throws Exception {
        return new JSONObject().put("action", "play").put("url", FILM).put("title", "Фильм").put("position", position);
    }

    @Test public void playCommandOpensThePlayerAtItsPositionAndTheNextReportCarriesPositionAndDuration() throws Exception {
        Site site = Site.start();
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            long seq = site.command(play(30).put("startMode", "resume"));
            assertTrue(ready(tv.get().findViewById(android.R.id.content), null).getCurrentPosition() >= 30_000);
            // The report must both answer this command and carry a duration; an earlier report for
            // the same command can still lack the duration.
            Paired.until(() -> site.report().optLong("commandSeq") == seq && site.report().optDouble("duration") > 0);
            assertEquals(7200, site.report().getDouble("duration"), 0);
            assertTrue(site.report().toString(), site.report().getDouble("position") >= 30);
        }
    }

    @Test public void hlsLinkOpensThePlayerAndTheNextReportCarriesThePlaylistsDuration() throws Exception {
        Site site = Site.start();
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            long seq = site.command(new JSONObject().put("action", "play").put("url", Site.ADDRESS + "media/30.m3u8").put("title", "Эфир"));
            ready(tv.get().findViewById(android.R.id.content), null);
            Paired.until(() -> site.report().optLong("commandSeq") == seq && site.report().optDouble("duration") > 0);
            // The playlist at media/30.m3u8 gives a duration of 30 seconds, with the same
            // comparison tolerance of 0 used for the MP4.
            assertEquals(30, site.report().getDouble("duration"), 0);
        }
    }

    @Test public void pauseResumeSeekVolumeAndStopReachThePlayer() throws Exception {
        Site site = Site.start();
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            View screen = tv.get().findViewById(android.R.id.content);
            // Each later command waits for its effect before the next is sent, so every step
            // checks one command on the same player.
            site.command(play(0));
            Player player = ready(screen, null);
            site.command(new JSONObject().put("action", "pause"));
            Paired.until(() -> !player.getPlayWhenReady());
            site.command(new JSONObject().put("action", "seek").put("position", 500));
            Paired.until(() -> player.getCurrentPosition() >= 500_000);
            site.command(new JSONObject().put("action", "resume"));
            Paired.until(player::getPlayWhenReady);
            site.command(new JSONObject().put("action", "volume").put("level", 40));
            // A level of 40 reaches the player as a volume of 0.4f.
            Paired.until(() -> player.getVolume() == 0.4f);
            // A volume command past its expiry is dropped.
            site.command(new JSONObject().put("action", "volume").put("level", 10).put("expires", System.currentTimeMillis() - 60_000));
            // Had the expired level-10 command been applied, the report answering this stop would
            // show volume 10 instead of the 40 checked below.
            long stop = site.command(new JSONObject().put("action", "stop"));
            // Stopping removes the PlayerView and brings back TvHomeView.
            Paired.until(() -> player(screen) == null && !Screen.all(screen, TvHomeView.class).isEmpty());
            Paired.until(() -> site.report().optLong("commandSeq") == stop);
            assertEquals(40, site.report().getInt("volume"));
        }
    }

    @Test public void aSavedPositionOfTenSecondsOrMoreAsksWhereToStart() throws Exception {
        Site site = Site.start();
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            site.command(play(95));
            Paired.until(() -> Screen.dialog() != null);
            // 95 seconds is shown as 1:35, both in the question and on the continue button.
            assertTrue(Screen.texts(Screen.dialog()).contains("Продолжить просмотр?\nФильм\n\nСохранена позиция 1:35."));
            Screen.find(Screen.dialog(), Button.class, "Продолжить с 1:35").performClick();
            assertTrue(ready(tv.get().findViewById(android.R.id.content), null).getCurrentPosition() >= 95_000);
        }
    }

    @Test public void playRulesShortPositionStartModeAndAFinishedVideo() throws Exception {
        Site site = Site.start();
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            View screen = tv.get().findViewById(android.R.id.content);
            site.command(play(9));
            Player first = ready(screen, null);
            assertNull(Screen.dialog());
            site.command(play(95).put("startMode", "start"));
            // startMode "start" skips the question and opens before the saved 95 seconds, on a new
            // player distinct from `first`.
            assertTrue(ready(screen, first).getCurrentPosition() < 95_000);
            site.command(play(590).put("duration", 600).put("completed", true));
            Paired.until(() -> Screen.dialog() != null);
            // With completed set, the dialog reports the video as watched but still offers to
            // continue at 590 seconds, shown as 9:30.
            assertTrue(Screen.texts(Screen.dialog()).contains("Видео уже просмотрено"));
            // Screen.find throws an AssertionError when no such button exists, so this line is
            // itself the check.
            Screen.find(Screen.dialog(), Button.class, "Продолжить с 9:30");
        }
    }
}
