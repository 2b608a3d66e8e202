/*
 * Runs the app interactively: it launches the main activity, then alternates settle, which keeps
 * the phone running and follows what the app does until 2.5 quiet seconds pass, with answer, which
 * applies the next tap from -Dtap. screens is a stack of activities built during the run; step
 * pushes each in-app activity the top one starts, hands other explicit intents to the existing
 * main controller, renders any shown web view whose loaded URL is new, and pops a finishing screen
 * while passing its result down. A tap that matches nothing ends the run early; print then
 * describes the top screen, a showing dialog, an unanswered permission request and the last toast,
 * and draws the screen to a PNG.
 */
package kr.co.fenlera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.fenlera.base.core.WMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): the app on a Robolectric phone with the stand-in server. It
 * launches WMainActivity (with -Durl=<deep link> as a VIEW intent), plays the pages' renderer
 * (a loaded page is reported started, visible and finished), and runs until the app waits for
 * the user. -Dtap="확인,허용,동의" answers those waits in order: a button text to press, or
 * 허용/거부 for a permission request, or "back". Then it prints what the screen shows and writes
 * target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends PhoneCase {

    /**
     * Activities built during the run, bottom first; the last is the screen in front, and the main
     * activity stays at the bottom because the last screen is never popped.
     */
    private final List<Activity> screens = new ArrayList<>();
    /**
     * The URL each web view was last rendered at, so each load is reported once; loading the same
     * URL again in the same view is not rendered again.
     */
    private final Map<WebView, String> rendered = new HashMap<>();
    /**
     * The permission request already answered; getLastRequestedPermission keeps returning it, so
     * comparing identity with this tells a new request apart.
     */
    private Object lastPermissionRequest;
    /**
     * Controller of the first activity, used to deliver later intents through newIntent.
     */
    private org.robolectric.android.controller.ActivityController<WMainActivity> main;

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url", "");
        // With -Durl the app starts from a VIEW intent carrying the link; without it launch builds
        // a MAIN intent.
        Intent intent = url.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        main = launch(intent);
        screens.add(main.get());
        List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("tap", "").split(",")));
        // Splitting an empty -Dtap gives one empty string; removing empties leaves no taps.
        taps.removeIf(String::isEmpty);
        while (true) {
            // Each tap is applied only after the phone goes quiet, and a final settle runs after
            // the last tap.
            settle();
            if (taps.isEmpty()) break;
            String tap = taps.remove(0);
            System.out.println("[user] " + tap);
            // A tap that finds nothing stops the run instead of trying the later taps.
            if (!answer(tap)) {
                System.out.println("[user] nothing to press for: " + tap);
                break;
            }
        }
        print();
    }

    /** Runs the phone until nothing changes for a while. */
    private void settle() throws Exception {
        // Time of the last event; each event restarts the 2.5-second window, so a busy app keeps
        // the run going.
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() - quiet < 2500) {
            idle();
            if (step()) quiet = System.currentTimeMillis();
            // A real sleep lets worker-thread requests progress between looper runs.
            Thread.sleep(30);
        }
    }

    /** Follows started screens and renders loaded pages; true when something happened. */
    private boolean step() {
        Activity top = top();
        ShadowActivity shadow = shadowOf(top);
        // getNextStartedActivity takes the intent off the shadow's queue, so each start is handled
        // once.
        Intent started = shadow.getNextStartedActivity();
        if (started != null) {
            // Activities of this package other than WMainActivity are built and pushed as new
            // screens.
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(top.getPackageName())
                    && !started.getComponent().getClassName().equals(WMainActivity.class.getName())) {
                try {
                    screens.add(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get());
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            } else if (started.getComponent() != null) {
                // Other explicit intents go to the existing main activity through newIntent rather
                // than building another one.
                main.newIntent(started);
            } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
                System.out.println("[phone] opens outside the app: " + started);
            }
            // One started intent per step; web views and finishing screens are handled on later
            // steps.
            return true;
        }
        // Only web views shown on the top screen are rendered.
        for (WebView web : webViews(top.getWindow().getDecorView(), new ArrayList<>())) {
            String url = shadowOf(web).getLastLoadedUrl();
            // A web view without a WebViewClient is skipped and its URL is not recorded, so it is
            // tried again once a client is set.
            if (url != null && !url.equals(rendered.get(web)) && shadowOf(web).getWebViewClient() != null) {
                rendered.put(web, url);
                shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
                shadowOf(web).getWebViewClient().onPageCommitVisible(web, url);
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
                return true;
            }
        }
        // The bottom screen is never popped, so top() always has a screen.
        if (top.isFinishing() && screens.size() > 1) {
            Activity done = screens.remove(screens.size() - 1);
            // The closed screen's result code and data go to the screen below with its starting
            // intent, as a result from startActivityForResult would.
            shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            return true;
        }
        return false;
    }

    private Activity top() {
        return screens.get(screens.size() - 1);
    }

    private boolean answer(String tap) {
        ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
        // Permission words answer only a request not yet answered; otherwise they are looked up as
        // button text.
        if (asked != null && asked != lastPermissionRequest && (tap.equals("허용") || tap.equals("거부"))) {
            lastPermissionRequest = asked;
            int[] results = new int[asked.requestedPermissions.length];
            // Every requested permission gets the same answer.
            Arrays.fill(results, tap.equals("허용") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // Granting also marks the permissions as held, so later permission checks by the app
            // pass.
            if (tap.equals("허용")) shadowOf(app).grantPermissions(asked.requestedPermissions);
            // The result is passed straight to the top activity, without the system's dispatch.
            top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            return true;
        }
        if (tap.equals("back")) {
            top().onBackPressed();
            return true;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first because it covers the screen.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        View button = find(root, tap);
        // If the dialog has no such text, the screen below is searched as well.
        if (button == null && root != top().getWindow().getDecorView()) button = find(top().getWindow().getDecorView(), tap);
        if (button == null) return false;
        button.performClick();
        return true;
    }

    private View find(View view, String text) {
        // Matches the whole visible text exactly, then climbs from the label to the nearest
        // ancestor with a click listener, stopping at the root if none has one.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View clickable = view;
            while (!clickable.hasOnClickListeners() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
            return clickable;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private List<WebView> webViews(View view, List<WebView> found) {
        // Depth-first, parent before children; a hidden web view is left out but its children are
        // still visited.
        if (view instanceof WebView && view.isShown()) found.add((WebView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) webViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private void texts(View view, StringBuilder out) {
        // A hidden view leaves its whole subtree out of the printout.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Multi-line text keeps the prefix on every line.
            out.append("  | ").append(((TextView) view).getText().toString().replace("\n", "\n  | ")).append('\n');
        }
        if (view instanceof WebView) {
            out.append("  [web page] ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void print() throws Exception {
        Activity top = top();
        StringBuilder out = new StringBuilder("=== screen: " + top.getClass().getSimpleName()
                + (top.isFinishing() ? " (closed)" : "") + "\n");
        View decor = top.getWindow().getDecorView();
        texts(decor, out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("=== dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
        // A permission request is listed only if it has not been answered.
        if (asked != null && asked != lastPermissionRequest) {
            out.append("=== asks for permissions: ").append(Arrays.toString(asked.requestedPermissions)).append('\n');
        }
        if (ShadowToast.getTextOfLatestToast() != null) out.append("=== last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        System.out.println(out);

        // The bitmap takes the decor's laid-out size; native graphics mode makes draw produce real
        // pixels.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            canvas.save();
            // Centers the dialog over the screen: the offset is half the size difference, so a
            // 1080-wide screen and a 900-wide dialog give 90 pixels.
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        // The target directory must already exist under the working directory for the file to
        // open.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen written to target/screen.png");
    }
}
