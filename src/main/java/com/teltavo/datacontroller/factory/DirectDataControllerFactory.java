/*
 * Builds authenticated IDataController instances from data source settings using Guice. Every
 * public getInstance variant funnels into getInstanceInternal, which picks or creates an injector,
 * validates the data source and schema, authenticates the user with a manager chosen by an
 * authentication-type code, attaches a context, and optionally substitutes the cached controller
 * or a profiling proxy. The manager used by the most recent call and a creation counter live in
 * static fields shared by all callers. The testConnection methods reuse the same validation steps
 * but return the validation message, or null on success, instead of throwing.
 */
package com.teltavo.datacontroller.factory;

import com.teltavo.dataaccess.dao.guicy.module.TeltavoDAOModule;
import com.teltavo.dataaccess.guicy.module.TeltavoDBModule;
import com.teltavo.datacontroller.UserCredentials;
import com.teltavo.datacontroller.authentication.IAuthenticationManager;
import com.teltavo.datacontroller.exception.AuthenticationException;
import com.teltavo.datacontroller.internal.DataControllerContext;
import com.teltavo.datacontroller.internal.DataControllerModule;
import com.teltavo.datacontroller.internal.LDAPConfigurationModule;
import com.teltavo.datacontroller.internal.authentication.LDAPProperties;
import com.teltavo.datacontroller.internal.authentication.UsernameOnlyAuthenticationManager;
import com.teltavo.datacontroller.internal.cache.configuration.CacheConfig;
import com.teltavo.datacontroller.profiler.DataControllerProfiler;
import com.teltavo.db.commons.guicy.module.CommonDBModule;
import com.teltavo.db.commons.mybatis.provider.SqlMapClientProvider;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.IDataControllerContext;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.factory.ICacheConfigurationFilepaths;
import com.teltavo.idatacontroller.model.ApiSchemaVersionLoader;
import com.teltavo.model.IDataSourceValidator;
import com.teltavo.utils.ConfigurationUtils;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.exception.ValidationException;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.name.Names;

import java.lang.reflect.Proxy;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

public final class DirectDataControllerFactory {
    private static final Logger LOG = Logger.getLogger(DirectDataControllerFactory.class);

    /**
     * Counts getInstanceInternal calls across the whole process; it feeds only the debug log line.
     */
    private static long count = 0;

    /**
     * Holds whichever manager the latest authenticating call selected; being static, each factory
     * call overwrites it, and it is assigned before authentication runs, so even a failed attempt
     * replaces it.
     */
    private static IAuthenticationManager authenticationManager;

    /**
     * Selector codes passed to getAuthenticationManger to choose which injector binding supplies
     * the authentication manager.
     */
    private static final int DIRECT_AUTHENTICATION = 1;
    private static final int USERNAME_ONLY_AUTHENTICATION = 2;
    private static final int LDAP_AUTHENTICATION = 3;

    private DirectDataControllerFactory() {
        super();
    }

    /**
     * Returns the manager from the latest authenticating call, or null if none has run yet.
     */
    public IAuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    public static IDataController getInstance(DataSourceProperties dsp, String username, String password) throws ValidationException {
        IUserCredentials userCredentials = new UserCredentials(username, password);
        return getInstanceInternal(dsp, null, userCredentials, null, null, true, DIRECT_AUTHENTICATION);
    }

    public static IDataController getInstanceWithCache(DataSourceProperties dsp, String username, String password, ICacheConfigurationFilepaths paths)
            throws ValidationException {
        IUserCredentials userCredentials = new UserCredentials(username, password);
        return getInstanceInternal(dsp, null, userCredentials, null, paths, true, DIRECT_AUTHENTICATION);
    }

    public static IDataController getInstance(DataSourceProperties dsp, IUserCredentials uc) throws ValidationException {
        return getInstanceInternal(dsp, null, uc, null, null, true, DIRECT_AUTHENTICATION);
    }

    public static IDataController getInstanceWithCache(DataSourceProperties dsp, IUserCredentials uc, ICacheConfigurationFilepaths paths)
            throws ValidationException {
        return getInstanceInternal(dsp, null, uc, null, paths, true, DIRECT_AUTHENTICATION);
    }

    /**
     * Same as the cached variant above except that the manager is resolved as the concrete
     * UsernameOnlyAuthenticationManager rather than the default IAuthenticationManager binding.
     */
    public static IDataController getInstanceWithCacheWithoutPasssword(DataSourceProperties dsp, IUserCredentials uc, ICacheConfigurationFilepaths paths)
            throws ValidationException {
        return getInstanceInternal(dsp, null, uc, null, paths, true, USERNAME_ONLY_AUTHENTICATION);
    }

