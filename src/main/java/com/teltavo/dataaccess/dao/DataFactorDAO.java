package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;

import org.joda.time.LocalDate;

/**
 * The rows of model factor tables.
 */
public class DataFactorDAO extends AbstractJdbcDAO {

    /**
     * Deletes the rows of the table dated on or after the start date.
     */
    public int deleteByTableDisplayNameAndStartDate(String tableDisplayName, LocalDate startDate) throws SQLException {
        String tableName = queryForValue("SELECT table_name FROM data_table_directory WHERE table_display_name = ?", String.class,
                tableDisplayName);
        if (tableName == null) {
            return 0;
        }
        return update("DELETE FROM " + DataTableSchema.checkIdentifier(tableName) + " WHERE dt >= ?", startDate);
    }
}
