/*
 * Contract for managing users by user name: creating them with an already encoded password,
 * reading, listing, updating, reassigning and deleting them, and keeping each user's default
 * access model.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.idatacontroller.enums.Role;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.Group;
import com.teltavo.idatacontroller.model.User;
import com.google.common.collect.Multimap;

import java.util.NavigableSet;

public interface IDataControllerUser extends IDataControllerContextAware {

    void createUser(User newUser, String encodedPass);

    void saveUserDefaultAccessModel(User user, AccessModel defaultAccessModel);

    AccessModel getUserDefaultAccessModel(User user);

    void reassignUser(String oldUserName, User newUser);

    void deleteUser(String userName);

    User getUser(String userName);

    /**
     * User orders by user name, so these navigable sets are sorted by name.
     */
    NavigableSet<User> getUsersByRole(Role role);

    NavigableSet<User> getAllUsers();

    NavigableSet<User> getActiveUsers();

    Boolean existsUser(String userName);

    void updateUser(User user);

    void updatePassword(String username, String oldEncodedPassword, String newEncodedPassword);

    /**
     * A multimap lets one user key hold several groups; keys compare by user name only.
     */
    Multimap<User, Group> getUsersAndGroupsTheyManageByRole(Role role);
}
