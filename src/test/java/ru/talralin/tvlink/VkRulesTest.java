package ru.talralin.tvlink;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under VK links, unknown sources and signed VK media: link parsing, player data, probing, messages. */
public class VkRulesTest {
    private static final VkVideo.Target VIDEO = VkVideo.target("https://vk.com/video-1_2");

    private static String player(String... params) {
        return "{\"payload\":[\"0\",[\"\",{\"player\":{\"params\":[" + String.join(",", params) + "]}}]]}";
    }

    private static VkMetadata.Failure failure(String body) {
        try { VkMetadata.parseData(body, VIDEO); } catch (VkMetadata.Failure failure) { return failure; } catch (IOException e) { throw new AssertionError(e); }
        throw new AssertionError("No failure for " + body);
    }

    @Test public void targetReadsVkVideoLinksAndRefusesLookAlikes() {
        VkVideo.Target page = VkVideo.target("https://vk.com:443/video-1_2?list=ln-Ab1");
        assertEquals("-1_2", page.identity);
        assertEquals("ln-Ab1", page.list);
        assertTrue(page.metadataEligible());
        VkVideo.Target hashed = VkVideo.target("https://m.vk.com/clip5_6_abcdef?access_key=abcdef");
        assertEquals("abcdef", hashed.hash);
        assertFalse(hashed.metadataEligible());
        assertEquals("https://vk.com/video_ext.php?oid=5&id=6&hash=abcdef&hd=2&autoplay=1", hashed.embedUrl);
        VkVideo.Target embed = VkVideo.target("https://vkvideo.ru/video_ext.php?oid=-7&id=8");
        assertTrue(embed.embedded && !embed.metadataEligible());
        assertEquals("3_4", VkVideo.target("https://vk.com/feed?z=video3_4%2Fpl_cat").identity);
        for (String refused : new String[] {"https://notvk.com/video1_2", "https://vk.com.evil.example/video1_2", "https://vk.com:8443/video1_2",
                "http://vk.com:443/video1_2", "https://vk.com/video01_2", "https://vk.com/video1_2?z=video1_2&z=video1_3",
                "https://vk.com/video1_2_abcdef?hash=abcdee", "https://vk.com/video1_2?list=a-b", "https://vk.com/video_ext.php?oid=1",
                "ftp://vk.com/video1_2", "https://vk.com/club1"})
            assertNull(refused, VkVideo.target(refused));
    }

    @Test public void frameChoicePicksOneVideoPrefersAHashAndReportsDifferentOnesAsAmbiguous() {
        String plain = "https://vk.com/video_ext.php?oid=1&id=2", hashed = plain + "&hash=abc123", other = "https://vk.com/video_ext.php?oid=1&id=3";
        VkVideo.FrameChoice choice = VkVideo.frameChoice(Arrays.asList("https://ads.example/frame", plain, hashed), "https://site.example/");
        assertEquals("abc123", choice.target.hash);
        assertFalse(choice.ambiguous);
        assertTrue(VkVideo.frameChoice(Arrays.asList(plain, other), "https://site.example/").ambiguous);
        assertTrue(VkVideo.frameChoice(Arrays.asList(hashed, plain + "&hash=def456"), "https://site.example/").ambiguous);
        choice = VkVideo.frameChoice(Arrays.asList(other, plain), "https://vk.com/video1_2");
        assertEquals("1_2", choice.target.identity);
        assertNull(VkVideo.frameChoice(Collections.singletonList(plain + "&hash=def456"), "https://vk.com/video1_2_abc123").target);
        assertNull(VkVideo.frameChoice(Collections.singletonList(plain), plain).target);
    }

    @Test public void parseDataTakesTheTargetsStreamsInRankOrderAndItsTitle() throws IOException {
        VkMetadata.Metadata data = VkMetadata.parseData("\uFEFF <!json>" + player(
                "{\"oid\":-1,\"vid\":3,\"hls\":\"https://cdn.example/other.m3u8\"}",
                "{\"oid\":-1,\"url1080\":\"https://cdn.example/no-id.mp4\"}",
                "{\"oid\":\"-1\",\"vid\":2,\"url720\":\"//cdn.example/720.mp4\",\"hls\":\"https://cdn.example/v.m3u8\",\"url480\":\"https://cdn.example/ads/480.mp4\","
                        + "\"url360\":\"https://cdn.example/v.m3u8\",\"url240\":\"javascript:1\",\"dash\":\"https://cdn.example/v.mpd\",\"drm\":\"0\",\"widevine\":false,"
                        + "\"md_title\":\" \",\"title\":\"A &amp; B\"}"), VIDEO);
        assertEquals("A & B", data.title);
        assertEquals(3, data.candidates.size());
        String[] urls = {"https://cdn.example/v.m3u8", "https://cdn.example/v.mpd", "https://cdn.example/720.mp4"};
        int[] priorities = {8, 4, 2};
        for (int i = 0; i < 3; i++) {
            assertEquals(urls[i], data.candidates.get(i).url);
            assertEquals(priorities[i], data.candidates.get(i).priority);
        }
        assertEquals("T", VkMetadata.parseData(player("{\"md_title\":\"T\",\"title\":\"U\",\"url720\":\"https://cdn.example/720.mp4\"}"), VIDEO).title);
    }

