package ru.talralin.tvlink;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The jobs that read the app's assets: the English table, the third-party notices. */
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
}
