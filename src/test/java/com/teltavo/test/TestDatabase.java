/*
 * Builds PostgreSQL connection settings for the test databases and hands out data controllers
 * signed in as a given user. The first request for a database name in a run drops any database of
 * that name, creates it anew and loads the schema script from the classpath into it; later
 * requests reuse it, so all tests in one run share its data. Signing in always goes through the
 * default database name.
 */
package com.teltavo.test;

import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.datacontroller.internal.util.DigestUtilHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

/**
 * Makes each named test database once per run from the schema script, and signs in to it.
 * Name, host, port, user and password come from the system properties db.name, db.host, db.port,
 * db.user and db.password.
 */
public final class TestDatabase {
    /**
     * The default administrator's user name, which admin() also passes as its password.
     */
    public static final String ADMIN = "teltavo";
    private static final String NAME = System.getProperty("db.name", "teltavo_test");
    /**
     * Names of the databases already made in this run; read and changed only inside the
     * synchronized dsp.
     */
    private static final Set<String> MADE = new HashSet<>();

    private TestDatabase() {
    }

    public static DataSourceProperties dsp() {
        return dsp(NAME);
    }

    /**
     * Set.add returns true only the first time a name is seen, so the drop, create and schema load
     * happen once per name per run.
     */
    public static synchronized DataSourceProperties dsp(String name) {
        if (MADE.add(name)) {
            create(name);
        }
        return new DataSourceProperties(user(), password(), url(name), "org.postgresql.Driver");
    }

    /**
     * Signed in as the default administrator.
     */
    public static IDataController admin() {
        return signIn(ADMIN, ADMIN);
    }

    /**
     * The password is scrambled here, so callers pass plain text; any failure, including a refused
     * sign-in, comes out as an unchecked IllegalStateException.
     */
    public static IDataController signIn(String user, String password) {
        try {
            return DirectDataControllerFactory.getInstance(dsp(), user, DigestUtilHelper.scrambleString(password));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String url(String name) {
        return "jdbc:postgresql://" + System.getProperty("db.host", "localhost") + ":" + System.getProperty("db.port", "5432") + "/" + name;
    }

    public static Connection connect(String name) throws SQLException {
        return DriverManager.getConnection(url(name), user(), password());
    }

    private static String user() {
        return System.getProperty("db.user", "teltavo");
    }

    private static String password() {
        return System.getProperty("db.password", "teltavo");
    }

    private static void create(String name) {
        // The drop and create run over a connection to the postgres database, since a database
        // cannot be dropped from a connection to itself; WITH (FORCE) ends other sessions still
        // open on it.
        try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
            s.execute("CREATE DATABASE " + name);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = TestDatabase.class.getResourceAsStream("/sql/postgresql/schema.sql");
                Connection c = connect(name); Statement s = c.createStatement()) {
            // The whole schema script is sent in a single execute call.
            s.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
