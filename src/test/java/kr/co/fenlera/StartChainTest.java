/*
 * Robolectric tests of the start sequence of WMainActivity against a local stub server: the
 * permission guide and runtime permissions, the marketing-consent dialog, the intro image, the
 * update prompt, and closing when the server or Play services fail. A test launches, passes
 * permissions, answers each dialog in the order they appear, then waits for the web view's first
 * main-page URL through page. again fully ends the previous controller before launching, so a
 * second start sees only what the first saved on the phone. The stub records requests and
 * push-agreement answers, and tests read these to prove what was or wasn't fetched or sent.
 */
package kr.co.fenlera;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import java.io.File;

import com.google.android.gms.common.ConnectionResult;

import kr.co.fenlera.base.core.*;
import kr.co.fenlera.base.core.dialog.*;
import kr.co.fenlera.base.core.theme.ThemeInfo;
import kr.co.fenlera.base.popup.MarketingPopup;
import kr.co.fenlera.common.tools.WInfo;
import kr.co.undress.magicapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import stubs.StubServer;

public class StartChainTest extends PhoneCase {

    /**
     * Stub server's shop address on loopback; the expected API URL and main-page URLs are built
     * from it, e.g. the first page is SITE + "?from=app".
     */
    static final String SITE = "http://127.0.0.1:" + StubServer.PORT + "/shop";

    @Test
    public void firstStartEndsOnTheSitePage() {
        // The controller is kept so that again can end this start before the next one.
        var first = firstStart();
        WMainActivity main = first.get();
        assertEquals("undress", WInfo.getAccountID(main));
        assertEquals(SITE + "?from=app", shadowOf(main.webRootFragment().getWebView()).getLastLoadedUrl());
        // a later start with the server down ends the intro with the saved settings
        stub.stop();
        // The same URL with the server stopped shows that the second start used the settings the
        // first one saved.
        assertEquals(SITE + "?from=app", page(again(first).get()));
    }

