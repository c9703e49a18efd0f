/*
 * Mutable bean describing one named constraint within a strategy, with its type name, a position
 * and a hierarchy priority.
 */
package com.teltavo.dataaccess.dto;

public class ConstraintDTO {
    /**
     * The same pair of strategyName and constraintName also appears in ConstraintDataDTO and
     * ConstraintSelectionDTO.
     */
    private String strategyName;
    private String constraintName;
    private String constraintTypeName;
    /**
     * Both Integers are boxed, so either may be null; nothing here orders or compares constraints
     * by them.
     */
    private Integer constraintPosition;
    private Integer hierarchyPriority;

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

    public String getConstraintTypeName() {
        return constraintTypeName;
    }

    public void setConstraintTypeName(String constraintTypeName) {
        this.constraintTypeName = constraintTypeName;
    }

    public Integer getConstraintPosition() {
        return constraintPosition;
    }

    public void setConstraintPosition(Integer constraintPosition) {
        this.constraintPosition = constraintPosition;
    }

    public Integer getHierarchyPriority() {
        return hierarchyPriority;
    }

    public void setHierarchyPriority(Integer hierarchyPriority) {
        this.hierarchyPriority = hierarchyPriority;
    }
}
