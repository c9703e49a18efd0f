/*
 * Keeps one result document per task instance in task_instance_result, and reads, upserts or
 * deletes it by instance id through the base class's helpers.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.TaskInstanceResultDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;

/**
 * The result document of each task instance.
 */
public class TaskInstanceResultDAO extends AbstractJdbcDAO {

    public TaskInstanceResultDTO findByTaskInstanceId(Integer taskInstanceId) throws SQLException {
        return queryForBean("SELECT task_instance_id, result_data FROM task_instance_result WHERE task_instance_id = ?",
                TaskInstanceResultDTO.class, taskInstanceId);
    }

    /**
     * Stores the result, replacing an earlier result of the same instance.
     */
    public void save(TaskInstanceResultDTO dto) throws SQLException {
        // ON CONFLICT on task_instance_id turns a repeated save into an update of result_data, so
        // a second save overwrites the stored document instead of adding a row.
        update("INSERT INTO task_instance_result (task_instance_id, result_data) VALUES (?, ?) "
                + "ON CONFLICT (task_instance_id) DO UPDATE SET result_data = EXCLUDED.result_data", dto.getTaskInstanceId(), dto.getResultData());
    }

    public int delete(Integer taskInstanceId) throws SQLException {
        return update("DELETE FROM task_instance_result WHERE task_instance_id = ?", taskInstanceId);
    }
}
