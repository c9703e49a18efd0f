/*
 * Checks that a configured JDBC data source can be reached and that the schema version stored in
 * it matches the version the API expects. validateDataSource works only from the connection
 * properties: it checks they are populated, loads the driver, opens one connection and closes it
 * again. validateSchemaCompatibility reads the stored version through the abstract
 * getSchemaVersion hook, which subclasses supply, and then requires an exact match of major, minor
 * and revision.
 */
package com.teltavo.datacontroller.internal;

import com.teltavo.db.commons.dto.SchemaVersionDTO;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.ApiSchemaVersion;
import com.teltavo.model.IDataSourceValidator;
import com.teltavo.model.exception.IncompatibleSchemaException;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.exception.ValidationException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Databases should have an entry that identifies what version of
 * the schema they are using. This class will check that entry and validate that the schema
 * can work with current API.
 *
 */
public abstract class AbstractDataSourceValidator implements IDataSourceValidator {
	private final static Logger LOG = Logger.getLogger(AbstractDataSourceValidator.class);
	

	public void validateDataSource(DataSourceProperties dsp) throws ValidationException {
		// Incomplete properties are rejected before any driver is loaded or any connection is
		// attempted.
		if ( ! DataSourceProperties.validateProps(dsp)) {
			LOG.error("DataSource Properties are invalid (user, pass, url, and driver must all be populated)." + dsp.toString());
			throw new ValidationException("DataSource Properties are invalid (user, pass, url, and driver must all be populated).");
		}
		
		Connection conn = null;
		try {
			// Loading the driver class by name makes drivers that register themselves in a static
			// initializer visible to DriverManager; a missing class surfaces as the
			// ClassNotFoundException caught below.
			Class.forName( dsp.getDriver() );
			// The connection is opened only to prove that the URL and credentials work; nothing is
			// queried through it.
			conn = DriverManager.getConnection(dsp.getUrl(), dsp.getUser(), dsp.getPass());
			
		} catch (SQLException ex) {
			LOG.error("Unable to connect to " + dsp.getUrl() + ".  " + dsp.toString(), ex);
			throw new ValidationException("Unable to connect to " + dsp.getUrl() + ".", ex);
		} catch (ClassNotFoundException e) {
			LOG.error("Unable to load driver " + dsp.getDriver() + ".  Make sure it is on the ClassPath.  " + dsp.toString(), e);
			throw new ValidationException("Unable to load driver " + dsp.getDriver() + ".", e);
		} finally {
			// Closing in finally releases the connection on success and failure alike; a close
			// error is only logged, so it cannot replace the outcome of the check.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				LOG.error("Error when closing connection object.", e);
			}
			
		}
	}


	public void validateSchemaCompatibility(ApiSchemaVersion apiSchemaVersion) throws IncompatibleSchemaException {
		try {
			SchemaVersionDTO schemaVersion = getSchemaVersion();
			validateCompatibility(schemaVersion, apiSchemaVersion);
		} catch (SQLException e) {
			// A failed version read is rethrown as DataException, not IncompatibleSchemaException,
			// so callers can tell a read failure from a version mismatch.
			throw new DataException("Cannot get schema version information.", e);
		}
	}

	protected abstract SchemaVersionDTO getSchemaVersion() throws SQLException;
	
	
	private void validateCompatibility(SchemaVersionDTO schemaVersion, ApiSchemaVersion apiSchemaVersion) throws IncompatibleSchemaException {
		// This argument check runs only after getSchemaVersion has already queried the database.
		if (apiSchemaVersion == null) throw new IllegalArgumentException("ApiSchemaVersion cannot be null");
		
		// A null result or 0.0.0 both count as no version recorded.
		if (schemaVersion == null || (schemaVersion.getMajor() == 0 && schemaVersion.getMinor() == 0 && schemaVersion.getRevision() == 0)) {
			throw new IncompatibleSchemaException("Schema version not defined in the DB");
		} else if (schemaVersion.getMajor() != apiSchemaVersion.getMajor()
				|| schemaVersion.getMinor() != apiSchemaVersion.getMinor()
				|| schemaVersion.getRevision() != apiSchemaVersion.getRevision()) {
			// All three parts must be equal; for example DB 1.2.0 against API 1.2.1 differs only
			// in revision and still throws, carrying both versions.
			throw new IncompatibleSchemaException(apiSchemaVersion, new ApiSchemaVersion(schemaVersion.getMajor(), schemaVersion.getMinor(), schemaVersion.getRevision()));
		}
	}
}
