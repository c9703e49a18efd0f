package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.DataColumnDirectoryCache;
import com.teltavo.dataaccess.dto.AttributeTimeSeriesMetadataDTO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.teltavo.db.commons.type.DataTableType;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.LocalDate;

/**
 * Time series metadata about data columns (returns of a portfolio's holdings attribute...). A
 * series is a data column of a data column metadata table, whose rows are keyed by the id of the
 * described column and the date.
 */
public class AttributeTimeSeriesMetadataDAO extends AbstractJdbcDAO {

    @Inject
    private DataColumnDirectoryCache columnCache;
    @Inject
    private DataTableDirectoryDAO tableDirectoryDAO;

    /**
     * Stores the value of the series (the DTO's table and column) for the described column and date.
     */
    public void saveOrUpdate(AttributeTimeSeriesMetadataDTO<?> dto) throws SQLException {
        String value = DataTableSchema.checkIdentifier(dto.getTimeSeriesDataName());
        update("INSERT INTO " + DataTableSchema.checkIdentifier(dto.getDataTableName()) + " (data_column_id, dt, " + value
                + ") VALUES (?, ?, ?) ON CONFLICT (data_column_id, dt) DO UPDATE SET " + value + " = EXCLUDED." + value,
                dto.getDataColumnId(), dto.getDate(), dto.getValue());
    }

    /**
     * The values, by date, of the series with the display name about the described column; none
     * when either is unknown.
     */
    @SuppressWarnings("unchecked")
    public <T> List<AttributeTimeSeriesMetadataDTO<T>> findAllByNameAndColumnName(String seriesColumnDisplayName, String columnDisplayName)
            throws SQLException {
        DataColumnDirectoryDTO series = columnCache.getColumn(seriesColumnDisplayName);
        DataColumnDirectoryDTO described = columnCache.getColumn(columnDisplayName);
        if (series == null || described == null) {
            return Lists.newArrayList();
        }
        String table = DataTableSchema.checkIdentifier(series.getDataTableName());
        String value = DataTableSchema.checkIdentifier(series.getColumnName());
        return queryForList("SELECT dt, " + value + " FROM " + table + " WHERE data_column_id = ? AND " + value + " IS NOT NULL ORDER BY dt",
                rs -> {
                    AttributeTimeSeriesMetadataDTO<T> dto = new AttributeTimeSeriesMetadataDTO<>();
                    dto.setDataColumnId(described.getDataColumnId());
                    dto.setDate((LocalDate) convert(rs.getDate(1), LocalDate.class));
                    dto.setValue((T) rs.getObject(2));
                    dto.setDataTableName(table);
                    dto.setTimeseriesDataName(value);
                    return dto;
                }, described.getDataColumnId());
    }

    /**
     * Deletes every metadata value about the described column.
     */
    public int deleteAllByColumnName(String columnDisplayName) throws SQLException {
        DataColumnDirectoryDTO described = columnCache.getColumn(columnDisplayName);
        if (described == null) {
            return 0;
        }
        int rows = 0;
        for (String table : tableDirectoryDAO.findAllTableNamesByTableType(DataTableType.DATA_COLUMN_METADATA)) {
            rows += update("DELETE FROM " + DataTableSchema.checkIdentifier(table) + " WHERE data_column_id = ?", described.getDataColumnId());
        }
        return rows;
    }
}
