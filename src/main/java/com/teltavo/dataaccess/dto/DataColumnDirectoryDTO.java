/*
 * Full directory entry for a data column, extending the summary's display name and authorization
 * fields. The setters here only store values, while the inherited setColumnDisplayName also copies
 * the display name into the inherited name. Equality and hashing come unchanged from
 * DataColumnDirectorySummaryDTO, so only the display name and the authorization fields decide
 * them, and every field added here is ignored.
 */
package com.teltavo.dataaccess.dto;

/**
 * A data column: the attribute's display name, the real column (and, for currency values, the
 * currency id column) it is stored in, the data table holding it, its unit and encryption, and its
 * access model.
 */
public class DataColumnDirectoryDTO extends DataColumnDirectorySummaryDTO {
    /**
     * Boxed id that reads null until set.
     */
    private Integer dataColumnId;
    private String dataTableDisplayName;
    /**
     * Both the table's display name and its stored name are kept, just as columnName sits beside
     * the inherited display name; toString prints the two display names and columnName.
     */
    private String dataTableName;
    private String dataTableTypeName;
    private String columnName;
    private String columnDescription;
    private String currencyColumnName;
    /**
     * This primitive and sparse below both start as false.
     */
    private boolean currencyAware;
    private String unitTypeName;
    private String encryptionTypeName;
    private boolean sparse;
    private String lastModifiedByUser;

    public Integer getDataColumnId() {
        return dataColumnId;
    }

    public void setDataColumnId(Integer dataColumnId) {
        this.dataColumnId = dataColumnId;
    }

    public String getDataTableDisplayName() {
        return dataTableDisplayName;
    }

    public void setDataTableDisplayName(String dataTableDisplayName) {
        this.dataTableDisplayName = dataTableDisplayName;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }

    public String getDataTableTypeName() {
        return dataTableTypeName;
    }

    public void setDataTableTypeName(String dataTableTypeName) {
        this.dataTableTypeName = dataTableTypeName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnDescription() {
        return columnDescription;
    }

    public void setColumnDescription(String columnDescription) {
        this.columnDescription = columnDescription;
    }

    public String getCurrencyColumnName() {
        return currencyColumnName;
    }

    public void setCurrencyColumnName(String currencyColumnName) {
        this.currencyColumnName = currencyColumnName;
    }

    public boolean isCurrencyAware() {
        return currencyAware;
    }

    public void setCurrencyAware(boolean currencyAware) {
        this.currencyAware = currencyAware;
    }

    public String getUnitTypeName() {
        return unitTypeName;
    }

    public void setUnitTypeName(String unitTypeName) {
        this.unitTypeName = unitTypeName;
    }

    public String getEncryptionTypeName() {
        return encryptionTypeName;
    }

    public void setEncryptionTypeName(String encryptionTypeName) {
        this.encryptionTypeName = encryptionTypeName;
    }

    /**
     * The accessors are named getIsSparse and setIsSparse, so JavaBeans introspection sees a
     * property named isSparse rather than sparse.
     */
    public boolean getIsSparse() {
        return sparse;
    }

    public void setIsSparse(boolean sparse) {
        this.sparse = sparse;
    }

    public String getLastModifiedByUser() {
        return lastModifiedByUser;
    }

    public void setLastModifiedByUser(String lastModifiedByUser) {
        this.lastModifiedByUser = lastModifiedByUser;
    }

    /**
     * For example, a column Price in table Prices stored as px prints "DataColumnDirectoryDTO
     * [Price in Prices as px]"; any null field prints as null.
     */
    @Override
    public String toString() {
        return "DataColumnDirectoryDTO [" + getColumnDisplayName() + " in " + dataTableDisplayName + " as " + columnName + "]";
    }
}
