package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.TaskInstanceResultCompositeAssetDataColumnDTO;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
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
public class TaskInstanceResultCompositeAssetDataColumnDAO
        extends AbstractTaskInstanceResultDataColumnDAO<TaskInstanceResultCompositeAssetDataColumnDTO<?>> {

    private static final String LEVELS = ", level1, level2, level3, level4, level5, level6, level7, level8, level9, level10";
    private static final String LEVEL_FILTER = " AND (CAST(? AS boolean) IS NULL OR (t.level1 IS NOT DISTINCT FROM CAST(? AS varchar) "
            + "AND t.level2 IS NOT DISTINCT FROM CAST(? AS varchar) AND t.level3 IS NOT DISTINCT FROM CAST(? AS varchar) "
            + "AND t.level4 IS NOT DISTINCT FROM CAST(? AS varchar) AND t.level5 IS NOT DISTINCT FROM CAST(? AS varchar) "
            + "AND t.level6 IS NOT DISTINCT FROM CAST(? AS varchar) AND t.level7 IS NOT DISTINCT FROM CAST(? AS varchar) "
            + "AND t.level8 IS NOT DISTINCT FROM CAST(? AS varchar) AND t.level9 IS NOT DISTINCT FROM CAST(? AS varchar) "
            + "AND t.level10 IS NOT DISTINCT FROM CAST(? AS varchar)))";
    private static final String ASSET_ID = "(SELECT asset_id FROM asset WHERE primary_symbol = ?)";

    public TaskInstanceResultCompositeAssetDataColumnDAO() {
        super("task_instance_id, asset_id, dt" + LEVELS,
                "?, " + ASSET_ID + ", ?" + ", ?".repeat(TaskInstanceResultCompositeAssetDataColumnDTO.MAX_LEVELS),
                "t.dt, a.primary_symbol" + LEVELS.replace(", ", ", t."), " JOIN asset a ON a.asset_id = t.asset_id", false);
    }

    /**
     * The values of the table's columns (of those named, when a list is given) for the instance in
     * the date range, of the asset when a symbol is given and of the level path when a level map
     * is given, keyed by column display name.
     */
    public Map<String, List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> findMultipleColumnsByKey(String tableDisplayName,
            List<String> columnDisplayNames, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, String assetSymbol,
            Map<String, String> levels) throws SQLException {
        return read(findColumns(tableDisplayName, columnDisplayNames), DATE_RANGE
                + " AND (CAST(? AS varchar) IS NULL OR a.primary_symbol = ?)" + LEVEL_FILTER + " ORDER BY t.dt, a.primary_symbol",
                taskInstanceId, params(levels, startDate, startDate, endDate, endDate, assetSymbol, assetSymbol));
    }

    /**
     * Deletes the instance's rows in the date range from the table, of the asset only when a symbol
     * is given and of the level path only when a level map is given.
     */
    public int delete(String tableDisplayName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, String assetSymbol,
            Map<String, String> levels) throws SQLException {
        return deleteRows(tableDisplayName, taskInstanceId, startDate, endDate, " AND (CAST(? AS varchar) IS NULL OR t.asset_id = "
                + ASSET_ID + ")" + LEVEL_FILTER, params(levels, assetSymbol, assetSymbol));
    }

    /**
     * Deletes the instance's rows of the assets in the date range from the table.
     */
    public int deleteForSymbols(String tableDisplayName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate,
            Collection<String> assetSymbols) throws SQLException {
        return deleteRows(tableDisplayName, taskInstanceId, startDate, endDate,
                " AND t.asset_id IN (SELECT asset_id FROM asset WHERE primary_symbol = ANY(?))", array("varchar", assetSymbols));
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

    @Override
    protected List<Object> keyValues(TaskInstanceResultCompositeAssetDataColumnDTO<?> dto) {
        return Lists.newArrayList(dto.getTaskInstanceId(), dto.getPrimarySymbol(), dto.getDate(), dto.getLevel1(), dto.getLevel2(),
                dto.getLevel3(), dto.getLevel4(), dto.getLevel5(), dto.getLevel6(), dto.getLevel7(), dto.getLevel8(), dto.getLevel9(),
                dto.getLevel10());
    }

    @Override
    protected String columnDisplayName(TaskInstanceResultCompositeAssetDataColumnDTO<?> dto) {
        return dto.getDataColumnDisplayName();
    }

    @Override
    protected Object value(TaskInstanceResultCompositeAssetDataColumnDTO<?> dto) {
        return dto.getValue();
    }

    @Override
    protected TaskInstanceResultCompositeAssetDataColumnDTO<?> toDto(ResultSet rs, Integer taskInstanceId, LocalDate date,
            String columnDisplayName, Object value) throws SQLException {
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
        dto.setDataColumnDisplayName(columnDisplayName);
        dto.setValue(value);
        return dto;
    }
}
