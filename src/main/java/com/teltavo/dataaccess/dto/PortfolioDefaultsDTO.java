package com.teltavo.dataaccess.dto;

/**
 * One value of a portfolio default parameter; a parameter with several values has several rows.
 */
public class PortfolioDefaultsDTO {
    private String portfolioName;
    private String paramName;
    private String paramValue;

    public String getPortfolioName() {
        return portfolioName;
    }

    public void setPortfolioName(String portfolioName) {
        this.portfolioName = portfolioName;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
