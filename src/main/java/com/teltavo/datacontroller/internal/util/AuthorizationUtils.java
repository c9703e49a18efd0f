/*
 * Decides whether a user or a group may read or write an entity, from its owner, shared group and
 * permission type taken from a BaseAuthorizationDTO or an AccessModel. Each public check builds a
 * fresh pair of permission sets, one granting access to everyone and one granting access only to
 * the entity's group, and hands them to a shared validator. The read sets treat
 * GROUP_READ_WRITE_PUBLIC_READ as public, while the write sets treat it as group-only, so one
 * validator serves both operations. User checks also pass admins and owners; group checks look
 * only at permission type and group name.
 */
package com.teltavo.datacontroller.internal.util;

import com.teltavo.dataaccess.dto.BaseAuthorizationDTO;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.User;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

public final class AuthorizationUtils {

    private AuthorizationUtils() {
    }

    /**
     * Checks whether <code>user</code> can read the entity associated with <code>dto</code>.
     */
    public static boolean userCanRead(BaseAuthorizationDTO dto, com.teltavo.idatacontroller.model.User user, Collection<String> userGroups) {
        // For reading, any of the three public types opens the entity to all users, while the two
        // group types need membership; for example GROUP_READ_ONLY with group "risk" lets a user
        // whose groups include "risk" read it.
        Set<PermissionType> publicAccessibleTypes = Sets.newHashSet(
                                                               PermissionType.PUBLIC_READ_ONLY,
                                                               PermissionType.PUBLIC_READ_WRITE,
                                                               PermissionType.GROUP_READ_WRITE_PUBLIC_READ);
        Set<PermissionType> groupAccessibleTypes = Sets.newHashSet(
                                                               PermissionType.GROUP_READ_ONLY,
                                                               PermissionType.GROUP_READ_WRITE);

        // A missing DTO means no read access.
        if (dto == null) {
            return false;
        }

        return validateUserPermissions(dto, user, publicAccessibleTypes, groupAccessibleTypes, userGroups);
    }

    /**
     * Same read rules as the DTO overload, but owner, shared group and permission type come
     * straight from the AccessModel instead of being parsed from a permission name.
     */
    public static boolean userCanRead(AccessModel accessModel, User user, Collection<String> userGroups) {
        Set<PermissionType> publicAccessibleTypes = Sets.newHashSet(
                PermissionType.PUBLIC_READ_ONLY,
                PermissionType.PUBLIC_READ_WRITE,
                PermissionType.GROUP_READ_WRITE_PUBLIC_READ);
        Set<PermissionType> groupAccessibleTypes = Sets.newHashSet(
                PermissionType.GROUP_READ_ONLY,
                PermissionType.GROUP_READ_WRITE);

        if (accessModel == null) {
            return false;
        }

        return validateUserPermissions(accessModel.getOwner(), accessModel.getSharedGroup(), accessModel.getPermissionType(),
                user, publicAccessibleTypes, groupAccessibleTypes, userGroups);
    }


    /**
     * Checks whether <code>user</code> can write the entity associated with <code>dto</code>.
     */
    public static boolean userCanWrite(BaseAuthorizationDTO dto, com.teltavo.idatacontroller.model.User user, Collection<String> userGroups) {
        // Only PUBLIC_READ_WRITE opens writing to everyone; GROUP_READ_WRITE_PUBLIC_READ lets the
        // public read but only the group write.
        Set<PermissionType> publicAccessibleTypes = Sets.newHashSet(PermissionType.PUBLIC_READ_WRITE);
        Set<PermissionType> groupAccessibleTypes = Sets.newHashSet(
                                                               PermissionType.GROUP_READ_WRITE_PUBLIC_READ,
                                                               PermissionType.GROUP_READ_WRITE);

        // Unlike the read checks, a missing DTO yields true here.
        if (dto == null) {
            return true;
        }

        return validateUserPermissions(dto, user, publicAccessibleTypes, groupAccessibleTypes, userGroups);
    }

