/*
 * Value key of a column display name and a date. It can be built empty and filled through setters,
 * or given both parts at once, and it compares, hashes and prints by both parts.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * Names the alias of a data column on a date.
 */
public class DataColumnAliasKey {
    private String columnDisplayName;
    private LocalDate date;

    /**
     * Leaves both parts null until the setters run, and two such empty keys are equal.
     */
    public DataColumnAliasKey() {
    }

    public DataColumnAliasKey(String columnDisplayName, LocalDate date) {
        this.columnDisplayName = columnDisplayName;
        this.date = date;
    }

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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataColumnAliasKey)) {
            return false;
        }
        DataColumnAliasKey other = (DataColumnAliasKey) obj;
        return Objects.equals(columnDisplayName, other.columnDisplayName) && Objects.equals(date, other.date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnDisplayName, date);
    }

    @Override
    public String toString() {
        // Prints the name and the date joined by a colon, with a null part shown as "null".
        return columnDisplayName + ":" + date;
    }
}
