/*
 * Main screen that hosts the intro and web fragments in one container and routes incoming intents
 * to them. onCreate registers a broadcast receiver and adds the intro fragment, and onEndedIntro
 * then starts the root web fragment. Deep links, "load_page" extras and push notification extras
 * arriving in onNewIntent become URLs for the root fragment's web view, or open a notification
 * screen. Back presses walk web history first, then fragments, then require a second press within
 * five seconds before finishing. initPermission, onRequestPermissionsResult and onActivityResult
 * repeat the permission check until everything is granted or the user quits.
 */
package kr.co.fenlera.base.core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.base.core.fragments.StartIntroFragment;
import kr.co.fenlera.base.core.fragments.WebRootFragment;
import kr.co.fenlera.base.core.fragments.WebSubFragment;
import kr.co.fenlera.common.ActivityReq;
import kr.co.fenlera.common.http.ApiFormApp;
import kr.co.fenlera.common.tools.WInfo;
import kr.co.fenlera.common.tracker.WSTracker;

import rsea.tool.http.RSHttp;
import rsea.tool.util.StringUtils;

public class WMainActivity extends WBaseActivity {

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Permissions that are always requested; initPermission adds POST_NOTIFICATIONS on Android 13
     * and later.
     */
    private final String[] CHECK_PERMISSION = new String[]{Manifest.permission.READ_PHONE_STATE};
    /**
     * Time of the last back press that showed the exit toast. Because it starts at 0, the first
     * press always shows the toast.
     */
    private Long backPressedTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // One receiver handles both actions: push badge updates and turning on WebView debugging.
        IntentFilter pushUpdateFilter = new IntentFilter("kr.co.fenlera.magic.PUSH");
        IntentFilter debuggingFilter = new IntentFilter(DEBUGGING_APP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(pushUpdateReceiver, pushUpdateFilter, RECEIVER_EXPORTED);
            // The debugging action is only delivered from senders that hold the DUMP permission.
            registerReceiver(pushUpdateReceiver, debuggingFilter, Manifest.permission.DUMP, null, RECEIVER_EXPORTED);
        } else {
            registerReceiver(pushUpdateReceiver, pushUpdateFilter);
            registerReceiver(pushUpdateReceiver, debuggingFilter, Manifest.permission.DUMP, null);
        }


        FragmentFactory fragmentFactory = new FragmentFactory();
        // The intro fragment is added into main_fragment and is the first fragment the container
        // shows.
        StartIntroFragment firstFragment = (StartIntroFragment)fragmentFactory.instantiate(getClassLoader(), StartIntroFragment.class.getName());
        getSupportFragmentManager().beginTransaction().add(R.id.main_fragment,firstFragment).commit();



