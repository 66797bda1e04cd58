/*
 * One editable field row for a project, building, store or person. It has a code, a label name, a
 * value, an edit flag, and integer control and data types. It is also serialised to JSON for
 * caching and passing between screens.
 */
package com.elletix.funsoso.bean;

/**
 * 项目/楼栋/门店/人员的字段 bean（服务器键 Code、Name、Value、IsEdit、CtrType、DataType），也经 JSON 缓存和传递
 */

public class ProjectInfo {

    private String code;
    private String name;
    private String value;
    /**
     * Defaults to false; its getter is isIsEdit, which bean-style mapping reads as the property
     * isEdit.
     */
    private boolean isEdit;
    /**
     * ctrType and dataType default to 0 when absent; no range is enforced here.
     */
    private int ctrType;
    private int dataType;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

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

    public boolean isIsEdit() {
        return isEdit;
    }

    public void setIsEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public int getCtrType() {
        return ctrType;
    }

    public void setCtrType(int ctrType) {
        this.ctrType = ctrType;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
}
