package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

/**
 * A date on which a data column has data. The last modifying user is a user id.
 */
public class DataColumnOccurrenceDTO {
    private Integer dataColumnId;
    private LocalDate date;
    private Integer lastModifiedByUser;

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

    public Integer getLastModifiedByUser() {
        return lastModifiedByUser;
    }

    public void setLastModifiedByUser(Integer lastModifiedByUser) {
        this.lastModifiedByUser = lastModifiedByUser;
    }
}