    /**
     * A caller-supplied injector replaces the standard module set entirely, so it must itself bind
     * IDataSourceValidator, IAuthenticationManager and IDataController.
     */
    public static IDataController getInstance(DataSourceProperties dsp, IUserCredentials uc, Injector customInjector) throws ValidationException {
        return getInstanceInternal(dsp, null, uc, customInjector, null, true, DIRECT_AUTHENTICATION);
    }

    public static IDataController getInstance(Configuration dbConfig) throws ValidationException {
        Configuration configLowerCase = ConfigurationUtils.convertConfigurationToLowerCaseKeys(dbConfig);
        // Lookup keys are lowercased to match the converted configuration, so "dbUser" is read as
        // "dbuser".
        String user = configLowerCase.getString("dbUser".toLowerCase());
        String pass = configLowerCase.getString("dbPass".toLowerCase());

        // The original dbConfig, not the lowercased copy, is what DataSourceProperties is built
        // from.
        DataSourceProperties dsp = DataSourceProperties.buildFromConfiguration(dbConfig);
        return getInstance(dsp, user, pass);
    }

    public static IDataController getInstance(DataSourceProperties dsp, LDAPProperties lDAPProperties, IUserCredentials uc, Injector customInjector)
            throws ValidationException {
        return getInstanceInternal(dsp, lDAPProperties, uc, customInjector, null, true, LDAP_AUTHENTICATION);
    }

    public static IDataController getInstance(DataSourceProperties dsp, LDAPProperties lDAPProperties, IUserCredentials uc) throws ValidationException {
        return getInstanceInternal(dsp, lDAPProperties, uc, null, null, true, LDAP_AUTHENTICATION);
    }

    public static IDataController getInstanceWithCache(DataSourceProperties dsp, LDAPProperties lDAPProperties, String username, String password,
            ICacheConfigurationFilepaths paths) throws ValidationException {
        IUserCredentials userCredentials = new UserCredentials(username, password);
        return getInstanceInternal(dsp, lDAPProperties, userCredentials, null, paths, true, LDAP_AUTHENTICATION);
    }

    /**
     * Returns null on success or the validation message on failure; the controller built is
     * discarded, and an AuthenticationException from bad credentials is not caught here but
     * propagates to the caller.
     */
    public static String testConnection(DataSourceProperties dsp, IUserCredentials userCredentials) {
        String errorString = null;
        try {
            getInstance(dsp, userCredentials.getUsername(), userCredentials.getPassword());
        } catch (ValidationException ve) {
            errorString = ve.getMessage();
        }
        return errorString;
    }

    public static String testConnection(DataSourceProperties dsp) {
        String errorString = null;
        LOG.debug("testing connection for dsp, no user credentials");

        // Builds a throwaway standard injector without the LDAP module, since no user is
        // authenticated on this path.
        Injector injector = Guice.createInjector(new TeltavoDAOModule(), new CommonDBModule(dsp), new TeltavoDBModule(),
                new DataControllerModule(dsp));
        IDataSourceValidator validator = injector.getInstance(IDataSourceValidator.class);
        try {
            validator.validateDataSource(dsp);
            validator.validateSchemaCompatibility(ApiSchemaVersionLoader.getInstance());
            validator.validateDefaultSettings();
        } catch (ValidationException e) {
            // Flushes the provider map cache before reporting the message, mirroring
            // validateDataSourceProperties.
            SqlMapClientProvider.flushProviderMapCache();
            errorString = e.getMessage();
        }
        return errorString;
    }

