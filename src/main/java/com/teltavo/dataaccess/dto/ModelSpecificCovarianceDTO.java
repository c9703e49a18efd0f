package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

public class ModelSpecificCovarianceDTO {
    private Integer assetId1;
    private Integer assetId2;
    private String primarySymbol1;
    private String primarySymbol2;
    private LocalDate date;
    private double covariance;

    public ModelSpecificCovarianceDTO() {
    }

    public Integer getAssetId1() {
        return assetId1;
    }

    public void setAssetId1(Integer assetId1) {
        this.assetId1 = assetId1;
    }

    public Integer getAssetId2() {
        return assetId2;
    }

    public void setAssetId2(Integer assetId2) {
        this.assetId2 = assetId2;
    }

    public String getPrimarySymbol1() {
        return primarySymbol1;
    }

    public void setPrimarySymbol1(String primarySymbol1) {
        this.primarySymbol1 = primarySymbol1;
    }

    public String getPrimarySymbol2() {
        return primarySymbol2;
    }

    public void setPrimarySymbol2(String primarySymbol2) {
        this.primarySymbol2 = primarySymbol2;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public double getCovariance() {
        return covariance;
    }

    public void setCovariance(double covariance) {
        this.covariance = covariance;
    }
}
