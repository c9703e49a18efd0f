/*
 * Describes a user group by numeric id, name, description and manager username, as a mutable bean
 * with plain accessors and no checks.
 */
package com.teltavo.dataaccess.dto;

public class GroupDTO {
    /**
     * The id is a boxed Integer, so it is null until set; unboxing it before it is set throws a
     * NullPointerException.
     */
    private Integer groupId;
    private String name;
    private String description;
    private String managerUsername;

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Null when the group has no manager.
     */
    public String getManagerUsername() {
        return managerUsername;
    }

    public void setManagerUsername(String managerUsername) {
        this.managerUsername = managerUsername;
    }
}
