package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The asset identifier tables: market attributes tagged as asset identifiers or descriptions.
 */
public class AssetIdentifierAssetDataTableConfiguration extends DataTableConfiguration {

    public AssetIdentifierAssetDataTableConfiguration() {
        super(DataTableType.IDENTIFIER_ASSET, null);
    }
}
