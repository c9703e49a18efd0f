package com.teltavo.model.account;

public final class PortfolioUtils {

    private PortfolioUtils() {
    }

    /**
     * Whether the portfolio's reference value is an explicit amount of a currency, that is, it has
     * a specific reference value with a currency.
     */
    public static boolean isCurrencyBasedPortfolio(AbstractPortfolio portfolio) {
        return portfolio != null && portfolio.getSpecificReferenceValue() != null
                && portfolio.getSpecificReferenceValue().getCurrency() != null;
    }
}
