/*
 * Reads and writes attribute values kept in per-attribute columns of asset data tables. Each
 * method first resolves the attribute's display name through the injected column cache to its
 * table, value column and optional currency column. Queries join asset to turn asset ids into
 * primary symbols and, for currency attributes, join currency to turn stored currency ids into ISO
 * codes. Writes go the other way, through scalar subselects on symbol and ISO code. Date filters
 * share one fragment whose bounds are bound twice each, so a null bound leaves that side open.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.DataColumnDirectoryCache;
import com.teltavo.dataaccess.dto.AssetDTO;
import com.teltavo.dataaccess.dto.DataAssetColumnDTO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.joda.time.LocalDate;

/**
 * The values of asset attributes, one data column of an asset data table each. Values are stored
 * as given (scrambled ones included); a currency value also stores its currency's id, given and
 * read back as the ISO code.
 */
public class DataAssetColumnDAO extends AbstractJdbcDAO {

    /**
     * Each bound is bound twice, first into the null test and then into the comparison, so callers
     * pass start, start, end, end. The cast gives the placeholder a type when its value is null.
     * With start 2020-01-01 and end null, the first clause becomes t.dt >= 2020-01-01 and the
     * second is true, which selects every date from 2020-01-01 on.
     */
    private static final String IN_RANGE = "(CAST(? AS date) IS NULL OR t.dt >= ?) AND (CAST(? AS date) IS NULL OR t.dt <= ?)";
    /**
     * A scalar subselect yields null when no currency has the ISO code, so an unknown code is
     * bound as a null currency id.
     */
    private static final String CURRENCY_ID = "(SELECT currency_id FROM currency WHERE iso_code = ?)";
    /**
     * Turns a primary symbol parameter into the asset id; a symbol no asset has gives null.
     */
    private static final String ASSET_ID = "(SELECT asset_id FROM asset WHERE primary_symbol = ?)";

    /**
     * Maps display names to directory entries; every method here starts with this lookup.
     */
    @Inject
    private DataColumnDirectoryCache columnCache;

    /**
     * The assets with a value in the column between the dates (open on a null side).
     */
    public List<AssetDTO> findAssetsInColumnByDateRange(DataColumnDirectoryDTO column, LocalDate startDate, LocalDate endDate)
            throws SQLException {
        // DISTINCT is needed because the table holds one row per asset and date, so an asset with
        // values on several dates would otherwise appear once per date.
        return queryForBeans("SELECT DISTINCT a.asset_id, a.primary_symbol, a.asset_type FROM " + table(column)
                + " t JOIN asset a ON a.asset_id = t.asset_id WHERE t." + value(column) + " IS NOT NULL AND " + IN_RANGE
                + " ORDER BY a.primary_symbol", AssetDTO.class, startDate, startDate, endDate, endDate);
    }

    /**
     * The values of the attribute for the asset between the dates (open on a null side), by date;
     * null when the attribute is unknown or has no such value.
     */
    public List<DataAssetColumnDTO<?>> findTimeSeriesByAttributeNameAndAssetSymbol(String columnDisplayName, String primarySymbol,
            LocalDate startDate, LocalDate endDate) throws SQLException {
        // An unknown display name returns null, the same answer as a known attribute with no
        // values.
        DataColumnDirectoryDTO column = columnCache.getColumn(columnDisplayName);
        if (column == null) {
            return null;
        }
        // A currency column name is what marks a currency attribute; it decides the extra join,
        // the extra result columns and what the mapper reads.
        boolean currency = column.getCurrencyColumnName() != null;
        // The result columns are dt, the value, and for currency attributes iso_code and
        // description at positions 3 and 4. The LEFT JOIN keeps a value whose currency id is null
        // or matches no currency, with a null code.
        String sql = "SELECT t.dt, t." + value(column) + (currency ? ", cu.iso_code, cu.description" : "") + " FROM " + table(column)
                + " t JOIN asset a ON a.asset_id = t.asset_id "
                + (currency ? "LEFT JOIN currency cu ON cu.currency_id = t." + currency(column) + " " : "")
                + "WHERE a.primary_symbol = ? AND t." + value(column) + " IS NOT NULL AND " + IN_RANGE + " ORDER BY t.dt";
        // The mapper fills the display name and symbol from the arguments, because the query
        // selects neither.
        List<DataAssetColumnDTO<?>> dtos = queryForList(sql, rs -> {
            DataAssetColumnDTO<Object> dto = new DataAssetColumnDTO<>();
            dto.setColumnDisplayName(columnDisplayName);
            dto.setPrimarySymbol(primarySymbol);
            dto.setDate((LocalDate) convert(rs.getDate(1), LocalDate.class));
            dto.setValue(rs.getObject(2));
            if (currency) {
                dto.setCurrencyValue(rs.getString(3));
                dto.setCurrencyDescription(rs.getString(4));
            }
            return dto;
        }, primarySymbol, startDate, startDate, endDate, endDate);
        // An empty result becomes null, so callers cannot tell an unknown attribute from one with
        // no values in range.
        return dtos.isEmpty() ? null : dtos;
    }

