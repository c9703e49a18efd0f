/*
 * Immutable, serializable value of an entity's owner, shared group and permission type. Two access
 * models are equal only when all three fields match, with null allowed in each, so it works as a
 * set member or map key.
 */
package com.teltavo.idatacontroller.model;

import com.teltavo.idatacontroller.enums.PermissionType;

import java.io.Serializable;
import java.util.Objects;

/**
 * Who owns an entity, the group it is shared with (null unless the permission type is a group
 * one) and how it is shared.
 */
public final class AccessModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String owner;
    private final String sharedGroup;
    private final PermissionType permissionType;

    /**
     * Fields are stored as given, without validation, so any of them may be null.
     */
    public AccessModel(String owner, String sharedGroup, PermissionType permissionType) {
        this.owner = owner;
        this.sharedGroup = sharedGroup;
        this.permissionType = permissionType;
    }

    public String getOwner() {
        return owner;
    }

    public String getSharedGroup() {
        return sharedGroup;
    }

    public PermissionType getPermissionType() {
        return permissionType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AccessModel)) {
            return false;
        }
        AccessModel other = (AccessModel) obj;
        // Enum constants are singletons, so == suffices for the permission type; Objects.equals
        // treats two null owners or two null groups as equal.
        return Objects.equals(owner, other.owner) && Objects.equals(sharedGroup, other.sharedGroup)
                && permissionType == other.permissionType;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping equal models in the same hash
        // bucket.
        return Objects.hash(owner, sharedGroup, permissionType);
    }

    @Override
    public String toString() {
        return "AccessModel[owner=" + owner + ", sharedGroup=" + sharedGroup + ", permissionType=" + permissionType + "]";
    }
}
