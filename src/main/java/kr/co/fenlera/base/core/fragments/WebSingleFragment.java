/*
 * Shows a single web view that callers load through initView. It passes every page event on to the
 * host activity when the activity implements the web client callbacks. Otherwise the events are
 * dropped and URL overriding returns false.
 */
package kr.co.fenlera.base.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Map;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.base.component.WWebClient;

public class WebSingleFragment extends WebFragment implements WWebClient.OnWebViewClientIntercept{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root layout_ attributes of the layout are not applied
        // here.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_web_single, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Loads url with this fragment as the intercept, so page events flow through the forwarding
     * methods below.
     */
    public void initView(String url) {
        getWebView().initView(this, url);
    }

    /**
     * Same as above, but also hands customHeaders to the web view.
     */
    public void initView(String url, Map<String, String> customHeaders) {
        getWebView().initView(this, url, customHeaders);
    }

    @Override
    public void onPageStarted(String url) {
        if(getActivity() instanceof WWebClient.OnWebViewClientIntercept) {
            ((WWebClient.OnWebViewClientIntercept) getActivity()).onPageStarted(url);
        }
    }

    @Override
    public void onPageFinished(String url) {
        if(getActivity() instanceof WWebClient.OnWebViewClientIntercept) {
            ((WWebClient.OnWebViewClientIntercept) getActivity()).onPageFinished(url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Returns the activity's decision; without a listening activity the web view handles the
        // URL itself.
        if(getActivity() instanceof WWebClient.OnWebViewClientIntercept) {
            return ((WWebClient.OnWebViewClientIntercept) getActivity()).shouldOverrideUrlLoading(url);
        }
        return false;
    }

    @Override
    public void visiableWebView(WebView webView) {
        if(getActivity() instanceof WWebClient.OnWebViewClientIntercept) {
            ((WWebClient.OnWebViewClientIntercept) getActivity()).visiableWebView(webView);
        }
    }
}
