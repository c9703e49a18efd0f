package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.TaskInstanceResultSummaryDataColumnDTO;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Summary result values, kept in the summary data tables of a task type (keyed by task instance
 * and date) with one real column per registered data column. Tables are named by display name
 * and columns by column display name; null values are not read back. Storing replaces the values
 * already stored for an instance and date.
 */
public class TaskInstanceResultSummaryDataColumnDAO
        extends AbstractTaskInstanceResultDataColumnDAO<TaskInstanceResultSummaryDataColumnDTO<?>> {

    public TaskInstanceResultSummaryDataColumnDAO() {
        super("task_instance_id, dt", "?, ?", "t.dt", "", true);
    }

    /**
     * The values of the table's columns (of those named, when a list is given) for the instance in
     * the date range, keyed by column display name; with a positive row limit, from the first rows
     * by date only.
     */
    public Map<String, List<TaskInstanceResultSummaryDataColumnDTO<?>>> findMultipleColumnsByKey(String tableDisplayName,
            List<String> columnDisplayNames, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, int rowLimit)
            throws SQLException {
        return read(findColumns(tableDisplayName, columnDisplayNames), DATE_RANGE + " ORDER BY t.dt" + (rowLimit > 0 ? " LIMIT " + rowLimit
                : ""), taskInstanceId, startDate, startDate, endDate, endDate);
    }

    /**
     * Deletes the instance's rows in the date range from the table.
     */
    public int delete(String tableDisplayName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate) throws SQLException {
        return deleteRows(tableDisplayName, taskInstanceId, startDate, endDate, "");
    }

    @Override
    protected List<Object> keyValues(TaskInstanceResultSummaryDataColumnDTO<?> dto) {
        return Lists.newArrayList(dto.getTaskInstanceId(), dto.getDate());
    }

    @Override
    protected String columnDisplayName(TaskInstanceResultSummaryDataColumnDTO<?> dto) {
        return dto.getDataColumnDisplayName();
    }

    @Override
    protected Object value(TaskInstanceResultSummaryDataColumnDTO<?> dto) {
        return dto.getValue();
    }

    @Override
    protected TaskInstanceResultSummaryDataColumnDTO<?> toDto(ResultSet rs, Integer taskInstanceId, LocalDate date,
            String columnDisplayName, Object value) {
        TaskInstanceResultSummaryDataColumnDTO<Object> dto = new TaskInstanceResultSummaryDataColumnDTO<>();
        dto.setTaskInstanceId(taskInstanceId);
        dto.setDate(date);
        dto.setDataColumnDisplayName(columnDisplayName);
        dto.setValue(value);
        return dto;
    }
}
