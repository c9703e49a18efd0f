package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.TaskInstanceResultCompositeAssetDataColumnDTO;
import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Composite asset result values, kept in the composite asset data tables of a task type (keyed by
 * task instance, asset, date and level path level1..level10, unset levels being null) with one
 * real column per registered data column. Tables are named by display name, columns by column
 * display name and assets by primary symbol; null values are not read back. A level map (keys
 * "level1".."level10") selects exactly the rows of that path; a null map selects every path.
 */
public class TaskInstanceResultCompositeAssetDataColumnDAO extends AbstractJdbcDAO {

    private static final String DATE_RANGE = " AND (CAST(? AS date) IS NULL OR t.dt >= ?) AND (CAST(? AS date) IS NULL OR t.dt <= ?)";
    private static final String LEVELS = ", level1, level2, level3, level4, level5, level6, level7, level8, level9, level10";
    private static final String KEY = "task_instance_id, asset_id, dt" + LEVELS;
    private static final String LEVEL_FILTER = " AND (CAST(? AS boolean) IS NULL OR (t.level1 IS NOT DISTINCT FROM CAST(? AS varchar) "
            + "AND t.level2 IS NOT DISTINCT FROM CAST(? AS varchar) AND t.level3 IS NOT DISTINCT FROM CAST(? AS varchar) "
            + "AND t.level4 IS NOT DISTINCT FROM CAST(? AS varchar) AND t.level5 IS NOT DISTINCT FROM CAST(? AS varchar) "
            + "AND t.level6 IS NOT DISTINCT FROM CAST(? AS varchar) AND t.level7 IS NOT DISTINCT FROM CAST(? AS varchar) "
            + "AND t.level8 IS NOT DISTINCT FROM CAST(? AS varchar) AND t.level9 IS NOT DISTINCT FROM CAST(? AS varchar) "
            + "AND t.level10 IS NOT DISTINCT FROM CAST(? AS varchar)))";
    private static final String ASSET_ID = "(SELECT asset_id FROM asset WHERE primary_symbol = ?)";

    /**
     * The values of the table's columns (of those named, when a list is given) for the instance in
     * the date range, of the asset when a symbol is given and of the level path when a level map
     * is given, keyed by column display name.
     */
    public Map<String, List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> findMultipleColumnsByKey(String tableDisplayName,
            List<String> columnDisplayNames, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, String assetSymbol,
            Map<String, String> levels) throws SQLException {
        Map<String, List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> result = Maps.newHashMap();
        List<String[]> columns = findColumns(tableDisplayName, columnDisplayNames);
        if (columns.isEmpty()) {
            return result;
        }
        StringBuilder sql = new StringBuilder("SELECT t.dt, a.primary_symbol").append(LEVELS.replace(", ", ", t."));
        for (String[] column : columns) {
            sql.append(", t.").append(column[1]);
        }
        sql.append(" FROM ").append(columns.get(0)[0]).append(" t JOIN asset a ON a.asset_id = t.asset_id WHERE t.task_instance_id = ?")
                .append(DATE_RANGE).append(" AND (CAST(? AS varchar) IS NULL OR a.primary_symbol = ?)").append(LEVEL_FILTER)
                .append(" ORDER BY t.dt, a.primary_symbol");
        queryForList(sql.toString(), rs -> {
            LocalDate date = (LocalDate) convert(rs.getDate(1), LocalDate.class);
            for (int i = 0; i < columns.size(); i++) {
                Object value = rs.getObject(i + 3 + TaskInstanceResultCompositeAssetDataColumnDTO.MAX_LEVELS);
                if (value != null) {
                    TaskInstanceResultCompositeAssetDataColumnDTO<Object> dto = new TaskInstanceResultCompositeAssetDataColumnDTO<>();
                    dto.setTaskInstanceId(taskInstanceId);
                    dto.setDate(date);
                    dto.setPrimarySymbol(rs.getString(2));
                    dto.setLevel1(rs.getString(3));
                    dto.setLevel2(rs.getString(4));
                    dto.setLevel3(rs.getString(5));
                    dto.setLevel4(rs.getString(6));
                    dto.setLevel5(rs.getString(7));
                    dto.setLevel6(rs.getString(8));
                    dto.setLevel7(rs.getString(9));
                    dto.setLevel8(rs.getString(10));
                    dto.setLevel9(rs.getString(11));
                    dto.setLevel10(rs.getString(12));
                    dto.setDataColumnDisplayName(columns.get(i)[2]);
                    dto.setValue(value);
                    result.computeIfAbsent(columns.get(i)[2], name -> Lists.newArrayList()).add(dto);
                }
            }
            return null;
        }, params(levels, taskInstanceId, startDate, startDate, endDate, endDate, assetSymbol, assetSymbol));
        return result;
    }

