package kr.co.fenlera.common.tools;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import org.json.JSONArray;

public class CookieTools {

	/*쿠키 세션 저장*/
	public static void saveSession( final Context context, final JSONArray cookie ){
		// Session cookies are cleared first. Once the removal is done (its callback reports
		// whether there were any), the new cookies are set and flushed to persistent storage.
		CookieManager.getInstance().removeSessionCookies(
				new ValueCallback<Boolean>() {
					@Override
					public void onReceiveValue(Boolean aBoolean) {
						// Cookies go to WInfo's cookie URL when one is set, otherwise to the
						// API URL. create_cookie follows the same rule.
						if( WInfo.getCookie_URL(context).isEmpty() ){
							for( int i=0; i<cookie.length(); i++ ){
								CookieManager.getInstance().setCookie(WInfo.getAPI_URL(context), cookie.optString(i));
							}
						}else{
							for( int i=0; i<cookie.length(); i++ ){
								CookieManager.getInstance().setCookie(WInfo.getCookie_URL(context), cookie.optString(i));
							}
						}
						CookieManager.getInstance().flush();
					}
				});
	}

	/*쿠키 생성 callback*/
	public static void create_cookie( final Context context, final String cookie, final OnCookieCallback callback ){
		// callback must be non-null. It receives the cookie string and whether setCookie
		// succeeded.
		if( WInfo.getCookie_URL(context).isEmpty() ){
			CookieManager.getInstance().setCookie(WInfo.getAPI_URL(context), cookie,
					new ValueCallback<Boolean>() {
						@Override
						public void onReceiveValue(Boolean aBoolean) {
							callback.cbCookieCallback(cookie, aBoolean);
						}
					});
		}else{
			CookieManager.getInstance().setCookie(WInfo.getCookie_URL(context), cookie,
					new ValueCallback<Boolean>() {
						@Override
						public void onReceiveValue(Boolean aBoolean) {
							callback.cbCookieCallback(cookie, aBoolean);
						}
					});
		}
	}
}
