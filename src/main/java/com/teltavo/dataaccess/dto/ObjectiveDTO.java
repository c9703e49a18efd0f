/*
 * Names an objective within a strategy, together with its target kept as a String and an active
 * flag, as a mutable bean.
 */
package com.teltavo.dataaccess.dto;

public class ObjectiveDTO {
    private String strategyName;
    private String objectiveName;
    private String target;
    /**
     * A primitive boolean, so a new bean is inactive until setActive(true) is called.
     */
    private boolean active;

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

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
