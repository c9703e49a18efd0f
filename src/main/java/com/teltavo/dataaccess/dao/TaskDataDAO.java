/*
 * Reads, stores and deletes a task's parameter rows in task_data (name, position, value) through
 * the base class's query helpers. Reads come back ordered by position. save only inserts and never
 * changes rows already stored, so replacing a task's parameters takes deleteByTaskId first.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.TaskDataDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameter values of tasks.
 */
public class TaskDataDAO extends AbstractJdbcDAO {

    /**
     * The task's parameter values by position.
     */
    public List<TaskDataDTO> findByTaskId(int taskId) throws SQLException {
        return queryForBeans("SELECT task_id, param_name, param_position, param_value FROM task_data WHERE task_id = ? ORDER BY param_position",
                TaskDataDTO.class, taskId);
    }

    public void save(List<TaskDataDTO> dtos) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (TaskDataDTO dto : dtos) {
            // Values go in the order of the INSERT's placeholders: task id, name, position, value.
            rows.add(new Object[] { dto.getTaskId(), dto.getParamName(), dto.getParamPosition(), dto.getParamValue() });
        }
        batchUpdate("INSERT INTO task_data (task_id, param_name, param_position, param_value) VALUES (?, ?, ?, ?)", rows);
    }

    public int deleteByTaskId(int taskId) throws SQLException {
        return update("DELETE FROM task_data WHERE task_id = ?", taskId);
    }
}
