/*
 * Robolectric tests of how the theme offered by the stub server shapes the main screen's menu, its
 * push badge and the settings screen's navigation bar. One test walks through the T2, T3, T4 and
 * TESTNAIN kinds in turn, each time editing the stub's app JSON and restarting through startWith,
 * so later steps rely on the theme the earlier ones saved. A saved theme is replaced only by a
 * newer version, which the test checks by offering T3 at version 1 before version 2, and each
 * later kind raises the number.
 */
package kr.co.fenlera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.*;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.fenlera.base.core.*;
import kr.co.fenlera.base.core.theme.ThemeInfo;
import kr.co.fenlera.common.tools.*;
import kr.co.undress.magicapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ThemeMenuTest extends PhoneCase {

    /**
     * Controller of the current start; startWith destroys it and puts the next one in its place.
     */
    private ActivityController<WMainActivity> main;

    /** The next start, the server offering this theme kind and version. */
    private WMainActivity startWith(String kind, int version) throws Exception {
        // Both the kind and its version, set as a string, must be in the stub's JSON before
        // launch, since the start reads them from the server.
        stub.app().put("theme", kind).getJSONObject("themes").getJSONObject(kind).put("version", "" + version);
        main.pause().stop().destroy();
        main = launch(null);
        // Waiting for the main page means callers inspect a screen whose start chain has finished.
        StartChainTest.page(main.get());
        return main.get();
    }

    private static ViewGroup row(WMainActivity m, int i) {
        // Rows are the children of wisa_menu: for T4 row 0 is the extended row and row 1 the main
        // one, for TESTNAIN the top row then the bottom.
        return (ViewGroup) ((ViewGroup) m.findViewById(R.id.wisa_menu)).getChildAt(i);
    }

    private String loaded(WMainActivity m) {
        return shadowOf(m.webRootFragment().getWebView()).getLastLoadedUrl();
    }

    /** The push badge, once placed, lies within the push button on screen. */
    private static void badgeOn(View push) {
        ImageView badge = push.getRootView().findViewById(R.id.wisa_push_isnew);
        // The badge gets its drawable when it is placed, so that is polled for before bounds are
        // compared.
        waitFor("badge placed", () -> badge.getDrawable() != null);
        // Containing screen rectangles prove the badge sits over the button, not merely that it is
        // visible.
        assertTrue(bounds(push).contains(bounds(badge)));
    }

    private static Rect bounds(View v) {
        int[] at = new int[2];
        // getLocationOnScreen fills x then y; adding width and height, a 40x40 view at (10, 20)
        // gives the rectangle (10, 20, 50, 60).
        v.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    /** Settings screen: title and back from the theme's navigation bar. */
    private void settingsBar(WSettingActivity s) {
        assertEquals("설정", ((TextView) s.findViewById(R.id.wisa_navibar_title)).getText().toString());
        click(s, R.id.wisa_navibar_back);
        assertTrue(s.isFinishing());
    }

    @Test
    public void eachThemeKindBuildsItsMenu() throws Exception {
        stub.app().getJSONObject("themes").getJSONObject("T2").getJSONObject("ui_data").getJSONObject("navibar")
                .put("height", 60).put("title_color", "#ff0000");
        // A badge count of 2 set before the start makes the push badge show.
        WInfo.setAppBadge(app, 2);
        main = firstStart();
        WMainActivity t2 = main.get();
        ViewGroup menu = t2.findViewById(R.id.wisa_menu);
        // T2 builds five buttons; index 2 is home, 3 push and 4 setting.
        assertEquals(5, menu.getChildCount());
        assertEquals(View.VISIBLE, t2.findViewById(R.id.wisa_push_isnew).getVisibility());
        badgeOn(menu.getChildAt(3));
        menu.getChildAt(2).performClick(); // home
        // Home loads the bare API URL with no path.
        assertEquals(WInfo.getAPI_URL(t2), loaded(t2));
        menu.getChildAt(4).performClick(); // setting: its bar styled by T2
        // The started intent is turned into a real settings activity so its bar can be checked.
        WSettingActivity s = Robolectric.buildActivity(WSettingActivity.class, shadowOf(t2).getNextStartedActivity()).setup().get();
        assertEquals(Color.RED, ((TextView) s.findViewById(R.id.wisa_navibar_title)).getCurrentTextColor());
        // The theme's height of 60 is in dp and becomes pixels through dpToPixel.
        assertEquals(AppUtils.dpToPixel(s, 60), s.findViewById(R.id.wisa_navibar).getLayoutParams().height);
        settingsBar(s);

        startWith("T3", 1); // not newer than the saved T2: kept
        assertEquals("T2", ThemeInfo.getThemeInfo(app).getString("theme"));
        WMainActivity t3 = startWith("T3", 2);
        assertEquals(View.GONE, t3.findViewById(R.id.wisa_menu).getVisibility());
        settingsBar(Robolectric.buildActivity(WSettingActivity.class).setup().get()); // no menu, plain bar

        WMainActivity t4 = startWith("T4", 3);
        ViewGroup extend = row(t4, 0);
        assertEquals(3, extend.getChildCount()); // enabled entries only
        ViewGroup push = (ViewGroup) row(t4, 1).getChildAt(3), more = (ViewGroup) row(t4, 1).getChildAt(4);
        badgeOn(push);
        for (ViewGroup item : new ViewGroup[]{push, more}) { // pointer and outline hidden while closed
            assertEquals(View.GONE, item.getChildAt(2).getVisibility());
            assertEquals(View.GONE, item.getChildAt(3).getVisibility());
        }
        more.performClick();
        // Opening moves the extended row to translationY 0 over time, so it is polled for.
        waitFor("extended row open", () -> extend.getTranslationY() == 0f);
        assertEquals(View.VISIBLE, more.getChildAt(3).getVisibility());
        extend.getChildAt(0).performClick(); // mypage
        assertEquals(WInfo.getAPI_URL(t4) + "/mypage/mypage.php", loaded(t4));
        // After an item is clicked the row moves back down to 71 dp, its closed offset.
        waitFor("extended row closed", () -> extend.getTranslationY() == AppUtils.dpToPixel(t4, 71));

        // Bottom slot 4 is replaced by an event link, to check that bottom entries load their
        // page_url under the site.
        stub.app().getJSONObject("themes").getJSONObject("TESTNAIN").getJSONObject("ui_data").getJSONObject("menus")
                .getJSONArray("bottom").put(4, new JSONObject().put("click", "event").put("page_url", "/shop/event.php"));
        WMainActivity tn = startWith("TESTNAIN", 4);
        assertEquals("4 5", row(tn, 0).getChildCount() + " " + row(tn, 1).getChildCount()); // top, bottom
        row(tn, 0).getChildAt(0).performClick(); // category link
        assertEquals(WInfo.getAPI_URL(tn) + "/shop/big_section.php", loaded(tn));
        row(tn, 1).getChildAt(4).performClick(); // a bottom page link
        assertEquals(WInfo.getAPI_URL(tn) + "/shop/event.php", loaded(tn));
    }
}
