package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The market country tables, keyed by country and date.
 */
public class MarketCountryDataTableConfiguration extends DataTableConfiguration {

    public MarketCountryDataTableConfiguration() {
        super(DataTableType.MARKET_COUNTRY, null);
    }
}
