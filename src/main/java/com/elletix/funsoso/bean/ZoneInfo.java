/*
 * Administrative zone with a name and a code. Its region list is kept as raw JSON text instead of
 * parsed objects.
 */
package com.elletix.funsoso.bean;

/**
 * 行政区 bean（服务器键 ZoneName、ZoneCode、Region），Region 以 JSON 文本保存，再解析为 RegionInfo 列表
 */

public class ZoneInfo {

    private String zoneName;
    private String zoneCode;
    /**
     * A caller must parse this text separately to get RegionInfo entries; null stays null.
     */
    private String region;

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getZoneCode() {
        return zoneCode;
    }

    public void setZoneCode(String zoneCode) {
        this.zoneCode = zoneCode;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
