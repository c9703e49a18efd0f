/*
 * Names an objective term within a strategy and gives its type as a free String. It is a mutable
 * bean with plain getters and setters and no checks.
 */
package com.teltavo.dataaccess.dto;

public class ObjectiveTermDTO {
    /**
     * All three fields start null and stay null until their setters run; none is checked when it
     * is set.
     */
    private String strategyName;
    private String objectiveTermName;
    private String objectiveTermType;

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

    public String getObjectiveTermType() {
        return objectiveTermType;
    }

    public void setObjectiveTermType(String objectiveTermType) {
        this.objectiveTermType = objectiveTermType;
    }
}
