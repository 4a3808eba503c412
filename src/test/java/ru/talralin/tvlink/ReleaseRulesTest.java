/*
 * Checks, without a device, the pure rules beneath both release jobs. These cover GitHub release
 * parsing for the torrent client and the engine, version comparison, ABI matching, the update
 * manifest and its per-language notes, and the checks on a downloaded archive. Each rule is
 * exercised with one valid input built by the JSON helpers here, followed by single edits that
 * must each be refused. The refused helper compares the exact message, so any change to a
 * user-facing text breaks these tests.
 */
package ru.talralin.tvlink;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the torrent setup and the app update rest on: release and manifest parsing, versions, ABIs, archive checks. */
public class ReleaseRulesTest {
    /**
     * SHA is 64 hex characters, beginning in upper case. The parsers return it lowercased, which
     * the equality checks below expect.
     */
    private static final String SHA = "AB" + "0".repeat(62);
    private static final String GITHUB = "GitHub вернул неподдерживаемые сведения о выпуске. Повторите проверку позже.";
    private static final String SITE = "Сайт вернул некорректные сведения об обновлении.";

    /**
     * Unlike Runnable, this interface lets the lambdas throw checked exceptions.
     */
    interface Call { void run() throws Exception; }

    /**
     * Any Exception counts as a refusal as long as its message matches exactly. fail throws an
     * AssertionError, which is not an Exception, so an accepted input escapes the catch and fails
     * the test.
     */
    private static void refused(String message, Call call) {
        try {
            call.run();
            fail("accepted, expected: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Builds a stable release with the asset list pasted in as raw text, so broken or extra assets
     * can be injected.
     */
    private static String client(String tag, String asset) {
        return "{\"tag_name\":\"" + tag + "\",\"draft\":false,\"prerelease\":false,\"assets\":[" + asset + "]}";
    }

    /**
     * The size is passed as text so that fractional or out-of-range values can be written into the
     * JSON.
     */
    private static String apk(String tag, String size, String digest, String url) {
        return "{\"name\":\"TorrServe_" + tag + ".apk\",\"size\":" + size + ",\"digest\":\"" + digest + "\",\"browser_download_url\":\"" + url + "\"}";
    }

    /**
     * Default asset: 4096 bytes, a "sha256:" digest, and a download URL under the same tag.
     */
    private static String apk(String tag) {
        return apk(tag, "4096", "sha256:" + SHA, "https://github.com/YouROK/TorrServe/releases/download/" + tag + "/TorrServe_" + tag + ".apk");
    }

    @Test
    public void torrentReleasesAreReadOnlyFromAStableReleaseWithOneExactApk() throws Exception {
        String tag = "MatriX.135.Client";
        // Whitespace around the JSON and an unrelated notes.txt asset are both accepted. The flag
        // is true for every client release here and false for the engine release in the ABI test.
        TorrentUpdates.Release release = TorrentUpdates.parse(" " + client(tag, "{\"name\":\"notes.txt\"}," + apk(tag)) + "\n", true);
        assertEquals(tag, release.version);
        assertEquals(4096, release.size);
        assertEquals(SHA.toLowerCase(), release.sha256);
        assertEquals("https://github.com/YouROK/TorrServe/releases/download/" + tag + "/TorrServe_" + tag + ".apk", release.url);
        // Each case must fail with the same GitHub message. In order, they are: a draft flag given
        // as a string, a missing prerelease flag, trailing text after the object, a tag without
        // the client suffix, a tag without the MatriX prefix, two matching APKs, a fractional
        // size, a size of 1023, a URL under another owner, and arrays nested 21 deep.
        for (String bad : new String[] {
                client(tag, apk(tag)).replace("\"draft\":false", "\"draft\":\"false\""),
                client(tag, apk(tag)).replace(",\"prerelease\":false", ""),
                client(tag, apk(tag)) + "{}",
                client("MatriX.135", apk("MatriX.135")),
                client("v135.Client", apk("v135.Client")),
                client(tag, apk(tag) + "," + apk(tag)),
                client(tag, apk(tag, "4096.5", "sha256:" + SHA, "https://github.com/YouROK/TorrServe/releases/download/" + tag + "/TorrServe_" + tag + ".apk")),
                client(tag, apk(tag, "1023", "sha256:" + SHA, "https://github.com/YouROK/TorrServe/releases/download/" + tag + "/TorrServe_" + tag + ".apk")),
                client(tag, apk(tag, "4096", "sha256:" + SHA, "https://github.com/Other/TorrServe/releases/download/" + tag + "/TorrServe_" + tag + ".apk")),
                "{\"a\":" + "[".repeat(21) + "]".repeat(21) + "}"})
            refused(GITHUB, () -> TorrentUpdates.parse(bad, true));
        // An empty digest is refused with its own message, explaining that automatic install needs
        // GitHub's checksum.
        refused("У официального APK нет контрольной суммы GitHub. Автоматическая установка недоступна.",
                () -> TorrentUpdates.parse(client(tag, apk(tag, "4096", "", "x")), true));
        // An APK named for another tag does not count as the release's APK.
        refused("В последнем стабильном выпуске не найден однозначный APK TorrServe.",
                () -> TorrentUpdates.parse(client(tag, apk("MatriX.134.Client")), true));
        // With the flag false, an empty asset list is refused with the general GitHub message.
        refused(GITHUB, () -> TorrentUpdates.parse(client(tag, ""), false));
    }

    @Test
    public void torrentVersionsCompareByNumberAndUnknownOnesAreRejected() {
        // Comparison is numeric and part by part: trailing zero parts and a .Client suffix make no
        // difference, text before the MatriX prefix is allowed, 10 beats 9.9, and the prefix's
        // letter case is ignored.
        assertEquals(0, TorrentUpdates.compare("MatriX.1.2", "MatriX.1.2.0.Client"));
        assertTrue(TorrentUpdates.compare("TorrServer MatriX.10", "MatriX.9.9") > 0);
        assertTrue(TorrentUpdates.compare("matrix.134.1", "MatriX.135") < 0);
        // Each of these is refused: no prefix, a seven-digit part, five parts, nothing after the
        // dot, and null.
        for (String unknown : new String[] {"1.2", "MatriX.1234567", "MatriX.1.2.3.4.5", "MatriX.", null})
            assertFalse(unknown, TorrentUpdates.knownVersion(unknown));
        // compare throws IllegalArgumentException if either side is not a known version.
        try {
            TorrentUpdates.compare("MatriX.1", "TorrServe 1");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Неизвестная версия", expected.getMessage());
        }
    }

    @Test
    public void anEngineReleaseSupportsOnlyTheAbisItHoldsABinaryFor() throws Exception {
        // The engine release holds android binaries for arm64 and 386, plus a linux one that does
        // not count.
        TorrentUpdates.Release engine = TorrentUpdates.parse("{\"tag_name\":\"MatriX.136\",\"draft\":false,\"prerelease\":false,\"assets\":["
                + "{\"name\":\"TorrServer-android-arm64\"},{\"name\":\"TorrServer-android-386\"},{\"name\":\"TorrServer-linux-amd64\"}]}", false);
        // supports is true if any of the device's ABIs has a binary: arm64-v8a matches arm64, x86
        // matches 386, and the rest of the list is ignored. null means no match.
        assertTrue(engine.supports(new String[] {"mips", "arm64-v8a"}));
        assertTrue(engine.supports(new String[] {"x86"}));
        assertFalse(engine.supports(new String[] {"x86_64", "armeabi-v7a", "armeabi"}));
        assertFalse(engine.supports(null));
        // A client release does not depend on ABIs, so it supports even null.
        assertTrue(TorrentUpdates.parse(client("MatriX.135.Client", apk("MatriX.135.Client")), true).supports(null));
    }

    @Test
    public void aTorrServeArchiveMustMatchItsReleaseTheDeviceAndTheOfficialSigner() throws Exception {
        TorrentUpdates.Release release = TorrentUpdates.parse(client("MatriX.135.Client", apk("MatriX.135.Client")), true);
        String[] official = {TorrentUpdates.CERTIFICATE};
        // This call passes. The failing cases below each change one argument: package, version
        // code, version name, minimum SDK against a device SDK of 35, signers, and a sixth value
        // of 136, above the archive's 135, which is refused where 135 and 0 pass.
        release.validateArchive(TorrentUpdates.PACKAGE, 135, "MatriX.135.Client", 21, official, 135, 35);
        String mismatch = "APK не соответствует выбранному выпуску TorrServe.";
        refused(mismatch, () -> release.validateArchive("ru.other", 135, "MatriX.135.Client", 21, official, 0, 35));
        refused(mismatch, () -> release.validateArchive(TorrentUpdates.PACKAGE, 135, "MatriX.134.Client", 21, official, 0, 35));
        refused(mismatch, () -> release.validateArchive(TorrentUpdates.PACKAGE, 0, "MatriX.135.Client", 21, official, 0, 35));
        refused(mismatch, () -> release.validateArchive(TorrentUpdates.PACKAGE, 135, "MatriX.135.Client", 21, official, 136, 35));
        refused("Новая версия TorrServe не поддерживает Android на этом телевизоре.",
                () -> release.validateArchive(TorrentUpdates.PACKAGE, 135, "MatriX.135.Client", 36, official, 0, 35));
        String signature = "Подпись TorrServe отличается от официальной. Установка отменена.";
        // Only one official certificate, listed exactly once, passes. null, an empty list, a wrong
        // digest and a duplicate official signer are all refused.
        for (String[] signers : new String[][] {null, {}, {SHA.toLowerCase()}, {TorrentUpdates.CERTIFICATE, TorrentUpdates.CERTIFICATE}})
            refused(signature, () -> release.validateArchive(TorrentUpdates.PACKAGE, 135, "MatriX.135.Client", 21, signers, 0, 35));
    }

    private static String manifest(String change) {
        String text = "{\"schemaVersion\":1,\"packageName\":\"ru.talralin.tvlink\",\"versionCode\":23,\"versionName\":\"1.18.0\","
                + "\"minSdk\":23,\"apk\":\"tvlinks-23.apk\",\"size\":2048,\"sha256\":\"" + SHA + "\",\"notes\":\"Исправления\"}";
        // Each change has the form "pattern=>replacement". The pattern is a regex whose first
        // match is replaced. Splitting with a limit of -1 keeps an empty replacement.
        return change == null ? text : text.replaceFirst(change.split("=>")[0], change.split("=>", -1)[1]);
    }

    @Test
    public void theUpdateManifestIsOneObjectWithEveryFieldInRange() throws Exception {
        // A leading byte-order mark and a space are accepted before the object.
        AppUpdateClient.Release release = AppUpdateClient.parse("\uFEFF " + manifest(null));
        assertEquals(23, release.versionCode);
        assertEquals("1.18.0", release.versionName);
        assertEquals(23, release.minSdk);
        assertEquals("tvlinks-23.apk", release.apk);
        assertEquals(2048, release.size);
        assertEquals(SHA.toLowerCase(), release.sha256);
        assertEquals("Исправления", release.notes);
        // newerThan is true only for a version code strictly below 23. compatible is true only for
        // a device SDK of at least 23.
        assertTrue(release.newerThan(22) && !release.newerThan(23) && release.compatible(23) && !release.compatible(22));
        // Each change must be refused with the site message. They are: schema 2, another package,
        // a fractional or huge version code, minSdk 22, size 1023, a space in the version name, a
        // parent path or a double dot in the APK name, a 63-character hash, non-string notes, a
        // second object, and deep nesting.
        for (String change : new String[] {"\"schemaVersion\":1=>\"schemaVersion\":2", "ru.talralin.tvlink=>ru.other",
                "\"versionCode\":23=>\"versionCode\":23.5", "\"versionCode\":23=>\"versionCode\":1e30", "\"minSdk\":23=>\"minSdk\":22",
                "\"size\":2048=>\"size\":1023", "1.18.0=>1.18.0 beta", "tvlinks-23.apk=>../tvlinks-23.apk", "tvlinks-23.apk=>a..apk",
                SHA + "=>" + SHA.substring(1), "\"Исправления\"=>5", "\\}$=>}{}", "\"notes\"=>\"x\":[[[[[[[[[]]]]]]]]],\"notes\""})
            refused(SITE, () -> AppUpdateClient.parse(manifest(change)));
    }

    @Test
    public void notesComeInTheUiLanguageElseThePlainNotes() throws Exception {
        JSONObject manifest = new JSONObject(manifest(null));
        // With no per-language map, the plain notes are used for any language.
        assertEquals("Исправления", AppUpdateClient.notesFor(manifest, "en"));
        // Only the requested language's entry is checked: the non-string "de" value does not stop
        // the "en" lookup, and the empty "ru" value falls back to the plain notes.
        manifest.put("notesByLanguage", new JSONObject().put("en", "Fixes").put("ru", "").put("de", 5));
        assertEquals("Fixes", AppUpdateClient.notesFor(manifest, "en"));
        assertEquals("Исправления", AppUpdateClient.notesFor(manifest, "ru"));
        manifest.remove("notes");
        // With no plain notes to fall back on, the result is an empty string.
        assertEquals("", AppUpdateClient.notesFor(manifest, "ru"));
        // Each case is refused: a map that is not an object, a non-string entry for the requested
        // language, and a 2001-character entry.
        for (Object bad : new Object[] {"Fixes", new JSONObject().put("ru", 5), new JSONObject().put("en", "x".repeat(2001))}) {
            manifest.put("notesByLanguage", bad);
            refused(SITE, () -> AppUpdateClient.notesFor(manifest, "ru"));
        }
    }

    @Test
    public void anAppArchiveMustBeExactlyTheOfferedReleaseFromTheAppsSigner() throws IOException {
        AppUpdateClient.Release release = AppUpdateClient.parse(manifest(null));
        String[] official = {AppUpdateClient.CERTIFICATE};
        // The archive must repeat the offered package, version code, version name and minimum SDK
        // exactly. The last argument passes at 22 and is refused at 23, the offered version code.
        release.validateArchive(AppUpdateClient.PACKAGE, 23, "1.18.0", 23, official, 22);
        String mismatch = "Скачанный APK не соответствует обновлению TVLinks.";
        refused(mismatch, () -> release.validateArchive("ru.other", 23, "1.18.0", 23, official, 22));
        refused(mismatch, () -> release.validateArchive(AppUpdateClient.PACKAGE, 24, "1.18.0", 23, official, 22));
        refused(mismatch, () -> release.validateArchive(AppUpdateClient.PACKAGE, 23, "1.18.1", 23, official, 22));
        refused(mismatch, () -> release.validateArchive(AppUpdateClient.PACKAGE, 23, "1.18.0", 24, official, 22));
        refused(mismatch, () -> release.validateArchive(AppUpdateClient.PACKAGE, 23, "1.18.0", 23, official, 23));
        String signature = "Подпись APK отличается от подписи TVLinks. Установка отменена.";
        // The torrent client's certificate is refused for the app, just like an empty or
        // duplicated signer list.
        for (String[] signers : new String[][] {null, {}, {TorrentUpdates.CERTIFICATE}, {AppUpdateClient.CERTIFICATE, AppUpdateClient.CERTIFICATE}})
            refused(signature, () -> release.validateArchive(AppUpdateClient.PACKAGE, 23, "1.18.0", 23, signers, 22));
    }
}
