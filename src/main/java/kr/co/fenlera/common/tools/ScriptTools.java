package kr.co.fenlera.common.tools;

import android.util.AndroidRuntimeException;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ScriptTools {
	/**
	 * Wraps each parameter in single quotes, joins them with commas and URL-encodes the list, a
	 * space as %20 (a javascript: URL is percent-decoded). For example ("f", "a", "b") gives
	 * "javascript:f(%27a%27%2C%27b%27)".
	 */
	public static final String script(String script, String ...parameters) {
		
		StringBuffer parameter = new StringBuffer();
		
		for (int i = 0; i < parameters.length; ++i) {
			parameter.append("'");
			parameter.append(parameters[i]);
			parameter.append("',");
		}
		// Drops the trailing comma. With no parameters the result is script().
		if (parameter.length()!=0)	parameter.deleteCharAt(parameter.length()-1);
		
		String r = null;
		try {
			r = "javascript:" + script + "(" + URLEncoder.encode(parameter.toString(), "utf-8").replace("+", "%20") + ")";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Java always supports UTF-8, so this only satisfies the checked exception.
			throw new AndroidRuntimeException();
		}
		return r;
	}
	
	public static void eval(WebView view, final String script, ValueCallback<String> okFunc){
		// The script runs only when the page defines window.jQuery; otherwise it is skipped.
		view.evaluateJavascript("if(window.jQuery != undefined){"+script+"}", okFunc);
	}

	public static void eval(WebView view, final String script){
		eval( view, script, null );
	}
}
