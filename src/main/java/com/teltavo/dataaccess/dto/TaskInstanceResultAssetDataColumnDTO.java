/*
 * Generic bean for one cell of an asset result table: the value type T is chosen by the caller,
 * and date, symbol and value are read through ITaskInstanceResultAssetDataColumnDTO, while the
 * instance id and column name are extra.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

/**
 * The value of one task result column for one asset on one date.
 */
public class TaskInstanceResultAssetDataColumnDTO<T> implements ITaskInstanceResultAssetDataColumnDTO<T> {
    private Integer taskInstanceId;
    private LocalDate date;
    private String primarySymbol;
    private String dataColumnDisplayName;
    private T value;

    public Integer getTaskInstanceId() {
        return taskInstanceId;
    }

    public void setTaskInstanceId(Integer taskInstanceId) {
        this.taskInstanceId = taskInstanceId;
    }

    @Override
    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    @Override
    public String getPrimarySymbol() {
        return primarySymbol;
    }

    public void setPrimarySymbol(String primarySymbol) {
        this.primarySymbol = primarySymbol;
    }

    /**
     * Not on the interface, so code holding only the interface type cannot read which column the
     * value belongs to.
     */
    public String getDataColumnDisplayName() {
        return dataColumnDisplayName;
    }

    public void setDataColumnDisplayName(String dataColumnDisplayName) {
        this.dataColumnDisplayName = dataColumnDisplayName;
    }

    @Override
    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