    /** Waits for this start's main page; its URL. */
    static String page(WMainActivity main) {
        WebView web = main.webRootFragment().getWebView();
        // The load comes after the start chain's asynchronous steps, so it is polled for rather
        // than read at once.
        waitFor("main page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Ends this start and starts again on the same phone. */
    ActivityController<WMainActivity> again(ActivityController<WMainActivity> old) {
        // Pause, stop and destroy run in lifecycle order, so whatever the old activity does on
        // those steps is finished before the new launch reads the phone's state.
        old.pause().stop().destroy();
        return launch(null);
    }

    static String text(Dialog d, int id) {
        // A ClassCastException follows if the id names a view that isn't a TextView, and a
        // NullPointerException if the dialog has no such id.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** A fresh install up to the consent dialog; that dialog. */
    ConfirmDialog consent(WMainActivity main) {
        passPermissions(main, true);
        return dialog(ConfirmDialog.class);
    }

    @Test
    public void refusedPermissionsLeadToAppSettingsThenGrantSavesServerSettings() {
        WMainActivity main = launch(null).get();
        // A fresh install holds no permissions, so the first screen started for a result is the
        // permission guide.
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        passPermissions(main, false); // guide closed (result OK), permissions refused
        // Both permissions are requested together, in this order.
        assertArrayEquals(new String[]{READ_PHONE_STATE, POST_NOTIFICATIONS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // The refusal alert's positive button leads to the app's details settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        var settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // granted in the phone's settings, back to the app
        shadowOf(app).grantPermissions(READ_PHONE_STATE, POST_NOTIFICATIONS);
        // Settings answers RESULT_CANCELED, so the chain goes on by checking the permissions
        // granted above, not by the result code.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // The app name stays empty until the server's settings are stored, so its becoming
        // non-empty marks the save.
        waitFor("settings saved", () -> !WInfo.getAppName(main).isEmpty());
        assertEquals(SITE + " undress 언드레스",
                WInfo.getAPI_URL(main) + " " + WInfo.getAccountID(main) + " " + WInfo.getAppName(main));
    }

    static void assertIntroShown(WMainActivity main) {
        // The first child of the intro fragment's root is the intro image; visible with a drawable
        // means the picture was set.
        ImageView img = (ImageView) ((ViewGroup) main.introFragment().getView()).getChildAt(0);
        assertEquals(View.VISIBLE, img.getVisibility());
        assertNotNull(img.getDrawable());
    }

    @Test
    public void introAndConsentOfTheFirstStartAreNotRepeated() throws Exception {
        var first = launch(null);
        ConfirmDialog consent = consent(first.get());
        // The consent dialog's title and message are taken directly from the stub's marketing
        // JSON.
        JSONObject m = stub.app().getJSONObject("marketing");
        assertEquals(m.getString("marketing_title") + m.getString("marketing_msg"),
                text(consent, R.id.d_title) + text(consent, R.id.d_msg));
        assertEquals(1, stub.find("/img/intro.png").size());
        JSONObject intro = ThemeInfo.getIntroInfo(app);
        // The saved intro info points at a local file; a nonzero length shows the image was
        // written to disk.
        assertTrue(new File(intro.getJSONArray("part").getJSONObject(0).getString("file")).length() > 0);
        assertIntroShown(first.get());

        consent.findViewById(R.id.d_ok).performClick();
        assertFalse(consent.isShowing());
        waitFor("toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("마케팅 푸시알림이 허용"));
        // OK sends the agreement "Y" to the server, keyed by the device's UDID.
        assertEquals("Y", stub.pushAgree.get(WInfo.getUDID(app)));
        page(first.get());

        // Cleared so the checks below see only the second start's requests.
        stub.requests.clear();
        WMainActivity second = again(first).get();
        assertEquals(SITE + "?from=app", page(second));
        assertIntroShown(second);
        // Neither the intro image nor the marketing message is fetched again, since the first
        // start's answers were kept.
        assertTrue(stub.find("/img/intro.png").isEmpty());
        assertTrue(stub.find("get_marketing_msg").isEmpty());
    }

    @Test
    public void refusedConsentIsAskedAgainWhenTheServerWantsIt() throws Exception {
        // marketing_re_yn Y makes a refusal ask once more with the _re title; JSONObject.put
        // returns the same object, so m holds the change.
        JSONObject m = stub.app().getJSONObject("marketing").put("marketing_re_yn", "Y");
        WMainActivity main = launch(null).get();
        consent(main).findViewById(R.id.d_cancel).performClick();
        ConfirmDialog again = dialog(ConfirmDialog.class);
        assertEquals(m.getString("marketing_title_re"), text(again, R.id.d_title));
        // The first refusal sends nothing; only the second one sends "N".
        assertTrue(stub.pushAgree.isEmpty());
        again.findViewById(R.id.d_cancel).performClick();
        waitFor("refusal", () -> stub.pushAgree.containsValue("N"));
        page(main);
    }

    @Test
    public void marketingPageAnswersThroughItsLink() throws Exception {
        // With a marketing_url set, consent is asked in a web popup at that address rather than a
        // ConfirmDialog.
        stub.app().getJSONObject("settings").put("marketing_url", SITE + "/agree");
        WMainActivity main = launch(null).get();
        passPermissions(main, true);
        MarketingPopup popup = dialog(MarketingPopup.class);
        WebView web = popup.findViewById(R.id.wisa_marketing_webview);
        assertEquals(SITE + "/agree", shadowOf(web).getLastLoadedUrl());
        // A link in the app's scheme with click=no is consumed (true), closes the popup and sends
        // "N".
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "undress://marketing?click=no"));
        assertFalse(popup.isShowing());
        waitFor("refusal", () -> stub.pushAgree.containsValue("N"));
        page(main);
    }

    @Test
    public void newerStoreVersionAsksForTheUpdateOncePerVersion() throws Exception {
        // Store version 1.0.1 is newer than the installed one and update_use Y enables the prompt;
        // settings keeps the nested object for later edits.
        JSONObject settings = stub.app().put("store_version", "1.0.1").getJSONObject("settings").put("update_use", "Y");
        var c = launch(null);
        consent(c.get()).findViewById(R.id.d_ok).performClick();
        ConfirmDialog update = dialog(ConfirmDialog.class);
        assertEquals("업데이트 알림", text(update, R.id.d_title));
        update.findViewById(R.id.d_cancel).performClick();
        // Cancel stores the declined version as the one to ignore.
        assertEquals("1.0.1", WInfo.getIgnoreUpdateVersion(app));
        page(c.get());
        // the answered version is not asked again; update_use N never asks
        page((c = again(c)).get());
        // 1.0.2 is new, but with update_use N no prompt comes, so page is reached directly.
        stub.app().put("store_version", "1.0.2");
        settings.put("update_use", "N");
        page((c = again(c)).get());
        settings.put("update_use", "Y");
        // Back to Y with 1.0.2 not yet ignored: the prompt returns, and OK opens the store's
        // details page and finishes the activity.
        c = again(c);
        dialog(ConfirmDialog.class).findViewById(R.id.d_ok).performClick();
        assertEquals("market://details?id=kr.co.undress.magicapp", shadowOf(c.get()).getNextStartedActivity().getDataString());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void serverDownOnAFirstStartShowsTheErrorAndCloses() {
        // A first start has no saved settings to fall back on, so a dead server leads to the error
        // toast and the activity finishing.
        stub.stop();
        WMainActivity main = launch(null).get();
        passPermissions(main, true);
        waitFor("closed", main::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("서버와 통신할 수 없습니다"));
    }

    @Test
    public void phoneWithoutPlayServicesShowsTheirErrorAndCloses() {
        PlayServices.result = ConnectionResult.SERVICE_INVALID; // resolvable by the user
        WMainActivity main = launch(null).get();
        consent(main).findViewById(R.id.d_ok).performClick();
        // Dismissing the Play services error dialog finishes the activity once the looper has run.
        dialog(AlertDialog.class).dismiss();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void cancelDialogButtonAnswersAndCloses() {
        CancelDialog d = new CancelDialog(Robolectric.buildActivity(Activity.class).setup().get());
        // A one-slot array lets the lambda hand back the dialog it was given.
        DialogInterface[] got = new DialogInterface[1];
        d.setCancelListener((dialog, which) -> got[0] = dialog);
        d.show();
        d.findViewById(R.id.d_cancel).performClick();
        assertSame(d, got[0]);
        assertFalse(d.isShowing());
    }
}
