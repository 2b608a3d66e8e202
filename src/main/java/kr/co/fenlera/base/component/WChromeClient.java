/*
 * Customizes the WebChromeClient of a WebFragment: it animates the page-load progress bar, shows
 * JavaScript alert and confirm as native dialogs, and opens pop-up windows in a stacked
 * WebSubFragment. It also serves file inputs with a gallery-or-camera chooser and brokers
 * geolocation and camera permissions. The file chooser and permission flows each have two halves:
 * the request side stores a callback or PermissionRequest in a field, and the fragment must
 * forward onActivityResult and onRequestPermissionsResult here to complete them. The constructor
 * casts its argument, so it must be a WebFragment.
 */
package kr.co.fenlera.base.component;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.base.core.WWebView;
import kr.co.fenlera.base.core.fragments.WebFragment;
import kr.co.fenlera.base.core.fragments.WebSubFragment;
import kr.co.fenlera.common.ActivityReq;
import kr.co.fenlera.common.AppProperties;
import kr.co.fenlera.common.tools.AppUtils;
import kr.co.fenlera.common.tools.GetCameraTool;
import kr.co.fenlera.common.tools.WInfo;

public class WChromeClient extends WebChromeClient {
    private static final String TAG = "WChromeClient";
    public static final int FILECHOOSER_REQ_CODE = 2002;
    /**
     * Pending file-input callback; at most one is kept, and replacing or finishing it answers it
     * first.
     */
    public ValueCallback<Uri[]> filePathCallback;
    private ProgressBar progress_bar;

    /**
     * Output location handed to the camera app; it is used as the result when the returned intent
     * carries no data URI.
     */
    private Uri cameraImageUri = null;

    private String gpsOrigin;
    private GeolocationPermissions.Callback gpsPermission;
    /**
     * Web permission requests waiting on the CAMERA runtime permission; at most one is held, since
     * each new one clears the list.
     */
    private List<PermissionRequest> permissionReqs = new ArrayList<>();

    private WebFragment fragment;

    public WChromeClient(Fragment fragment) {
        this.fragment = (WebFragment) fragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The bar is looked up on the first progress event and then cached.
        if (progress_bar == null) {
            progress_bar = fragment.getView().findViewById(R.id.wisa_webview_progress);
        }
        // A value lower than the current one means a new load has started, so the bar is reset
        // first; for example, at 100 a new value of 10 resets the bar to 0 and then animates it to
        // 10.
        if (newProgress < progress_bar.getProgress()) {
            progress_bar.setProgress(0);
        }

        ObjectAnimator animation = ObjectAnimator.ofInt(progress_bar, "progress", newProgress);
        animation.setDuration(500);
        animation.start();
    }

