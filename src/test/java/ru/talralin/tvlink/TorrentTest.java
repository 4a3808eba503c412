/*
 * Exercises torrent playback and the TorrServer settings through a running MainActivity. Each test
 * starts TorrServer on a temporary folder and seeds it with real MP4 files copied from Site, and
 * most pair the TV with Site as RemoteTest does. Play commands with magnet or .torrent links lead
 * to a PlayerView whose media URI is the server's stream URL, or to a file-choice, error or
 * settings dialog. The tests read those dialogs through Screen. The settings test drives the
 * dialogs directly and then reads the saved values from the tv_link_private preferences.
 */
package ru.talralin.tvlink;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.Site;
import stubs.TorrServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Torrent playback and the TorrServer settings through MainActivity and the TorrServer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TorrentTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set to null by a test that stops the server early, which is why tearDown checks for null.
     */
    private TorrServer torrServer;

    @Before
    public void setUp() throws Exception {
        // Each test starts with the torrent_setup_seen flag already set in the preferences
        // MainActivity reads.
        prefs().edit().putBoolean("torrent_setup_seen", true).apply();
        torrServer = TorrServer.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        if (torrServer != null) torrServer.stop();
    }

    @Test
    public void aMagnetOfAOneFileTorrentPlaysTheStandInsStream() throws Exception {
        Site site = Site.start();
        // The magnet carries the hash in upper case, yet the stream URL below uses the hash as
        // seed returned it. The single file gets index 1.
        String hash = torrServer.seed(media(folder.getRoot(), "Фильм 2024.mp4", 600));
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            long seq = play(site, "magnet:?xt=urn:btih:" + hash.toUpperCase() + "&dn=film");
            Paired.until(() -> !Screen.all(tv.get().findViewById(android.R.id.content), PlayerView.class).isEmpty());
            assertEquals(TorrServer.ADDRESS + "stream/%D0%A4%D0%B8%D0%BB%D1%8C%D0%BC%202024.mp4?link=" + hash + "&index=1&play", playing(tv));
            // The reported duration of 600 is the length of the seeded file.
            Paired.until(() -> site.report() != null && site.report().optLong("commandSeq") == seq && site.report().optDouble("duration") == 600);
        }
    }

    @Test
    public void aManyFileTorrentAsksWhichFileAndPreselectsItNextTime() throws Exception {
        Site site = Site.start();
        File show = folder.newFolder("Show");
        media(show, "e1.mp4", 300);
        media(show, "e2.mp4", 600);
        // The cover is not offered as a choice, so the list below holds only the two MP4 files.
        Files.write(new File(show, "cover.jpg").toPath(), new byte[100]);
        String hash = torrServer.seed(show);
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            play(site, TorrServer.ADDRESS + "Show.torrent");
            Paired.until(() -> says("Show/e2.mp4"));
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(2, choice.getListView().getCount());
            // List position 1 is e2.mp4, yet its stream URL uses index 3, the torrent's file id,
            // not the list position.
            shadowOf(choice.getListView()).performItemClick(1);
            choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Paired.until(() -> site.report() != null && site.report().optDouble("duration") == 600);
            assertEquals(TorrServer.ADDRESS + "stream/e2.mp4?link=" + hash + "&index=3&play", playing(tv));
            // Playing the same torrent again must bring up a new dialog, not the old `choice`,
            // with e2.mp4 already checked.
            play(site, TorrServer.ADDRESS + "Show.torrent");
            Paired.until(() -> ShadowDialog.getLatestDialog() != choice && says("Show/e2.mp4"));
            assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
        }
    }

    @Test
    public void aTorrServerNotAnsweringEndsInTheErrorDialogThatOffersTheTorrentSettings() throws Exception {
        // With TorrServer stopped before the play command, the client cannot connect. Setting the
        // field to null keeps tearDown from stopping the server twice.
        torrServer.stop();
        torrServer = null;
        Site site = Site.start();
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            play(site, "magnet:?xt=urn:btih:" + "ab".repeat(20));
            Paired.until(() -> says("Торрент не открыт"));
            assertTrue(says("TorrServer не отвечает. Запустите его на телевизоре и проверьте адрес в настройках торрентов."));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Paired.until(() -> says("Торренты · TorrServe"));
            assertEquals("Свой сервер", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        }
    }

    @Test
    public void settingsCheckTheServerAndSaveItsAddressAndLogin() {
        torrServer.login("tv", "secret");
        // No Site pairing is needed here, so the activity is built directly and waits use
        // Screen.until.
        try (ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup()) {
            Screen.find(started.get().findViewById(android.R.id.content), Button.class, "Настроить торренты").performClick();
            Screen.until(() -> says("TorrServer требует логин и пароль"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            Screen.until(() -> says("Логин и пароль, если включены в TorrServer"));
            AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
            // The inputs come in view-tree order: address, login, password.
            List<EditText> inputs = Screen.all(settings.getWindow().getDecorView(), EditText.class);
            inputs.get(0).setText("http://8.8.8.8:8090/");
            // The public IP is refused, and the help text from TorrentLinks.endpoint appears while
            // the settings dialog stays open.
            settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(says("Адрес TorrServer: http://127.0.0.1:8090/ на этом ТВ или IP устройства в домашней сети."));
            inputs.get(0).setText("http://localhost");
            inputs.get(1).setText("tv:x");
            settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(says("Логин не должен содержать двоеточие."));
            inputs.get(1).setText("tv");
            inputs.get(2).setText("secret");
            // The neutral button checks the connection with the entered address and login before
            // anything is saved.
            settings.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            Screen.until(() -> says("Подключён: MatriX.135. Нажмите «Сохранить»."));
            // Saving stores the address normalised, with port 8090 and a slash added, and closes
            // the dialog.
            settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("http://localhost:8090/", prefs().getString("torrent_server", ""));
            assertEquals("tv", prefs().getString("torrent_user", ""));
            assertEquals("secret", prefs().getString("torrent_password", ""));
            assertFalse(settings.isShowing());
        }
    }

    private static boolean says(String words) {
        // Only the latest dialog that is still showing is read, so text in earlier dialogs does
        // not count.
        return Screen.dialog() != null && Screen.texts(Screen.dialog()).contains(words);
    }

    private static long play(Site site, String link) throws Exception {
        return site.command(new JSONObject().put("action", "play").put("url", link).put("title", "Кино"));
    }

    private static String playing(ActivityController<MainActivity> tv) {
        // Reads the URI of the current item on the first visible player.
        return Screen.all(tv.get().findViewById(android.R.id.content), PlayerView.class).get(0).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** A small real MP4 of the given length, taken from the site stand-in. */
    private static File media(File folder, String name, int seconds) throws Exception {
        File file = new File(folder, name);
        // The file is fetched from Site, so callers start Site before calling this.
        try (InputStream in = new URL(Site.ADDRESS + "media/" + seconds + ".mp4").openStream()) { Files.copy(in, file.toPath()); }
        return file;
    }

    private static SharedPreferences prefs() {
        // The same preferences file that setUp writes and the settings test reads back.
        return RuntimeEnvironment.getApplication().getSharedPreferences("tv_link_private", Context.MODE_PRIVATE);
    }
}
