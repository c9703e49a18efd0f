package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The market asset tables that hold the constituents of composite assets, apart from the other market data.
 */
public class CompositeConstituentsAssetDataTableConfiguration extends DataTableConfiguration {

    public CompositeConstituentsAssetDataTableConfiguration() {
        super(DataTableType.MARKET_ASSET, "COMPOSITE");
    }
}
