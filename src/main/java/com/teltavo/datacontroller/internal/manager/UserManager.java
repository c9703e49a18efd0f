package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.UserDAO;
import com.teltavo.dataaccess.dao.UserGroupDAO;
import com.teltavo.dataaccess.dto.UserDTO;
import com.teltavo.dataaccess.dto.UserGroupDTO;
import com.teltavo.datacontroller.UserCredentials;
import com.teltavo.datacontroller.authentication.IAuthenticationManager;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.util.AuthenticationUtilities;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.enums.Role;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.User;
import com.teltavo.utils.encrypt.DigestUtil;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;

import javax.inject.Inject;

public class UserManager {

	private static final String ERROR_FINDING_USERNAME = "Error finding username ";
	private static final String USER_TELTAVO = "teltavo";
	private final DigestUtil digestUtil = new DigestUtil();

	@Inject
	private UserDAO userDAO;

	@Inject
	private UserGroupDAO userGroupDAO;

	@Inject
	private IAuthenticationManager authMgr;

	/**
	 * Creates the user and saves it to database
	 * 
	 * @param user
	 * @param encodedPass
	 * @param credentials
	 * @throws DataException
	 *             if error found saving the user on database
	 */
	public void createUser(User user, String encodedPass, IUserCredentials credentials) {
		// Only admin can create a user
		if (!credentials.getUser().isAdmin()) {
			throw PermissionViolationException.adminOnlyAction(credentials.getUsername());
		}

		try {
			// Check if it exist on database
			if (userDAO.findByUsername(user.getUserName()) != null) {
				throw new DataException("Cannot create User " + user.getUserName() + " because already exist on database.");
			} else {
				UserDTO dto = new UserDTO();
				dto.setUsername(user.getUserName());
				dto.setRoleName(user.getRole().name());
				dto.setActive(user.isActive());

				// User more attributes
				dto.setFirstName(user.getFirstName());
				dto.setLastName(user.getLastName());
				dto.setPhoneNumber(user.getPhoneNumber());
				dto.setEmail(user.getEmail());

				// Set the password with hashing
				String password = decodePassword(encodedPass);
				dto.setPassword(hashPassword(password));

				// User the defaults
				dto.setDefaultSharingGroupName(user.getDefaultSharingGroupName());
				dto.setDefaultSharingPermissionTypeName(user.getDefaultSharingPermissionType().name());

				// Save it
				userDAO.saveOrUpdate(dto);
			}
		} catch (SQLException ex) {
			throw new DataException("Error creating user " + user.getUserName() + ".", ex);
		}
	}

	/**
	 * Updates all the data for the user is saved to database, if not exist will be not saved.
	 * 
	 * @param user
	 * @param credentials
	 * @throws DataException
	 *             if exception saving user on database.
	 */
	public void updateUser(User user, IUserCredentials credentials) {
		// Only admin can update any user, other users can update themselves
		validateCanWrite(user, credentials);

		try {
			// Check if exist on database.
			UserDTO dto = userDAO.findByUsername(user.getUserName());
			if (dto == null) {
				throw new DataException("Cannot update User " + user.getUserName() + " because does not exist on database.");
			} else {
				// Only admin can change the role and the active flag
				if (credentials.getUser().isAdmin()) {
					dto.setRoleName(user.getRole().name());
					dto.setActive(user.isActive());
				}
				dto.setFirstName(user.getFirstName());
				dto.setLastName(user.getLastName());
				dto.setPhoneNumber(user.getPhoneNumber());
				dto.setEmail(user.getEmail());

				dto.setDefaultSharingGroupName(user.getDefaultSharingGroupName());
				dto.setDefaultSharingPermissionTypeName(user.getDefaultSharingPermissionType().name());

				// Save it
				userDAO.saveOrUpdate(dto);
			}
		} catch (SQLException ex) {
			throw new DataException("Error updating user " + user.getUserName() + ".", ex);
		}
	}

	/**
	 * Updates the password for the username related to the parameter. Only accepts admin or user login with old password.
	 * 
	 * @param username
	 * @param oldEncodedPassword
	 * @param newEncodedPassword
	 * @param credentials
	 */
	public void updatePassword(String username, String oldEncodedPassword, String newEncodedPassword, IUserCredentials credentials) {
		// Only admin can update any user, other users can update themselves
		validateUserCanUpdatePassword(username, oldEncodedPassword, credentials);

		// decode the password and save it
		String plainPassword = decodePassword(newEncodedPassword);
		String hash = hashPassword(plainPassword);

		try {
			userDAO.updateUserPassword(username, hash);
		} catch (SQLException e) {
			throw new DataException("Error updating password for user " + username + ".", e);
		}
	}

