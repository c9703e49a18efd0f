package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.TaskInstanceResultEntityDataColumnDTO;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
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
 * Storing replaces the values already stored for a key; the entities must be stored.
 */
public class TaskInstanceResultEntityDataColumnDAO
        extends AbstractTaskInstanceResultDataColumnDAO<TaskInstanceResultEntityDataColumnDTO<?>> {

    private static final String ENTITY_FILTER = " AND (CAST(? AS varchar) IS NULL OR e.entity_name = ?)";
    private static final String ENTITY_ID = "(SELECT entity_id FROM entity WHERE entity_name = ?)";

    public TaskInstanceResultEntityDataColumnDAO() {
        super("task_instance_id, entity_id, dt", "?, " + ENTITY_ID + ", ?", "t.dt, e.entity_name",
                " JOIN entity e ON e.entity_id = t.entity_id", true);
    }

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
     * Deletes the instance's rows in the date range from the table, of the entity only when a name
     * is given.
     */
    public int delete(String tableDisplayName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, String entityName)
            throws SQLException {
        return deleteRows(tableDisplayName, taskInstanceId, startDate, endDate, " AND (CAST(? AS varchar) IS NULL OR t.entity_id = "
                + ENTITY_ID + ")", entityName, entityName);
    }

    /**
     * Deletes the instance's rows of the entities in the date range from the table.
     */
    public int deleteForEntities(String tableDisplayName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate,
            Collection<String> entityNames) throws SQLException {
        return deleteRows(tableDisplayName, taskInstanceId, startDate, endDate,
                " AND t.entity_id IN (SELECT entity_id FROM entity WHERE entity_name = ANY(?))", array("varchar", entityNames));
    }

    @Override
    protected List<Object> keyValues(TaskInstanceResultEntityDataColumnDTO<?> dto) {
        return Lists.newArrayList(dto.getTaskInstanceId(), dto.getEntityName(), dto.getDate());
    }

    @Override
    protected String columnDisplayName(TaskInstanceResultEntityDataColumnDTO<?> dto) {
        return dto.getDataColumnDisplayName();
    }

    @Override
    protected Object value(TaskInstanceResultEntityDataColumnDTO<?> dto) {
        return dto.getValue();
    }

    @Override
    protected TaskInstanceResultEntityDataColumnDTO<?> toDto(ResultSet rs, Integer taskInstanceId, LocalDate date, String columnDisplayName,
            Object value) throws SQLException {
        TaskInstanceResultEntityDataColumnDTO<Object> dto = new TaskInstanceResultEntityDataColumnDTO<>();
        dto.setTaskInstanceId(taskInstanceId);
        dto.setDate(date);
        dto.setEntityName(rs.getString(2));
        dto.setDataColumnDisplayName(columnDisplayName);
        dto.setValue(value);
        return dto;
    }
}
