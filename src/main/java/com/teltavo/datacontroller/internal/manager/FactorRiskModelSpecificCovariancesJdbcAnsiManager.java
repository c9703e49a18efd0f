/*
 * Writes specific covariances for one effective date into a named table through batched JDBC
 * inserts on the connection held by the injected provider. saveSpecificCovariances converts the
 * date and hands off to batchInsertSpecificCovariances, which binds one parameterised insert per
 * covariance and passes each full batch to executeBatch to check every per-statement result. A
 * SQLException from this path rolls back that same connection and is then rethrown. No commit is
 * issued here.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.datacontroller.internal.util.SqlDateUtils;
import com.teltavo.db.commons.mybatis.provider.SqlMapClientProvider;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.riskmodel.SpecificCovariance;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class FactorRiskModelSpecificCovariancesJdbcAnsiManager implements FactorRiskModelSpecificCovariancesManager {

    private static final Logger LOG = Logger.getLogger(FactorRiskModelSpecificCovariancesJdbcAnsiManager.class);
    /**
     * Batches are sent every 500 bindings: with 1,200 covariances, batches run at the 500th and
     * 1,000th row, and the remaining 200 go in the call after the loop.
     */
    private static final int MAX_NUMBER_SQL_STATEMENTS_PER_BATCH = 500;

    @Inject private SqlMapClientProvider provider;

    @Override
    public void saveSpecificCovariances(Set<SpecificCovariance> covariances, LocalDate effDate, DataTableDirectoryDTO table)
	    throws SQLException, IOException {

	Date sqlDate = SqlDateUtils.getJavaSqlDate(effDate);
	Connection conn = provider.get().getCurrentConnection();

	try {
	    batchInsertSpecificCovariances(conn, covariances, sqlDate, table.getTableName());
	} catch (SQLException se) {
	    try {
		// A failed rollback is only logged, so the caller receives the original insert exception
		// rather than the rollback one.
		conn.rollback();
	    } catch (SQLException se2) {
		LOG.error("SQLException occurred while attempting to rollback changes following exception inserting specific covariance data", se2);
	    }
	    throw se;
	}
    }

    private void batchInsertSpecificCovariances(Connection conn, final Set<SpecificCovariance> covariances, Date sqlDate, String tableName)
	    throws SQLException {

	int currentBatchCount = 0;
	String sql = buildPreparedSql(tableName);

	// Try-with-resources closes the statement after the last batch or on error. An empty set binds
	// nothing and runs no batch.
	try (PreparedStatement ps = conn.prepareStatement(sql)) {

	    for (SpecificCovariance specificCovariance : covariances) {

		// Parameters 1 and 2 are symbols, which the subselects in buildPreparedSql turn into asset
		// ids. Parameter 3 is the same date for every row.
		ps.setString(1, specificCovariance.getAsset1().getSymbol());
		ps.setString(2, specificCovariance.getAsset2().getSymbol());
		ps.setDate(3, sqlDate);
		ps.setDouble(4, specificCovariance.getCovariance());
		ps.addBatch();

		currentBatchCount++;
		if (currentBatchCount >= MAX_NUMBER_SQL_STATEMENTS_PER_BATCH) {
		    executeBatch(ps);
		    currentBatchCount = 0;
		}
	    }
	    if (currentBatchCount > 0) {
		executeBatch(ps);
	    }
	}
    }

    private void executeBatch(final PreparedStatement ps) throws SQLException {

	int[] numUpdates;
	try {
	    LOG.debug("Running query: " + ps + " (batch size = " + MAX_NUMBER_SQL_STATEMENTS_PER_BATCH + ")");
	    numUpdates = ps.executeBatch();
	} catch (SQLException ex) {
	    LOG.error("Error occurred while executing batch update.");
	    LOG.error(ex.getMessage(), ex);
	    LOG.error(ex.getMessage(), ex.getNextException());
	    throw ex;
	}

	int failCount = 0;
	// Each entry is the driver's result for one statement in batch order, so i counts within this
	// batch, not within the whole set.
	for (int i = 0 ; i < numUpdates.length ; i ++) {
	    if (numUpdates[i] == Statement.EXECUTE_FAILED) {
		failCount ++;

		LOG.error("EXECUTE_FAILED for statement #" + i);
	    }
	}

	if (failCount > 0) {
	    throw new DataException("Error in batch update");
	}
    }

    private String buildPreparedSql(String tableName) {
	String insertSpecificCovariances =
		"INSERT INTO %s " +
		"(asset_id1, asset_id2, dt, specific_cov_value) " +
		"VALUES " +
		"((SELECT asset_id FROM asset WHERE primary_symbol=?), " +
		"(SELECT asset_id FROM asset WHERE primary_symbol=?), " +
		"?, " +
		"?);";

	// The table name goes into the text because JDBC parameters can stand only for values. A
	// scalar subselect that matches no asset yields NULL for that id column.
	return String.format(insertSpecificCovariances, tableName);
    }
}
