/*
 * Chooses the interface language, Russian or English, and translates Russian source strings into
 * English through a map loaded from an asset. wrap fixes the shared language from the saved choice
 * or the system locales and returns a Context using it. init fills the English map, and t returns
 * the Russian text itself unless English is chosen and the map holds the string. Both fields are
 * static and volatile, so every thread sees the latest language and map.
 */
package ru.talralin.tvlink;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class I18n {
    private static volatile String language = "ru";
    private static volatile Map<String, String> english = Collections.emptyMap();

    /**
     * A saved "ru" or "en" wins; otherwise the first system tag whose leading subtag is one of
     * them is used, e.g. ("auto", "de-DE", "en_US") gives "en". A null tag counts as empty, and
     * with no match the result is "en".
     */
    static String select(String saved, String... system) {
        if ("ru".equals(saved) || "en".equals(saved)) return saved;
        for (String tag : system) {
            String value = tag == null ? "" : tag.toLowerCase(Locale.ROOT).split("[-_]")[0];
            if (value.equals("ru") || value.equals("en")) return value;
        }
        return "en";
    }
    static String choice(Context context) {
        // Returns "auto" when nothing has been saved, which makes select fall back to the system
        // locales.
        return context.getSharedPreferences("tv_link_private", Context.MODE_PRIVATE).getString("ui_language", "auto");
    }
    static Context wrap(Context base) {
        Configuration system = Resources.getSystem().getConfiguration();
        List<String> tags = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 24) {
            for (int i = 0; i < system.getLocales().size(); i++) tags.add(system.getLocales().get(i).toLanguageTag());
        } else tags.add(system.locale.toLanguageTag());
        // Stores the choice in the shared field that t reads, so strings follow the language of
        // the last wrapped context.
        language = select(choice(base), tags.toArray(new String[0]));
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        config.setLayoutDirection(new Locale(language));
        return base.createConfigurationContext(config);
    }
    /**
     * Any failure, such as a missing asset or malformed JSON, leaves an empty map, so t falls back
     * to the source text.
     */
    static synchronized void init(Context context) {
        try (InputStream input = context.getAssets().open("locales/en.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] chunk = new byte[4096]; int count;
            while ((count = input.read(chunk)) > 0) output.write(chunk, 0, count);
            JSONObject object = new JSONObject(new String(output.toByteArray(), "UTF-8")); Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext();) { String key = keys.next(); values.put(key, object.getString(key)); }
            english = Collections.unmodifiableMap(values);
        } catch (Exception e) { english = Collections.emptyMap(); }
    }
    static String language() { return language; }
    static String t(String source) { return language.equals("en") && english.containsKey(source) ? english.get(source) : source; }
    static void save(Context context, String value) {
        // Values other than "auto", "ru" and "en" are ignored, and apply writes asynchronously.
        if (!Arrays.asList("auto", "ru", "en").contains(value)) return;
        context.getSharedPreferences("tv_link_private", Context.MODE_PRIVATE).edit().putString("ui_language", value).apply();
    }
}
