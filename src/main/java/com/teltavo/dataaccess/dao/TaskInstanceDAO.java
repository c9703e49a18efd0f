package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ParamNameValueDTO;
import com.teltavo.dataaccess.dto.TaskInstanceDTO;
import com.teltavo.dataaccess.key.TaskInstancePseudoKey;
import com.teltavo.dataaccess.key.TaskKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.teltavo.model.task.ITaskType;
import com.google.common.collect.ObjectArrays;

import java.sql.SQLException;
import java.util.List;

/**
 * Task instances, read with their task's name, type, description, archive flag and access model.
 * A null part of a key leaves that part open.
 */
public class TaskInstanceDAO extends AbstractJdbcDAO {

    private static final String COLUMNS = "i.task_instance_id, i.task_id, t.name, t.description, t.type_name, t.archive_flag, "
            + "i.start_date_time, i.finish_date_time, i.lifecycle_id, i.status_name, a.owner_username, a.group_name, a.permission_type_name ";
    private static final String FROM = "FROM task_instance i JOIN task t ON t.task_id = i.task_id "
            + "LEFT JOIN entity_authorization_view a ON a.authorization_id = t.authorization_id ";
    private static final String SELECT = "SELECT " + COLUMNS + FROM;
    private static final String PSEUDO_KEY_FILTER = "(CAST(? AS varchar) IS NULL OR t.name = ?) AND (CAST(? AS varchar) IS NULL OR t.type_name = ?) "
            + "AND (CAST(? AS timestamp) IS NULL OR i.start_date_time = ?) AND (CAST(? AS varchar) IS NULL OR i.lifecycle_id = ?)";
    private static final String ORDER = " ORDER BY t.name, t.type_name, i.start_date_time";

    private static Object[] pseudoKeyParams(TaskInstancePseudoKey key) {
        return new Object[] { key.getName(), key.getName(), key.getTypeName(), key.getTypeName(), key.getStartDateTime(),
            key.getStartDateTime(), key.getLifecycleId(), key.getLifecycleId() };
    }

    /**
     * The instance of the pseudo key; when several match (a lifecycle id shared by a chain of
     * instances), the one started last.
     */
    public TaskInstanceDTO findByTaskInstancePseudoKey(TaskInstancePseudoKey key) throws SQLException {
        return queryForBean(SELECT + "WHERE " + PSEUDO_KEY_FILTER + " ORDER BY i.start_date_time DESC LIMIT 1", TaskInstanceDTO.class,
                pseudoKeyParams(key));
    }

    public List<TaskInstanceDTO> findAllByTaskInstancePartialKey(TaskInstancePseudoKey key) throws SQLException {
        return queryForBeans(SELECT + "WHERE " + PSEUDO_KEY_FILTER + ORDER, TaskInstanceDTO.class, pseudoKeyParams(key));
    }

    public List<TaskInstanceDTO> findByPartialTaskKey(TaskKey key) throws SQLException {
        return queryForBeans(SELECT + "WHERE " + TaskDAO.KEY_FILTER + ORDER, TaskInstanceDTO.class, TaskDAO.keyParams(key));
    }

    public List<TaskInstanceDTO> findByTaskKey(TaskKey key) throws SQLException {
        return findByPartialTaskKey(key);
    }

    /**
     * The latest instance of each task that matches the key.
     */
    public List<TaskInstanceDTO> findLatestByTaskKey(TaskKey key) throws SQLException {
        return queryForBeans("SELECT DISTINCT ON (t.name, t.type_name) " + COLUMNS + FROM + "WHERE " + TaskDAO.KEY_FILTER
                + " ORDER BY t.name, t.type_name, i.start_date_time DESC", TaskInstanceDTO.class, TaskDAO.keyParams(key));
    }

    /**
     * The latest instance with the status among the tasks that match the key.
     */
    public TaskInstanceDTO findLatestByTaskKeyAndStatusName(TaskKey key, String statusName) throws SQLException {
        return queryForBean(SELECT + "WHERE " + TaskDAO.KEY_FILTER + " AND i.status_name = ? ORDER BY i.start_date_time DESC LIMIT 1",
                TaskInstanceDTO.class, ObjectArrays.concat(TaskDAO.keyParams(key), statusName));
    }

    public List<TaskInstanceDTO> findByStatus(String statusName) throws SQLException {
        return queryForBeans(SELECT + "WHERE i.status_name = ?" + ORDER, TaskInstanceDTO.class, statusName);
    }

    public List<TaskInstanceDTO> findByStatusAndType(String statusName, ITaskType taskType) throws SQLException {
        return queryForBeans(SELECT + "WHERE i.status_name = ? AND t.type_name = ?" + ORDER, TaskInstanceDTO.class, statusName,
                taskType.getName());
    }

    /**
     * The instances with a parameter of that name and/or value, whose task has that archive flag
     * and type when they are given.
     */
    public List<TaskInstanceDTO> findByParamNameAndOrValue(ParamNameValueDTO dto) throws SQLException {
        return queryForBeans(SELECT + "WHERE EXISTS (SELECT 1 FROM task_instance_data d WHERE d.task_instance_id = i.task_instance_id "
                + "AND (CAST(? AS varchar) IS NULL OR d.param_name = ?) AND (CAST(? AS varchar) IS NULL OR d.param_value = ?)) "
                + "AND (CAST(? AS boolean) IS NULL OR t.archive_flag = ?) AND (CAST(? AS varchar) IS NULL OR t.type_name = ?)" + ORDER,
                TaskInstanceDTO.class, dto.getParamName(), dto.getParamName(), dto.getParamValue(), dto.getParamValue(),
                dto.getArchiveFlag(), dto.getArchiveFlag(), dto.getTaskTypeName(), dto.getTaskTypeName());
    }

    /**
     * Updates the instance with the DTO's id, or inserts a new one (or updates the task's instance
     * with the same start time) when the id is null; returns it as stored.
     */
    public TaskInstanceDTO saveOrUpdate(TaskInstanceDTO dto) throws SQLException {
        Integer id;
        if (dto.getTaskInstanceId() != null) {
            update("UPDATE task_instance SET start_date_time = ?, finish_date_time = ?, lifecycle_id = ?, status_name = ? "
                    + "WHERE task_instance_id = ?", dto.getStartDateTime(), dto.getFinishDateTime(), dto.getLifecycleId(), dto.getStatusName(),
                    dto.getTaskInstanceId());
            id = dto.getTaskInstanceId();
        } else {
            id = queryForValue("INSERT INTO task_instance (task_id, start_date_time, finish_date_time, lifecycle_id, status_name) "
                    + "VALUES (?, ?, ?, ?, ?) ON CONFLICT (task_id, start_date_time) DO UPDATE SET finish_date_time = EXCLUDED.finish_date_time, "
                    + "status_name = EXCLUDED.status_name RETURNING task_instance_id", Integer.class, dto.getTaskId(), dto.getStartDateTime(),
                    dto.getFinishDateTime(), dto.getLifecycleId(), dto.getStatusName());
        }
        return queryForBean(SELECT + "WHERE i.task_instance_id = ?", TaskInstanceDTO.class, id);
    }

    public int delete(Integer taskInstanceId) throws SQLException {
        return update("DELETE FROM task_instance WHERE task_instance_id = ?", taskInstanceId);
    }
}
