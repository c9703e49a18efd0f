/*
 * Checks that TransactionManager.doInTransaction keeps the callback's work when it succeeds and
 * undoes all of it when one statement fails. One-time setup derives a separate database from the
 * shared test database and creates the tx_item table there. It then takes TransactionManager and
 * SqlMapClient from a single Guice injector. Before each test the table is emptied through the
 * client's current connection. Inserts also go through that connection inside the callback, while
 * count opens its own connection, so counts look at the table from outside the transaction.
 */
package com.teltavo.datacontroller.internal.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.teltavo.db.commons.guicy.module.CommonDBModule;
import com.teltavo.db.commons.mybatis.SqlMapClient;
import com.teltavo.db.commons.sql.exception.UniqueException;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.test.TestDatabase;
import com.teltavo.utils.DataSourceProperties;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TransactionManagerTest {
    private static String dbName;
    private static TransactionManager transactionManager;
    private static SqlMapClient sqlMapClient;

    @BeforeAll
    static void createDatabase() throws SQLException {
        // The database name is the shared test database's name with "_tx" appended, and
        // TestDatabase.dsp(name) gives the properties used for it and for the injector.
        DataSourceProperties dsp = TestDatabase.dsp(TestDatabase.dsp().getDbName() + "_tx");
        dbName = dsp.getDbName();
        try (Connection c = TestDatabase.connect(dbName); Statement s = c.createStatement()) {
            // name is the primary key, so inserting the same name twice makes the rollback test
            // fail on the third insert.
            s.execute("CREATE TABLE tx_item (name varchar(50) PRIMARY KEY)");
        }
        // Both objects come from this one injector, built over the properties of the "_tx"
        // database.
        Injector injector = Guice.createInjector(new CommonDBModule(dsp));
        transactionManager = injector.getInstance(TransactionManager.class);
        sqlMapClient = injector.getInstance(SqlMapClient.class);
    }

    @BeforeEach
    void emptyTable() throws SQLException {
        // Needed because the committing test leaves two rows behind, which would break a count of
        // 0 or 2 in the next test.
        try (Statement s = sqlMapClient.getCurrentConnection().createStatement()) {
            s.execute("DELETE FROM tx_item");
        }
    }

    @Test
    void uniqueViolationRollsBackTheWholeTransaction() throws SQLException {
        // The third insert repeats "first" and breaks the key. doInTransaction must report this as
        // a DataException wrapping UniqueException, and a count of 0 shows that the two earlier
        // inserts were undone too.
        DataException e = assertThrows(DataException.class, () -> transactionManager.doInTransaction(status -> {
            insert("first");
            insert("second");
            insert("first");
            return null;
        }));
        assertInstanceOf(UniqueException.class, e.getCause());
        assertEquals(0, count());
    }

    @Test
    void successfulWorkIsCommitted() throws SQLException {
        // The callback's return value comes back from doInTransaction, and both rows must be
        // visible from a separate connection afterwards.
        Object result = transactionManager.doInTransaction(status -> {
            insert("first");
            insert("second");
            return "done";
        });
        assertEquals("done", result);
        assertEquals(2, count());
    }

    private static void insert(String name) throws SQLException {
        // Uses the client's current connection rather than TestDatabase.connect, so the insert is
        // part of the work run inside doInTransaction.
        try (PreparedStatement ps = sqlMapClient.getCurrentConnection().prepareStatement("INSERT INTO tx_item (name) VALUES (?)")) {
            ps.setString(1, name);
            ps.executeUpdate();
        }
    }

    private static int count() throws SQLException {
        try (Connection c = TestDatabase.connect(dbName); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT count(*) FROM tx_item")) {
            // count(*) always yields exactly one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }
}
