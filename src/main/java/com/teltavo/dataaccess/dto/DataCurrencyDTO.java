package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

/**
 * A currency that has a row in a market currency data table on a date.
 */
public class DataCurrencyDTO {
    private String isoCode;
    private LocalDate date;
    private String tableDisplayName;

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public String getTableDisplayName() {
        return tableDisplayName;
    }

    public void setTableDisplayName(String tableDisplayName) {
        this.tableDisplayName = tableDisplayName;
    }
}
