package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.ObjectArrays;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.joda.time.LocalDate;

/**
 * Task result values of type D, kept in the data tables of a task type with one real column per
 * registered data column. Tables are named by display name and columns by column display name;
 * rows are keyed by task instance first and date, with the alias t in every statement.
 */
public abstract class AbstractTaskInstanceResultDataColumnDAO<D> extends AbstractJdbcDAO {

    protected static final String DATE_RANGE = " AND (CAST(? AS date) IS NULL OR t.dt >= ?) AND (CAST(? AS date) IS NULL OR t.dt <= ?)";
    private static final String TASK_INSTANCE_ID = "task_instance_id";

    private final String key;
    private final String keyParams;
    private final String keySelect;
    private final String join;
    private final boolean upsert;

    @Inject
    private DataTableDirectoryDAO tableDirectoryDAO;

    /**
     * @param key the key columns, task_instance_id first
     * @param keyParams the placeholders of the key columns in VALUES, bound to {@link #keyValues}
     * @param keySelect what the reads select before the values, t.dt first, as {@link #toDto} reads it
     * @param join what follows the table in the reads' FROM
     * @param upsert whether storing replaces the values already stored for a key
     */
    protected AbstractTaskInstanceResultDataColumnDAO(String key, String keyParams, String keySelect, String join, boolean upsert) {
        this.key = key;
        this.keyParams = keyParams;
        this.keySelect = keySelect;
        this.join = join;
        this.upsert = upsert;
    }

    protected abstract List<Object> keyValues(D dto);

    protected abstract String columnDisplayName(D dto);

    protected abstract Object value(D dto);

    protected abstract D toDto(ResultSet rs, Integer taskInstanceId, LocalDate date, String columnDisplayName, Object value)
            throws SQLException;

    /**
     * Stores each list (the values of one key) as a row in each data table holding some of its
     * columns.
     */
    public void insertMultipleColumnsBatch(Collection<List<D>> dtos) throws SQLException {
        List<String> displayNames = Lists.newArrayList();
        for (List<D> list : dtos) {
            for (D dto : list) {
                displayNames.add(columnDisplayName(dto));
            }
        }
        Map<String, String[]> columns = Maps.newHashMap();
        for (String[] column : findColumns(null, displayNames)) {
            columns.put(column[2], column);
        }
        Map<String, List<Object[]>> batches = Maps.newLinkedHashMap();
        for (List<D> list : dtos) {
            Map<String, List<D>> byTable = Maps.newLinkedHashMap();
            for (D dto : list) {
                String[] column = columns.get(columnDisplayName(dto));
                if (column == null) {
                    throw new SQLException("Data column " + columnDisplayName(dto) + " does not exist");
                }
                byTable.computeIfAbsent(column[0], table -> Lists.newArrayList()).add(dto);
            }
            for (Map.Entry<String, List<D>> entry : byTable.entrySet()) {
                List<String> names = Lists.newArrayList();
                List<Object> row = Lists.newArrayList(keyValues(entry.getValue().get(0)));
                for (D dto : entry.getValue()) {
                    names.add(columns.get(columnDisplayName(dto))[1]);
                    row.add(value(dto));
                }
                String sql = "INSERT INTO " + entry.getKey() + " (" + key + list("", names) + ") VALUES (" + keyParams
                        + ", ?".repeat(names.size()) + ")" + onConflict(names);
                batches.computeIfAbsent(sql, s -> Lists.newArrayList()).add(row.toArray());
            }
        }
        for (Map.Entry<String, List<Object[]>> batch : batches.entrySet()) {
            batchUpdate(batch.getKey(), batch.getValue());
        }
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
        List<String> names = Lists.transform(columns, column -> column[1]);
        String table = columns.get(0)[0];
        return update("INSERT INTO " + table + " (" + key + list("", names) + ") SELECT ?"
                + key.substring(TASK_INSTANCE_ID.length()).replace(", ", ", t.") + list("t.", names) + " FROM " + table
                + " t WHERE t.task_instance_id = ?" + DATE_RANGE + onConflict(names), toTaskInstanceId, fromTaskInstanceId, startDate,
                startDate, endDate, endDate);
    }

