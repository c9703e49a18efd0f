/*
 * Mutable value key of a strategy name and a constraint name. Equality is field by field and the
 * hash matches it, so the key can index maps of constraints.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

/**
 * Names a constraint within its strategy.
 */
public class ConstraintStrategyKey {
    private String strategyName;
    private String constraintName;

    public String getStrategyName() {
        return strategyName;
    }

    public void setStrategyName(String strategyName) {
        this.strategyName = strategyName;
    }

    public String getConstraintName() {
        return constraintName;
    }

    public void setConstraintName(String constraintName) {
        this.constraintName = constraintName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null, and it lets a subclass instance with the same two names
        // compare equal.
        if (!(obj instanceof ConstraintStrategyKey)) {
            return false;
        }
        ConstraintStrategyKey other = (ConstraintStrategyKey) obj;
        // Order matters: strategy "a" with constraint "b" does not equal strategy "b" with
        // constraint "a".
        return Objects.equals(strategyName, other.strategyName) && Objects.equals(constraintName, other.constraintName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(strategyName, constraintName);
    }
}
