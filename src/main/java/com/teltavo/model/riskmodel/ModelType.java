package com.teltavo.model.riskmodel;

/**
 * Who provides a factor risk model.
 */
public enum ModelType {
    TELTAVO,
    CUSTOM,
    NON_TELTAVO;

    /**
     * The name stored in the database, equal to name().
     */
    public String getName() {
        return name();
    }

    /**
     * Case-insensitive inverse of getName; null for a null or unknown name.
     */
    public static ModelType fromName(String name) {
        if (name != null) {
            for (ModelType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return null;
    }
}
