/*
 * A plain bean that links an account to one of its portfolios, both by name rather than id, with
 * no equality of its own.
 */
package com.teltavo.dataaccess.dto;

/**
 * Links an account to one of its portfolios.
 */
public class AccountPortfolioDTO {
    private String accountName;
    private String portfolioName;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getPortfolioName() {
        return portfolioName;
    }

    public void setPortfolioName(String portfolioName) {
        this.portfolioName = portfolioName;
    }
}
