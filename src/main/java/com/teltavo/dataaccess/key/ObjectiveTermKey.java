/*
 * Mutable value key of a strategy name and an objective term name, compared and hashed by both.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

/**
 * Names an objective term within its strategy.
 */
public class ObjectiveTermKey {
    private String strategyName;
    private String objectiveTermName;

    public String getStrategyName() {
        return strategyName;
    }

    public void setStrategyName(String strategyName) {
        this.strategyName = strategyName;
    }

    public String getObjectiveTermName() {
        return objectiveTermName;
    }

    public void setObjectiveTermName(String objectiveTermName) {
        this.objectiveTermName = objectiveTermName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ObjectiveTermKey)) {
            return false;
        }
        ObjectiveTermKey other = (ObjectiveTermKey) obj;
        // The strategy name is part of equality, so equal term names under different strategies
        // make different keys.
        return Objects.equals(strategyName, other.strategyName) && Objects.equals(objectiveTermName, other.objectiveTermName);
    }

    @Override
    public int hashCode() {
        // The setters change this hash, so a key must stay unchanged while it is held in a
        // hash-based collection.
        return Objects.hash(strategyName, objectiveTermName);
    }
}
