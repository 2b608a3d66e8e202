/*
 * Checks the page-facing bridge object and the plug-ins and page tracking set up at start. The
 * first test calls bridge methods directly and reads each answer either as a return value or, for
 * callbacks, from the javascript: URL the web view last loaded, decoded by script. The second test
 * checks the plug-in registry, the permission guide's location section and the tracker reports the
 * stub server receives across a first and a later start.
 */
package kr.co.fenlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kr.co.fenlera.base.component.BridgeEvent;
import kr.co.fenlera.base.core.PermissionActivity;
import kr.co.fenlera.base.core.WMainActivity;
import kr.co.fenlera.base.core.WSettingActivity;
import kr.co.fenlera.base.core.WWebView;
import kr.co.fenlera.base.core.dialog.ConfirmDialog;
import kr.co.fenlera.common.func.WSFunc;
import kr.co.fenlera.common.tools.WInfo;
import kr.co.fenlera.common.tools.WisaTracker;
import kr.co.fenlera.func_gps.GPSManager;
import kr.co.undress.magicapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

public class PluginTest extends PhoneCase {

    /**
     * Callbacks reach the page as percent-encoded javascript: URLs; decoding gives the readable
     * call to compare with.
     */
    private static String script(WWebView web) throws Exception {
        return URLDecoder.decode(shadowOf(web).getLastLoadedUrl(), "utf-8");
    }

    @Test
    public void bridgeAnswersThePage() throws Exception {
        WMainActivity main = firstStart().get();
        WWebView web = main.webRootFragment().getWebView();
        BridgeEvent wisa = (BridgeEvent) shadowOf(web).getJavascriptInterface("wisa");

        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setLine1Number("+821012345678");
        shadowOf(phone).setNetworkCountryIso("kr");
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Without READ_PHONE_STATE the number comes back as an empty string.
        assertEquals("", wisa.telephone());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission, +821012345678 with country kr comes back in national form: the +82
        // prefix becomes a leading 0 and the digits are grouped 3-4-4, giving 010-1234-5678.
        assertEquals("010-1234-5678", wisa.telephone());

        ShadowLocationManager gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // isGpsEnabled answers Y or N from the GPS provider's enabled state.
        assertEquals("N", wisa.isGpsEnabled());
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("Y", wisa.isGpsEnabled());

        // location: no permission yet, so it is asked; granting answers the page's callback
        ShadowActivity shadow = shadowOf(main);
        // here is the page's callback name; the answer arrives as a javascript:here(...) call.
        wisa.location("here");
        idle();
        // The request that the location call made; it must include fine location.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        fix.setTime(1000);
        // The fix is set before the grant so that the location read after the grant finds it.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every permission is
        // answered as granted.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        idle();
        // The callback gets a JSON string with latitude and longitude only; the fix's time is not
        // part of it.
        assertEquals("javascript:here('{\"lat\":37.5665,\"lng\":126.978}')", script(web));

        // Clears screens started earlier so that the next started activity is the one goGPSConfig
        // opens.
        shadow.clearNextStartedActivities();
        wisa.goGPSConfig();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());

        // marketingPopup, called on the bridge's thread: refusing sends N; marketingAgree then answers the stored N
        Thread bridge = new Thread(() -> wisa.marketingPopup("{\"title\":\"혜택 알림\",\"content\":\"받으시겠습니까?\"}"));
        bridge.start();
        // join waits until marketingPopup has returned on its own thread; dialog() then runs the
        // main looper until the popup shows.
        bridge.join();
        ConfirmDialog popup = dialog(ConfirmDialog.class);
        // The dialog title is the title field of the JSON passed in.
        assertEquals("혜택 알림", ((TextView) popup.findViewById(R.id.d_title)).getText().toString());
        // Cancel is the refusal.
        popup.findViewById(R.id.d_cancel).performClick();
        String device = WInfo.getUDID(app);
        // The refusal reaches the stub as push consent N for this device.
        waitFor("refusal sent", () -> "N".equals(stub.pushAgree.get(device)));
        wisa.marketingAgree("agree");
        waitFor("agree callback", () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:agree("));
        // The stored N is answered to the agree callback as a JSON result.
        assertEquals("javascript:agree('{\"result\":\"N\"}')", script(web));
    }

    /**
     * Page names from page_view reports, kept only for this app's tracker id.
     */
    private List<String> pages() {
        return stub.find("page_view").stream()
                .filter(r -> "UA-UNDRESS-1".equals(r.params.get("tracker_id")))
                .map(r -> r.params.get("page")).collect(Collectors.toList());
    }

    @Test
    public void pluginsFromPropertiesAndPageTracking() {
        ActivityController<WMainActivity> first = firstStart();
        // plug-ins named in app.properties
        assertTrue(WSFunc.getInstance().instance("gps") instanceof GPSManager);
        PermissionActivity guide = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Built without an intent, the guide shows its location group with GPSManager's guide
        // text.
        assertEquals(View.VISIBLE, guide.findViewById(R.id.permission_location_group).getVisibility());
        assertEquals(new GPSManager(app).gpsGuide(),
                ((TextView) guide.findViewById(R.id.permission_location_txt)).getText().toString());
        assertNotNull(WisaTracker.getTracker());

        // first start: first visit reported once; the main screen's report came before the tracker id
        waitFor("first visit", () -> stub.find("first_visit").size() == 1);
        assertEquals("UA-UNDRESS-1", stub.find("first_visit").get(0).params.get("tracker_id"));
        // The first activity is closed before the later start, as in a restart.
        first.pause().stop().destroy();

        WWebView web = launch(null).get().webRootFragment().getWebView();
        waitFor("main page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // Building the settings screen with no intent is enough for its page report.
        Robolectric.buildActivity(WSettingActivity.class).setup();
        // Both names must be among this tracker's reports; order and other pages do not matter.
        waitFor("page reports", () -> pages().containsAll(Arrays.asList("메인", "설정")));
        // The later start does not report a first visit again.
        assertEquals(1, stub.find("first_visit").size());
    }
}
