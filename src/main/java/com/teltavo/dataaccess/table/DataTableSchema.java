package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.model.UnitType;
import com.teltavo.model.encryption.EncryptionType;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The names and SQL types of the real tables and columns behind data tables and data columns.
 * They are made from the type and the directory ids, never from display names, so they are
 * always plain lower-case identifiers that SQL can use unquoted. Every name spliced into SQL
 * text goes through {@link #checkIdentifier(String)} first.
 */
public final class DataTableSchema {

    private static final Pattern IDENTIFIER = Pattern.compile("[a-z_][a-z0-9_]{0,50}");

    private DataTableSchema() {
    }

    /**
     * The type's name and the directory id, for example market_asset_12; the names of asset tables
     * thus contain "_asset_", which the attribute reads check.
     */
    public static String tableName(DataTableType type, int dataTableId) {
        return checkIdentifier(type.name().toLowerCase(Locale.ROOT) + "_" + dataTableId);
    }

    /**
     * For example c57 for the data column with directory id 57.
     */
    public static String columnName(int dataColumnId) {
        return "c" + dataColumnId;
    }

    /**
     * The column of the currency ids of a currency value column.
     */
    public static String currencyColumnName(int dataColumnId) {
        return columnName(dataColumnId) + "_ccy";
    }

    /**
     * The SQL type of the value column of a unit: numbers and currency values are double
     * precision and texts varchar; scrambled numbers are stored as bigint and scrambled texts as
     * bytea. A currency value also has an integer column of currency ids.
     */
    public static String valueColumnType(UnitType unit, EncryptionType encryption) {
        boolean encrypted = encryption != null && encryption != EncryptionType.NONE;
        if (UnitType.DOUBLE_UNITS.contains(unit) || UnitType.CURRENCY_VALUE_UNITS.contains(unit)) {
            return encrypted ? "bigint" : "double precision";
        } else if (UnitType.STRING_UNITS.contains(unit)) {
            return encrypted ? "bytea" : "varchar";
        }
        throw new IllegalArgumentException("Unsupported unit type for a data column: " + unit);
    }

    /**
     * Returns the name when it is a plain lower-case identifier short enough to be given a
     * temporary table's prefix and suffix, and throws IllegalArgumentException otherwise.
     */
    public static String checkIdentifier(String name) {
        if (name == null || !IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("Not a valid data table or column name: " + name);
        }
        return name;
    }
}
