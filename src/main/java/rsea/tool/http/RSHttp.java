/*
 * Builds a batch of HTTP requests with chained options, runs it on a shared daemon thread pool and
 * posts the outcome to the main thread. A progress dialog appears only when the context is an
 * Activity. Failures show a toast with the code unless showError is off. The callback receives the
 * same resource array, so callers read each answer through body().
 */
package rsea.tool.http;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rsea.tool.http.resource.HttpBaseResource;

/**
 * A request session: RSHttp.session(context, tag).callback(cb).req(resources...). The resources
 * are sent one after another off the main thread; the callback comes on the main thread with the
 * tag, after all of them answered or at the first failure.
 */
public class RSHttp {

    public interface RSHttpCallback {
        void cbRSHttpSuccess(String tag, HttpBaseResource... r);

        void cbRSHttpFail(String tag, int code, HttpBaseResource... r);
    }

    /**
     * The cached pool adds threads for concurrent sessions; daemon threads do not keep the JVM
     * alive.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "RSHttp");
        t.setDaemon(true);
        return t;
    });

    private final Context context;
    private final String tag;
    private boolean progress = true;
    private boolean showError = true;
    private RSHttpCallback callback;

    private RSHttp(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    public static RSHttp session(Context context, String tag) {
        return new RSHttp(context, tag);
    }

    public RSHttp progress(boolean progress) {
        this.progress = progress;
        return this;
    }

    public RSHttp showError(boolean showError) {
        this.showError = showError;
        return this;
    }

    public RSHttp callback(RSHttpCallback callback) {
        this.callback = callback;
        return this;
    }

    public void req(HttpBaseResource... resources) {
        Handler main = new Handler(Looper.getMainLooper());
        // A one-slot array lets the posted lambda store the dialog for the final post to dismiss;
        // both posts run in order on the main looper, so the dialog is shown before the dismiss.
        Dialog[] shown = new Dialog[1];
        if (progress && context instanceof Activity) {
            main.post(() -> shown[0] = ProgressDialog.show(context, null, "잠시만 기다려 주세요."));
        }
        WORKERS.execute(() -> {
            int code = 0;
            for (HttpBaseResource resource : resources) {
                code = resource.request();
                // Stops at the first non-zero code; for example, with A, B and C where B answers
                // 404, C is never sent and 404 is reported.
                if (code != 0) break;
            }
            // Copied into a final local so the lambda can capture it.
            final int result = code;
            main.post(() -> {
                // isShowing skips a dialog that is no longer on screen.
                if (shown[0] != null && shown[0].isShowing()) shown[0].dismiss();
                if (result == 0) {
                    if (callback != null) callback.cbRSHttpSuccess(tag, resources);
                } else {
                    if (showError) {
                        Toast.makeText(context, "서버와 통신할 수 없습니다. 잠시 후 다시 시도해 주세요. (" + result + ")", Toast.LENGTH_LONG).show();
                    }
                    if (callback != null) callback.cbRSHttpFail(tag, result, resources);
                }
            });
        });
    }
}
