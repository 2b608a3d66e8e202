/*
 * Static helpers for an Android app that read device, network and package details and keep app
 * settings in one private SharedPreferences file named by PREF_APP. Each setter opens an editor
 * through getEditor, writes one key and calls commit(). Each getter reads the same key through
 * getPreference with a fixed default, so a setter and its getter must use identical key strings.
 * Most string setters trim their argument first, so a null argument fails there. getCacheVersion
 * merges a stored version with the installed one, and user info is stored only after passing
 * through PasswordEncryption.
 */
package kr.co.fenlera.common.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

import org.json.JSONObject;

import rsea.tool.util.PasswordEncryption;

public class WInfo {

	/**
	 * File name for every stored setting; getPreference and getEditor both open it in
	 * MODE_PRIVATE, so getters see what setters committed.
	 */
	private static String PREF_APP = "_pref_app";
	
	public static String getPackage(Context activity){
        return activity.getPackageName();
    }

    public static String getVersion(Context activity){
        PackageInfo pInfo = null;
        try {
            // Flag 0 asks for no extra package data; only versionName is read from the result.
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionName;
    }

	// Returns the higher of the cached version and the installed app version.
	public static String getCacheVersion(Context activity){
		
		try {
			String cacheVersion = getPreference(activity).getString("kCacheVersion","");
			String appVersion = getVersion(activity);
			// Splitting on an escaped dot gives numeric segments, e.g. cache 1.2.10 against app
			// 1.2.9 compares 1=1, 2=2, then 10>9 and returns the cached value.
			String[] cv = cacheVersion.split("\\.");
			String[] av = appVersion.split("\\.");
			// Versions with different segment counts are not compared; an empty stored value
			// splits into one empty segment, so against a three-part app version the app version
			// wins.
			if(cv.length != av.length){
				return appVersion;
			}
			for(int i=0; i<av.length; i++){
				int cvi = Integer.valueOf(cv[i]);
				int avi = Integer.valueOf(av[i]);
				if(cvi > avi){
					return cacheVersion;
				} else if(cvi < avi){
					return appVersion;
				}
			}
			
			// Every segment is numerically equal, so the installed version is returned.
			return appVersion;
		} catch (Exception e) {
			// A non-numeric segment makes Integer.valueOf throw; e.g. an empty cache against a
			// one-segment app version lands here and falls back to the installed version.
			return getVersion(activity);
		}
		
	}
	public static void setCacheVersion(Context activity, String cacheVersion){

		// Stored untrimmed; getCacheVersion parses it, so surrounding spaces make Integer.valueOf
		// throw and the installed version is used instead.
		getEditor(activity).putString("kCacheVersion", cacheVersion).commit();
	}
	
	public static String getUDID(Context activity){
		
		TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Device identifiers are restricted from Android 10, so only ANDROID_ID is used.
			String deviceUUID = Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	        // Both halves are derived only from the ANDROID_ID hash, so the UUID stays the same
	        // for as long as ANDROID_ID does; the low half ORs the shifted hash with the
	        // sign-extended hash.
	        long mostSigBits = deviceUUID.hashCode();
	        long leastSigBits = ((long) deviceUUID.hashCode()) << 32 | deviceUUID.hashCode();
	        return new UUID(mostSigBits, leastSigBits).toString();
		}
		// String concatenation turns a null identifier into the text null, so hashCode is never
		// called on null here.
		String tmDevice = "" + telephonyManager.getDeviceId();
		String tmSerial = "" + telephonyManager.getSimSerialNumber();
		long androidId = ("" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)).hashCode();
		// The ANDROID_ID hash fills the high 64 bits; the low 64 bits hold the device id hash
		// shifted up 32, ORed with the SIM serial hash.
		UUID d = new UUID(androidId, ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return d.toString();
	}
	
