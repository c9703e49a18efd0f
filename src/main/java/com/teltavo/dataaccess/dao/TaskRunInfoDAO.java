/*
 * Reads and writes the run info of tasks (preferred node and schedule) in task_run_info, and finds
 * each task by name and type through a join on the task table. All reads share one SELECT and come
 * back as TaskRunInfoDTO beans. Saves go through one upsert keyed on task_id, so a task holds at
 * most one row.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.TaskRunInfoDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * The preferred node and schedule of tasks, at most one row per task.
 */
public class TaskRunInfoDAO extends AbstractJdbcDAO {

    /**
     * Ends in a space so that each caller can append its WHERE or ORDER BY clause directly.
     */
    private static final String SELECT = "SELECT t.name AS task_name, t.type_name, r.preferred_node_name, r.schedule "
            + "FROM task_run_info r JOIN task t ON t.task_id = r.task_id ";

    public TaskRunInfoDTO findByTaskNameAndType(String taskName, String typeName) throws SQLException {
        return queryForBean(SELECT + "WHERE t.name = ? AND t.type_name = ?", TaskRunInfoDTO.class, taskName, typeName);
    }

    public List<TaskRunInfoDTO> findAllByNameList(Set<String> taskNames) throws SQLException {
        // The set is sent as one varchar array, so ANY(?) matches each task name against every
        // element; a name shared by several types gives one row per type.
        return queryForBeans(SELECT + "WHERE t.name = ANY(?) ORDER BY t.name, t.type_name", TaskRunInfoDTO.class, array("varchar", taskNames));
    }

    /**
     * The run infos that carry a schedule expression.
     */
    public List<TaskRunInfoDTO> findAllScheduled() throws SQLException {
        // Rows with a null schedule also drop out, because null <> '' is not true in SQL.
        return queryForBeans(SELECT + "WHERE r.schedule <> '' ORDER BY t.name, t.type_name", TaskRunInfoDTO.class);
    }

    /**
     * Stores the run info of the task named in the DTO, replacing any earlier one.
     */
    public void saveOrUpdate(TaskRunInfoDTO dto) throws SQLException {
        // The INSERT ... SELECT produces no row when no task has that name and type, so the count
        // is 0; for a task_id that already has a row, ON CONFLICT overwrites both columns.
        int saved = update("INSERT INTO task_run_info (task_id, preferred_node_name, schedule) SELECT task_id, ?, ? FROM task "
                + "WHERE name = ? AND type_name = ? ON CONFLICT (task_id) DO UPDATE SET preferred_node_name = EXCLUDED.preferred_node_name, "
                + "schedule = EXCLUDED.schedule", dto.getPreferredNodeName(), dto.getSchedule(), dto.getTaskName(), dto.getTypeName());
        if (saved == 0) {
            throw new SQLException("Task " + dto.getTaskName() + " of type " + dto.getTypeName() + " does not exist");
        }
    }

    public int delete(int taskId) throws SQLException {
        return update("DELETE FROM task_run_info WHERE task_id = ?", taskId);
    }

    public int deleteByTaskNameAndType(String taskName, String typeName) throws SQLException {
        // The subquery resolves the task by name and type, so an unknown task deletes nothing and
        // returns 0.
        return update("DELETE FROM task_run_info WHERE task_id IN (SELECT task_id FROM task WHERE name = ? AND type_name = ?)",
                taskName, typeName);
    }
}
