/*
 * Creates and drops PostgreSQL temporary tables on a caller-supplied JDBC connection. The temp
 * table copies the column layout of an existing table without its constraints, and gets a name
 * built from the source table name and the last six digits of System.nanoTime. The caller keeps
 * the returned name and passes it back to dropTempTable.
 */
package com.teltavo.datacontroller.internal.manager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class TemporaryTableManager {
    private static final Logger LOG = Logger.getLogger(TemporaryTableManager.class);

    public String createSimilarTempTable(String tableName, Connection connection) throws SQLException {
        String tempTableName = getUniqueTemporaryTableName(tableName);
        StringBuilder sqlBuff = new StringBuilder();
        // "like ... excluding constraints" is PostgreSQL syntax that copies the source table's
        // columns but not its constraints.
        sqlBuff.append("CREATE TEMPORARY TABLE ")
                .append(tempTableName)
                .append("(like ")
                .append(tableName)
                .append(" excluding constraints)");
        
        //TODO Fix this if we expect to run against something other than Postgresql
        LOG.info("Creating temp table: " + tempTableName);
        
        // try-with-resources closes the statement; the connection stays open and belongs to the
        // caller.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sqlBuff.toString());
        }
        return tempTableName;
    }

    private String getUniqueTemporaryTableName(String tableName) {
        String nanoNow = Long.toString(System.nanoTime());
        // For example, a nanoTime of 123456789012 with table "orders" gives "temp_orders$789012".
        return "temp_" + tableName + '$' + nanoNow.substring(nanoNow.length() - 6);
    }

    public void dropTempTable(String tempTableName, Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // IF EXISTS makes dropping a name that was never created or was already dropped a
            // no-op.
            stmt.execute("DROP TABLE IF EXISTS " + tempTableName);
        }
    }
    
    
}
