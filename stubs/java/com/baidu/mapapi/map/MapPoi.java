// Stand-in for Baidu map SDK's MapPoi: a point of interest a user can tap (see BaiduMap.performMapPoiClick).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {
    private final LatLng position;

    public MapPoi(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
