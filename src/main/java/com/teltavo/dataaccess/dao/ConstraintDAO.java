/*
 * Stores the constraints of strategies in strategy_constraint, each keyed by strategy and
 * constraint name and carrying a type, a position and a hierarchy priority. saveBatch inserts or
 * overwrites by key. Deletes act on one constraint or on a whole strategy. Deletes here touch only
 * this table: constraint_data and constraint_selection rows for the same keys are removed through
 * ConstraintDataDAO and ConstraintSelectionDAO.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ConstraintDTO;
import com.teltavo.dataaccess.key.ConstraintStrategyKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The constraints of strategies.
 */
public class ConstraintDAO extends AbstractJdbcDAO {

    /**
     * The trailing space lets callers append WHERE.
     */
    private static final String SELECT = "SELECT strategy_name, constraint_name, constraint_type_name, constraint_position, "
            + "hierarchy_priority FROM strategy_constraint ";

    public ConstraintDTO findById(ConstraintStrategyKey key) throws SQLException {
        return queryForBean(SELECT + "WHERE strategy_name = ? AND constraint_name = ?", ConstraintDTO.class, key.getStrategyName(),
                key.getConstraintName());
    }

    /**
     * The strategy's constraints by position.
     */
    public List<ConstraintDTO> findAllByStrategyName(String strategyName) throws SQLException {
        // Sorting by name after position keeps the order fixed when two constraints share a
        // position.
        return queryForBeans(SELECT + "WHERE strategy_name = ? ORDER BY constraint_position, constraint_name", ConstraintDTO.class,
                strategyName);
    }

    /**
     * Inserts the constraints, updating those that already exist.
     */
    public void saveBatch(List<ConstraintDTO> dtos) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (ConstraintDTO dto : dtos) {
            // The element order must match the INSERT column list.
            rows.add(new Object[] { dto.getStrategyName(), dto.getConstraintName(), dto.getConstraintTypeName(), dto.getConstraintPosition(),
                dto.getHierarchyPriority() });
        }
        // Conflicts on (strategy name, constraint name), and an existing constraint takes the new
        // type, position and priority.
        batchUpdate("INSERT INTO strategy_constraint (strategy_name, constraint_name, constraint_type_name, constraint_position, "
                + "hierarchy_priority) VALUES (?, ?, ?, ?, ?) ON CONFLICT (strategy_name, constraint_name) DO UPDATE SET "
                + "constraint_type_name = EXCLUDED.constraint_type_name, constraint_position = EXCLUDED.constraint_position, "
                + "hierarchy_priority = EXCLUDED.hierarchy_priority", rows);
    }

    public int delete(ConstraintStrategyKey key) throws SQLException {
        return update("DELETE FROM strategy_constraint WHERE strategy_name = ? AND constraint_name = ?", key.getStrategyName(),
                key.getConstraintName());
    }

    /**
     * Removes only the strategy's strategy_constraint rows.
     */
    public int deleteByStrategyName(String strategyName) throws SQLException {
        return update("DELETE FROM strategy_constraint WHERE strategy_name = ?", strategyName);
    }
}
