/*
 * Role name and code pair for a user, with accessors only.
 */
package com.elletix.funsoso.bean;

/**
 * 用户角色 bean（服务器键 RoleName、RoleCode）
 */

public class RolesInfo {

    private String roleName;
    private String roleCode;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleCode() {
        return roleCode;
    }

    public void setRoleCode(String roleCode) {
        this.roleCode = roleCode;
    }
}
