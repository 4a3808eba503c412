/*
 * Loads a source page in a hidden WebView that ignores touch and sits under a progress card, and
 * collects candidate media URLs in two ways: GET requests the page makes are intercepted, and a
 * script from the assets runs every 1.5 seconds to report URLs, priorities and embedded frames.
 * Each new candidate is deduplicated by StreamChoice.identity, given an evidence score, and probed
 * with MediaHttp.sniff on one background thread. Probe results return to the main looper, where a
 * debounced decide() waits for StreamChoice.ready and then passes the selected Media to the
 * listener. When nothing playable is found but the script reports one embedded player, the finder
 * reloads into that player's embed URL, at most twice, and bumps pageGeneration so callbacks from
 * the old page are dropped. The shared lists and maps are changed on the main looper;
 * pageGeneration is volatile because the request interceptor reads it on a WebView thread.
 */
package ru.talralin.tvlink;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Hidden WebView behind a progress card: captures and probes media URLs until one main stream is chosen. */
public final class WebVideoFinder implements AutoCloseable {
    /**
     * Callbacks to the owner: stage reports a progress code, ready delivers the chosen stream,
     * failed delivers a localized message, and cancel fires from the card's button. Only close()
     * stops further failed calls, including the one from the 45 second timer.
     */
    public interface Listener {
        void stage(String code);
        void ready(Media media);
        void failed(String message);
        void cancel();
    }

    /**
     * A stream whose probe returned a non-empty mime type, together with the headers used for that
     * probe so playback can send the same ones.
     */
    public static final class Media {
        public final String url;
        public final String mime;
        public final boolean master;
        public final Map<String, String> headers;
        public final String cookieHost;
        Media(String url, MediaHttp.Probe probe, Map<String, String> headers) {
            this.url = url;
            this.mime = probe.mime;
            this.master = probe.master;
            this.headers = new HashMap<>(headers);
            // cookieHost stays empty when the URL cannot be parsed.
            String host = ""; try { host = new URI(url).getHost(); } catch (Exception ignored) {}
            this.cookieHost = host;
        }
    }

    private final Activity activity;
    private final FrameLayout root;
    private final FrameLayout layer;
    private final WebView web;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Listener listener;
    private final String source;
    private final String script;
    /**
     * Probed streams, capped at 16 in candidate; never cleared, because a frame hop happens only
     * while this list is empty.
     */
    private final List<Media> media = new ArrayList<>();
    /**
     * Identity key to the highest evidence score seen so far, capped at 32 keys and cleared on
     * each frame hop.
     */
    private final Map<String, Integer> evidence = new HashMap<>();
    /**
     * Keys whose probe is still running; decide counts them as pending, and followFrame waits
     * until this set is empty.
     */
    private final Set<String> probing = new HashSet<>();
    /**
     * Latest probe failure message, used by the timeout when exactly one or no stream was probed.
     */
    private String lastProbeError = "";
    // Invalidates asynchronous results that belong to a previous page
    private volatile int pageGeneration = 0;
    private final TextView status;
    /**
     * Set once by close(); every callback checks it first.
     */
    private boolean closed;
    // third-party embedded player management
    private int frameHops = 0;
    /**
     * Player identities already loaded; the constructor seeds it when the source itself is an
     * embed, so the finder never reloads the same player.
     */
    private final Set<String> visitedFrames = new HashSet<>();
    private VkVideo.FrameChoice frameChoice;
    /**
     * "multiple", an embed URL, or empty for no frame; frameChangedAt records when it last
     * changed, so a frame must stay the same for 2 seconds.
     */
    private String frameKey = "";
    private long frameChangedAt = 0;
    /**
     * Runs the same method as choose, but as a separate object, so removeCallbacks can cancel the
     * frame timer and the choice timer independently.
     */
    private final Runnable chooseFrame = this::decide;

    private final Runnable choose = this::decide;

