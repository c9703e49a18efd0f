/*
 * Authenticates users against rows read through UserDAO and, on success, builds credentials
 * carrying the user's profile, role, group names and id. Both public entry points require non-null
 * credentials, username and password, then share authenticateInternal, which looks the user up,
 * rejects inactive accounts and compares the unscrambled password with the stored hash. An unknown
 * username raises AuthenticationException, whereas an inactive account or wrong password yields
 * null, so authenticate returns false and authenticateAndGetUserCredentials returns null in those
 * cases. Subclasses reuse userDAO and buildAuthenticatedUserCredentials.
 */
package com.teltavo.datacontroller.internal.authentication;

import com.teltavo.dataaccess.dao.UserDAO;
import com.teltavo.dataaccess.dao.UserGroupDAO;
import com.teltavo.dataaccess.dto.UserDTO;
import com.teltavo.dataaccess.dto.UserGroupDTO;
import com.teltavo.datacontroller.UserCredentials;
import com.teltavo.datacontroller.authentication.IAuthenticationManager;
import com.teltavo.datacontroller.exception.AuthenticationException;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.datacontroller.util.AuthenticationUtilities;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.enums.Role;
import com.teltavo.idatacontroller.model.User;
import com.teltavo.utils.encrypt.DigestUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Authentication Manager that authenticates against the schema.
 *
 */
@Transactional
public class DirectAuthenticationManager implements IAuthenticationManager {
    /**
     * Protected so subclasses can run their own lookups through the same DAO.
     */
    protected final UserDAO userDAO;
	private final Logger logger = Logger.getLogger(DirectAuthenticationManager.class);
    /**
     * Used to unscramble the submitted password before it is compared.
     */
    private final DigestUtil digestUtil = new DigestUtil();
    private final UserGroupDAO userGroupDAO;


	@Inject
    public DirectAuthenticationManager(UserDAO userDAO, UserGroupDAO userGroupDAO) {
        this.userDAO = userDAO;
        this.userGroupDAO = userGroupDAO;
    }

    /*
     * (non-Javadoc)
     * @see com.teltavo.datacontroller.authentication.IAuthenticationManager#authenticate(com.teltavo.idatacontroller.IUserCredentials)
     */
	public boolean authenticate(IUserCredentials credentials) {
        Preconditions.checkNotNull(credentials);
        Preconditions.checkArgument(credentials.getUsername() != null);
        Preconditions.checkArgument(credentials.getPassword() != null);
        
        UserDTO user = authenticateInternal(credentials);
        if (user != null) {
        	return true;
        }
        
    	return false;
    }
	
	
	/**
	 * Returns the user only when found, active and matching the password; otherwise null or an
	 * exception, as handled below.
	 */
	private UserDTO authenticateInternal(IUserCredentials credentials) {
        UserDTO user = null;
        boolean authenticated = false;
        try {
			user = userDAO.findByUsername(credentials.getUsername());
		} catch (SQLException e) {
			logger.error(e.getMessage());
			// Lookup failures become IllegalStateException rather than an authentication failure,
			// so a database problem is distinguishable from bad credentials.
			throw new IllegalStateException(String.format("Can't find user with with given username: %s", credentials.getUsername()), e);
		}
        
        // An unknown username throws, unlike the inactive and wrong-password cases below, which
        // return null.
        if(user == null) {
            logger.fatal("Incorrect user name and/or password." );
            throw new AuthenticationException("Incorrect user name and/or password.");
        }

        // check if the user is active to be continued
        if(!user.getActive()) {
            // in this case the user was found, but is inactive, so it's no suitable
            return null;
        }

        try {
            // The submitted password is unscrambled first; validatePassword then checks that plain
            // text against the hash stored on the user row.
            String userPassword = digestUtil.unscrambleString(credentials.getPassword());
            authenticated = AuthenticationUtilities.validatePassword(userPassword,  user.getPassword());
        } catch (NoSuchAlgorithmException e) {
            logger.fatal("Can't find encryption algorithm for password hash validation.");
            throw new IllegalStateException("Can't find encryption algorithm for password hash validation.",  e);
        } catch (InvalidKeySpecException e) {
            logger.fatal("Can't find key specification for password hash validation.");
            throw new IllegalStateException("Can't find encryption algorithm for password hash validation.",  e);
        } catch(IllegalArgumentException ie)
        {
            // An IllegalArgumentException raised inside the try, such as from malformed Base64
            // input, is reported as an authentication failure rather than a server fault.
            logger.error("Password string was not valid Base64.");
            throw new AuthenticationException("Password is not a valid Base64 encoded String.", ie);
        }
        
        if (authenticated) {
            // the user was located and authenticated
            return user;
        }

        // the user couldn't be authenticated
		return null;
	}

