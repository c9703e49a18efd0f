/*
 * Holds one value of any type V, labelled with a column display name, a date and a two-letter
 * country code. It is a mutable bean whose setters store their argument without any checks.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

/**
 * The value of a market country column for a country on a date.
 */
public class DataCountryColumnDTO<V> {
    private String columnDisplayName;
    private LocalDate date;
    private String isoCountryCode2;
    private V value;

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

    public String getIsoCountryCode2() {
        return isoCountryCode2;
    }

    public void setIsoCountryCode2(String isoCountryCode2) {
        this.isoCountryCode2 = isoCountryCode2;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    /**
     * Reads the same field as getValue, so the two getters always return the same value and
     * setValue changes both.
     */
    public V getCountryValue() {
        return value;
    }
}
