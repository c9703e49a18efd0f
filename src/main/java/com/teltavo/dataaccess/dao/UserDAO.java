/*
 * Reads and writes user accounts in the users table, converting the default sharing group between
 * its id and its name. All reads share one SELECT with a left join on groups, so a user without a
 * default group still comes back, with a null group name. saveOrUpdate goes the other way: it
 * looks up the group id by name and then runs a single upsert keyed on username.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.UserDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

public class UserDAO extends AbstractJdbcDAO {
    /**
     * The left join keeps users whose default_sharing_group_id is null. The aliases give the group
     * name and the permission type under the names that the DTO's default-sharing getters use.
     */
    private static final String SELECT = "SELECT u.user_id, u.username, u.password, u.role_name, u.active, u.first_name, u.last_name, u.email, "
            + "u.phone_number, g.name AS default_sharing_group_name, u.default_sharing_permission_type AS default_sharing_permission_type_name "
            + "FROM users u LEFT JOIN groups g ON g.group_id = u.default_sharing_group_id ";

    public UserDTO findByUsername(String username) throws SQLException {
        return queryForBean(SELECT + "WHERE u.username = ?", UserDTO.class, username);
    }

    public List<UserDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY u.username", UserDTO.class);
    }

    public List<UserDTO> findAllActiveUsers() throws SQLException {
        // The bare u.active condition keeps only rows where it is true, so a null flag counts as
        // not active.
        return queryForBeans(SELECT + "WHERE u.active ORDER BY u.username", UserDTO.class);
    }

    public List<UserDTO> findByRole(String roleName) throws SQLException {
        return queryForBeans(SELECT + "WHERE u.role_name = ? ORDER BY u.username", UserDTO.class, roleName);
    }

    public boolean exists(String username) throws SQLException {
        // EXISTS always yields exactly one non-null boolean row, so the result is never null.
        return queryForValue("SELECT EXISTS (SELECT 1 FROM users WHERE username = ?)", Boolean.class, username);
    }

    /**
     * Inserts the user, or updates the one with the same username; a null password keeps the
     * stored one, a null active flag or default permission type take the defaults.
     */
    public void saveOrUpdate(UserDTO user) throws SQLException {
        // The group is resolved before the upsert so that an unknown name fails with a message
        // instead of storing a null group id. With no group name given, groupId stays null, and on
        // update the user's default group is cleared.
        Integer groupId = null;
        if (user.getDefaultSharingGroupName() != null) {
            groupId = queryForValue("SELECT group_id FROM groups WHERE name = ?", Integer.class, user.getDefaultSharingGroupName());
            if (groupId == null) {
                throw new SQLException("Group " + user.getDefaultSharingGroupName() + " does not exist");
            }
        }
        // On conflict, active and the permission type take the EXCLUDED values, which already hold
        // the COALESCE defaults. A null flag on update therefore resets active to true, and a null
        // type resets to OWNER_ONLY. Only the password keeps the stored value when null.
        update("INSERT INTO users (username, password, role_name, active, first_name, last_name, email, phone_number, "
                + "default_sharing_group_id, default_sharing_permission_type) "
                + "VALUES (?, ?, ?, COALESCE(?, true), ?, ?, ?, ?, ?, COALESCE(?, 'OWNER_ONLY')) "
                + "ON CONFLICT (username) DO UPDATE SET password = COALESCE(EXCLUDED.password, users.password), "
                + "role_name = EXCLUDED.role_name, active = EXCLUDED.active, first_name = EXCLUDED.first_name, "
                + "last_name = EXCLUDED.last_name, email = EXCLUDED.email, phone_number = EXCLUDED.phone_number, "
                + "default_sharing_group_id = EXCLUDED.default_sharing_group_id, "
                + "default_sharing_permission_type = EXCLUDED.default_sharing_permission_type",
                user.getUsername(), user.getPassword(), user.getRoleName(), user.getActive(), user.getFirstName(), user.getLastName(),
                user.getEmail(), user.getPhoneNumber(), groupId, user.getDefaultSharingPermissionTypeName());
    }

    public void updateActiveFlag(String username, boolean active) throws SQLException {
        update("UPDATE users SET active = ? WHERE username = ?", active, username);
    }

    public void updateUserPassword(String username, String passwordHash) throws SQLException {
        update("UPDATE users SET password = ? WHERE username = ?", passwordHash, username);
    }

    /**
     * Makes the new user the owner of every access model the old user owns; an unknown new user
     * fails on the owner's NOT NULL.
     */
    public void reassignOwnership(String oldUsername, String newUsername) throws SQLException {
        // An unknown old username makes its subquery null, and owner_user_id = null matches no
        // row, so nothing changes.
        update("UPDATE entity_authorization SET owner_user_id = (SELECT user_id FROM users WHERE username = ?) "
                + "WHERE owner_user_id = (SELECT user_id FROM users WHERE username = ?)", newUsername, oldUsername);
    }

    public void delete(String username) throws SQLException {
        update("DELETE FROM users WHERE username = ?", username);
    }
}
