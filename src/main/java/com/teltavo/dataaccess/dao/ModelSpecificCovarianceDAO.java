package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ModelSpecificCovarianceDTO;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.LocalDate;

/**
 * The specific covariances of a model: one value per pair of assets and date, in the model's
 * specific covariance tables (asset_id1, asset_id2, dt, specific_cov_value).
 */
public class ModelSpecificCovarianceDAO extends AbstractJdbcDAO {

    @Inject
    private DataTableDirectoryDAO tableDirectoryDAO;

    private List<String> findTableNames(DataTableConfiguration tableConfiguration) throws SQLException {
        List<String> tableNames = queryForColumn("SELECT table_name FROM data_table_directory WHERE data_table_type_name = ? "
                + "AND data_table_indexes_suffix = ? ORDER BY table_index", String.class, tableConfiguration.getTableType(),
                tableConfiguration.getSuffix());
        for (String tableName : tableNames) {
            DataTableSchema.checkIdentifier(tableName);
        }
        return tableNames;
    }

    /**
     * The covariances on the date, with the primary symbols of both assets.
     */
    public List<ModelSpecificCovarianceDTO> findAllByDate(DataTableConfiguration tableConfiguration, LocalDate date) throws SQLException {
        List<ModelSpecificCovarianceDTO> dtos = Lists.newArrayList();
        for (String tableName : findTableNames(tableConfiguration)) {
            dtos.addAll(queryForBeans("SELECT c.asset_id1, c.asset_id2, a1.primary_symbol AS primary_symbol1, "
                    + "a2.primary_symbol AS primary_symbol2, c.dt AS date, c.specific_cov_value AS covariance FROM " + tableName + " c "
                    + "JOIN asset a1 ON a1.asset_id = c.asset_id1 JOIN asset a2 ON a2.asset_id = c.asset_id2 "
                    + "WHERE c.dt = ? AND c.specific_cov_value IS NOT NULL", ModelSpecificCovarianceDTO.class, date));
        }
        return dtos;
    }

    /**
     * Deletes the covariances on the date.
     */
    public int delete(DataTableConfiguration tableConfiguration, LocalDate date) throws SQLException {
        int rows = 0;
        for (String tableName : findTableNames(tableConfiguration)) {
            rows += update("DELETE FROM " + tableName + " WHERE dt = ?", date);
        }
        return rows;
    }

    /**
     * Deletes the covariances of the table dated on or after the start date.
     */
    public int deleteFromStartDate(String tableDisplayName, LocalDate startDate) throws SQLException {
        return tableDirectoryDAO.deleteRowsByDate(tableDisplayName, startDate, true);
    }

    /**
     * Deletes the covariances of the table dated on the date.
     */
    public int deleteOnDate(String tableDisplayName, LocalDate date) throws SQLException {
        return tableDirectoryDAO.deleteRowsByDate(tableDisplayName, date, false);
    }
}
