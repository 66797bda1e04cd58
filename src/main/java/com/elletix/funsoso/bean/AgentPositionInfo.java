/*
 * Value object for one nearby store, holding a name, an address and coordinates as strings. It is
 * Parcelable so it can be placed in a Bundle. Both sides of the parcel code use one fixed order:
 * name, address, lat, lng.
 */
package com.elletix.funsoso.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 周边门店位置 bean（服务器键 Name、Address、Lat、Lng），Parcelable：放在地图标注的 Bundle 中
 */

public class AgentPositionInfo implements Parcelable {

    private String name;
    private String address;
    /**
     * Coordinates stay as text; a caller must parse lat and lng before building map positions, and
     * null or malformed text is not checked here.
     */
    private String lat;
    private String lng;

    public AgentPositionInfo() {
    }

    /**
     * Reads in the order writeToParcel writes; a field added to one side must be added at the same
     * place on the other.
     */
    protected AgentPositionInfo(Parcel in) {
        name = in.readString();
        address = in.readString();
        lat = in.readString();
        lng = in.readString();
    }

    /**
     * The platform looks up this static CREATOR to rebuild instances from a parcel.
     */
    public static final Creator<AgentPositionInfo> CREATOR = new Creator<AgentPositionInfo>() {
        @Override
        public AgentPositionInfo createFromParcel(Parcel in) {
            return new AgentPositionInfo(in);
        }

        @Override
        public AgentPositionInfo[] newArray(int size) {
            return new AgentPositionInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(lat);
        dest.writeString(lng);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
