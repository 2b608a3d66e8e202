/*
 * Shows a web-based notification list for the current account inside a WebSingleFragment and
 * slides a top navigation bar in and out as the page scrolls. onCreate builds the list URL and
 * request headers, clears the app badge, then waits for the bar to be laid out before loading the
 * page, so that the bar's height can be pushed into the page as top padding. WWebView reports each
 * vertical scroll delta to onScrollDy, which accumulates the deltas and calls onScrollUp or
 * onScrollDown. controlToggle and scrolledDistance are the state those three methods share and
 * keep consistent.
 */
package kr.co.fenlera.base.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.base.component.WWebClient;
import kr.co.fenlera.base.core.fragments.WebSingleFragment;
import kr.co.fenlera.common.AppProperties;
import kr.co.fenlera.common.tools.WInfo;

import rsea.tool.util.DipUtil;
import rsea.tool.util.PasswordEncryption;

public class WNofiActivity extends WBaseActivity implements WWebView.WWebViewScrollListener, WWebClient.OnWebViewClientIntercept {

    private View wisa_navibar;
    /**
     * True while the bar is shown; onScrollUp and onScrollDown each act only from the opposite
     * state and flip it.
     */
    private boolean controlToggle = true;
    /**
     * Scroll accumulated in the current direction since the bar last changed state; every toggle
     * resets it to 0.
     */
    private int scrolledDistance = 0;
    private String push_seq = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noti);
        wisa_navibar = findViewById(R.id.wisa_navibar);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String type = getIntent().getStringExtra("type");
        push_seq = getIntent().getStringExtra("push_seq");

        String view_mode = "all";
        // A "notice" push opens the event view; any other type, including a missing extra, opens
        // the full list.
        if("notice".equals(type)) {
            view_mode = "event";
        }

        String url = AppProperties.getInstance().get("app.notice.url") + "?account_id="+WInfo.getAccountID(this)+"&view="+view_mode;

        WInfo.setAppBadge(this, 0);
        sendBroadcast(new Intent("kr.co.fenlera.magic.PUSH"));

        WebSingleFragment wf = (WebSingleFragment)getSupportFragmentManager().findFragmentById(R.id.main_fragment);

        Map<String,String> header = new HashMap<String, String>();
        try {
            String app_user_id = "";
            // Without user info the id stays empty, and the MAGIC_USER_ID header is then left out.
            if(WInfo.getUserInfo(this) != null) {
                app_user_id = WInfo.getUserInfo(this).optString("userId");
            }
            header.put("MAGIC_DEVICE_ID", PasswordEncryption.encrypt256(WInfo.getUDID(this)));
            // push_seq is null when the intent has no such extra, and HashMap stores that null
            // value as it is.
            header.put("MAGIC_NOTIFI_SEQ", push_seq);
            if (app_user_id.isEmpty() == false) {
                header.put("MAGIC_USER_ID", PasswordEncryption.encrypt256(app_user_id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posting to the bar defers this until after layout, so getHeight returns the measured
        // height instead of 0.
        wisa_navibar.post(()->{
            try {
                runOnUiThread(()->{
                    // Pixel height divided by density gives dp, which is used as CSS px; e.g. 168
                    // px at density 3.0 gives 56, so the body gets padding-top 56px and the first
                    // items start below the bar.
                    int paddingTop = (int)(wisa_navibar.getHeight()/ getResources().getDisplayMetrics().density) ;
                    wf.initView(url, header);
                    wf.getWebView().addWScrollListener(this);
                    wf.getWebView().appendCssMap("user-list.css", "body{ padding-top : "+paddingTop+"px;}");
                    wf.getWebView().appendCssMap("user-list-dev.css", "body{ padding-top : "+paddingTop+"px;}");
                });
            } catch (Exception e) { }
        });

    }

    @Override
    protected void onDestroy() {
        WebSingleFragment wf = (WebSingleFragment)getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        // commitAllowingStateLoss avoids the exception that commit throws once the activity's
        // state has already been saved.
        getSupportFragmentManager().beginTransaction().remove(wf).commitAllowingStateLoss();
        super.onDestroy();
    }

    /**
     * Accumulated distance in px that must be exceeded before the bar changes state.
     */
    private static final int HIDE_THRESHOLD = 20;

    public void onScrollUp()
    {
        if(!controlToggle) return;
        // Slides the bar up by its own height, off the top edge; the guard above keeps repeated
        // calls from restarting the animation.
        wisa_navibar.animate().translationY(-wisa_navibar.getHeight()).setInterpolator(new AccelerateInterpolator(2)).start();
        controlToggle = false;
        scrolledDistance = 0;
    }

    public void onScrollDown()
    {
        if(controlToggle) return;
        wisa_navibar.animate().translationY(DipUtil.toPixel(0, getResources())).setInterpolator(new DecelerateInterpolator(2)).start();
        controlToggle = true;
        scrolledDistance = 0;
    }


    @Override
    public void onScrollDy(int dy) {
        // The check runs before this event's dy is added, so the change lands one event late: with
        // the bar shown, dy 15 then 10 gives 25, and the next event sees 25 > 20 and hides the
        // bar.
        if(scrolledDistance > HIDE_THRESHOLD && controlToggle ){
            onScrollUp();
        } else if(scrolledDistance < -HIDE_THRESHOLD && !controlToggle) {
            onScrollDown();
        }

        // Only movement toward a change counts: positive dy while shown, negative dy while hidden;
        // movement the other way is ignored, not subtracted.
        if((controlToggle && dy > 0) || (!controlToggle && dy < 0)) scrolledDistance += dy;
    }

    @Override
    public void onBackPressed() {
        WebSingleFragment wf = (WebSingleFragment)getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        // Web history is used up first; only when none remains does back close the activity.
        if (wf != null && wf.getWebView() != null && wf.getWebView().canGoBack()) {
            wf.getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Returning false lets the WebView load every URL itself.
        return false;
    }

    @Override
    public void onPageFinished(String url) {
        // Each finished page brings the bar back if it was hidden.
        onScrollDown();
    }

    @Override
    public void onPageStarted(String url) {

    }

    @Override
    public void visiableWebView(WebView view) {

    }
}
