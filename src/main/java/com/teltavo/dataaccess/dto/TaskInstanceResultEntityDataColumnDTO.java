/*
 * Generic bean for one cell of an entity result table, keyed by instance id, date, entity name and
 * column display name; unlike the asset cell it implements no interface and names an entity
 * instead of a primary symbol.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

/**
 * The value of one task result column for one entity on one date.
 */
public class TaskInstanceResultEntityDataColumnDTO<T> {
    private Integer taskInstanceId;
    private LocalDate date;
    private String entityName;
    private String dataColumnDisplayName;
    /**
     * Typed by the caller through T; the bean stores it as given.
     */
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

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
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
