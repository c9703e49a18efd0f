/*
 * Value key for one account-portfolio link, comparing and hashing on both names so it can index
 * maps and sets.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

/**
 * Names one account-to-portfolio link.
 */
public class AccountPortfolioKey {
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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof lets subclass instances with the same names compare equal; both fields are
        // mutable and feed hashCode, so a key must not change while held in a hash-based
        // collection.
        if (!(obj instanceof AccountPortfolioKey)) {
            return false;
        }
        AccountPortfolioKey other = (AccountPortfolioKey) obj;
        return Objects.equals(accountName, other.accountName) && Objects.equals(portfolioName, other.portfolioName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountName, portfolioName);
    }
}
