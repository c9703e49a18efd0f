/*
 * Asks the database whether the schema's validateDBSettings function exists and, if so, collects
 * into one DTO the settings that the function reports as invalid.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.DataBaseSettingsValidationDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;

/**
 * Checks the server's settings through the schema's validateDBSettings function.
 */
public class DataBaseSettingsValidatorDAO extends AbstractJdbcDAO {

    public boolean isValidationStoreProcedureAvailable() throws SQLException {
        // The name is lowercase because unquoted function names are folded to lowercase;
        // pg_function_is_visible limits the match to the search path.
        return queryForValue("SELECT EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'validatedbsettings' AND pg_function_is_visible(oid))",
                Boolean.class);
    }

    public DataBaseSettingsValidationDTO checkDataBaseValidation() throws SQLException {
        DataBaseSettingsValidationDTO dto = new DataBaseSettingsValidationDTO();
        // The mapper returns null because rows are gathered into the DTO; the returned list is
        // dropped.
        queryForList("SELECT setting_name, expected_value, actual_value, valid FROM validateDBSettings()", rs -> {
            if (!rs.getBoolean("valid")) {
                dto.addInvalidSetting(rs.getString("setting_name"), rs.getString("expected_value"), rs.getString("actual_value"));
            }
            return null;
        });
        return dto;
    }
}