    /**
     * Stores each list (the values of one instance, asset, date and level path) as a row in each
     * data table holding some of its columns.
     */
    public void insertMultipleColumnsBatch(Collection<List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> dtos) throws SQLException {
        List<String> displayNames = Lists.newArrayList();
        for (List<TaskInstanceResultCompositeAssetDataColumnDTO<?>> list : dtos) {
            for (TaskInstanceResultCompositeAssetDataColumnDTO<?> dto : list) {
                displayNames.add(dto.getDataColumnDisplayName());
            }
        }
        Map<String, String[]> columns = Maps.newHashMap();
        for (String[] column : findColumns(null, displayNames)) {
            columns.put(column[2], column);
        }
        Map<String, List<Object[]>> batches = Maps.newLinkedHashMap();
        for (List<TaskInstanceResultCompositeAssetDataColumnDTO<?>> list : dtos) {
            Map<String, List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> byTable = Maps.newLinkedHashMap();
            for (TaskInstanceResultCompositeAssetDataColumnDTO<?> dto : list) {
                String[] column = columns.get(dto.getDataColumnDisplayName());
                if (column == null) {
                    throw new SQLException("Data column " + dto.getDataColumnDisplayName() + " does not exist");
                }
                byTable.computeIfAbsent(column[0], table -> Lists.newArrayList()).add(dto);
            }
            for (Map.Entry<String, List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> entry : byTable.entrySet()) {
                StringBuilder names = new StringBuilder();
                TaskInstanceResultCompositeAssetDataColumnDTO<?> first = entry.getValue().get(0);
                List<Object> row = Lists.newArrayList(first.getTaskInstanceId(), first.getPrimarySymbol(), first.getDate(), first.getLevel1(),
                        first.getLevel2(), first.getLevel3(), first.getLevel4(), first.getLevel5(), first.getLevel6(), first.getLevel7(),
                        first.getLevel8(), first.getLevel9(), first.getLevel10());
                for (TaskInstanceResultCompositeAssetDataColumnDTO<?> dto : entry.getValue()) {
                    String name = columns.get(dto.getDataColumnDisplayName())[1];
                    names.append(", ").append(name);
                    row.add(dto.getValue());
                }
                String sql = "INSERT INTO " + entry.getKey() + " (" + KEY + names + ") VALUES (?, " + ASSET_ID + ", ?"
                        + ", ?".repeat(row.size() - 3) + ")";
                batches.computeIfAbsent(sql, s -> Lists.newArrayList()).add(row.toArray());
            }
        }
        for (Map.Entry<String, List<Object[]>> batch : batches.entrySet()) {
            batchUpdate(batch.getKey(), batch.getValue());
        }
    }

    /**
     * Deletes the instance's rows in the date range from the table, of the asset only when a symbol
     * is given and of the level path only when a level map is given.
     */
    public int delete(String tableDisplayName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, String assetSymbol,
            Map<String, String> levels) throws SQLException {
        String table = findTableName(tableDisplayName);
        if (table == null) {
            return 0;
        }
        return update("DELETE FROM " + table + " t WHERE t.task_instance_id = ?" + DATE_RANGE
                + " AND (CAST(? AS varchar) IS NULL OR t.asset_id = " + ASSET_ID + ")" + LEVEL_FILTER,
                params(levels, taskInstanceId, startDate, startDate, endDate, endDate, assetSymbol, assetSymbol));
    }

    /**
     * Deletes the instance's rows of the assets in the date range from the table.
     */
    public int deleteForSymbols(String tableDisplayName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate,
            Collection<String> assetSymbols) throws SQLException {
        String table = findTableName(tableDisplayName);
        if (table == null) {
            return 0;
        }
        return update("DELETE FROM " + table + " t WHERE t.task_instance_id = ?" + DATE_RANGE
                + " AND t.asset_id IN (SELECT asset_id FROM asset WHERE primary_symbol = ANY(?))", taskInstanceId, startDate, startDate,
                endDate, endDate, array("varchar", assetSymbols));
    }

    /**
     * The first and last dates of the instance's rows in the real tables, keyed "mindate" and
     * "maxdate"; empty when it has none.
     */
    public Map<String, LocalDate> findLatestAndEarliestDates(Integer taskInstanceId, List<String> tableNames) throws SQLException {
        Map<String, LocalDate> dates = Maps.newHashMap();
        if (tableNames.isEmpty()) {
            return dates;
        }
        List<String> selects = Lists.newArrayList();
        List<Object> params = Lists.newArrayList();
        for (String table : tableNames) {
            selects.add("SELECT dt FROM " + DataTableSchema.checkIdentifier(table) + " WHERE task_instance_id = ?");
            params.add(taskInstanceId);
        }
        queryForObject("SELECT min(dt), max(dt) FROM (" + String.join(" UNION ALL ", selects) + ") x", rs -> {
            if (rs.getDate(1) != null) {
                dates.put("mindate", (LocalDate) convert(rs.getDate(1), LocalDate.class));
                dates.put("maxdate", (LocalDate) convert(rs.getDate(2), LocalDate.class));
            }
            return null;
        }, params.toArray());
        return dates;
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
        StringBuilder values = new StringBuilder(LEVELS.replace(", ", ", t."));
        for (String[] column : columns) {
            names.append(", ").append(column[1]);
            values.append(", t.").append(column[1]);
        }
        String table = columns.get(0)[0];
        return update("INSERT INTO " + table + " (" + KEY + names + ") SELECT ?, t.asset_id, t.dt" + values + " FROM "
                + table + " t WHERE t.task_instance_id = ?" + DATE_RANGE,
                toTaskInstanceId, fromTaskInstanceId, startDate, startDate, endDate, endDate);
    }

    /**
     * The given parameters followed by those of the level filter.
     */
    private static Object[] params(Map<String, String> levels, Object... params) {
        Object[] all = Arrays.copyOf(params, params.length + 1 + TaskInstanceResultCompositeAssetDataColumnDTO.MAX_LEVELS);
        if (levels != null) {
            all[params.length] = Boolean.TRUE;
            for (int level = 1; level <= TaskInstanceResultCompositeAssetDataColumnDTO.MAX_LEVELS; level++) {
                all[params.length + level] = levels.get("level" + level);
            }
        }
        return all;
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
