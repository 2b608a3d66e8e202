/*
 * Runs the app's startup sequence: it shows a locally cached intro picture, runs device checks,
 * then drives a chain of server requests before handing control to the host activity. go() stops
 * on a rooted device or an install not passing the installer check, otherwise it gets permissions
 * and sends check_apikey; each response, told apart by its session name in cbRSHttpSuccess, sends
 * the next request: get_intro, an optional marketing consent step, the Play services check,
 * get_theme, version_chk and finally exitIntro. The fields update_use and existWinfo carry state
 * between these callbacks. The host must be a WMainActivity, since mContext is cast to it.
 */
package kr.co.fenlera.base.core.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.UUID;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.base.core.PermissionActivity;
import kr.co.fenlera.base.core.WMainActivity;
import kr.co.fenlera.base.core.dialog.CancelDialog;
import kr.co.fenlera.base.core.dialog.ConfirmDialog;
import kr.co.fenlera.base.core.gcm.WFirebaseMessageService;
import kr.co.fenlera.base.core.theme.ThemeInfo;
import kr.co.fenlera.base.popup.MarketingPopup;
import kr.co.fenlera.common.ActivityReq;
import kr.co.fenlera.common.AppProperties;
import kr.co.fenlera.common.http.ApiFormApp;
import kr.co.fenlera.common.http.ResourceBase;
import kr.co.fenlera.common.http.ResourceVER;
import kr.co.fenlera.common.tools.AppUtils;
import kr.co.fenlera.common.tools.WInfo;
import kr.co.fenlera.common.tracker.WSTracker;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import rsea.tool.http.RSHttp;
import rsea.tool.http.resource.HttpBaseResource;

/**
 * Every request here registers this fragment as its RSHttp callback, so all responses arrive in
 * cbRSHttpSuccess or cbRSHttpFail and are routed only by the session name string given to
 * RSHttp.session.
 */
