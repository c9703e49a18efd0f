/*
 * Plain bean for one user-to-group membership, both sides named by string; the no-argument
 * constructor leaves them null for filling through setters, and the two-argument one sets both at
 * once.
 */
package com.teltavo.dataaccess.dto;

/**
 * A user's membership of a group.
 */
public class UserGroupDTO {
    private String username;
    private String groupName;

    public UserGroupDTO() {
    }

    public UserGroupDTO(String username, String groupName) {
        this.username = username;
        this.groupName = groupName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
