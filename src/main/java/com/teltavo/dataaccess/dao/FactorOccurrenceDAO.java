package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.FactorOccurrenceDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * The factors of a model on each of its dates, with the date of the exposure values to read. A
 * null bound leaves that side of a date range open.
 */
public class FactorOccurrenceDAO extends AbstractJdbcDAO {

    private static final String FROM = "FROM factor_occurrence fo JOIN factor f ON f.factor_id = fo.factor_id "
            + "JOIN model_directory m ON m.model_id = f.model_id ";
    private static final String SELECT = "SELECT m.name AS model_name, f.name AS factor_name, "
            + "f.column_display_name AS factor_column_display_name, fo.dt AS date, fo.data_column_id_date " + FROM;
    private static final String IN_RANGE = "fo.dt BETWEEN COALESCE(CAST(? AS date), '-infinity') AND COALESCE(CAST(? AS date), 'infinity') ";
    private static final String OF_MODEL = "fo.factor_id IN (SELECT f.factor_id FROM factor f JOIN model_directory m "
            + "ON m.model_id = f.model_id WHERE m.name = ?) ";

    public List<FactorOccurrenceDTO> findByModelAndDateDynamic(String modelName, LocalDate startDate, LocalDate endDate) throws SQLException {
        return queryForBeans(SELECT + "WHERE m.name = ? AND " + IN_RANGE + "ORDER BY fo.dt, f.factor_id", FactorOccurrenceDTO.class,
                modelName, startDate, endDate);
    }

    public List<FactorOccurrenceDTO> findByFactorAndDateDynamic(String modelName, String factorName, LocalDate startDate, LocalDate endDate)
            throws SQLException {
        return queryForBeans(SELECT + "WHERE m.name = ? AND f.name = ? AND " + IN_RANGE + "ORDER BY fo.dt", FactorOccurrenceDTO.class,
                modelName, factorName, startDate, endDate);
    }

    /**
     * The occurrences on the date of the factors, of any model, whose exposures are in the named
     * attribute.
     */
    public List<FactorOccurrenceDTO> findByColumnDisplayNameAndDate(String columnDisplayName, LocalDate date) throws SQLException {
        return queryForBeans(SELECT + "WHERE f.column_display_name = ? AND fo.dt = ? ORDER BY m.name, f.name", FactorOccurrenceDTO.class,
                columnDisplayName, date);
    }

    public List<LocalDate> findDatesPresent(String modelName, String factorName, LocalDate startDate, LocalDate endDate)
            throws SQLException {
        return queryForColumn("SELECT fo.dt " + FROM + "WHERE m.name = ? AND f.name = ? AND " + IN_RANGE + "ORDER BY fo.dt",
                LocalDate.class, modelName, factorName, startDate, endDate);
    }

    /**
     * Saves each occurrence for the factor of that name in its model, replacing the one on the same
     * date.
     */
    public void saveOrUpdateBatch(List<FactorOccurrenceDTO> dtos) throws SQLException {
        List<Object[]> rows = Lists.newArrayList();
        for (FactorOccurrenceDTO dto : dtos) {
            rows.add(new Object[] { dto.getDate(), dto.getDataColumnIdDate(), dto.getModelName(), dto.getFactorName() });
        }
        batchUpdate("INSERT INTO factor_occurrence (factor_id, dt, data_column_id_date) SELECT f.factor_id, ?, ? FROM factor f "
                + "JOIN model_directory m ON m.model_id = f.model_id WHERE m.name = ? AND f.name = ? "
                + "ON CONFLICT (factor_id, dt) DO UPDATE SET data_column_id_date = EXCLUDED.data_column_id_date", rows);
    }

    /**
     * Deletes the model's factor occurrences on the date, or all of them when the date is null.
     */
    public int deleteByModelNameAndDate(String modelName, LocalDate date) throws SQLException {
        return update("DELETE FROM factor_occurrence fo WHERE " + OF_MODEL + "AND (CAST(? AS date) IS NULL OR fo.dt = ?)", modelName, date,
                date);
    }

    public int deleteByModelNameAndStartDate(String modelName, LocalDate startDate) throws SQLException {
        return update("DELETE FROM factor_occurrence fo WHERE " + OF_MODEL + "AND fo.dt >= ?", modelName, startDate);
    }
}
