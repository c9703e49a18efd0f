/*
 * Names a strategy, an objective and an objective term, and adds that term's weight and position
 * within the objective, as a mutable bean.
 */
package com.teltavo.dataaccess.dto;

/**
 * Links an objective term into an objective with its weight and position.
 */
public class ObjectiveTermInObjectiveDTO {
    private String strategyName;
    private String objectiveName;
    private String objectiveTermName;
    /**
     * A boxed Double, so an unset weight is null rather than 0.0; no range is enforced.
     */
    private Double weight;
    /**
     * A boxed Integer, null until set. The bean does not check that positions are unique or
     * contiguous within an objective.
     */
    private Integer objectiveTermPosition;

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

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Integer getObjectiveTermPosition() {
        return objectiveTermPosition;
    }

    public void setObjectiveTermPosition(Integer objectiveTermPosition) {
        this.objectiveTermPosition = objectiveTermPosition;
    }
}
