/*
 * Reads, stores and deletes the parameter rows of task instances in task_instance_data, keyed by
 * instance id, through the base class's query helpers. Reads come back ordered by parameter
 * position. save only inserts, so replacing an instance's parameters takes deleteByTaskInstanceId
 * before save.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.TaskInstanceDataDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameter values of task instances.
 */
public class TaskInstanceDataDAO extends AbstractJdbcDAO {

    /**
     * The instance's parameter values by position.
     */
    public List<TaskInstanceDataDTO> findByTaskInstanceId(Integer taskInstanceId) throws SQLException {
        return queryForBeans("SELECT task_instance_id, param_name, param_position, param_value FROM task_instance_data "
                + "WHERE task_instance_id = ? ORDER BY param_position", TaskInstanceDataDTO.class, taskInstanceId);
    }

    public void save(List<TaskInstanceDataDTO> dtos) throws SQLException {
        // Builds one value array per DTO, and all of them go out as a single batch. Each array
        // must follow the INSERT's placeholder order: instance id, name, position, value.
        List<Object[]> rows = new ArrayList<>();
        for (TaskInstanceDataDTO dto : dtos) {
            rows.add(new Object[] { dto.getTaskInstanceId(), dto.getParamName(), dto.getParamPosition(), dto.getParamValue() });
        }
        batchUpdate("INSERT INTO task_instance_data (task_instance_id, param_name, param_position, param_value) VALUES (?, ?, ?, ?)", rows);
    }

    public int deleteByTaskInstanceId(Integer taskInstanceId) throws SQLException {
        return update("DELETE FROM task_instance_data WHERE task_instance_id = ?", taskInstanceId);
    }
}
