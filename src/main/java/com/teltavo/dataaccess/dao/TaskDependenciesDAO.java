package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.TaskDependenciesDTO;
import com.teltavo.dataaccess.key.TaskKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Dependency edges between tasks: each child task runs after its parent. Edges go with either
 * task when it is deleted.
 */
public class TaskDependenciesDAO extends AbstractJdbcDAO {

    private static final String SELECT = "SELECT p.name AS parent_name, p.type_name AS parent_type_name, c.name AS child_name, "
            + "c.type_name AS child_type_name FROM task_dependencies d JOIN task p ON p.task_id = d.parent_task_id "
            + "JOIN task c ON c.task_id = d.child_task_id ";
    private static final String ORDER = " ORDER BY p.name, p.type_name, c.name, c.type_name";
    private static final RowMapper<TaskDependenciesDTO> MAPPER = rs -> new TaskDependenciesDTO(
            new TaskKey(rs.getString("parent_name"), rs.getString("parent_type_name")),
            new TaskKey(rs.getString("child_name"), rs.getString("child_type_name")));

    public List<TaskDependenciesDTO> findAll() throws SQLException {
        return queryForList(SELECT + ORDER, MAPPER);
    }

    /**
     * The edges whose parent has one of the names.
     */
    public List<TaskDependenciesDTO> findAllByNameList(Set<String> parentNames) throws SQLException {
        return queryForList(SELECT + "WHERE p.name = ANY(?)" + ORDER, MAPPER, array("varchar", parentNames));
    }

    /**
     * The edges to the tasks that run after the given one.
     */
    public List<TaskDependenciesDTO> findPostRunTasks(String parentName, String parentTypeName) throws SQLException {
        return queryForList(SELECT + "WHERE p.name = ? AND p.type_name = ?" + ORDER, MAPPER, parentName, parentTypeName);
    }

    /**
     * Replaces all edges of each parent named in the DTOs with the given ones. Both tasks of each
     * edge must exist.
     */
    public void replaceAll(Set<TaskDependenciesDTO> dependencies) throws SQLException {
        Set<TaskKey> parents = new LinkedHashSet<>();
        for (TaskDependenciesDTO dto : dependencies) {
            parents.add(dto.getParentKey());
        }
        for (TaskKey parent : parents) {
            deleteTaskDependencies(parent.getName(), parent.getTypeName());
        }
        for (TaskDependenciesDTO dto : dependencies) {
            int inserted = update("INSERT INTO task_dependencies (parent_task_id, child_task_id) SELECT p.task_id, c.task_id "
                    + "FROM task p, task c WHERE p.name = ? AND p.type_name = ? AND c.name = ? AND c.type_name = ?",
                    dto.getParentKey().getName(), dto.getParentKey().getTypeName(), dto.getChildName(), dto.getChildTypeName());
            if (inserted == 0) {
                throw new SQLException("Cannot store dependency " + dto + ": both tasks must exist");
            }
        }
    }

    /**
     * Deletes the edges from the given parent task.
     */
    public int deleteTaskDependencies(String parentName, String parentTypeName) throws SQLException {
        return update("DELETE FROM task_dependencies WHERE parent_task_id IN (SELECT task_id FROM task WHERE name = ? AND type_name = ?)",
                parentName, parentTypeName);
    }
}
