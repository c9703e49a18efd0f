package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The tables of one user's time series metadata about data columns, keyed by described column and date.
 */
public class DataColumnMetadataDataTableConfiguration extends DataTableConfiguration {

    public DataColumnMetadataDataTableConfiguration(String username) {
        super(DataTableType.DATA_COLUMN_METADATA, username);
    }
}
