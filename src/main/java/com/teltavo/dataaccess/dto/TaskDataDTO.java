/*
 * Plain bean for one stored parameter value of a task, one object per value.
 */
package com.teltavo.dataaccess.dto;

/**
 * One parameter value of a task; the position orders values across all parameter names.
 */
public class TaskDataDTO {
    /**
     * Primitive ints, so an unset task id or position reads 0 rather than null.
     */
    private int taskId;
    private String paramName;
    private int paramPosition;
    /**
     * Always a String; the bean does no conversion.
     */
    private String paramValue;

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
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