        PackageManager pm = getPackageManager();
        String packagename = getPackageName();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packagename, PackageManager.GET_CONFIGURATIONS);
            FeatureInfo[] featInfo = packageInfo.reqFeatures;
            if ( featInfo != null ) {
                for ( FeatureInfo f : featInfo ) {
                    if ( f.name != null ) {
                        if ( f.name.equals(PackageManager.FEATURE_CAMERA_ANY) ) {

                            break;
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WSTracker.getInstance().onNewIntent(this, intent);

        // A deep link in the new intent moves the root web view. page_process is called twice:
        // once to test for a URL and once to get it.
        if( page_process(intent) != null){
            WebRootFragment rootFragment = webRootFragment();

            if(rootFragment != null){
                rootFragment.getWebView().move_url(page_process(intent));
            }
        }

        // These run after the deep-link check, and each may move the web view again, so the last
        // step that matches decides the final page.
        movePage_process(intent);
        push_notification_process(intent);
    }

    @Override
    public void onBackPressed() {
        // currentFragment is whatever sits in main_fragment. With no fragment there is no web view
        // to go back in, so the exit logic runs directly.
        Fragment fragment = currentFragment();
        if (fragment == null) {
            process_back(fragment);
            return;
        }

        WWebView currentWebView = null;

        if (fragment instanceof WebRootFragment) {
            WebRootFragment rootFragment = (WebRootFragment)fragment;
            currentWebView = rootFragment.getWebView();
        }

        if (fragment instanceof WebSubFragment ) {
            WebSubFragment subFragment = (WebSubFragment) fragment;
            currentWebView = subFragment.getWebView();
        }

        if( currentWebView == null){
            process_back(fragment);
            return;
        }

        // Web history is used before any fragment or activity back step.
        if (currentWebView.canGoBack()) {
            currentWebView.back();
        } else{
            process_back(fragment);
        }
    }

    private void process_back(Fragment fragment){
            // With an empty back stack, a second press within 5000 ms finishes. Example: a press
            // at t=10000 shows the toast and stores 10000; a press at 13000 gives 3000, which is
            // not above 5000, so finish runs. A press at 16000 instead gives 6000 and shows the
            // toast again.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                Long now = System.currentTimeMillis();
                if (now - backPressedTime > 5000) {
                    Toast.makeText(this, "뒤로 버튼을 한번더 누르시면 종료됩니다.", Toast.LENGTH_LONG).show();
                    backPressedTime = now;
                } else {
                    finish();
                }
            } else if ( fragment instanceof  WebSubFragment) {
                WebSubFragment subFragment = (WebSubFragment) fragment;
                // A sub fragment is closed from inside its page by running window.close() in its
                // web view, not by popping the back stack here.
                subFragment.getWebView().loadUrl("javascript:window.close();");
            }else {
                // Falls through to WBaseActivity.onBackPressed, which does the default back step
                // and plays the transition.
                super.onBackPressed();
            }
    }
    private BroadcastReceiver pushUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The actions match the two filters registered in onCreate. A push refreshes the badge
            // only when a root web fragment exists.
            if (intent.getAction().equals("kr.co.fenlera.magic.PUSH")) {
                WebRootFragment rootFragment = webRootFragment();

                if(rootFragment != null){
                    rootFragment.appBadgeUpdate();
                }
            } else if (intent.getAction().equals(DEBUGGING_APP)) {
                // Turns on remote debugging for all WebViews in the process, not just this
                // screen's.
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Any exception from unregistering is ignored.
            unregisterReceiver(pushUpdateReceiver);
        } catch (Exception e) {
        }
    }

    public String page_process(Intent intent) {
        if (intent == null) return null;
        // check uri
        Uri uri = intent.getData();
        String host = null;

        if (uri != null && uri.getHost() != null) {
            host = uri.getHost();
        }

        if (uri != null && getResources().getString(kr.co.fenlera.common.R.string.app_schema).equals(uri.getScheme())) {
            if ("page".equals(host)) {
                return WInfo.getAPI_URL(this) + "/" + intent.getData().getQuery();
            } else if ("wisaapp".equals(host)) {
                String m = intent.getData().getQueryParameter("page");
                if (m == null) m = "";
                return WInfo.getAPI_URL(this) + "/" + m;
            }
        }
        return null;
    }

    /**
     * Same mapping as the Intent overload, for a Uri already in hand; the uri must not be null.
     */
    public String page_process(Uri uri) {
        String host = null;

        if (uri != null && uri.getHost() != null) {
            host = uri.getHost();
        }

        if (getResources().getString(kr.co.fenlera.common.R.string.app_schema).equals(uri.getScheme())) {
            if ("page".equals(host)) {
                return WInfo.getAPI_URL(this) + "/" + uri.getQuery();
            } else if ("wisaapp".equals(host)) {
                String m = uri.getQueryParameter("page");
                if (m == null) m = "";
                return WInfo.getAPI_URL(this) + "/" + m;
            }
        }
        return null;
    }

    final private String DEBUGGING_APP = "kr.co.fenlera.ACTION.DEBUGGING";

    /**
     * Extras with type "load_page" send the page extra to the root web view. True is returned even
     * when no root fragment exists to receive it.
     */
    private boolean movePage_process(Intent intent) {
        if (intent == null) return false;
        String type = intent.getStringExtra("type");
        String page = intent.getStringExtra("page");

        if ("load_page".equals(type)) {
            WebRootFragment rootFragment = webRootFragment();
            if(rootFragment != null){
                rootFragment.getWebView().move_url(page);
            }
            return true;
        }
        return false;
    }

    /**
     * Needs a "notification" bundle extra, and returns false without it. Types "notice" and
     * "alarm" open the notification screen with the link, type and push_seq. Type "direct" moves
     * the root web view to the link and reports the entry. Whenever the bundle is present, the
     * result is true whatever the type.
     */
    public boolean push_notification_process(Intent intent) {
        if (intent == null) return false;

        String type = intent.getStringExtra("type");

        Bundle notibundle = intent.getBundleExtra("notification");

        if (notibundle == null) return false;

        if (Arrays.asList("notice", "alarm").contains(type)) {
            Intent local_intent = new Intent( this, WNofiActivity.class);
            local_intent.putExtra("link", notibundle.getString("link"));
            // A null type is passed on as an empty string.
            local_intent.putExtra("type", type == null ? "" : type);
            local_intent.putExtra("push_seq", notibundle.getString("push_seq"));
            startActivity(local_intent);
        }

        if (Arrays.asList("direct").contains(type)) {
            WebRootFragment rootFragment = webRootFragment();
            // An empty link leaves the current page in place, but the entry is still counted
            // below.
            if(rootFragment != null && !StringUtils.isEmpty(notibundle.getString("link"))){
                rootFragment.getWebView().move_url(notibundle.getString("link"));
            }

            // 푸시 받아서 카운팅 처리
            ApiFormApp params = new ApiFormApp(this);
            params.ap("mode", "enter_cnt");
            params.ap("pack_name", WInfo.getPackage(this));
            params.ap("idx", notibundle.getString("push_seq"));

            // The count request runs without a progress indicator or error display.
            RSHttp.session(this, "enter_cnt").progress(false).showError(false).req(params);
        }

        return true;
    }

    public void onEndedIntro() {
        // Called when the intro ends; the root web fragment must already be in the fragment
        // manager.
        webRootFragment().go();
    }

    /**
     * Callback to run once all permissions are granted. It is kept across calls, so a re-check
     * with null reuses the earlier one.
     */
    private Runnable permissionAfter;
    public void initPermission(Runnable runnable) {
        if (runnable != null) permissionAfter = runnable;
        List<String> permissions = new ArrayList<>();

        List<String> CHECK_PERMISSION_NEW = new ArrayList<>(Arrays.asList(CHECK_PERMISSION));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            CHECK_PERMISSION_NEW.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        for(String strCheckPermission : CHECK_PERMISSION_NEW) {

            if (ContextCompat.checkSelfPermission(this, strCheckPermission) != PackageManager.PERMISSION_GRANTED) {
                //권한 팝업창 이전에 컨펌창이 필요할 경우를 위한 변수
                WInfo.confirmPermission(this, false);
                permissions.add(strCheckPermission);
            }
        }

        // If nothing is missing, the callback runs right away; otherwise the result comes back
        // through onRequestPermissionsResult.
        if (permissions.size() == 0) {
            doRunOnUiThread();
        } else {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), ActivityReq.REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean is_all_granted = true;
        if (requestCode == ActivityReq.REQUEST_PERMISSION) {
            // A single denial in the results is enough to show the blocking dialog.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    is_all_granted = false;
                }
            }

            if (!is_all_granted) {
                // The dialog cannot be cancelled: the user either opens the app's settings page or
                // finishes the activity.
                showAlert("고객님의 편리한 앱 이용을 위해\n아래 접근권한의 허용이 필요합니다. \n\n - 전화(필수)\n최초 실행시 디바이스 식별을 위하여 이 기능에 접근합니다.\n\n- 알림(필수)\n 스플래시 메세지 알림을 위하여 이 기능에 접근합니다.",
                        "권한 설정하러 가기", (DialogInterface dialog, int which) -> {
                            try {
                                Intent setting_intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                setting_intent.setData(Uri.parse("package:" + getPackageName()));
                                // Returning from the settings screen lands in onActivityResult,
                                // which checks the permissions again.
                                startActivityForResult(setting_intent, ActivityReq.REQUEST_PERMISSION_SETTING);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }, "앱 종료하기", (DialogInterface dialog, int which) -> finish());
            } else {
                doRunOnUiThread();
            }
        }
    }

    private void showAlert(String message, String bText, DialogInterface.OnClickListener okListener, String cText, DialogInterface.OnClickListener nokListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(bText, okListener);
        builder.setNegativeButton(cText, nokListener);
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ActivityReq.REQUEST_PERMISSION_SETTING) {
            // Passing null keeps the callback stored by the earlier initPermission call.
            initPermission(null);
        }
    }

    /**
     * Returns the first WebRootFragment in the manager's list, or null when none has been added.
     */
    public WebRootFragment webRootFragment(){
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        WebRootFragment rootFragment = null;
        for (Fragment fragment : fragmentList){
            if(fragment instanceof WebRootFragment){
                rootFragment = (WebRootFragment)fragment;
                break;
            }
        }

        return rootFragment;
    }

    /**
     * Same lookup for the intro fragment; returns null when none is present.
     */
    public StartIntroFragment introFragment(){
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        StartIntroFragment introFragment = null;
        for (Fragment fragment : fragmentList){
            if(fragment instanceof StartIntroFragment){
                introFragment = (StartIntroFragment)fragment;
                break;
            }
        }

        return introFragment;
    }

    private Fragment currentFragment(){
        return getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private void doRunOnUiThread(){
        // Runs the stored permissionAfter callback on the UI thread.
        runOnUiThread(permissionAfter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onNewIntent here does not call setIntent, so the tracker gets the intent that launched
        // the activity.
        WSTracker.getInstance().onResume(this, getIntent());
    }
}
