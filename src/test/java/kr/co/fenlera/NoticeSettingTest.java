/*
 * Drives the notice list and the settings screen, both opened from the main screen's bottom menu.
 * The notice test sets a badge, opens the list, then replays the web view's request with the extra
 * headers it received so that the stub server can report the device and user it reads from them;
 * it ends by scrolling to check that the bar moves away and back. The settings test seeds the stub
 * with push consent and a store version, checks what the screen shows, toggles consent, tries the
 * update button against two store versions and taps a version-area pattern that sends a test push.
 */
package kr.co.fenlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

import kr.co.fenlera.base.core.WMainActivity;
import kr.co.fenlera.base.core.WNofiActivity;
import kr.co.fenlera.base.core.WSettingActivity;
import kr.co.fenlera.common.tools.WInfo;
import kr.co.undress.magicapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NoticeSettingTest extends PhoneCase {

    /** Taps the main screen's bottom menu item and returns the screen it starts. */
    private Intent menu(WMainActivity main, int index) {
        ((ViewGroup) main.findViewById(R.id.wisa_menu)).getChildAt(index).performClick();
        // Robolectric records the started intent instead of launching it, so the caller builds the
        // activity from the returned intent.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Scrolls by the given steps and returns the bar's position once it has moved. */
    private static float barY(WNofiActivity a, int... dys) {
        // onScrollDy is called directly with each step; no view actually scrolls.
        for (int dy : dys) a.onScrollDy(dy);
        // Running the main looper for a simulated second lets any delayed move of the bar complete
        // before its offset is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A smaller translation than the resting one means the bar has moved up, which the test
        // treats as hidden.
        return a.findViewById(R.id.wisa_navibar).getTranslationY();
    }

    @Test
    public void noticeListLoadsWithDeviceHeadersClearsBadgeAndHidesBar() throws Exception {
        WMainActivity main = firstStart().get();
        // A saved user is needed so that the notice request carries a user id.
        WInfo.setUserInfo(app, new JSONObject().put("userId", "tester").put("password", "pass1234"));
        WInfo.setAppBadge(app, 3);
        // Refreshes the main screen's badge view from the stored count of 3, so the later GONE
        // check shows a change.
        main.webRootFragment().appBadgeUpdate();

        // Bottom menu index 3 opens the notice list; index 4 opens settings.
        WNofiActivity notice = Robolectric.buildActivity(WNofiActivity.class, menu(main, 3)).setup().get();
        // Opening the list resets the stored badge to 0 before the looper has run.
        assertEquals(0, (int) WInfo.getAppBadge(app));
        idle();
        // The main screen's new-mark view is hidden only after pending main-thread work has run.
        assertEquals(View.GONE, main.findViewById(R.id.wisa_push_isnew).getVisibility());

        WebView web = notice.findViewById(R.id.wisa_webview);
        waitFor("notice page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // Opened from the menu, the list asks for view=all; a notice push opens it with view=event
        // instead.
        assertTrue(url, url.endsWith("/notice/user_list.php?account_id=undress&view=all"));
        // the stand-in decrypts the headers the web view got
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Copies each header the web view was given onto a real HTTP request, so the stub receives
        // what the page's request would carry.
        for (Map.Entry<String, String> h : shadowOf(web).getLastAdditionalHttpHeaders().entrySet()) {
            con.setRequestProperty(h.getKey(), h.getValue());
        }
        assertEquals(200, con.getResponseCode());
        // params holds what the stub recovered from those headers: the device id and the user id.
        Map<String, String> got = stub.find("/notice/user_list.php").get(0).params;
        assertEquals(WInfo.getUDID(app), got.get("device_id"));
        assertEquals("tester", got.get("user_id"));

        // the bar hides on scroll down, shows on page finish and on scroll up
        float shown = barY(notice);
        // Downward steps of 30 and 1 move the bar up; a page finish, and later upward steps of -60
        // and -1, bring it back to its resting offset.
        assertTrue(barY(notice, 30, 1) < shown);
        render(web);
        assertEquals(shown, barY(notice), 0.1);
        assertTrue(barY(notice, 30, 1) < shown);
        assertEquals(shown, barY(notice, -60, -1), 0.1);
    }

    @Test
    public void settingsShowConsentAndVersionsAndSendTestPush() throws Exception {
        // Consent Y for this device and store version 1.2.0 are set before the start, so the
        // settings screen reads them when it opens.
        stub.pushAgree.put(WInfo.getUDID(app), "Y");
        stub.app().put("store_version", "1.2.0");
        WMainActivity main = firstStart().get();
        Intent open = menu(main, 4);
        WSettingActivity set = Robolectric.buildActivity(WSettingActivity.class, open).setup().get();
        CompoundButton sw = set.findViewById(R.id.wisa_event_push_onoff);
        TextView last = set.findViewById(R.id.wisa_last_app_version);
        // Both values arrive through requests, so the switch and the latest-version label are
        // awaited together.
        waitFor("consent and store version", () -> sw.isChecked() && "1.2.0".contentEquals(last.getText()));
        // The current version is the app's own, 1.0.0.
        assertEquals("1.0.0", ((TextView) set.findViewById(R.id.wisa_cur_app_version)).getText().toString());

        // Clicking the switch turns consent off; the stub must then hold N for this device.
        sw.performClick();
        waitFor("consent saved", () -> ShadowToast.getTextOfLatestToast().contains("해제"));
        assertEquals("N", stub.pushAgree.get(WInfo.getUDID(app)));

        // Store version 1.2.0 is newer than 1.0.0, so the update button opens the store page for
        // the app's package.
        set.onUpdateClick(null);
        assertEquals("market://details?id=kr.co.undress.magicapp", shadowOf(set).getNextStartedActivity().getDataString());
        last.setText("1.0.*"); // a store version's wildcard part counts as 0
        // 1.0.* read as 1.0.0 equals the current version, so a toast is shown instead of the
        // store.
        set.onUpdateClick(null);
        assertEquals("최신버전입니다.", ShadowToast.getTextOfLatestToast());

        // same store version: no store, a toast
        stub.app().put("store_version", "1.0.0");
        // A new settings screen, built from the same intent, reads the changed store version.
        set = Robolectric.buildActivity(WSettingActivity.class, open).setup().get();
        TextView last2 = set.findViewById(R.id.wisa_last_app_version);
        waitFor("store version", () -> "1.0.0".contentEquals(last2.getText()));
        set.onUpdateClick(null);
        assertEquals("최신버전입니다.", ShadowToast.getTextOfLatestToast());

        // pattern 111000 on the version areas: confirm, test push, the app closes
        for (char ch : "111000".toCharArray()) {
            // Each 1 taps the current-version area and each 0 the latest-version area, in that
            // order.
            click(set, ch == '1' ? R.id.wisa_cur_version_group : R.id.wisa_last_version_group);
        }
        // The confirm dialog must be accepted before the test push is sent.
        dialog(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WSettingActivity s = set;
        // The wait covers both the push request reaching the stub and the screen finishing.
        waitFor("push-one", () -> !stub.find("/api/push-one.php").isEmpty() && s.isFinishing());
        assertEquals("undress", stub.find("/api/push-one.php").get(0).params.get("account_id"));
    }
}
