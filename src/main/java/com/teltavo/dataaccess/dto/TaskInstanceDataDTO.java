/*
 * Plain bean for one stored parameter value of a task instance, shaped like TaskDataDTO but keyed
 * by instance id.
 */
package com.teltavo.dataaccess.dto;

/**
 * One parameter value of a task instance; the position orders values across all parameter names.
 */
public class TaskInstanceDataDTO {
    /**
     * Primitive ints, so an unset instance id or position reads 0, not null.
     */
    private int taskInstanceId;
    private String paramName;
    private int paramPosition;
    /**
     * Always a String; the bean converts nothing.
     */
    private String paramValue;

    public int getTaskInstanceId() {
        return taskInstanceId;
    }

    public void setTaskInstanceId(int taskInstanceId) {
        this.taskInstanceId = taskInstanceId;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public int getParamPosition() {
        return paramPosition;
    }

    public void setParamPosition(int paramPosition) {
        this.paramPosition = paramPosition;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
