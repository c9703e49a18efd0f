package com.teltavo.model.strategy;

import java.io.Serializable;
import java.util.Objects;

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
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StrategyOptions)) {
            return false;
        }
        StrategyOptions o = (StrategyOptions) obj;
        return allowGrandfathering == o.allowGrandfathering && allowShorting == o.allowShorting
                && allowCrossover == o.allowCrossover && ignoreRoundLots == o.ignoreRoundLots
                && ignoreCompliance == o.ignoreCompliance && constraintHierarchyEnabled == o.constraintHierarchyEnabled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(allowGrandfathering, allowShorting, allowCrossover, ignoreRoundLots, ignoreCompliance,
                constraintHierarchyEnabled);
    }

    @Override
    public String toString() {
        return "StrategyOptions [allowGrandfathering=" + allowGrandfathering + ", allowShorting=" + allowShorting
                + ", allowCrossover=" + allowCrossover + ", ignoreRoundLots=" + ignoreRoundLots + ", ignoreCompliance="
                + ignoreCompliance + ", constraintHierarchyEnabled=" + constraintHierarchyEnabled + "]";
    }
}
