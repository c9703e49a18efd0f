package com.teltavo.datacontroller.authentication;

import com.teltavo.idatacontroller.IUserCredentials;

/**
 * A class handling authentication.
 */
public interface IAuthenticationManager {

	/**
	 * Authenticates the given IUserCredentials.
	 * @param userCredentials The IUserCredentials to be authenticated.
	 * @return true if the IUserCredentials was authenticated, false otherwise.
	 */
	public boolean authenticate(IUserCredentials userCredentials);
	
	/**
	 * Authenticates the given IUserCredentials. If the IUserCredentials was successfully
	 * authenticated, return a (modified) IUserCredentials reflecting the authentication 
	 * process. E.g. after a successful authentication process, the returned IUserCredentials 
	 * may contain further information than before the authentication process like user role, 
	 * user privilege etc. This might be useful for the caller of the authentication process as 
	 * they are already presented with  a IUserCredentials object, they can now use this object 
	 * and avoid repeating several calls to a data controller to get further information. 
	 * If the given IUserCredentials cannot be authenticated, return null. 
	 * @param userCredentials The IUserCredentials to be authenticated.
	 * @return null if the IUserCredentials cannot be authenticated, a (modified) IUserCredentials object 
	 * if the IUserCredentials is successfully authenticated.
	 */
	public IUserCredentials authenticateAndGetUserCredentials(IUserCredentials userCredentials);
	
}
