package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.DataFactorColumnDTO;
import com.teltavo.dataaccess.key.DataFactorColumnKey;
import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.teltavo.db.commons.type.DataTableType;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * The values of the data columns of model factor tables. Each row of such a table belongs to one
 * factor of the table's model (its suffix) on one date, and each column is a data column: the
 * covariances with one factor ("US1.Value.cov") or a factor attribute. A value is addressed by the
 * column's display name, the row factor's name and the date.
 */
public class DataFactorColumnDAO extends AbstractJdbcDAO {

    private static final String IN_RANGE = "BETWEEN COALESCE(CAST(? AS date), '-infinity') AND COALESCE(CAST(? AS date), 'infinity') ";

    /**
     * Where a data column's values are: the table, the column and the model of the table.
     */
    private static final class FactorColumn {
        private final String tableName;
        private final String columnName;
        private final String modelName;

        private FactorColumn(String tableName, String columnName, String modelName) {
            this.tableName = DataTableSchema.checkIdentifier(tableName);
            this.columnName = DataTableSchema.checkIdentifier(columnName);
            this.modelName = modelName;
        }

        /**
         * Sets the column of the named factor's row on a date (values: date, value, model, factor).
         */
        private String upsertSql() {
            return "INSERT INTO " + tableName + " (factor_id, dt, " + columnName + ") SELECT f.factor_id, ?, ? FROM factor f "
                    + "JOIN model_directory m ON m.model_id = f.model_id WHERE m.name = ? AND f.name = ? "
                    + "ON CONFLICT (dt, factor_id) DO UPDATE SET " + columnName + " = EXCLUDED." + columnName;
        }
    }

    private FactorColumn findColumn(String columnDisplayName) throws SQLException {
        return queryForObject("SELECT d.table_name, c.column_name, d.data_table_indexes_suffix FROM data_column_directory c "
                + "JOIN data_table_directory d ON d.data_table_id = c.data_table_id WHERE c.column_display_name = ? "
                + "AND d.data_table_type_name = ?", rs -> new FactorColumn(rs.getString(1), rs.getString(2), rs.getString(3)),
                columnDisplayName, DataTableType.MODEL_FACTOR);
    }

    private FactorColumn getColumn(String columnDisplayName) throws SQLException {
        FactorColumn column = findColumn(columnDisplayName);
        if (column == null) {
            throw new SQLException("No model factor column " + columnDisplayName);
        }
        return column;
    }

    /**
     * The column's values on the date, one per factor that has one.
     */
    public List<DataFactorColumnDTO> findAllByDate(String columnDisplayName, LocalDate date) throws SQLException {
        return findValues(columnDisplayName, null, date, date);
    }

    /**
     * The column's values for the factor on the dates in the range (open on a null side), by date.
     */
    public List<DataFactorColumnDTO> findFactorAttributeForTimeSeries(String columnDisplayName, String factorName, LocalDate startDate,
            LocalDate endDate) throws SQLException {
        return findValues(columnDisplayName, factorName, startDate, endDate);
    }

    /**
     * The variances of the factor (its covariance with itself) on the dates in the range.
     */
    public List<DataFactorColumnDTO> findFactorVariancesByDateRange(String factorName, LocalDate startDate, LocalDate endDate)
            throws SQLException {
        return findValues(factorName, factorName, startDate, endDate);
    }

    private List<DataFactorColumnDTO> findValues(String columnDisplayName, String factorName, LocalDate startDate, LocalDate endDate)
            throws SQLException {
        FactorColumn column = findColumn(columnDisplayName);
        if (column == null) {
            return Lists.newArrayList();
        }
        return queryForBeans("SELECT f.name AS factor_name, CAST(? AS varchar) AS factor_column_display_name, t.dt AS date, t."
                + column.columnName + " AS val FROM " + column.tableName + " t JOIN factor f ON f.factor_id = t.factor_id "
                + "WHERE (CAST(? AS varchar) IS NULL OR f.name = ?) AND t.dt " + IN_RANGE + "AND t." + column.columnName + " IS NOT NULL "
                + "ORDER BY t.dt, f.factor_id", DataFactorColumnDTO.class, columnDisplayName, factorName, factorName, startDate, endDate);
    }

    /**
     * Replaces the column's values on the date with those of the DTOs, each set in its factor's
     * row; the column's other values on that date are cleared.
     */
    public void saveOrReplaceColumnBatch(String columnDisplayName, LocalDate date, List<DataFactorColumnDTO> dtos) throws SQLException {
        FactorColumn column = getColumn(columnDisplayName);
        update("UPDATE " + column.tableName + " SET " + column.columnName + " = NULL WHERE dt = ?", date);
        List<Object[]> rows = Lists.newArrayList();
        for (DataFactorColumnDTO dto : dtos) {
            rows.add(new Object[] { date, dto.getVal(), column.modelName, dto.getFactorName() });
        }
        checkSaved(batchUpdate(column.upsertSql(), rows), dtos, columnDisplayName);
    }

    /**
     * Sets each DTO's value in its column (factorColumnDisplayName), in the row of its factor
     * (factorName) on its date.
     */
    public void saveOrReplaceMultipleColumnsBatch(Collection<List<DataFactorColumnDTO>> dtoLists) throws SQLException {
        ListMultimap<String, DataFactorColumnDTO> byColumn = ArrayListMultimap.create();
        for (List<DataFactorColumnDTO> dtos : dtoLists) {
            for (DataFactorColumnDTO dto : dtos) {
                byColumn.put(dto.getFactorColumnDisplayName(), dto);
            }
        }
        Map<String, FactorColumn> columns = Maps.newHashMap();
        for (String columnDisplayName : byColumn.keySet()) {
            columns.put(columnDisplayName, getColumn(columnDisplayName));
        }
        for (Map.Entry<String, Collection<DataFactorColumnDTO>> entry : byColumn.asMap().entrySet()) {
            FactorColumn column = columns.get(entry.getKey());
            List<Object[]> rows = Lists.newArrayList();
            for (DataFactorColumnDTO dto : entry.getValue()) {
                rows.add(new Object[] { dto.getDate(), dto.getVal(), column.modelName, dto.getFactorName() });
            }
            checkSaved(batchUpdate(column.upsertSql(), rows), Lists.newArrayList(entry.getValue()), entry.getKey());
        }
    }

    /**
     * A row count of 0 means that the DTO's factor is not a factor of the column's model.
     */
    private static void checkSaved(int[] counts, List<DataFactorColumnDTO> dtos, String columnDisplayName) throws SQLException {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] == 0) {
                throw new SQLException("Unknown factor " + dtos.get(i).getFactorName() + " for column " + columnDisplayName);
            }
        }
    }

    /**
     * Clears the column's value for the factor on the date.
     */
    public int delete(DataFactorColumnKey key) throws SQLException {
        FactorColumn column = findColumn(key.getFactorColumnDisplayName());
        if (column == null) {
            return 0;
        }
        return update("UPDATE " + column.tableName + " SET " + column.columnName + " = NULL WHERE dt = ? "
                + "AND factor_id IN (SELECT factor_id FROM factor WHERE name = ?)", key.getDate(), key.getFactorName());
    }
}
