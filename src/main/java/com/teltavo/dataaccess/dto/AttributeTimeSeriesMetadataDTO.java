package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

/**
 * One dated value of a metadata series about a data column. The values live in a data column
 * metadata table (dataTableName) in the column named timeSeriesDataName.
 */
public class AttributeTimeSeriesMetadataDTO<T> {
    private Integer dataColumnId;
    private LocalDate date;
    private T value;
    private String dataTableName;
    private String timeSeriesDataName;

    public Integer getDataColumnId() {
        return dataColumnId;
    }

    public void setDataColumnId(Integer dataColumnId) {
        this.dataColumnId = dataColumnId;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }

    public String getTimeSeriesDataName() {
        return timeSeriesDataName;
    }

    public void setTimeseriesDataName(String timeSeriesDataName) {
        this.timeSeriesDataName = timeSeriesDataName;
    }
}
