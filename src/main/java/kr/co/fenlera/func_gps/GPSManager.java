package kr.co.fenlera.func_gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import kr.co.fenlera.common.GPSCallback;
import kr.co.fenlera.common.func.FuncInstance;

/**
 * The GPS plug-in (app.func.gps.class): the phone's location for the page's wisa.location, and
 * the guide line PermissionActivity shows for it. Callers hold the location permission.
 */
public class GPSManager extends FuncInstance {

    public GPSManager(Context context) {
        super(context);
    }

    @Override
    public void load() {

    }

    public String gpsGuide() {
        return "· 위치: 내 주변 매장 찾기 등 위치 기반 서비스 이용시 현재 위치 확인을 위하여 사용합니다.";
    }

    /**
     * The newest known location, else one fresh fix; (0, 0, 0) when no provider is on.
     */
    @SuppressLint("MissingPermission")
    public void requestGPS(GPSCallback callback) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        if (best != null) {
            callback.cbGPSResult(best.getLatitude(), best.getLongitude(), best.getAccuracy());
            return;
        }
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!manager.isProviderEnabled(provider)) {
            callback.cbGPSResult(0, 0, 0);
            return;
        }
        manager.requestSingleUpdate(provider,
                location -> callback.cbGPSResult(location.getLatitude(), location.getLongitude(), location.getAccuracy()),
                Looper.getMainLooper());
    }
}
