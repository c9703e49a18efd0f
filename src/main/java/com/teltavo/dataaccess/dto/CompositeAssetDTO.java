package com.teltavo.dataaccess.dto;

public class CompositeAssetDTO {
    private Integer assetId;
    private String primarySymbol;
    private String constituentsColumnDisplayName;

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

    public String getConstituentsColumnDisplayName() {
        return constituentsColumnDisplayName;
    }

    public void setConstituentsColumnDisplayName(String constituentsColumnDisplayName) {
        this.constituentsColumnDisplayName = constituentsColumnDisplayName;
    }
}