	/**
	 * Returns the default AccessModel (permission-group) for this user.
	 * 
	 * @param user
	 * @param credentials
	 * @return Returns the AccessModel or null of user doesn't exist.
	 * @throws DataException
	 */
	public AccessModel getUserDefaultAccessModel(User user, IUserCredentials credentials) {
		try {
			// Get all data from database
			UserDTO dto = userDAO.findByUsername(user.getUserName());
			if (dto == null) {
				return null;
			} else {
				PermissionType permissionType = PermissionType.valueOf(dto.getDefaultSharingPermissionTypeName());
				AccessModel accessModel = new AccessModel(dto.getUsername(), dto.getDefaultSharingGroupName(), permissionType);
				return accessModel;
			}
		} catch (SQLException e) {
			throw new DataException(ERROR_FINDING_USERNAME + user.getUserName(), e);
		}
	}

	/**
	 * Returns the default AccessModel (permission-group) for this user.
	 * 
	 * @param username
	 * @throws DataException
	 *             if the user doesn't exist
	 */
	protected AccessModel getMyUserDefaultAccessModel(String username) {

		try {
			// Get all data from database
			UserDTO user = userDAO.findByUsername(username);
			if (user == null) {
				throw new DataException("Username " + username + " doesn't exist");
			} else {

				PermissionType permissionType = PermissionType.valueOf(user.getDefaultSharingPermissionTypeName());
				AccessModel accessModel = new AccessModel(user.getUsername(), user.getDefaultSharingGroupName(), permissionType);
				return accessModel;
			}
		} catch (SQLException e) {
			throw new DataException(ERROR_FINDING_USERNAME + username, e);
		}
	}

	/**
	 * Finds a user given the username. If there isn't any user with the given username, will return null.
	 * 
	 * @param usernameWanted
	 */
	public User findByUsername(String usernameWanted) {
		try {
			// Get the user by name
			UserDTO user = userDAO.findByUsername(usernameWanted);
			// Convert the DTO to API USER:
			return convertDTO(user);
		} catch (SQLException e) {
			throw new DataException(ERROR_FINDING_USERNAME + usernameWanted, e);
		}
	}

	private User convertDTO(UserDTO user) {
		if (user == null) {
			return null;
		} else {
			String userName = user.getUsername();
			String firstName = user.getFirstName();
			String lastName = user.getLastName();
			String email = user.getEmail();
			String phoneNumber = user.getPhoneNumber();
			Role role = Role.valueOf(user.getRoleName());
			Boolean active = user.getActive();

			// Defaults
			String defaultSharingGroupName = user.getDefaultSharingGroupName();
			PermissionType permissionType = PermissionType.fromName(user.getDefaultSharingPermissionTypeName());

			return new User(userName, firstName, lastName, email, phoneNumber, role, active, permissionType, defaultSharingGroupName);

		}
	}

	String decodePassword(String password) {
		return digestUtil.unscrambleString(password);
	}

	/**
	 * Delete the username wanted from database. Returns exception if username tries to delete itself. And the reserved user cannot be deleted ever. Only admin.
	 * 
	 * @param usernameToDelete
	 * @param credentials
	 */
	public void deleteUser(String usernameToDelete, IUserCredentials credentials) {
		// Only if I am the admin
		if (!credentials.getUser().isAdmin()) {
			throw PermissionViolationException.adminOnlyAction(credentials.getUsername());
		}
		// No user can delete itself (including admin)
		if (usernameToDelete.equalsIgnoreCase(credentials.getUsername())) {
			throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.DELETE,
					usernameToDelete);
		}

