/*
 * Runs the torrent setup and the app update through MainActivity's buttons and dialogs. Releases
 * are published to local HTTPS servers and APKs are built on the fly. Each job is driven to its
 * end state, and the dialog text is compared in full. Both jobs download a real file and then
 * refuse it at the signature check, because the built APKs are not signed by the official
 * certificates. Robolectric cannot read APK signers, so archive registers the package info the app
 * will look up for the downloaded file before each install click. One test makes GitHub answer
 * late, and then serves it again so later tests see normal answers.
 */
package ru.talralin.tvlink;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.Apk;
import stubs.GitHub;
import stubs.Https;
import stubs.TorrServer;
import stubs.UpdateSite;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The torrent setup and the app update through MainActivity, against the GitHub and update-site stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseJobsTest {
    /**
     * A fresh folder for each test holds the built APKs, the published releases and the TorrServer
     * store, and it is deleted afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static SharedPreferences prefs() {
        // The first-start torrent prompt is taken as seen, so each job starts from its own button.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("tv_link_private", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("torrent_setup_seen", true).apply();
        return prefs;
    }

    /**
     * Clicks the Button with that label, wherever it sits under the given view.
     */
    private static void click(View screen, String label) {
        Screen.find(screen, Button.class, label).performClick();
    }

    /**
     * Waits for the words in the current dialog. On a timeout it throws an error that quotes the
     * dialog's actual text, or says there was no dialog, instead of a bare "Timed out".
     */
    private static void until(String words) {
        try {
            Screen.until(() -> Screen.dialog() != null && Screen.texts(Screen.dialog()).contains(words));
        } catch (AssertionError timeout) {
            throw new AssertionError("No \"" + words + "\" in " + (Screen.dialog() == null ? "no dialog" : Screen.texts(Screen.dialog())));
        }
    }

    private static String megabytes(File file) {
        // Formats the size in mebibytes with one decimal in the default locale, the same way the
        // dialog shows it. For example, 3145728 bytes gives 3.0, written with the locale's decimal
        // separator.
        return String.format(Locale.getDefault(), "%.1f МБ", file.length() / 1024.0 / 1024.0);
    }

    /**
     * Robolectric's package manager parses an APK but cannot read its signature: the framework's
     * v1 check opens the APK with StrictJarFile, whose zip walk is native code that Robolectric
     * lacks, so getPackageArchiveInfo with GET_SIGNING_CERTIFICATES or GET_SIGNATURES returns null.
     * The answer it would give is set here for the downloaded file: the framework's own parse of
     * the served APK, with the signer that the JDK's JarFile verifies in it.
     */
    private static void archive(Activity activity, File served, File downloaded) throws Exception {
        // Flags of 0 ask for no signatures, which Robolectric can parse.
        PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(served.getPath(), 0);
        // Opening the JarFile with verify set to true makes the JDK check each entry's signature
        // as it is read.
        try (JarFile jar = new JarFile(served, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            // The JDK only reports an entry's certificates after all of its bytes have been read,
            // so the manifest entry is read to the end before getCertificates is called.
            try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
            Signature signer = new Signature(entry.getCertificates()[0].getEncoded());
            // Filling both the signatures array and signingInfo with the same signer covers
            // whichever of the two fields the app reads.
            info.signatures = new Signature[] {signer};
            info.signingInfo = new SigningInfo(1, Collections.singletonList(signer), null, null);
        }
        // Registered under the downloaded path, because the app checks the file it saved, not the
        // served one.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(downloaded.getPath(), info);
    }

    @Test
    public void torrentSetupInstallsOrUpdatesTorrServeAndReportsTheEngine() throws Exception {
        // 3 << 20 is 3145728.
        File apk = Apk.build(folder.newFolder("out").toPath().resolve("TorrServe_MatriX.135.Client.apk").toFile(),
                TorrentUpdates.PACKAGE, 135, "MatriX.135.Client", 21, 3 << 20);
        File arm7 = folder.newFile("TorrServer-android-arm7"), amd64 = folder.newFile("TorrServer-android-amd64");
        Files.write(arm7.toPath(), new byte[] {1, 2});
        Files.write(amd64.toPath(), new byte[] {3, 4});
        GitHub hub = GitHub.serve(folder.newFolder("github"));
        hub.publish("YouROK/TorrServe", "MatriX.135.Client", apk);
        // The engine release holds two binaries, named for arm7 and amd64.
        hub.publish("YouROK/TorrServer", "MatriX.136", arm7, amd64);
        SharedPreferences prefs = prefs();
        TorrServer torrServer = null;
        try (ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = started.get();
            click(activity.findViewById(android.R.id.content), "Настроить торренты");
            until("Установить TorrServe");
            String text = Screen.texts(Screen.dialog());
            assertTrue(text, text.contains("TorrServe на этом ТВ не установлен.\nTorrServer не отвечает.")
                    && text.contains("Доступен TorrServe MatriX.135.Client · " + megabytes(apk) + "."));
            // The app names its download after the APK's SHA-256. The path must be known before
            // the click so that archive can register it.
            File downloaded = new File(activity.getFilesDir(), "updates/torrserve-" + GitHub.sha256(apk) + ".apk");
            archive(activity, apk, downloaded);
            click(Screen.dialog(), "Установить TorrServe");
            until("Повторить загрузку");
            // The download completes, but the built APK's signer differs from the official
            // certificate, so the install is refused and a manual download page is named.
            assertTrue(Screen.texts(Screen.dialog()), Screen.texts(Screen.dialog()).contains("Подпись TorrServe отличается от официальной. "
                    + "Установка отменена.\nСкачать вручную: " + TorrentUpdates.CLIENT_PAGE));
            // The whole file was saved even though it was refused, which shows the refusal came
            // after the download.
            assertEquals(apk.length(), downloaded.length());

            PackageInfo installed = new PackageInfo();
            installed.packageName = TorrentUpdates.PACKAGE;
            installed.versionName = "MatriX.134.Client";
            installed.setLongVersionCode(134);
            // An older client, version 134, is installed, so the next check must offer an update
            // rather than a fresh install.
            shadowOf(activity.getPackageManager()).installPackage(installed);
            torrServer = TorrServer.start(folder.newFolder("store"));
            torrServer.version("MatriX.134");
            // Before any TorrServer has answered, no server address is stored.
            assertFalse(prefs.contains("torrent_server"));
            // android.R.id.button2 is the AlertDialog's negative button; idling the looper then
            // lets the dismissal finish before the setup is opened again.
            Screen.dialog().findViewById(android.R.id.button2).performClick();
            shadowOf(getMainLooper()).idle();
            click(activity.findViewById(android.R.id.content), "Настроить торренты");
            until("Обновить TorrServe");
            assertTrue(Screen.texts(Screen.dialog()).contains("Установлен TorrServe MatriX.134.Client.\nTorrServer отвечает, версия MatriX.134.\n"
                    + "Доступен TorrServer MatriX.136. Движок обновляется внутри TorrServe.\nДоступен TorrServe MatriX.135.Client"));
            // Once TorrServer answers, the app stores its address for later use.
            assertEquals(TorrServer.ADDRESS, prefs.getString("torrent_server", null));
        } finally {
            // Stopped in finally so the test always releases its server, even when an assertion
            // fails.
            if (torrServer != null) torrServer.stop();
        }
    }

    @Test
    public void torrentSetupNamesGitHubWhenItDoesNotAnswerInTime() throws Exception {
        // The stubbed API waits 12 seconds before replying. The test expects the app to give up
        // first and blame GitHub.
        Https.serve("api.github.com", exchange -> {
            try { Thread.sleep(12_000); } catch (InterruptedException ignored) { }
            Https.send(exchange, 503, "text/plain", "late");
        });
        prefs();
        try (ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup()) {
            click(started.get().findViewById(android.R.id.content), "Настроить торренты");
            // Paired.until advances the looper clock each round, so the app's own time limit can
            // expire while the reply is still pending.
            Paired.until(() -> Screen.dialog() != null && Screen.texts(Screen.dialog()).contains("Проверить снова"));
            String text = Screen.texts(Screen.dialog());
            // The message must name GitHub alone, not the update site.
            assertTrue(text, text.contains("GitHub не ответил вовремя.\nСкачать вручную: " + TorrentUpdates.CLIENT_PAGE) && !text.contains("Сайт обновлений"));
        } finally {
            GitHub.serve(folder.newFolder("github")); // answers again, for the tests after this one
        }
    }

    @Test
    public void appUpdateReportsNoNewerVersionThenOffersDownloadsAndRefusesTheNewerOne() throws Exception {
        File site = folder.newFolder("site");
        // At first the site holds only build 22, which the check must report as not newer than the
        // app under test.
        Apk.build(new File(site, "tvlinks-22.apk"), AppUpdateClient.PACKAGE, 22, "1.17.0", 23, 4096);
        UpdateSite.serve(site, "Исправлены ошибки.");
        prefs();
        try (ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = started.get();
            click(activity.findViewById(android.R.id.content), "Проверить обновления");
            until("Новых версий нет. Установлена TVLinks 1.17.0.");

            // Build 23 is added to the same folder after the first check, so only "Проверить
            // снова" can find it; 2 << 20 is 2097152.
            File apk = Apk.build(new File(site, "tvlinks-23.apk"), AppUpdateClient.PACKAGE, 23, "1.18.0", 23, 2 << 20);
            click(Screen.dialog(), "Проверить снова");
            until("Скачать и установить");
            assertTrue(Screen.texts(Screen.dialog()).contains("Доступна новая версия 1.18.0 · " + megabytes(apk)
                    + ".\nПривязка телевизора и библиотека сохранятся.\nИсправлены ошибки."));
            // The update's file name carries both the version code and the hash, so it differs
            // from the torrent client's file name.
            archive(activity, apk, new File(activity.getFilesDir(), "updates/tvlinks-23-" + GitHub.sha256(apk) + ".apk"));
            click(Screen.dialog(), "Скачать и установить");
            // Runs the main looper one message at a time, so every progress step can be seen.
            TreeSet<Integer> progress = new TreeSet<>();
            // Each progress update posted by the download reaches the UI as a separate looper
            // message.
            ShadowLooper looper = shadowOf(getMainLooper());
            long deadline = System.currentTimeMillis() + 15000;
            while (!Screen.texts(Screen.dialog()).contains("Повторить загрузку") && System.currentTimeMillis() < deadline) {
                // When the looper is idle, a short real-time sleep lets the download thread post
                // its next message, without skipping ahead on the looper clock.
                if (looper.isIdle()) Thread.sleep(5);
                else looper.runOneTask();
                // The TreeSet keeps each distinct progress value once, in order, so its last
                // element is the highest value shown.
                for (ProgressBar bar : Screen.all(Screen.dialog(), ProgressBar.class)) progress.add(bar.getProgress());
            }
            assertTrue(Screen.texts(Screen.dialog()).contains("Подпись APK отличается от подписи TVLinks. Установка отменена."));
            // More than 10 distinct values, ending at 100, shows the bar moved step by step to the
            // end before the signature refusal.
            assertTrue(progress.toString(), progress.size() > 10 && progress.last() == 100);
        }
    }
}
