package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.TaskInstanceResultSummaryDataColumnDTO;
import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Summary result values, kept in the summary data tables of a task type (keyed by task instance
 * and date) with one real column per registered data column. Tables are named by display name
 * and columns by column display name; null values are not read back.
 */
public class TaskInstanceResultSummaryDataColumnDAO extends AbstractJdbcDAO {

    private static final String DATE_RANGE = " AND (CAST(? AS date) IS NULL OR t.dt >= ?) AND (CAST(? AS date) IS NULL OR t.dt <= ?)";
    private static final String KEY = "task_instance_id, dt";

    /**
     * The values of the table's columns (of those named, when a list is given) for the instance in
     * the date range, keyed by column display name; with a positive row limit, from the first rows
     * by date only.
     */
    public Map<String, List<TaskInstanceResultSummaryDataColumnDTO<?>>> findMultipleColumnsByKey(String tableDisplayName,
            List<String> columnDisplayNames, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, int rowLimit)
            throws SQLException {
        Map<String, List<TaskInstanceResultSummaryDataColumnDTO<?>>> result = Maps.newHashMap();
        List<String[]> columns = findColumns(tableDisplayName, columnDisplayNames);
        if (columns.isEmpty()) {
            return result;
        }
        StringBuilder sql = new StringBuilder("SELECT t.dt");
        for (String[] column : columns) {
            sql.append(", t.").append(column[1]);
        }
        sql.append(" FROM ").append(columns.get(0)[0]).append(" t WHERE t.task_instance_id = ?").append(DATE_RANGE).append(" ORDER BY t.dt");
        if (rowLimit > 0) {
            sql.append(" LIMIT ").append(rowLimit);
        }
        queryForList(sql.toString(), rs -> {
            LocalDate date = (LocalDate) convert(rs.getDate(1), LocalDate.class);
            for (int i = 0; i < columns.size(); i++) {
                Object value = rs.getObject(i + 2);
                if (value != null) {
                    TaskInstanceResultSummaryDataColumnDTO<Object> dto = new TaskInstanceResultSummaryDataColumnDTO<>();
                    dto.setTaskInstanceId(taskInstanceId);
                    dto.setDate(date);
                    dto.setDataColumnDisplayName(columns.get(i)[2]);
                    dto.setValue(value);
                    result.computeIfAbsent(columns.get(i)[2], name -> Lists.newArrayList()).add(dto);
                }
            }
            return null;
        }, taskInstanceId, startDate, startDate, endDate, endDate);
        return result;
    }

    /**
     * Stores each list (the values of one instance and date) as a row in each data table holding
     * some of its columns, replacing the values already stored for that instance and date.
     */
    public void insertMultipleColumnsBatch(Collection<List<TaskInstanceResultSummaryDataColumnDTO<?>>> dtos) throws SQLException {
        List<String> displayNames = Lists.newArrayList();
        for (List<TaskInstanceResultSummaryDataColumnDTO<?>> list : dtos) {
            for (TaskInstanceResultSummaryDataColumnDTO<?> dto : list) {
                displayNames.add(dto.getDataColumnDisplayName());
            }
        }
        Map<String, String[]> columns = Maps.newHashMap();
        for (String[] column : findColumns(null, displayNames)) {
            columns.put(column[2], column);
        }
        Map<String, List<Object[]>> batches = Maps.newLinkedHashMap();
        for (List<TaskInstanceResultSummaryDataColumnDTO<?>> list : dtos) {
            Map<String, List<TaskInstanceResultSummaryDataColumnDTO<?>>> byTable = Maps.newLinkedHashMap();
            for (TaskInstanceResultSummaryDataColumnDTO<?> dto : list) {
                String[] column = columns.get(dto.getDataColumnDisplayName());
                if (column == null) {
                    throw new SQLException("Data column " + dto.getDataColumnDisplayName() + " does not exist");
                }
                byTable.computeIfAbsent(column[0], table -> Lists.newArrayList()).add(dto);
            }
            for (Map.Entry<String, List<TaskInstanceResultSummaryDataColumnDTO<?>>> entry : byTable.entrySet()) {
                StringBuilder names = new StringBuilder();
                StringBuilder updates = new StringBuilder();
                List<Object> row = Lists.newArrayList(entry.getValue().get(0).getTaskInstanceId(), entry.getValue().get(0).getDate());
                for (TaskInstanceResultSummaryDataColumnDTO<?> dto : entry.getValue()) {
                    String name = columns.get(dto.getDataColumnDisplayName())[1];
                    names.append(", ").append(name);
                    updates.append(updates.length() == 0 ? "" : ", ").append(name).append(" = EXCLUDED.").append(name);
                    row.add(dto.getValue());
                }
                String sql = "INSERT INTO " + entry.getKey() + " (" + KEY + names + ") VALUES (?" + ", ?".repeat(row.size() - 1)
                        + ") ON CONFLICT (" + KEY + ") DO UPDATE SET " + updates;
                batches.computeIfAbsent(sql, s -> Lists.newArrayList()).add(row.toArray());
            }
        }
        for (Map.Entry<String, List<Object[]>> batch : batches.entrySet()) {
            batchUpdate(batch.getKey(), batch.getValue());
        }
    }

