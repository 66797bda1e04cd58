/*
 * Plain holder for one cached image, made of three strings. It has no table annotation, so it is
 * not stored as a row of its own.
 */
package com.elletix.funsoso.bean;

/**
 * 型能测评缓存页面的 图片bean
 */

public class ImageCacheInfo {

    private String uri;
    private String picType;
    private String picValue;

    public ImageCacheInfo() {
    }

    /**
     * Fields are assigned in a different order from the parameters, but each value still lands in
     * the field of the same name.
     */
    public ImageCacheInfo(String uri, String picType, String picValue) {
        this.picValue = picValue;
        this.uri = uri;
        this.picType = picType;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getPicType() {
        return picType;
    }

    public void setPicType(String picType) {
        this.picType = picType;
    }

    public String getPicValue() {
        return picValue;
    }

    public void setPicValue(String picValue) {
        this.picValue = picValue;
    }
}
