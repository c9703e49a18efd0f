package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.TaskInstanceResultEntityDataColumnDTO;
import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Entity result values, kept in the entity data tables of a task type (keyed by task instance,
 * entity and date) with one real column per registered data column. Tables are named by display
 * name, columns by column display name and entities by name; null values are not read back.
 */
public class TaskInstanceResultEntityDataColumnDAO extends AbstractJdbcDAO {

    private static final String DATE_RANGE = " AND (CAST(? AS date) IS NULL OR t.dt >= ?) AND (CAST(? AS date) IS NULL OR t.dt <= ?)";
    private static final String ENTITY_FILTER = " AND (CAST(? AS varchar) IS NULL OR e.entity_name = ?)";
    private static final String KEY = "task_instance_id, entity_id, dt";
    private static final String ENTITY_ID = "(SELECT entity_id FROM entity WHERE entity_name = ?)";

    /**
     * The values of the table's columns (of those named, when a list is given) for the instance in
     * the date range, of the entity when a name is given, keyed by column display name; with a
     * positive row limit, from the first rows by date only.
     */
    public Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> findMultipleColumnsByKey(String tableDisplayName,
            List<String> columnDisplayNames, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, String entityName,
            int rowLimit) throws SQLException {
        return read(findColumns(tableDisplayName, columnDisplayNames), DATE_RANGE + ENTITY_FILTER + " ORDER BY t.dt, e.entity_name"
                + (rowLimit > 0 ? " LIMIT " + rowLimit : ""), taskInstanceId, startDate, startDate, endDate, endDate, entityName, entityName);
    }

    /**
     * As {@link #findMultipleColumnsByKey}, for the last dateLimit dates (all when not positive)
     * up to the end date that have rows of the instance (and entity) in the table.
     */
    public Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> findMultipleColumnsByKeyWithDateLimit(String tableDisplayName,
            List<String> columnDisplayNames, Integer taskInstanceId, LocalDate endDate, String entityName, int dateLimit)
            throws SQLException {
        List<String[]> columns = findColumns(tableDisplayName, columnDisplayNames);
        if (columns.isEmpty()) {
            return Maps.newHashMap();
        }
        String dates = " AND t.dt IN (SELECT DISTINCT t.dt FROM " + columns.get(0)[0] + " t JOIN entity e ON e.entity_id = t.entity_id "
                + "WHERE t.task_instance_id = ? AND (CAST(? AS date) IS NULL OR t.dt <= ?)" + ENTITY_FILTER + " ORDER BY t.dt DESC"
                + (dateLimit > 0 ? " LIMIT " + dateLimit : "") + ")";
        return read(columns, dates + ENTITY_FILTER + " ORDER BY t.dt, e.entity_name", taskInstanceId, taskInstanceId, endDate, endDate,
                entityName, entityName, entityName, entityName);
    }

    /**
     * The values of one column for the instance in the date range, of the entity when a name is
     * given, by date.
     */
    public List<TaskInstanceResultEntityDataColumnDTO<?>> findColumnByKey(String columnDisplayName, Integer taskInstanceId,
            LocalDate startDate, LocalDate endDate, String entityName) throws SQLException {
        List<TaskInstanceResultEntityDataColumnDTO<?>> values = read(findColumns(null, Collections.singletonList(columnDisplayName)),
                DATE_RANGE + ENTITY_FILTER + " ORDER BY t.dt, e.entity_name", taskInstanceId, startDate, startDate, endDate, endDate, entityName,
                entityName).get(columnDisplayName);
        return values == null ? Lists.newArrayList() : values;
    }

