package com.teltavo.dataaccess.dto;

/**
 * An entity's name with its access model: the owner's username, the shared group's name (null
 * when not shared with a group) and the PermissionType's name. Entity DTOs that carry an access
 * model extend it.
 */
public class BaseAuthorizationDTO {
    private String name;
    private String ownerUsername;
    private String groupName;
    private String permissionTypeName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getPermissionTypeName() {
        return permissionTypeName;
    }

    public void setPermissionTypeName(String permissionTypeName) {
        this.permissionTypeName = permissionTypeName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [name=" + name + ", owner=" + ownerUsername + ", group=" + groupName + ", permission="
                + permissionTypeName + "]";
    }
}
