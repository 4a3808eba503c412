/*
 * Turns server JSON into browsing data: `folders` and `parse` build capped lists of Folder and
 * Item, and `sorts` and `orders` build per-folder maps of sort modes and id orders. `arrange` then
 * filters those items by view mode and folder and sorts them by the chosen mode. When the chosen
 * mode sees two items as equal, it puts the most recently updated first and then orders by id. All
 * members are static and share no mutable state, so results depend only on the arguments and on
 * the current I18n language.
 */
package ru.talralin.tvlink;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure browsing model: parsing, filtering and sorting of library items and folders. */
public final class TvLibrary {
    private TvLibrary() {}

    /** Upper bound on the number of folders taken from the server. */
    private static final int MAX_FOLDERS = 50;

    /** Converts the server folder array, skipping malformed rows and rows without an id. */
    public static List<Folder> folders(JSONArray raw) {
        List<Folder> folders = new ArrayList<>();
        if (raw == null) return folders;
        // Only the first 50 rows are examined, and skipped rows still count toward that cap: for a
        // 70-row array, rows 50 to 69 are never read.
        for (int i = 0; i < Math.min(MAX_FOLDERS, raw.length()); i++) {
            JSONObject object = raw.optJSONObject(i);
            if (object == null) continue;
            Folder folder = new Folder(object);
            // optString with no default yields an empty string for a missing key, so rows without
            // an id are dropped here.
            if (!folder.id.isEmpty()) folders.add(folder);
        }
        return folders;
    }

    private static double number(double value) {
        // NaN and both infinities become 0, and other values are clamped into 0 to 315,360,000;
        // for example, -5 becomes 0.
        return Double.isNaN(value) || Double.isInfinite(value) ? 0 : Math.max(0, Math.min(value, 315_360_000d));
    }

    /** One library entry parsed from server JSON. */
    public static final class Item {
        public final String id;
        public final String url;
        public final String title;
        public final String cover;
        public final boolean favorite;
        public final double position;
        public final double duration;
        /** Cover framing: one of contain, cover or fill. */
        public final String coverFit;
        public final String folderId;
        public final boolean completed;
        public final boolean live;
        public final long created;
        public final long updated;
        public final int order;

        Item(JSONObject object) {
            id = object.optString("id");
            url = object.optString("url");
            title = object.optString("title", I18n.t("Видео"));
            cover = object.optString("coverUrl", "");
            favorite = object.optBoolean("favorite");
            position = number(object.optDouble("position", 0));
            duration = number(object.optDouble("duration", 0));
            String fit = object.optString("coverFit", "contain");
            // Unknown or missing values fall back to "contain".
            coverFit = Arrays.asList("contain", "cover", "fill").contains(fit) ? fit : "contain";
            folderId = object.optString("folderId", "");
            completed = object.optBoolean("completed");
            live = object.optBoolean("live");
            created = Math.max(0, object.optLong("created", 0));
            // A missing updated value falls back to created, so such items still get a meaningful
            // place in the date tie-break used by arrange.
            updated = Math.max(0, object.optLong("updated", created));
            order = Math.max(0, object.optInt("order", 0));
        }

        public int progress() {
            // Progress is in tenths of a percent, from 0 to 1000: position 30 with duration 120
            // gives 250, a position past the duration gives 1000, and zero duration gives 0.
            return duration > 0 ? (int) Math.max(0, Math.min(1000, position / duration * 1000)) : 0;
        }

        public boolean finished() { return PlaybackState.finished(position, duration, completed, live); }
        public boolean unfinished() { return PlaybackState.ask(position, live) && !finished(); }

        public double resume() { return PlaybackState.resume(position, duration, completed, live); }
    }

    public static final class Folder {
        public final String id;
        public final String name;
        Folder(JSONObject object) {
            id = object.optString("id");
            name = object.optString("name", I18n.t("Папка"));
        }
    }

    public static List<Item> parse(JSONArray raw) {
        List<Item> out = new ArrayList<>();
        if (raw == null) return out;
        // At most 150 rows are examined, and an item is kept only when both its id and its url are
        // non-empty.
        for (int i = 0; i < Math.min(150, raw.length()); i++) {
            JSONObject object = raw.optJSONObject(i);
            if (object == null) continue;
            Item item = new Item(object);
            if (!item.id.isEmpty() && !item.url.isEmpty()) out.add(item);
        }
        return out;
    }

    public static List<Item> filter(List<Item> source, int mode) {
        List<Item> out = new ArrayList<>();
        for (Item item : source) {
            // Mode 0 keeps every item, 1 keeps favorites, 2 keeps unfinished items and 3 keeps
            // finished ones; any other mode value yields an empty list.
            if (mode == 0 || (mode == 1 && item.favorite) || (mode == 2 && item.unfinished())
                    || (mode == 3 && item.finished())) out.add(item);
        }
        return out;
    }

    /** Turns the server's `sorts` object into a per-folder sort mode map, with "all" always present. */
    public static Map<String, String> sorts(JSONObject raw, String defaultMode) {
        Map<String, String> out = new HashMap<>();
        // A key named "all" inside raw is read later and overwrites this default entry.
        out.put("all", validSort(defaultMode));
        if (raw == null) return out;
        Iterator<String> keys = raw.keys();
        // At most 52 keys are read; a value outside the allowed set, including a non-string value
        // rendered as text, becomes "recent".
        for (int i = 0; keys.hasNext() && i < 52; i++) {
            String folder = keys.next();
            out.put(folder, validSort(raw.optString(folder, "recent")));
        }
        return out;
    }

