package com.teltavo.model.encryption;

/**
 * How the stored values of an attribute or model are protected: not at all, values scrambled, or
 * values scrambled and every asset of the date stored so that membership is hidden too.
 */
public enum EncryptionType {
    NONE,
    HIDE_VALUE,
    HIDE_VALUE_AND_MEMBERSHIP;

    /**
     * The name stored in the database, equal to name().
     */
    public String getName() {
        return name();
    }

    /**
     * Case-insensitive inverse of getName; null for a null or unknown name.
     */
    public static EncryptionType fromName(String name) {
        if (name != null) {
            for (EncryptionType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return null;
    }
}
