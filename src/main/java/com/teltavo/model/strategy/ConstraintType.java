package com.teltavo.model.strategy;

/**
 * The kinds of optimization constraint a strategy can hold.
 */
public enum ConstraintType {
    ASSET_HOLDING("Asset Holding"),
    GROUP_HOLDING("Group Holding"),
    ATTRIBUTE_EXPOSURE("Attribute Exposure"),
    FACTOR_EXPOSURE("Factor Exposure"),
    BUDGET("Budget"),
    TURNOVER("Turnover"),
    TRADE("Trade"),
    ASSET_COUNT("Asset Count"),
    TRADE_COUNT("Trade Count"),
    ROUND_LOT("Round Lot"),
    RISK("Risk"),
    TRACKING_ERROR("Tracking Error"),
    TRANSACTION_COST("Transaction Cost");

    private final String name;

    ConstraintType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Finds the type by display name or constant name, ignoring case; null when none matches.
     */
    public static ConstraintType getConstraintType(String name) {
        if (name != null) {
            for (ConstraintType type : values()) {
                if (type.name.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return null;
    }
}
