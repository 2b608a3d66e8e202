/*
 * Base for pluggable trackers that WSTracker builds through a public constructor taking a Context.
 * Subclasses must implement the three abstract hooks, while the lifecycle hooks default to no-ops.
 */
package kr.co.fenlera.common.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

public abstract class TrackerInstance {
	protected Context context;
	
	public TrackerInstance(Context context) {
		this.context = context;
	}
	
	public abstract void init();
	
	
	public abstract void setJavascriptInterface(WebView webView);
	
	public abstract void markFirstvisit();
	
	public void onResume(Activity activity,Intent intent) {

	}
	public void onNewIntent(Activity activity, Intent intent) {
	}
	
	public String overrideUserAgent() {
		// Null means this tracker adds nothing to the user agent.
		return null;
	}
}
