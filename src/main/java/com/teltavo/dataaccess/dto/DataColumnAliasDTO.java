/*
 * Mutable bean pairing a column display name and date with an alias column display name and date.
 * getKey identifies the row by the first pair only.
 */
package com.teltavo.dataaccess.dto;

import com.teltavo.dataaccess.key.DataColumnAliasKey;

import org.joda.time.LocalDate;

/**
 * Says that a data column on a date takes its values from another column on another date.
 */
public class DataColumnAliasDTO {
    private String columnDisplayName;
    private LocalDate date;
    private String aliasColumnDisplayName;
    private LocalDate aliasDate;

    public String getColumnDisplayName() {
        return columnDisplayName;
    }

    public void setColumnDisplayName(String columnDisplayName) {
        this.columnDisplayName = columnDisplayName;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public String getAliasColumnDisplayName() {
        return aliasColumnDisplayName;
    }

    public void setAliasColumnDisplayName(String aliasColumnDisplayName) {
        this.aliasColumnDisplayName = aliasColumnDisplayName;
    }

    public LocalDate getAliasDate() {
        return aliasDate;
    }

    public void setAliasDate(LocalDate aliasDate) {
        this.aliasDate = aliasDate;
    }

    /**
     * Builds a new key on each call from the column display name and date. The alias fields are
     * left out, so two alias rows for the same column and date yield keys built from equal values.
     */
    public DataColumnAliasKey getKey() {
        return new DataColumnAliasKey(columnDisplayName, date);
    }
}
