/*
 * Row of the claimable community task list. It has the same estate, status, address and name
 * fields as the store row, with fCTypeName in place of the brokerage fields.
 */
package com.elletix.funsoso.bean;

/**
 * 领取任务（小区）列表 bean（服务器键 EstateId、Status、Address、EstateName、FCTypeName）
 */

public class GetTaskListInfoTwo {

    private String estateId;
    private String status;
    private String address;
    private String estateName;
    private String fCTypeName;

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEstateName() {
        return estateName;
    }

    public void setEstateName(String estateName) {
        this.estateName = estateName;
    }

    /**
     * The lower-case f in getfCTypeName is part of the accessor name; renaming it changes the
     * derived property name.
     */
    public String getfCTypeName() {
        return fCTypeName;
    }

    public void setfCTypeName(String fCTypeName) {
        this.fCTypeName = fCTypeName;
    }
}
