package kr.co.fenlera.base.core.fragments;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.base.core.WWebView;

/**
 * A page with a WWebView: the one handed in, else the wisa_webview of its layout. Results of the
 * pickers and permission requests the page starts go back to its web view.
 */
public class WebFragment extends Fragment {

    protected WWebView webView;
    private boolean openNewWindow = false;

    public WWebView getWebView() {
        if (webView == null && getView() != null) {
            webView = getView().findViewById(R.id.wisa_webview);
        }
        return webView;
    }

    public boolean isOpenNewWindow() {
        return openNewWindow;
    }

    public void setOpenNewWindow(boolean openNewWindow) {
        this.openNewWindow = openNewWindow;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getWebView() != null && getWebView().getChromeClient() != null) {
            getWebView().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (getWebView() != null && getWebView().getChromeClient() != null) {
            getWebView().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
