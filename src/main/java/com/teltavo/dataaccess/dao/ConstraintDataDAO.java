/*
 * Stores constraint properties as name and value rows in constraint_data, keyed by strategy and
 * constraint name. There is no update path: save only inserts. Replacing a constraint's properties
 * therefore means deleting by key and then saving again. Reads sort on the row id.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ConstraintDataDTO;
import com.teltavo.dataaccess.key.ConstraintStrategyKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The property values of constraints, one row per value, read back in the order written.
 */
public class ConstraintDataDAO extends AbstractJdbcDAO {

    public List<ConstraintDataDTO> findAllByConstraintStrategyKey(ConstraintStrategyKey key) throws SQLException {
        // The sort on constraint_data_id is what gives the written order the class comment
        // describes.
        return queryForBeans("SELECT strategy_name, constraint_name, property_name, property_value FROM constraint_data "
                + "WHERE strategy_name = ? AND constraint_name = ? ORDER BY constraint_data_id", ConstraintDataDTO.class, key.getStrategyName(),
                key.getConstraintName());
    }

    public void save(List<ConstraintDataDTO> dtos) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (ConstraintDataDTO dto : dtos) {
            // The element order must match the INSERT columns.
            rows.add(new Object[] { dto.getStrategyName(), dto.getConstraintName(), dto.getPropertyName(), dto.getPropertyValue() });
        }
        // Has no conflict clause, so rows are added rather than merged.
        batchUpdate("INSERT INTO constraint_data (strategy_name, constraint_name, property_name, property_value) VALUES (?, ?, ?, ?)", rows);
    }

    public int deleteByConstraintStrategyKey(ConstraintStrategyKey key) throws SQLException {
        return update("DELETE FROM constraint_data WHERE strategy_name = ? AND constraint_name = ?", key.getStrategyName(),
                key.getConstraintName());
    }

    public int deleteByStrategyName(String strategyName) throws SQLException {
        return update("DELETE FROM constraint_data WHERE strategy_name = ?", strategyName);
    }
}
