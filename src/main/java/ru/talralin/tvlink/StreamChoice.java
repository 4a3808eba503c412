/*
 * Filters candidate stream URLs down to playable manifests and video files, screening out ad-like
 * URLs and init/segment chunks. It then picks a single winner from parallel score lists, returning
 * -1 when the choice is ambiguous. The URL checks reuse Protocol.httpMedia, so its scheme and host
 * rules apply here too.
 */
package ru.talralin.tvlink;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class StreamChoice {
    private StreamChoice() {}

    /**
     * Any parse failure, including a URI with no path, returns false; a chunk such as
     * /video/segment12.mp4 is refused even though it ends in .mp4.
     */
    public static boolean mediaPath(String url) {
        try {
            String path = new URI(url).getPath().toLowerCase(Locale.ROOT);
            return Protocol.httpMedia(url) &&
                    path.matches(".*\\.(m3u8|mpd|mp4|m4v|webm|mkv)$") && !advertisement(url) &&
                    !path.matches(".*/(init|segment)[^/]*\\.mp4$");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Null counts as an advertisement so callers reject it; the whole URL is matched
     * case-insensitively, e.g. ...?ad=1 or /preroll/.
     */
    public static boolean advertisement(String url) {
        return url == null || url.toLowerCase(Locale.ROOT)
                .matches(".*(/ads?/|/preroll/|/midroll/|vast[./?]|vpaid[./?]|adserver[./?]|[?&](ad|preroll)=).*");
    }

    /**
     * Two URLs that differ only after '#' get the same identity.
     */
    public static String identity(String url) {
        int fragment = url.indexOf('#');
        return fragment >= 0 ? url.substring(0, fragment) : url;
    }

    /**
     * scores and masters must be the same length. Returns -1 for an empty list or when two entries
     * share the top rank; entries whose rank is negative are never chosen.
     */
    public static int select(List<Integer> scores, List<Boolean> masters) {
        int best = -1;
        int bestRank = -1;
        boolean tie = false;
        for (int index = 0; index < scores.size(); index++) {
            // Score dominates and the master flag only breaks ties between equal scores; a score 3
            // master playlist ranks 31, above any other score 3 stream at 30.
            int rank = scores.get(index) * 10 + (masters.get(index) ? 1 : 0);
            if (rank > bestRank) {
                bestRank = rank;
                best = index;
                tie = false;
            } else if (rank == bestRank) tie = true;
        }
        return tie ? -1 : best;
    }

    /**
     * True only when every audio value is below the largest pixel value; an empty pixel list gives
     * false, an empty audio list gives true.
     */
    public static boolean ready(List<Integer> pixels, List<Integer> audio) {
        if (pixels.isEmpty()) return false;
        int bestPixels = Collections.max(pixels);
        for (int value : audio) if (value >= bestPixels) return false;
        return true;
    }
}
