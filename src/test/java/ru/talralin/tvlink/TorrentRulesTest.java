/*
 * Checks the pure rules behind torrent playback without an activity. These are which links
 * TorrentLinks treats as magnets or .torrent files, and how it normalises and limits the
 * TorrServer address. They also cover how TorrServerClient filters and orders the file list and
 * builds stream URLs. The last test runs TorrServerClient.resolve against a TorrServer started on
 * a temporary folder, changing that server's login and version between calls. Each case compares
 * the exact user-facing message.
 */
package ru.talralin.tvlink;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.TorrServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules torrent playback rests on: which links are torrents, the server address, the file list, the stream address. */
public class TorrentRulesTest {
    /**
     * Holds the files that the resolve test seeds into TorrServer; JUnit recreates and deletes the
     * folder for each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void magnetsNeedAV1InfoHashAndNothingUnsafe() {
        // The scheme is matched regardless of case, xt need not be the first parameter, and a
        // 40-character hex hash may mix cases.
        assertTrue(TorrentLinks.magnet("MAGNET:?dn=x&xt=urn:btih:0123456789abcdef0123456789ABCDEF01234567"));
        // Percent-encoded colons are accepted, along with a 32-character hash of letters and
        // digits 2 to 7.
        assertTrue(TorrentLinks.magnet("magnet:?xt=urn%3Abtih%3Aabcdefghijklmnopqrstuvwxyz234567"));
        // Refused in turn: a 16-character hash, a btmh hash, a fragment, a raw space, an invalid
        // percent escape, and a link with no xt at all.
        for (String link : new String[] {"magnet:?xt=urn:btih:0123456789abcdef", "magnet:?xt=urn:btmh:1220" + "a".repeat(64),
                "magnet:?xt=urn:btih:" + "a".repeat(40) + "#x", "magnet:?xt=urn:btih:" + "a".repeat(40) + "&dn=a b",
                "magnet:?dn=%zz&xt=urn:btih:" + "a".repeat(40), "magnet:?dn=" + "a".repeat(40)})
            assertFalse(link, TorrentLinks.magnet(link));
        // The path, not the query, must end in .torrent, compared regardless of case.
        assertTrue(TorrentLinks.torrent("https://site.example/files/Show.TORRENT?key=1"));
        assertFalse(TorrentLinks.torrent("https://site.example/get?file=show.torrent"));
        assertFalse(TorrentLinks.torrent("ftp://site.example/show.torrent"));
        // Even with a .torrent path, this youtube.com host is refused.
        assertFalse(TorrentLinks.torrent("https://youtube.com/show.torrent"));
    }

    @Test
    public void theServerIsOnThisTvOrInTheHomeNetwork() {
        // Surrounding spaces are trimmed, port 8090 is added when none is given, and the result
        // always ends with a slash.
        assertEquals("http://127.0.0.1:8090/", TorrentLinks.endpoint(" http://127.0.0.1 "));
        assertEquals("http://192.168.1.5:8091/", TorrentLinks.endpoint("http://192.168.1.5:8091/"));
        assertEquals("http://localhost:8090/", TorrentLinks.endpoint("HTTP://localhost"));
        // Private ranges and IPv6 loopback are accepted; these calls only check that no exception
        // is thrown.
        for (String good : new String[] {"http://10.0.0.1/", "http://172.16.0.1/", "http://172.31.9.9/", "http://[::1]:8090/"})
            TorrentLinks.endpoint(good);
        // Refused in turn: https, a public IP, 172.32 just past the private 16 to 31 range, a
        // zero-padded octet, a host name other than localhost, user info, a path, port 0 and a
        // query.
        for (String bad : new String[] {"https://127.0.0.1:8090/", "http://8.8.8.8:8090/", "http://172.32.0.1/", "http://192.168.01.5/",
                "http://torrserver.lan:8090/", "http://user@127.0.0.1/", "http://127.0.0.1:8090/api", "http://127.0.0.1:0/", "http://127.0.0.1/?a=1"}) {
            try { TorrentLinks.endpoint(bad); fail(bad); }
            catch (IllegalArgumentException expected) { assertTrue(expected.getMessage().startsWith("Адрес TorrServer: http://127.0.0.1:8090/")); }
        }
    }

    @Test
    public void onlyVideoFilesWithValidEntriesAreListedInPathOrder() throws Exception {
        // Of these entries, only a.mp4 with id 1 and one of the two entries with id 3 survive.
        // Dropped are the text file, the zero-length file, id 0, the 4100-character path and the
        // non-object "junk".
        JSONArray stats = new JSONArray()
                .put(file(3, "Show/b.MKV", 10)).put(file(1, "Show/a.mp4", 3_145_728)).put(file(2, "Show/notes.txt", 5))
                .put(file(4, "Show/empty.mp4", 0)).put(file(0, "Show/zero.mp4", 5)).put(file(3, "Show/again.mp4", 5))
                .put(file(5, "Show/" + "x".repeat(4100) + ".mp4", 5)).put("junk");
        List<TorrServerClient.FileEntry> files = TorrServerClient.videoFiles(new JSONObject().put("file_stats", stats));
        assertEquals(2, files.size());
        // Sorting by path puts Show/a.mp4 before the id-3 entry, and the upper-case MKV extension
        // still counts as video.
        assertEquals(Arrays.asList(1, 3), Arrays.asList(files.get(0).id, files.get(1).id));
        // 3,145,728 bytes is 3 × 1,048,576, so the size reads 3.0 МБ.
        assertEquals("Show/a.mp4  ·  3.0 МБ", files.get(0).label());
        // An object with no file_stats yields an empty list, not an exception.
        assertTrue(TorrServerClient.videoFiles(new JSONObject()).isEmpty());
    }

    @Test
    public void theStreamNamesTheChosenFileOfThisTorrentOnly() throws Exception {
        // The address has no port, so the stream URL gets :8090.
        TorrServerClient client = new TorrServerClient("http://192.168.1.5", "");
        TorrServerClient.FileEntry entry = new TorrServerClient.FileEntry(7, "Show\\Season 1/Серия 1+2.mkv", 10);
        TorrServerClient.Torrent torrent = new TorrServerClient.Torrent("ab".repeat(20), Arrays.asList(entry));
        // Only the name after the last slash or backslash is used. It is percent-encoded, with the
        // space as %20 and the plus as %2B, followed by the hash, the file id as index, and play.
        assertEquals("http://192.168.1.5:8090/stream/%D0%A1%D0%B5%D1%80%D0%B8%D1%8F%201%2B2.mkv?link=" + "ab".repeat(20) + "&index=7&play",
                client.stream(torrent, entry));
        // The entry matches the original's id, path and length but is not the object held in the
        // torrent's list, and it is still refused.
        try { client.stream(torrent, new TorrServerClient.FileEntry(7, entry.path, 10)); fail(); }
        catch (IllegalArgumentException expected) { assertEquals("Unknown torrent file", expected.getMessage()); }
    }

    @Test
    public void resolveRefusesAWrongLoginAnotherServerAndATorrentWithoutVideo() throws Exception {
        File notes = folder.newFolder("Notes");
        Files.write(new File(notes, "readme.txt").toPath(), "no video here".getBytes());
        TorrServer server = TorrServer.start(folder.getRoot());
        try {
            server.seed(notes);
            String link = TorrServer.ADDRESS + "Notes.torrent";
            // A torrent holding only a text file fails with the no-video message while no login is
            // set.
            assertEquals("В раздаче нет подходящих видеофайлов. Поддерживаются, например, MP4, MKV, WebM и TS.", failure(link, ""));
            server.login("tv", "secret");
            // Once TorrServer has a login, a Basic header it does not accept produces the login
            // message instead.
            assertEquals("TorrServer требует логин и пароль. Укажите их в настройках торрентов.", failure(link, "Basic dHY6d3Jvbmc="));
            server.login("", "");
            // After login("", "") and a version reply of nginx, the client reports that no
            // TorrServer MatriX answers.
            server.version("nginx");
            assertEquals("По этому адресу не обнаружен TorrServer MatriX.", failure(link, ""));
            // A link that is neither a magnet nor ends in .torrent is refused with its own
            // message.
            assertEquals("Нужна magnet-ссылка или HTTP(S)-ссылка на файл .torrent.", failure(TorrServer.ADDRESS + "Notes", ""));
        } finally { server.stop(); }
    }

    private static JSONObject file(int id, String path, long length) throws Exception {
        return new JSONObject().put("id", id).put("path", path).put("length", length);
    }

    /**
     * The AssertionError thrown after a successful resolve is an Error, not an Exception. It
     * escapes the catch and fails the test, while any failure of resolve returns its message. The
     * client is closed by try-with-resources either way.
     */
    private static String failure(String link, String authorization) {
        try (TorrServerClient client = new TorrServerClient(TorrServer.ADDRESS, authorization)) {
            client.resolve(link, status -> {});
            throw new AssertionError("resolved " + link);
        } catch (Exception error) { return error.getMessage(); }
    }
}
