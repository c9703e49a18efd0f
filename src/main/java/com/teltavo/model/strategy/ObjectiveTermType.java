package com.teltavo.model.strategy;

/**
 * The kinds of term an optimization objective is built from.
 */
public enum ObjectiveTermType {
    EXPECTED_RETURN("Expected Return"),
    RISK("Risk"),
    ACTIVE_RISK("Active Risk"),
    FACTOR_RISK("Factor Risk"),
    SPECIFIC_RISK("Specific Risk"),
    TRANSACTION_COST("Transaction Cost"),
    TAX("Tax"),
    PENALTY("Penalty");

    private final String name;

    ObjectiveTermType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Finds the type by display name or constant name, ignoring case; null when none matches.
     */
    public static ObjectiveTermType getObectiveTermType(String name) {
        if (name != null) {
            for (ObjectiveTermType type : values()) {
                if (type.name.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return null;
    }
}