    /**
     * Shows the message in a non-cancelable dialog titled with the app name, and returns true so
     * the WebView does not show its own alert.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(fragment.getContext())
                .setTitle(AppUtils.getApplicationName(fragment.getContext()))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> result.confirm()).setCancelable(false)
                .create()
                .show();
        result.confirm();
        return true;
    }

    /**
     * Maps OK to confirm and Cancel to cancel; the dialog cannot be dismissed any other way.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(fragment.getContext())
                .setTitle(AppUtils.getApplicationName(fragment.getContext()))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> result.confirm())
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> result.cancel()).setCancelable(false)
                .create()
                .show();

        return true;
    }


    /**
     * Allows only one pop-up per fragment: while isOpenNewWindow is set, the request is refused.
     * Otherwise a new WWebView is placed in a WebSubFragment, added over main_fragment with a
     * back-stack entry, and handed back through the transport message so the pop-up's content
     * loads in it.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        Log.d(TAG, "onCreateWindow: " + fragment.isOpenNewWindow() + " " + fragment);

        if (fragment.isOpenNewWindow()) {
            return false;
        }
        fragment.setOpenNewWindow(true);
        Log.d("mypayopen", "onCreateWindow: 1");
        WWebView newWebView = new WWebView(fragment.getContext());

        WebSubFragment subFragment = (WebSubFragment) Fragment.instantiate(fragment.getActivity(), WebSubFragment.class.getName());
        subFragment.setOpener(fragment);

        subFragment.setWebView(newWebView);
        fragment.getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.window_enter, 0, 0, R.anim.window_exit)
                .add(R.id.main_fragment, subFragment, "WebSubFragment")
                .addToBackStack("WebSubFragment")
                .commitAllowingStateLoss();
        Log.d("mypayopen", "onCreateWindow: 2");
        // Without a transport the sub fragment stays added, but the window request is reported as
        // not handled.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        if (transport != null) {
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            Log.d("mypayopen", "onCreateWindow: 3");
            return true;
        }

        return false;
    }


    /**
     * Pops the back stack to remove the sub fragment. When this client belongs to a
     * WebSubFragment, it also clears the opener's flag so the opener can open another window.
     */
    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);

        Log.d("mypayclose", "onCloseWindow: ");
        try {
            fragment.getFragmentManager().popBackStack();
        } catch (Exception e) {
            Log.e("[Be]", "popBackStack: " + e.getMessage());
        }
        if (fragment instanceof WebSubFragment && ((WebSubFragment) fragment).opener() != null) {
            ((WebSubFragment) fragment).opener().setOpenNewWindow(false);
            ((WebSubFragment) fragment).setOpener(null);
        }


    }


    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {

        runChooser(filePathCallback);

        return true;

    }

    /**
     * An earlier pending callback is answered with null before it is replaced, so that file input
     * is released.
     */
    private void runChooser(ValueCallback<Uri[]> filePathCallback) {
        Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;

        // Prepares a jpg file exposed through the FileProvider authority app.id + ".provider",
        // which must match the provider declared in the manifest.
        File tempFile = GetCameraTool.generateFile(fragment.getActivity(), "jpg");
        cameraImageUri = FileProvider.getUriForFile(fragment.getActivity(), AppProperties.getInstance().get("app.id") + ".provider", tempFile);

        imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);


        Intent albumIntent = new Intent(Intent.ACTION_PICK);
        albumIntent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        albumIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // The gallery pick is the chooser's main target, and camera capture is offered as an extra
        // initial option.
        Intent fileChooserIntent = Intent.createChooser(albumIntent, "사진 가져올 방법을 선택하세요.");
        fileChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{imageIntent});

        fragment.startActivityForResult(fileChooserIntent, FILECHOOSER_REQ_CODE);

    }

    /**
     * Completes the pending file input. On OK, a missing intent or data URI falls back to
     * cameraImageUri, and parseResult turns it into the Uri array; any other result code answers
     * null. The callback is cleared afterwards so it is answered only once.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        if (requestCode == FILECHOOSER_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (filePathCallback == null) return;
                if (data == null) data = new Intent();
                // camera capture returns no data; use the prepared output uri
                if (data.getData() == null) data.setData(cameraImageUri);
                Log.d(TAG, "onActivityResult: "+data.getDataString());
                filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
                filePathCallback = null;
            } else {
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    /**
     * Grants the origin at once, without remembering it, when both location permissions are held.
     * Otherwise it keeps the origin and callback and asks the user, finishing in
     * onRequestPermissionsResult.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
        Log.d(TAG, "onGeolocationPermissionsShowPrompt: " + origin);
        if (ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
        } else {

            gpsPermission = callback;
            gpsOrigin = origin;
            fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, ActivityReq.REQUEST_CODE_GPS);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == ActivityReq.REQUEST_CODE_GPS) {
            // Both entries must be granted, in the FINE then COARSE order they were requested in;
            // an empty array, as after a cancelled dialog, counts as refusal. The answer is
            // retained by WebView for the origin.
            boolean accept = grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED;
            if (this.gpsPermission != null) {
                this.gpsPermission.invoke(gpsOrigin, accept, true);
            }
        } else if (requestCode == ActivityReq.REQUEST_CODE_CAMERA) {

            // Grants video capture to each stored request, then empties the list.
            if (this.permissionReqs.size() == 0) {
                return;
            }

            for (PermissionRequest request : this.permissionReqs) {
                try {

                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.permissionReqs.clear();
        }
    }

    /**
     * Only requests whose origin host equals the API URL's host are considered. For those, the
     * first video-capture resource is granted at once if CAMERA is held; otherwise the request is
     * parked in permissionReqs while CAMERA is requested. A parse failure returns without granting
     * or denying.
     */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // The origin Uri is turned into text so that URL can parse it and compare hosts.
        String origin = String.valueOf(request.getOrigin());

        String api_url = WInfo.getAPI_URL(fragment.getContext());

        try {
            URL origin_url = new URL(origin);
            URL api_url_parsed = new URL(api_url);
            // hostname이 API 서버와 다르면 권한을 부여하지 않음
            if(! origin_url.getHost().equals(api_url_parsed.getHost())){
                return;
            }

            for (String resource : request.getResources()) {
                Log.d(TAG, "onPermissionRequest: " + resource);
                if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    if (ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                        permissionReqs.clear();
                        permissionReqs.add(request);
                        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, ActivityReq.REQUEST_CODE_CAMERA);
                        return;
                    } else {

                        request.grant(new String[]{resource});
                        return;
                    }

                }
            }
        } catch (Exception e) {
        }

    }


}
