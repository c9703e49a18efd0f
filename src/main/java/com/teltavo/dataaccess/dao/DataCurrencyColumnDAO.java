/*
 * Stores one currency attribute's values in a column of a physical table, found by display name
 * through DataColumnDirectoryCache. Table and column names pass through
 * DataTableSchema.checkIdentifier before they are joined into SQL. The replace nulls the whole
 * date and then upserts each currency's value. Both public finders delegate to the private find,
 * and findAllByDateRange passes a null ISO code so that every currency is returned.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.DataColumnDirectoryCache;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.DataCurrencyColumnDTO;
import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.LocalDate;

/**
 * The values of currency attributes, one data column of a market currency data table each, by
 * currency (ISO code) and date.
 */
public class DataCurrencyColumnDAO extends AbstractJdbcDAO {

    /**
     * Each bound is passed twice, once for the null test and once for the comparison. The CAST
     * lets a null parameter be typed as a date.
     */
    private static final String IN_RANGE = "(CAST(? AS date) IS NULL OR t.dt >= ?) AND (CAST(? AS date) IS NULL OR t.dt <= ?)";

    @Inject
    private DataColumnDirectoryCache columnCache;

    /**
     * Makes the given values the attribute's only values on the date.
     */
    public void replaceBatch(String columnDisplayName, LocalDate date, List<DataCurrencyColumnDTO<Object>> dtos) throws SQLException {
        DataColumnDirectoryDTO column = columnCache.getRequiredColumn(columnDisplayName);
        String table = DataTableSchema.checkIdentifier(column.getDataTableName());
        String value = DataTableSchema.checkIdentifier(column.getColumnName());
        // This nulls the column for every currency on the date, so any currency missing from dtos
        // has no value afterwards. The rows remain for the table's other columns.
        update("UPDATE " + table + " SET " + value + " = NULL WHERE dt = ?", date);
        List<Object[]> rows = Lists.newArrayList();
        for (DataCurrencyColumnDTO<Object> dto : dtos) {
            rows.add(new Object[] { dto.getIsoCode(), date, dto.getValue() });
        }
        // On a (dt, currency_id) conflict, only this attribute's column is updated.
        batchUpdate("INSERT INTO " + table + " (currency_id, dt, " + value + ") VALUES ((SELECT currency_id FROM currency WHERE iso_code = ?), "
                + "?, ?) ON CONFLICT (dt, currency_id) DO UPDATE SET " + value + " = EXCLUDED." + value, rows);
    }

    /**
     * The values of the attribute between the dates (open on a null side); none for an unknown
     * attribute.
     */
    public List<DataCurrencyColumnDTO<?>> findAllByDateRange(String columnDisplayName, LocalDate startDate, LocalDate endDate)
            throws SQLException {
        // The copy is needed to widen the result, because List<DataCurrencyColumnDTO<Double>> is
        // not a subtype of List<DataCurrencyColumnDTO<?>>.
        return Lists.newArrayList(find(columnDisplayName, null, startDate, endDate));
    }

    /**
     * The values of the attribute for one currency between the dates (open on a null side), by
     * date.
     */
    public List<DataCurrencyColumnDTO<Double>> findCurrencyAttributeForTimeSeries(String columnDisplayName, String isoCode,
            LocalDate startDate, LocalDate endDate) throws SQLException {
        return find(columnDisplayName, isoCode, startDate, endDate);
    }

    private List<DataCurrencyColumnDTO<Double>> find(String columnDisplayName, String isoCode, LocalDate startDate, LocalDate endDate)
            throws SQLException {
        // An unknown display name gives an empty list rather than an error.
        DataColumnDirectoryDTO column = columnCache.getColumn(columnDisplayName);
        if (column == null) {
            return Lists.newArrayList();
        }
        String value = "t." + DataTableSchema.checkIdentifier(column.getColumnName());
        // Parameters bind in order: isoCode twice, then startDate twice, then endDate twice. A
        // null isoCode switches off the currency filter. Sorting by date and then ISO code gives,
        // for a single currency, a time series in date order.
        return queryForList("SELECT c.iso_code, t.dt, " + value + " FROM " + DataTableSchema.checkIdentifier(column.getDataTableName())
                + " t JOIN currency c ON c.currency_id = t.currency_id WHERE " + value + " IS NOT NULL "
                + "AND (CAST(? AS varchar) IS NULL OR c.iso_code = ?) AND " + IN_RANGE + " ORDER BY t.dt, c.iso_code", rs -> {
                    DataCurrencyColumnDTO<Double> dto = new DataCurrencyColumnDTO<>();
                    dto.setColumnDisplayName(columnDisplayName);
                    dto.setIsoCode(rs.getString(1));
                    dto.setDate((LocalDate) convert(rs.getDate(2), LocalDate.class));
                    // The raw value goes through convert to Double, to match the DTO's type
                    // parameter.
                    dto.setValue((Double) convert(rs.getObject(3), Double.class));
                    return dto;
                }, isoCode, isoCode, startDate, startDate, endDate, endDate);
    }
}
