package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The market asset tables: market attributes without a more specific kind.
 */
public class MarketAssetDataTableConfiguration extends DataTableConfiguration {

    public MarketAssetDataTableConfiguration() {
        super(DataTableType.MARKET_ASSET, null);
    }
}
