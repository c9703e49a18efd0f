package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.TaskInstanceResultAssetDataColumnDTO;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Asset result values, kept in the asset data tables of a task type (keyed by task instance, asset
 * and date) with one real column per registered data column. Tables are named by display name,
 * columns by column display name and assets by primary symbol; null values are not read back.
 * Storing replaces the values already stored for a key.
 */
public class TaskInstanceResultAssetDataColumnDAO
        extends AbstractTaskInstanceResultDataColumnDAO<TaskInstanceResultAssetDataColumnDTO<?>> {

    private static final String ASSET_ID = "(SELECT asset_id FROM asset WHERE primary_symbol = ?)";

    public TaskInstanceResultAssetDataColumnDAO() {
        super("task_instance_id, asset_id, dt", "?, " + ASSET_ID + ", ?", "t.dt, a.primary_symbol",
                " JOIN asset a ON a.asset_id = t.asset_id", true);
    }

    /**
     * The values of the table's columns (of those named, when a list is given) for the instance in
     * the date range, of the asset when a symbol is given, keyed by column display name.
     */
    public Map<String, List<TaskInstanceResultAssetDataColumnDTO<?>>> findMultipleColumnsByKey(String tableDisplayName,
            List<String> columnDisplayNames, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, String assetSymbol)
            throws SQLException {
        return read(findColumns(tableDisplayName, columnDisplayNames), DATE_RANGE
                + " AND (CAST(? AS varchar) IS NULL OR a.primary_symbol = ?) ORDER BY t.dt, a.primary_symbol", taskInstanceId, startDate,
                startDate, endDate, endDate, assetSymbol, assetSymbol);
    }

    /**
     * Deletes the instance's rows in the date range from the table, of the asset only when a symbol
     * is given.
     */
    public int delete(String tableDisplayName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, String assetSymbol)
            throws SQLException {
        return deleteRows(tableDisplayName, taskInstanceId, startDate, endDate, " AND (CAST(? AS varchar) IS NULL OR t.asset_id = "
                + ASSET_ID + ")", assetSymbol, assetSymbol);
    }

    /**
     * Deletes the instance's rows of the assets in the date range from the table.
     */
    public int deleteForSymbols(String tableDisplayName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate,
            Collection<String> assetSymbols) throws SQLException {
        return deleteRows(tableDisplayName, taskInstanceId, startDate, endDate,
                " AND t.asset_id IN (SELECT asset_id FROM asset WHERE primary_symbol = ANY(?))", array("varchar", assetSymbols));
    }

    @Override
    protected List<Object> keyValues(TaskInstanceResultAssetDataColumnDTO<?> dto) {
        return Lists.newArrayList(dto.getTaskInstanceId(), dto.getPrimarySymbol(), dto.getDate());
    }

    @Override
    protected String columnDisplayName(TaskInstanceResultAssetDataColumnDTO<?> dto) {
        return dto.getDataColumnDisplayName();
    }

    @Override
    protected Object value(TaskInstanceResultAssetDataColumnDTO<?> dto) {
        return dto.getValue();
    }

    @Override
    protected TaskInstanceResultAssetDataColumnDTO<?> toDto(ResultSet rs, Integer taskInstanceId, LocalDate date, String columnDisplayName,
            Object value) throws SQLException {
        TaskInstanceResultAssetDataColumnDTO<Object> dto = new TaskInstanceResultAssetDataColumnDTO<>();
        dto.setTaskInstanceId(taskInstanceId);
        dto.setDate(date);
        dto.setPrimarySymbol(rs.getString(2));
        dto.setDataColumnDisplayName(columnDisplayName);
        dto.setValue(value);
        return dto;
    }
}
