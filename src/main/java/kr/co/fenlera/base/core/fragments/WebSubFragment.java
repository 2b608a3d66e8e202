/*
 * Shows a secondary page in a web view under a small navigation bar. While a page loads, the title
 * shows a loading text; afterwards it shows the page title or host, with the host on the line
 * below. A web view handed in through setWebView before the view is created is reused; otherwise a
 * new one is made. The finish button clears the history and sends a back press to the activity.
 * The opener fragment is only stored and returned here.
 */
package kr.co.fenlera.base.core.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.base.component.WWebClient;
import kr.co.fenlera.base.core.WWebView;

public class WebSubFragment extends WebFragment implements WWebClient.OnWebViewClientIntercept{

    private WebFragment opener;
    private TextView titleView;
    private TextView urlView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_web_sub, null);
        // A web view set through setWebView before this point is reused and given the wisa_webview
        // id, while a newly created one gets no id. A reused view must not still have a parent, or
        // addView throws.
        if (webView == null) {
            webView = new WWebView(getContext());
        } else {
            webView.setId(R.id.wisa_webview); // 동적 생성 엘리먼트에 ID 부여
        }

        FrameLayout webViewWrap = rootView.findViewById(R.id.wisa_webview_wrap);
        webViewWrap.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    public void setWebView(WWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.wisa_subnavi_title);
        urlView = view.findViewById(R.id.wisa_subnavi_url);

        // History is cleared before the back press, so a reused web view keeps no past pages.
        view.findViewById(R.id.wisa_subnavi_finish).setOnClickListener(v->{
            getWebView().clearHistory();
            getActivity().onBackPressed();
        });

        titleView.setText("읽어들이는중");
        urlView.setVisibility(View.GONE);

        // Only attaches this fragment as the intercept; no URL is passed here.
        getWebView().initView(this);
    }

    public WebFragment opener() {
        return opener;
    }

    public void setOpener(WebFragment opener) {
        this.opener = opener;
    }

    @Override
    public void onPageFinished(String url) {
        // A missing title, or one that is just a URL, is replaced by the page host.
        if(getWebView().getTitle() == null || getWebView().getTitle().startsWith("http://") || getWebView().getTitle().startsWith("https://")) {
            titleView.setText(Uri.parse(url).getHost());
        } else {
            titleView.setText(getWebView().getTitle());
        }
        urlView.setText(Uri.parse(url).getHost());
        urlView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Every URL stays in this web view.
        return false;
    }

    @Override
    public void visiableWebView(WebView webView) { }

    @Override
    public void onPageStarted(String url) {
        titleView.setText("읽어들이는중");
        urlView.setVisibility(View.GONE);
    }
}
