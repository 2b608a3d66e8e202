/*
 * Checks the saved-login path across restarts: the first start hands a member id and password to
 * the app through the page's bridge, and each later start must log in against the stub server
 * before the main page loads. Every later start goes through nextStart, which destroys the running
 * activity and launches a new one. The stub's loginStat and matching maps are cleared before a
 * start so that what they hold afterwards comes from that start alone. The one test runs three
 * later starts in order: a normal login, one where matching fails, and one where the shop no
 * longer accepts the saved password.
 */
package kr.co.fenlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.CookieManager;

import kr.co.fenlera.base.component.BridgeEvent;
import kr.co.fenlera.base.core.WMainActivity;
import kr.co.fenlera.base.core.WWebView;
import kr.co.fenlera.common.tools.WInfo;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

public class LoginTest extends PhoneCase {

    /**
     * The running main activity; nextStart replaces it, so firstStart must have set it before
     * nextStart is first called.
     */
    private ActivityController<WMainActivity> main;

    /** A later start (permissions granted, settings saved) up to the loaded main page. */
    private WWebView nextStart() {
        // The old activity is torn down first so that only one main activity is live, as after a
        // restart.
        main.pause().stop().destroy();
        main = launch(null);
        WWebView web = main.get().webRootFragment().getWebView();
        // Returns only once the start has loaded a URL into the web view; waitFor fails the test
        // after its 60-second limit.
        waitFor("main page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    @Test
    public void savedUserLogsInOnTheNextStartAndAWrongPasswordIsForgotten() throws Exception {
        main = firstStart();
        // the page hands over the member through the bridge
        BridgeEvent wisa = (BridgeEvent) shadowOf(main.get().webRootFragment().getWebView()).getJavascriptInterface("wisa");
        // Called directly on the bridge object, as the page's script would call wisa.saveMinfo.
        wisa.saveMinfo("tester", "pass1234");
        waitFor("login stat and matching", () -> "Y".equals(stub.loginStat.get("tester")) && stub.matching.containsKey("tester"));
        String raw = app.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).getString("kUserInfoV2", "");
        // The stored preference must exist and must contain neither the password nor the member id
        // in plain text.
        assertFalse(raw, raw.isEmpty() || raw.contains("pass1234") || raw.contains("tester"));
        stub.loginStat.clear();
        stub.matching.clear();

        CookieManager.getInstance().removeSessionCookies(null); // a new process has none yet
        WWebView web = nextStart();
        // The stub's request list is never cleared; the count of three at the end shows that the
        // first start made no exec.php call, so index 0 is this start's login.
        StubServer.Request login = stub.find("/shop/main/exec.php").get(0);
        assertEquals("tester", login.params.get("member_id"));
        assertEquals("pass1234", login.params.get("pwd"));
        String site = WInfo.getAPI_URL(app);
        assertTrue(CookieManager.getInstance().getCookie(site).contains("smartwing_session="));
        assertTrue(stub.matching.containsKey("tester")); // the page waited for matching
        waitFor("login stat", () -> "Y".equals(stub.loginStat.get("tester")));
        // The main page is the API URL with ?from=app appended.
        assertEquals(site + "?from=app", shadowOf(web).getLastLoadedUrl());

        // matching fails: the page loads all the same
        stub.failing.add("matching");
        stub.loginStat.clear();
        assertEquals(site + "?from=app", shadowOf(nextStart()).getLastLoadedUrl());
        waitFor("login stat", () -> "Y".equals(stub.loginStat.get("tester")));
        stub.failing.clear();

        // the shop no longer knows the password: the user is forgotten, the page still loads
        stub.app().getJSONObject("members").put("tester", "changed");
        stub.loginStat.clear();
        web = nextStart();
        // One login request per later start, three in all; the refused login still made its
        // request.
        assertEquals(3, stub.find("/shop/main/exec.php").size());
        // After the refused login the saved user is removed and no login status reaches the stub.
        assertNull(WInfo.getUserInfo(app));
        assertTrue(stub.loginStat.isEmpty());
        assertEquals(site + "?from=app", shadowOf(web).getLastLoadedUrl());
    }
}
