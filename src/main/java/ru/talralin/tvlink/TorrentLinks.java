/*
 * Recognizes torrent links and checks the torrent server address the client connects to, and
 * derives a fixed-length key per link for saved choices. magnet and torrent return false on
 * anything unexpected instead of throwing, while endpoint throws IllegalArgumentException with a
 * localized hint. torrent accepts a magnet link first and otherwise needs an http(s) link allowed
 * by Protocol.httpMedia whose path ends in .torrent.
 */
package ru.talralin.tvlink;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class TorrentLinks {
    private TorrentLinks() {}

    /**
     * Nulls, over-long values, '#', whitespace and control characters are refused before
     * splitting; the link counts only if some decoded xt parameter is a v1 info hash of 40 hex or
     * 32 base32 characters, e.g. magnet:?xt=urn:btih:<40 hex>.
     */
    public static boolean magnet(String value) {
        if (value == null || value.length() > 4096 || !value.regionMatches(true, 0, "magnet:?", 0, 8) ||
                value.indexOf('#') >= 0 || value.matches("(?s).*[\\x00-\\x20\\x7f].*")) return false;
        try {
            for (String part : value.substring(8).split("&")) {
                int separator = part.indexOf('=');
                if (separator < 0) continue;
                String name = URLDecoder.decode(part.substring(0, separator), "UTF-8");
                String urn = URLDecoder.decode(part.substring(separator + 1), "UTF-8");
                if (name.equalsIgnoreCase("xt") && urn.matches("(?i)urn:btih:([0-9a-f]{40}|[a-z2-7]{32})")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            // Malformed percent escapes make URLDecoder throw, and the link is then rejected.
            return false;
        }
        return false;
    }

    public static boolean torrent(String value) {
        if (magnet(value)) return true;
        if (!Protocol.httpMedia(value)) return false;
        try { return new URI(value).getPath().toLowerCase(Locale.ROOT).endsWith(".torrent"); }
        catch (Exception ignored) { return false; }
    }

    public static String endpoint(String value) {
        try {
            URI uri = new URI(value.trim());
            String host = uri.getHost();
            int port = uri.getPort();
            // Requires plain http to a host with no user info, query, fragment or path beyond '/',
            // and a port that is either absent (-1) or 1..65535.
            boolean safe = "http".equalsIgnoreCase(uri.getScheme()) && host != null && uri.getUserInfo() == null &&
                    uri.getQuery() == null && uri.getFragment() == null &&
                    (uri.getPath() == null || uri.getPath().isEmpty() || uri.getPath().equals("/")) &&
                    port != 0 && port <= 65535;
            if (!safe) throw new Exception();
            // Only loopback or private-network addresses are accepted.
            safe = host.equals("localhost") || host.equals("[::1]") || host.equals("::1");
            // Dotted IPv4 is checked octet by octet, and leading zeros such as 010 fail the
            // round-trip comparison; the address must be 127.x, 10.x, 192.168.x or 172.16-31.x,
            // while other host names fail unless they are localhost.
            if (host.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
                String[] part = host.split("\\.");
                int[] octet = new int[4];
                for (int i = 0; i < 4; i++) {
                    // Very long digit runs overflow parseInt, and the exception ends in the catch
                    // below with the same hint.
                    octet[i] = Integer.parseInt(part[i]);
                    if (octet[i] > 255 || !part[i].equals(Integer.toString(octet[i]))) throw new Exception();
                }
                safe = octet[0] == 127 || octet[0] == 10 || (octet[0] == 192 && octet[1] == 168) ||
                        (octet[0] == 172 && octet[1] >= 16 && octet[1] <= 31);
            }
            if (!safe) throw new Exception();
            return new URI("http", null, host, port < 0 ? 8090 : port, "/", null, null).toASCIIString();
        } catch (Exception e) {
            throw new IllegalArgumentException(I18n.t("Адрес TorrServer: http://127.0.0.1:8090/ на этом ТВ или IP устройства в домашней сети."));
        }
    }

    /**
     * The SHA-256 of the UTF-8 link is written as 64 lowercase hex digits after the prefix, so the
     * key length stays fixed whatever the link length.
     */
    public static String preferenceKey(String link) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(link.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder("torrent_file_");
            for (byte value : hash) key.append(String.format(Locale.ROOT, "%02x", value));
            return key.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