    /** Turns a per-folder object of id arrays into de-duplicated id lists. */
    public static Map<String, List<String>> orders(JSONObject raw) {
        Map<String, List<String>> result = new HashMap<>();
        if (raw == null) return result;
        Iterator<String> keys = raw.keys();
        // The 150-entry cap counts raw entries, so duplicates and non-strings use up slots; the
        // first occurrence of an id keeps its place.
        for (int folderIndex = 0; keys.hasNext() && folderIndex < 52; folderIndex++) {
            String folderId = keys.next();
            JSONArray ids = raw.optJSONArray(folderId);
            List<String> order = new ArrayList<>();
            if (ids != null)
                for (int itemIndex = 0; itemIndex < Math.min(150, ids.length()); itemIndex++) {
                    Object value = ids.opt(itemIndex);
                    if (value instanceof String && !order.contains(value)) order.add((String) value);
                }
            // A folder whose value is not an array still gets an entry, with an empty list.
            result.put(folderId, order);
        }
        return result;
    }

    private static String validSort(String mode) {
        return Arrays.asList("recent", "added", "title", "title-desc", "progress", "manual").contains(mode)
                ? mode : "recent";
    }

    public static List<Item> arrange(List<Item> source, int mode, String folder, String sortMode) {
        // With no session order, manual mode ranks items by their own order field.
        return arrange(source, mode, folder, sortMode, null);
    }

    /** Filters and sorts items locally; a given order list overrides item order in manual mode. */
    public static List<Item> arrange(
            List<Item> source, int mode, String folder, String sortMode, List<String> sessionOrder) {
        Map<String, Integer> positions = new HashMap<>();
        // If an id appears twice, its later index wins.
        if (sessionOrder != null)
            for (int i = 0; i < sessionOrder.size(); i++) positions.put(sessionOrder.get(i), i);
        List<Item> out = new ArrayList<>();
        for (Item item : filter(source, mode))
            if (folder.equals("all") || folder.equals(item.folderId)) out.add(item);

        Collator collator = Collator.getInstance(new Locale(I18n.language()));
        // PRIMARY strength makes title text comparisons ignore case and accent differences in the
        // current language's locale.
        collator.setStrength(Collator.PRIMARY);
        // The newest updated comes first, and id ascending breaks exact ties, so equal-ranked
        // items keep a repeatable order.
        Comparator<Item> stableDate = (first, second) -> {
            int result = Long.compare(second.updated, first.updated);
            return result == 0 ? first.id.compareTo(second.id) : result;
        };
        Collections.sort(out, (first, second) -> {
            int result = 0;
            // sortMode must be non-null; "recent" and any unlisted mode leave result at 0, so
            // stableDate alone decides.
            switch (sortMode) {
                case "added": result = Long.compare(second.created, first.created); break;
                case "manual":
                    // An id found in the session order uses its index there, and other items use
                    // their order field, so the two can tie and fall through to stableDate.
                    int firstPosition = positions.containsKey(first.id) ? positions.get(first.id) : first.order;
                    int secondPosition = positions.containsKey(second.id) ? positions.get(second.id) : second.order;
                    result = Integer.compare(firstPosition, secondPosition);
                    break;
                case "title": case "title-desc":
                    result = natural(first.title, second.title, collator)
                            * (sortMode.equals("title-desc") ? -1 : 1); break;
                case "progress": {
                    // Unfinished items rank 0, items neither unfinished nor finished rank 1, and
                    // finished items rank 2.
                    int firstRank = first.finished() ? 2 : (first.unfinished() ? 0 : 1);
                    int secondRank = second.finished() ? 2 : (second.unfinished() ? 0 : 1);
                    result = Integer.compare(firstRank, secondRank); break;
                }
            }
            return result == 0 ? stableDate.compare(first, second) : result;
        });
        return out;
    }

    /** Natural order for numbered titles, so that 2 < 10. */
    private static int natural(String left, String right, Collator collator) {
        // Each title is split into alternating runs of digits and non-digits: "Ep 10" becomes "Ep
        // " and "10".
        Matcher leftParts = Pattern.compile("[0-9]+|[^0-9]+").matcher(left);
        Matcher rightParts = Pattern.compile("[0-9]+|[^0-9]+").matcher(right);
        while (leftParts.find()) {
            // If left still has parts when right has run out, right is a prefix of left, so left
            // sorts after.
            if (!rightParts.find()) return 1;
            String leftPart = leftParts.group(), rightPart = rightParts.group();
            int result;
            if (leftPart.matches("[0-9]+") && rightPart.matches("[0-9]+")) {
                // Leading zeros are stripped but one digit is kept, so "007" and "7" compare equal
                // and "000" becomes "0".
                String leftDigits = leftPart.replaceFirst("^0+(?!$)", "");
                String rightDigits = rightPart.replaceFirst("^0+(?!$)", "");
                // Comparing length first and then the digits as text orders numbers of any size
                // without parsing: "2" against "10" compares lengths 1 and 2 and returns -1.
                result = Integer.compare(leftDigits.length(), rightDigits.length());
                if (result == 0) result = leftDigits.compareTo(rightDigits);
            } else {
                result = collator.compare(leftPart, rightPart);
            }
            if (result != 0) return result;
        }
        // Right having parts left means left was the shorter prefix, so it sorts first.
        return rightParts.find() ? -1 : 0;
    }

    public static String time(double seconds) {
        // Input is clamped like stored numbers, and the cast drops fractions: 3725.9 gives
        // "1:02:05", while 65 gives "1:05".
        long total = (long) number(seconds);
        return total >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60)
                : String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }
}
