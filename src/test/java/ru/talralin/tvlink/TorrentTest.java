package ru.talralin.tvlink;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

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

import stubs.TorrServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Torrent playback and the TorrServer settings through MainActivity and the TorrServer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TorrentTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private TorrServer torrServer;
    private ActivityController<MainActivity> started;

    @Before
    public void setUp() throws Exception {
        prefs().edit().putBoolean("torrent_setup_seen", true).apply();
        torrServer = TorrServer.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        if (started != null) started.pause().stop().destroy();
        torrServer.stop();
    }

    @Test
    public void settingsCheckTheServerAndSaveItsAddressAndLogin() {
        torrServer.login("tv", "secret");
        started = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.find(started.get().findViewById(android.R.id.content), Button.class, "Настроить торренты").performClick();
        Screen.until(() -> Screen.texts(Screen.dialog()).contains("TorrServer требует логин и пароль"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.until(() -> Screen.texts(Screen.dialog()).contains("Логин и пароль, если включены в TorrServer"));
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> inputs = Screen.all(settings.getWindow().getDecorView(), EditText.class);
        inputs.get(0).setText("http://8.8.8.8:8090/");
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Screen.texts(Screen.dialog()).contains("Адрес TorrServer: http://127.0.0.1:8090/ на этом ТВ или IP устройства в домашней сети."));
        inputs.get(0).setText("http://localhost");
        inputs.get(1).setText("tv:x");
        settings.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(Screen.texts(Screen.dialog()).contains("Логин не должен содержать двоеточие."));
        inputs.get(1).setText("tv");
        inputs.get(2).setText("secret");
        settings.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.until(() -> Screen.texts(Screen.dialog()).contains("Подключён: MatriX.135. Нажмите «Сохранить»."));
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("http://localhost:8090/", prefs().getString("torrent_server", ""));
        assertEquals("tv", prefs().getString("torrent_user", ""));
        assertEquals("secret", prefs().getString("torrent_password", ""));
        assertTrue(!settings.isShowing());
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("tv_link_private", Context.MODE_PRIVATE);
    }
}
