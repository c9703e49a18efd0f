/*
 * Holds one data table's directory entry as a mutable bean: an id, display and database names, a
 * type name, an index suffix, the current and maximum column counts, and the last modifier. The
 * only method beyond the accessors is toString, which joins the display name and the database
 * table name for readable output.
 */
package com.teltavo.dataaccess.dto;

/**
 * A data table: its display name, the name of the real table in the database, its type and suffix,
 * and how many columns it holds out of the most its type allows.
 */
public class DataTableDirectoryDTO {
    /**
     * The id is a boxed Integer, so it is null until set, and so are both column counts below.
     */
    private Integer dataTableId;
    private String tableDisplayName;
    private String tableName;
    private String dataTableTypeName;
    private String dataTableIndexesSuffix;
    /**
     * The current count and the type's maximum are stored separately. Nothing here keeps the
     * current count within the maximum, so code comparing them must handle null first.
     */
    private Integer currentNumberOfColumns;
    private Integer dataTableTypeMaxNumberOfColumns;
    private String lastModifiedByUser;

    public Integer getDataTableId() {
        return dataTableId;
    }

    public void setDataTableId(Integer dataTableId) {
        this.dataTableId = dataTableId;
    }

    public String getTableDisplayName() {
        return tableDisplayName;
    }

    public void setTableDisplayName(String tableDisplayName) {
        this.tableDisplayName = tableDisplayName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDataTableTypeName() {
        return dataTableTypeName;
    }

    public void setDataTableTypeName(String dataTableTypeName) {
        this.dataTableTypeName = dataTableTypeName;
    }

    public String getDataTableIndexesSuffix() {
        return dataTableIndexesSuffix;
    }

    public void setDataTableIndexesSuffix(String dataTableIndexesSuffix) {
        this.dataTableIndexesSuffix = dataTableIndexesSuffix;
    }

    public Integer getCurrentNumberOfColumns() {
        return currentNumberOfColumns;
    }

    public void setCurrentNumberOfColumns(Integer currentNumberOfColumns) {
        this.currentNumberOfColumns = currentNumberOfColumns;
    }

    public Integer getDataTableTypeMaxNumberOfColumns() {
        return dataTableTypeMaxNumberOfColumns;
    }

    public void setDataTableTypeMaxNumberOfColumns(Integer dataTableTypeMaxNumberOfColumns) {
        this.dataTableTypeMaxNumberOfColumns = dataTableTypeMaxNumberOfColumns;
    }

    public String getLastModifiedByUser() {
        return lastModifiedByUser;
    }

    public void setLastModifiedByUser(String lastModifiedByUser) {
        this.lastModifiedByUser = lastModifiedByUser;
    }

    @Override
    public String toString() {
        // Builds, for example, "Prices (DT_PRICES)" from the display name Prices and the table
        // name DT_PRICES. A null field prints as the text null rather than throwing, because
        // string concatenation converts it.
        return tableDisplayName + " (" + tableName + ")";
    }
}
