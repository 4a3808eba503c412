/*
 * Validates and normalizes the values the app exchanges with its remote site: the site address,
 * pasted media links, six-digit codes typed from the site, playback positions and command
 * timestamps. The methods are static and independent of each other. server and code throw
 * IllegalArgumentException with a localized message on bad input, while the media checks return
 * false instead of throwing. media sends magnet links to TorrentLinks and HTTP(S) links to
 * httpMedia.
 */
package ru.talralin.tvlink;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class Protocol {
    public static final String DEFAULT_SERVER = "https://remote-hub.example/";

    private Protocol() {}

    /**
     * Matches only the one legacy address, case-insensitively, with or without the trailing slash;
     * any other path, port or scheme gives false.
     */
    public static boolean legacyServer(String server) {
        return server != null && server.matches("(?i)https://old-site\\.example/app/?");
    }

    /**
     * Falls back to DEFAULT_SERVER when nothing is saved, and also when the saved value is the
     * legacy address and migrate is false; with migrate true the legacy address is returned
     * unchanged.
     */
    public static String preferredServer(String saved, boolean migrate) {
        return saved == null || saved.isEmpty() || (!migrate && legacyServer(saved)) ? DEFAULT_SERVER : saved;
    }

    public static String server(String value) {
        try {
            URI uri = new URI(value.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null ||
                    uri.getQuery() != null || uri.getFragment() != null) {
                throw new IllegalArgumentException(I18n.t("Введите HTTPS-адрес сайта, например https://remote-hub.example/"));
            }
            String path = uri.getPath();
            if (path == null || path.isEmpty()) path = "/";
            // Rejecting '..' and script or page paths keeps the result a folder, to which the
            // trailing slash below can be appended.
            if (path.contains("..") || path.endsWith(".php") || path.endsWith(".html")) {
                throw new IllegalArgumentException(I18n.t("Укажите адрес папки сайта, без api.php и index.html."));
            }
            if (!path.endsWith("/")) path += "/";
            return new URI("https", null, uri.getHost().toLowerCase(Locale.ROOT), uri.getPort(), path, null, null)
                    .toASCIIString();
        } catch (URISyntaxException | NullPointerException e) {
            throw new IllegalArgumentException(I18n.t("Неверный адрес сайта."));
        }
    }

    public static boolean media(String value) {
        return TorrentLinks.magnet(value) || httpMedia(value);
    }

    public static boolean httpMedia(String value) {
        // The length cap and the whitespace/control-character check run before parsing, so links
        // with spaces or line breaks are refused rather than partly parsed.
        if (value == null || value.length() > 4096 || value.matches("(?s).*[\\x00-\\x20\\x7f].*")) return false;
        try {
            URI uri = new URI(value);
            String protocol = uri.getScheme();
            String host = uri.getHost();
            if (protocol == null || host == null || uri.getUserInfo() != null) return false;
            if (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https")) return false;
            host = host.toLowerCase(Locale.ROOT);
            // Blocks the listed video hosts and each of their subdomains; every other http/https
            // host passes.
            return !host.equals("youtube.com") && !host.endsWith(".youtube.com") &&
                    !host.equals("youtu.be") && !host.endsWith(".youtu.be");
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    /**
     * Whitespace anywhere is stripped first, so '123 456' returns '123456'; null becomes empty and
     * fails the digit check.
     */
    public static String code(String value) {
        String normalized = value == null ? "" : value.replaceAll("\\s", "");
        if (!normalized.matches("[0-9]{6}")) {
            throw new IllegalArgumentException(I18n.t("Введите шесть цифр кода с сайта."));
        }
        return normalized;
    }

    /**
     * NaN, infinities and negatives give 0, values are capped at 315,360,000 seconds, and
     * fractions are truncated, so 12.3456 seconds gives 12345 ms.
     */
    public static long positionMs(double seconds) {
        if (Double.isNaN(seconds) || Double.isInfinite(seconds) || seconds < 0.0) return 0L;
        return (long) (Math.min(seconds, 315_360_000.0) * 1000.0);
    }

    /**
     * True only for a positive timestamp strictly newer than the last one handled, so a repeated
     * or zero timestamp is ignored.
     */
    public static boolean newCommand(long updated, long current) {
        return updated > 0 && updated > current;
    }
}
