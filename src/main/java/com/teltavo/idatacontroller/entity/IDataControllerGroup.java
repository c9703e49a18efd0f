/*
 * Declares group management: saving and deleting a Group, adding and removing members, choosing a
 * group manager, and membership lookups.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.idatacontroller.model.Group;

import java.util.NavigableSet;

public interface IDataControllerGroup extends IDataControllerContextAware {

    void saveGroup(Group group);

    void deleteGroup(String groupName);

    void addUserToGroup(String userName, String groupName);

    void removeUserFromGroup(String userName, String groupName);

    Group getGroup(String groupName);

    /**
     * Returns a NavigableSet, so callers get ordered iteration plus range views such as headSet
     * and ceiling.
     */
    NavigableSet<Group> getAllGroups();

    NavigableSet<Group> getGroupsUserBelongsTo(String userName);

    NavigableSet<String> getUsersInGroup(String groupName);

    void removeGroupManager(String groupName);

    void makeGroupManager(String userName, String groupName);
}
