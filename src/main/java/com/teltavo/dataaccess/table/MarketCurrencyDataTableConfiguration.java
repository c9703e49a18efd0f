package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The market currency tables, keyed by currency and date.
 */
public class MarketCurrencyDataTableConfiguration extends DataTableConfiguration {

    public MarketCurrencyDataTableConfiguration() {
        super(DataTableType.MARKET_CURRENCY, null);
    }
}
