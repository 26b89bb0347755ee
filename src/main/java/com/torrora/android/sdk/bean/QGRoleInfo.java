/*
 * Plain holder for the role the game reports. Every field, levels included, is a string, and
 * deliverRole copies each one into the JSON event sent to the backend.
 */
package com.torrora.android.sdk.bean;

/**
 * The game role that the game reports.
 */
public class QGRoleInfo {
    public String roleId;
    public String roleName;
    /**
     * Levels are kept as text, so the backend receives them exactly as the game formatted them.
     */
    public String roleLevel;
    public String serverId;
    public String serverName;
    public String vipLevel;

    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public String getRoleLevel() { return roleLevel; }
    public void setRoleLevel(String roleLevel) { this.roleLevel = roleLevel; }
    public String getServerId() { return serverId; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public String getVipLevel() { return vipLevel; }
    public void setVipLevel(String vipLevel) { this.vipLevel = vipLevel; }

    @Override
    public String toString() {
        // Lists all six fields in declaration order.
        return "QGRoleInfo{roleId=" + roleId + ", roleName=" + roleName + ", roleLevel=" + roleLevel
                + ", serverId=" + serverId + ", serverName=" + serverName + ", vipLevel=" + vipLevel + "}";
    }
}
