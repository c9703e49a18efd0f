/*
 * Plain bean for a task header that adds an id, description, type name and archive state to the
 * inherited access fields, and defines equality so tasks can be compared and hashed.
 */
package com.teltavo.dataaccess.dto;

import java.util.Objects;

/**
 * A task header with the access model of the task.
 */
public class TaskDTO extends BaseAuthorizationDTO {
    private Integer taskId;
    private String description;
    private String typeName;
    private boolean archiveFlag;

    public Integer getTaskId() {
        return taskId;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public boolean isArchiveFlag() {
        return archiveFlag;
    }

    public void setArchiveFlag(boolean archiveFlag) {
        this.archiveFlag = archiveFlag;
    }

    /**
     * Equal only to an object of exactly the same class, so a TaskDTO never equals a
     * TaskInstanceDTO; compares id, inherited name and type name, ignores description and archive
     * flag, and two null ids count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        TaskDTO other = (TaskDTO) obj;
        return Objects.equals(taskId, other.taskId) && Objects.equals(getName(), other.getName()) && Objects.equals(typeName, other.typeName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(taskId, getName(), typeName);
    }
}
