/*
 * Robolectric tests of the main web screen after the start chain: URLs reached by deep links, new
 * intents, in-page scheme links and the wisa bridge; bridge calls that start the contact, share,
 * settings, notice, browser and scanner screens and answer the page through script callbacks; the
 * chrome client's dialogs, sub windows, uploads and permission prompts; data URL downloads; and
 * the back key. Results from started screens are fed back with receiveResult, and an answer to the
 * page is checked as the last URL loaded into the web view, where the test expects the URL that
 * ScriptTools.script builds. Two nested classes stand in for the phone: a contacts provider that
 * returns one row, and a shadow of FileChooserParams that parses a picker's result.
 */
package kr.co.fenlera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.webkit.*;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.*;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import kr.co.fenlera.base.component.BridgeEvent;
import kr.co.fenlera.base.component.WChromeClient;
import kr.co.fenlera.base.core.*;
import kr.co.fenlera.base.core.dialog.ConfirmDialog;
import kr.co.fenlera.base.core.fragments.WebRootFragment;
import kr.co.fenlera.base.core.fragments.WebSubFragment;
import kr.co.fenlera.common.tools.ScriptTools;
import kr.co.fenlera.common.tools.WInfo;
import kr.co.undress.magicapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Main web screen, page moves, bridge, page chrome, downloads, back key. */
public class WebScreenTest extends PhoneCase {

    /**
     * The site URL the app saved from the server; expected page URLs are built on it.
     */
    private String site() { return WInfo.getAPI_URL(app); }

    /**
     * Script callbacks to the page show up here as well as page loads.
     */
    private static String last(WebView web) { return shadowOf(web).getLastLoadedUrl(); }

