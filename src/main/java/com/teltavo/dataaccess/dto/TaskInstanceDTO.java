/*
 * Plain bean for one run of a task: it inherits the task's fields from TaskDTO and adds the
 * instance id, start and finish times, a lifecycle id and a status name, with its own equality.
 */
package com.teltavo.dataaccess.dto;

import java.util.Objects;

import org.joda.time.DateTime;

/**
 * A task instance with its task's name, type, description, archive flag and access model.
 */
public class TaskInstanceDTO extends TaskDTO {
    private Integer taskInstanceId;
    /**
     * Joda DateTime values, so start and finish carry a time of day, unlike the LocalDate used on
     * result rows.
     */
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

    /**
     * Replaces TaskDTO's equality: two instances match on instance id, task id and start time
     * only, so task name, type and status are ignored; the exact-class check keeps it from
     * equalling a plain TaskDTO.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        TaskInstanceDTO other = (TaskInstanceDTO) obj;
        return Objects.equals(taskInstanceId, other.taskInstanceId) && Objects.equals(getTaskId(), other.getTaskId())
                && Objects.equals(startDateTime, other.startDateTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(taskInstanceId, getTaskId(), startDateTime);
    }
}
