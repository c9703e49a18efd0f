/*
 * Mutable bean for one property name and value of a constraint, located by strategy name and
 * constraint name.
 */
package com.teltavo.dataaccess.dto;

/**
 * One value of a constraint property.
 */
public class ConstraintDataDTO {
    private String strategyName;
    private String constraintName;
    private String propertyName;
    /**
     * Kept as text whatever its kind; any parsing into numbers or other types is left to the code
     * that reads the bean.
     */
    private String propertyValue;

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
