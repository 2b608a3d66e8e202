/*
 * A single process-wide registry builds trackers from AppProperties and fans each call out to all
 * of them in load order. load must run before the other methods, since they only iterate the list
 * it fills, and with an empty list they do nothing.
 */
package kr.co.fenlera.common.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kr.co.fenlera.common.AppProperties;

public class WSTracker {
	private static final String TAG = "WSTracker";
	private List<TrackerInstance> instances = new ArrayList<TrackerInstance>();
	
	private static WSTracker _tracker = null;
	
	private WSTracker() { }
	
	public static WSTracker getInstance() {
		synchronized (WSTracker.class) {
			// The instance is created lazily under the class lock, so concurrent first calls share
			// one object.
			if(_tracker == null) _tracker = new WSTracker();
		}
		return _tracker;
	}
	
	
	// Instantiates every tracker class configured under "app.tracker.*.class".
	public void load(Context context) {
		// The raw cast lets the property keys be iterated as strings.
		Set<String> keys = (Set<String>) (Set) AppProperties.getInstance().keys();
		for(String key : keys) {
			
			// Only keys shaped like app.tracker.<name>.class are used, and each value is a fully
			// qualified class name.
			if(!key.startsWith("app.tracker.")) continue;
			if(!key.endsWith(".class")) continue;
			
			try {
				String className = AppProperties.getInstance().get(key);
				
				Class<?> clazz = Class.forName(className);
				Constructor<?> constructor = clazz.getConstructor(Context.class);
				// The class must extend TrackerInstance; a ClassCastException is not in the catch
				// list and propagates. Each call appends, so calling load twice registers every
				// tracker twice.
				TrackerInstance instance = (TrackerInstance) constructor.newInstance(context);
				this.instances.add(instance);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public void init() {
		Iterator<TrackerInstance> iter = instances.iterator();
		while(iter.hasNext()) {
			TrackerInstance instance = iter.next();
			instance.init();
		}
	}
	public String overrideUserAgent(String userAgent) {
		String additionalData = "";
		
		Iterator<TrackerInstance> iter = instances.iterator();
		while(iter.hasNext()) {
			TrackerInstance instance = iter.next();
			String ua = instance.overrideUserAgent();
			// Non-null pieces are appended in order, e.g. UA with trackers returning " A" and null
			// gives "UA A".
			if(ua != null) additionalData += ua;
		}
		return userAgent + additionalData;
	}
	
	public void onResume(Activity activity,Intent intent) {
		
		
		Iterator<TrackerInstance> iter = instances.iterator();
		while(iter.hasNext()) {
			TrackerInstance instance = iter.next();
			instance.onResume(activity,intent);
		}
	}
	public void onNewIntent(Activity activity, Intent intent) {
		Iterator<TrackerInstance> iter = instances.iterator();
		while(iter.hasNext()) {
			TrackerInstance instance = iter.next();
			instance.onNewIntent(activity, intent);
		}
	}
	
	
	public void setJavascriptInterface(WebView webView) {
		Iterator<TrackerInstance> iter = instances.iterator();
		while(iter.hasNext()) {
			TrackerInstance instance = iter.next();
			instance.setJavascriptInterface(webView);
		}
	}
	
	public void markFirstvisit() {
		Iterator<TrackerInstance> iter = instances.iterator();
		while(iter.hasNext()) {
			TrackerInstance instance = iter.next();
			instance.markFirstvisit();
		}
	}
}
