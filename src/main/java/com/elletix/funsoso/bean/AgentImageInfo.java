/*
 * Value object for one uploaded image, holding an id, a name and a url as strings. It is
 * Parcelable so a list of them can travel inside an Intent. The parcel constructor reads the three
 * strings in the same order writeToParcel writes them: id, name, url.
 */
package com.elletix.funsoso.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 已上传图片 bean（服务器键 ID、Name、URL），Parcelable：在 Intent 的列表中传给预览界面
 */

public class AgentImageInfo implements Parcelable {

    private String iD;
    private String name;
    private String uRL;

    public AgentImageInfo() {
    }

    /**
     * Read order must match writeToParcel exactly; reordering either side silently swaps field
     * values.
     */
    protected AgentImageInfo(Parcel in) {
        iD = in.readString();
        name = in.readString();
        uRL = in.readString();
    }

    /**
     * The platform looks up this static CREATOR to rebuild instances, singly or as arrays, when
     * the parcel is read.
     */
    public static final Creator<AgentImageInfo> CREATOR = new Creator<AgentImageInfo>() {
        @Override
        public AgentImageInfo createFromParcel(Parcel in) {
            return new AgentImageInfo(in);
        }

        @Override
        public AgentImageInfo[] newArray(int size) {
            return new AgentImageInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(iD);
        dest.writeString(name);
        dest.writeString(uRL);
    }

    /**
     * The getiD and setiD spelling keeps the field's lower-case i, and the same holds for getuRL
     * and setuRL.
     */
    public String getiD() {
        return iD;
    }

    public void setiD(String iD) {
        this.iD = iD;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getuRL() {
        return uRL;
    }

    public void setuRL(String uRL) {
        this.uRL = uRL;
    }
}
