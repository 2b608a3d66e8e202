/*
 * Maps a saved theme record's "theme" value to a CommonMkTheme subclass and hands it the record's
 * ui_data.
 */
package kr.co.fenlera.base.core.theme;

import kr.co.fenlera.base.core.theme.comp.ThemeEmpty;
import kr.co.fenlera.base.core.theme.comp.ThemeT2;
import kr.co.fenlera.base.core.theme.comp.ThemeT3;
import kr.co.fenlera.base.core.theme.comp.ThemeT4;
import kr.co.fenlera.base.core.theme.comp.ThemeTESTNAIN;

import org.json.JSONObject;

public class ThemeFactory {

    /**
     * The theme of the saved kind with its ui_data; ThemeEmpty when none is saved or the kind is
     * unknown. Never null.
     */
    public static CommonMkTheme createTheme(Object frame, JSONObject themeInfo) {
        // optString gives an empty kind for a missing key, which matches no case and falls to the
        // default.
        String kind = themeInfo == null ? "" : themeInfo.optString("theme");
        JSONObject uiData = themeInfo == null ? null : themeInfo.optJSONObject("ui_data");
        // Themes always receive a non-null ui_data; for example, {"theme":"T3"} yields ThemeT3
        // with an empty object.
        if (uiData == null) uiData = new JSONObject();
        switch (kind) {
            case "T2":
                return new ThemeT2(frame, uiData);
            case "T3":
                return new ThemeT3(frame, uiData);
            case "T4":
                return new ThemeT4(frame, uiData);
            case "TESTNAIN":
                return new ThemeTESTNAIN(frame, uiData);
            default:
                return new ThemeEmpty(frame, uiData);
        }
    }
}
