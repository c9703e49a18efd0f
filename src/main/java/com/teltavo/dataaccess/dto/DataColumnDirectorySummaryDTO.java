/*
 * Carries a data column's display name together with the inherited authorization fields, and
 * defines identity over both.
 */
package com.teltavo.dataaccess.dto;

import java.util.Objects;

/**
 * A data column's display name with its access model.
 */
public class DataColumnDirectorySummaryDTO extends BaseAuthorizationDTO {
    private String columnDisplayName;

    public String getColumnDisplayName() {
        return columnDisplayName;
    }

    /**
     * Also stores the value as the inherited name, so getName() returns the display name.
     */
    public void setColumnDisplayName(String columnDisplayName) {
        this.columnDisplayName = columnDisplayName;
        setName(columnDisplayName);
    }

    /**
     * Uses instanceof, so a DataColumnDirectoryDTO can equal a summary when display name, owner,
     * group and permission type all match; all other fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataColumnDirectorySummaryDTO)) {
            return false;
        }
        DataColumnDirectorySummaryDTO other = (DataColumnDirectorySummaryDTO) obj;
        return Objects.equals(columnDisplayName, other.columnDisplayName) && Objects.equals(getOwnerUsername(), other.getOwnerUsername())
                && Objects.equals(getGroupName(), other.getGroupName()) && Objects.equals(getPermissionTypeName(), other.getPermissionTypeName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnDisplayName, getOwnerUsername(), getGroupName(), getPermissionTypeName());
    }
}