    /**
     * Stores each list (the values of one instance, entity and date) as a row in each data table
     * holding some of its columns, replacing the values already stored for that key. The entities
     * must be stored.
     */
    public void insertMultipleColumnsBatch(Collection<List<TaskInstanceResultEntityDataColumnDTO<?>>> dtos) throws SQLException {
        List<String> displayNames = Lists.newArrayList();
        for (List<TaskInstanceResultEntityDataColumnDTO<?>> list : dtos) {
            for (TaskInstanceResultEntityDataColumnDTO<?> dto : list) {
                displayNames.add(dto.getDataColumnDisplayName());
            }
        }
        Map<String, String[]> columns = Maps.newHashMap();
        for (String[] column : findColumns(null, displayNames)) {
            columns.put(column[2], column);
        }
        Map<String, List<Object[]>> batches = Maps.newLinkedHashMap();
        for (List<TaskInstanceResultEntityDataColumnDTO<?>> list : dtos) {
            Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> byTable = Maps.newLinkedHashMap();
            for (TaskInstanceResultEntityDataColumnDTO<?> dto : list) {
                String[] column = columns.get(dto.getDataColumnDisplayName());
                if (column == null) {
                    throw new SQLException("Data column " + dto.getDataColumnDisplayName() + " does not exist");
                }
                byTable.computeIfAbsent(column[0], table -> Lists.newArrayList()).add(dto);
            }
            for (Map.Entry<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> entry : byTable.entrySet()) {
                StringBuilder names = new StringBuilder();
                StringBuilder updates = new StringBuilder();
                TaskInstanceResultEntityDataColumnDTO<?> first = entry.getValue().get(0);
                List<Object> row = Lists.newArrayList(first.getTaskInstanceId(), first.getEntityName(), first.getDate());
                for (TaskInstanceResultEntityDataColumnDTO<?> dto : entry.getValue()) {
                    String name = columns.get(dto.getDataColumnDisplayName())[1];
                    names.append(", ").append(name);
                    updates.append(updates.length() == 0 ? "" : ", ").append(name).append(" = EXCLUDED.").append(name);
                    row.add(dto.getValue());
                }
                String sql = "INSERT INTO " + entry.getKey() + " (" + KEY + names + ") VALUES (?, " + ENTITY_ID + ", ?"
                        + ", ?".repeat(row.size() - 3) + ") ON CONFLICT (" + KEY + ") DO UPDATE SET " + updates;
                batches.computeIfAbsent(sql, s -> Lists.newArrayList()).add(row.toArray());
            }
        }
        for (Map.Entry<String, List<Object[]>> batch : batches.entrySet()) {
            batchUpdate(batch.getKey(), batch.getValue());
        }
    }

    /**
     * Deletes the instance's rows in the date range from the table, of the entity only when a name
     * is given.
     */
    public int delete(String tableDisplayName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, String entityName)
            throws SQLException {
        String table = findTableName(tableDisplayName);
        if (table == null) {
            return 0;
        }
        return update("DELETE FROM " + table + " t WHERE t.task_instance_id = ?" + DATE_RANGE
                + " AND (CAST(? AS varchar) IS NULL OR t.entity_id = " + ENTITY_ID + ")", taskInstanceId, startDate, startDate, endDate,
                endDate, entityName, entityName);
    }

    /**
     * Deletes the instance's rows of the entities in the date range from the table.
     */
    public int deleteForEntities(String tableDisplayName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate,
            Collection<String> entityNames) throws SQLException {
        String table = findTableName(tableDisplayName);
        if (table == null) {
            return 0;
        }
        return update("DELETE FROM " + table + " t WHERE t.task_instance_id = ?" + DATE_RANGE
                + " AND t.entity_id IN (SELECT entity_id FROM entity WHERE entity_name = ANY(?))", taskInstanceId, startDate, startDate,
                endDate, endDate, array("varchar", entityNames));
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
        return update("INSERT INTO " + table + " (" + KEY + names + ") SELECT ?, t.entity_id, t.dt" + values + " FROM "
                + table + " t WHERE t.task_instance_id = ?" + DATE_RANGE + " ON CONFLICT (" + KEY + ") DO UPDATE SET " + updates,
                toTaskInstanceId, fromTaskInstanceId, startDate, startDate, endDate, endDate);
    }

    /**
     * Reads the columns (all of one table) of the rows of the instance that pass the condition,
     * which follows the instance's condition and takes the parameters after the instance id.
     */
    private Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> read(List<String[]> columns, String condition, Integer taskInstanceId,
            Object... params) throws SQLException {
        Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> result = Maps.newHashMap();
        if (columns.isEmpty()) {
            return result;
        }
        StringBuilder sql = new StringBuilder("SELECT t.dt, e.entity_name");
        for (String[] column : columns) {
            sql.append(", t.").append(column[1]);
        }
        sql.append(" FROM ").append(columns.get(0)[0]).append(" t JOIN entity e ON e.entity_id = t.entity_id WHERE t.task_instance_id = ?")
                .append(condition);
        Object[] all = new Object[params.length + 1];
        all[0] = taskInstanceId;
        System.arraycopy(params, 0, all, 1, params.length);
        queryForList(sql.toString(), rs -> {
            LocalDate date = (LocalDate) convert(rs.getDate(1), LocalDate.class);
            for (int i = 0; i < columns.size(); i++) {
                Object value = rs.getObject(i + 3);
                if (value != null) {
                    TaskInstanceResultEntityDataColumnDTO<Object> dto = new TaskInstanceResultEntityDataColumnDTO<>();
                    dto.setTaskInstanceId(taskInstanceId);
                    dto.setDate(date);
                    dto.setEntityName(rs.getString(2));
                    dto.setDataColumnDisplayName(columns.get(i)[2]);
                    dto.setValue(value);
                    result.computeIfAbsent(columns.get(i)[2], name -> Lists.newArrayList()).add(dto);
                }
            }
            return null;
        }, all);
        return result;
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