    /**
     * Checks if user is admin or is the object's owner or if the object's permission type is accessible by all.
     * Checks if the user belongs to the group that has permissions to read/write the object.
     * 
     * @param publicAccessibleTypes
     *            - set with all permission types that gives access to all users
     * @param groupAccessibleTypes
     *            - only group members have access to objects with the permission type present in this set
     * @param userGroups
     *            - groups of the user
     */
    private static boolean validateUserPermissions(BaseAuthorizationDTO dto, com.teltavo.idatacontroller.model.User user, Set<PermissionType> publicAccessibleTypes, Set<PermissionType> groupAccessibleTypes,
            Collection<String> userGroups) {
        // The DTO stores the permission type as a name, so it is resolved to the enum before the
        // shared check runs.
        PermissionType permissionType = PermissionType.fromName(dto.getPermissionTypeName());
        String ownerUsername = dto.getOwnerUsername();
        String groupName = dto.getGroupName();
        return validateUserPermissions(ownerUsername, groupName, permissionType, user, publicAccessibleTypes, groupAccessibleTypes, userGroups);
    }

    private static boolean validateUserPermissions(String ownerUsername, String groupName, PermissionType permissionType, User user, Set<PermissionType> publicAccessibleTypes, Set<PermissionType> groupAccessibleTypes,
                                                   Collection<String> userGroups) {
        // Conditions are tried in order and the first true one wins: admin, then an exact username
        // match with the owner, then a public type, then a group type together with an exact match
        // of the entity's group among the user's groups. A GROUP_READ_WRITE entity in group "ops"
        // owned by someone else is writable by a non-admin only if userGroups contains "ops".
        return user.isAdmin()
                || user.getUserName().equals(ownerUsername)
                || publicAccessibleTypes.contains(permissionType)
                || (groupAccessibleTypes.contains(permissionType) && userGroups.contains(groupName));
    }

    /**
     * Groups have no admin or owner path, so a group's read access rests only on the permission
     * type and the group name.
     */
    public static boolean groupCanRead(BaseAuthorizationDTO dto, String groupName) {
        Set<PermissionType> publicAccessibleTypes = Sets.newHashSet(
                                                               PermissionType.PUBLIC_READ_ONLY,
                                                               PermissionType.PUBLIC_READ_WRITE,
                                                               PermissionType.GROUP_READ_WRITE_PUBLIC_READ);
        Set<PermissionType> groupAccessibleTypes = Sets.newHashSet(
                                                               PermissionType.GROUP_READ_ONLY,
                                                               PermissionType.GROUP_READ_WRITE);

        if (dto == null) {
            return false;
        }

        return validateGroupPermissions(dto, publicAccessibleTypes, groupAccessibleTypes, groupName);
    }

    public static boolean groupCanWrite(BaseAuthorizationDTO dto, String groupName) {
        Set<PermissionType> publicAccessibleTypes = Sets.newHashSet(PermissionType.PUBLIC_READ_WRITE);
        Set<PermissionType> groupAccessibleTypes = Sets.newHashSet(
                                                               PermissionType.GROUP_READ_WRITE_PUBLIC_READ,
                                                               PermissionType.GROUP_READ_WRITE);

        if (dto == null) {
            return true;
        }

        return validateGroupPermissions(dto, publicAccessibleTypes, groupAccessibleTypes, groupName);
    }

    /**
     * A public type grants access before any group name is compared; otherwise the given group
     * must equal the DTO's group exactly.
     */
    private static boolean validateGroupPermissions(BaseAuthorizationDTO dto, Set<PermissionType> publicAccessibleTypes, Set<PermissionType> groupAccessibleTypes, String groupName) {
        PermissionType permissionType = PermissionType.fromName(dto.getPermissionTypeName());
        return publicAccessibleTypes.contains(permissionType)
                || (groupAccessibleTypes.contains(permissionType) && groupName.equals(dto.getGroupName()));
    }

}
