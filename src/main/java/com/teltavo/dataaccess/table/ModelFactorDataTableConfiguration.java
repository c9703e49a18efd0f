package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The factor tables of one factor risk model, keyed by factor and date: the factor covariances.
 */
public class ModelFactorDataTableConfiguration extends DataTableConfiguration {

    public ModelFactorDataTableConfiguration(String modelName) {
        super(DataTableType.MODEL_FACTOR, modelName);
    }
}
