/*
 * Relays a web view's page events to an optional intercept, writes the registered styles into each
 * finished page, and routes links in the app's own scheme to the root page. Links whose scheme
 * equals the app_schema string go through WMainActivity.page_process and the root fragment's web
 * view. Other links are overridden only when the intercept says so. When a page finishes, a
 * pending clearHistory request runs first, then each style is written, and then the intercept is
 * told.
 */
package kr.co.fenlera.base.component;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.base.core.WMainActivity;
import kr.co.fenlera.base.core.WWebView;
import kr.co.fenlera.base.core.fragments.WebRootFragment;

import org.json.JSONObject;

/**
 * Passes the page events to the fragment's intercept, adds the styles given by appendCssMap to
 * each page, and sends links with the app's schema to the root page.
 */
public class WWebClient extends WebViewClient {

    /**
     * Callbacks the hosting page receives; each call is guarded by a null check, so setting an
     * intercept is optional.
     */
    public interface OnWebViewClientIntercept {
        boolean shouldOverrideUrlLoading(String url);

        void onPageFinished(String url);

        void onPageStarted(String url);

        void visiableWebView(WebView webView);
    }

    private final Fragment fragment;
    private OnWebViewClientIntercept intercept;
    /**
     * Insertion order is kept, so styles are written in the order first added; putting a name
     * again replaces its text but keeps its place.
     */
    private final Map<String, String> cssMap = new LinkedHashMap<>();
    private boolean clearHistory = false;

    public WWebClient(WWebView webView, Fragment fragment) {
        this.fragment = fragment;
    }

    public void setIntercept(OnWebViewClientIntercept intercept) {
        this.intercept = intercept;
    }

    /** The style is put into every page loaded from now on, as a style element with this name. */
    public void appendCssMap(String name, String css) {
        cssMap.put(name, css);
    }

    /** Clears the history once the page being loaded has finished. */
    public void clearHistory() {
        clearHistory = true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both override variants meet in the String version, so the scheme check is the same for
        // either.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // A missing or non-WMainActivity activity fails the instanceof test, and the link falls
        // through to the intercept.
        if (view.getContext().getString(R.string.app_schema).equals(uri.getScheme())
                && fragment.getActivity() instanceof WMainActivity) {
            WMainActivity activity = (WMainActivity) fragment.getActivity();
            String page = activity.page_process(uri);
            WebRootFragment root = activity.webRootFragment();
            // The link is consumed even when no page or root is available, so it is never loaded
            // in this view.
            if (page != null && root != null) root.getWebView().move_url(page);
            return true;
        }
        return intercept != null && intercept.shouldOverrideUrlLoading(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (intercept != null) intercept.onPageStarted(url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        if (intercept != null) intercept.visiableWebView(view);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The flag is reset before clearing, so only the first load that finishes after
        // clearHistory() drops the history.
        if (clearHistory) {
            clearHistory = false;
            view.clearHistory();
        }
        for (Map.Entry<String, String> css : cssMap.entrySet()) {
            // JSONObject.quote turns the name and CSS into script string literals. The script
            // reuses the element with that id, so later loads update one style element rather than
            // adding another.
            view.evaluateJavascript("(function(){var s=document.getElementById(" + JSONObject.quote(css.getKey()) + ");"
                    + "if(!s){s=document.createElement('style');s.id=" + JSONObject.quote(css.getKey()) + ";document.head.appendChild(s);}"
                    + "s.textContent=" + JSONObject.quote(css.getValue()) + ";})();", null);
        }
        if (intercept != null) intercept.onPageFinished(url);
    }
}
