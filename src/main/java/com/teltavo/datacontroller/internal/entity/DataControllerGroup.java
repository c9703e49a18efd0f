/*
 * Exposes group administration by checking each argument and forwarding the call to the injected
 * GroupManager: saving and deleting groups, adding and removing members, assigning or removing a
 * group manager, and listing groups and members. Every call except getAllGroups also passes the
 * user credentials taken from getContext(). Query results are copied into TreeSets, so callers get
 * sets in natural order with entries that compare equal collapsed into one.
 */
package com.teltavo.datacontroller.internal.entity;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.teltavo.datacontroller.internal.manager.GroupManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerGroup;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.idatacontroller.model.Group;
import com.teltavo.idatacontroller.model.User;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.NavigableSet;

import javax.inject.Inject;

@Transactional
public class DataControllerGroup extends AbstractDataController implements IDataControllerGroup
{
	/**
	 * The only field; every public method forwards its work to this collaborator.
	 */
	@Inject private GroupManager groupManager;

	@Override
	public void saveGroup(Group group)
	{
		// A null group fails with NullPointerException before the manager is reached; the group's
		// own fields are not checked here.
		checkNotNull(group, "The Group cannot be null.");
		groupManager.saveGroup(group, getContext().getUserCredentials());	
	}

	@Override
	public void deleteGroup(String groupName)
	{
		// Name checks use Strings.isNullOrEmpty, so both null and "" fail with
		// IllegalArgumentException before the manager is called, while a blank name such as " "
		// still passes.
		checkArgument(!Strings.isNullOrEmpty(groupName), "The Group Name cannot be null or empty.");
		groupManager.deleteGroup(groupName, getContext().getUserCredentials());
	}

	@Override
	public void addUserToGroup(String userName, String groupName)
	{
		checkArgument(!Strings.isNullOrEmpty(userName), "The User Name cannot be null or empty.");
		checkArgument(!Strings.isNullOrEmpty(groupName), "The Group Name cannot be null or empty.");
		
		groupManager.addUserToGroup(userName, groupName, getContext().getUserCredentials());	
	}

	@Override
	public void removeUserFromGroup(String userName, String groupName)
	{
		checkArgument(!Strings.isNullOrEmpty(userName), "The User Name cannot be null or empty.");
		checkArgument(!Strings.isNullOrEmpty(groupName), "The Group Name cannot be null or empty.");
		
		groupManager.removeUserFromGroup(userName, groupName, getContext().getUserCredentials());
	}

	@Override
	public Group getGroup(String groupName)
	{
		checkArgument(!Strings.isNullOrEmpty(groupName), "The Group Name cannot be null or empty.");
		
		return groupManager.findGroupByName(groupName, getContext().getUserCredentials());
	}

	@Override
	public NavigableSet<Group> getAllGroups()
	{
		// Unlike the other lookups, this call passes no credentials to the manager. The copy into
		// a TreeSet orders by Group's natural ordering, so Group must be Comparable, and two
		// groups that compare equal come back as one.
		Collection<Group> foundGroups = groupManager.findAll();
		NavigableSet<Group> navigableGroups = Sets.newTreeSet();
		navigableGroups.addAll(foundGroups);
		return navigableGroups;
	}

	@Override
	public NavigableSet<Group> getGroupsUserBelongsTo(String userName)
	{
		checkArgument(!Strings.isNullOrEmpty(userName), "The User Name cannot be null or empty.");
		
		// Same copy into a naturally ordered TreeSet as getAllGroups, here for the groups the
		// manager returns for this user.
		Collection<Group> foundGroups = groupManager.findByUserName(userName, getContext().getUserCredentials());
		NavigableSet<Group> navigableGroups = Sets.newTreeSet();
		navigableGroups.addAll(foundGroups);
		return navigableGroups;
	}
	
	@Override
	public NavigableSet<String> getUsersInGroup(String groupName)
	{
		checkArgument(!Strings.isNullOrEmpty(groupName), "The Group Name cannot be null or empty.");
		
		// Only user names are kept: each User is reduced to getUserName() and collected in a
		// TreeSet, so the result is in String order and repeats vanish; users alice, bob, alice
		// give [alice, bob]. A null user name would make TreeSet.add throw NullPointerException.
		Collection<User> foundUsers = groupManager.findByGroupName(groupName, getContext().getUserCredentials());
		NavigableSet<String> usernames = Sets.newTreeSet();
		for (User user : foundUsers)
		{
			usernames.add(user.getUserName());
		}
		return usernames;
	}

	@Override
	public void removeGroupManager(String groupName) 
	{
		// Only the group name is passed; the manager decides which manager assignment is removed.
		checkArgument(!Strings.isNullOrEmpty(groupName), "The Group Name cannot be null or empty.");
		groupManager.removeGroupManager(groupName, getContext().getUserCredentials());
	}

	@Override
	public void makeGroupManager(String userName, String groupName) 
	{
		checkArgument(!Strings.isNullOrEmpty(userName), "The User Name cannot be null or empty.");
		checkArgument(!Strings.isNullOrEmpty(groupName), "The Group Name cannot be null or empty.");
	
		// Both names must be non-empty before the manager is asked to make the user the group's
		// manager.
		groupManager.makeGroupManager(userName, groupName, getContext().getUserCredentials());
	}	
}
