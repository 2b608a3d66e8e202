package kr.co.fenlera.base.core;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import kr.co.fenlera.common.tracker.WSTracker;

public class WebViewSetting {

    /**
     * Scripts and their storage, window.open (reaches WChromeClient.onCreateWindow), file access
     * for uploads, and the user agent with the trackers' additions.
     */
    public static void load(Context context, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setUserAgentString(WSTracker.getInstance().overrideUserAgent(settings.getUserAgentString()));
    }
}
