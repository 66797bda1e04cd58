/*
 * Maps one cached project page to a row of the projectInfo table, keyed by eid, through the xUtils
 * column annotations. The page data, position and images are stored as plain strings.
 * ProjectInfoCacheDb owns the reads and writes. Its index shares the name index_name with the
 * building table, but the two tables live in separate database files.
 */
package com.elletix.funsoso.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 申报项目缓存页面的bean
 */
@Table(name = "projectInfo",onCreated = "CREATE UNIQUE INDEX index_name ON projectInfo(eid)")
public class ProjectInfoCache {

    //作为数据库的索引
    @Column(name = "eid",autoGen = false,isId = true)
    private String eid;
    //缓存页面的完整数据
    @Column(name = "projectInfoData")
    private String projectInfoData;
    //缓存页面存储的经纬度
    @Column(name = "position")
    private String position;
    //缓存页面中现场图片
    @Column(name = "imagesInfo")
    private String imagesInfo;

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getProjectInfoData() {
        return projectInfoData;
    }

    public void setProjectInfoData(String projectInfoData) {
        this.projectInfoData = projectInfoData;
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
