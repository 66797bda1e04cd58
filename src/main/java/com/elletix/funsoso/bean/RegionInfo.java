/*
 * Id/name pair for one region, with accessors only.
 */
package com.elletix.funsoso.bean;

/**
 * 片区 bean（服务器键 Id、Name）
 */

public class RegionInfo {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
