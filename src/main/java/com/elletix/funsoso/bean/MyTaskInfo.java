/*
 * Row of the my-task list. Nearly every field is a string copied as is, with no parsing or checks.
 */
package com.elletix.funsoso.bean;

/**
 * 我的任务列表 bean（服务器键 ID、EstateId、CommunityCode、FCType、FCTypeName、EstateName、StatusName、Address、AssignTime、Require）
 */

public class MyTaskInfo {

    /**
     * The only numeric field; it stays 0 when never set, while every other field stays null.
     */
    private int iD;
    private String estateId;
    private String communityCode;
    /**
     * fCType holds the code and fCTypeName the display text; they are not kept in step by this
     * class.
     */
    private String fCType;
    private String fCTypeName;
    private String estateName;
    private String statusName;
    private String address;
    /**
     * The assign time is kept as raw text and never parsed here.
     */
    private String assignTime;
    private String require;

    public int getiD() {
        return iD;
    }

    public void setiD(int iD) {
        this.iD = iD;
    }

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }

    public String getCommunityCode() {
        return communityCode;
    }

    public void setCommunityCode(String communityCode) {
        this.communityCode = communityCode;
    }

    /**
     * The lowercase-first accessor names getiD and getfCType keep the field spelling, so renaming
     * them changes the derived property names.
     */
    public String getfCType() {
        return fCType;
    }

    public void setfCType(String fCType) {
        this.fCType = fCType;
    }

    public String getfCTypeName() {
        return fCTypeName;
    }

    public void setfCTypeName(String fCTypeName) {
        this.fCTypeName = fCTypeName;
    }

    public String getEstateName() {
        return estateName;
    }

    public void setEstateName(String estateName) {
        this.estateName = estateName;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAssignTime() {
        return assignTime;
    }

    public void setAssignTime(String assignTime) {
        this.assignTime = assignTime;
    }

    public String getRequire() {
        return require;
    }

    public void setRequire(String require) {
        this.require = require;
    }
}
