package com.teltavo.model.currency;

/**
 * Conversions between currencies and the symbols of the assets that stand for them.
 */
public final class Converter {

    static final String CASH_ASSET_PREFIX = "CASH_";

    private Converter() {
    }

    /**
     * The symbol of the cash asset of a currency, e.g. "CASH_USD".
     */
    public static String getCurrencyAssetID(Currency currency) {
        return CASH_ASSET_PREFIX + currency.getID();
    }
}
