package kr.co.fenlera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import kr.co.fenlera.base.core.PermissionActivity;
import kr.co.fenlera.base.core.WMainActivity;
import kr.co.fenlera.base.core.WWebView;
import kr.co.fenlera.base.core.dialog.ConfirmDialog;
import kr.co.undress.magicapp.R;
import kr.co.fenlera.common.func.WSFunc;
import kr.co.fenlera.common.tracker.WSTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/**
 * The phone and the servers for each test: the stand-in server in stubs/ runs on this machine,
 * the app starts from its manifest's Application; helpers play the user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneCase {

    protected StubServer stub;
    protected Application app;

    @Before
    public void phoneAndServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1d7c0ffee12345");
        stub = StubServer.start();
    }

    /** The phone's Play services (robolectric.properties): present unless a test says otherwise. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        static int result = ConnectionResult.SUCCESS;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return result;
        }
    }

    @After
    public void stopServer() throws Exception {
        stub.stop();
        PlayServices.result = ConnectionResult.SUCCESS;
        // the process-wide plug-in registries are built once per process by the Application
        for (Class<?> c : new Class<?>[]{WSTracker.class, WSFunc.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Runs the main thread until the condition holds (requests run on worker threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** Starts the app as the launcher does. */
    public ActivityController<WMainActivity> launch(Intent intent) {
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN);
        ActivityController<WMainActivity> controller = Robolectric.buildActivity(WMainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Passes the permission guide (close button) and grants or refuses the runtime permissions. */
    public void passPermissions(WMainActivity main, boolean grant) {
        ShadowActivity shadow = shadowOf(main);
        Intent guide = shadow.getNextStartedActivityForResult().intent;
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, guide).setup().get();
        click(permission, R.id.permission_close);
        shadow.receiveResult(guide, shadowOf(permission).getResultCode(), null);
        idle();
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) shadowOf(app).grantPermissions(asked);
        main.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, asked, results);
        // the answer came straight, not through the system's dispatch: let the activity ask again
        ReflectionHelpers.setField(Activity.class, main, "mHasCurrentPermissionsRequest", false);
        idle();
    }

    /** The renderer's part: the page last loaded into the web view starts, shows and finishes. */
    public static void render(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle();
    }

    /** The dialog on screen, once one of this type shows. */
    public static <T extends android.app.Dialog> T dialog(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** A fresh install up to the main page: guide, permissions granted, consent agreed, page shown. */
    public ActivityController<WMainActivity> firstStart() {
        ActivityController<WMainActivity> controller = launch(null);
        passPermissions(controller.get(), true);
        dialog(ConfirmDialog.class).findViewById(R.id.d_ok).performClick();
        WWebView web = controller.get().webRootFragment().getWebView();
        waitFor("main page", () -> shadowOf(web).getLastLoadedUrl() != null);
        render(web);
        waitFor("intro removed", () -> controller.get().introFragment() == null);
        return controller;
    }
}
