/*
 * Manages user accounts through an injected UserManager and answers one query that joins users to
 * the groups they manage through GroupManager. Most methods null-check their arguments and
 * delegate with the caller's credentials from getContext(); getUser and getActiveUsers pass none.
 * getUsersAndGroupsTheyManageByRole is the only method with logic of its own. It indexes all
 * groups by their manager's user name, then looks up each user of the requested role in that
 * index.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.internal.manager.GroupManager;
import com.teltavo.datacontroller.internal.manager.UserManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerUser;
import com.teltavo.idatacontroller.enums.Role;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.Group;
import com.teltavo.idatacontroller.model.User;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.NavigableSet;

import javax.inject.Inject;

@Transactional
public class DataControllerUser extends AbstractDataController implements IDataControllerUser {

    @Inject
    private UserManager userManager;

    @Inject
    private GroupManager groupManager;

    @Override
    public void createUser(User newUser, String encodedPass) {
        Preconditions.checkNotNull(newUser, "newUser");
        Preconditions.checkNotNull(encodedPass, "password");
        // After the null checks the password string is forwarded unchanged, together with the
        // caller's credentials.
        userManager.createUser(newUser, encodedPass, getContext()
                .getUserCredentials());
    }

    @Override
    public void saveUserDefaultAccessModel(User user, AccessModel defaultAccessModel) {
        Preconditions.checkNotNull(user, "user");
        Preconditions.checkNotNull(defaultAccessModel, "defaultAccessModel");
        userManager.saveUserDefaultAccessModel(user, defaultAccessModel, getContext()
                .getUserCredentials());
    }

    @Override
    public AccessModel getUserDefaultAccessModel(User user) {
        Preconditions.checkNotNull(user, "user");
        return userManager.getUserDefaultAccessModel(user, getContext()
              .getUserCredentials());
    }

    @Override
    public void reassignUser(String oldUserName, User newUserName) {
        Preconditions.checkNotNull(oldUserName, "oldUserName");
        Preconditions.checkNotNull(newUserName, "newUserName");
        // Only the user name is taken from the new User object. For example, reassigning "a" to a
        // User named "b" calls the manager with "a", "b" and the credentials.
        userManager.reassignUser(oldUserName, newUserName.getUserName(), getContext().getUserCredentials());
    }

    @Override
    public void deleteUser(String userName) {
        Preconditions.checkNotNull(userName, "userName");
        userManager.deleteUser(userName, getContext().getUserCredentials());
    }

    @Override
    public User getUser(String userName) {
        Preconditions.checkNotNull(userName, "userName");
        // Looks up by user name alone, without the caller's credentials.
        return userManager.findByUsername(userName);
    }

    @Override
    public NavigableSet<User> getUsersByRole(Role role) {
        Preconditions.checkNotNull(role, "role");
        return userManager.findByRole(role, getContext().getUserCredentials());
    }

    @Override
    public NavigableSet<User> getAllUsers() {
        return userManager.findAll(getContext().getUserCredentials());
    }

    @Override
    public NavigableSet<User> getActiveUsers() {
        return userManager.getActiveUsers();
    }

    @Override
    public Boolean existsUser(String userName) {
        Preconditions.checkNotNull(userName, "userName");
        // The existence check passes the caller's credentials, unlike getUser.
        return userManager.exists(userName, getContext().getUserCredentials());
    }

    @Override
    public void updateUser(User user) {
        Preconditions.checkNotNull(user, "user");
        userManager.updateUser(user, getContext().getUserCredentials());
    }

    @Override
    public void updatePassword(String username, String oldEncodedPassword, String newEncodedPassword) {
        Preconditions.checkNotNull(username, "username");
        Preconditions.checkNotNull(newEncodedPassword, "newEncodedPassword");
        userManager.updatePassword(username, oldEncodedPassword, newEncodedPassword, getContext().getUserCredentials());
    }

    /**
     * Returns groups the given user(s), of the given role(s), managed
     */
    @Override
    public Multimap<User, Group> getUsersAndGroupsTheyManageByRole(Role role) {
        // ArrayListMultimap keeps groups in the order they are added and lets one user map to
        // several groups.
        Multimap<User, Group> result = ArrayListMultimap.create();
        Collection<Group> groups = groupManager.findAll();
        // This calls the public getUsersByRole, so a null role fails its precondition only after
        // all groups have been loaded.
        NavigableSet<User> users = getUsersByRole(role);
        Multimap<String, Group> groupManagedByUsers = groupManagedByUsers(groups);
        for (User user : users) {
            // Matching is by exact user-name equality. A user who manages no group gets an empty
            // collection and adds nothing, so that user has no key in the result. Example: G1 and
            // G2 managed by "ann", G3 with no manager, and role users ann and bob give ann→[G1,
            // G2] and no entry for bob.
            result.putAll(user, groupManagedByUsers.get(user.getUserName()));
        }
        return result;
    }

    /**
     * Builds the manager-name-to-groups index in one pass, so each user lookup is a map get rather
     * than a scan of all groups. Inside the loop the local String groupManager holds the group's
     * manager name and hides the injected field of the same name.
     */
    private Multimap<String, Group> groupManagedByUsers(Collection<Group> groups) {
        Multimap<String, Group> result = ArrayListMultimap.create();
        for (Group group : groups) {
            String groupManager = group.getGroupManager();
            // Groups without a manager are skipped, so they never appear under any user.
            if (groupManager != null) {
                result.put(groupManager, group);
            }
        }
        return result;
    }

}
