package com.teltavo.idatacontroller.enums;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Who besides the owner (and administrators) may read and write an entity. Stored by name.
 */
public enum PermissionType {
    OWNER_ONLY,
    PUBLIC_READ_ONLY,
    PUBLIC_READ_WRITE,
    GROUP_READ_ONLY,
    GROUP_READ_WRITE,
    GROUP_READ_WRITE_PUBLIC_READ;

    /**
     * The types that share with a group, so an access model with one of them must name that group.
     */
    public static final Set<PermissionType> GROUP_PERMISSION_TYPES =
            Sets.immutableEnumSet(GROUP_READ_ONLY, GROUP_READ_WRITE, GROUP_READ_WRITE_PUBLIC_READ);

    /**
     * Like valueOf, but a stored name that is null or empty (no permission set) gives null.
     */
    public static PermissionType fromName(String name) {
        return (name == null || name.isEmpty()) ? null : valueOf(name);
    }
}
