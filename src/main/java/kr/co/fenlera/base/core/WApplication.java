package kr.co.fenlera.base.core;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import kr.co.fenlera.common.AppProperties;
import kr.co.fenlera.common.func.WSFunc;
import kr.co.fenlera.common.tracker.WSTracker;

/**
 * The app's start: reads app.properties, loads the plug-ins and trackers it names, starts
 * Firebase.
 */
public class WApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppProperties.getInstance().load(this);
        WSFunc.getInstance().load(this);
        WSTracker.getInstance().load(this);
        WSTracker.getInstance().init();
        FirebaseApp.initializeApp(this);
    }
}
