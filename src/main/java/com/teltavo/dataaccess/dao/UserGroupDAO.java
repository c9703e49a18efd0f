/*
 * Manages memberships of users in groups in user_group, always addressed by username and group
 * name. Reads join both tables to turn the stored ids into names, and writes resolve the names
 * inside the statement itself.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.UserGroupDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

public class UserGroupDAO extends AbstractJdbcDAO {
    private static final String SELECT = "SELECT u.username, g.name AS group_name FROM user_group ug "
            + "JOIN users u ON u.user_id = ug.user_id JOIN groups g ON g.group_id = ug.group_id ";

    public List<UserGroupDTO> findByUsername(String username) throws SQLException {
        return queryForBeans(SELECT + "WHERE u.username = ? ORDER BY g.name", UserGroupDTO.class, username);
    }

    public List<UserGroupDTO> findByGroupName(String groupName) throws SQLException {
        return queryForBeans(SELECT + "WHERE g.name = ? ORDER BY u.username", UserGroupDTO.class, groupName);
    }

    /**
     * Adds the user to the group; a membership that already exists is left as it is.
     */
    public void save(UserGroupDTO userGroup) throws SQLException {
        // The cross join of users and groups yields a row only when both names exist, so an
        // unknown user or group inserts nothing and raises no error.
        update("INSERT INTO user_group (user_id, group_id) SELECT u.user_id, g.group_id FROM users u, groups g "
                + "WHERE u.username = ? AND g.name = ? ON CONFLICT DO NOTHING", userGroup.getUsername(), userGroup.getGroupName());
    }

    public void delete(UserGroupDTO userGroup) throws SQLException {
        // USING brings the name lookups into the delete, so unknown names delete no row and raise
        // no error.
        update("DELETE FROM user_group ug USING users u, groups g WHERE ug.user_id = u.user_id AND ug.group_id = g.group_id "
                + "AND u.username = ? AND g.name = ?", userGroup.getUsername(), userGroup.getGroupName());
    }
}
