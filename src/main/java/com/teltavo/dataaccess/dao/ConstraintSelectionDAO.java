/*
 * Stores the selection rows of constraints in constraint_selection: elements with position,
 * multiplier, bounds, minimum and maximum elements, penalty and maximum violation. Rows are keyed
 * by strategy and constraint name. save only inserts, so a constraint's selections are replaced by
 * deleting by key first. Reads and writes share one column list.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ConstraintSelectionDTO;
import com.teltavo.dataaccess.key.ConstraintStrategyKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The selections of constraints.
 */
public class ConstraintSelectionDAO extends AbstractJdbcDAO {

    /**
     * The column list is used by both SELECT and INSERT. Its fourteen names must stay in the same
     * order as the array built in save and the fourteen placeholders.
     */
    private static final String COLUMNS = "strategy_name, constraint_name, element_name, element_type, element_position, multiplier, "
            + "minimum, maximum, min_element_name, min_element_type, max_element_name, max_element_type, penalty, max_violation";

    public List<ConstraintSelectionDTO> findAllByConstraintStrategyKey(ConstraintStrategyKey key) throws SQLException {
        // Sorted by element position, with the row id breaking ties.
        return queryForBeans("SELECT " + COLUMNS + " FROM constraint_selection WHERE strategy_name = ? AND constraint_name = ? "
                + "ORDER BY element_position, constraint_selection_id", ConstraintSelectionDTO.class, key.getStrategyName(),
                key.getConstraintName());
    }

    public void save(List<ConstraintSelectionDTO> dtos) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (ConstraintSelectionDTO dto : dtos) {
            // The element order must follow COLUMNS exactly.
            rows.add(new Object[] { dto.getStrategyName(), dto.getConstraintName(), dto.getElementName(), dto.getElementType(),
                dto.getElementPosition(), dto.getMultiplier(), dto.getMinimum(), dto.getMaximum(), dto.getMinElementName(),
                dto.getMinElementType(), dto.getMaxElementName(), dto.getMaxElementType(), dto.getPenalty(), dto.getMaxViolation() });
        }
        // Has no conflict clause; each call adds rows.
        batchUpdate("INSERT INTO constraint_selection (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", rows);
    }

    public int deleteByConstraintStrategyKey(ConstraintStrategyKey key) throws SQLException {
        return update("DELETE FROM constraint_selection WHERE strategy_name = ? AND constraint_name = ?", key.getStrategyName(),
                key.getConstraintName());
    }

    public int deleteByStrategyName(String strategyName) throws SQLException {
        return update("DELETE FROM constraint_selection WHERE strategy_name = ?", strategyName);
    }
}
