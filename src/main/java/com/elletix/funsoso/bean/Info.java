/*
 * Name/value pair with no behaviour. Drop-down adapters display the name, and callers read the
 * value.
 */
package com.elletix.funsoso.bean;

/**
 * 下拉选项/图片类型等的 名称-值 bean（服务器键 Name、Value）
 */

public class Info {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
