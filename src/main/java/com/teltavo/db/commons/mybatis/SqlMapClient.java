package com.teltavo.db.commons.mybatis;

import com.teltavo.db.commons.sql.exception.converter.SQLExceptionConverter;
import com.teltavo.utils.DataSourceProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp2.BasicDataSource;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

/**
 * Holds a pooled data source and, per thread, the connection of the transaction under way with
 * its savepoints. Outside a transaction each thread gets an auto-commit connection of its own.
 */
public class SqlMapClient {
    private final BasicDataSource dataSource;
    private final SQLExceptionConverter sqlExceptionConverter = new SQLExceptionConverter();
    private final ThreadLocal<Connection> transactionConnection = new ThreadLocal<>();
    private final ThreadLocal<Connection> autoCommitConnection = new ThreadLocal<>();
    private final ThreadLocal<Map<String, Savepoint>> savepoints = ThreadLocal.withInitial(Maps::newHashMap);
    private final ThreadLocal<List<Runnable>> afterTransactionActions = ThreadLocal.withInitial(Lists::newArrayList);

    public SqlMapClient(DataSourceProperties dsp) {
        dataSource = new BasicDataSource();
        if (dsp.getDriver() != null) {
            dataSource.setDriverClassName(dsp.getDriver());
        }
        dataSource.setUrl(dsp.getUrl());
        dataSource.setUsername(dsp.getUser());
        dataSource.setPassword(dsp.getPass());
        dataSource.setAccessToUnderlyingConnectionAllowed(true);
        dataSource.setMaxTotal(32);
    }

    public SQLExceptionConverter getSqlExceptionConverter() {
        return sqlExceptionConverter;
    }

    public boolean isInTransaction() {
        return transactionConnection.get() != null;
    }

    public void startTransaction() throws SQLException {
        if (isInTransaction()) {
            throw new SQLException("A transaction is already under way on this thread");
        }
        Connection connection = dataSource.getConnection();
        connection.setAutoCommit(false);
        transactionConnection.set(connection);
    }

    public void commitTransaction() throws SQLException {
        Connection connection = transactionConnection.get();
        if (connection == null) {
            throw new SQLException("No transaction to commit on this thread");
        }
        connection.commit();
    }

    /**
     * Runs the action when this thread's transaction ends, whether it committed or not.
     */
    public void afterTransaction(Runnable action) {
        afterTransactionActions.get().add(action);
    }

    /**
     * Runs the actions left for the end of the transaction, rolls back whatever was not committed
     * and gives the connection back to the pool.
     */
    public void endTransaction() throws SQLException {
        Connection connection = transactionConnection.get();
        transactionConnection.remove();
        savepoints.get().clear();
        afterTransactionActions.get().forEach(Runnable::run);
        afterTransactionActions.remove();
        if (connection == null) {
            return;
        }
        try {
            connection.rollback();
            connection.setAutoCommit(true);
        } finally {
            connection.close();
        }
    }

    /**
     * The transaction's connection, or outside a transaction this thread's auto-commit one, which
     * stays open for the thread's later calls.
     */
    public Connection getCurrentConnection() throws SQLException {
        Connection connection = transactionConnection.get();
        if (connection != null) {
            return connection;
        }
        connection = autoCommitConnection.get();
        if (connection == null || connection.isClosed()) {
            connection = getNewConnection();
            autoCommitConnection.set(connection);
        }
        return connection;
    }

    /**
     * A new auto-commit connection from the pool; the caller closes it.
     */
    public Connection getNewConnection() throws SQLException {
        Connection connection = dataSource.getConnection();
        connection.setAutoCommit(true);
        return connection;
    }

    public void setSavepoint(String name) throws SQLException {
        Connection connection = transactionConnection.get();
        if (connection != null) {
            savepoints.get().put(name, connection.setSavepoint(name));
        }
    }

    public void releaseSavepoint(String name) throws SQLException {
        Savepoint savepoint = savepoints.get().remove(name);
        if (savepoint != null) {
            transactionConnection.get().releaseSavepoint(savepoint);
        }
    }

    public void rollbackSavepoint(String name) throws SQLException {
        Savepoint savepoint = savepoints.get().remove(name);
        if (savepoint != null) {
            transactionConnection.get().rollback(savepoint);
        }
    }
}
