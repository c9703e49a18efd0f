/*
 * Holds one covariance value between two assets named by their primary symbols, as a mutable bean
 * with an empty constructor.
 */
package com.teltavo.dataaccess.dto;

public class ModelSpecificCovarianceDTO {
    private String primarySymbol1;
    private String primarySymbol2;
    /**
     * A primitive double, so it defaults to 0.0 and can never be null. The two symbols keep the
     * order they were set in, and nothing makes the pair symmetric.
     */
    private double covariance;

    public ModelSpecificCovarianceDTO() {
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

    public double getCovariance() {
        return covariance;
    }

    public void setCovariance(double covariance) {
        this.covariance = covariance;
    }
}