    @Test public void parseDataEndsOnVksStatusesChallengesAndAmbiguousOrProtectedPlayers() {
        String[][] cases = {
                {"{\"payload\":[\"3\",[]]}", "VK требует вход в аккаунт для этого видео."},
                {"{\"payload\":[8,[]]}", "VK сообщил, что это видео недоступно."},
                {"{\"payload\":[\"17\",[]]}", "VK отказал в выдаче данных плеера (код 17)."},
                {"{\"payload\":[\"1234\",[]]}", "VK отказал в выдаче данных плеера (код неизвестен)."},
                {"<html><form action=\"/challenge.html\"></form></html>", "VK запросил проверку доступа. Автоматическое открытие остановлено."},
                {player("{\"oid\":-1,\"vid\":2,\"url720\":\"https://a.example/1.mp4\"}", "{\"oid\":-1,\"vid\":2,\"url720\":\"https://a.example/2.mp4\"}"),
                        "VK вернул несколько разных потоков для одного видео."},
                {player("{\"oid\":-1,\"vid\":9,\"url720\":\"https://a.example/1.mp4\"}"), "VK вернул данные другого видео. Воспроизведение остановлено."},
                {player("{\"url720\":\"https://a.example/1.mp4\",\"license_url\":\"https://a.example/license\"}"),
                        "VK использует защищённый видеопоток, который не поддерживается."}};
        for (String[] item : cases) {
            VkMetadata.Failure failure = failure(item[0]);
            assertEquals(item[1], failure.getMessage());
            assertTrue(item[0], failure.terminal);
        }
    }

    @Test public void parseDataCallsBrokenOrMissingPlayerDataUnavailableAndNotTerminal() {
        String deep = new String(new char[65]).replace("\0", "[") + new String(new char[65]).replace("\0", "]");
        for (String body : new String[] {"<!DOCTYPE html><html></html>", player("{}") + " x", "{\"payload\":[\"0\",[],1]}",
                "{\"payload\":[\"0\",[\"<div>removed</div>\"]]}", player("{\"url720\":\"https://a.example/1.mp4\",\"x\":" + deep + "}"), "{\"payload\":[\"0\",[\"}\"]]", "{\"a\":1}"}) {
            VkMetadata.Failure failure = failure(body);
            assertEquals(body, "VK не вернул данные плеера для этого видео.", failure.getMessage());
            assertFalse(body, failure.terminal);
        }
    }

    @Test public void cleanTitleDecodesEntitiesOnceCollapsesSpaceAndCapsLength() {
        assertEquals("AB&lt; \"' x", VkMetadata.cleanTitle("&#x41;&#66;&amp;lt;\t&quot;&apos;&nbsp;x"));
        assertEquals("&#xD800; &#x110000; &unknown; $1 \\", VkMetadata.cleanTitle("&#xD800; &#x110000; &unknown; &#36;1 &#92;"));
        assertEquals("a b", VkMetadata.cleanTitle(" a\n&#10;\u0007 b "));
        String title = VkMetadata.cleanTitle(new String(new char[250]).replace("\0", "\uD83D\uDE00"));
        assertEquals(200, title.codePointCount(0, title.length()));
        assertEquals(400, title.length());
    }

    @Test public void kindTellsTorrentsDirectStreamsAndPages() {
        assertEquals("torrent", MediaHttp.kind("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567"));
        assertEquals("direct", MediaHttp.kind("https://cdn.example/Film.MP4"));
        assertEquals("direct", MediaHttp.kind("http://192.168.1.1:4022/udp/239.0.0.1:1234"));
        assertEquals("page", MediaHttp.kind("https://cdn.example/watch?file=film.mp4"));
        assertEquals("page", MediaHttp.kind("https://vk.com/video-1_2"));
        assertEquals("page", MediaHttp.kind("https://bad host/film.mp4"));
    }

