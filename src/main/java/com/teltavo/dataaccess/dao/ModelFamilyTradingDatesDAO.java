package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ModelFamilyTradingDatesDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * The trading dates of each model family.
 */
public class ModelFamilyTradingDatesDAO extends AbstractJdbcDAO {

    /**
     * The family's trading dates in the range, in order; a null bound leaves that side open.
     */
    public List<LocalDate> findDatesPresent(String modelFamilyName, LocalDate startDate, LocalDate endDate) throws SQLException {
        return queryForColumn("SELECT dt FROM model_family_trading_dates WHERE model_family_name = ? "
                + "AND dt BETWEEN COALESCE(CAST(? AS date), '-infinity') AND COALESCE(CAST(? AS date), 'infinity') ORDER BY dt",
                LocalDate.class, modelFamilyName, startDate, endDate);
    }

    public void saveOrUpdate(ModelFamilyTradingDatesDTO dto) throws SQLException {
        update("INSERT INTO model_family_trading_dates (model_family_name, dt) VALUES (?, ?) ON CONFLICT DO NOTHING",
                dto.getModelFamilyName(), dto.getDate());
    }

    /**
     * Deletes every trading date of the family; the family itself stays.
     */
    public int deleteModelFamily(String modelFamilyName) throws SQLException {
        return update("DELETE FROM model_family_trading_dates WHERE model_family_name = ?", modelFamilyName);
    }
}
