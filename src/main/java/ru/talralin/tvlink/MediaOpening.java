/*
 * Prepares a media URL for playback and turns failures into localized user messages. prepare
 * checks the URL with Protocol.httpMedia, builds request headers with headers, reads the host, and
 * probes the URL through MediaHttp.sniff. The URL, the probe result and the headers come back
 * together in a Prepared, so later requests can reuse the same headers. httpFailure and failure
 * are separate: failure walks an exception's cause chain and hands any HTTP status it finds to
 * httpFailure.
 */
package ru.talralin.tvlink;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

public final class MediaOpening {
    /**
     * Browser-style agent used only for URLs that signedVkMedia accepts. In headers it replaces
     * the fallback agent, because putAll overwrites the same key.
     */
    private static final String VK_USER_AGENT="Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/151.0.0.0 Safari/537.36";

    private MediaOpening(){}

    /**
     * Holds prepare's result: the URL, the sniff probe and the exact headers used, so later
     * requests can send the same headers.
     */
    public static final class Prepared {
        public final String url;
        public final MediaHttp.Probe probe;
        public final Map<String, String> headers;

        Prepared(String url, MediaHttp.Probe probe, Map<String, String> headers) {
            this.url=url;
            this.probe=probe;
            // Copying before wrapping means later changes to the caller's map do not reach the
            // stored headers. Callers also cannot modify them.
            this.headers=Collections.unmodifiableMap(new HashMap<>(headers));
        }

        /**
         * True when sniff reported a non-empty MIME type; probe and its mime must not be null.
         */
        public boolean nativeMedia() { return !probe.mime.isEmpty(); }
    }

    /**
     * Builds a fresh map on each call, so a caller may change it without affecting other callers.
     */
    public static Map<String, String> vkHeaders() {
        Map<String, String> headers=new HashMap<>();
        headers.put("User-Agent", VK_USER_AGENT);
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        headers.put("Accept-Language", "en-us,en;q=0.5");
        headers.put("Sec-Fetch-Mode", "navigate");
        return headers;
    }

    /**
     * The host must equal the checked host or be one of its subdomains, compared
     * case-insensitively. The raw path, compared case-sensitively, must start with "/expires/" and
     * contain "/sig/". For example, "/expires/123/sig/abc" passes and "/expires/123" fails. A
     * malformed or null URL throws inside the try and yields false.
     */
    public static boolean signedVkMedia(String url) {
        try {
            URI u=new URI(url);
            String host=u.getHost();
            String path=u.getRawPath();
            return host!=null&&(host.equalsIgnoreCase("vkuser.net")
                    ||host.toLowerCase(Locale.ROOT).endsWith(".vkuser.net"))
                    &&path!=null&&path.startsWith("/expires/")
                    &&path.contains("/sig/");
        } catch(Exception ignored) { return false; }
    }

    /**
     * Example: a null fallbackAgent on an unaccepted URL gives one header with the built-in agent.
     * The same call on a URL signedVkMedia accepts gives four headers, with the browser agent in
     * place of the built-in one.
     */
    public static Map<String, String> headers(String url, String fallbackAgent) {
        Map<String, String> headers=new HashMap<>();
        headers.put("User-Agent", fallbackAgent==null||fallbackAgent.isEmpty()
                ?"TVLinks/1.13.0":fallbackAgent);
        if(signedVkMedia(url))headers.putAll(vkHeaders());
        return headers;
    }

    /**
     * Validation runs first, so sniff is reached only after the URL passes Protocol.httpMedia and
     * parses as a URI. IOExceptions from sniff propagate unchanged.
     */
    public static Prepared prepare(String url, String fallbackAgent) throws IOException {
        if(!Protocol.httpMedia(url))throw new IOException(I18n.t("\u041d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 \u0432\u0438\u0434\u0435\u043e."));
        Map<String, String> headers=headers(url, fallbackAgent);
        String host;
        try {
            // getHost can return null for a URI without a host; that null is passed on to sniff as
            // it is.
            host=new URI(url).getHost();
        } catch(Exception e) {
            throw new IOException(I18n.t("\u041d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 \u0432\u0438\u0434\u0435\u043e."));
        }
        return new Prepared(url, MediaHttp.sniff(url, host, headers, 8000), headers);
    }