    /* (non-Javadoc)
     * @see com.teltavo.datacontroller.authentication.IAuthenticationManager#authenticateAndGetUserCredentials(com.teltavo.idatacontroller.IUserCredentials)
     */
    public IUserCredentials authenticateAndGetUserCredentials(IUserCredentials credentials) {
        Preconditions.checkNotNull(credentials);
        Preconditions.checkArgument(credentials.getUsername() != null);
        Preconditions.checkArgument(credentials.getPassword() != null);
        
        IUserCredentials authenticatedUserCredentials = null;
        UserDTO user = authenticateInternal(credentials);
        if (user != null) {
        	// The caller's submitted password, not the stored hash, goes into the returned
        	// credentials.
        	authenticatedUserCredentials = buildAuthenticatedUserCredentials(user, credentials.getPassword());
        }
        
        return authenticatedUserCredentials;
    }
    
    protected Set<String> getGroupsUserBelongsTo(String userName) {
        Set<String> groupNames = null;
        try {
            List<UserGroupDTO> userGroups = userGroupDAO.findByUsername(userName);
            // A set drops duplicate group names; a user with no groups gets an empty set, not
            // null.
            groupNames = Sets.newHashSet();
            for(UserGroupDTO usrGrp : userGroups)
            {
                groupNames.add(usrGrp.getGroupName());
            }
            return groupNames;
        } catch (SQLException sqe) {
            String msg = String.format("Can't find user groups with with given username: %s", userName);
            logger.fatal(msg);
            throw new IllegalStateException(msg, sqe);
        }
    }

    protected IUserCredentials buildAuthenticatedUserCredentials(UserDTO user, String password) {
    	// The stored role name must equal an enum constant exactly, e.g. "GENERAL_USER" maps to
    	// Role.GENERAL_USER; any other name makes Role.valueOf throw IllegalArgumentException.
    	Role role = Role.valueOf(user.getRoleName());
    	User databaseUser = new User(user.getUsername(), user.getFirstName(), user.getLastName(), user.getEmail(), user.getPhoneNumber(), role, true);
    	IUserCredentials authenticatedUserCredentials = new UserCredentials(user.getUsername(), password);
    	
    	logger.debug("Registering user: " + databaseUser);
    	authenticatedUserCredentials.setUser(databaseUser);
        Set<String> groups = getGroupsUserBelongsTo(user.getUsername());
        authenticatedUserCredentials.setGroups(groups);

        // getUserId looks the user up again by username; if the row is gone by then, the id is
        // null.
        Integer userId = getUserId(user.getUsername());
        authenticatedUserCredentials.setId(userId);
    	
        return authenticatedUserCredentials;
    }
    
    private Integer getUserId(String username) {
        try {
            UserDTO dto = userDAO.findByUsername(username);
            // Null when the username no longer matches a row.
            return dto == null ? null : dto.getUserId();
        } catch (SQLException e) {
            String msg = String.format("Can't find user with with given username: %s", username);
            logger.fatal(msg);
            throw new IllegalStateException(msg, e);
        }
    }

}