    /**
     * Makes the given values the attribute's only values on the date: the others are cleared and
     * assets without a row get one.
     */
    public void replaceBatch(String columnDisplayName, LocalDate date, List<DataAssetColumnDTO<Object>> dtos) throws SQLException {
        DataColumnDirectoryDTO column = columnCache.getRequiredColumn(columnDisplayName);
        boolean currency = column.getCurrencyColumnName() != null;
        // Clearing runs before the upsert so that the new values survive it. Rows are kept and
        // only this attribute's column (and its currency id) is nulled, so other attributes stored
        // in the same rows stay.
        update("UPDATE " + table(column) + " SET " + value(column) + " = NULL" + (currency ? ", " + currency(column) + " = NULL" : "")
                + " WHERE dt = ?", date);
        // Upsert keyed on (dt, asset_id): an asset that already has a row on the date gets its
        // value and currency id overwritten, while any other asset gets a new row. Placeholder
        // order: symbol, date, value, then ISO code.
        String sql = "INSERT INTO " + table(column) + " (asset_id, dt, " + value(column) + (currency ? ", " + currency(column) : "")
                + ") VALUES (" + ASSET_ID + ", ?, ?" + (currency ? ", " + CURRENCY_ID : "") + ") ON CONFLICT (dt, asset_id) DO UPDATE SET "
                + value(column) + " = EXCLUDED." + value(column) + (currency ? ", " + currency(column) + " = EXCLUDED." + currency(column) : "");
        List<Object[]> rows = Lists.newArrayList();
        for (DataAssetColumnDTO<Object> dto : dtos) {
            // The array order must match the placeholders. Every row uses the method's date
            // argument, not the DTO's own date.
            rows.add(currency ? new Object[] { dto.getPrimarySymbol(), date, dto.getValue(), dto.getCurrencyValue() }
                    : new Object[] { dto.getPrimarySymbol(), date, dto.getValue() });
        }
        batchUpdate(sql, rows);
    }

    /**
     * Sets the given values in the rows that already exist; values of other assets stay.
     */
    public void updateBatch(List<DataAssetColumnDTO<Object>> dtos) throws SQLException {
        // Groups the DTOs by attribute so that each attribute gets one statement and one batch; a
        // list covering two attributes runs two batches.
        Multimap<String, DataAssetColumnDTO<Object>> byColumn = ArrayListMultimap.create();
        for (DataAssetColumnDTO<Object> dto : dtos) {
            byColumn.put(dto.getColumnDisplayName(), dto);
        }
        for (Map.Entry<String, Collection<DataAssetColumnDTO<Object>>> entry : byColumn.asMap().entrySet()) {
            DataColumnDirectoryDTO column = columnCache.getRequiredColumn(entry.getKey());
            boolean currency = column.getCurrencyColumnName() != null;
            // Placeholder order: value, ISO code (currency only), symbol, date. There is no
            // insert, so a DTO whose asset has no row on its date changes nothing.
            String sql = "UPDATE " + table(column) + " SET " + value(column) + " = ?" + (currency ? ", " + currency(column) + " = " + CURRENCY_ID : "")
                    + " WHERE asset_id = " + ASSET_ID + " AND dt = ?";
            List<Object[]> rows = Lists.newArrayList();
            for (DataAssetColumnDTO<Object> dto : entry.getValue()) {
                rows.add(currency ? new Object[] { dto.getValue(), dto.getCurrencyValue(), dto.getPrimarySymbol(), dto.getDate() }
                        : new Object[] { dto.getValue(), dto.getPrimarySymbol(), dto.getDate() });
            }
            batchUpdate(sql, rows);
        }
    }

    /**
     * Table and column names are spliced into the SQL text, so each one passes through
     * DataTableSchema.checkIdentifier before use.
     */
    private static String table(DataColumnDirectoryDTO column) {
        return DataTableSchema.checkIdentifier(column.getDataTableName());
    }

    private static String value(DataColumnDirectoryDTO column) {
        return DataTableSchema.checkIdentifier(column.getColumnName());
    }

    /**
     * Called only after the currency column name has been checked to be non-null.
     */
    private static String currency(DataColumnDirectoryDTO column) {
        return DataTableSchema.checkIdentifier(column.getCurrencyColumnName());
    }
}
