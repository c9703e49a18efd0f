/*
 * Loads specific covariances for one date into a temporary table with PostgreSQL COPY, then moves
 * them into the target table with one INSERT ... SELECT. saveSpecificCovariances runs the steps in
 * a fixed order on the innermost driver connection. It adds two symbol columns, streams
 * pipe-delimited rows in, sets asset_id1 and asset_id2 from the asset table by symbol, drops the
 * symbol columns, and then inserts. The temp table name from TemporaryTableManager is used by
 * every step and is dropped in the finally block whether or not the load succeeded.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.db.commons.mybatis.provider.SqlMapClientProvider;
import com.teltavo.model.riskmodel.SpecificCovariance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.joda.time.LocalDate;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class FactorRiskModelSpecificCovariancesJdbcPostgresManager implements FactorRiskModelSpecificCovariancesManager {

    /**
     * This must match the DELIMITER '|' declared in getCopyFromQuery, or COPY splits each line
     * into the wrong fields.
     */
    private static final String CSV_FILE_DELIMETER = "|";
    @Inject private SqlMapClientProvider provider;
    @Inject private TemporaryTableManager temporaryTableManager;

    @Override
    public void saveSpecificCovariances(Set<SpecificCovariance> covariances, LocalDate effDate, DataTableDirectoryDTO table)
	    throws SQLException, IOException {
	// CopyManager needs the driver's own BaseConnection, so the pooled wrapper is unwrapped. Every
	// later step and the final drop use this one connection.
	Connection connection = getUnderlyingPostgresConnection();
	String tempTableName = temporaryTableManager.createSimilarTempTable(table.getTableName(), connection);
	try {
	    addPrimarySymbolColumnsToSpecificCovariancesTempTable(connection, tempTableName);
	    copyCovariancesToTempTable(covariances, effDate, tempTableName, connection);
	    updateAssetIdsInSpecificCovarianceTempTableUsingTeltavoSymbols(connection, tempTableName);
	    // The symbol columns are dropped before the insert so that SELECT * in the final statement
	    // no longer returns these two extra columns.
	    removePrimarySymbolColumnsFromSpecificCovariancesTempTable(connection, tempTableName);
	    insertToSpecificCovarianceTable(connection, table.getTableName(), tempTableName);
	}
	catch(SQLException e) {
	    connection.rollback();
	    throw e;
	}
	finally {
	    temporaryTableManager.dropTempTable(tempTableName, connection);
	}
    }

    private void copyCovariancesToTempTable(Set<SpecificCovariance> covariances, LocalDate effDate, String tempTableName, Connection connection)
	    throws SQLException, IOException {
	StringBuilder pgSql = getCopyFromQuery(tempTableName);
	StringBuilder csvData = getSpecificCovariancesAsCSV(covariances, effDate);

	// The cast holds only because getUnderlyingPostgresConnection returned the innermost delegate.
	// The whole CSV is built in memory and encoded as UTF-8 before it is streamed.
	CopyManager copyMgr = new CopyManager((BaseConnection)connection);
	InputStream in = new ByteArrayInputStream(csvData.toString().getBytes(StandardCharsets.UTF_8));
	copyMgr.copyIn(pgSql.toString(), in);
    }

    private StringBuilder getCopyFromQuery(String tempTableName) {
	StringBuilder pgSql = new StringBuilder();
	pgSql.append("COPY ").append(tempTableName);
	// This column order must match the field order written by getSpecificCovariancesAsCSV: two
	// asset ids, the date, the value, then the two symbols.
	pgSql.append(" (asset_id1,asset_id2,dt,specific_cov_value,primary_symbol1,primary_symbol2)");
	pgSql.append(" FROM STDIN with (FORMAT csv, DELIMITER '|')");
	return pgSql;
    }

    private Connection getUnderlyingPostgresConnection() throws SQLException {
	return ((DelegatingConnection)provider.get().getCurrentConnection()).getInnermostDelegate();
    }

    private StringBuilder getSpecificCovariancesAsCSV(Set<SpecificCovariance> covariances, LocalDate effDate) {
	// Sizing the buffer at about 50 characters per row cuts down on resizing as rows are appended.
	StringBuilder csvData = new StringBuilder(covariances.size() * 50);
	for (SpecificCovariance specificCovariance : covariances) {
	    // Both id fields get a fixed number. The UPDATE built in
	    // getUpdateAssetColumnWithTeltavoIdSql overwrites it in each row whose symbol is found in
	    // asset.
	    csvData.append(-999999999).append(CSV_FILE_DELIMETER).append(-999999999).append(CSV_FILE_DELIMETER);
	    // A Joda LocalDate prints in ISO yyyy-MM-dd form, which COPY reads into the date column.
	    csvData.append(effDate).append(CSV_FILE_DELIMETER);
	    // Double.toString prints values below 0.001 in exponent form, so 0.00015 becomes 1.5E-4,
	    // which PostgreSQL parses as a number.
	    csvData.append(specificCovariance.getCovariance()).append(CSV_FILE_DELIMETER);
	    csvData.append(specificCovariance.getAsset1().getSymbol()).append(CSV_FILE_DELIMETER);
	    csvData.append(specificCovariance.getAsset2().getSymbol());
	    csvData.append("\n");
	}
	return csvData;
    }

    private void insertToSpecificCovarianceTable(Connection conn, String tableName, String tempTableName) throws SQLException {
	try(Statement stmt = conn.createStatement()) {
	    String insertIntoTableFromTempTable = getInsertIntoTableFromTempTableSql(tableName, tempTableName);
	    stmt.execute(insertIntoTableFromTempTable);
	}
    }

    private String getInsertIntoTableFromTempTableSql(String tableName, String tempTableName) {
	StringBuilder sql = new StringBuilder();
	sql.append("INSERT INTO ").append(tableName);
	// SELECT * matches columns by position, not by name, so the two tables must line up column for
	// column.
	sql.append(" SELECT * FROM ").append(tempTableName);
	return sql.toString();
    }

    private void updateAssetIdsInSpecificCovarianceTempTableUsingTeltavoSymbols(Connection conn, String tableName)
	throws SQLException {
	try(Statement stmt = conn.createStatement()) {
	    String updateAssetColumnPrimarySymbol1WithTeltavoId = getUpdateAssetColumnWithTeltavoIdSql(tableName, "primary_symbol1", "asset_id1");
	    stmt.execute(updateAssetColumnPrimarySymbol1WithTeltavoId);

	    String updateAssetColumnPrimarySymbol2WithTeltavoId = getUpdateAssetColumnWithTeltavoIdSql(tableName, "primary_symbol2", "asset_id2");
	    stmt.execute(updateAssetColumnPrimarySymbol2WithTeltavoId);
	}
    }

    /**
     * For table t and column primary_symbol1, this builds "UPDATE t SET asset_id1=a.asset_id from
     * asset a where a.primary_symbol=t.primary_symbol1". Rows with no matching symbol keep their
     * copied value.
     */
    private String getUpdateAssetColumnWithTeltavoIdSql(String tableName, String columnName, String assetColumnName) {
	StringBuilder sql = new StringBuilder();
	sql.append("UPDATE ").append(tableName).append(" SET ");
	sql.append(assetColumnName).append("=a.asset_id");
	sql.append(" from asset a");
	sql.append(" where a.primary_symbol=").append(tableName).append('.').append(columnName);
	return sql.toString();
    }

    private void addPrimarySymbolColumnsToSpecificCovariancesTempTable(Connection conn, String tableName) throws SQLException {
	try(Statement stmt = conn.createStatement()) {

	    String addColumnPrimarySymbol1 = getAddColumnSql(tableName, "primary_symbol1");
	    stmt.execute(addColumnPrimarySymbol1);

	    String addColumnPrimarySymbol2 = getAddColumnSql(tableName, "primary_symbol2");
	    stmt.execute(addColumnPrimarySymbol2);
	}
    }

    private String getAddColumnSql(String tableName, String columnName) {
	StringBuilder sql = new StringBuilder();
	sql.append("ALTER TABLE ").append(tableName);
	sql.append(" ADD COLUMN").append(' ').append(columnName).append(' ');
	// A symbol longer than 128 characters makes the COPY step fail.
	sql.append("varchar(128)");
	return sql.toString();
    }

    private void removePrimarySymbolColumnsFromSpecificCovariancesTempTable(Connection conn, String tableName) throws SQLException {
	try(Statement stmt = conn.createStatement()) {

	    String dropColumnPrimarySymbol1 = getDropColumnSql(tableName, "primary_symbol1");
	    stmt.execute(dropColumnPrimarySymbol1);

	    String dropColumnPrimarySymbol2 = getDropColumnSql(tableName, "primary_symbol2");
	    stmt.execute(dropColumnPrimarySymbol2);
	}
    }

    private String getDropColumnSql(String tableName, String columnName) {
	StringBuilder sql = new StringBuilder();
	sql.append("ALTER TABLE ").append(tableName);
	sql.append(" DROP COLUMN").append(' ').append(columnName);
	return sql.toString();
    }
}
