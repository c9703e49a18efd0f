/*
 * Carries six independent yes or no switches for a strategy as an immutable value, set once at
 * construction. It has no equals or hashCode of its own, so two instances with the same switches
 * are still different objects when compared.
 */
package com.teltavo.model.strategy;

import java.io.Serializable;

/**
 * The switches that tell the optimizer how strictly to apply a strategy.
 */
public class StrategyOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean allowGrandfathering;
    private final boolean allowShorting;
    private final boolean allowCrossover;
    private final boolean ignoreRoundLots;
    private final boolean ignoreCompliance;
    private final boolean constraintHierarchyEnabled;

    /**
     * All six parameters are booleans taken by position, so passing them in a different order
     * compiles and silently swaps their meanings; for example, allowShorting is the second
     * argument and ignoreCompliance the fifth.
     */
    public StrategyOptions(boolean allowGrandfathering, boolean allowShorting, boolean allowCrossover,
            boolean ignoreRoundLots, boolean ignoreCompliance, boolean constraintHierarchyEnabled) {
        this.allowGrandfathering = allowGrandfathering;
        this.allowShorting = allowShorting;
        this.allowCrossover = allowCrossover;
        this.ignoreRoundLots = ignoreRoundLots;
        this.ignoreCompliance = ignoreCompliance;
        this.constraintHierarchyEnabled = constraintHierarchyEnabled;
    }

    public boolean isAllowGrandfathering() {
        return allowGrandfathering;
    }

    public boolean isAllowShorting() {
        return allowShorting;
    }

    public boolean isAllowCrossover() {
        return allowCrossover;
    }

    public boolean isIgnoreRoundLots() {
        return ignoreRoundLots;
    }

    public boolean isIgnoreCompliance() {
        return ignoreCompliance;
    }

    public boolean isConstraintHierarchyEnabled() {
        return constraintHierarchyEnabled;
    }

    @Override
    public String toString() {
        // Lists every switch next to its field name, so a mixed-up constructor call shows up when
        // printed.
        return "StrategyOptions [allowGrandfathering=" + allowGrandfathering + ", allowShorting=" + allowShorting
                + ", allowCrossover=" + allowCrossover + ", ignoreRoundLots=" + ignoreRoundLots + ", ignoreCompliance="
                + ignoreCompliance + ", constraintHierarchyEnabled=" + constraintHierarchyEnabled + "]";
    }
}
