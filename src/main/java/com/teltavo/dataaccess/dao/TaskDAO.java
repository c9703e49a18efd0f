/*
 * Reads and writes task headers with their access models. Lookups, counts and deletes by TaskKey
 * all share KEY_FILTER, a filter in which every null part of the key matches anything, with
 * keyParams supplying the values in matching order. saveOrUpdate upserts on (name, type_name),
 * then re-reads the stored row by the id it returns.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ParamNameValueDTO;
import com.teltavo.dataaccess.dto.TaskDTO;
import com.teltavo.dataaccess.key.TaskKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

/**
 * Task headers with their access models. Lookups by TaskKey leave a null name or type name open
 * and apply the archive flag only when it is set.
 */
public class TaskDAO extends AbstractJdbcDAO implements AuthorizationDAO<TaskKey> {

    /**
     * The LEFT JOIN keeps tasks that have no authorization row, with null owner, group and
     * permission.
     */
    private static final String SELECT = "SELECT t.task_id, t.name, t.description, t.type_name, t.archive_flag, a.owner_username, "
            + "a.group_name, a.permission_type_name FROM task t LEFT JOIN entity_authorization_view a ON a.authorization_id = t.authorization_id ";
    /**
     * Six placeholders in three pairs, each pair being an IS NULL test and a comparison. The CASTs
     * give an untyped null parameter a type PostgreSQL can check.
     */
    static final String KEY_FILTER = "(CAST(? AS varchar) IS NULL OR t.name = ?) AND (CAST(? AS varchar) IS NULL OR t.type_name = ?) "
            + "AND (CAST(? AS boolean) IS NULL OR t.archive_flag = ?)";

    /**
     * Must stay in step with KEY_FILTER, each value twice in pair order. For example, name
     * "Rebalance" with type and flag null matches every task of that name, whatever its type or
     * archive state.
     */
    static Object[] keyParams(TaskKey key) {
        return new Object[] { key.getName(), key.getName(), key.getTypeName(), key.getTypeName(), key.getArchiveFlag(), key.getArchiveFlag() };
    }

    public List<TaskDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY t.name, t.type_name", TaskDTO.class);
    }

    public List<TaskDTO> findAllByOwner(String ownerUsername) throws SQLException {
        // Tasks without an authorization row never match an owner.
        return queryForBeans(SELECT + "WHERE a.owner_username = ? ORDER BY t.name, t.type_name", TaskDTO.class, ownerUsername);
    }

    public TaskDTO findById(TaskKey key) throws SQLException {
        // A key with null parts is an open filter here too, so it can match more than one task.
        return queryForBean(SELECT + "WHERE " + KEY_FILTER, TaskDTO.class, keyParams(key));
    }

    @Override
    public TaskDTO findByKey(TaskKey key) throws SQLException {
        return findById(key);
    }

    public List<TaskDTO> findByPartialId(TaskKey key) throws SQLException {
        // The same filter as findById, returning every match sorted by name, then type.
        return queryForBeans(SELECT + "WHERE " + KEY_FILTER + " ORDER BY t.name, t.type_name", TaskDTO.class, keyParams(key));
    }

    /**
     * The tasks with a parameter of that name and/or value, of that archive flag and type when
     * they are given.
     */
    public List<TaskDTO> findByParamNameAndOrValue(ParamNameValueDTO dto) throws SQLException {
        // EXISTS returns a task once even if several of its parameters match. Eight values fill
        // four nullable filters, each bound twice: parameter name, value, archive flag, task type.
        return queryForBeans(SELECT + "WHERE EXISTS (SELECT 1 FROM task_data d WHERE d.task_id = t.task_id "
                + "AND (CAST(? AS varchar) IS NULL OR d.param_name = ?) AND (CAST(? AS varchar) IS NULL OR d.param_value = ?)) "
                + "AND (CAST(? AS boolean) IS NULL OR t.archive_flag = ?) AND (CAST(? AS varchar) IS NULL OR t.type_name = ?) "
                + "ORDER BY t.name, t.type_name", TaskDTO.class, dto.getParamName(), dto.getParamName(), dto.getParamValue(),
                dto.getParamValue(), dto.getArchiveFlag(), dto.getArchiveFlag(), dto.getTaskTypeName(), dto.getTaskTypeName());
    }

    public int getTaskCount(TaskKey key) throws SQLException {
        // Counts the tasks that match the open key filter.
        return queryForValue("SELECT count(*) FROM task t WHERE " + KEY_FILTER, Integer.class, keyParams(key));
    }

    public int getTaskInstanceCount(TaskKey key) throws SQLException {
        // Counts instances across every task that matches the key, so a key with only a type name
        // totals the instances of all tasks of that type.
        return queryForValue("SELECT count(*) FROM task_instance i JOIN task t ON t.task_id = i.task_id WHERE " + KEY_FILTER,
                Integer.class, keyParams(key));
    }

    /**
     * Inserts the task, or updates the one with the same name and type, with its access model, and
     * returns it as stored (with its id).
     */
    public TaskDTO saveOrUpdate(TaskDTO dto) throws SQLException {
        // RETURNING task_id yields the id on both the insert and the conflict-update path. The
        // subquery finds the existing authorization by name and type, which is why those two are
        // bound twice.
        Integer id = queryForValue("INSERT INTO task (name, type_name, description, archive_flag, authorization_id) VALUES (?, ?, ?, ?, "
                + "save_entity_authorization((SELECT authorization_id FROM task WHERE name = ? AND type_name = ?), ?, ?, ?)) "
                + "ON CONFLICT (name, type_name) DO UPDATE SET description = EXCLUDED.description, archive_flag = EXCLUDED.archive_flag, "
                + "authorization_id = EXCLUDED.authorization_id, last_modified_date = now() RETURNING task_id",
                Integer.class, dto.getName(), dto.getTypeName(), dto.getDescription(), dto.isArchiveFlag(), dto.getName(), dto.getTypeName(),
                dto.getOwnerUsername(), dto.getGroupName(), dto.getPermissionTypeName());
        // Re-reads by id rather than by key so that exactly the saved row comes back, with its
        // joined access fields.
        return queryForBean(SELECT + "WHERE t.task_id = ?", TaskDTO.class, id);
    }

    /**
     * Deletes the task of the key together with its access model.
     */
    public int delete(TaskKey key) throws SQLException {
        // The open filter applies here too, so null key parts widen the delete to every matching
        // task. The reported count comes from the outer DELETE on entity_authorization, not from
        // task.
        return update("WITH d AS (DELETE FROM task t WHERE " + KEY_FILTER + " RETURNING authorization_id) "
                + "DELETE FROM entity_authorization WHERE authorization_id IN (SELECT authorization_id FROM d)", keyParams(key));
    }
}
