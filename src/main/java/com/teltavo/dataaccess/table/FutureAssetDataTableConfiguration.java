package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The market asset tables that hold future attributes, apart from the other market data.
 */
public class FutureAssetDataTableConfiguration extends DataTableConfiguration {

    public FutureAssetDataTableConfiguration() {
        super(DataTableType.MARKET_ASSET, "FUTURE");
    }
}
