package com.teltavo.db.commons.type;

import java.util.List;

import com.google.common.collect.ImmutableList;

/**
 * The kinds of data tables. A table's display name is its type's prefix followed by the index
 * (dma_3) or, for types that need one, by the suffix and the index (dmoa_BARRA_2).
 */
public enum DataTableType {
    MARKET_ASSET("dma_", false),
    IDENTIFIER_ASSET("dia_", false),
    USER_ASSET("dua_", true),
    MODEL_ASSET("dmoa_", true),
    MODEL_FACTOR("dmof_", true),
    MODEL_SPECIFIC_COVARIANCE("dmsc_", true),
    MARKET_COUNTRY("dmco_", false),
    MARKET_CURRENCY("dmcu_", false),
    DATA_COLUMN_METADATA("dcmd_", true),
    TASK_INSTANCE_RESULT_ASSET("dtra_", true),
    TASK_INSTANCE_RESULT_COMPOSITE_ASSET("dtrc_", true),
    TASK_INSTANCE_RESULT_ENTITY("dtre_", true),
    TASK_INSTANCE_RESULT_SUMMARY("dtrs_", true);

    /**
     * The types whose columns are asset attributes.
     */
    public static final List<DataTableType> ASSET_TYPES = ImmutableList.of(MARKET_ASSET, IDENTIFIER_ASSET, USER_ASSET, MODEL_ASSET);

    private final String tableNameRequiredPrefix;
    private final boolean needsSuffix;

    DataTableType(String tableNameRequiredPrefix, boolean needsSuffix) {
        this.tableNameRequiredPrefix = tableNameRequiredPrefix;
        this.needsSuffix = needsSuffix;
    }

    public String getTableNameRequiredPrefix() {
        return tableNameRequiredPrefix;
    }

    /**
     * True when the tables of this type are told apart by a suffix (user name, model name, task
     * type), so that no table can be named from the type alone.
     */
    public boolean needsSuffix() {
        return needsSuffix;
    }
}