    /**
     * evaluateJavascript hands back a JSON-encoded result. The script returns a JSON string, so
     * the first token must be a String, which is then parsed again as an object. Results longer
     * than 150000 characters are ignored.
     */
    private final Runnable scan = new Runnable() {
        @Override public void run() {
            if (closed) return;
            // Captured so that a result for a page replaced while the script ran is dropped.
            final int generation = pageGeneration;
            web.evaluateJavascript(script, raw -> {
                if (closed || generation != pageGeneration || raw == null || raw.length() > 150000) return;
                try {
                    Object first = new JSONTokener(raw).nextValue();
                    if (!(first instanceof String)) return;
                    JSONObject data = new JSONObject((String) first);
                    if (data.optBoolean("protected")) {
                        fail(I18n.t("Источник использует защищённый плеер, который не поддерживается.")); return;
                    }
                    if (data.optBoolean("ambiguous")) {
                        fail(I18n.t("Не удалось однозначно определить основной видеопоток.")); return;
                    }
                    JSONArray urls = data.optJSONArray("urls");
                    if (urls != null) {
                        // At most 24 URLs are taken. Priority is clamped to 1..8, so 20 becomes 8,
                        // while 0 or a missing value becomes 1.
                        for (int i = 0; i < Math.min(urls.length(), 24); i++) {
                            JSONObject o = urls.optJSONObject(i);
                            if (o != null) candidate(o.optString("url"), Collections.<String, String>emptyMap(),
                                    Math.min(8, Math.max(1, o.optInt("priority", 1))));
                        }
                    }
                    List<String> frames = new ArrayList<>();
                    JSONArray values = data.optJSONArray("frames");
                    if (values != null) for (int i = 0; i < Math.min(values.length(), 8); i++) frames.add(values.optString(i));
                    updateFrames(frames, data.optBoolean("framesAmbiguous"));
                } catch (Exception ignored) {}
            });
            // Reschedules itself whatever the callback finds, until close() or a frame hop removes
            // it.
            handler.postDelayed(this, 1500);
        }
    };

