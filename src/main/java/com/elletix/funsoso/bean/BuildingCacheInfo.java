/*
 * Maps one cached building page to a row of the buildingInfo table, keyed by bid, through the
 * xUtils column annotations. The page data, position and image fields are each stored as a single
 * string, so any structured content must be turned into text before it is set here.
 * BuildingInfoCacheDb reads and writes these rows.
 */
package com.elletix.funsoso.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 型能测评缓存页面的bean
 */
@Table(name = "buildingInfo",onCreated = "CREATE UNIQUE INDEX index_name ON buildingInfo(bid)")
public class BuildingCacheInfo {

    //作为数据库的索引
    @Column(name = "bid",autoGen = false,isId = true)
    private String bid;
    //缓存页面的完整数据
    @Column(name = "buildingInfoData")
    private String buildingInfoData;
    //缓存页面存储的经纬度
    @Column(name = "position")
    private String position;
    //缓存页面中现场图片
    @Column(name = "imagesInfo")
    private String imagesInfo;

    public String getBid() {
        return bid;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public String getBuildingInfoData() {
        return buildingInfoData;
    }

    public void setBuildingInfoData(String buildingInfoData) {
        this.buildingInfoData = buildingInfoData;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getImagesInfo() {
        return imagesInfo;
    }

    public void setImagesInfo(String imagesInfo) {
        this.imagesInfo = imagesInfo;
    }
}
