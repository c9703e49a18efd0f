/*
 * Mutable bean carrying one selection row of a constraint, located by strategy name and constraint
 * name. Besides the element's name, type and position, it holds a multiplier, a numeric minimum
 * and maximum, a named element for each bound, a penalty and a maximum violation. No method
 * relates these fields, so any rule between them lives with the code that fills or reads the bean.
 */
package com.teltavo.dataaccess.dto;

/**
 * One selection row of a constraint: an element with its bounds, multiplier and penalty.
 */
public class ConstraintSelectionDTO {
    private String strategyName;
    private String constraintName;
    private String elementName;
    private String elementType;
    private Integer elementPosition;
    /**
     * These and the Doubles below are boxed, so an unset value reads as null rather than 0.0.
     * Unboxing a null one into a double throws NullPointerException.
     */
    private Double multiplier;
    private Double minimum;
    private Double maximum;
    /**
     * Each bound can also be given as another element's name and type. The numeric bound and the
     * element fields exist side by side, and nothing here requires that only one of them is set.
     */
    private String minElementName;
    private String minElementType;
    private String maxElementName;
    private String maxElementType;
    /**
     * Plain Doubles with no sign or range check.
     */
    private Double penalty;
    private Double maxViolation;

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

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public Integer getElementPosition() {
        return elementPosition;
    }

    public void setElementPosition(Integer elementPosition) {
        this.elementPosition = elementPosition;
    }

    public Double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(Double multiplier) {
        this.multiplier = multiplier;
    }

    public Double getMinimum() {
        return minimum;
    }

    public void setMinimum(Double minimum) {
        this.minimum = minimum;
    }

    public Double getMaximum() {
        return maximum;
    }

    public void setMaximum(Double maximum) {
        this.maximum = maximum;
    }

    public String getMinElementName() {
        return minElementName;
    }

    public void setMinElementName(String minElementName) {
        this.minElementName = minElementName;
    }

    public String getMinElementType() {
        return minElementType;
    }

    public void setMinElementType(String minElementType) {
        this.minElementType = minElementType;
    }

    public String getMaxElementName() {
        return maxElementName;
    }

    public void setMaxElementName(String maxElementName) {
        this.maxElementName = maxElementName;
    }

    public String getMaxElementType() {
        return maxElementType;
    }

    public void setMaxElementType(String maxElementType) {
        this.maxElementType = maxElementType;
    }

    public Double getPenalty() {
        return penalty;
    }

    public void setPenalty(Double penalty) {
        this.penalty = penalty;
    }

    public Double getMaxViolation() {
        return maxViolation;
    }

    public void setMaxViolation(Double maxViolation) {
        this.maxViolation = maxViolation;
    }
}
