/*
 * Drives MainActivity through pairing against a Site started in each test, checking both the
 * screen texts and the "tv_link_private" preferences in which the app keeps the pairing. The first
 * test fills in the form itself and steps through each local and remote refusal before the site
 * confirms. The other tests start already paired through Paired.start and then lose the pairing in
 * three ways: through settings, by moving off the legacy address, or when the site drops the
 * device. Paired.until is used wherever the app's delayed polls must run. Screen.until is used
 * where the next step needs no clock advance.
 */
package ru.talralin.tvlink;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import stubs.Site;

/** Pairing with the site stand-in, the settings that hold the pairing, and its loss. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /**
     * Opened under the same name and mode the app uses, so the tests read exactly what
     * MainActivity writes and can seed flags before it starts.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("tv_link_private", Context.MODE_PRIVATE);

    @Test public void pairingChecksTheFormThenWaitsForTheSiteToConfirm() throws Exception {
        Site site = Site.start();
        // Marks the first-start torrent prompt as seen, so the pairing form is what the activity
        // shows after setup.
        prefs.edit().putBoolean("torrent_setup_seen", true).apply();
        try (ActivityController<MainActivity> tv = Robolectric.buildActivity(MainActivity.class).setup()) {
            View screen = tv.get().findViewById(android.R.id.content);
            // The form's first EditText takes the site address and the second takes the code; the
            // test relies on that order throughout.
            List<EditText> inputs = Screen.all(screen, EditText.class);
            Button connect = Screen.find(screen, Button.class, "Подключить телевизор");
            String code = site.code();
            // A plain http address is refused before any request is made. That is why the next
            // assertion can check the screen right after the click without waiting.
            inputs.get(0).setText("http://remote-hub.example/");
            inputs.get(1).setText(code);
            connect.performClick();
            assertTrue(Screen.texts(screen).contains("Введите HTTPS-адрес сайта"));
            inputs.get(0).setText(Protocol.DEFAULT_SERVER);
            // Dropping the first digit leaves five characters, which the form rejects locally,
            // again with no waiting.
            inputs.get(1).setText(code.substring(1));
            connect.performClick();
            assertTrue(Screen.texts(screen).contains("Введите шесть цифр кода с сайта."));
            // Adds one modulo a million and pads the result back to six digits, so the code is
            // well formed but is not the one the site issued. For example, "999999" becomes 0 and
            // then "000000", and "123456" becomes "123457".
            inputs.get(1).setText(String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
            connect.performClick();
            // This refusal comes back from the site, so the app's request and its reply need
            // looper time to run.
            Paired.until(() -> Screen.texts(screen).contains("Код не найден или устарел"));
            inputs.get(1).setText(code);
            connect.performClick();
            Paired.until(() -> Screen.texts(screen).contains("Подтвердите подключение на телефоне"));
            // While the site waits for confirmation, the app keeps a pending flag in its
            // preferences.
            assertTrue(prefs.getBoolean("pending", false));
            assertTrue(site.confirm(code));
            // Success is shown by the online status suffix together with at least one TvHomeView
            // on screen.
            Paired.until(() -> Screen.texts(screen).contains(" · В сети") && !Screen.all(screen, TvHomeView.class).isEmpty());
            assertEquals(Protocol.DEFAULT_SERVER, prefs.getString("server", ""));
            // The stored device id must be the one device the site now lists.
            assertEquals(site.devices().get(0), prefs.getString("device_id", ""));
            // Phones pair only through https://remote-site.example/, not the default site.
            Screen.find(screen, Button.class, "Телефон · QR").performClick();
            assertTrue(Screen.texts(Screen.dialog()).contains("привязанного к https://remote-site.example/"));
        }
    }

    @Test public void settingsShowTheLibraryCodeAndReconnectClearsThePairing() throws Exception {
        Site site = Site.start();
        // Paired.start returns only after the first poll has reached the site and the library has
        // loaded, so the settings dialog already has data to show.
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            View screen = tv.get().findViewById(android.R.id.content);
            Screen.find(screen, Button.class, "Настройки").performClick();
            // The settings dialog must show the site's library access code.
            assertTrue(Screen.texts(Screen.dialog()).contains(site.accessCode()));
            Screen.find(Screen.dialog(), Button.class, "Подключить другой профиль").performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Once the confirmation is accepted, the pairing form returns and the stored device id
            // is removed.
            Screen.until(() -> Screen.texts(screen).contains("Подключить телевизор"));
            assertFalse(prefs.contains("device_id"));
        }
    }

    @Test public void aTvOnTheLegacyAddressMovesToTheNewSiteAndPairsThere() throws Exception {
        Site site = Site.start();
        // Stores Site.LEGACY as the server, so the TV starts paired on the old address.
        try (ActivityController<MainActivity> tv = Paired.start(site, Site.LEGACY)) {
            View screen = tv.get().findViewById(android.R.id.content);
            assertFalse(Screen.all(screen, TvHomeView.class).isEmpty());
            Screen.find(screen, Button.class, "Настройки").performClick();
            // The move button clears the pairing, and once its confirmation is accepted the form
            // comes back with the new address already filled in.
            Screen.find(Screen.dialog(), Button.class, "Перейти на tvlinks.ru").performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screen.until(() -> Screen.texts(screen).contains("Подключить телевизор"));
            assertFalse(prefs.contains("device_id"));
            List<EditText> inputs = Screen.all(screen, EditText.class);
            assertEquals(Site.PLAYER, inputs.get(0).getText().toString());
            String code = site.code();
            inputs.get(1).setText(code);
            Screen.find(screen, Button.class, "Подключить телевизор").performClick();
            // The site can only confirm a code after the app's pairing request has reached it.
            // Calling confirm inside Paired.until retries it each round until it returns true.
            Paired.until(() -> site.confirm(code));
            Paired.until(() -> Screen.texts(screen).contains(" · В сети") && !Screen.all(screen, TvHomeView.class).isEmpty());
            // After the move, the new address replaces the legacy one in the stored server.
            assertEquals(Site.PLAYER, prefs.getString("server", ""));
        }
    }

    @Test public void aTvRemovedOnTheSiteDropsItsPairingAt401() throws Exception {
        Site site = Site.start();
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            View screen = tv.get().findViewById(android.R.id.content);
            // Removes the device on the site. The next poll is then refused with 401, and the app
            // is expected to clear its pairing and show the form again.
            site.remove(site.devices().get(0));
            Paired.until(() -> Screen.texts(screen).contains("Привязка удалена. Подключите телевизор заново."));
            assertTrue(Screen.find(screen, Button.class, "Подключить телевизор").isShown());
            assertFalse(prefs.contains("device_id"));
        }
    }
}
