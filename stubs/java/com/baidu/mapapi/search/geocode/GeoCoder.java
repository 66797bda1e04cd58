// Stand-in for Baidu search SDK's GeoCoder: answers reverse geocoding from the places table
// /baidu-places.json on the class path (stubs/resources), posting the result on the main thread.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GeoCoder {
    private static JSONArray places;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        // Looks the point up at once in the local table and returns true every time, where the SDK
        // sends the request over the network.
        final ReverseGeoCodeResult result = lookUp(option.location);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    private static ReverseGeoCodeResult lookUp(LatLng point) {
        ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
        for (int i = 0; i < places().size(); i++) {
            JSONObject place = places().getJSONObject(i);
            if (point.latitude >= place.getDoubleValue("minLat") && point.latitude <= place.getDoubleValue("maxLat")
                    && point.longitude >= place.getDoubleValue("minLng") && point.longitude <= place.getDoubleValue("maxLng")) {
                detail.city = place.getString("city");
                detail.district = place.getString("district");
                return new ReverseGeoCodeResult(place.getString("address"), detail);
            }
        }
        return new ReverseGeoCodeResult(null, detail);
    }

    private static synchronized JSONArray places() {
        if (places == null) {
            try (InputStream in = GeoCoder.class.getResourceAsStream("/baidu-places.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                places = JSON.parseArray(out.toString("UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read /baidu-places.json", e);
            }
        }
        return places;
    }
}
