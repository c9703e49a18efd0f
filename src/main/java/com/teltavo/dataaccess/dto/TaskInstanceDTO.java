package com.teltavo.dataaccess.dto;

import java.util.Objects;

import org.joda.time.DateTime;

/**
 * A task instance with its task's name, type, description, archive flag and access model.
 */
public class TaskInstanceDTO extends BaseAuthorizationDTO {
    private Integer taskInstanceId;
    private Integer taskId;
    private String description;
    private String typeName;
    private boolean archiveFlag;
    private DateTime startDateTime;
    private DateTime finishDateTime;
    private String lifecycleId;
    private String statusName;

    public Integer getTaskInstanceId() {
        return taskInstanceId;
    }

    public void setTaskInstanceId(Integer taskInstanceId) {
        this.taskInstanceId = taskInstanceId;
    }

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

    public DateTime getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(DateTime startDateTime) {
        this.startDateTime = startDateTime;
    }

    public DateTime getFinishDateTime() {
        return finishDateTime;
    }

    public void setFinishDateTime(DateTime finishDateTime) {
        this.finishDateTime = finishDateTime;
    }

    public String getLifecycleId() {
        return lifecycleId;
    }

    public void setLifecycleId(String lifecycleId) {
        this.lifecycleId = lifecycleId;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        TaskInstanceDTO other = (TaskInstanceDTO) obj;
        return Objects.equals(taskInstanceId, other.taskInstanceId) && Objects.equals(taskId, other.taskId)
                && Objects.equals(startDateTime, other.startDateTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(taskInstanceId, taskId, startDateTime);
    }
}
