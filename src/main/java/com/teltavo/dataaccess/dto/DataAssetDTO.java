/*
 * Mutable bean naming an asset by primary symbol, with a date and a data table's display name.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

/**
 * An asset that has a row in a data table on a date.
 */
public class DataAssetDTO {
    private String primarySymbol;
    private LocalDate date;
    /**
     * This is a display name, not a stored table name; DataColumnDirectoryDTO keeps those two
     * apart.
     */
    private String tableDisplayName;

    public String getPrimarySymbol() {
        return primarySymbol;
    }

    public void setPrimarySymbol(String primarySymbol) {
        this.primarySymbol = primarySymbol;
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
