/*
 * Authenticates by username alone: the account must exist in the database and be active, and no
 * password is checked. The result is built by the inherited buildAuthenticatedUserCredentials, so
 * role, groups and id still come from the database. Only authenticateAndGetUserCredentials is
 * overridden; the inherited authenticate still requires and verifies a password.
 */
package com.teltavo.datacontroller.internal.authentication;

import com.teltavo.dataaccess.dao.UserDAO;
import com.teltavo.dataaccess.dao.UserGroupDAO;
import com.teltavo.dataaccess.dto.UserDTO;
import com.teltavo.datacontroller.authentication.IAuthenticationManager;
import com.teltavo.datacontroller.exception.AuthenticationException;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.IUserCredentials;
import com.google.common.base.Preconditions;

import java.sql.SQLException;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Authentication Manager that authenticates against the username only.
 *
 */
@Transactional
public class UsernameOnlyAuthenticationManager extends DirectAuthenticationManager implements IAuthenticationManager  {
    private final Logger logger = Logger.getLogger(UsernameOnlyAuthenticationManager.class);

    @Inject
	public UsernameOnlyAuthenticationManager(UserDAO userDAO, UserGroupDAO userGroupDAO) {
		super(userDAO, userGroupDAO);
	}

	public IUserCredentials authenticateAndGetUserCredentials(IUserCredentials credentials) {
        //allow username only
        Preconditions.checkNotNull(credentials);
        // Only the username is required; the password may be null and is copied as given into the
        // returned credentials.
        Preconditions.checkNotNull(credentials.getUsername());
        IUserCredentials authenticatedUserCredentials = null;
        UserDTO user = null;
        try {
			user = userDAO.findByUsername(credentials.getUsername());
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			// Lookup failures surface as RuntimeException with the SQL cause attached.
			throw new RuntimeException("User lookup failed.", e);
		}
        // An unknown username throws, while an inactive account returns null.
        if(user == null) {
            logger.fatal("Incorrect user name and/or password." );
            throw new AuthenticationException("Incorrect user name and/or password.");
        }
        if(!user.getActive()) {
            // in this case the user was found, but is inactive, so it's no suitable
            return null;
        }
        if(user != null) {
            authenticatedUserCredentials = buildAuthenticatedUserCredentials(user, credentials.getPassword());
        }
        return authenticatedUserCredentials;
	}
}
