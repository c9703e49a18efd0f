/*
 * Plain bean for one user row, carrying identity, login data, role, active state, contact details
 * and default sharing settings; it holds values only and checks none of them.
 */
package com.teltavo.dataaccess.dto;

/**
 * A user row: the role and default sharing permission are stored by their enum names, the
 * password as the salted hash made by AuthenticationUtilities.
 */
public class UserDTO {
    private Integer userId;
    private String username;
    /**
     * Only stored and returned; this class never hashes or compares it.
     */
    private String password;
    private String roleName;
    /**
     * A Boolean, so it can be null as well as true or false; unboxing a null into a boolean throws
     * NullPointerException.
     */
    private Boolean active;
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    /**
     * The default group is referenced by name, not by id.
     */
    private String defaultSharingGroupName;
    private String defaultSharingPermissionTypeName;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDefaultSharingGroupName() {
        return defaultSharingGroupName;
    }

    public void setDefaultSharingGroupName(String defaultSharingGroupName) {
        this.defaultSharingGroupName = defaultSharingGroupName;
    }

    public String getDefaultSharingPermissionTypeName() {
        return defaultSharingPermissionTypeName;
    }

    public void setDefaultSharingPermissionTypeName(String defaultSharingPermissionTypeName) {
        this.defaultSharingPermissionTypeName = defaultSharingPermissionTypeName;
    }

    /**
     * Prints only id, username, role name and active flag, so the password, names, email, phone
     * and sharing defaults never appear through toString.
     */
    @Override
    public String toString() {
        return "UserDTO [userId=" + userId + ", username=" + username + ", role=" + roleName + ", active=" + active + "]";
    }
}
