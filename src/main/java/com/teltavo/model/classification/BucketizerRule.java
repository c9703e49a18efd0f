package com.teltavo.model.classification;

/**
 * How a bucketized classification assigns assets to buckets: by cut-off values (CUTOFF), into
 * buckets holding equal numbers of assets (EQUAL), or one bucket per distinct value (UNIQUE).
 */
public enum BucketizerRule {
    CUTOFF("Cutoff"),
    EQUAL("Equal"),
    UNIQUE("Unique");

    private final String name;

    BucketizerRule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches the stored name or the constant name, ignoring case; null when none matches.
     */
    public static BucketizerRule fromName(String name) {
        if (name != null) {
            for (BucketizerRule rule : values()) {
                if (rule.name.equalsIgnoreCase(name) || rule.name().equalsIgnoreCase(name)) {
                    return rule;
                }
            }
        }
        return null;
    }
}
