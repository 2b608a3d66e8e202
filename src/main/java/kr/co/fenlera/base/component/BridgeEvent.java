/*
 * Exposes native device features to the page running in a WWebView through @JavascriptInterface
 * methods, each of which either returns a string at once or records a JavaScript callback name and
 * answers later. Asynchronous methods store the callback in activityCallback under a request code
 * and then start an activity, a permission request, a GPS lookup or an HTTP call. Each of those
 * ends in response_activity_callback_webview, which runs the stored callback with a JSON argument
 * on the UI thread. The hosting fragment must forward its onActivityResult and
 * onRequestPermissionsResult calls here. Permission results with codes other than the GPS one are
 * passed on to the web view's chrome client.
 */
package kr.co.fenlera.base.component;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Method;

import kr.co.fenlera.base.core.WMainActivity;
import kr.co.fenlera.base.core.WNofiActivity;
import kr.co.fenlera.base.core.WSettingActivity;
import kr.co.fenlera.base.core.WWebView;
import kr.co.fenlera.base.core.dialog.ConfirmDialog;
import kr.co.fenlera.common.ActivityReq;
import kr.co.fenlera.common.AppProperties;
import kr.co.fenlera.common.GPSCallback;
import kr.co.fenlera.common.http.ApiFormApp;
import kr.co.fenlera.common.http.ResourceBase;
import kr.co.fenlera.common.tools.AppUtils;
import kr.co.fenlera.common.tools.ScriptTools;
import kr.co.fenlera.common.tools.WInfo;

import org.json.JSONException;
import org.json.JSONObject;

import rsea.tool.http.RSHttp;
import rsea.tool.http.resource.HttpBaseResource;
import rsea.tool.util.PhoneManager;

public class BridgeEvent {

    /**
     * Request codes double as keys into activityCallback; the contact, account and scanner codes
     * are also passed to startActivityForResult, so onActivityResult matches results on them.
     */
    public static final int FILE_RESPONSE = 10;
    public static final int CONTACT_RESPONSE = 40;
    public static final int GPS_RESPONSE = 30;
    public static final int ACCOUNT_RESPONSE = 50;
    public static final int SCANNER_RESPONSE = 60;
    public static final int MARKETING_AGREE_RESPONSE = 70;

    private Fragment fragment;
    private WWebView webView;
    private SparseArray<String> javascriptCallback = new SparseArray<>();
    /**
     * Holds the latest JavaScript function name per request code; a second call with the same code
     * replaces the earlier name, so only the most recent caller is answered.
     */
    private SparseArray<String> activityCallback = new SparseArray<>();
    String TAG = "[WB]BridgeEvent ";

    public BridgeEvent(Fragment fragment, WWebView webView) {
        this.fragment = fragment;
        this.webView = webView;
    }

