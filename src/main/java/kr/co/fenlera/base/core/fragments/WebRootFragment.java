/*
 * Hosts the app's main web view and runs its start-up sequence. go() applies the theme and stops
 * if no API URL is stored. Otherwise it refreshes the push badge, then either logs the stored user
 * in (solution type "W") or loads the web view at once. A successful login leads to a "matching"
 * request, and its reply, success or failure, calls completeInit; a failed login calls
 * completeInit directly. When the web view first becomes visible, the intro fragment is faded out
 * and removed. mContext is set on attach and cleared on detach, and every step shares it.
 */
package kr.co.fenlera.base.core.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.base.component.WWebClient;
import kr.co.fenlera.base.core.WMainActivity;
import kr.co.fenlera.base.core.theme.ThemeFactory;
import kr.co.fenlera.base.core.theme.ThemeInfo;
import kr.co.fenlera.common.AppProperties;
import kr.co.fenlera.common.http.ApiFormApp;
import kr.co.fenlera.common.http.ResourceBase;
import kr.co.fenlera.common.http.ResourceWingLogin;
import kr.co.fenlera.common.tools.CookieTools;
import kr.co.fenlera.common.tools.WInfo;

import org.json.JSONObject;

import rsea.tool.http.RSHttp;
import rsea.tool.http.resource.HttpBaseResource;

public class WebRootFragment extends WebFragment implements RSHttp.RSHttpCallback, WWebClient.OnWebViewClientIntercept {