	// Get features.
	public static String getCountryCode(Context activity){
	    TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
	    String countryCode = "";
	    // The network ISO code is uppercased to match locale country codes; when the telephony
	    // service reports null, the configured locale's country is used.
	    if (tm.getNetworkCountryIso() != null){
	    	countryCode = tm.getNetworkCountryIso().toUpperCase();
	    } else {
	    	countryCode = activity.getResources().getConfiguration().locale.getCountry();
	    }
	    return countryCode;
	}
	/**
	 * DEVICE_ID :: IMEI(GSM) 또는 MEID/ESN(CDMA)
	*/
	public static String getDeviceId(Context activity) {
		TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}
	
	public static String getComm(Context activity) {
		TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        return  telephonyManager.getNetworkOperatorName();
	}
	
	public static boolean getWiFiState(Context activity) {
		WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		boolean wifiEnabled = wifiManager.isWifiEnabled();
		return wifiEnabled;
	}
	
	public static String getWiFiSSID(Context activity) {
		WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Android reports a UTF-8 SSID wrapped in double quotes, so callers comparing names must
		// allow for them.
		return wifiInfo.getSSID();
	}
	
	// Get informations.
	public static String getSdkVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}
	
	private static SharedPreferences getPreference(Context activity){
		return activity.getSharedPreferences(PREF_APP , Context.MODE_PRIVATE);
	}
	/**
	 * Each call opens a fresh Editor; callers chain one put and commit, so every setter writes
	 * synchronously and on its own.
	 */
	private static SharedPreferences.Editor getEditor(Context activity){
		return activity.getSharedPreferences(PREF_APP , Context.MODE_PRIVATE).edit();
	}
	
	public static void setGCM_KEY(Context activity, String key) {
		key = key.trim();
		getEditor(activity).putString("kGCM_KEY", key).commit();
	}
	public static String getGCM_KEY(Context activity) {
		return getPreference(activity).getString("kGCM_KEY","");
	}
	
	public static void setUserInfo(Context activity, JSONObject userInfo) throws Exception {
		if(userInfo == null) {
			// Putting null removes the key, so getUserInfo then returns null.
			getEditor(activity).putString("kUserInfoV2",null).commit();
		} else {
			String userInfoString = userInfo.toString();
			// Stored only as the output of PasswordEncryption.encryptGCM; getUserInfo must reverse
			// it with decryptGCM before parsing.
			userInfoString = PasswordEncryption.encryptGCM(userInfoString);
			
			getEditor(activity).putString("kUserInfoV2",userInfoString).commit();
		}
	}
	public static JSONObject getUserInfo(Context activity){
		String userInfoString = getPreference(activity).getString("kUserInfoV2",null);
		// A missing value returns null without attempting decryption.
		if(userInfoString == null) return null;
		
		try {
			userInfoString = PasswordEncryption.decryptGCM(userInfoString);
			return new JSONObject(userInfoString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A decryption or JSON parsing failure is printed and reported as null, the same as a
		// missing value.
		return null;
	}
	
	
	public static void setPushKeyRespOK(Context activity, Boolean pushKeyRespOK) {
		// A null Boolean fails when it is unboxed for putBoolean.
		getEditor(activity).putBoolean("kPushKeyOK2", pushKeyRespOK).commit();
	}
	public static Boolean getPushKeyRespOK(Context activity) {
		// Reads false until a response has been recorded.
		return getPreference(activity).getBoolean("kPushKeyOK2",false);
	}
	
	public static void setAPI_URL(Context activity, String apiURL) {

		apiURL = apiURL.trim();
		getEditor(activity).putString("kApiUrl", apiURL).commit();
	}
	public static String getAPI_URL(Context activity) {
		return getPreference(activity).getString("kApiUrl","");
	}
	
	
	public static void setCookie_URL(Context activity, String cookieThrowUrl) {
		
		cookieThrowUrl = cookieThrowUrl.trim();
		getEditor(activity).putString("kCookieUrl", cookieThrowUrl).commit();
	}
	public static String getCookie_URL(Context activity) {
		return getPreference(activity).getString("kCookieUrl","");
	}
	
	public static void setIgnoreUpdateVersion(Context activity, String version){
		
		version = version.trim();
		getEditor(activity).putString("kIgnoreUpdateVersion", version).commit();
	}
	public static String getIgnoreUpdateVersion(Context activity) {
		return getPreference(activity).getString("kIgnoreUpdateVersion","");
	}
	
	public static void setGCM_ID(Context activity, String gcmid){
		
		gcmid = gcmid.trim();
		getEditor(activity).putString("kGcmId", gcmid).commit();
	}
	public static String getGCM_ID(Context activity) {
		return getPreference(activity).getString("kGcmId","");
	}
	
	
	public static void setTrackerID(Context activity,String trackerId){
		
		trackerId = trackerId.trim();
		getEditor(activity).putString("kTrackID", trackerId).commit();
	}
	public static String getTrackerID(Context activity) {
		return getPreference(activity).getString("kTrackID","");
	}
	

	public static void setUrlParam(Context activity, String params){
		
		params = params.trim();
		getEditor(activity).putString("kUrlParam", params).commit();
	}
	public static String getUrlParam(Context activity) {
		return getPreference(activity).getString("kUrlParam","");
	}
	
	public static void setAccountID(Context activity, String accountID){
		
		accountID = accountID.trim();
		getEditor(activity).putString("kAccountID", accountID).commit();
	}	
	public static String getAccountID(Context activity) {
		return getPreference(activity).getString("kAccountID","");
	}
	
	public static void setSolutionType(Context activity, String solutionType){
		
		solutionType = solutionType.trim();
		getEditor(activity).putString("kSolutionType", solutionType).commit();
	}
	public static String getSolutionType(Context activity) {
		return getPreference(activity).getString("kSolutionType","");
	}
	
	public static void setMarketingPopupUrl(Context activity, String url){
		
		url = url.trim();
		getEditor(activity).putString("kMarketingPopupUrl", url).commit();
	}
	public static String getMarketingPopupUrl(Context activity) {
		return getPreference(activity).getString("kMarketingPopupUrl","");
	}
	
	public static void firstProcess(Context activity, boolean set){
		// Setter and getter share the name firstProcess and are told apart by the boolean
		// argument.
		getEditor(activity).putBoolean("kFirstProcessV2",set).commit();
	}
	public static boolean firstProcess(Context activity){
		// Defaults to true, so a fresh install reads as a first run until firstProcess(activity,
		// false) is committed.
		return getPreference(activity).getBoolean("kFirstProcessV2",true);
	}
	
	public static void setAppName(Context activity, String appName){
		getEditor(activity).putString("kAppName",appName).commit();
	}
	public static String getAppName(Context activity){
		return getPreference(activity).getString("kAppName","");
	}
	
	public static void setSwitchState(Context activity, String switchState){
		getEditor(activity).putString("kSwitchState",switchState).commit();
	}
	public static String getSwitchState(Context activity){
		return getPreference(activity).getString("kSwitchState","");
	}
	
	public static void setAppBadge(Context activity, Integer badge){
		// A null Integer fails on unboxing; getAppBadge returns 0 when nothing is stored.
		getEditor(activity).putInt("kAppBadge",badge).commit();
	}
	public static Integer getAppBadge(Context activity){
		return getPreference(activity).getInt("kAppBadge",0);
	}
	
	
	public static void setLoginInformation(Context activity, JSONObject json) {
		// Stored as plain JSON text, unlike setUserInfo; a null json fails at toString.
		getEditor(activity).putString("kLoginInfomation",json.toString()).commit();
	}
	public static JSONObject getLoginInformation(Context activity){
		String lastInformationString = getPreference(activity).getString("kLoginInfomation",null);
		if(lastInformationString == null) return null;
		
		try {
			// A parse failure is printed and treated like a missing value.
			return new JSONObject(lastInformationString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static void confirmPermission(Context activity, boolean confirm) {
		getEditor(activity).putBoolean("kConfirmPermission",confirm).commit();
	}
	public static boolean confirmPermission(Context activity){
		// Reads false until a confirmation is stored.
		return getPreference(activity).getBoolean("kConfirmPermission",false);
	}

	public static boolean isSmartMode(Context activity) {
		return false;
	}
}
