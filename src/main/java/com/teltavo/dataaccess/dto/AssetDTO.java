/*
 * An asset with its id, primary symbol and type. Equality and hashing look only at the primary
 * symbol.
 */
package com.teltavo.dataaccess.dto;

import java.util.Objects;

public class AssetDTO {
    private Integer assetId;
    private String primarySymbol;
    private String assetType;

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AssetDTO)) {
            return false;
        }
        AssetDTO other = (AssetDTO) obj;
        // Two assets with the same symbol are equal even if their ids or types differ, and two
        // with null symbols are equal too. Because the check uses instanceof, subclasses can
        // compare equal to this class.
        return Objects.equals(primarySymbol, other.primarySymbol);
    }

    @Override
    public int hashCode() {
        return Objects.hash(primarySymbol);
    }

    @Override
    public String toString() {
        // A null symbol or type prints as the text null.
        return primarySymbol + " (" + assetType + ")";
    }
}
