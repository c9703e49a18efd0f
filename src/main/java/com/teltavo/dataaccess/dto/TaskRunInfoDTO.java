/*
 * Plain bean naming a task by task name and type name rather than by id, with the node it should
 * prefer and its schedule held as an uninterpreted string.
 */
package com.teltavo.dataaccess.dto;

/**
 * How a task is run: preferred node and schedule expression.
 */
public class TaskRunInfoDTO {
    private String taskName;
    private String typeName;
    private String preferredNodeName;
    private String schedule;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getPreferredNodeName() {
        return preferredNodeName;
    }

    public void setPreferredNodeName(String preferredNodeName) {
        this.preferredNodeName = preferredNodeName;
    }

    public String getSchedule() {
        return schedule;
    }

    /**
     * Stored exactly as given; no parsing or validation happens here.
     */
    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }
}