    /**
     * Reads the columns (all of one table) of the rows of the instance that pass the condition,
     * which follows the instance's condition and takes the parameters after the instance id.
     */
    protected Map<String, List<D>> read(List<String[]> columns, String condition, Integer taskInstanceId, Object... params)
            throws SQLException {
        Map<String, List<D>> result = Maps.newHashMap();
        if (columns.isEmpty()) {
            return result;
        }
        int keyCount = keySelect.split(", ").length;
        String sql = "SELECT " + keySelect + list("t.", Lists.transform(columns, column -> column[1])) + " FROM " + columns.get(0)[0]
                + " t" + join + " WHERE t.task_instance_id = ?" + condition;
        queryForList(sql, rs -> {
            LocalDate date = (LocalDate) convert(rs.getDate(1), LocalDate.class);
            for (int i = 0; i < columns.size(); i++) {
                Object value = rs.getObject(keyCount + i + 1);
                if (value != null) {
                    String name = columns.get(i)[2];
                    result.computeIfAbsent(name, n -> Lists.newArrayList()).add(toDto(rs, taskInstanceId, date, name, value));
                }
            }
            return null;
        }, ObjectArrays.concat(taskInstanceId, params));
        return result;
    }

    /**
     * Deletes the instance's rows in the date range that pass the condition from the table; the
     * condition takes the parameters.
     */
    protected int deleteRows(String tableDisplayName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, String condition,
            Object... params) throws SQLException {
        String table = tableDirectoryDAO.findTableNameByTableDisplayName(tableDisplayName);
        if (table == null) {
            return 0;
        }
        return update("DELETE FROM " + DataTableSchema.checkIdentifier(table) + " t WHERE t.task_instance_id = ?" + DATE_RANGE + condition,
                ObjectArrays.concat(new Object[] { taskInstanceId, startDate, startDate, endDate, endDate }, params, Object.class));
    }

    /**
     * The first and last dates of the instance's rows in the real tables, keyed "mindate" and
     * "maxdate"; empty when it has none.
     */
    public Map<String, LocalDate> findLatestAndEarliestDates(Integer taskInstanceId, List<String> tableNames) throws SQLException {
        if (tableNames.isEmpty()) {
            return Maps.newHashMap();
        }
        List<String> selects = Lists.newArrayList();
        List<Object> params = Lists.newArrayList();
        for (String table : tableNames) {
            selects.add("SELECT dt FROM " + DataTableSchema.checkIdentifier(table) + " WHERE task_instance_id = ?");
            params.add(taskInstanceId);
        }
        return queryForObject("SELECT min(dt), max(dt) FROM (" + String.join(" UNION ALL ", selects) + ") x", DateRanges::read,
                params.toArray());
    }

    /**
     * The real table name, real column name and display name of the columns of the table (of every
     * table when null), restricted to the display names when given.
     */
    protected List<String[]> findColumns(String tableDisplayName, Collection<String> columnDisplayNames) throws SQLException {
        return queryForList("SELECT d.table_name, c.column_name, c.column_display_name FROM data_column_directory c "
                + "JOIN data_table_directory d ON d.data_table_id = c.data_table_id "
                + "WHERE (CAST(? AS varchar) IS NULL OR d.table_display_name = ?) "
                + "AND (CAST(? AS varchar[]) IS NULL OR c.column_display_name = ANY(CAST(? AS varchar[]))) ORDER BY c.data_column_id",
                rs -> new String[] { DataTableSchema.checkIdentifier(rs.getString(1)), DataTableSchema.checkIdentifier(rs.getString(2)),
                    rs.getString(3) },
                tableDisplayName, tableDisplayName, columnDisplayNames == null ? null : array("varchar", columnDisplayNames),
                columnDisplayNames == null ? null : array("varchar", columnDisplayNames));
    }

    private static String list(String prefix, List<String> names) {
        return names.stream().map(name -> ", " + prefix + name).collect(Collectors.joining());
    }

    private String onConflict(List<String> names) {
        return upsert ? " ON CONFLICT (" + key + ") DO UPDATE SET "
                + names.stream().map(name -> name + " = EXCLUDED." + name).collect(Collectors.joining(", ")) : "";
    }
}
