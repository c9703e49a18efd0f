/*
 * Holds one Double value labelled with a factor name, a factor column display name and a date. It
 * is a mutable bean with an empty constructor and plain getters and setters.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

public class DataFactorColumnDTO {
    private String factorName;
    private String factorColumnDisplayName;
    private LocalDate date;
    /**
     * The value is a boxed Double, so it stays null until set instead of defaulting to zero like a
     * primitive would.
     */
    private Double val;

    public DataFactorColumnDTO() {
    }

    public String getFactorName() {
        return factorName;
    }

    public void setFactorName(String factorName) {
        this.factorName = factorName;
    }

    public String getFactorColumnDisplayName() {
        return factorColumnDisplayName;
    }

    public void setFactorColumnDisplayName(String factorColumnDisplayName) {
        this.factorColumnDisplayName = factorColumnDisplayName;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public Double getVal() {
        return val;
    }

    public void setVal(Double val) {
        this.val = val;
    }
}
