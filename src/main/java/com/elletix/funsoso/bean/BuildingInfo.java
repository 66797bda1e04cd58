/*
 * Plain id/name pair for building or person lists, with no logic beyond accessors.
 */
package com.elletix.funsoso.bean;

/**
 * 楼栋/人员列表 bean（服务器键 ID、BuildName）
 */

public class BuildingInfo {

    private String iD;
    private String buildName;

    public String getiD() {
        return iD;
    }

    public void setiD(String iD) {
        this.iD = iD;
    }

    public String getBuildName() {
        return buildName;
    }

    public void setBuildName(String buildName) {
        this.buildName = buildName;
    }
}
