package com.teltavo.dataaccess.dao;

import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;

import javax.inject.Inject;

import org.joda.time.LocalDate;

/**
 * The rows of model factor tables.
 */
public class DataFactorDAO extends AbstractJdbcDAO {

    @Inject
    private DataTableDirectoryDAO tableDirectoryDAO;

    /**
     * Deletes the rows of the table dated on or after the start date.
     */
    public int deleteByTableDisplayNameAndStartDate(String tableDisplayName, LocalDate startDate) throws SQLException {
        return tableDirectoryDAO.deleteRowsByDate(tableDisplayName, startDate, true);
    }

    /**
     * Deletes the rows of the table dated on the date.
     */
    public int deleteByTableDisplayNameAndDate(String tableDisplayName, LocalDate date) throws SQLException {
        return tableDirectoryDAO.deleteRowsByDate(tableDisplayName, date, false);
    }
}
