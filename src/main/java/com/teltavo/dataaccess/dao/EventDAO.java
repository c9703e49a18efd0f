/*
 * Reads, appends and deletes rows of the event table, each tied to a task instance. Optional
 * filters arrive as nullable parameters, and each is bound twice, once to an IS NULL test that
 * switches it off and once to the comparison, so one fixed SQL string serves every combination.
 * Writes are plain inserts sent as one batch. Deletes go by instance, by age through task_instance
 * and task, by age and owner through entity_authorization_view, or over the whole table.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.EventDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * The events of task instances.
 */
public class EventDAO extends AbstractJdbcDAO {

    /**
     * The instance's events in time order, restricted to the priorities and types when given, and
     * paged when both page number (from 1) and page size are given.
     */
    public List<EventDTO> findEventsForTaskInstanceId(Integer taskInstanceId, List<String> priorityTypes, List<String> eventTypes,
            Integer pageNumber, Integer pageSize) throws SQLException {
        // A null list binds a null array, which turns the filter off; an empty list binds an empty
        // array, which matches no row.
        Object priorities = priorityTypes == null ? null : array("varchar", priorityTypes);
        Object types = eventTypes == null ? null : array("varchar", eventTypes);
        // Rows to skip: page 3 of size 20 gives (3 - 1) * 20 = 40; without both values it stays
        // null.
        Integer offset = pageNumber == null || pageSize == null ? null : (pageNumber - 1) * pageSize;
        // PostgreSQL reads a null LIMIT as no limit and a null OFFSET as none, so the page size is
        // bound only when paging; event_id orders events of the same time so pages neither overlap
        // nor skip rows.
        return queryForBeans("SELECT task_instance_id, event_date_time, event_type, priority_type, command_name, message, "
                + "current_iteration, total_iterations FROM event WHERE task_instance_id = ? "
                + "AND (CAST(? AS varchar[]) IS NULL OR priority_type = ANY(CAST(? AS varchar[]))) "
                + "AND (CAST(? AS varchar[]) IS NULL OR event_type = ANY(CAST(? AS varchar[]))) "
                + "ORDER BY event_date_time, event_id LIMIT CAST(? AS integer) OFFSET CAST(? AS integer)",
                EventDTO.class, taskInstanceId, priorities, priorities, types, types, offset == null ? null : pageSize, offset);
    }

    /**
     * Each DTO becomes one inserted row in a single batch, with values in the order of the
     * INSERT's column list.
     */
    public void saveOrUpdateBatch(List<EventDTO> dtos) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (EventDTO dto : dtos) {
            rows.add(new Object[] { dto.getTaskInstanceId(), dto.getEventDateTime(), dto.getEventType(), dto.getPriorityType(),
                dto.getCommandName(), dto.getMessage(), dto.getCurrentIteration(), dto.getTotalIterations() });
        }
        batchUpdate("INSERT INTO event (task_instance_id, event_date_time, event_type, priority_type, command_name, message, "
                + "current_iteration, total_iterations) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", rows);
    }

    public int deleteByTaskInstanceId(Integer taskInstanceId) throws SQLException {
        return update("DELETE FROM event WHERE task_instance_id = ?", taskInstanceId);
    }

    /**
     * Deletes the events dated before the day, of tasks of the type (of every type when null).
     */
    public int deleteOldEventsByTaskTypeAndDate(String taskTypeName, LocalDate date) throws SQLException {
        // The cut-off compares the event time with the date, so events from the start of that day
        // on are kept.
        return update("DELETE FROM event e USING task_instance i, task t WHERE i.task_instance_id = e.task_instance_id "
                + "AND t.task_id = i.task_id AND (CAST(? AS varchar) IS NULL OR t.type_name = ?) AND e.event_date_time < ?",
                taskTypeName, taskTypeName, date);
    }

    /**
     * As {@link #deleteOldEventsByTaskTypeAndDate(String, LocalDate)}, for the tasks of the owner
     * only.
     */
    public int deleteOldEventsByTaskTypeAndDateAndOwner(String taskTypeName, LocalDate date, String ownerUsername) throws SQLException {
        // Ownership comes through the task's authorization_id; a task with no matching row in the
        // view keeps its events.
        return update("DELETE FROM event e USING task_instance i, task t, entity_authorization_view a "
                + "WHERE i.task_instance_id = e.task_instance_id AND t.task_id = i.task_id AND a.authorization_id = t.authorization_id "
                + "AND (CAST(? AS varchar) IS NULL OR t.type_name = ?) AND e.event_date_time < ? AND a.owner_username = ?",
                taskTypeName, taskTypeName, date, ownerUsername);
    }

    /**
     * Removes every event of every task instance.
     */
    public int deleteAll() throws SQLException {
        return update("DELETE FROM event");
    }
}
