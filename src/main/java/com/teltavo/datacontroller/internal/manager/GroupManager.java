/*
 * Creates, deletes and looks up user groups and their memberships, converting between
 * GroupDTO/UserGroupDTO rows and Group/User model objects. Each public write first checks that the
 * named users and groups exist: users through UserManager in validateUser, groups through
 * findGroupByName in validateGroup. It then runs a permission check. Only admins may save, delete
 * or change a group's manager, while admins or the group's own manager may add or remove members.
 * The checks throw instead of returning false, so a call either completes or fails with
 * ModelObjectNotFoundException or PermissionViolationException. SQLExceptions from the DAOs are
 * rethrown as unchecked DataException, keeping the original as the cause.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.GroupDAO;
import com.teltavo.dataaccess.dao.UserGroupDAO;
import com.teltavo.dataaccess.dto.GroupDTO;
import com.teltavo.dataaccess.dto.UserGroupDTO;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.idatacontroller.model.Group;
import com.teltavo.idatacontroller.model.User;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class GroupManager
{
	
    private static final Logger LOG = Logger.getLogger(GroupManager.class);
	
	@Inject
	private GroupDAO groupDAO;
	
	@Inject
	private UserGroupDAO userGroupDAO;
	
	@Inject
	private UserManager userManager;
	
	/**
	 * Saves or updates the group row named groupName, and only admins pass. A non-empty
	 * groupManager must name an existing user. A null or empty manager is stored as given, which
	 * leaves the group without a manager.
	 */
	public void saveGroup(String groupName, String groupManager, String groupDescription, IUserCredentials credentials)
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group cannot have empty or null name.");
		
		// validateCanSaveGroup either returns true or throws, so a non-admin caller gets
		// PermissionViolationException before anything is written.
		if (validateCanSaveGroup(groupName, credentials))
		{
			//If the groupManager does not exist, then it will throw an exception.
			if (!Strings.isNullOrEmpty(groupManager))
			{
				validateUser(groupManager, credentials);
			}
			
			GroupDTO groupDTO = new GroupDTO();
			
			groupDTO.setDescription(groupDescription);
			groupDTO.setManagerUsername(groupManager);
			groupDTO.setName(groupName);
		
	        LOG.info("Saving Group");

			try 
			{
				groupDAO.saveOrUpdate(groupDTO);
			} catch (SQLException e) 
			{
				throw new DataException("Error saving group" + e.getMessage(), e);
			} 
	        LOG.info("Group correctly saved.");
		}
	}
	
	/**
	 * Unpacks the name, manager and description from the model and delegates, so the same
	 * existence and admin checks apply.
	 */
	public void saveGroup(Group group, IUserCredentials credentials)
	{
		Preconditions.checkNotNull(group, "The Group cannot be null.");
		saveGroup(group.getGroupName(), group.getGroupManager(), group.getGroupDescription(), credentials);
	}
	
	/**
	 * Saves each group in turn, and the first exception ends the loop. Groups handled before that
	 * point are not rolled back here.
	 */
	public void saveGroupSet(Set<? extends Group> objects, IUserCredentials credentials)
	{
		Preconditions.checkNotNull(objects, "Cannot delete a null collection of Groups.");
		for (Group group : objects)
		{
			saveGroup(group, credentials);
		}
	}
	
	/**
	 * Existence is checked first, giving ModelObjectNotFoundException for an unknown name, and
	 * admin rights second.
	 */
	public void deleteGroup(String groupName, IUserCredentials credentials) {
		
		Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");

		try 
		{
	        LOG.info("Retrieving Group with name " + groupName);
			Group group = validateGroup(groupName, credentials);
			
			if (validateCanDeleteGroup(group, credentials))
			{
		        LOG.info("Group " + groupName + " found, deleting");
	
				// The DTO is fetched again to obtain the group id that groupDAO.delete takes.
				GroupDTO groupDTO = groupDAO.findByName(group.getGroupName());
		        
				groupDAO.delete(groupDTO.getGroupId());
		        LOG.info("Group " + groupName + " deleted.");
			}
		} catch (SQLException e) {
			
			throw new DataException("Error deleting group" + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns null rather than throwing when no row matches, and validateGroup builds the throwing
	 * variant on top of this. The credentials are not consulted here.
	 */
	public Group findGroupByName(String groupName, IUserCredentials credentials)
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
		
		try 
		{
			GroupDTO groupDTO = groupDAO.findByName(groupName);
			
			if (groupDTO == null)
			{
				return null;
			}
			
			return buildGroupFromDTO(groupDTO);
		} catch (SQLException e) 
		{
			throw new DataException("Error retrieving group" + e.getMessage(), e);
		}
	}
	
	/**
	 * Converts every group row, so an empty table yields an empty list. No credentials are taken
	 * and no permission is checked.
	 */
	public Collection<Group> findAll()
	{
		try 
		{
			Collection<Group> groups = Lists.newArrayList();
			List<GroupDTO> groupDTOs = groupDAO.findAll();
			
			for (GroupDTO dto : groupDTOs)
			{
				Group group = buildGroupFromDTO(dto);
				groups.add(group);
			}
			
			return groups;
		} catch (SQLException e) {
			throw new DataException("Error retrieving group" + e.getMessage(), e);
		}
	}
	
	/**
	 * Writes a membership row. The user and group must exist, and the caller must then be an admin
	 * or the group's manager.
	 */
	public void addUserToGroup(String userName, String groupName, IUserCredentials credentials)
	{
		try 
		{
			validateUser(userName, credentials);
			validateGroup(groupName, credentials);

			// validateGroup has already confirmed the group exists, so this second lookup is
			// non-null.
			Group group = findGroupByName(groupName, credentials);
			if (validateCanEditGroupMembers(group, credentials))
			{
		        LOG.info(String.format("Saving user %s to group %s", userName, groupName));
				
				UserGroupDTO dto = new UserGroupDTO(userName, groupName);
				
				userGroupDAO.save(dto);
		        LOG.info(String.format("User %s added to group %s", userName, groupName));
			}
		} catch (SQLException e) {
			throw new DataException("Error adding user to group" + e.getMessage(), e);
		}
	}
	
	/**
	 * Mirrors addUserToGroup but deletes the membership row, with the same existence checks and
	 * the same admin-or-manager rule.
	 */
	public void removeUserFromGroup(String userName, String groupName, IUserCredentials credentials)
	{
		try 
		{
			validateUser(userName, credentials);
			validateGroup(groupName, credentials);

			Group group = findGroupByName(groupName, credentials);
			if (validateCanEditGroupMembers(group, credentials))
			{
		        LOG.info(String.format("Removing user %s to group %s", userName, groupName));
				
				UserGroupDTO dto = new UserGroupDTO(userName, groupName);
				
				userGroupDAO.delete(dto);
		        LOG.info(String.format("User %s removed from group %s", userName, groupName));
			}
		} catch (SQLException e) {
			throw new DataException("Error removing user from  group" + e.getMessage(), e);
		}
	}
	
	/**
	 * Reads the membership rows for the user and resolves each group name to a Group through
	 * findGroupByName. The user must exist, but no permission check is made.
	 */
	public Collection<Group> findByUserName(String userName, IUserCredentials credentials)
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(userName), "User name cannot be null or empty.");

		try 
		{
	        LOG.info("Validating user existence.");
			validateUser(userName, credentials);
	        
	        LOG.info(String.format("Retrieving all groups of user %s", userName));

			List<UserGroupDTO> foundGroups = userGroupDAO.findByUsername(userName);
			
			Collection<Group> groups = Lists.newArrayList();
			
			for (UserGroupDTO groupDTO : foundGroups)
			{
				// Empty or null group names are skipped, because findGroupByName would reject them
				// with IllegalArgumentException.
				if (!Strings.isNullOrEmpty(groupDTO.getGroupName()))
				{
					Group foundGroup = findGroupByName(groupDTO.getGroupName(), credentials);
					
					groups.add(foundGroup);
				}
			}
	        LOG.info(String.format("Found %s groups for user %s", groups.size(), userName));

			return groups;
		} catch (SQLException e) {
			throw new DataException("Error retrieving groups by username" + e.getMessage(), e);
		}
	}
	
	/**
	 * Inverse of findByUserName: the group's membership rows are resolved to User objects through
	 * UserManager, and empty usernames are skipped.
	 */
	public Collection<User> findByGroupName(String groupName, IUserCredentials credentials)
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");

		try 
		{
	        LOG.info("Validating group existence.");
			validateGroup(groupName, credentials);
	        
	        LOG.info(String.format("Retrieving users of group %s", groupName));

			List<UserGroupDTO> foundUsers = userGroupDAO.findByGroupName(groupName);
			
			Collection<User> users = Lists.newArrayList();
			
			for (UserGroupDTO groupDTO : foundUsers)
			{
				if (!Strings.isNullOrEmpty(groupDTO.getUsername()))
				{
					User foundUser = userManager.findByUsername(groupDTO.getUsername());
					
					users.add(foundUser);
				}
			}
			
	        LOG.info(String.format("Found %s users for group %s", users.size(), groupName));

			return users;
		} catch (SQLException e) {
			throw new DataException("Error retrieving users of group" + e.getMessage(), e);
		}
	}
	
	/**
	 * Sets userName as the group's manager. Both the user and the group must exist, and only
	 * admins pass.
	 */
	public void makeGroupManager(String userName, String groupName, IUserCredentials credentials)
	{
		try 
		{
			validateUser(userName, credentials);
			Group group = validateGroup(groupName, credentials);
			
			if (validateCanChangeGroupManager(group, credentials))
			{
				// A fresh DTO is built that carries the stored description and the new manager, so
				// saveOrUpdate gets the same name and description with only the manager changed.
				GroupDTO groupDTO = new GroupDTO();
				
				groupDTO.setDescription(group.getGroupDescription());
				groupDTO.setManagerUsername(userName);
				groupDTO.setName(groupName);
			
				groupDAO.saveOrUpdate(groupDTO);
			}
			
		} catch (SQLException e) {
			
			throw new DataException("Error setting user as group manager" + e.getMessage(), e);		}
	}
	
	/**
	 * Saves the group with a null manager username. Afterwards only admins can edit its members,
	 * because isManager needs a non-null manager.
	 */
	public void removeGroupManager(String groupName, IUserCredentials credentials)
	{
		try 
		{
			Group group = validateGroup(groupName, credentials);
			
			if (validateCanChangeGroupManager(group, credentials))
			{
				GroupDTO groupDTO = new GroupDTO();
				
				groupDTO.setDescription(group.getGroupDescription());
				groupDTO.setManagerUsername(null);
				groupDTO.setName(groupName);
			
				groupDAO.saveOrUpdate(groupDTO);
			}
			
		} catch (SQLException e) {
			
			throw new DataException("Error setting user as group manager" + e.getMessage(), e);		}
	}
	
	/**
	 * Copies the name, description and manager username into the three-argument Group constructor.
	 */
	private Group buildGroupFromDTO(GroupDTO dto)
	{
		return new Group(dto.getName(), dto.getDescription(), dto.getManagerUsername());
	}
	
	private boolean isAdmin(IUserCredentials credentials)
	{
		
		return credentials.getUser().isAdmin();
	}
	
	/**
	 * True only when the group has a manager equal to the caller's user name under case-sensitive
	 * String.equals.
	 */
	private boolean isManager(Group group, IUserCredentials credentials)
	{
		// A group may have no manager
		return group.getGroupManager() != null && group.getGroupManager().equals(credentials.getUser().getUserName()); 
	}
	
	/**
	 * Turns a missing group into ModelObjectNotFoundException and returns the found group for the
	 * permission checks that follow.
	 */
	private Group validateGroup(String groupName, IUserCredentials credentials)
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");

		Group group = findGroupByName(groupName, credentials);
		
		if (group == null)
		{
			throw new ModelObjectNotFoundException(String.format("Group %s does not exist in database", groupName));
		}
		
		return group;
	}
	
	/**
	 * Returns true when the name exists and otherwise throws ModelObjectNotFoundException, so a
	 * missing group shows up as an exception rather than a false result.
	 */
	public boolean exists(String groupName)
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
		try 
		{
			GroupDTO group = groupDAO.findByName(groupName);
			
			if(group == null)
			{
				throw new ModelObjectNotFoundException(String.format("Group %s does not exist in database", groupName));
			}
			
			return true;
		} 
		catch (SQLException sqle) 
		{
			throw new DataException("Error setting user as group manager" + sqle.getMessage(), sqle);
		}
	}
	
	/**
	 * Throws ModelObjectNotFoundException when UserManager returns null. Empty names fail earlier
	 * with IllegalArgumentException.
	 */
	private User validateUser(String userName, IUserCredentials credentials)
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(userName), "User name cannot be null or empty.");

		User user = userManager.findByUsername(userName);
		
		if (user == null)
		{
			throw new ModelObjectNotFoundException(String.format("User %s does not exist in database", userName));
		}
		
		return user;
	}
	
	/**
	 * Admins pass. Anyone else gets a WRITE violation that names the caller and groupName, which
	 * serves only that message.
	 */
	private boolean validateCanSaveGroup(String groupName, IUserCredentials credentials)
	{
		if (isAdmin(credentials))
		{
			return true;
		}

		throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), 
				PermissionViolationException.Action.WRITE, groupName);
	}
	
	/**
	 * Same admin-only rule as saving, reported as a WRITE violation on the group's name.
	 */
	private boolean validateCanDeleteGroup(Group group, IUserCredentials credentials)
	{
		if (isAdmin(credentials))
		{
			return true;
		}

		throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), 
				PermissionViolationException.Action.WRITE, group.getGroupName());
	}
	
	/**
	 * Changing or clearing the manager is admin-only, even for the current manager.
	 */
	private boolean validateCanChangeGroupManager(Group group, IUserCredentials credentials)
	{
		if (isAdmin(credentials))
		{
			return true;
		}

		throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), 
				PermissionViolationException.Action.WRITE, group.getGroupName());
	}
	
	/**
	 * Member edits are the one action open to a non-admin: the group's own manager also passes.
	 */
	private boolean validateCanEditGroupMembers(Group group, IUserCredentials credentials)
	{
		if (isAdmin(credentials) || isManager(group, credentials))
		{
			return true;
		}
		
		throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), 
				PermissionViolationException.Action.WRITE, group.getGroupName());
	}
}