    /**
     * Context for every WInfo and RSHttp call; null after onDetach, which the HTTP callbacks test
     * before loading the web view.
     */
    private Context mContext;
    /**
     * True between onResume and onPause.
     */
    private boolean isVisibleToUser = false;
    /**
     * Set on each resume that finds an activity; once true, onCreateView no longer stores the
     * activity itself.
     */
    private boolean isExecutedOnce = false;
    /**
     * Guards visiableWebView so the push intent handling and intro hiding run on the first call
     * only.
     */
    private boolean once = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_web_root, container, false);
        // Reached only if an earlier onResume found no activity and so left isExecutedOnce false.
        if (isVisibleToUser && !isExecutedOnce) {
            executeWithActivity(getActivity());
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisibleToUser = true;

        if(getActivity() != null) {
            // Refreshes mContext with the current activity on every resume.
            isExecutedOnce = true;
            executeWithActivity(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisibleToUser = false;
    }

    /**
     * Only stores the activity as mContext; no request is started here.
     */
    private void executeWithActivity(Activity activity) {
        mContext = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void go(){
        // The theme is applied before the API URL check, so it is set even when nothing is loaded.
        ThemeFactory.createTheme(this, ThemeInfo.getThemeInfo(mContext)).applyMain();

        // Without an API URL, the badge update, the login and the page load are all skipped.
        if(WInfo.getAPI_URL(mContext).isEmpty()) {
            return;
        }

        // Needs the fragment's view, since appBadgeUpdate calls getView() without a null check.
        appBadgeUpdate();

        // 솔루션 타입이 W이고 저장된 사용자 정보가 있으면 로그인 처리 함
        if(WInfo.getSolutionType(mContext).equals("W")
                && WInfo.getUserInfo(mContext) != null) {
            reqLogin(WInfo.getUserInfo(mContext));
        } else {
            completeInit();
        }
    }

    /**
     * Posts the stored credentials to the login script under tag "wing_login", and the reply
     * arrives in cbRSHttpSuccess or cbRSHttpFail. Both branches send the same fields and differ
     * only in rURL: the cookie URL when one is stored, otherwise the API URL.
     */
    private void reqLogin(JSONObject user) {
        ResourceWingLogin resLogin;
        if(WInfo.getCookie_URL(mContext).isEmpty()) {
            resLogin = new ResourceWingLogin(WInfo.getAPI_URL(mContext));
            resLogin.ap("member_id", user.optString("userId"))
                    .ap("pwd", user.optString("password"))
                    .ap("rURL",  WInfo.getAPI_URL(mContext))
                    .ap("exec_file","member/login.exe.php");
            // Progress and error dialogs are off, so the user sees nothing while the login runs or
            // if it fails.
            RSHttp.session(mContext, "wing_login").callback(this)
                    .progress(false).showError(false).req(resLogin);
        } else {
            resLogin = new ResourceWingLogin(WInfo.getAPI_URL(mContext));
            resLogin.ap("member_id", user.optString("userId"))
                    .ap("pwd", user.optString("password"))
                    .ap("rURL",  WInfo.getCookie_URL(mContext))
                    .ap("exec_file","member/login.exe.php");
            RSHttp.session(mContext, "wing_login").callback(this)
                    .progress(false).showError(false).req(resLogin);
        }
    }

    /**
     * Registers the device's GCM key as token for the stored user and this package. isLogin picks
     * the tag, "matching" when true or "matching_save" when false, and a "matching" reply runs
     * completeInit.
     */
    private void reqMatching(boolean isLogin) {
        JSONObject user = WInfo.getUserInfo(mContext);
        // With no stored user nothing is sent, so no callback follows.
        if(user == null) {
            return;
        }

        RSHttp.session(mContext, (isLogin) ? "matching" : "matching_save")
                .callback(this).progress(false)
                .req(ResourceBase.instance(ApiFormApp.class, mContext)
                        .ap("mode", "matching")
                        .ap("pack_name", AppProperties.getInstance().get("app.id"))
                        .ap("token", WInfo.getGCM_KEY(mContext))
                        .ap("member_id", user.optString("userId")));
    }

    /**
     * Hides the new-push badge when the stored badge count is 0 and shows it for any other value;
     * does nothing if the layout has no badge view.
     */
    public void appBadgeUpdate() {
        // 푸시 새글 표시 업데이트 (isnew 항목)
        View badge = getView().findViewById(R.id.wisa_push_isnew);
        if (badge != null) {
            int appBadge = WInfo.getAppBadge(mContext);
            if (appBadge == 0) {
                badge.setVisibility(View.GONE);
            } else {
                badge.setVisibility(View.VISIBLE);
            }
        }
    }

    private void completeInit() {
        WMainActivity parent = ((WMainActivity) getActivity());
        // The default start URL is the API URL, then "?", then the stored URL parameters; e.g.
        // "/app" with params "a=1" gives "/app?a=1".
        String baseUrl = WInfo.getAPI_URL(mContext) + "?" + WInfo.getUrlParam(mContext);

        // Without a host activity, the web view is not initialised at all.
        if (parent != null) {
            // deepLink가 있을 경우 deepLink를 우선 로딩.
            // 그렇지 않은 경우 API URL로 로딩.
            if(parent.page_process(parent.getIntent()) != null) {
                baseUrl = parent.page_process(parent.getIntent());
            }
            // The API URL is passed separately from the start URL, which may be a deep link.
            getWebView().initView(this, WInfo.getAPI_URL(mContext), baseUrl);
        }
    }

    /** Http Callback */
    @Override
    public void cbRSHttpSuccess(String httpTag, HttpBaseResource... results) {
        // Ignores replies that arrive after onDetach.
        if(mContext == null) {
            return;
        }

        switch (httpTag) {
            case "wing_login" : {
                String loginStat = null;
                // A reply whose success is not true drops the stored user; a successful one saves
                // its cookie array as the session.
                if(!results[0].body().optBoolean("success", false)) {
                    try {
                        WInfo.setUserInfo(mContext, null);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    CookieTools.saveSession(mContext, results[0].body().optJSONArray("cookie"));
                }
                // On this path completeInit waits for the "matching" reply.
                if(WInfo.getUserInfo(mContext) != null) {
                    reqMatching(true);
                    loginStat = "Y";
                } else {
                    completeInit();
                    loginStat = "N";
                }
                // The login state is reported only while a user with a non-empty userId is still
                // stored, so nothing is sent once the user was cleared above; this request has no
                // callback.
                if(WInfo.getUserInfo(mContext) != null
                        && !WInfo.getUserInfo(mContext).optString("userId", "").isEmpty()) {
                    RSHttp.session(mContext, "set_login_stat")
                            .progress(false).showError(false)
                            .req(new ApiFormApp(mContext).ap("mode", "set_login_stat")
                                    .ap("pack_name", AppProperties.getInstance().get("app.id"))
                                    .ap("login_stat", loginStat)
                                    .ap("member_id", WInfo.getUserInfo(mContext).optString("userId")));
                }
            }
            break;

            // Only reqMatching(true) uses this tag; completeInit runs here on success.
            case "matching": {
                completeInit();
            }
            break;
        }
    }

    @Override
    public void cbRSHttpFail(String httpTag, int code, HttpBaseResource... results) {
        // Any "wing_login" failure discards the stored user and still loads the web view if the
        // fragment is attached; a failed "matching" loads it with the login kept.
        switch (httpTag) {
            case "wing_login" : {
                try {
                    WInfo.setUserInfo(mContext, null);
                } catch(Exception e) {
                    e.printStackTrace();
                }

                if(mContext != null) {
                    completeInit();
                }
            }
            break;

            case "matching": {
                if(mContext != null) {
                    completeInit();
                }
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes the badge after any activity result, if the layout has one.
        if (getView().findViewById(R.id.wisa_push_isnew) != null) {
            appBadgeUpdate();
        }
    }

    @Override
    public void onPageFinished(String url) { }

    @Override
    public void onPageStarted(String url) { }

    /**
     * Returning false leaves every URL to the web view.
     */
    @Override
    public boolean shouldOverrideUrlLoading(String url) { return false; }

    @Override
    public void visiableWebView(WebView webview) {
        // once is set even when the activity is missing or destroyed, so a later call does not
        // retry.
        if(!once) {
            WMainActivity activity = (WMainActivity) getActivity();
            if(activity != null && !activity.isDestroyed()) {
                // Handles any push notification carried by the launch intent before the intro is
                // dismissed.
                activity.push_notification_process(activity.getIntent());
                StartIntroFragment introFragment = activity.introFragment();

                // hideIntro is passed as the callback that intro_expire_process is given.
                introFragment.intro_expire_process(() -> hideIntro(introFragment));
            }

            once = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Fades the intro fragment's view to alpha 0 over 1200 ms, then removes that fragment; skipped
     * if this fragment has no view.
     */
    public void hideIntro(StartIntroFragment introFragment) {
        if (getView() != null) {
            // Fragment view 획득
            introFragment.getView()
                    .animate()
                    .alphaBy(1.0f)
                    .alpha(0.0f)
                    .setDuration(1200)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) { }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                        // commitAllowingStateLoss lets the removal go through even if the activity
                        // state was saved while the fade ran.
                        if (getFragmentManager() != null && getFragmentManager().beginTransaction() != null) {
                                // 애니메이션 종료 후 인트로 Fragment 제거
                                getFragmentManager().
                                        beginTransaction().
                                        remove(introFragment)
                                        .commitAllowingStateLoss();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) { }

                        @Override
                        public void onAnimationRepeat(Animator animator) { }
                    })
                    .start();
        }
    }
}
