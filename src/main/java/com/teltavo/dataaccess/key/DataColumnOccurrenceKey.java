/*
 * Immutable value key of a data column id and a date. Both parts are fixed at construction, so the
 * hash cannot change while the key sits in a map.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * Names the occurrence of a data column on a date.
 */
public class DataColumnOccurrenceKey {
    private final Integer dataColumnId;
    private final LocalDate date;

    /**
     * Either part may be null. Equality then needs the other key's matching part to be null too.
     */
    public DataColumnOccurrenceKey(Integer dataColumnId, LocalDate date) {
        this.dataColumnId = dataColumnId;
        this.date = date;
    }

    public Integer getDataColumnId() {
        return dataColumnId;
    }

    public LocalDate getDate() {
        return date;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataColumnOccurrenceKey)) {
            return false;
        }
        DataColumnOccurrenceKey other = (DataColumnOccurrenceKey) obj;
        return Objects.equals(dataColumnId, other.dataColumnId) && Objects.equals(date, other.date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataColumnId, date);
    }

    @Override
    public String toString() {
        // Prints the id and the date joined by a colon, and a null id prints as "null".
        return dataColumnId + ":" + date;
    }
}
