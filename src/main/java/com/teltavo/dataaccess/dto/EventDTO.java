/*
 * Carries one task instance event as a mutable bean: the instance id, a timestamp, the event and
 * priority types as plain strings, a command name, a message, and counters for iteration progress.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.DateTime;

/**
 * One event of a task instance.
 */
public class EventDTO {
    private Integer taskInstanceId;
    /**
     * A Joda DateTime keeps the time of day and the zone, not only the calendar date that the
     * LocalDate fields in sibling beans hold.
     */
    private DateTime eventDateTime;
    private String eventType;
    private String priorityType;
    private String commandName;
    private String message;
    /**
     * These two counters form a progress pair: currentIteration out of totalIterations, for
     * example 3 of 10. Both are boxed and null until set, and nothing here checks that current
     * stays at or below total.
     */
    private Integer currentIteration;
    private Integer totalIterations;

    public Integer getTaskInstanceId() {
        return taskInstanceId;
    }

    public void setTaskInstanceId(Integer taskInstanceId) {
        this.taskInstanceId = taskInstanceId;
    }

    public DateTime getEventDateTime() {
        return eventDateTime;
    }

    public void setEventDateTime(DateTime eventDateTime) {
        this.eventDateTime = eventDateTime;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getPriorityType() {
        return priorityType;
    }

    public void setPriorityType(String priorityType) {
        this.priorityType = priorityType;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getCurrentIteration() {
        return currentIteration;
    }

    public void setCurrentIteration(Integer currentIteration) {
        this.currentIteration = currentIteration;
    }

    public Integer getTotalIterations() {
        return totalIterations;
    }

    public void setTotalIterations(Integer totalIterations) {
        this.totalIterations = totalIterations;
    }
}
