/*
 * Replaces the stored-hash password check of DirectAuthenticationManager with an LDAP bind while
 * keeping the database account check. A user must exist and be active in the database; then the
 * username is searched in the directory to find its distinguished name, and a simple bind with
 * that name and the unscrambled password must succeed. On success the inherited
 * buildAuthenticatedUserCredentials assembles role, groups and id from the database. Directory
 * connection settings come from the injected LDAPProperties, bound under the
 * LDAPConnectionProperties annotation.
 */
package com.teltavo.datacontroller.internal.authentication;

import com.teltavo.dataaccess.dao.UserDAO;
import com.teltavo.dataaccess.dao.UserGroupDAO;
import com.teltavo.dataaccess.dto.UserDTO;
import com.teltavo.datacontroller.authentication.IAuthenticationManager;
import com.teltavo.datacontroller.exception.AuthenticationException;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.utils.encrypt.DigestUtil;
import com.google.common.base.Preconditions;
import com.google.inject.BindingAnnotation;
import com.google.inject.Inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

/**
 *
 * LDAP Authentication Manager which authenticates against the schema first and then LDAP server.
 */
@Transactional
public class LDAPAuthenticationManager extends DirectAuthenticationManager implements IAuthenticationManager  {
	private final LDAPProperties lDAPProperties;
	private final Logger logger = Logger.getLogger(DirectAuthenticationManager.class);
    private final UserDAO userDAO;
    private final DigestUtil digestUtil = new DigestUtil();

	/**
     * Annotation used for binding LDAP connection properties.
     *
     */
    @BindingAnnotation
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface LDAPConnectionProperties {}

    @Inject
    public LDAPAuthenticationManager(UserDAO userDAO, UserGroupDAO userGroupDAO, @LDAPConnectionProperties LDAPProperties lDAPProperties)
    {
        super(userDAO, userGroupDAO);
        this.lDAPProperties = lDAPProperties;
        this.userDAO = userDAO;
	}

	private LdapContext ldapContext() throws NamingException {
		// The no-argument form opens a context without security settings, used for the directory
		// search.
		return ldapContext(new Hashtable<String, String>());
	}

	private LdapContext ldapContext(Hashtable<String, String> env) throws NamingException {
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, lDAPProperties.getConnectionUrl());
		return new InitialLdapContext(env, null);
	}

	/**
	 * Returns the distinguished name of the first entry whose uid equals the user, or null when
	 * none matches.
	 */
	private String getUid(String user) throws NamingException {
		LdapContext ctx = ldapContext();
		try {
		// the user name is passed as a filter argument so that JNDI escapes it
		String filter = "(uid={0})";
		SearchControls ctrl = new SearchControls();
		ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// The empty name searches relative to the context, i.e. from the search base in the
		// provider URL, across the whole subtree.
		NamingEnumeration<SearchResult> answer = ctx.search("", filter, new Object[] {user}, ctrl);

		String dn = null;

		// Only the first match is used; any further matches are ignored.
		if (answer.hasMore()) {
		    SearchResult result = answer.next();
		    dn = result.getNameInNamespace();
		} else {
		    dn = null;
		}
		answer.close();
		return dn;
		} finally {
			// Closed in finally so a failed search does not leave the connection open.
			ctx.close();
		}
	}

	/**
	 * Any NamingException, including a rejected bind or an unreachable server, yields false rather
	 * than an exception.
	 */
	private boolean authenticateInLdap(String user, String password) {
		try {
			String dn = getUid(user);
			if(dn == null) { return false; }
			String plainPassword = digestUtil.unscrambleString(password);
			// a simple bind without a password is an unauthenticated bind on many servers
			if (plainPassword == null || plainPassword.isEmpty()) { return false; }
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, dn);
			env.put(Context.SECURITY_CREDENTIALS, plainPassword);
			// Creating the context with simple credentials performs the bind; a wrong password
			// throws NamingException here, so reaching the next line means the bind succeeded.
			LdapContext ctx = ldapContext(env);
			try {
				// The context is needed only for the bind, so it is closed at once, and a close
				// failure does not undo the successful result.
				ctx.close();
			} catch (NamingException ignored) {
			}
			return true;
		}
		catch (NamingException ex) {
			return false;
		}
	}

    /*
     * (non-Javadoc)
     * @see com.teltavo.datacontroller.authentication.IAuthenticationManager#authenticate(com.teltavo.idatacontroller.IUserCredentials)
     */
    public boolean authenticate(IUserCredentials credentials) {
        Preconditions.checkNotNull(credentials);
        Preconditions.checkArgument(credentials.getUsername() != null);
        Preconditions.checkArgument(credentials.getPassword() != null);
        UserDTO user = authenticateUserInDatabaseAndLDAP(credentials);

        if (user != null) {
        	return true;
        }

    	return false;
    }

    public IUserCredentials authenticateAndGetUserCredentials(IUserCredentials credentials) {
        Preconditions.checkNotNull(credentials);
        Preconditions.checkArgument(credentials.getUsername() != null);
        Preconditions.checkArgument(credentials.getPassword() != null);

        IUserCredentials authenticatedUserCredentials = null;
        // Same flow as the parent, with the LDAP bind replacing the stored-hash comparison.
        UserDTO user = authenticateUserInDatabaseAndLDAP(credentials);
        if (user != null) {
        	authenticatedUserCredentials = buildAuthenticatedUserCredentials(user, credentials.getPassword());
        }

        return authenticatedUserCredentials;
    }

	private UserDTO authenticateUserInDatabaseAndLDAP(IUserCredentials credentials) {
        UserDTO user = null;
	    try {
			user = userDAO.findByUsername(credentials.getUsername());
		} catch (SQLException e) {
			logger.error(e.getMessage());
			throw new IllegalStateException(String.format("Can't find user with with given username: %s", credentials.getUsername()), e);
		}

        // An unknown database user throws before the directory is contacted, while inactive or
        // LDAP-rejected users return null.
        if(user == null) {
            logger.fatal("Incorrect user name and/or password." );
            throw new AuthenticationException("Incorrect user name and/or password.");
        }

        // check if the user is active to be continued
        if(!user.getActive()) {
            // in this case the user was found, but is inactive, so it's no suitable
            return null;
        }

        // The password is passed as submitted; authenticateInLdap unscrambles it.
        if (!authenticateInLdap(credentials.getUsername(), credentials.getPassword())){
            // in case if ldap authentication failed
            return null;
        }

		return user;
	}
}
