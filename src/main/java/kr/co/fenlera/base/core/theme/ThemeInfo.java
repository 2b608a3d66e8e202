package kr.co.fenlera.base.core.theme;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The saved theme (get_theme's answer: version, theme kind, ui_data) and intro images (version,
 * downloaded parts), kept across starts; null while nothing is saved.
 */
public class ThemeInfo {

    /** The theme kinds this app can draw, sent with get_theme. */
    public static final String[] ABLE_THEME = {"T2", "T3", "T4", "TESTNAIN"};

    private static final String PREF_THEME = "_pref_theme";

    public static JSONObject getThemeInfo(Context context) {
        return read(context, "kThemeInfo");
    }

    public static void setThemeInfo(Context context, JSONObject themeInfo) {
        write(context, "kThemeInfo", themeInfo);
    }

    public static JSONObject getIntroInfo(Context context) {
        return read(context, "kIntroInfo");
    }

    public static void setIntroInfo(Context context, JSONObject introInfo) {
        write(context, "kIntroInfo", introInfo);
    }

    private static JSONObject read(Context context, String key) {
        String saved = prefs(context).getString(key, null);
        if (saved == null) return null;
        try {
            return new JSONObject(saved);
        } catch (Exception e) {
            return null;
        }
    }

    private static void write(Context context, String key, JSONObject value) {
        prefs(context).edit().putString(key, value == null ? null : value.toString()).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_THEME, Context.MODE_PRIVATE);
    }
}
