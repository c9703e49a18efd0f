package com.teltavo.model.asset;

/**
 * Cash in one currency; its symbol comes from Converter.getCurrencyAssetID.
 */
public class CashAsset extends Asset {
    private static final long serialVersionUID = 1L;

    CashAsset(String symbol) {
        super(symbol);
    }
}