    /**
     * Reads the whole script asset, throwing IOException if it is missing. It then builds the
     * views, attaches the layer to root, and starts the scan, the timeout and the page load.
     * Creating a WebView requires the UI thread.
     */
    public WebVideoFinder(Activity activity, FrameLayout root, String url, Listener listener) throws IOException {
        this.activity = activity; this.root = root; this.source = url; this.listener = listener;
        try (InputStream input = activity.getAssets().open("discover-video.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int n;
            while ((n = input.read(buffer)) > 0) output.write(buffer, 0, n);
            script = output.toString("UTF-8");
        }
        layer = new FrameLayout(activity);
        layer.setBackgroundColor(Color.rgb(11, 17, 32));
        web = new WebView(activity);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Together with the next lines: no file or content access, no pop-up windows and no mixed
        // content for the hidden page.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUserAgentString(settings.getUserAgentString() + " TVLinks/1.13.0");
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        web.setFocusable(false);
        // Consuming every touch and refusing focus keeps the page inert and leaves D-pad focus on
        // the cancel button.
        web.setOnTouchListener((view, event) -> true);
        VkVideo.Target vkTarget = VkVideo.target(source);
        if (vkTarget != null) {
            web.getSettings().setUserAgentString(MediaOpening.vkHeaders().get("User-Agent"));
            // An embedded or hashed target loads its embed URL directly, so its identity is
            // recorded and followFrame cannot loop back to it.
            if (vkTarget.embedded || !vkTarget.hash.isEmpty()) visitedFrames.add(vkTarget.identity);
        }

        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation, so only URLs that Protocol.httpMedia accepts
            // may navigate in place.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String target) { return !Protocol.httpMedia(target); }
            @Override public void onPageFinished(WebView view, String finished) {
                // Scans right after each load; removing the queued scan first keeps only one scan
                // chain running.
                if (!closed) { handler.removeCallbacks(scan); handler.post(scan); }
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String candidate = request.getUrl().toString();
                // This runs off the main thread, so the headers are copied and the generation is
                // captured before posting. The page gets an empty octet-stream body, so it never
                // downloads the media itself.
                if ("GET".equals(request.getMethod()) && (StreamChoice.mediaPath(candidate) || MediaOpening.signedVkMedia(candidate))) {
                    final int generation = pageGeneration;
                    final Map<String, String> headers = new HashMap<>(request.getRequestHeaders());
                    handler.post(() -> {
                        if (generation == pageGeneration) candidate(candidate, headers, 1);
                    });
                    return new WebResourceResponse("application/octet-stream", null,
                            new ByteArrayInputStream(new byte[0]));
                }
                // Null lets the WebView load every other request normally.
                return null;
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource errors are ignored; only a main-frame error fails the search.
                if (request.isForMainFrame()) fail(I18n.t("Не удалось связаться с источником."));
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) fail(I18n.t("Источник ответил HTTP ") + response.getStatusCode() + ".");
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The request is cancelled instead of proceeding past the certificate error.
                handler.cancel(); fail(I18n.t("Не удалось проверить сертификат источника."));
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Permissions, dialogs, fullscreen and file choosers are all refused, so the hidden
            // page never waits on a user.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) { result.cancel(); return true; }
            @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) { result.cancel(); return true; }
            @Override public boolean onJsPrompt(WebView view, String url, String message, String value, JsPromptResult result) { result.cancel(); return true; }
            @Override public void onShowCustomView(View view, CustomViewCallback callback) { callback.onCustomViewHidden(); }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                callback.onReceiveValue(null); return true;
            }
        });
        layer.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER);
        card.setPadding(dp(40), dp(30), dp(40), dp(30)); card.setBackgroundColor(Color.rgb(11, 17, 32));
        TextView title = new TextView(activity); title.setText(I18n.t("Ищем видео…")); title.setTextSize(32); title.setTextColor(Color.WHITE); title.setGravity(Gravity.CENTER); card.addView(title);
        ProgressBar progress = new ProgressBar(activity); LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(52), dp(52)); progressParams.topMargin = dp(24); progressParams.bottomMargin = dp(20); card.addView(progress, progressParams);
        status = new TextView(activity); status.setText(I18n.t("Это может занять до 45 секунд.")); status.setTextColor(Color.rgb(174, 195, 218)); status.setTextSize(18); status.setGravity(Gravity.CENTER); card.addView(status);
        Button cancel = new Button(activity); cancel.setText(I18n.t("Отмена")); cancel.setAllCaps(false); cancel.setOnClickListener(view -> listener.cancel());
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(58)); cancelParams.topMargin = dp(26); card.addView(cancel, cancelParams);
        // Added after the WebView, so the card is drawn on top and covers the page.
        layer.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cancel.requestFocus();

        listener.stage("opening_page");
        // The first scan comes 800 ms after the load starts; later ones follow onPageFinished and
        // the 1.5 second repeat.
        handler.postDelayed(scan, 800);
        handler.postDelayed(() -> {
            // With two or more probed streams the message reports ambiguity; otherwise it gives
            // the last probe error, or a generic message if there was none.
            fail(media.size() > 1
                    ? I18n.t("Не удалось однозначно определить основной видеопоток.")
                    : (!lastProbeError.isEmpty() ? lastProbeError
                    : I18n.t("Не удалось получить доступный видеопоток. Источник может не поддерживаться.")));
        }, 45000);
        // Recognized targets load with the vkHeaders map as extra request headers.
        if (vkTarget != null) web.loadUrl(vkTarget.embedded || !vkTarget.hash.isEmpty()
                ? vkTarget.embedUrl : source, MediaOpening.vkHeaders());
        else web.loadUrl(source);
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 52 dp gives 78.5, which becomes 78.
     */
    private int dp(int value) { return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Filters, deduplicates and scores a URL, builds its request headers, then probes it on the
     * worker. The result is posted back to the main looper.
     */
    private void candidate(String rawUrl, Map<String, String> sourceHeaders, int evidenceScore) {
        if (closed || !Protocol.httpMedia(rawUrl) || StreamChoice.advertisement(rawUrl)) return;
        final String key = StreamChoice.identity(rawUrl);
        // A known key can only raise its score. For example, a URL intercepted at 1 and later
        // reported at priority 5 is stored as 5 and restarts the choice timer.
        if (evidence.containsKey(key)) {
            if (evidenceScore > evidence.get(key)) { evidence.put(key, evidenceScore); scheduleChoice(); }
            return;
        }
        // Past either cap, new URLs are dropped silently, while known keys can still gain score.
        if (evidence.size() >= 32 || media.size() >= 16) return;
        evidence.put(key, evidenceScore);
        final Map<String, String> headers = new HashMap<>();
        // vkHeaders form the base only while the current page is a recognized target. The WebView
        // user agent then overrides it, and the allowed request headers are copied
        // case-insensitively under their canonical names.
        if (VkVideo.target(web.getUrl()) != null) headers.putAll(MediaOpening.vkHeaders());
        headers.put("User-Agent", web.getSettings().getUserAgentString());
        String[] allowed = {"Referer", "Origin", "Accept", "Accept-Language", "Sec-Fetch-Mode"};
        for (Map.Entry<String, String> item : sourceHeaders.entrySet())
            for (String name : allowed)
                if (item.getKey().equalsIgnoreCase(name)) headers.put(name, item.getValue());
        try {
            URI pageUri = new URI(web.getUrl() == null ? source : web.getUrl());
            if (Protocol.httpMedia(pageUri.toString())) {
                String origin = pageUri.getScheme() + "://" + pageUri.getRawAuthority();
                if (!headers.containsKey("Referer")) headers.put("Referer", origin + "/");
                if (!headers.containsKey("Origin")) headers.put("Origin", origin);
            }
        } catch (Exception ignored) {}
        String cookies = CookieManager.getInstance().getCookie(rawUrl);
        if (cookies != null && !cookies.isEmpty()) headers.put("Cookie", cookies);
        final String host;
        // An unparsable URL stops here, but its key stays in evidence, so later reports of it only
        // update the score.
        try { host = new URI(rawUrl).getHost(); } catch (Exception ex) { return; }
        // Marked before submitting so decide counts it as pending until the result arrives.
        probing.add(key);
        worker.submit(() -> {
            Media probed = null;
            String lastError = "";
            // An empty mime type yields neither a Media nor an error message.
            try { MediaHttp.Probe probe = MediaHttp.sniff(rawUrl, host, headers, 8000); if (!probe.mime.isEmpty()) probed = new Media(rawUrl, probe, headers); }
            catch (Exception ex) {
                // Keeps only an "HTTP nnn" fragment, so "HTTP 403 Forbidden" produces a message
                // ending in HTTP 403; a null message becomes "null" and gets the generic text.
                Matcher status = Pattern.compile("HTTP [0-9]{3}").matcher(String.valueOf(ex.getMessage()));
                lastError = status.find() ? I18n.t("Поток найден, но источник ответил ") + status.group() + "."
                        : I18n.t("Поток найден, но получить видеоданные не удалось.");
            }
            final Media finalProbed = probed;
            final String finalError = lastError;
            handler.post(() -> {
                if (closed) return;
                if (!finalError.isEmpty()) lastProbeError = finalError;
                probing.remove(key);
                if (finalProbed != null) {
                    media.add(finalProbed);
                    status.setText(I18n.t("Подготавливаем видео…"));
                }
                // Rescheduled on failure too, so decide sees the pending count drop.
                scheduleChoice();
            });
        });
    }

    /**
     * Each call restarts a 2 second timer, so decide runs 2 seconds after the latest new evidence
     * or probe result.
     */
    private void scheduleChoice() { handler.removeCallbacks(choose); handler.postDelayed(choose, 2000); }

    /**
     * The frame timer restarts only when the key changes, so an unchanged frame seen in later
     * scans does not push it back. The 2100 ms delay outlasts the 2000 ms stability check in
     * followFrame.
     */
    private void updateFrames(List<String> values, boolean ambiguous) {
        VkVideo.FrameChoice choice = ambiguous ? new VkVideo.FrameChoice(null, true) : VkVideo.frameChoice(values, web.getUrl());
        String next = choice.ambiguous ? "multiple" : (choice.target == null ? "" : choice.target.embedUrl);
        frameChoice = choice;
        if (!next.equals(frameKey)) {
            frameKey = next; frameChangedAt = SystemClock.elapsedRealtime();
            handler.removeCallbacks(chooseFrame);
            if (!next.isEmpty()) handler.postDelayed(chooseFrame, 2100);
        }
    }

    /**
     * Runs once no probes are pending and the frame has held for 2 seconds. It then fails on
     * ambiguity or on a repeated or third hop, and otherwise reloads into the player.
     */
    private void followFrame() {
        if (frameChoice == null || frameKey.isEmpty() || !probing.isEmpty()) return;
        if (SystemClock.elapsedRealtime() - frameChangedAt < 2000) return;
        if (frameChoice.ambiguous) { fail(I18n.t("На странице несколько разных видеоплееров. Не удалось определить основной.")); return; }
        VkVideo.Target target = frameChoice.target;
        if (target == null) return;
        // Set.add returns false for an identity already visited, which counts the same as
        // exceeding the hop limit.
        if (frameHops >= 2 || !visitedFrames.add(target.identity)) {
            fail(I18n.t("Не удалось получить основной видеопоток из встроенного плеера.")); return;
        }
        // Bumping the generation before loading drops pending script results and intercepted
        // requests from the old page.
        frameHops++; pageGeneration++; web.stopLoading();
        handler.removeCallbacks(scan); handler.removeCallbacks(chooseFrame); handler.removeCallbacks(choose);
        evidence.clear(); lastProbeError = ""; frameKey = ""; frameChoice = null;
        web.getSettings().setUserAgentString(MediaOpening.vkHeaders().get("User-Agent"));
        web.loadUrl(target.embedUrl, MediaOpening.vkHeaders());
    }

    /**
     * With no media it takes the frame path. Otherwise it passes parallel lists of scores and
     * master flags, plus the scores of in-flight probes, to StreamChoice.ready, and polls every
     * 250 ms until that allows a choice.
     */
    private void decide() {
        if (closed) return;
        if (media.isEmpty()) { followFrame(); return; }
        List<Integer> known = new ArrayList<>();
        List<Boolean> masters = new ArrayList<>();
        for (Media item : media) {
            known.add(evidence.getOrDefault(StreamChoice.identity(item.url), 1));
            masters.add(item.master);
        }
        List<Integer> pending = new ArrayList<>();
        for (String key : probing) pending.add(evidence.getOrDefault(key, 1));
        if (!StreamChoice.ready(known, pending)) {
            handler.postDelayed(choose, 250); return;
        }
        int selected = StreamChoice.select(known, masters);
        // A negative index leaves the card waiting; decide runs again only after the next
        // scheduleChoice or frame change.
        if (selected >= 0) { web.stopLoading(); listener.ready(media.get(selected)); }
        else status.setText(I18n.t("Определяем основной видеопоток…"));
    }

    /**
     * Reports only; the finder stays open until the owner calls close().
     */
    private void fail(String message) { if (!closed) listener.failed(message); }

    /**
     * Idempotent. It clears every handler callback, interrupts the worker, and destroys the
     * WebView after detaching it. A probe result posted later is dropped by its closed check.
     */
    @Override public void close() {
        if (closed) return; closed = true;
        handler.removeCallbacksAndMessages(null); worker.shutdownNow();
        web.stopLoading(); web.onPause(); layer.removeView(web); web.destroy(); root.removeView(layer);
    }
}
