package com.teltavo.model.classification;

/**
 * How a classification is defined: stored per date (SIMPLE) or computed per date from a
 * definition (BUCKETIZED, COMBINED, BUILDER). The name is what the database stores.
 */
public enum ClassificationType {
    SIMPLE("Simple"),
    BUCKETIZED("Bucketized"),
    COMBINED("Combined"),
    BUILDER("Builder");

    private final String name;

    ClassificationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches the stored name or the constant name, ignoring case; null when none matches.
     */
    public static ClassificationType fromName(String name) {
        if (name != null) {
            for (ClassificationType type : values()) {
                if (type.name.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return null;
    }
}