    /**
     * Stores the id and password with WInfo, then sends two requests in one session: one marks the
     * member as logged in and one pairs the stored push token with the member id. Both requests
     * read the id back from WInfo, so the save must come first. Errors are only printed and
     * nothing is returned to the page.
     */
    @JavascriptInterface
    public void saveMinfo(final String user_id, final String pass_wd) {
        try {
            final JSONObject userInfo = new JSONObject();
            userInfo.put("userId", user_id);
            userInfo.put("password", pass_wd);
            WInfo.setUserInfo(fragment.getContext(), userInfo);
            RSHttp.session(fragment.getContext(), "set_login_stat")
                    .progress(false)
                    .showError(false)
                    .req(
                            new ApiFormApp(fragment.getContext()).ap("mode", "set_login_stat").ap("pack_name", AppProperties.getInstance().get("app.id"))
                                    .ap("login_stat", "Y")
                                    .ap("member_id", WInfo.getUserInfo(fragment.getContext()).optString("userId")),
                            new ApiFormApp(fragment.getContext()).ap("mode", "matching").ap("pack_name", AppProperties.getInstance().get("app.id"))
                                    .ap("token", WInfo.getGCM_KEY(fragment.getContext()))
                                    .ap("member_id", WInfo.getUserInfo(fragment.getContext()).optString("userId"))
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the callback, then asks GPSManager for a fix if both location permissions are held
     * and answers {lat, lng}. Without those permissions it requests both, and
     * onRequestPermissionsResult calls this method again with the stored callback once they are
     * granted.
     */
    @JavascriptInterface
    public void location(String callback_func) {
        activityCallback.put(GPS_RESPONSE, callback_func);

        if (ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // GPS module is optional and loaded by reflection
                Object gps = Class.forName("kr.co.fenlera.func_gps.GPSManager").getConstructor(Context.class).newInstance(fragment.getContext());
                // The method is looked up by name, so this class needs no compile-time reference
                // to the GPS module; if the class is absent, the exception is caught below and the
                // page gets no answer.
                Method method = gps.getClass().getMethod("requestGPS", GPSCallback.class);
                method.invoke(gps, new GPSCallback() {
                    @Override
                    public void cbGPSResult(double latitude, double longitude, float accuracy) {
                        JSONObject obj = new JSONObject();
                        // A latitude of exactly 0 is treated as no fix, and the page then receives
                        // an empty object.
                        if (latitude != 0) {
                            try {
                                obj.put("lat", latitude);
                                obj.put("lng", longitude);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        response_activity_callback_webview(GPS_RESPONSE, obj);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, ActivityReq.REQUEST_GPS);
        }
    }

    /**
     * Checks only the GPS provider and returns "Y" or "N"; network-based location is not
     * considered.
     */
    @JavascriptInterface
    public String isGpsEnabled() {
        LocationManager locationManager = (LocationManager) fragment.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isGPSOn ? "Y" : "N";
    }

    @JavascriptInterface
    public void goGPSConfig() {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        fragment.startActivity(intent);
    }

    @JavascriptInterface
    public String version() {
        return WInfo.getVersion(fragment.getContext());
    }

    @JavascriptInterface
    public String deviceId() {
        return WInfo.getUDID(fragment.getContext());
    }

    @JavascriptInterface
    public String os_version() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Opens the phone-number picker; the chosen row's name and number are read in onActivityResult
     * and sent as {name, number}.
     */
    @JavascriptInterface
    public void contact(String callback_func) {
        activityCallback.put(CONTACT_RESPONSE, callback_func);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        fragment.startActivityForResult(intent, CONTACT_RESPONSE);
    }

    /**
     * Returns the line number as normalized by PhoneManager.getGeneralPhone. It returns an empty
     * string when neither READ_SMS nor READ_PHONE_STATE is granted, or when the lookup throws.
     */
    @JavascriptInterface
    public String telephone() {
        if ((ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
            return "";
        } else {
            try {
                TelephonyManager telManager = (TelephonyManager) fragment.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                String phoneNumber = telManager.getLine1Number();
                return PhoneManager.getGeneralPhone(fragment.getContext(), phoneNumber);
            } catch (Exception e) {
                e.printStackTrace();
                return "";

            }
        }
    }

    /**
     * Answers at once with {name, type} when exactly one account is visible and with {} when none
     * are. With two or more it opens the system chooser preselected on the first account, and the
     * choice arrives in onActivityResult.
     */
    @JavascriptInterface
    public void account(String callback_func) {
        activityCallback.put(ACCOUNT_RESPONSE, callback_func);
        Account[] accounts = AccountManager.get(fragment.getContext()).getAccounts();

        if (accounts.length == 1) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", accounts[0].name);
                obj.put("type", accounts[0].type);
                response_activity_callback_webview(ACCOUNT_RESPONSE, obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (accounts.length == 0) {
            response_activity_callback_webview(ACCOUNT_RESPONSE, new JSONObject());
        } else {
            Intent intent = AccountManager.newChooseAccountIntent(accounts[0], null, null, false, null, null, null, null);
            fragment.startActivityForResult(intent, ACCOUNT_RESPONSE);
        }
    }

    /**
     * Expects JSON such as {"url": "..."}; a missing url key shares an empty string because
     * optString is used, while malformed JSON is only logged.
     */
    @JavascriptInterface
    public void shareUrl(String json_info) {
        try {
            JSONObject info = new JSONObject(json_info);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_TEXT, info.optString("url"));

            fragment.startActivity(Intent.createChooser(intent, "공유하기"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The capture activity is found by class name at run time, so it must be present in the app;
     * its result comes back through onActivityResult as {text, format}.
     */
    @JavascriptInterface
    public void scanner(String callback_func) {
        activityCallback.put(SCANNER_RESPONSE, callback_func);
        // JavascriptInterface methods are called on a background thread, so the activity launch is
        // posted to the UI thread.
        fragment.getActivity().runOnUiThread(() -> {
            try {
                Intent intent = new Intent(fragment.getContext(), Class.forName("com.google.zxing.client.android.CaptureActivity"));
                fragment.startActivityForResult(intent, SCANNER_RESPONSE);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        });
    }

    @JavascriptInterface
    public void goSetting() {
        fragment.getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(fragment.getContext(), WSettingActivity.class);
            fragment.startActivity(intent);
        });
    }

    @JavascriptInterface
    public void goNotice() {
        fragment.getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(fragment.getContext(), WNofiActivity.class);
            fragment.startActivityForResult(intent, ActivityReq.REQUEST_NOTI);
        });

    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing WMainActivity back to the front instead of
     * stacking a new one, and the type and page extras are delivered to it.
     */
    @JavascriptInterface
    public void movePage(String url) {
        fragment.getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(fragment.getContext(), WMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("type", "load_page");
            intent.putExtra("page", url);
            fragment.getActivity().startActivity(intent);
        });
    }

    @JavascriptInterface
    public void browserUrl(String url) {
        fragment.getActivity().runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                fragment.getActivity().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Fetches the push-agreement status and answers {result: ...} taken from the first resource's
     * body. On failure the page's callback is not called.
     */
    @JavascriptInterface
    public void marketingAgree(String callback_func) {

        activityCallback.put(MARKETING_AGREE_RESPONSE, callback_func);
        RSHttp.session(fragment.getContext(), "get_push_agree_tot").callback(new RSHttp.RSHttpCallback() {
            @Override
            public void cbRSHttpSuccess(String s, HttpBaseResource... httpBaseResources) {
                JSONObject resultJson = new JSONObject();
                try {
                    resultJson.put("result", httpBaseResources[0].body().optString("result"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                response_activity_callback_webview(MARKETING_AGREE_RESPONSE, resultJson);
            }

            @Override
            public void cbRSHttpFail(String s, int i, HttpBaseResource... httpBaseResources) {

            }
        })
                .progress(false)
                .showError(false)
                .req(
                        ResourceBase.instance(ApiFormApp.class, fragment.getContext()).ap("mode", "get_push_agree_tot")
                                .ap("pack_name", AppProperties.getInstance().get("app.id"))
                );
    }

    /**
     * Shows a dialog built from JSON with title and content keys; getString throws when either key
     * is missing, and then no dialog is shown. OK stores agreement "Y" and cancel stores "N"
     * through AppUtils.setSendAgree, with empty completion callbacks. Because the dialog is not
     * cancelable, only those two buttons close it.
     */
    @JavascriptInterface
    public void marketingPopup(String json_info) {
        fragment.getActivity().runOnUiThread(() -> {

            ConfirmDialog dialog = new ConfirmDialog(fragment.getContext());

            try {
                JSONObject info = new JSONObject(json_info);

                dialog.titleText(info.getString("title"));
                dialog.msgText(info.getString("content"));
                dialog.okText("동의");
                dialog.cancelText("미동의");

                dialog.setOkListener((dialogInterface, i) -> AppUtils.setSendAgree(fragment.getContext(), "Y", () -> {
                }));

                dialog.setCancelListener((dialogInterface, i) -> AppUtils.setSendAgree(fragment.getContext(), "N", () -> {
                }));

                dialog.setCancelable(false);
                dialog.show();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Handles only successful contact, account and scanner results; cancelled results and other
     * request codes produce no callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CONTACT_RESPONSE && resultCode == Activity.RESULT_OK) {
            // Queries the picked phone URI for display name and number; column indices 0 and 1
            // follow the order of this projection.
            Cursor cursor = fragment.getContext().getContentResolver().query(data.getData(), new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            cursor.moveToFirst();
            String name = cursor.getString(0);
            String number = cursor.getString(1);
            cursor.close();
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", name);
                obj.put("number", number);
                response_activity_callback_webview(CONTACT_RESPONSE, obj);
            } catch (JSONException e) {
            }

        } else if (requestCode == ACCOUNT_RESPONSE && resultCode == Activity.RESULT_OK) {
            // Reads the account chooser's result extras by their literal key names.
            String accountType = data.getStringExtra("accountType");
            String authAccount = data.getStringExtra("authAccount");

            try {
                JSONObject obj = new JSONObject();
                obj.put("name", authAccount);
                obj.put("type", accountType);

                response_activity_callback_webview(ACCOUNT_RESPONSE, obj);
            } catch (JSONException e) {
            }

        } else if (requestCode == SCANNER_RESPONSE && resultCode == Activity.RESULT_OK) {

            JSONObject obj = new JSONObject();
            try {
                obj.put("text", data.getStringExtra("text"));
                obj.put("format", data.getStringExtra("format"));

                response_activity_callback_webview(SCANNER_RESPONSE, obj);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * Calls location again only when both location permissions are now granted, so a denial leaves
     * the page without an answer. Any other request code is handed to the web view's chrome
     * client.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == ActivityReq.REQUEST_GPS) {
            if (ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.location(activityCallback.get(GPS_RESPONSE));
            }
        } else {
            webView.getChromeClient().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Posts to the UI thread because WebView calls belong there; if no callback name was stored
     * for the key, nothing is sent. ScriptTools.script combines the function name with the JSON
     * text before loadUrl runs it.
     */
    private void response_activity_callback_webview(final int response_key, final JSONObject json) {
        fragment.getActivity().runOnUiThread(() -> {
            if (activityCallback.get(response_key) != null)
                webView.loadUrl(ScriptTools.script(activityCallback.get(response_key), json.toString()));
        });
    }

}
