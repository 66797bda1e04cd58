// Stand-in for Baidu location SDK's LocationClient: no device here, so it reports the position given by
// LocationClient.setDevicePosition or else by the system property funsoso.location ("lat,lng"); with
// neither it reports nothing. While started: a fix right after start(), then one every scan span
// (only the first when the span is under 1000 ms), posted on the main thread.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final float RADIUS = 10.0f;// accuracy of every fix, in metres

    private static Double deviceLat;
    private static Double deviceLng;

    private final Handler handler;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            BDLocation location = devicePosition();
            // With no position the listeners are not called, where the SDK still calls them with a
            // BDLocation whose location type tells why the fix failed.
            if (location != null) {
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /** Sets the device position that started clients report; null clears it (the property applies again). */
    public static synchronized void setDevicePosition(Double lat, Double lng) {
        deviceLat = lat;
        deviceLng = lng;
    }

    private static synchronized BDLocation devicePosition() {
        if (deviceLat != null && deviceLng != null) {
            // Every fix carries this fixed radius, where the SDK reports each fix's own accuracy.
            return new BDLocation(deviceLat, deviceLng, RADIUS);
        }
        String property = System.getProperty("funsoso.location");
        if (property == null || property.trim().isEmpty()) {
            return null;
        }
        String[] parts = property.split(",");
        return new BDLocation(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()), RADIUS);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(report);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }
}
