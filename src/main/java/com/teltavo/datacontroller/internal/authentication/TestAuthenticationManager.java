/*
 * Authentication manager that checks only that the credentials, username and password are non-null
 * and never consults any user store. authenticate returns a configurable flag, and
 * authenticateAndGetUserCredentials returns new credentials with a fixed general-user profile.
 */
package com.teltavo.datacontroller.internal.authentication;

import com.teltavo.datacontroller.UserCredentials;
import com.teltavo.datacontroller.authentication.IAuthenticationManager;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.enums.Role;
import com.teltavo.idatacontroller.model.User;
import com.google.common.base.Preconditions;

/**
 * Authentication Manager for developing, testing, and proof of concept.  Does absolutely
 * nothing.  Use this for testing so you don't have to worry about permission problems.
 *
 */
public class TestAuthenticationManager implements IAuthenticationManager {
	/**
	 * Defaults to true, so every well-formed request authenticates until
	 * toggleAuthenticateReturnValue changes it.
	 */
	private boolean returnValue = true;

	public boolean authenticate(IUserCredentials credentials) {
		Preconditions.checkNotNull(credentials);
		Preconditions.checkArgument(credentials.getUsername() != null);
		Preconditions.checkArgument(credentials.getPassword() != null);
		
		return returnValue;
	}
	
	public void toggleAuthenticateReturnValue(boolean newReturnValue) {
		this.returnValue = newReturnValue;
	}

	/**
	 * Ignores returnValue: credentials are returned even when authenticate would report false, and
	 * no groups or id are set.
	 */
	public IUserCredentials authenticateAndGetUserCredentials(IUserCredentials credentials) {
		Preconditions.checkNotNull(credentials);
		Preconditions.checkArgument(credentials.getUsername() != null);
		Preconditions.checkArgument(credentials.getPassword() != null);
	    IUserCredentials returnCredentials = new UserCredentials(credentials.getUsername(), credentials.getPassword());
	    returnCredentials.setUser(new User(credentials.getUsername(), credentials.getPassword(), "FirstName", "LastName", "4045551212", Role.GENERAL_USER, true));
	    return returnCredentials;
	}

}
