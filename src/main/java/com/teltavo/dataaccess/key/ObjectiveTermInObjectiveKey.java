/*
 * Mutable value key of a strategy name, an objective name and an objective term name, set through
 * setters. All three parts decide equality and the hash.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

/**
 * Names the link between an objective and an objective term of the same strategy.
 */
public class ObjectiveTermInObjectiveKey {
    private String strategyName;
    private String objectiveName;
    private String objectiveTermName;

    public String getStrategyName() {
        return strategyName;
    }

    public void setStrategyName(String strategyName) {
        this.strategyName = strategyName;
    }

    public String getObjectiveName() {
        return objectiveName;
    }

    public void setObjectiveName(String objectiveName) {
        this.objectiveName = objectiveName;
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
        if (!(obj instanceof ObjectiveTermInObjectiveKey)) {
            return false;
        }
        ObjectiveTermInObjectiveKey other = (ObjectiveTermInObjectiveKey) obj;
        // All three names must match. Keys that share strategy and objective but name different
        // terms stay distinct, so one objective with two terms gives two keys.
        return Objects.equals(strategyName, other.strategyName) && Objects.equals(objectiveName, other.objectiveName)
                && Objects.equals(objectiveTermName, other.objectiveTermName);
    }

    @Override
    public int hashCode() {
        // Objects.hash runs in field order, and a key whose three names are all null hashes to
        // 29791.
        return Objects.hash(strategyName, objectiveName, objectiveTermName);
    }
}
