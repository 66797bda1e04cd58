// Stand-in for Baidu map SDK's BaiduMap: draws nothing, keeps what the app gives it (type, my-location
// data, overlays, map status, listeners) for tests to read, and plays taps through perform*Click.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationData locationData;
    private final List<Overlay> overlays = new ArrayList<>();
    // The SDK's default view: Beijing at zoom 12.
    private MapStatus mapStatus = new MapStatus(new LatLng(39.914935, 116.403119), 12.0f);
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    BaiduMap() {
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
    }

    void toTop(Marker marker) {
        if (overlays.remove(marker)) {
            overlays.add(marker);
        }
    }

    /** The markers on the map, in drawing order (the last one is on top). */
    public List<Marker> getMarkers() {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    /** Moves the map at once; a status without a zoom keeps the current zoom. */
    public void animateMapStatus(MapStatusUpdate update) {
        MapStatus status = update.status;
        LatLng target = status.target != null ? status.target : mapStatus.target;
        float zoom = Float.isNaN(status.zoom) ? mapStatus.zoom : status.zoom;
        mapStatus = new MapStatus(target, zoom);
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** Plays a tap on an empty point of the map. */
    public void performMapClick(LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    /** Plays a tap on a point of interest; returns the listener's answer (false without one). */
    public boolean performMapPoiClick(MapPoi mapPoi) {
        return onMapClickListener != null && onMapClickListener.onMapPoiClick(mapPoi);
    }

    /** Plays a tap on a marker of this map; returns the listener's answer (false without one). */
    public boolean performMarkerClick(Marker marker) {
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }
}