    /**
     * Deletes the instance's rows in the date range from the table.
     */
    public int delete(String tableDisplayName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate) throws SQLException {
        String table = findTableName(tableDisplayName);
        if (table == null) {
            return 0;
        }
        return update("DELETE FROM " + table + " t WHERE t.task_instance_id = ?" + DATE_RANGE, taskInstanceId, startDate, startDate,
                endDate, endDate);
    }

    /**
     * Copies the rows of one instance in the date range to another instance.
     */
    public int copy(String tableDisplayName, Integer fromTaskInstanceId, LocalDate startDate, LocalDate endDate, Integer toTaskInstanceId)
            throws SQLException {
        List<String[]> columns = findColumns(tableDisplayName, null);
        if (columns.isEmpty()) {
            return 0;
        }
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        StringBuilder updates = new StringBuilder();
        for (String[] column : columns) {
            names.append(", ").append(column[1]);
            values.append(", t.").append(column[1]);
            updates.append(updates.length() == 0 ? "" : ", ").append(column[1]).append(" = EXCLUDED.").append(column[1]);
        }
        String table = columns.get(0)[0];
        return update("INSERT INTO " + table + " (" + KEY + names + ") SELECT ?, t.dt" + values + " FROM "
                + table + " t WHERE t.task_instance_id = ?" + DATE_RANGE + " ON CONFLICT (" + KEY + ") DO UPDATE SET " + updates,
                toTaskInstanceId, fromTaskInstanceId, startDate, startDate, endDate, endDate);
    }

    private String findTableName(String tableDisplayName) throws SQLException {
        String table = queryForValue("SELECT table_name FROM data_table_directory WHERE table_display_name = ?", String.class,
                tableDisplayName);
        return table == null ? null : DataTableSchema.checkIdentifier(table);
    }

    /**
     * The real table name, real column name and display name of the columns of the table (of every
     * table when null), restricted to the display names when given.
     */
    private List<String[]> findColumns(String tableDisplayName, Collection<String> columnDisplayNames) throws SQLException {
        return queryForList("SELECT d.table_name, c.column_name, c.column_display_name FROM data_column_directory c "
                + "JOIN data_table_directory d ON d.data_table_id = c.data_table_id "
                + "WHERE (CAST(? AS varchar) IS NULL OR d.table_display_name = ?) "
                + "AND (CAST(? AS varchar[]) IS NULL OR c.column_display_name = ANY(CAST(? AS varchar[]))) ORDER BY c.data_column_id",
                rs -> new String[] { DataTableSchema.checkIdentifier(rs.getString(1)), DataTableSchema.checkIdentifier(rs.getString(2)),
                    rs.getString(3) },
                tableDisplayName, tableDisplayName, columnDisplayNames == null ? null : array("varchar", columnDisplayNames),
                columnDisplayNames == null ? null : array("varchar", columnDisplayNames));
    }
}
