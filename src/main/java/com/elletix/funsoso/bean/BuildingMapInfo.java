/*
 * Map point for a building, with string coordinates and an integer type. There is no validation.
 */
package com.elletix.funsoso.bean;

/**
 * 地图上楼栋位置 bean（服务器键 Lat、Lng、Type）
 */

public class BuildingMapInfo {

    private String lat;
    private String lng;
    /**
     * Left at 0 when never set.
     */
    private int type;

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
