/*
 * Mutable value key of a strategy name and an objective name. Both parts take part in equals and
 * hashCode, so the same objective name under two strategies gives two distinct keys.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

/**
 * Names an objective within its strategy.
 */
public class ObjectiveKey {
    private String strategyName;
    private String objectiveName;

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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof rejects null and other key types, including an ObjectiveTermKey holding the
        // same two strings.
        if (!(obj instanceof ObjectiveKey)) {
            return false;
        }
        ObjectiveKey other = (ObjectiveKey) obj;
        return Objects.equals(strategyName, other.strategyName) && Objects.equals(objectiveName, other.objectiveName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(strategyName, objectiveName);
    }
}
