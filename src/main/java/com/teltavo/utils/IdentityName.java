package com.teltavo.utils;

/**
 * A dotted name such as "BARRA.Beta": the prefix is the part before the first dot (null when there
 * is no dot) and the name is the rest.
 */
public class IdentityName {
    private final String prefix;
    private final String name;

    public IdentityName(String fullName) {
        int dot = fullName.indexOf('.');
        if (dot < 0) {
            prefix = null;
            name = fullName;
        } else {
            prefix = fullName.substring(0, dot);
            name = fullName.substring(dot + 1);
        }
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return prefix == null ? name : prefix + "." + name;
    }
}
