/*
 * Dialog that shows one web page, given as a link at construction, in a WebView created in
 * onCreate. It maps the page's JavaScript alert and confirm calls onto native dialogs titled with
 * the app name.
 */
package kr.co.fenlera.base.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.fenlera.common.tools.AppUtils;

public class SNSLoginDialog extends Dialog {

    private WebView webView;
    /**
     * Replaced by the constructor argument and loaded once in onCreate.
     */
    private String link = "";
    public SNSLoginDialog(Context context, String _link) {
        super(context);
        link = _link;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(getContext());

        WebViewSetting.load(getContext(), webView);
        // A plain WebViewClient keeps navigation inside this view instead of handing links to an
        // external browser; it replaces any client the shared setup above may have installed.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setTitle(AppUtils.getApplicationName(view.getContext()))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setTitle(AppUtils.getApplicationName(view.getContext()))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(link);
    }
}
