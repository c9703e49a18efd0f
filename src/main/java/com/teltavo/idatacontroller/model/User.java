/*
 * Immutable user record: name, contact details, role, active flag and default sharing settings.
 * Equality, hash and ordering rest on the user name alone, so two User objects with the same name
 * but different details count as one user in sets, maps and sorted collections.
 */
package com.teltavo.idatacontroller.model;

import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.enums.Role;

/**
 * A user of the data controller. Users are identified and ordered by user name. The default
 * sharing settings are the access model given to what the user saves without one of its own.
 */
public final class User implements Comparable<User> {
    private final String userName;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String phoneNumber;
    private final Role role;
    private final boolean active;
    /**
     * Paired with the group name below; the group matters only for the types in
     * PermissionType.GROUP_PERMISSION_TYPES, and neither field is checked here.
     */
    private final PermissionType defaultSharingPermissionType;
    private final String defaultSharingGroupName;

    /**
     * A user who by default shares nothing.
     */
    public User(String userName, String firstName, String lastName, String email, String phoneNumber, Role role, Boolean active) {
        // Delegates with OWNER_ONLY and a null group, so by default the user shares with no one
        // but the owner and administrators.
        this(userName, firstName, lastName, email, phoneNumber, role, active, PermissionType.OWNER_ONLY, null);
    }

    public User(String userName, String firstName, String lastName, String email, String phoneNumber, Role role, Boolean active,
            PermissionType defaultSharingPermissionType, String defaultSharingGroupName) {
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.role = role;
        // Turns the nullable Boolean into a primitive: only TRUE gives active, while null and
        // FALSE both give inactive.
        this.active = Boolean.TRUE.equals(active);
        this.defaultSharingPermissionType = defaultSharingPermissionType;
        this.defaultSharingGroupName = defaultSharingGroupName;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Role getRole() {
        return role;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Derived from the role, so a null role gives false.
     */
    public boolean isAdmin() {
        return role == Role.ADMIN;
    }

    public PermissionType getDefaultSharingPermissionType() {
        return defaultSharingPermissionType;
    }

    public String getDefaultSharingGroupName() {
        return defaultSharingGroupName;
    }

    @Override
    public int compareTo(User other) {
        // Case-sensitive String order, e.g. "Zed" sorts before "amy" because uppercase letters
        // come first; a null user name on either side throws NullPointerException.
        return userName.compareTo(other.userName);
    }

    @Override
    public boolean equals(Object obj) {
        // Uses the same field as compareTo and hashCode, so sorted and hashed collections agree on
        // which users are equal.
        return this == obj || (obj instanceof User && userName.equals(((User) obj).userName));
    }

    @Override
    public int hashCode() {
        return userName.hashCode();
    }

    @Override
    public String toString() {
        // The inactive flag is appended only for inactive users, e.g. "User[u1, A B, ADMIN,
        // inactive]".
        return "User[" + userName + ", " + firstName + " " + lastName + ", " + role + (active ? "" : ", inactive") + "]";
    }
}
