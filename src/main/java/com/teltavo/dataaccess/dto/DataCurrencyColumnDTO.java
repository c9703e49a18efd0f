/*
 * Holds one value of any type V, labelled with a column display name, a date and a currency code.
 * It is a mutable bean whose setters store their argument without any checks.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

/**
 * The value of a market currency column for a currency on a date.
 */
public class DataCurrencyColumnDTO<V> {
    private String columnDisplayName;
    private LocalDate date;
    private String isoCode;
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

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    /**
     * Reads the same field as getValue; there is no separate currency value to set.
     */
    public V getCurrencyValue() {
        return value;
    }
}
