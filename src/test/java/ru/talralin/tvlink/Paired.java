package ru.talralin.tvlink;

import android.content.Context;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import stubs.Site;

/** Test helper: MainActivity paired with the site stand-in, and waiting that lets its polling run. */
public final class Paired {
    private Paired() {}

    /**
     * Pairs a TV in the site's state, saves its credentials as the app keeps them and starts
     * MainActivity; returns once its first poll has reached the site and its library has loaded.
     */
    public static ActivityController<MainActivity> start(Site site) throws Exception { return start(site, Site.ADDRESS); }

    /** The same, with the TV paired at that address of the site. */
    public static ActivityController<MainActivity> start(Site site, String server) throws Exception {
        JSONObject tv = site.pair("Гостиная");
        // Credentials are written before the activity is built, so MainActivity already finds a
        // pairing when it is created. The torrent prompt is marked as seen so it doesn't cover the
        // home screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("tv_link_private", Context.MODE_PRIVATE).edit()
                .putString("server", server).putString("device_id", tv.getString("deviceId"))
                .putString("device_key", tv.getString("deviceKey")).putBoolean("torrent_setup_seen", true).apply();
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> {
            String texts = Screen.texts(started.get().findViewById(android.R.id.content));
            // All three must hold: the site has counted a poll from this device, the status shows
            // online, and the library loading text is gone.
            return site.polls(tv.optString("deviceId")) > 0 && texts.contains(I18n.t(" · В сети")) && !texts.contains(I18n.t("Загружаем библиотеку…"));
        });
        return started;
    }

    /**
     * Like Screen.until, but moves the main looper's clock on by half a second each round, so the
     * app's delayed polls (800 to 3000 ms apart) and its other timers run.
     */
    public static void until(BooleanSupplier check) {
        // The deadline is 60 s of wall-clock time, while idleFor moves only the looper's own
        // clock. Replies from other threads need real time, hence the 20 ms sleep.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            // The clock moves before the check, so at least one 500 ms step always runs, even when
            // the condition already holds.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            if (check.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