    @Test
    public void deepLinkAtLaunchLoadsFirstAndIntroLeavesWhenVisible() {
        // A deep link in the app's scheme at launch; for host page its query becomes the path, so
        // x=1 gives /x=1 under the site.
        WMainActivity main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("undress://page?x=1"))).get();
        passPermissions(main, true);
        dialog(ConfirmDialog.class).findViewById(R.id.d_ok).performClick();
        WWebView web = main.webRootFragment().getWebView();
        waitFor("deep link", () -> last(web) != null);
        // The deep link is loaded in place of the usual ?from=app page.
        assertEquals(site() + "/x=1", last(web));
        // The intro stays until the web view has rendered, then it is removed and the web root
        // holds main_fragment.
        assertNotNull(main.introFragment());
        render(web);
        waitFor("intro removed", () -> main.introFragment() == null);
        assertSame(main.webRootFragment(), main.getSupportFragmentManager().findFragmentById(R.id.main_fragment));
    }

    @Test
    public void pageMovesByNewIntentPageLinkAndMovePage() {
        ActivityController<WMainActivity> c = firstStart();
        WMainActivity main = c.get();
        WWebView web = main.webRootFragment().getWebView();
        assertEquals(site() + "?from=app", last(web));
        // For host wisaapp the value of the page parameter is loaded under the site, e.g.
        // page=goods.php gives /goods.php.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("undress://wisaapp?page=goods.php")));
        assertEquals(site() + "/goods.php", last(web));
        // a schema link inside the page is consumed; ordinary links stay with the web view
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "undress://page?y=2"));
        assertEquals(site() + "/y=2", last(web));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, site() + "/a.php"));
        ((BridgeEvent) shadowOf(web).getJavascriptInterface("wisa")).movePage("cart.php");
        idle();
        c.newIntent(next(main));
        assertEquals(site() + "/cart.php", last(web));
    }

    /** The last screen the app started (older ones are dropped). */
    private static Intent next(Activity a) {
        // Getting the intent and then draining the queue of started intents means each later call
        // sees only screens started after this one.
        Intent latest = shadowOf(a).getNextStartedActivity();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return latest;
    }

    @Test
    public void bridgeAnswersAndStartsScreens() {
        WMainActivity main = firstStart().get();
        WWebView web = main.webRootFragment().getWebView();
        BridgeEvent wisa = (BridgeEvent) shadowOf(web).getJavascriptInterface("wisa");
        // version, deviceId and os_version return their values directly to JavaScript.
        assertEquals("1.0.0", wisa.version());
        assertEquals(WInfo.getUDID(app), wisa.deviceId());
        assertEquals(Build.VERSION.RELEASE, wisa.os_version());

        // the picked contact goes back to the page's callback
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        wisa.contact("onContact");
        Intent pick = next(main);
        // The provider answers any query with the same row, so the id 7 in the picked URI has no
        // effect.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        idle();
        // The page's answer is the named callback called with JSON of the name and number.
        assertEquals(ScriptTools.script("onContact", "{\"name\":\"Kim\",\"number\":\"010-1234-5678\"}"), last(web));

        // shareUrl takes a JSON string and opens a chooser wrapping an intent whose text is the
        // url.
        wisa.shareUrl("{\"url\":\"https://shop.example/p/1\"}");
        Intent share = next(main);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("https://shop.example/p/1", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        wisa.goSetting();
        // The settings and notice screens are started only after idle runs the looper.
        idle();
        assertEquals(WSettingActivity.class.getName(), next(main).getComponent().getClassName());
        wisa.goNotice();
        idle();
        assertEquals(WNofiActivity.class.getName(), next(main).getComponent().getClassName());
        wisa.browserUrl("https://example.com/x");
        idle();
        // Intents are compared through toUri(0) because Intent does not override equals.
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/x")).toUri(0), next(main).toUri(0));
    }

    @Test
    public void scannerHandsTheCodeInThePictureToThePage() throws Exception {
        WMainActivity main = firstStart().get();
        WWebView web = main.webRootFragment().getWebView();
        // Kept to show later that the blank picture changes nothing.
        String page = last(web);
        File qr = File.createTempFile("code", ".png"), blank = File.createTempFile("blank", ".png");
        // A 200x200 QR picture of the text COUPON 7, and a black picture of the same size holding
        // no code.
        MatrixToImageWriter.writeToPath(new QRCodeWriter().encode("COUPON 7", BarcodeFormat.QR_CODE, 200, 200), "png", qr.toPath());
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", blank);
        for (File picture : new File[]{blank, qr}) { // the camera sees this picture
            // The blank goes first, so its lack of an answer is checked before the code's answer
            // becomes the last URL.
            System.setProperty("stubs.scan", picture.getPath());
            ((BridgeEvent) shadowOf(web).getJavascriptInterface("wisa")).scanner("onScan");
            idle();
            Intent scan = next(main);
            // The capture screen runs for real with the scan intent, and its result code and
            // intent go back to the main activity as the scanner's result.
            CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
            shadowOf(main).receiveResult(scan, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            idle();
            if (picture == blank) assertEquals(page, last(web)); // no code: no answer
        }
        // System properties are shared across the JVM, so the property is cleared once the loop is
        // done.
        System.clearProperty("stubs.scan");
        // The answer JSON carries the decoded text and the format name.
        assertEquals(ScriptTools.script("onScan", "{\"text\":\"COUPON 7\",\"format\":\"QR_CODE\"}"), last(web));
    }

    /** The phone's contacts: one picked entry. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * One row for any URI or selection, in the columns asked for; the row has two values, so a
         * query for another number of columns makes MatrixCursor throw.
         */
        public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[]{"Kim", "010-1234-5678"});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Robolectric has no WebView provider to parse a picker's result; this is its parsing. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A single URI only for an OK result carrying data; a cancel gives null, and so does
            // OK with no data, as the camera round sends.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void pageChromeDialogsWindowUploadAndCamera() {
        WMainActivity main = firstStart().get();
        WebRootFragment root = main.webRootFragment();
        WWebView web = root.getWebView();
        WChromeClient chrome = web.getChromeClient();

        // A JsResult with a receiver that ignores the result; the alert's message is what the
        // dialog shows.
        chrome.onJsAlert(web, site(), "품절입니다", new JsResult(r -> { }));
        assertEquals("품절입니다", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JsResult confirm = new JsResult(r -> { });
        chrome.onJsConfirm(web, site(), "삭제할까요?", confirm);
        // The negative button cancels the confirm's JsResult.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(confirm).wasCancelled());

        // window.open: a sub window on top showing the page's host; its close button is the back key
        Message msg = new Handler(main.getMainLooper()).obtainMessage();
        // onCreateWindow must put its new web view into this transport; the assertSame below
        // checks it is the sub fragment's.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        msg.obj = transport;
        // Not a dialog, started by a user gesture; true reports that a window was made.
        assertTrue(chrome.onCreateWindow(web, false, true, msg));
        idle();
        WebSubFragment sub = (WebSubFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        WWebView subWeb = sub.getWebView();
        assertSame(subWeb, transport.getWebView());
        shadowOf(subWeb).getWebViewClient().onPageFinished(subWeb, "about:blank"); // no title yet
        subWeb.loadUrl("https://pg.example.com/pay");
        render(subWeb);
        // The sub bar shows only the host of the loaded URL.
        assertEquals("pg.example.com", ((TextView) sub.getView().findViewById(R.id.wisa_subnavi_url)).getText().toString());
        sub.getView().findViewById(R.id.wisa_subnavi_finish).performClick();
        // The close button loads window.close() rather than removing the fragment; the removal
        // comes through onCloseWindow.
        assertEquals("javascript:window.close();", last(subWeb));
        subWeb.getChromeClient().onCloseWindow(subWeb);
        idle();
        assertSame(root, main.getSupportFragmentManager().findFragmentById(R.id.main_fragment));
        // After the close the root fragment holds main_fragment again and no new window is marked
        // open.
        assertFalse(root.isOpenNewWindow());

        // upload: album pick, camera shot (no data: the prepared file), cancel
        List<Uri[]> files = new ArrayList<>();
        Uri photo = Uri.parse("content://media/images/5");
        // files::add is the ValueCallback, so answers arrive in order: album, camera, cancel.
        chrome.onShowFileChooser(web, files::add, null);
        shadowOf(main).receiveResult(next(main), Activity.RESULT_OK, new Intent().setData(photo));
        chrome.onShowFileChooser(web, files::add, null);
        Intent chooser = next(main);
        // The chooser's first initial intent is the camera one; its EXTRA_OUTPUT file is the
        // expected camera answer.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // OK with no data stands for a camera shot.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        chrome.onShowFileChooser(web, files::add, null);
        shadowOf(main).receiveResult(next(main), Activity.RESULT_CANCELED, null);
        idle();
        assertArrayEquals(new Uri[]{photo}, files.get(0));
        assertArrayEquals(new Uri[]{camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, files.get(1));
        // A cancelled pick still answers, with null, so the page's file input is not left waiting.
        assertNull(files.get(2));

        // the camera goes to pages of the site's host only; location is answered while the app holds it
        String own = Uri.parse(site()).buildUpon().path("/").build().toString(), other = "https://evil.example/";
        // Granted first, since the chrome passes on camera and location only while the app holds
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> granted = new ArrayList<>();
        chrome.onPermissionRequest(cameraRequest(other, granted));
        chrome.onPermissionRequest(cameraRequest(own, granted));
        // Only the request from the site's own host was granted; the other was denied, which
        // records nothing.
        assertEquals(Arrays.asList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted);
        List<String> located = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt(own, (o, allow, retain) -> { if (allow) located.add(o); });
        assertEquals(Arrays.asList(own), located);
    }

    private static PermissionRequest cameraRequest(String origin, List<String> granted) {
        // grant records the resources and deny records nothing, so the list shows only what was
        // allowed.
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted.addAll(Arrays.asList(resources)); }
            public void deny() { }
        };
    }

    @Test
    public void snsLoginDialogLoadsItsLinkAndAnswersAlerts() {
        SNSLoginDialog dialog = new SNSLoginDialog(Robolectric.buildActivity(Activity.class).setup().get(), "https://sns.example/login");
        dialog.show();
        // The dialog's web view is the first child of its content view.
        WebView web = (WebView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://sns.example/login", last(web));
        List<Boolean> answers = new ArrayList<>();
        // The receiver records getResult, which is true for a confirmed alert.
        JsResult alert = new JsResult(r -> answers.add(r.getResult()));
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, last(web), "로그인되었습니다", alert));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(true), answers); // confirmed
    }

    @Test
    public void dataUrlDownloadIsSavedToDownloads() throws Exception {
        WWebView web = firstStart().get().webRootFragment().getWebView();
        // The base64 payload is saved as its decoded bytes, checked below against hello.
        shadowOf(web).getDownloadListener().onDownloadStart("data:image/png;base64,aGVsbG8=", "UA", "", "image/png", 5);
        // Files are found by extension in the public Downloads directory; exactly one png is
        // expected.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(1, saved.length);
        assertEquals("hello", new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
        // a plain data URL: no parameters, percent-encoded text
        shadowOf(web).getDownloadListener().onDownloadStart("data:text/csv,a%2Cb%20c", "UA", "", "text/csv", 7);
        saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((d, n) -> n.endsWith(".csv"));
        // Percent escapes are decoded: %2C gives a comma and %20 a space.
        assertEquals("a,b c", new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
    }

    @Test
    public void backKeyGoesBackThenWarnsThenEnds() {
        WMainActivity main = firstStart().get();
        WWebView web = main.webRootFragment().getWebView();
        // Pushed entries give the web view somewhere to go back to, so the first back press calls
        // goBack instead of warning.
        shadowOf(web).pushEntryToHistory(site() + "/a.php");
        shadowOf(web).pushEntryToHistory(site() + "/b.php");
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        main.onBackPressed();
        assertEquals("뒤로 버튼을 한번더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A press after the warning finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
