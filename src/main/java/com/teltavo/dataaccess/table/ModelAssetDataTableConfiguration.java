package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The asset tables of one factor risk model: exposures and specific risks.
 */
public class ModelAssetDataTableConfiguration extends DataTableConfiguration {

    public ModelAssetDataTableConfiguration(String modelName) {
        super(DataTableType.MODEL_ASSET, modelName);
    }
}
