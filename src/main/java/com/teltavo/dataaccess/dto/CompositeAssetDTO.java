/*
 * Pairs an asset's primary symbol with the display name of a constituents data column, using plain
 * getters and setters with no validation.
 */
package com.teltavo.dataaccess.dto;

public class CompositeAssetDTO {
    private String primarySymbol;
    private String constituentsColumnDisplayName;

    public String getPrimarySymbol() {
        return primarySymbol;
    }

    public void setPrimarySymbol(String primarySymbol) {
        this.primarySymbol = primarySymbol;
    }

    public String getConstituentsColumnDisplayName() {
        return constituentsColumnDisplayName;
    }

    public void setConstituentsColumnDisplayName(String constituentsColumnDisplayName) {
        this.constituentsColumnDisplayName = constituentsColumnDisplayName;
    }
}
