package ru.talralin.tvlink;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Strict VK video URL parsing and embed URL construction. */
public final class VkVideo {
    /**
     * Owner ids may be negative and ids have no leading zero and at most 20 digits.
     */
    private static final String OWNER = "-?[1-9][0-9]{0,19}";
    private static final String VIDEO = "[1-9][0-9]{0,19}";
    private static final Pattern PATH = Pattern.compile(
            "^/(?:video|clip)(" + OWNER + ")_(" + VIDEO + ")"
                    + "(?:_([0-9a-fA-F]{6,64}))?/?$");
    // Video reference carried in the `z` query parameter of an overlay page.
    private static final Pattern OVERLAY = Pattern.compile(
            "^(?:video|clip)(" + OWNER + ")_(" + VIDEO + ")"
                    + "(?:_([0-9a-fA-F]{6,64}))?(?:/[^?#]*)?$");

    private VkVideo() {}

    /** Whether the host is vk.com, vk.ru, vkvideo.ru or a subdomain of one of them. */
    public static boolean host(String host) {
        if (host == null) return false;
        String normalized = host.toLowerCase(Locale.ROOT);
        for (String suffix : new String[]{"vk.com", "vk.ru", "vkvideo.ru"})
            if (normalized.equals(suffix) || normalized.endsWith("." + suffix)) return true;
        return false;
    }

    public static Target target(String rawUrl) {
        if (!Protocol.httpMedia(rawUrl)) return null;
        try {
            URI uri = new URI(rawUrl);
            if (!host(uri.getHost())) return null;
            // Only an absent port or the scheme's default port is accepted.
            int expected = uri.getScheme().equalsIgnoreCase("https") ? 443 : 80;
            if (uri.getPort() != -1 && uri.getPort() != expected) return null;

            Map<String, String> query = new HashMap<>();
            String rawQuery = uri.getRawQuery();
            // Parameters are split before decoding, so an encoded "&" inside a value stays in the
            // value.
            if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                String[] part = pair.split("=", 2);
                String key = URLDecoder.decode(part[0], "UTF-8");
                String value = part.length == 2 ? URLDecoder.decode(part[1], "UTF-8") : "";
                // Unknown keys are ignored; a repeated known key rejects the URL.
                if (Arrays.asList("oid", "id", "z", "hash", "access_key", "list").contains(key)
                        && query.put(key, value) != null) return null;
            }

            boolean embedded = "/video_ext.php".equals(uri.getRawPath());
            String owner;
            String id;
            String hash = "";
            if (embedded) {
                owner = query.getOrDefault("oid", "");
                id = query.getOrDefault("id", "");
                if (!owner.matches(OWNER) || !id.matches(VIDEO)) return null;
            } else {
                Matcher matcher = PATH.matcher(
                        uri.getRawPath() == null ? "" : uri.getRawPath());
                // The path form is tried first; otherwise the reference comes from the z
                // parameter.
                if (!matcher.matches() && !(matcher = OVERLAY.matcher(query.getOrDefault("z", "")))
                        .matches()) return null;
                owner = matcher.group(1); id = matcher.group(2);
                if (matcher.group(3) != null) hash = matcher.group(3);
            }
            for (String accessKey : new String[]{"hash", "access_key"}) {
                if (!query.containsKey(accessKey)) continue;
                String value = query.get(accessKey);
                // Both parameters carry the same token as the path hash; a mismatch rejects the URL.
                if (!value.matches("[0-9a-fA-F]{1,64}")
                        || (!hash.isEmpty() && !hash.equals(value))) return null;
                hash = value;
            }
            String list = query.getOrDefault("list", "");
            // The list is either hex or "ln-" followed by letters and digits.
            if (!list.isEmpty() && !list.matches("(?:[0-9a-fA-F]{1,64}|ln-[a-zA-Z0-9]{1,100})")) return null;
            return new Target(owner, id, hash, list, "/video_ext.php".equals(uri.getRawPath()));
        } catch (Exception ignored) { return null; }
    }

    public static final class FrameChoice {
        public final Target target;
        public final boolean ambiguous;
        FrameChoice(Target target, boolean ambiguous) { this.target = target; this.ambiguous = ambiguous; }
    }

    /** Picks the single frame video matching the page; frames naming different videos or hashes are ambiguous.
     * Unparseable frames are skipped, and a frame with a hash is preferred over one without. */
    public static FrameChoice frameChoice(List<String> urls, String pageUrl) {
        Target selected = target(pageUrl);
        Target supported = null;
        for (String raw : urls) {
            Target frame = target(raw);
            if (frame == null) continue;
            // When the page itself names a video, only frames with the same identity and a
            // compatible hash count; an embed page accepts no frame.
            if (selected != null && (selected.embedded || !frame.identity.equals(selected.identity)
                    || !selected.hash.isEmpty() && !selected.hash.equals(frame.hash))) continue;
            if (supported == null) supported = frame;
            else if (!supported.identity.equals(frame.identity)
                    || (!supported.hash.isEmpty() && !frame.hash.isEmpty()
                            && !supported.hash.equals(frame.hash))) return new FrameChoice(null, true);
            else if (supported.hash.isEmpty() && !frame.hash.isEmpty()) supported = frame;
        }
        return new FrameChoice(supported, false);
    }

    /** A video id with its optional access hash and list parameter. */
    public static final class Target {
        public final String owner;
        public final String id;
        public final String hash;
        public final String list;
        public final boolean embedded;
        public final String identity;
        public final String embedUrl;

        Target(String owner, String id, String hash, String list, boolean embedded) {
            this.owner = owner;
            this.id = id;
            this.hash = hash;
            this.list = list;
            this.embedded = embedded;
            identity = owner + "_" + id;
            // The embed URL always uses vk.com and leaves out the list parameter.
            embedUrl = "https://vk.com/video_ext.php?oid=" + owner + "&id=" + id
                    + (hash.isEmpty() ? "" : "&hash=" + hash)
                    + "&hd=2&autoplay=1";
        }

        /** True for non-embed URLs without an access hash. */
        public boolean metadataEligible() { return !embedded && hash.isEmpty(); }
    }
}
