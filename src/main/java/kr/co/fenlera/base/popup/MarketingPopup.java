/*
 * Shows a non-cancelable dialog with a web page at the given url and turns links whose authority
 * is "marketing" into the dialog's answer. A click=yes query calls the ok listener with 0 and
 * click=no calls the cancel listener with 1, each followed by dismiss. Both listeners must be set
 * before the page can send such a link, since they are called without a null check.
 */
package kr.co.fenlera.base.popup;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MarketingPopup extends Dialog {

    private WebView webView;
    private String url;

    private OnClickListener okListener;
    private OnClickListener cancelListener;

    public MarketingPopup(Context context, String url) {
        super(context);
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // Layout and view id are looked up by name at runtime, so the app package must contain a
        // layout d_push_agree holding a WebView with id wisa_marketing_webview.
        int id = getContext().getResources().getIdentifier("d_push_agree", "layout", getContext().getPackageName());
        setContentView(id);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        int webviewid = getContext().getResources().getIdentifier("wisa_marketing_webview", "id", getContext().getPackageName());
        this.webView = findViewById(webviewid);
        this.webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri newUri = Uri.parse(url);

                if ("marketing".equals(newUri.getAuthority())) {
                    if("yes".equals(newUri.getQueryParameter("click"))){
                        okListener.onClick(MarketingPopup.this, 0);
                        MarketingPopup.this.dismiss();
                    }
                    else if("no".equals(newUri.getQueryParameter("click"))){
                        cancelListener.onClick(MarketingPopup.this, 1);
                        MarketingPopup.this.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        this.webView.loadUrl(this.url);
    }

    public void setOkListener(OnClickListener okListener) {
        this.okListener = okListener;
    }

    public void setCancelListener(OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void show() {
        super.show();
        // Window size is set again after the dialog is shown, alongside the layout set in
        // onCreate.
        getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
    }
}
