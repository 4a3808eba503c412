/*
 * Tests the page-scanning script by running it in headless Chromium on generated pages and parsing
 * the JSON it returns. scan() embeds the script as inert text, evaluates it a second after load,
 * has Chromium dump the final DOM, and reads the output back from a pre element. Each test then
 * checks priorities, ambiguity or reported frames in that JSON.
 */
package ru.talralin.tvlink;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs assets/discover-video.js in Debian's headless Chromium (/usr/bin/chromium) on small local pages. */
public class DiscoverVideoScriptTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The script's JSON for a page with this body, run a second after the page loads. */
    private String scan(String body) throws Exception {
        String script = new String(Files.readAllBytes(Paths.get("src/main/assets/discover-video.js")), UTF_8);
        // TemporaryFolder.newFile fails if the name already exists, so scan() can run only once
        // per test; each test gets a fresh folder.
        File page = folder.newFile("page.html"), dom = folder.newFile("dom.html");
        // type text/plain keeps the browser from running the script on load; eval runs it at the
        // timeout, and its completion value becomes the pre's text.
        Files.write(page.toPath(), ("<!doctype html><html><body>" + body + "<pre id=\"out\"></pre>"
                + "<script type=\"text/plain\" id=\"script\">" + script + "</script><script>setTimeout(function () {"
                + " document.getElementById('out').textContent = eval(document.getElementById('script').textContent); }, 1000);"
                + "</script></body></html>").getBytes(UTF_8));
        // The resolver rule maps every host to NOTFOUND so the example URLs never reach the
        // network; the virtual time budget lets the 1000 ms timeout fire without real waiting.
        Process chromium = new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run",
                "--host-resolver-rules=MAP * ~NOTFOUND", "--user-data-dir=" + folder.newFolder(),
                "--virtual-time-budget=5000", "--dump-dom", page.toURI().toString())
                .redirectOutput(dom).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Fails rather than hangs when Chromium does not exit within a minute.
        assertTrue(chromium.waitFor(60, TimeUnit.SECONDS));
        String text = new String(Files.readAllBytes(dom.toPath()), UTF_8);
        // [^<]+ stops at the first <, which works because the dumped DOM escapes < in text as
        // &lt;. The replacements undo that, with &amp; last so &amp;lt; ends as &lt; and not <.
        Matcher out = Pattern.compile("<pre id=\"out\">([^<]+)</pre>").matcher(text);
        assertTrue(text, out.find());
        return out.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    @Test public void oneVideoHasTheTopPriority() throws Exception {
        String json = scan("<meta property=\"og:video\" content=\"https://media.example/trailer.m3u8\">"
                + "<video src=\"https://media.example/film.mp4\" width=\"640\" height=\"360\"></video>");
        Map<String, Integer> priorities = new HashMap<>();
        // The pattern reads only a single-digit priority, so a priority of 10 or more would not be
        // collected.
        for (Matcher url = Pattern.compile("\\{\"url\":\"([^\"]+)\",\"priority\":(\\d)\\}").matcher(json); url.find();)
            priorities.put(url.group(1), Integer.parseInt(url.group(2)));
        // remove() unboxes to int, so a missing film entry fails the test with a
        // NullPointerException.
        int film = priorities.remove("https://media.example/film.mp4");
        assertEquals(json, 1, priorities.size());
        assertTrue(json, film > priorities.get("https://media.example/trailer.m3u8"));
        assertTrue(json, json.contains("\"ambiguous\":false") && json.contains("\"protected\":false"));
    }

    @Test public void twoDifferentVideosAreAmbiguous() throws Exception {
        String json = scan("<video src=\"https://media.example/one.mp4\" width=\"640\" height=\"360\"></video>"
                + "<video width=\"640\" height=\"360\"><source src=\"https://media.example/two.m3u8\"></video>");
        assertTrue(json, json.contains("\"ambiguous\":true"));
    }

    @Test public void vkPlayerFrameIsReported() throws Exception {
        String json = scan("<iframe src=\"https://ads.example/banner.html\"></iframe>"
                + "<iframe src=\"https://vk.com/video_ext.php?oid=-12345&amp;id=678\" width=\"640\" height=\"360\"></iframe>");
        // The &amp; in the HTML attribute must come back as a plain & in the frame URL, and the
        // banner frame must not be listed.
        assertTrue(json, json.contains("\"frames\":[\"https://vk.com/video_ext.php?oid=-12345&id=678\"],\"framesAmbiguous\":false"));
    }
}
