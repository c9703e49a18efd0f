package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Which data tables hold a kind of data: a table type and, for types told apart by one, a suffix
 * (user name, model name, task type...). The tables of a configuration are numbered from 1 and
 * their display names are the type's prefix, the suffix and '_' when there is one, then the index
 * (dma_3, dmoa_BARRA_2).
 * <p>
 * Every table of a type starts with the same key columns, which the SQL reading and writing the
 * values relies on; the value columns follow in the order they were added.
 */
public abstract class DataTableConfiguration {

    private static final String DT = "dt date NOT NULL";
    private static final String ASSET_ID = "asset_id integer NOT NULL REFERENCES asset (asset_id)";
    private static final String TASK_INSTANCE_ID = "task_instance_id integer NOT NULL";

    private final DataTableType tableType;
    private final String suffix;

    protected DataTableConfiguration(DataTableType tableType, String suffix) {
        this.tableType = tableType;
        this.suffix = suffix;
    }

    public DataTableType getTableType() {
        return tableType;
    }

    /**
     * Null for configurations without a suffix.
     */
    public String getSuffix() {
        return suffix;
    }

    public String getTableNameForIndex(Integer index) {
        StringBuilder name = new StringBuilder(tableType.getTableNameRequiredPrefix());
        if (suffix != null) {
            name.append(suffix).append('_');
        }
        return name.append(index).toString();
    }

    /**
     * The definitions (name, SQL type and constraints) of the key columns that every table of the
     * type starts with, in table order.
     */
    public static List<String> getKeyColumnDefinitions(DataTableType type) {
        switch (type) {
        case MARKET_ASSET:
        case IDENTIFIER_ASSET:
        case USER_ASSET:
        case MODEL_ASSET:
            return ImmutableList.of(ASSET_ID, DT);
        case MODEL_FACTOR:
            return ImmutableList.of("factor_id integer NOT NULL", DT);
        case MODEL_SPECIFIC_COVARIANCE:
            return ImmutableList.of("asset_id1 integer NOT NULL REFERENCES asset (asset_id)",
                    "asset_id2 integer NOT NULL REFERENCES asset (asset_id)", DT, "specific_cov_value double precision");
        case MARKET_COUNTRY:
            return ImmutableList.of("country_id integer NOT NULL REFERENCES country (country_id)", DT);
        case MARKET_CURRENCY:
            return ImmutableList.of("currency_id integer NOT NULL REFERENCES currency (currency_id)", DT);
        case DATA_COLUMN_METADATA:
            return ImmutableList.of("data_column_id integer NOT NULL REFERENCES data_column_directory (data_column_id) ON DELETE CASCADE", DT);
        case TASK_INSTANCE_RESULT_ASSET:
            return ImmutableList.of(TASK_INSTANCE_ID, ASSET_ID, DT);
        case TASK_INSTANCE_RESULT_COMPOSITE_ASSET:
            ImmutableList.Builder<String> columns = ImmutableList.<String> builder().add(TASK_INSTANCE_ID, ASSET_ID, DT);
            for (int level = 1; level <= 10; level++) {
                columns.add("level" + level + " varchar(255)");
            }
            return columns.build();
        case TASK_INSTANCE_RESULT_ENTITY:
            return ImmutableList.of(TASK_INSTANCE_ID, "entity_id integer NOT NULL REFERENCES entity (entity_id)", DT);
        case TASK_INSTANCE_RESULT_SUMMARY:
            return ImmutableList.of(TASK_INSTANCE_ID, DT);
        default:
            throw new IllegalArgumentException("No key columns for data table type " + type);
        }
    }

    /**
     * The columns of the primary key of the tables of the type; empty for composite asset results,
     * whose level columns may be null.
     */
    public static List<String> getPrimaryKeyColumns(DataTableType type) {
        switch (type) {
        case MODEL_FACTOR:
            return ImmutableList.of("dt", "factor_id");
        case MODEL_SPECIFIC_COVARIANCE:
            return ImmutableList.of("dt", "asset_id1", "asset_id2");
        case MARKET_COUNTRY:
            return ImmutableList.of("dt", "country_id");
        case MARKET_CURRENCY:
            return ImmutableList.of("dt", "currency_id");
        case DATA_COLUMN_METADATA:
            return ImmutableList.of("data_column_id", "dt");
        case TASK_INSTANCE_RESULT_ASSET:
            return ImmutableList.of("task_instance_id", "dt", "asset_id");
        case TASK_INSTANCE_RESULT_COMPOSITE_ASSET:
            return ImmutableList.of();
        case TASK_INSTANCE_RESULT_ENTITY:
            return ImmutableList.of("task_instance_id", "dt", "entity_id");
        case TASK_INSTANCE_RESULT_SUMMARY:
            return ImmutableList.of("task_instance_id", "dt");
        default:
            return ImmutableList.of("dt", "asset_id");
        }
    }

    /**
     * Configurations are equal when they are of the same kind with the same suffix, so that
     * attributes can be grouped by the tables they go to.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        DataTableConfiguration other = (DataTableConfiguration) obj;
        return tableType == other.tableType && Objects.equals(suffix, other.suffix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), tableType, suffix);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [type=" + tableType + (suffix == null ? "" : ", suffix=" + suffix) + "]";
    }
}
