/*
 * Stores property name/value pairs of objective terms as a plain list of rows per term. Nothing
 * here deduplicates: save only appends, so replacing a term's values means calling
 * deleteByObjectiveTermKey before save, and reads return rows in objective_term_data_id order.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ObjectiveTermDataDTO;
import com.teltavo.dataaccess.key.ObjectiveTermKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The property values of objective terms, one row per value, read back in the order written.
 */
public class ObjectiveTermDataDAO extends AbstractJdbcDAO {

    public List<ObjectiveTermDataDTO> findAllByObjectiveTermKey(ObjectiveTermKey key) throws SQLException {
        // Ordering by the row id returns values in insertion order, which keeps repeated property
        // names in the sequence they were saved.
        return queryForBeans("SELECT strategy_name, objective_term_name, property_name, property_value FROM objective_term_data "
                + "WHERE strategy_name = ? AND objective_term_name = ? ORDER BY objective_term_data_id", ObjectiveTermDataDTO.class,
                key.getStrategyName(), key.getObjectiveTermName());
    }

    public void save(List<ObjectiveTermDataDTO> dtos) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (ObjectiveTermDataDTO dto : dtos) {
            rows.add(new Object[] { dto.getStrategyName(), dto.getObjectiveTermName(), dto.getPropertyName(), dto.getPropertyValue() });
        }
        // No ON CONFLICT clause, so saving the same values twice stores them twice.
        batchUpdate("INSERT INTO objective_term_data (strategy_name, objective_term_name, property_name, property_value) VALUES (?, ?, ?, ?)",
                rows);
    }

    public int deleteByObjectiveTermKey(ObjectiveTermKey key) throws SQLException {
        return update("DELETE FROM objective_term_data WHERE strategy_name = ? AND objective_term_name = ?", key.getStrategyName(),
                key.getObjectiveTermName());
    }

    public int deleteByStrategyName(String strategyName) throws SQLException {
        // Clears the data of every term of the strategy at once.
        return update("DELETE FROM objective_term_data WHERE strategy_name = ?", strategyName);
    }
}