    private static IDataController getInstanceInternal(DataSourceProperties dsp, LDAPProperties lDAPProperties, IUserCredentials userCredentials,
            Injector customInjector, ICacheConfigurationFilepaths cachePaths, boolean authenticateUser, int authenticationType) throws ValidationException {
        count++;
        LOG.debug("Creating DataController via DataControllerFactory - instantiation count " + count + ".");

        Injector injector = getInjector(customInjector, dsp, lDAPProperties);
        // Validation runs before authentication, so a bad data source or schema mismatch surfaces
        // as ValidationException without the authentication manager ever being consulted.
        validateDataSourceProperties(injector, dsp);

        IUserCredentials authenticatedUserCredentials = null;
        if (authenticateUser) {
            IAuthenticationManager manager = getAuthenticationManger(injector, authenticationType);
            authenticationManager = manager;

            authenticatedUserCredentials = manager.authenticateAndGetUserCredentials(userCredentials);
            // A null result is how a manager signals rejected credentials; it becomes an
            // AuthenticationException carrying the shared message.
            if (authenticatedUserCredentials == null) {
                throw new AuthenticationException(AuthenticationException.AUTHENTICATION_ERROR_MSG);
            }
        }

        // With authentication on, the context carries the credentials returned by the manager
        // rather than the ones passed in.
        IDataControllerContext context = (authenticateUser ? new DataControllerContext(authenticatedUserCredentials, dsp) : new DataControllerContext(
                userCredentials, dsp));

        IDataController dc;
        // Non-null cache paths first initialise the global cache configuration and then select the
        // controller bound under the name CachedDataController; otherwise the unnamed
        // IDataController binding is used.
        if (cachePaths != null) {
            CacheConfig.initializeConfiguration(cachePaths);
            dc = injector.getInstance(Key.get(IDataController.class, Names.named("CachedDataController")));
        } else {
            dc = injector.getInstance(IDataController.class);
        }

        // The context is set on the real controller before any proxying, so the profiling proxy
        // wraps an instance that is already configured.
        dc.setContext(context);

        // Profiling is switched on by the DataControllerProfiler logger level: at debug, calls go
        // through a dynamic proxy that implements only IDataController, so the returned object
        // cannot be cast to a concrete controller class.
        if (Logger.getLogger(DataControllerProfiler.class).isDebugEnabled()) {
            dc = (IDataController) Proxy.newProxyInstance(dc.getClass().getClassLoader(), new Class<?>[] { IDataController.class },
                    new DataControllerProfiler(dc));
        }

        return dc;
    }

    /**
     * Runs the data source, schema-version and default-settings checks in that order, stopping at
     * the first ValidationException; on failure it flushes the SqlMapClientProvider map cache and
     * rethrows the same exception.
     */
    private static void validateDataSourceProperties(Injector injector, DataSourceProperties dsp) throws ValidationException {
        IDataSourceValidator validator = injector.getInstance(IDataSourceValidator.class);
        try {
            validator.validateDataSource(dsp);
            validator.validateSchemaCompatibility(ApiSchemaVersionLoader.getInstance());
            validator.validateDefaultSettings();
        } catch (ValidationException e) {
            SqlMapClientProvider.flushProviderMapCache();
            throw e;
        }
    }

    /**
     * A custom injector wins outright, and dsp and the LDAP properties are then not used for
     * bindings; otherwise a new injector is created on every call from the four standard modules,
     * plus LDAPConfigurationModule only when LDAP properties are given.
     */
    private static Injector getInjector(Injector customInjector, DataSourceProperties dsp, LDAPProperties lDAPProperties) {
        Injector injector = null;

        if (customInjector == null) {
            LOG.debug("Using standard injector");

            if (lDAPProperties != null) {
                injector = Guice.createInjector(new TeltavoDAOModule(), new CommonDBModule(dsp), new TeltavoDBModule(), new DataControllerModule(dsp),
                        new LDAPConfigurationModule(lDAPProperties));
            } else {
                injector = Guice.createInjector(new TeltavoDAOModule(), new CommonDBModule(dsp), new TeltavoDBModule(), new DataControllerModule(dsp));
            }
        } else {
            LOG.info("Custom Injector *present*, using it as the Guice Injector (bindings are up to you now, friend).");
            injector = customInjector;
        }
        return injector;
    }

    /**
     * Maps the selector code to a binding: the unnamed IAuthenticationManager, the concrete
     * UsernameOnlyAuthenticationManager class, or IAuthenticationManager named "ldap", which works
     * only if the injector provides that named binding.
     */
    private static IAuthenticationManager getAuthenticationManger(Injector injector, int authenticationType) {
        IAuthenticationManager authenticationMgr = null;
        switch (authenticationType) {
        case DIRECT_AUTHENTICATION:
            authenticationMgr = injector.getInstance(IAuthenticationManager.class);
            break;
        case USERNAME_ONLY_AUTHENTICATION:
            authenticationMgr = injector.getInstance(UsernameOnlyAuthenticationManager.class);
            break;
        case LDAP_AUTHENTICATION:
            authenticationMgr = injector.getInstance(Key.get(IAuthenticationManager.class, Names.named("ldap")));
            break;
        default:
            // Any other code throws IllegalArgumentException; each caller in this class passes one
            // of the three constants.
            throw new IllegalArgumentException("Not a valid authentication type.");
        }
        return authenticationMgr;
    }
}