    /**
     * The prefix includes the code, and a tail is chosen by range. For example, 503 takes the
     * >=500 branch, while 418 matches no branch and gets the last, general tail.
     */
    public static String httpFailure(int code) {
        String prefix=I18n.t("\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a \u043e\u0442\u0432\u0435\u0442\u0438\u043b HTTP ")+code+". ";
        if(code==401||code==403)return prefix+I18n.t("\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a \u043e\u0442\u043a\u0430\u0437\u0430\u043b \u0432 \u0434\u043e\u0441\u0442\u0443\u043f\u0435. \u0421\u0441\u044b\u043b\u043a\u0430 \u043c\u043e\u0433\u043b\u0430 \u0438\u0441\u0442\u0435\u0447\u044c \u0438\u043b\u0438 \u0431\u044b\u0442\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u0430 \u043a \u0434\u0440\u0443\u0433\u043e\u043c\u0443 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0443 \u0438\u043b\u0438 \u0441\u0435\u0442\u0438.");
        if(code==404)return prefix+I18n.t("\u0412\u0438\u0434\u0435\u043e \u0438\u043b\u0438 \u043f\u043b\u0435\u0439\u043b\u0438\u0441\u0442 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0438\u0441\u0445\u043e\u0434\u043d\u0443\u044e \u0441\u0441\u044b\u043b\u043a\u0443.");
        if(code==410)return prefix+I18n.t("\u0421\u0441\u044b\u043b\u043a\u0430 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u0435\u0442. \u0414\u043e\u0431\u0430\u0432\u044c\u0442\u0435 \u0430\u043a\u0442\u0443\u0430\u043b\u044c\u043d\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u0430.");
        if(code==429)return prefix+I18n.t("\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0438\u043b \u0437\u0430\u043f\u0440\u043e\u0441\u044b. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443 \u043f\u043e\u0437\u0436\u0435.");
        if(code>=500)return prefix+I18n.t("\u041e\u0448\u0438\u0431\u043a\u0430 \u043d\u0430 \u0441\u0442\u043e\u0440\u043e\u043d\u0435 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u0430. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443 \u043f\u043e\u0437\u0436\u0435.");
        return prefix+I18n.t("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u043e\u0442\u043e\u043a. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e\u0441\u0442\u044c \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u0430.");
    }

    public static String failure(Throwable error) {
        // Inspects at most 8 links of the cause chain
        int depth=0;
        // Checking at most 8 causes bounds the walk even when a cause chain loops back on itself.
        for(Throwable t=error;depth<8&&t!=null;depth++, t=t.getCause()) {
            // The order of checks within each link matters: SSL first, then an "HTTP nnn" in the
            // message, then timeout. So a SocketTimeoutException whose message contains "HTTP 404"
            // is reported as a 404.
            if(t instanceof SSLException)return I18n.t("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0441\u0435\u0440\u0442\u0438\u0444\u0438\u043a\u0430\u0442 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u0430.");
            // String.valueOf turns a null message into "null", which never matches. Three digits
            // always parse as an int.
            Matcher match=Pattern.compile("\\bHTTP\\s+(\\d{3})\\b").matcher(String.valueOf(t.getMessage()));
            if(match.find())return httpFailure(Integer.parseInt(match.group(1)));
            if(t instanceof SocketTimeoutException)return I18n.t("\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a \u043d\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b \u0432\u043e\u0432\u0440\u0435\u043c\u044f.");
        }
        // Used when no link in the first 8 matched.
        return I18n.t("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0439 \u0432\u0438\u0434\u0435\u043e\u043f\u043e\u0442\u043e\u043a.");
    }
}
