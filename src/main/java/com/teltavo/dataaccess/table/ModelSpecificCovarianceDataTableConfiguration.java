package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The specific covariance tables of one factor risk model: one value per pair of assets and date.
 */
public class ModelSpecificCovarianceDataTableConfiguration extends DataTableConfiguration {

    public ModelSpecificCovarianceDataTableConfiguration(String modelName) {
        super(DataTableType.MODEL_SPECIFIC_COVARIANCE, modelName);
    }
}
