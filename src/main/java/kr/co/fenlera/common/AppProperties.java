/*
 * Lazily creates one shared instance that reads key-value settings from the app.properties asset.
 * load must run before get or keys, which read mProperties directly; a failed load only prints the
 * stack trace and leaves the previous properties in place.
 */
package kr.co.fenlera.common;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

public class AppProperties {

    private static AppProperties manager = null;
    private Properties mProperties;

    public static AppProperties getInstance() {

        if (manager == null) {
            manager = new AppProperties();
        }

        return manager;
    }

    public void load(Context context) {
        try {
            InputStream in = context.getAssets().open("app.properties");
            // A new Properties object is created on each call, so calling load again replaces all
            // earlier keys.
            mProperties = new Properties();
            mProperties.load(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String get(String key) {
        return mProperties.getProperty(key);
    }

    public Set<Object> keys(){ return mProperties.keySet(); }
}
