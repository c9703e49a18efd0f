/*
 * Stores one attribute's values in a column of a physical table, found by display name through
 * DataColumnDirectoryCache. Table and column names from the cache pass through
 * DataTableSchema.checkIdentifier before they are joined into SQL text. The write uses
 * getRequiredColumn, while the read uses getColumn and returns an empty list when that gives null.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.DataColumnDirectoryCache;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.DataCountryColumnDTO;
import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.LocalDate;

/**
 * The values of country attributes, one data column of a market country data table each, by
 * country (two-letter ISO code) and date.
 */
public class DataCountryColumnDAO extends AbstractJdbcDAO {

    @Inject
    private DataColumnDirectoryCache columnCache;

    /**
     * Makes the given values the attribute's only values on the date.
     */
    public <V> void saveOrReplaceColumnBatch(String columnDisplayName, LocalDate date, List<DataCountryColumnDTO<V>> dtos)
            throws SQLException {
        DataColumnDirectoryDTO column = columnCache.getRequiredColumn(columnDisplayName);
        String table = DataTableSchema.checkIdentifier(column.getDataTableName());
        String value = DataTableSchema.checkIdentifier(column.getColumnName());
        // The value is cleared on every row of the date first, so any country missing from dtos
        // ends with NULL. The rows themselves stay.
        update("UPDATE " + table + " SET " + value + " = NULL WHERE dt = ?", date);
        List<Object[]> rows = Lists.newArrayList();
        for (DataCountryColumnDTO<V> dto : dtos) {
            // The array order matches the placeholders: the ISO code for the country subquery,
            // then the date, then the value.
            rows.add(new Object[] { dto.getIsoCountryCode2(), date, dto.getValue() });
        }
        // On an existing (dt, country_id) row, only this attribute's column is overwritten; the
        // row's other columns are left as they were.
        batchUpdate("INSERT INTO " + table + " (country_id, dt, " + value + ") VALUES ((SELECT country_id FROM country "
                + "WHERE iso_country_code2 = ?), ?, ?) ON CONFLICT (dt, country_id) DO UPDATE SET " + value + " = EXCLUDED." + value, rows);
    }

    /**
     * The values of the attribute between the dates (open on a null side); none for an unknown
     * attribute.
     */
    public List<DataCountryColumnDTO<?>> findAllByDateRange(String columnDisplayName, LocalDate startDate, LocalDate endDate)
            throws SQLException {
        DataColumnDirectoryDTO column = columnCache.getColumn(columnDisplayName);
        if (column == null) {
            return Lists.newArrayList();
        }
        // IS NOT NULL leaves out the values that a replace cleared, so only set values come back.
        String value = "t." + DataTableSchema.checkIdentifier(column.getColumnName());
        return queryForList("SELECT co.iso_country_code2, t.dt, " + value + " FROM " + DataTableSchema.checkIdentifier(column.getDataTableName())
                + " t JOIN country co ON co.country_id = t.country_id WHERE " + value + " IS NOT NULL "
                + "AND (CAST(? AS date) IS NULL OR t.dt >= ?) AND (CAST(? AS date) IS NULL OR t.dt <= ?) ORDER BY t.dt, co.iso_country_code2",
                rs -> {
                    DataCountryColumnDTO<Object> dto = new DataCountryColumnDTO<>();
                    dto.setColumnDisplayName(columnDisplayName);
                    dto.setIsoCountryCode2(rs.getString(1));
                    dto.setDate((LocalDate) convert(rs.getDate(2), LocalDate.class));
                    // getObject returns the value in the Java type the JDBC driver maps the column
                    // to, so the DTO type stays Object.
                    dto.setValue(rs.getObject(3));
                    return dto;
                }, startDate, startDate, endDate, endDate);
    }
}
