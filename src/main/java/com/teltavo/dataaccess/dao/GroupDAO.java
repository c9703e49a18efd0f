/*
 * Reads and writes groups, each joined to its manager's username. Writes use the group's name as
 * the key, since ON CONFLICT (name) needs it to be unique, while deletion goes by group_id.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.GroupDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

public class GroupDAO extends AbstractJdbcDAO {
    /**
     * The left join keeps groups that have no manager, with a null manager_username. The trailing
     * space lets callers append WHERE or ORDER BY directly.
     */
    private static final String SELECT = "SELECT g.group_id, g.name, g.description, u.username AS manager_username "
            + "FROM groups g LEFT JOIN users u ON u.user_id = g.manager_user_id ";

    public List<GroupDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY g.name", GroupDTO.class);
    }

    public GroupDTO findByName(String name) throws SQLException {
        return queryForBean(SELECT + "WHERE g.name = ?", GroupDTO.class, name);
    }

    /**
     * Inserts the group, or updates the one with the same name; a null or unknown manager
     * username leaves the group without a manager.
     */
    public void saveOrUpdate(GroupDTO group) throws SQLException {
        // The manager subquery yields null when no user has that username. On a name clash
        // EXCLUDED holds the proposed values, so updating an existing group also clears its
        // manager when the username matches no user.
        update("INSERT INTO groups (name, description, manager_user_id) VALUES (?, ?, (SELECT user_id FROM users WHERE username = ?)) "
                + "ON CONFLICT (name) DO UPDATE SET description = EXCLUDED.description, manager_user_id = EXCLUDED.manager_user_id",
                group.getName(), group.getDescription(), group.getManagerUsername());
    }

    public void delete(Integer groupId) throws SQLException {
        update("DELETE FROM groups WHERE group_id = ?", groupId);
    }
}
