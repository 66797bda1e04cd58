/*
 * Plain holder for a cached latitude, longitude and an extra http string, all kept as text rather
 * than numbers.
 */
package com.elletix.funsoso.bean;

/**
 * 请能测评缓存页面的 经纬度bean
 */

public class PositionCacheInfo {

     private String lat;
     private String lng;
     private String http;

    public PositionCacheInfo() {
    }

    /**
     * Leaves http null. Use the three-argument constructor or setHttp when that value is needed.
     */
    public PositionCacheInfo(String lat, String lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public PositionCacheInfo(String lat, String lng, String http) {
        this.lat = lat;
        this.lng = lng;
        this.http = http;
    }

    public String getHttp() {
        return http;
    }

    public void setHttp(String http) {
        this.http = http;
    }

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
}
