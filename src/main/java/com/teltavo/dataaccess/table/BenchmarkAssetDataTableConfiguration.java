package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The market asset tables that hold benchmark compositions, apart from the other market data.
 */
public class BenchmarkAssetDataTableConfiguration extends DataTableConfiguration {

    public BenchmarkAssetDataTableConfiguration() {
        super(DataTableType.MARKET_ASSET, "BENCHMARK");
    }
}
