/*
 * Generic bean for one summary result cell, keyed by instance id, date and column display name
 * only, with no asset or entity, and holding a value of caller-chosen type T.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

/**
 * The value of one task summary result column on one date.
 */
public class TaskInstanceResultSummaryDataColumnDTO<T> {
    /**
     * An Integer, so a row built without an instance id leaves it null rather than 0.
     */
    private Integer taskInstanceId;
    private LocalDate date;
    private String dataColumnDisplayName;
    private T value;

    public Integer getTaskInstanceId() {
        return taskInstanceId;
    }

    public void setTaskInstanceId(Integer taskInstanceId) {
        this.taskInstanceId = taskInstanceId;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public String getDataColumnDisplayName() {
        return dataColumnDisplayName;
    }

    public void setDataColumnDisplayName(String dataColumnDisplayName) {
        this.dataColumnDisplayName = dataColumnDisplayName;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