    @Test public void formatRecognisesMediaAndRefusesHtmlAndPlainLists() {
        assertEquals("application/x-mpegURL", MediaHttp.format("\uFEFF#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\na.ts\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("", MediaHttp.format("#EXTM3U\n#EXTINF:-1,Channel\nhttp://tv.example/1\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("", MediaHttp.format("<!doctype html><p>#EXTM3U #EXT-X-STREAM-INF: <MPD>".getBytes(StandardCharsets.UTF_8)));
        assertEquals("application/dash+xml", MediaHttp.format("<?xml version=\"1.0\"?><dash:MPD xmlns:dash=\"urn:mpeg:dash\">".getBytes(StandardCharsets.UTF_8)));
        assertEquals("video/mp4", MediaHttp.format(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'}));
        assertEquals("", MediaHttp.format(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}));
        assertEquals("video/webm", MediaHttp.format(new byte[] {0x1a, 0x45, (byte) 0xdf, (byte) 0xa3}));
    }

    @Test public void scopedPassesOnlyKnownHeadersAndCookiesToTheirOwnHost() {
        Map<String, String> headers = new HashMap<>();
        headers.put("user-agent", "TV"); headers.put("Referer", "https://page.example/"); headers.put("Cookie", "a=1");
        headers.put("X-Token", "secret"); headers.put("Origin", "https://page.example\r\nX: 1"); headers.put("Accept", new String(new char[8193]).replace("\0", "a"));
        Map<String, String> same = MediaHttp.scoped("https://Page.example/v.mp4", "page.example", headers);
        assertEquals(3, same.size());
        assertEquals("TV", same.get("user-agent"));
        assertEquals("a=1", same.get("Cookie"));
        Map<String, String> other = MediaHttp.scoped("https://cdn.example/v.mp4", "page.example", headers);
        assertEquals(2, other.size());
        assertFalse(other.containsKey("Cookie"));
    }

    @Test public void failureMessagesFollowTheCauseChain() {
        String forbidden = MediaOpening.httpFailure(403);
        assertTrue(forbidden.startsWith("\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a \u043e\u0442\u0432\u0435\u0442\u0438\u043b HTTP 403. "));
        java.util.function.IntFunction<String> text = code -> MediaOpening.httpFailure(code).replace("HTTP " + code + ".", "HTTP .");
        assertEquals(6, Arrays.stream(new int[] {403, 404, 410, 429, 500, 418}).mapToObj(text).distinct().count());
        assertEquals(text.apply(403), text.apply(401));
        assertEquals(text.apply(500), text.apply(503));
        assertEquals(text.apply(418), text.apply(400));

        String generic = MediaOpening.failure(new IOException((String) null));
        IOException timeout = new SocketTimeoutException("read timed out");
        assertEquals(forbidden, MediaOpening.failure(new IOException("wrapped", new IOException("Server returned HTTP 403 for URL"))));
        assertEquals(generic, MediaOpening.failure(new IOException("HTTP 4031")));
        String late = MediaOpening.failure(timeout), certificate = MediaOpening.failure(new SSLException("bad", timeout));
        assertEquals(late, MediaOpening.failure(new IOException("x", timeout)));
        assertEquals(certificate, MediaOpening.failure(new IOException("x", new SSLException("bad"))));
        assertEquals(3, Arrays.asList(generic, late, certificate).stream().distinct().count());
        Throwable deep = timeout;
        for (int i = 0; i < 8; i++) deep = new IOException("level " + i, deep);
        assertEquals(generic, MediaOpening.failure(deep));
    }

    @Test public void streamChoiceKeepsMainMediaAndPicksOneClearWinner() {
        assertTrue(StreamChoice.mediaPath("https://cdn.example/video/master.M3U8?token=1"));
        for (String url : new String[] {"https://cdn.example/init-0.mp4", "https://cdn.example/v/segment12.mp4", "https://cdn.example/ads/spot.mp4",
                "https://cdn.example/watch?file=a.mp4", "ftp://cdn.example/a.mp4"})
            assertFalse(url, StreamChoice.mediaPath(url));
        for (String url : new String[] {null, "https://x.example/ad/1.mp4", "https://x.example/v.mp4?preroll=1", "https://x.example/vast.xml", "https://x.example/p/midroll/1.mp4"})
            assertTrue(url, StreamChoice.advertisement(url));
        assertFalse(StreamChoice.advertisement("https://x.example/address/load.mp4?add=1"));
        assertEquals("https://x.example/v.mp4", StreamChoice.identity("https://x.example/v.mp4#t=10"));
        assertEquals(1, StreamChoice.select(Arrays.asList(3, 4, 2), Arrays.asList(true, false, true)));
        assertEquals(0, StreamChoice.select(Arrays.asList(3, 3), Arrays.asList(true, false)));
        assertEquals(-1, StreamChoice.select(Arrays.asList(3, 3), Arrays.asList(false, false)));
        assertEquals(-1, StreamChoice.select(Collections.<Integer>emptyList(), Collections.<Boolean>emptyList()));
        assertTrue(StreamChoice.ready(Arrays.asList(2, 5), Arrays.asList(4)));
        assertFalse(StreamChoice.ready(Arrays.asList(2, 5), Arrays.asList(5)));
        assertFalse(StreamChoice.ready(Collections.<Integer>emptyList(), Collections.<Integer>emptyList()));
    }
}
