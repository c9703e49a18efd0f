package com.teltavo.idatacontroller.enums;

/**
 * Stored by name in the user table.
 */
public enum Role {
    ADMIN,
    GENERAL_USER
}
