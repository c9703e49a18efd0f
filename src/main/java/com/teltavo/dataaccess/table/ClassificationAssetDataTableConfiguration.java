package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The market asset tables that hold classification attributes, apart from the other market data.
 */
public class ClassificationAssetDataTableConfiguration extends DataTableConfiguration {

    public ClassificationAssetDataTableConfiguration() {
        super(DataTableType.MARKET_ASSET, "CLASSIFICATION");
    }
}
