package com.teltavo.model.account;

/**
 * Which value a portfolio's holdings are measured against: the net, gross, long or short market
 * value of the holdings, or a value given explicitly (SPECIFIC).
 */
public enum ReferenceValueType {
    NET("Net"),
    GROSS("Gross"),
    LONG("Long"),
    SHORT("Short"),
    SPECIFIC("Specific");

    private final String typeName;

    ReferenceValueType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * Matches the type name or the constant name, ignoring case; null when none matches.
     */
    public static ReferenceValueType fromName(String name) {
        if (name != null) {
            for (ReferenceValueType type : values()) {
                if (type.typeName.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return null;
    }
}
