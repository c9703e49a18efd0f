/*
 * Generic mutable bean for one asset's value in one data column on one date, where T is the
 * value's type and is chosen by whoever builds the bean. Besides the value, it carries the asset
 * type and, for currency values, a currency description.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

/**
 * The value of a data column for an asset on a date. For currency values, currencyValue holds the
 * currency's ISO code.
 */
public class DataAssetColumnDTO<T> {
    private String columnDisplayName;
    private LocalDate date;
    private String primarySymbol;
    private String assetType;
    /**
     * Typed by T with no bound. Nothing here checks that the type matches the column, and the
     * value may be null.
     */
    private T value;
    private String currencyValue;
    /**
     * Set alongside currencyValue; nothing forces either field to be filled.
     */
    private String currencyDescription;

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

    public String getPrimarySymbol() {
        return primarySymbol;
    }

    public void setPrimarySymbol(String primarySymbol) {
        this.primarySymbol = primarySymbol;
    }

    public String getAssetType() {
        return assetType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public String getCurrencyValue() {
        return currencyValue;
    }

    public void setCurrencyValue(String currencyValue) {
        this.currencyValue = currencyValue;
    }

    public String getCurrencyDescription() {
        return currencyDescription;
    }

    public void setCurrencyDescription(String currencyDescription) {
        this.currencyDescription = currencyDescription;
    }
}
