/*
 * WebView subclass that sets up the app's page environment in one initView call and adds scroll,
 * navigation and download helpers. initView applies settings, registers a JavaScript bridge named
 * "wisa", installs the chrome and web clients, and loads the first URL only after a cookie has
 * been created. The overridden client setters keep typed references that appendCssMap, home and
 * the result-forwarding methods rely on, so those must be called after initView. Scroll offsets
 * become vertical deltas for registered listeners. Downloads are split by scheme: data URLs are
 * decoded in the app, blob URLs are fetched by the page, and anything else goes to
 * DownloadManager.
 */
package kr.co.fenlera.base.core;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.base.component.BridgeEvent;
import kr.co.fenlera.base.component.WChromeClient;
import kr.co.fenlera.base.component.WWebClient;
import kr.co.fenlera.common.tools.AppUtils;
import kr.co.fenlera.common.tools.CookieTools;
import kr.co.fenlera.common.tools.WInfo;
import kr.co.fenlera.common.tracker.WSTracker;

public class WWebView  extends WebView {

    /**
     * 웹뷰 스크롤 시 콜백
     */
    public interface WWebViewScrollListener {
        /**
         * Y축 이동량 카운팅
         * @param dy {
         *      음수 => 스크롤 업
         *      양수 => 스크롤 다운
         * }
         */
        void onScrollDy(int dy);
    }
    public interface WWebViewPageListener {
        void onPageStart(WWebClient webClient);
    }

    /**
     * Each listener gets every vertical delta, in the order it was added.
     */
    private List<WWebViewScrollListener> scrollListeners = new ArrayList<>();
    /**
     * Called whenever a web client is set, so a listener added before initView sees the new
     * client; one added later waits for the next setWebViewClient.
     */
    private List<WWebViewPageListener> pageListeners = new ArrayList<>();

    private Fragment fragment;
    private WChromeClient chromeClient;
    private WWebClient wWebClient;
    /**
     * Target of home(); null when initView was given no home URL.
     */
    private String homeUrl;

    private BridgeEvent bridgeEvent;