		// The reserved user cannot be deleted by anyone
		if (USER_TELTAVO.equalsIgnoreCase(usernameToDelete)) {
			throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.DELETE,
					usernameToDelete);
		}

		// Call database to delete the username
		try {
			userDAO.delete(usernameToDelete);
		} catch (SQLException e) {
			throw new DataException("Error deleting username " + usernameToDelete, e);
		}
	}

	/**
	 * Passes every entity the old user owns to the new user. Only admin.
	 */
	public void reassignUser(String oldUsername, String newUsername, IUserCredentials credentials) {
		if (!credentials.getUser().isAdmin()) {
			throw PermissionViolationException.adminOnlyAction(credentials.getUsername());
		}
		try {
			userDAO.reassignOwnership(oldUsername, newUsername);
		} catch (SQLException e) {
			throw new DataException("Error reassigning user " + oldUsername + " to " + newUsername, e);
		}
	}

	/**
	 * Saves the default AccessModel (permission-group) for this user.
	 * 
	 * @param user
	 * @param defaultAccessModel
	 * @param credentials
	 */
	public void saveUserDefaultAccessModel(User user, AccessModel defaultAccessModel, IUserCredentials credentials) {
		// Only admin can update any user, other users can update themselves
		validateCanWrite(user, credentials);

		try {
			// Get all data from database
			UserDTO dto = userDAO.findByUsername(user.getUserName());

			if (dto == null) {
				throw new DataException(ERROR_FINDING_USERNAME + user.getUserName());
			} else {
				dto.setDefaultSharingPermissionTypeName(defaultAccessModel.getPermissionType().name());
				dto.setDefaultSharingGroupName(defaultAccessModel.getSharedGroup());

				// Save in database
				userDAO.saveOrUpdate(dto);
			}
		} catch (SQLException e) {
			throw new DataException(ERROR_FINDING_USERNAME + user.getUserName(), e);
		}
	}

	/**
	 * Returns true if this username exist for any role (included admin)
	 * 
	 * @param usernameWanted
	 * @param credentials
	 */
	public Boolean exists(String usernameWanted, IUserCredentials credentials) {
		try {
			// Get the user by name
			return userDAO.exists(usernameWanted);
		} catch (SQLException e) {
			throw new DataException(ERROR_FINDING_USERNAME + usernameWanted, e);
		}
	}

	protected boolean isAdmin(String username) {
		try {
			// Get the user by name
			UserDTO user = userDAO.findByUsername(username);

			if (user == null) {
				throw new DataException("Error finding username " + username + ".");
			} else {
				return Role.ADMIN.name().equals(user.getRoleName());
			}
		} catch (SQLException ex) {
			throw new DataException("Error finding username " + username + ".", ex);
		}
	}

	/**
	 * Returns all the users for any role (included admin)
	 * 
	 * @param credentials
	 */
	public NavigableSet<User> findAll(IUserCredentials credentials) {
		try {
			List<UserDTO> userDtos = userDAO.findAll();
			return converToUser(userDtos);
		} catch (SQLException e) {
			throw new DataException("Error finding all users.", e);
		}
	}

	public NavigableSet<User> findByRole(Role role, IUserCredentials credentials) {
		try {
			List<UserDTO> userDtos = userDAO.findByRole(role.name());
			return converToUser(userDtos);
		} catch (SQLException e) {
			throw new DataException("Error finding all users of role " + role.name(), e);
		}
	}

	/**
	 * Finds all the active users
	 */
	public NavigableSet<User> getActiveUsers() {
		try {
			List<UserDTO> users = userDAO.findAllActiveUsers();
			return converToUser(users);
		} catch (SQLException e) {
			throw new DataException("Error finding all active users ", e);
		}
	}

	/**
	 * Activates the user.
	 * 
	 * @param userName
	 */
	public void activateUser(String userName) {
		try {
			userDAO.updateActiveFlag(userName, true);
		} catch (SQLException e) {
			throw new DataException("Error activating the user: " + userName, e);
		}
	}

	/**
	 * De-Activates the user.
	 * 
	 * @param userName
	 */
	public void deActivateUser(String userName) {
		try {
			userDAO.updateActiveFlag(userName, false);
		} catch (SQLException e) {
			throw new DataException("Error de-activating the user: " + userName, e);
		}
	}

	/**
	 * Converts a list of userDTOs to a set of users;
	 * 
	 * @param userDtos
	 */
	private NavigableSet<User> converToUser(List<UserDTO> userDtos) {
		NavigableSet<User> users = Sets.newTreeSet();
		for (UserDTO dto : userDtos) {
			users.add(convertDTO(dto));
		}
		return users;
	}

	private String hashPassword(String plainPassword) {
		return AuthenticationUtilities.createHash(plainPassword);
	}

	private void validateCanWrite(User user, IUserCredentials credentials) {
		// Admin can write all
		if (!credentials.getUser().isAdmin()) {
			// Users can only write its data, not others users
			if (!credentials.getUsername().equals(user.getUserName())) {
				throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE, user
						.getUserName());
			}
		}
	}

	private void validateUserCanUpdatePassword(String username, String oldEncodedPassword, IUserCredentials credentials) {
		// Admin can update all
		if (credentials.getUser().isAdmin()) {
			return;
		}

		// other users only themselves and type old password
		if (username.equals(credentials.getUsername())) {
			// Use the credentials provided to login with old password
			IUserCredentials newCredentials = new UserCredentials(credentials.getUsername(), oldEncodedPassword);
			if (!authMgr.authenticate(newCredentials)) {
				throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.LOGIN, credentials
						.getUsername());

			}
		} else {
			throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.CHANGE_PASSWORD,
					username);

		}
	}

	/**
	 * Returns the userCredentials of the wanted user, with its ID on database and its groups;
	 * 
	 * @param wantedUser
	 */
	protected IUserCredentials getUserCredentials(String wantedUser) {
		User user = findByUsername(wantedUser);

		IUserCredentials userCredentials = new UserCredentials(wantedUser, null);
		userCredentials.setUser(user);
		userCredentials.setId(getUserId(wantedUser));
		try {
			Set<String> groups = Sets.newHashSet();
			for (UserGroupDTO userGroup : userGroupDAO.findByUsername(wantedUser)) {
				groups.add(userGroup.getGroupName());
			}
			userCredentials.setGroups(groups);
		} catch (SQLException e) {
			throw new DataException("Error finding groups of user " + wantedUser, e);
		}
		return userCredentials;
	}

	/**
	 * Returns internal userId for database.
	 * 
	 * @param username
	 */
	public Integer getUserId(String username) {
		try {
			UserDTO user = userDAO.findByUsername(username);
			return user == null ? null : user.getUserId();
		} catch (SQLException e) {
			throw new DataException("Error finding user " + username, e);
		}
	}

}