public class StartIntroFragment extends Fragment  implements RSHttp.RSHttpCallback  {
    /**
     * Set in onAttach and executeWithActivity and cleared in onDetach; cbRSHttpSuccess returns
     * early while it is null, so a response arriving after detach is dropped.
     */
    private Context                                mContext;
    /**
     * doPlaySplash and intro_expire_process expect child 0 to be an ImageView and child 1 a
     * GifImageView; the tag "loaded" marks that a picture was already placed.
     */
    private ViewGroup                              intro_view;
    /**
     * Cache for getSavedIntro; the black fallbacks for a missing entry or file are returned
     * without being stored, so a later call can still pick up an intro saved after a download.
     */
    private Drawable                               introDrawable;
    /**
     * Copied from the check_apikey response; version_chk offers an update only when it holds
     * exactly "Y", so the default "N" skips the prompt.
     */
    private String                                 update_use    = "N";
    /**
     * Set true in onResume and false in onPause; onCreateView calls executeWithActivity only while
     * visible and before the first onResume has set isExecutedOnce.
     */
    private boolean                                isVisibleToUser = false;
    private boolean                                isExecutedOnce  = false;
    /**
     * True when check_apikey stored an account ID on an earlier start; such runs hide request
     * errors and, on failure, continue into the app instead of closing it.
     */
    private boolean                                existWinfo      = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so mContext is already set; any stored non-empty account
        // ID counts as a completed earlier setup.
        if(!"".equals(WInfo.getAccountID(mContext))){
            existWinfo= true;
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the attached context rather than the supplied inflater; the view is not
        // attached here, so the container only supplies layout parameters.
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_intro, container, false);
        if(isVisibleToUser && !isExecutedOnce) {
            executeWithActivity(getActivity());
        }
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        isVisibleToUser = true;
        if(getActivity() != null) {
            isExecutedOnce = true;
            // Only repoints mContext at the activity; the startup chain itself starts from
            // onViewCreated, not from here.
            executeWithActivity(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisibleToUser = false;
    }

    /**
     * Only replaces mContext with the given activity.
     */
    private void executeWithActivity(Activity activity) {
        mContext = activity;
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        mContext = context;
    }



    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public void onViewCreated(View view , Bundle savedInstanceState) {
        super.onViewCreated(view , savedInstanceState);
        // getView() returns the view just created by onCreateView, so the splash container is
        // found in this fragment's own layout.
        intro_view  = getView().findViewById(R.id.wisa_intro_splash);
        // The cached splash is drawn first so it stays on screen while the checks and network
        // requests below run.
        doPlaySplash();
        go();
    }

    public void go(){
        // ROOTTING 체크
        if(AppUtils.verifySuperuser()) {
            createRootWarningDialog(
                    (di, i) -> { System.runFinalization(); System.exit(0); }
            ).show();
        // 위변조 체크
        } else if(!AppUtils.verifyGoogleInstaller(mContext)){
                 // Reached only on a device that passed the root check.
                 createForgeryWarningDialog(
                         (di, i) -> { System.runFinalization(); System.exit(0); }
                 ).show();
        } else {
            // 권한 체크
            if (WInfo.confirmPermission(mContext)) {
                ((WMainActivity)mContext).initPermission(
                    () -> reqCheckApiKey()
                );
            } else {
                // The permission screen reports back through onActivityResult with request code
                // REQUEST_PERMISSION_AC.
                startActivityForResult(new Intent(mContext, PermissionActivity.class), ActivityReq.REQUEST_PERMISSION_AC);
                // Passing 0 for both animations makes the permission screen appear without a
                // transition.
                getActivity().overridePendingTransition(0, 0);
            }
        }
    }

    private void reqCheckApiKey() {
        // First request of the chain; its handler stores the server settings and sends get_intro.
        RSHttp.session(mContext,"check_apikey")
                .callback(this)
                .progress(false)
                .showError(!existWinfo)
                .req(ResourceBase
                    .instance(ApiFormApp.class,mContext)
                    .ap("mode",      "check_apikey")
                    .ap("pack_name", AppProperties.getInstance().get("app.id"))
                );
    }

    private void reqTheme() {
        // The supported theme names are sent comma-joined, e.g. a list of "a" and "b" becomes
        // "a,b"; this is called from marketingNextStep's background thread.
        RSHttp.session(mContext,"get_theme")
                .callback(this)
                .progress(false)
                .showError(!existWinfo)
                .req(ResourceBase
                    .instance(ApiFormApp.class,mContext)
                    .ap("mode",       "get_theme")
                    .ap("able_theme", StringUtils.join(ThemeInfo.ABLE_THEME, ","))
                    .ap("pack_name", AppProperties.getInstance().get("app.id"))
                );
    }

    private void reqUpdate() {
        // Its response is handled under "version_chk", the last step before exitIntro or the
        // update prompt.
        RSHttp.session(mContext, "version_chk")
                .callback(this)
                .progress(false)
                .showError(!existWinfo)
                .req(new ResourceVER(mContext));
    }

    /**
     * Sends the notice push choice as "Y" or "N" from the flag, while order push agreement is sent
     * as "N" in every case.
     */
    private void reqSetAgree(boolean push) {
        RSHttp.session(mContext, "set_agree")
                .callback(this)
                .progress(false)
                .req(ResourceBase
                    .instance(ApiFormApp.class,mContext)
                    .ap("mode"             , "set_agree")
                    .ap("pack_name"        , AppProperties.getInstance().get("app.id"))
                    .ap("notice_push_agree", push ? "Y" : "N")
                    .ap("order_push_agree" , "N")
                );
    }

    private void doPlaySplash() {
        // Once a picture has been placed, later calls, such as the one after an intro download,
        // leave the splash as it is.
        if(intro_view.getTag() != null) return;

        Drawable savedDrawable = getSavedIntro();
        // Both views are hidden first so that exactly the chosen one becomes visible.
        GifImageView intro_gif_view = (GifImageView)intro_view.getChildAt(1);
        ImageView intro_view_img = (ImageView)intro_view.getChildAt(0);

        intro_view_img.setVisibility(View.GONE);
        intro_gif_view.setVisibility(View.GONE);

        // A GIF goes into the GifImageView, where it plays as an animation.
        if(savedDrawable instanceof GifDrawable) {
            intro_gif_view.setImageDrawable(savedDrawable);
            intro_gif_view.setVisibility(View.VISIBLE);
            intro_view.setTag("loaded");
        } else if(savedDrawable instanceof ColorDrawable){
            return;
        } else {
            // Any other drawable, including a null returned when the file cannot be decoded, goes
            // to the ImageView and marks the container loaded.
            intro_view_img.setImageDrawable(savedDrawable);
            intro_view_img.setVisibility(View.VISIBLE);
            intro_view.setTag("loaded");
        }
    }

    private Drawable getSavedIntro() {
        if (introDrawable != null) return introDrawable;

        // Reads the entry shape written by get_intro: a "part" array of objects with "file" and
        // "fileType", plus "version".
        JSONObject     introEntry = ThemeInfo.getIntroInfo(mContext);
        if (introEntry == null) return new ColorDrawable(Color.BLACK);
        JSONArray      imageList  = introEntry.optJSONArray("part");
        // With several parts one is chosen at random: for 3 parts nextInt(3) yields index 0, 1 or
        // 2, so each start may show a different picture; a single part always uses index 0.
        JSONObject     entry      = imageList.optJSONObject(
                (imageList.length() > 1) ? (new Random()).nextInt(imageList.length()) : 0
        );
        if (entry == null) return new ColorDrawable(Color.BLACK);

        if (entry.optString("file").isEmpty()) return new ColorDrawable(Color.BLACK);
        File imageFile = new File(entry.optString("file"));
        if (!imageFile.exists())  return new ColorDrawable(Color.BLACK);

        // Only the exact fileType "gif" is decoded as an animation; a GIF that fails to open
        // caches the black fallback, which doPlaySplash then skips.
        if (entry.optString("fileType").equals("gif")) {
            try {
                introDrawable = new GifDrawable(imageFile.getAbsolutePath());
            } catch (IOException e) {
                introDrawable = new ColorDrawable(Color.BLACK);
            }
        } else {
            introDrawable = Drawable.createFromPath(imageFile.getAbsolutePath());
        }
        return introDrawable;
    }

    /**
     * Returns the stored intro version only while every part file still exists, e.g. stored
     * version 3 with one file deleted gives 0, so a server version 3 triggers a fresh download.
     */
    private Integer getSavedVersion() {
        JSONObject introEntry = ThemeInfo.getIntroInfo(mContext);
        if (introEntry == null) return  0;
        if (introEntry.optJSONArray("part").length() == 0) return 0;

        for (int i = 0; i < introEntry.optJSONArray("part").length(); i++) {
            File localFile = new File(introEntry.optJSONArray("part").optJSONObject(i).optString("file"));
            if (!localFile.exists()) return 0;
        }

        return introEntry.optInt("version");
    }

    private Integer getSavedThemeVersion() {
        JSONObject themeEntry = ThemeInfo.getThemeInfo(mContext);
        if (themeEntry == null) return  0;
        // No stored theme counts as version 0, so any positive server version is newer.
        return Integer.valueOf(themeEntry.optString("version"));
    }


    private void showMarketingPopup() {
        // firstProcess stays true until the consent dialog's answer clears it, so the marketing
        // message is fetched and the first visit recorded only on starts before that answer.
        if(WInfo.firstProcess(mContext)) {
            getMarketingMsg();
            WSTracker.getInstance().markFirstvisit();
        } else {
            marketingNextStep();
        }
    }

    /**
     * Returns true only when Play services report SUCCESS; otherwise the activity is closed,
     * either after Google's resolution dialog is dismissed or at once when the error cannot be
     * resolved by the user.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI   = GoogleApiAvailability.getInstance();
        int                   resultCode  = googleAPI.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(resultCode)) {
                (new Handler(Looper.getMainLooper())).postDelayed(
                    () -> {
                        Dialog errorDialog = googleAPI.getErrorDialog(getActivity(), resultCode, WMainActivity.PLAY_SERVICES_RESOLUTION_REQUEST);
                        errorDialog.setOnDismissListener((d) -> getActivity().finish());
                        errorDialog.show();
                    },
                    0
                );
            } else {
                Log.i("checkPlayServices", "This device is not supported.");
                getActivity().finish();
            }
            return false;
        }
        return true;
    }

    public void marketingNextStep() {
        // Runs on a new thread; the messaging service starts only when the Play services check
        // passes, while reqTheme is sent whether or not it passed.
        new Thread() {
            @Override
            public void run() {
                if(checkPlayServices()) {
                    /* on gcm */
                    Intent intent = new Intent(mContext, WFirebaseMessageService.class);
                    mContext.startService(intent);
                }
                reqTheme();
            }
        }.start();
    }

    @Override
    public void cbRSHttpSuccess(String s, HttpBaseResource... httpBaseResources) {
        // The switch cases form the chain: each handler sends the next request or ends the intro.
        if(mContext==null) return;
            switch(s) {
                case  "check_apikey":
                    // 서버에서 받은 설정 값을 저장한다.
                    String cookie_url = httpBaseResources[0].body().optString("cookie_url");
                    // Skips the text "null", which optString yields for a JSON null value, keeping
                    // any cookie URL stored earlier.
                    if(!cookie_url.equals("null")){
                        WInfo.setCookie_URL (mContext, cookie_url);
                    }

                    String site_url = httpBaseResources[0].body().optString("site_url");
                    WInfo.setAPI_URL        (mContext, site_url);
                    WInfo.setGCM_ID         (mContext, httpBaseResources[0].body().optString("gcm_id"));
                    WInfo.setSolutionType   (mContext, httpBaseResources[0].body().optString("solution_type"));
                    WInfo.setTrackerID      (mContext, httpBaseResources[0].body().optString("tracker_id"));
                    WInfo.setAccountID      (mContext, httpBaseResources[0].body().optString("account_id"));
                    WInfo.setUrlParam       (mContext, httpBaseResources[0].body().optString("url_param"));
                    WInfo.setMarketingPopupUrl(mContext, httpBaseResources[0].body().optString("marketing_url"));
                    WInfo.setAppName         (mContext, httpBaseResources[0].body().optString("app_name"));

                    // apiKey 서버 체크가 끝났으므로, 권한 체크 완료됨을 표시
                    WInfo.confirmPermission (mContext, true);

                    // The push token is sent beside the chain only if a token exists and the
                    // server has not yet acknowledged it; the "add_token" case records that
                    // acknowledgement.
                    if(!WInfo.getPushKeyRespOK(getActivity()) && !WInfo.getGCM_KEY(mContext).isEmpty()) {
                        RSHttp.session(getActivity(), "add_token")
                                .callback(this)
                                .progress(false)
                                .showError(false)
                                .req(ResourceBase
                                        .instance(ApiFormApp.class, getActivity())
                                        .ap("mode"                     , "add_token")
                                        .ap("pack_name"                , AppProperties.getInstance().get("app.id"))
                                        .ap("token"                    , WInfo.getGCM_KEY(mContext))
                                );
                    }
                    // Next link of the chain; its handler decides whether the intro images must be
                    // downloaded.
                    RSHttp.session(mContext, "get_intro")
                            .callback(this)
                            .progress(false)
                            .showError(!existWinfo)
                            .req(ResourceBase
                                    .instance(ApiFormApp.class,mContext)
                                    .ap("mode", "get_intro")
                                    .ap("pack_name", AppProperties.getInstance().get("app.id"))
                            );
                    // Kept for the version_chk case, which is reached later through get_theme.
                    update_use = httpBaseResources[0].body().optString("update_use");
                break;


                case "version_chk":

                    // The checks below run in order: update disabled ends the intro; then a server
                    // version that is not newer, or that the user already answered, ends it too.
                    String           version       = WInfo.getVersion(mContext);
                    String           server_version = httpBaseResources[0].body().optString("version");
                    try {
                        if (!"Y".equals(update_use) ) {
                            exitIntro();
                            return;
                        }
                        if(!AppUtils.isNewVersion(version, server_version)
                                || server_version.equals(WInfo.getIgnoreUpdateVersion(mContext))) {
                            exitIntro();
                            return;
                        }

                        final ConfirmDialog confirmDiag = new ConfirmDialog(mContext);
                        confirmDiag.titleText("업데이트 알림");
                        confirmDiag.msgText ("새로운 버전이 존재합니다.");
                        confirmDiag.okText("업데이트"); confirmDiag.cancelText("취소");
                        confirmDiag.setOkListener(
                                (diag, which) -> {
                                    // Both buttons store the server version as ignored, so each
                                    // server version is prompted at most once; the update button
                                    // opens the store listing and closes the activity instead of
                                    // calling exitIntro.
                                    WInfo.setIgnoreUpdateVersion(mContext, server_version);
                                    String appId = AppProperties.getInstance().get("app.id");
                                    mContext.startActivity(
                                            new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=" + appId))
                                    );
                                    getActivity().finish();
                                }
                        );
                        confirmDiag.setCancelListener(
                                (diag, which) -> {
                                    WInfo.setIgnoreUpdateVersion(mContext, server_version);
                                    exitIntro();
                                }
                        );
                        // Not cancelable, so the user has to pick one of the two buttons.
                        confirmDiag.setCancelable(false);
                        confirmDiag.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case "get_theme":
                    JSONObject themeEntry = httpBaseResources[0].body();
                    // The theme is stored only when the server version is greater, e.g. stored "2"
                    // and server "3" saves it; both branches then continue with reqUpdate.
                    if(Integer.valueOf(themeEntry.optString("version")) > getSavedThemeVersion()) {
                        ThemeInfo.setThemeInfo(mContext, themeEntry);
                        reqUpdate();
                    } else {
                        reqUpdate();
                    }
                break;

                case "get_intro":
                    final JSONObject introEntry    = httpBaseResources[0].body();
                    final int introEntryVersion    = Integer.valueOf(introEntry.optString("version"));
                    // A server version greater than getSavedVersion, which is 0 when files are
                    // missing, starts a download; otherwise the chain goes straight to the
                    // marketing step.
                    if(introEntryVersion > getSavedVersion()) {
                        new Thread() {
                            public void run() {
                                try {
                                    JSONArray imgUrls = introEntry.optJSONArray("intro_img");
                                    JSONArray parts    = new JSONArray();
                                    JSONObject result = new JSONObject();

                                    for (int i = 0; i < imgUrls.length(); i++) {
                                        JSONObject file      = new JSONObject();
                                        // Each URL is saved under "intro" with a random
                                        // 32-character hex name from a UUID with its hyphens
                                        // removed, so repeated downloads never share a file name.
                                        String     localImage= AppUtils.internal_download(
                                                                     mContext,
                                                                     imgUrls.getString(i),
                                                                     "intro",
                                                                     UUID.randomUUID().toString().replaceAll("-","")
                                                                 );
                                        file.put("file", localImage);
                                        // A URL ending in ".gif" is tagged for GifDrawable
                                        // decoding; anything else is tagged "jpg" and decoded as a
                                        // still image.
                                        if (imgUrls.getString(i).endsWith(".gif")) {
                                            file.put("fileType", "gif");
                                        } else {
                                            file.put("fileType", "jpg");
                                        }
                                        parts.put(file);
                                    }
                                    result.put("part", parts);
                                    // The stored entry has the shape getSavedIntro and
                                    // getSavedVersion read back.
                                    result.put("version", introEntryVersion);
                                    ThemeInfo.setIntroInfo(mContext , result);
                                } catch (Exception e) {
                                    // On any failure nothing is stored, yet the code below still
                                    // continues the chain.
                                    e.printStackTrace();
                                }

                                // doPlaySplash touches views, so it is posted back to the UI
                                // thread before the marketing step continues, unless the screen
                                // has gone meanwhile.
                                Activity activity = getActivity();
                                if (activity == null) return;
                                activity.runOnUiThread(
                                    () -> {
                                        doPlaySplash();
                                        showMarketingPopup();
                                    });
                            }
                        }.start();
                    } else {
                        showMarketingPopup();
                    }
                break;

                case "get_marketing_msg":
                    JSONObject marketingEntry  = httpBaseResources[0].body().optJSONObject("marketing");
                    // Both answers go through setSendAgree with "Y" or "N"; its completion clears
                    // the first-run flag and continues with marketingNextStep, so the consent is
                    // asked once.
                    createMarketingDialog(
                            (di, i) -> AppUtils.setSendAgree(
                                    mContext,
                                    "Y",
                                    () -> { WInfo.firstProcess(mContext, false); marketingNextStep(); })
                            ,   (di, i) -> AppUtils.setSendAgree(
                                    mContext,
                                    "N",
                                    () -> { WInfo.firstProcess(mContext, false); marketingNextStep(); })
                            , marketingEntry
                    ).show();
                break;

                case "add_token":
                    // Recorded so that check_apikey does not resend the token on later starts.
                    WInfo.setPushKeyRespOK(getActivity(), true);
                break;
        }
    }

    @Override
    public void cbRSHttpFail(String s, int i, HttpBaseResource... httpBaseResources) {
        // The token is sent beside the chain: its failure leaves the flag unset for the next start.
        if("add_token".equals(s)) return;
        // With a stored account, a failed request ends the intro and enters the app; on a first
        // setup the activity closes.
        if(existWinfo){
            exitIntro(); return;
        }
        getActivity().finish();
    }


    /**
     * Hands control back to the host activity.
     */
    private void exitIntro() {
        ((WMainActivity)mContext).onEndedIntro();
    }

    /**
     * Runs call once the splash may go: after a GIF that plays once finishes, or at once for a
     * finished GIF, any other loop count, a still image, or an exception.
     */
    public void intro_expire_process(Runnable call) {
        try {
            if (getSavedIntro() instanceof GifDrawable) {
                GifImageView intro_gif_view = (GifImageView) intro_view.getChildAt(1);
                // The drawable is read from the view itself, so it is the one doPlaySplash
                // actually placed.
                GifDrawable gifDrawable = (GifDrawable) intro_gif_view.getDrawable();
                // A loop count of 1 means the GIF plays once; other counts, including endless
                // looping, do not wait.
                if (gifDrawable.getLoopCount() == 1) {
                    if (gifDrawable.isAnimationCompleted()) {
                        call.run();
                    } else {
                        gifDrawable.addAnimationListener(new AnimationListener() {
                            @Override
                            public void onAnimationCompleted(int i) {
                                call.run();
                            }
                        });
                    }
                } else {
                    call.run();
                }
            } else {
                call.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
            call.run();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the permission screen's result is handled: RESULT_OK reruns go(), any other result
        // closes the activity.
        if (requestCode == ActivityReq.REQUEST_PERMISSION_AC && resultCode == Activity.RESULT_OK) {
            go();
        } else if (requestCode == ActivityReq.REQUEST_PERMISSION_AC && resultCode != Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    // 내부 함수
     public void getMarketingMsg()
     {
         // Errors are shown here regardless of existWinfo, unlike the other chain requests.
         RSHttp.session(mContext, "get_marketing_msg")
                 .callback(this)
                 .progress(false)
                 .showError(true)
                 .req(ResourceBase
                         .instance(ApiFormApp.class, mContext)
                         .ap("mode", "get_marketing_msg")
                         .ap("pack_name", AppProperties.getInstance().get("app.id"))
                 );
     }

     private Dialog createMarketingDialog(
             DialogInterface.OnClickListener onOK,
             DialogInterface.OnClickListener onCancel,
             JSONObject marketingEntry) {
         // An empty popup URL uses a plain confirm dialog built from the response texts; otherwise
         // MarketingPopup shows the URL with the same two listeners.
         String    url = WInfo.getMarketingPopupUrl(mContext);

         if(url.isEmpty()) {
             final ConfirmDialog confirmDiag = new ConfirmDialog(mContext);
             confirmDiag.titleText(marketingEntry.optString("marketing_title"));
             confirmDiag.msgText  (marketingEntry.optString("marketing_msg"));
             confirmDiag.okText("동의"); confirmDiag.cancelText("미동의");
             confirmDiag.setOkListener(
                     (diag, which) -> onOK.onClick(diag, which)
             );
             confirmDiag.setCancelListener(
                     (diag, which) -> {
                         // When "marketing_re_yn" is "Y", declining opens a second confirmation
                         // whose buttons lead to the same agree and decline handlers.
                         if (marketingEntry.optString("marketing_re_yn").equals("Y")) {
                             createMarketing_re_Dialog(
                                 (diag_re, which_re) -> onOK.onClick(diag_re, which_re),
                                 (diag_re, which_re)->  onCancel.onClick(diag_re, which_re),
                                  marketingEntry
                             ).show();
                         } else {
                             onCancel.onClick(diag, which);
                         }
                     }
             );
             confirmDiag.setCancelable(false);
             return confirmDiag;
         } else {
             MarketingPopup diag     = new MarketingPopup(mContext, url);
             diag.setOkListener    (onOK);
             diag.setCancelListener(onCancel);
             return diag;
         }

     }

     /**
      * Returns null when "marketing_re_yn" is missing or empty; its one caller calls it only after
      * checking that value equals "Y".
      */
     private Dialog createMarketing_re_Dialog(
              DialogInterface.OnClickListener onOK_re,
              DialogInterface.OnClickListener onCancel_re,
              JSONObject marketingEntry) {

         final ConfirmDialog confirmDiag = new ConfirmDialog(mContext);
         if(!marketingEntry.optString("marketing_re_yn","").isEmpty()){
             confirmDiag.titleText(marketingEntry.optString("marketing_title_re"));
             confirmDiag.msgText  (marketingEntry.optString("marketing_msg_re"));
             confirmDiag.okText("동의"); confirmDiag.cancelText("미동의");
             confirmDiag.setOkListener    (onOK_re);
             confirmDiag.setCancelListener(onCancel_re);
             confirmDiag.setCancelable(false);
             return confirmDiag;
         }else{
             confirmDiag.dismiss();
             return null;
         }
     }

    /**
     * The only button runs onConfirm, and the dialog cannot be dismissed otherwise.
     */
    private Dialog createForgeryWarningDialog(
            DialogInterface.OnClickListener onConfirm) {
        final CancelDialog warningDiag = new CancelDialog(mContext);
        warningDiag.titleText("앱 위변조 알림");
        warningDiag.msgText("현재 설치된 앱은 임의로 조작하여\n재배포한 앱으로 해당 앱을 삭제 후,\n공식 마켓을 통해 재설치하여 주시기 바랍니다.");
        warningDiag.cancelText("확인");

        warningDiag.setCancelListener(onConfirm);
        warningDiag.setCancelable(false);
        return warningDiag;
    }

    /**
     * Built like the forgery warning, with the root access texts; its button also runs onConfirm.
     */
    private Dialog createRootWarningDialog(
            DialogInterface.OnClickListener onConfirm) {
        final CancelDialog warningDiag = new CancelDialog(mContext);
        warningDiag.titleText("루트 권한 접근 알림");
        warningDiag.msgText("이 앱은 루트 권한으로 접근 할 수 없습니다.\n앱을 종료합니다.");
        warningDiag.cancelText("확인");

        warningDiag.setCancelListener(onConfirm);
        warningDiag.setCancelable(false);
        return warningDiag;
    }
}