    public WWebView(Context context) {
        super(context);
    }
    public WWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView(Fragment fragment) {
        initView(fragment, null, null, null);
    }
    public void initView(Fragment fragment, String url, Map<String, String> headers) {
        // Uses the same URL as both home page and first page; every overload funnels into the
        // four-argument form.
        initView(fragment, url, url, headers);
    }
    public void initView(Fragment fragment, String url) {
        initView(fragment, url, url, null);
    }
    public void initView(Fragment fragment, String homeUrl, String url) {
        initView(fragment, homeUrl, url, null);
    }
    public void initView(Fragment fragment, String homeUrl, String url, Map<String, String> headers) {
        WebViewSetting.load(fragment.getContext(), this);
        this.fragment = fragment;
        this.homeUrl = homeUrl;
        // Pages reach BridgeEvent through the window object "wisa"; the field keeps the bridge for
        // result forwarding.
        addJavascriptInterface(bridgeEvent = new BridgeEvent(fragment, this), "wisa");
        WSTracker.getInstance().setJavascriptInterface(this);
        setWebChromeClient(new WChromeClient(fragment));
        // The overridden setter stores this client in wWebClient, so it must run before
        // setIntercept below.
        setWebViewClient(new WWebClient(this, fragment));
        // The first page is loaded from the cookie callback, so the request goes out after the
        // access-device cookie step finishes; headers are sent only when some were given.
        CookieTools.create_cookie(fragment.getContext(), "wisamall_access_device=APP", (c, s)-> {
            Log.v("debbbbbug : ", url + " , " + c.toString());
            if(headers == null) {
                loadUrl(url);
            } else {
                loadUrl(url, headers);
            }
        });

        // A fragment that implements the intercept interface is handed to the web client.
        if(fragment instanceof WWebClient.OnWebViewClientIntercept) {
            wWebClient.setIntercept((WWebClient.OnWebViewClientIntercept)fragment);
        }



        setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> {
            // A data URL carries its content inline, so it is decoded and written directly.
            if(downloadUrl.startsWith("data:")) {
                try {
                    createAndSaveFileFromBase64Url(downloadUrl);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if(downloadUrl.startsWith("blob:")) {
                // A blob URL exists only inside the page, so the page fetches it, turns it into a
                // data URL and clicks a download link, which comes back through this listener on
                // the data branch; the URL and mimetype are inserted into the script unescaped.
                String javaScript = "javascript: " +
                    "var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '"+ downloadUrl +"', true);" +
                    "xhr.setRequestHeader('Content-type','" + mimetype + ";charset=UTF-8');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blobFile = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blobFile);" +
                    "        reader.onloadend = function() {" +
                    "            let tag = document.createElement('a');" +
                    "            tag.setAttribute('href',reader.result);" +
                    "            tag.setAttribute('download','');" +
                    "            tag.click();" +
                    "        }" +
                    "    }" +
                    "};xhr.send();";
                evaluateJavascript(javaScript, null);

            } else {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(downloadUrl));
                String fileName = URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype);

                // Copies the WebView's cookies and user agent so the download request carries the
                // same session as the page.
                req.addRequestHeader("cookie", CookieManager.getInstance().getCookie(downloadUrl));
                req.addRequestHeader("User-Agent", userAgent);

                req.setDescription(WInfo.getAppName(getContext()) + " 파일 다운로드중");
                req.setTitle(fileName);

                req.allowScanningByMediaScanner();
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(req);
            }
        });
    }

    public String createAndSaveFileFromBase64Url(String url) throws IOException {
        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        // Takes the text between the first "/" and the end of the media type: for
        // "data:image/png;base64,..." the head "data:image/png" has length 14 and "/" is at 10,
        // giving "png", so the file is named with the current millisecond time plus ".png".
        String filetype = url.substring(url.indexOf("/") + 1, url.split("[;,]")[0].length());
        String filename = System.currentTimeMillis() + "." + filetype;
        File file = new File(path, filename);
        if(!path.exists()) {
            path.mkdirs();
        }
        if(!file.exists()) {
            file.createNewFile();
        }
        String base64EncodedString = url.substring(url.indexOf(",") + 1);
        // With ";base64," the payload is Base64-decoded; otherwise it is percent-decoded and
        // encoded with the platform default charset.
        byte[] decodedBytes = url.contains(";base64,") ? Base64.decode(base64EncodedString, Base64.DEFAULT) : Uri.decode(base64EncodedString).getBytes();
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(decodedBytes);
        }

        //Tell the media scanner about the new file so that it is immediately available to the user.
        String mimeType = url.substring(url.indexOf(":") + 1, url.indexOf("/"));

        MediaScannerConnection.scanFile(getContext(), new String[] { file.toString() }, null,
                (scannedPath, uri) -> {

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mimeType + "/*");

                    PendingIntent pIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
                    NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The channel id is the account ID; on Android 8 and later a channel must
                        // exist before notify.
                        NotificationChannel channel = new NotificationChannel(WInfo.getAccountID(getContext()), AppUtils.getApplicationName(getContext()) + " 알림", NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(channel);
                    }

                    Notification noti = new NotificationCompat.Builder(getContext(), WInfo.getAccountID(getContext()))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentText(WInfo.getAppName(getContext()) + " 파일 다운로드")
                            .setContentTitle(filename)
                            .setContentIntent(pIntent)
                            .build();

                    // Auto-cancel removes the notification when it is tapped.
                    noti.flags |= Notification.FLAG_AUTO_CANCEL;
                    // A fixed id, so each new saved-file notification replaces the previous one.
                    notificationManager.notify(85851, noti);
                });

        return file.toString();
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        // Only a WChromeClient is accepted; any other client throws ClassCastException after super
        // has already installed it.
        this.chromeClient = (WChromeClient)client;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        // Same cast rule as above; the new client is then handed to every page listener.
        this.wWebClient = (WWebClient)client;

        for(WWebViewPageListener listener : this.pageListeners) {
            listener.onPageStart(wWebClient);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Positive when the content moves further down, negative when it moves back up; horizontal
        // change is ignored.
        int dy = t - oldt;
        for(WWebViewScrollListener listener: this.scrollListeners) {
            listener.onScrollDy(dy);
        }
    }

    public void appendCssMap(String name, String cssCode) {
        // Requires initView first, since wWebClient is null before that.
        wWebClient.appendCssMap(name, cssCode);
    }

    public void addWScrollListener(WWebViewScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addWPageListener(WWebViewPageListener listener) {
        pageListeners.add(listener);
    }

    public WChromeClient getChromeClient() {
        return this.chromeClient;
    }

    public WWebClient getWebClient() {
        return this.wWebClient;
    }

    public void back() {
        if(canGoBack()) {
            goBack();
        } else {
            // fragment is null before initView; the cast requires the host activity to be a
            // WBaseActivity.
            if(fragment != null) {
                ((WBaseActivity)fragment.getActivity()).toast("이동할 페이지가 없습니다.");
            }
        }
    }

    public void next() {
        if(canGoForward()) {
            goForward();
        } else {
            if(fragment != null) {
                ((WBaseActivity)fragment.getActivity()).toast("이동할 페이지가 없습니다.");
            }
        }
    }

    public void home() {
        // Does nothing when no home URL was given, e.g. after initView(fragment).
        if(this.homeUrl != null) {
            loadUrl(this.homeUrl);
            wWebClient.clearHistory();
        }
    }

    public void move_url(String url) {
        // Example with API base B: B itself gets "?" plus the URL params, absolute http or https
        // URLs and javascript URLs load as they are, and "event/list" becomes B + "/event/list".
        if(url.equals(WInfo.getAPI_URL(getContext()))) {
            loadUrl(url+ "?" + WInfo.getUrlParam(getContext()));
        } else if(url.startsWith("http://") || url.startsWith("https://")) {
            loadUrl(url);
        } else if(url.startsWith("javascript")) {
            loadUrl(url);
        } else {
            loadUrl(WInfo.getAPI_URL(getContext())+"/"+url);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the bridge and the chrome client receive every result; before initView bridgeEvent
        // and chromeClient are null.
        bridgeEvent.onActivityResult(requestCode, resultCode, data);
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        bridgeEvent.onRequestPermissionsResult(requestCode, permissions, grantResults);
        chromeClient.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
