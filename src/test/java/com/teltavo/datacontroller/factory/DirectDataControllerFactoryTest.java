/*
 * Exercises DirectDataControllerFactory against the test database. It covers sign-in by name and
 * scrambled password, by a credentials object, without a password, from a configuration and
 * through an in-memory LDAP directory. It also covers testConnection, the checks of the schema
 * version and the database settings, and the caching and profiling variants. Tests that alter a
 * database work on one of their own from otherDatabase; the rest share TestDatabase.dsp() and keep
 * apart by per-test name prefixes. Global state changed by a test (the profiler's log level, the
 * disableCaching system property, CacheConfig) is restored in a finally block.
 */
package com.teltavo.datacontroller.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.teltavo.test.TestData.saveAssets;
import static com.teltavo.test.TestData.values;

import com.teltavo.datacontroller.CacheConfigurationFilepaths;
import com.teltavo.datacontroller.UserCredentials;
import com.teltavo.datacontroller.exception.AuthenticationException;
import com.teltavo.datacontroller.internal.CachingDataController;
import com.teltavo.datacontroller.internal.DataController;
import com.teltavo.datacontroller.internal.authentication.LDAPProperties;
import com.teltavo.datacontroller.internal.cache.configuration.CacheConfig;
import com.teltavo.datacontroller.internal.util.DigestUtilHelper;
import com.teltavo.datacontroller.profiler.DataControllerProfiler;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.enums.Role;
import com.teltavo.idatacontroller.model.ApiSchemaVersionLoader;
import com.teltavo.idatacontroller.model.Group;
import com.teltavo.idatacontroller.model.User;
import com.teltavo.model.ApiSchemaVersion;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.exception.IncompatibleSchemaException;
import com.teltavo.test.TestDatabase;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.exception.ValidationException;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.log4j.Level;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class DirectDataControllerFactoryTest {
    /**
     * The administrator's user name as set up by TestDatabase.
     */
    private static final String ADMIN = TestDatabase.ADMIN;
    /**
     * The administrator's password in the scrambled form the factory takes; every password handed
     * to the factory in this class goes through the same DigestUtilHelper call.
     */
    private static final String PW = DigestUtilHelper.scrambleString("teltavo");
    private static final LocalDate DATE = new LocalDate(2021, 6, 30);

    private static String scrambled(String password) {
        return DigestUtilHelper.scrambleString(password);
    }

    /** A database of its own, made from the schema script, for a test that changes it. */
    private static DataSourceProperties otherDatabase(String suffix) {
        // The name is the shared database's name plus a suffix; for example, suffix version gives
        // <name>_version.
        return TestDatabase.dsp(TestDatabase.dsp().getDbName() + "_" + suffix);
    }

    private static void execute(DataSourceProperties dsp, String... sql) throws SQLException {
        // The statements run in order on one connection and statement, both closed afterwards; the
        // first that fails stops the rest with SQLException.
        try (Connection c = TestDatabase.connect(dsp.getDbName()); Statement s = c.createStatement()) {
            for (String statement : sql) {
                s.execute(statement);
            }
        }
    }

    /** Runs the call with the profiler's logger at the given level, then restores it. */
    private static <T> T atProfilerLevel(Level level, Callable<T> call) throws Exception {
        // In log4j the level read back may be null when the logger inherits it; setting null again
        // in finally restores that inheritance.
        Level before = DataControllerProfiler.LOG.getLevel();
        DataControllerProfiler.LOG.setLevel(level);
        try {
            return call.call();
        } finally {
            DataControllerProfiler.LOG.setLevel(before);
        }
    }

    private static User createUser(String name, String password, boolean active, String... groups) {
        IDataController admin = TestDatabase.admin();
        // The profile fields are derived from the name, so users of different tests differ; the
        // phone is 555- plus the name's length, for example 555-7 for dsiUser.
        User user = new User(name, name + "F", name + "L", name + "@x.org", "555-" + name.length(), Role.GENERAL_USER, active);
        // The password is stored from its scrambled form, the same form sign-in takes.
        admin.createUser(user, scrambled(password));
        for (String group : groups) {
            // Each group is saved before the user is added to it.
            admin.saveGroup(new Group(group, "d", null));
            admin.addUserToGroup(name, group);
        }
        return user;
    }

    private static Integer userId(String name) throws SQLException {
        // Reads the id straight from the users table over JDBC, independently of the controller
        // under test.
        try (Connection c = TestDatabase.connect(TestDatabase.dsp().getDbName());
                PreparedStatement s = c.prepareStatement("SELECT user_id FROM users WHERE username = ?")) {
            s.setString(1, name);
            try (ResultSet rs = s.executeQuery()) {
                // Null when no row has that name, so a later assertEquals against a credentials id
                // fails rather than passing silently.
                return rs.next() ? rs.getInt(1) : null;
            }
        }
    }

    private static void assertSignedIn(User expected, IDataController dc) {
        IUserCredentials uc = dc.getContext().getUserCredentials();
        User user = uc.getUser();
        assertEquals(expected.getUserName(), uc.getUsername());
        // The six fields are compared as two lists so that a failure shows them all side by side;
        // the active flag is not part of the comparison.
        assertEquals(Arrays.asList(expected.getUserName(), expected.getFirstName(), expected.getLastName(), expected.getEmail(),
                expected.getPhoneNumber(), expected.getRole()), Arrays.asList(user.getUserName(), user.getFirstName(), user.getLastName(),
                        user.getEmail(), user.getPhoneNumber(), user.getRole()));
    }

    private static void assertRefused(String message, Executable signIn) {
        // Only the message is compared, so the kinds of refusal are told apart by their text.
        assertEquals(message, assertThrows(AuthenticationException.class, signIn).getMessage());
    }

    private static Map<Asset, ?> saveAttribute(IDataController dc, String name) {
        Asset[] a = saveAssets(dc, name + ".A", name + ".B");
        Map<Asset, Double> values = ImmutableMap.of(a[0], 1.5, a[1], 2.5);
        dc.saveAttributeSet(ImmutableSet.of(Attribute.getDoubleInstance(name, "d", DATE, UnitType.NUMBER, values, null)));
        // Returning the values map lets callers compare content regardless of which Attribute
        // object a read returns.
        return values;
    }

    @Test
    void directSignInGivesUserGroupsAndId() throws Exception {
        IDataController admin = TestDatabase.admin();
        // The administrator is the baseline for the id and role checks below.
        IUserCredentials adminCredentials = admin.getContext().getUserCredentials();
        assertEquals(ADMIN, adminCredentials.getUsername());
        assertEquals(Role.ADMIN, adminCredentials.getUser().getRole());

        User user = createUser("dsiUser", "dsiPw", true, "dsiGroup1", "dsiGroup2");
        IDataController dc = TestDatabase.signIn("dsiUser", "dsiPw");
        assertSignedIn(user, dc);
        IUserCredentials uc = dc.getContext().getUserCredentials();
        // The groups come back as exactly the set of names the user was added to.
        assertEquals(ImmutableSet.of("dsiGroup1", "dsiGroup2"), uc.getGroups());
        // The id in the credentials equals the user_id row read over JDBC, for the new user and
        // for the administrator alike.
        assertEquals(userId("dsiUser"), uc.getId());
        assertEquals(userId(ADMIN), adminCredentials.getId());
        assertEquals(user.getEmail(), dc.getUser("dsiUser").getEmail());
    }

    @Test
    void directSignInRefusals() {
        DataSourceProperties dsp = TestDatabase.dsp();
        createUser("dsrInactive", "dsrPw", false);
        // A wrong password and an inactive user both get the generic error, while an unknown name
        // gets its own text.
        assertRefused(AuthenticationException.AUTHENTICATION_ERROR_MSG, () -> DirectDataControllerFactory.getInstance(dsp, ADMIN, scrambled("wrong")));
        assertRefused("Incorrect user name and/or password.", () -> DirectDataControllerFactory.getInstance(dsp, "dsrNobody", PW));
        assertRefused(AuthenticationException.AUTHENTICATION_ERROR_MSG, () -> DirectDataControllerFactory.getInstance(dsp, "dsrInactive", scrambled("dsrPw")));
        // A password containing a character outside the Base64 alphabet is refused with a message
        // of its own.
        assertRefused("Password is not a valid Base64 encoded String.", () -> DirectDataControllerFactory.getInstance(dsp, ADMIN, "teltavo%"));
    }

    @Test
    void credentialsAndUsernameOnlyStarts() throws Exception {
        DataSourceProperties dsp = TestDatabase.dsp();
        User user = createUser("cuoUser", "cuoPw", true, "cuoGroup");
        createUser("cuoInactive", "cuoPw", false);

        // The credentials-object overload signs in the same user with the same groups.
        IDataController dc = DirectDataControllerFactory.getInstance(dsp, new UserCredentials("cuoUser", scrambled("cuoPw")));
        assertSignedIn(user, dc);
        assertEquals(ImmutableSet.of("cuoGroup"), dc.getContext().getUserCredentials().getGroups());

        // The profiler's logger is held at INFO while the controller is built, so it comes back
        // unwrapped and the instanceof check can see the caching class.
        IDataController noPassword = atProfilerLevel(Level.INFO, () -> DirectDataControllerFactory.getInstanceWithCacheWithoutPasssword(dsp,
                new UserCredentials("cuoUser", null), CacheConfigurationFilepaths.getDefaults()));
        assertInstanceOf(CachingDataController.class, noPassword);
        assertSignedIn(user, noPassword);
        // Signing in by name alone yields the same user id as signing in with the password.
        assertEquals(dc.getContext().getUserCredentials().getId(), noPassword.getContext().getUserCredentials().getId());
        // Without a password, inactive and unknown users are still refused with the same messages
        // as before.
        assertRefused(AuthenticationException.AUTHENTICATION_ERROR_MSG, () -> DirectDataControllerFactory.getInstanceWithCacheWithoutPasssword(dsp,
                new UserCredentials("cuoInactive", null), CacheConfigurationFilepaths.getDefaults()));
        assertRefused("Incorrect user name and/or password.", () -> DirectDataControllerFactory.getInstanceWithCacheWithoutPasssword(dsp,
                new UserCredentials("cuoNobody", null), CacheConfigurationFilepaths.getDefaults()));
    }

    @Test
    void configurationStartReadsKeysInAnyCase() throws Exception {
        // A database of its own, because the administrator's password is changed below.
        DataSourceProperties dsp = otherDatabase("config");
        // dbUser and dbPass name both the database login and the user who signs in, so dbPass is
        // the user's scrambled password: the administrator's password is made the one whose
        // scrambled form is the database password.
        DirectDataControllerFactory.getInstance(dsp, ADMIN, PW).updatePassword(ADMIN, PW, dsp.getPass());

        BaseConfiguration config = new BaseConfiguration();
        // The four keys are written in different letter cases to show that the lookup ignores
        // case.
        config.setProperty("DBUSER", dsp.getUser());
        config.setProperty("dbpass", dsp.getPass());
        config.setProperty("DbUrl", dsp.getUrl());
        config.setProperty("dbDRIVER", dsp.getDriver());
        IDataController dc = DirectDataControllerFactory.getInstance(config);
        assertEquals(ADMIN, dc.getContext().getUserCredentials().getUser().getUserName());

        // With the URL key gone, the configuration fails validation with ValidationException
        // before any sign-in.
        config.clearProperty("DbUrl");
        assertEquals("DataSource Properties are invalid (user, pass, url, and driver must all be populated).",
                assertThrows(ValidationException.class, () -> DirectDataControllerFactory.getInstance(config)).getMessage());
    }

    @Test
    void ldapSignsInOnlyUsersOfTheDirectory() throws Exception {
        DataSourceProperties dsp = TestDatabase.dsp();
        User inDirectory = createUser("ldapIn", "ldapDbPw", true, "ldapGroup");
        createUser("ldapOut", "ldapDbPw", true);

        // The directory listens on an ephemeral loopback port (port 0) and holds only ldapIn, with
        // a password different from its database one; ldapOut exists only in the database.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=teltavo,dc=test");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=teltavo,dc=test", "objectClass: top", "objectClass: domain", "dc: teltavo");
        server.add("dn: ou=people,dc=teltavo,dc=test", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: uid=ldapIn,ou=people,dc=teltavo,dc=test", "objectClass: inetOrgPerson", "uid: ldapIn", "cn: In", "sn: In",
                "userPassword: ldapPw");
        // The port is bound here, so getListenPort gives the real port only from this point on.
        server.startListening();
        try {
            LDAPProperties ldap = new LDAPProperties("ldap://localhost:" + server.getListenPort(), "dc=teltavo,dc=test");

            IDataController dc = DirectDataControllerFactory.getInstance(dsp, ldap, new UserCredentials("ldapIn", scrambled("ldapPw")));
            assertSignedIn(inDirectory, dc);
            // The groups come from the database user created above; the directory entry carries no
            // group data.
            assertEquals(ImmutableSet.of("ldapGroup"), dc.getContext().getUserCredentials().getGroups());
            IDataController cached = atProfilerLevel(Level.INFO, () -> DirectDataControllerFactory.getInstanceWithCache(dsp, ldap, "ldapIn",
                    scrambled("ldapPw"), CacheConfigurationFilepaths.getDefaults()));
            assertInstanceOf(CachingDataController.class, cached);
            assertSignedIn(inDirectory, cached);

            // The directory's password counts, not the database's.
            assertRefused(AuthenticationException.AUTHENTICATION_ERROR_MSG,
                    () -> DirectDataControllerFactory.getInstance(dsp, ldap, new UserCredentials("ldapIn", scrambled("ldapDbPw"))));
            // ldapOut has a correct database password but no directory entry, so it is refused.
            assertRefused(AuthenticationException.AUTHENTICATION_ERROR_MSG,
                    () -> DirectDataControllerFactory.getInstance(dsp, ldap, new UserCredentials("ldapOut", scrambled("ldapDbPw"))));
            // The caching variant applies the same directory check.
            assertRefused(AuthenticationException.AUTHENTICATION_ERROR_MSG, () -> DirectDataControllerFactory.getInstanceWithCache(dsp, ldap,
                    "ldapOut", scrambled("ldapDbPw"), CacheConfigurationFilepaths.getDefaults()));
        } finally {
            // shutDown(true) also closes open connections, and running in finally frees the port
            // even when an assertion fails.
            server.shutDown(true);
        }
    }

    @Test
    void testConnectionGivesNullOrTheMessage() {
        DataSourceProperties dsp = TestDatabase.dsp();
        // A URL naming a database that does not exist; the expected error text is built from it.
        String badUrl = TestDatabase.url(dsp.getDbName() + "_missing");
        DataSourceProperties bad = new DataSourceProperties(dsp.getUser(), dsp.getPass(), badUrl, dsp.getDriver());
        String message = "Unable to connect to " + badUrl + ".";

        // testConnection reports problems as a returned message and null for success, both with
        // and without credentials; a wrong password is the exception and still throws
        // AuthenticationException.
        assertNull(DirectDataControllerFactory.testConnection(dsp));
        assertEquals(message, DirectDataControllerFactory.testConnection(bad));
        assertNull(DirectDataControllerFactory.testConnection(dsp, new UserCredentials(ADMIN, PW)));
        assertEquals(message, DirectDataControllerFactory.testConnection(bad, new UserCredentials(ADMIN, PW)));
        assertRefused(AuthenticationException.AUTHENTICATION_ERROR_MSG,
                () -> DirectDataControllerFactory.testConnection(dsp, new UserCredentials(ADMIN, scrambled("wrong"))));
    }

    @Test
    void validatorRefusesOtherSchemaVersionAndValidityFollowsTheDatabase() throws Exception {
        // A database of its own, because its schema_version and tables are changed below.
        DataSourceProperties dsp = otherDatabase("version");
        IDataController dc = DirectDataControllerFactory.getInstance(dsp, ADMIN, PW);
        ApiSchemaVersion api = ApiSchemaVersionLoader.getInstance();
        assertEquals(api, dc.getSchemaVersion());
        assertTrue(dc.isDataSourceValid());

        // Raising the stored revision by one puts the database ahead of the library, for example
        // revision 5 in the table against 4 expected.
        execute(dsp, "UPDATE schema_version SET revision = revision + 1");
        ApiSchemaVersion other = new ApiSchemaVersion(api.getMajor(), api.getMinor(), api.getRevision() + 1);
        // The controller gives the version the library expects, which sign-in matched to the row.
        assertEquals(api, dc.getSchemaVersion());
        IncompatibleSchemaException refused = assertThrows(IncompatibleSchemaException.class,
                () -> DirectDataControllerFactory.getInstance(dsp, ADMIN, PW));
        // The expected text comes from the exception class itself, built from the expected and the
        // found version, so the test does not depend on its wording.
        assertEquals(new IncompatibleSchemaException(api, other).getMessage(), refused.getMessage());
        // testConnection returns the same text that sign-in throws.
        assertEquals(refused.getMessage(), DirectDataControllerFactory.testConnection(dsp));

        execute(dsp, "DELETE FROM schema_version");
        // With no version row at all, a different message is given.
        assertEquals("Schema version not defined in the DB", DirectDataControllerFactory.testConnection(dsp));

        execute(dsp, "DROP TABLE account CASCADE");
        // The controller made before the table was dropped now reports false, so validity is
        // checked against the database at call time.
        assertFalse(dc.isDataSourceValid());
    }

    @Test
    void validatorRefusesWrongDatabaseSettings() throws Exception {
        DataSourceProperties dsp = otherDatabase("settings");
        // In PostgreSQL, ALTER DATABASE ... SET applies to sessions opened afterwards, which
        // includes every connection the factory opens from here on.
        execute(dsp, "ALTER DATABASE " + dsp.getDbName() + " SET default_transaction_isolation = 'serializable'");
        // Each wrong setting takes one line giving the expected and the actual value, and the text
        // ends with a newline.
        String message = "Database settings are incorrect. See details:\ndefault_transaction_isolation: expected read committed but is serializable\n";

        assertEquals(message, assertThrows(ValidationException.class, () -> DirectDataControllerFactory.getInstance(dsp, ADMIN, PW)).getMessage());
        // Sign-in throws this message, and both testConnection overloads return it.
        assertEquals(message, DirectDataControllerFactory.testConnection(dsp));
        assertEquals(message, DirectDataControllerFactory.testConnection(dsp, new UserCredentials(ADMIN, PW)));

        // Without the stored function the settings cannot be checked, and testConnection says so
        // instead.
        execute(dsp, "DROP FUNCTION validateDBSettings()");
        assertEquals("Unable to check database settings. Store Procedure 'validateDBSettings' is not present.",
                DirectDataControllerFactory.testConnection(dsp));
    }

    @Test
    void cachingControllerServesWhatWasSavedUntilCleared() throws Exception {
        DataSourceProperties dsp = TestDatabase.dsp();
        IDataController dc = atProfilerLevel(Level.INFO,
                () -> DirectDataControllerFactory.getInstanceWithCache(dsp, ADMIN, PW, CacheConfigurationFilepaths.getDefaults()));
        assertInstanceOf(CachingDataController.class, dc);
        assertEquals(ADMIN, dc.getContext().getUserCredentials().getUsername());

        Map<Asset, ?> saved = saveAttribute(dc, "ccsAttribute");
        Attribute<?> first = dc.getAttribute("ccsAttribute", DATE);
        assertEquals(saved, values(first));
        // Identity shows the repeated read was served from the cache.
        assertSame(first, dc.getAttribute("ccsAttribute", DATE));

        dc.clearCaches();
        Attribute<?> afterClear = dc.getAttribute("ccsAttribute", DATE);
        // After clearCaches the next read builds a new object with equal values.
        assertNotSame(first, afterClear);
        assertEquals(saved, values(afterClear));

        ((CachingDataController) dc).shutdownCachingSubsystem();
        // After shutdownCachingSubsystem this controller refuses reads with IllegalStateException,
        // yet a new getInstanceWithCache call gives a working controller again.
        assertThrows(IllegalStateException.class, () -> dc.getAttribute("ccsAttribute", DATE));
        IDataController restarted = DirectDataControllerFactory.getInstanceWithCache(dsp, ADMIN, PW, CacheConfigurationFilepaths.getDefaults());
        assertEquals(saved, values(restarted.getAttribute("ccsAttribute", DATE)));
    }

    @Test
    void cacheSettingsComeFromTheGivenFiles(@TempDir Path dir) throws Exception {
        DataSourceProperties dsp = TestDatabase.dsp();
        try {
            // This call loads the default cache files, so CacheConfig reports the default sizes
            // next.
            DirectDataControllerFactory.getInstanceWithCache(dsp, ADMIN, PW, CacheConfigurationFilepaths.getDefaults());
            CacheConfig defaults = CacheConfig.getInstance(null);
            // By default the attribute cache's disk limit is three times its heap limit, and the
            // portfolio heap equals the attribute heap.
            assertEquals(3 * defaults.getMaxBytesOnHeap("attribute"), defaults.getMaxBytesOnDisk("attribute"));
            assertEquals(defaults.getMaxBytesOnHeap("attribute"), defaults.getMaxBytesOnHeap("portfolio"));

            // The user file sets the on-disk multiplier to 5 and the memory fraction to 0.1.
            Path user = Files.writeString(dir.resolve("user.config"), "user.cache.element.count.onDiskMultiplier=5\nuser.cache.memory.fraction=0.1\n");
            // The count file is the packaged internal properties with the portfolio's memory count
            // raised from 100 to 300.
            String counts = new String(getClass().getResourceAsStream("/cache.internal.properties").readAllBytes(), StandardCharsets.UTF_8);
            Path count = Files.writeString(dir.resolve("count.properties"),
                    counts.replace("cache.portfolio.element.memoryCount=100", "cache.portfolio.element.memoryCount=300"));
            IDataController dc = atProfilerLevel(Level.INFO, () -> DirectDataControllerFactory.getInstanceWithCache(dsp, ADMIN, PW,
                    CacheConfigurationFilepaths.getFor(user.toString(), count.toString())));
            assertInstanceOf(CachingDataController.class, dc);
            CacheConfig config = CacheConfig.getInstance(null);
            long attributeHeap = config.getMaxBytesOnHeap("attribute");
            // The multiplier of 5 now relates disk to heap instead of 3.
            assertEquals(5 * attributeHeap, config.getMaxBytesOnDisk("attribute"));
            // The portfolio count is three times the attribute count, so its heap is three times
            // the attribute heap, allowing a difference of 3 bytes.
            assertEquals(3 * attributeHeap, config.getMaxBytesOnHeap("portfolio"), 3);
            // The fraction 0.1 leaves the attribute heap below a third of its default.
            assertTrue(attributeHeap < defaults.getMaxBytesOnHeap("attribute") / 3);
        } finally {
            // Reloads the defaults so that later tests do not inherit the files written here.
            CacheConfig.initializeConfiguration(CacheConfigurationFilepaths.getDefaults());
        }
    }

    @Test
    void disableCachingGivesThePlainController() throws Exception {
        DataSourceProperties dsp = TestDatabase.dsp();
        IDataController dc;
        // The property is cleared again in finally; the call at the end of this test then gives a
        // caching controller once more.
        System.setProperty("disableCaching", "true");
        try {
            dc = atProfilerLevel(Level.INFO, () -> DirectDataControllerFactory.getInstanceWithCache(dsp, ADMIN, PW, CacheConfigurationFilepaths.getDefaults()));
        } finally {
            System.clearProperty("disableCaching");
        }
        // With caching disabled the factory returns the plain DataController.
        assertInstanceOf(DataController.class, dc);
        Map<Asset, ?> saved = saveAttribute(dc, "dcgAttribute");
        Attribute<?> first = dc.getAttribute("dcgAttribute", DATE);
        assertEquals(saved, values(first));
        // Without caching each read builds a new Attribute.
        assertNotSame(first, dc.getAttribute("dcgAttribute", DATE));

        assertInstanceOf(CachingDataController.class, atProfilerLevel(Level.INFO,
                () -> DirectDataControllerFactory.getInstanceWithCache(dsp, ADMIN, PW, CacheConfigurationFilepaths.getDefaults())));
    }

    @Test
    void profilingProxyGivesTheSameResults() throws Exception {
        IDataController plain = atProfilerLevel(Level.INFO, TestDatabase::admin);
        IDataController profiled = atProfilerLevel(Level.DEBUG, TestDatabase::admin);
        // At INFO the factory hands back the controller itself, while at DEBUG it wraps it in a
        // java.lang.reflect.Proxy.
        assertFalse(Proxy.isProxyClass(plain.getClass()));
        assertTrue(Proxy.isProxyClass(profiled.getClass()));

        // Calls through the proxy are also made at DEBUG, so they pass through the profiling path.
        Map<Asset, ?> saved = atProfilerLevel(Level.DEBUG, () -> saveAttribute(profiled, "ppgAttribute"));
        assertEquals(saved, values(atProfilerLevel(Level.DEBUG, () -> profiled.getAttribute("ppgAttribute", DATE))));
        assertEquals(plain.getSchemaVersion(), profiled.getSchemaVersion());
        assertEquals(plain.getAllUsers(), profiled.getAllUsers());
        assertEquals(ADMIN, profiled.getContext().getUserCredentials().getUsername());
        // The proxy passes on the plain controller's NullPointerException unwrapped, with the same
        // type and the same message.
        NullPointerException thrown = assertThrows(NullPointerException.class, () -> plain.getAttribute(null, DATE));
        assertEquals(thrown.getMessage(),
                atProfilerLevel(Level.DEBUG, () -> assertThrows(NullPointerException.class, () -> profiled.getAttribute(null, DATE))).getMessage());
    }
}
