/*
 * Ties one property name and value to an objective term of a strategy, using four Strings in a
 * mutable bean.
 */
package com.teltavo.dataaccess.dto;

/**
 * One value of an objective term property.
 */
public class ObjectiveTermDataDTO {
    private String strategyName;
    private String objectiveTermName;
    private String propertyName;
    /**
     * The value is kept as a String whatever it represents, so callers must parse numbers or flags
     * themselves.
     */
    private String propertyValue;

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

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }
}
