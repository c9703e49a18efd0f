/*
 * Supplies the schema version for the inherited compatibility check and adds a database settings
 * check driven by a stored procedure. The schema version DAO arrives through the constructor,
 * while the settings DAO is set by method injection, so validateDefaultSettings depends on that
 * setter having run. Settings failures become ValidationException with a message listing each
 * reported setting.
 */
package com.teltavo.datacontroller.internal;

import com.teltavo.dataaccess.dao.DataBaseSettingsValidatorDAO;
import com.teltavo.dataaccess.dto.DataBaseSettingsValidationDTO;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.db.commons.dao.SchemaVersionDAO;
import com.teltavo.db.commons.dto.SchemaVersionDTO;
import com.teltavo.utils.exception.ValidationException;

import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Implementation of DataSourceValidator backed by the schema version and
 * database settings DAOs.
 *
 */
public class DataSourceValidatorImpl extends AbstractDataSourceValidator {
	private final static Logger LOG = Logger.getLogger(DataSourceValidatorImpl.class);
    private DataBaseSettingsValidatorDAO dataBaseSettingsValidatorDAO;
	private final SchemaVersionDAO schemaVersionDAO;
	
	@Inject
	public DataSourceValidatorImpl(SchemaVersionDAO schemaVersionDAO) {
		this.schemaVersionDAO = schemaVersionDAO;
	}
	
	@Inject
	public void setDataBaseSettingsValidatorDAO(DataBaseSettingsValidatorDAO dataBaseSettingsValidatorDAO) {
        this.dataBaseSettingsValidatorDAO = dataBaseSettingsValidatorDAO;
    }
	
	@Transactional
    public void validateDefaultSettings() throws ValidationException {
        try {
            // The procedure's presence is checked first so that its absence gets a specific
            // message instead of an SQL error from the call.
            if (!dataBaseSettingsValidatorDAO.isValidationStoreProcedureAvailable()) {
                throw new ValidationException("Unable to check database settings. Store Procedure 'validateDBSettings' is not present.");
            }
            DataBaseSettingsValidationDTO dto = dataBaseSettingsValidatorDAO.checkDataBaseValidation();
            if (!dto.isValid()) {
                // Only an invalid result builds the detailed message; a valid DTO returns
                // silently.
                throw new ValidationException(buildDatabaseSettingsErrorMessage(dto));
            }
        } catch (SQLException e) {
            throw new ValidationException("Unable to check database settings.", e);
        }
    }

	@Override
	@Transactional
	protected SchemaVersionDTO getSchemaVersion() throws SQLException {
		// Called from the inherited validateSchemaCompatibility, which wraps any SQLException
		// thrown here.
		return schemaVersionDAO.getSchemaVersion();
	}
	
	private String buildDatabaseSettingsErrorMessage(DataBaseSettingsValidationDTO dto) {
        StringBuffer sb = new StringBuffer(64);
        sb.append("Database settings are incorrect. See details:\n");
        // One line per invalid setting as "name: value", in the map's iteration order; an empty
        // map leaves only the header line.
        for (Map.Entry<String, String> entry : dto.getInvalidSettings().entrySet()) {
            sb.append(entry.getKey());
            sb.append(": ");
            sb.append(entry.getValue());
            sb.append("\n");
        }
        return sb.toString();
    }
}
