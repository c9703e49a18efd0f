/*
 * Reads, upserts and deletes the objective terms of strategies, keyed by strategy name and term
 * name. Each term carries a type; saveBatch turns a repeated key into an update of that type
 * through the (strategy_name, objective_term_name) conflict target, and finders append their WHERE
 * clause to the shared column list.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ObjectiveTermDTO;
import com.teltavo.dataaccess.key.ObjectiveTermKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The objective terms of strategies.
 */
public class ObjectiveTermDAO extends AbstractJdbcDAO {

    /**
     * Ends in a space so the finders can append their WHERE clause.
     */
    private static final String SELECT = "SELECT strategy_name, objective_term_name, objective_term_type FROM objective_term ";

    public ObjectiveTermDTO findById(ObjectiveTermKey key) throws SQLException {
        return queryForBean(SELECT + "WHERE strategy_name = ? AND objective_term_name = ?", ObjectiveTermDTO.class, key.getStrategyName(),
                key.getObjectiveTermName());
    }

    public List<ObjectiveTermDTO> findAllByStrategyName(String strategyName) throws SQLException {
        // Results come back in term-name order within the strategy.
        return queryForBeans(SELECT + "WHERE strategy_name = ? ORDER BY objective_term_name", ObjectiveTermDTO.class, strategyName);
    }

    /**
     * Inserts the terms, updating those that already exist.
     */
    public void saveBatch(List<ObjectiveTermDTO> dtos) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (ObjectiveTermDTO dto : dtos) {
            // Element order matches the INSERT columns: strategy, term name, term type.
            rows.add(new Object[] { dto.getStrategyName(), dto.getObjectiveTermName(), dto.getObjectiveTermType() });
        }
        // The conflict target must match a unique index on these two columns; an existing term
        // keeps its name and takes the new objective_term_type.
        batchUpdate("INSERT INTO objective_term (strategy_name, objective_term_name, objective_term_type) VALUES (?, ?, ?) "
                + "ON CONFLICT (strategy_name, objective_term_name) DO UPDATE SET objective_term_type = EXCLUDED.objective_term_type", rows);
    }

    public int delete(ObjectiveTermKey key) throws SQLException {
        // Removes one term by both key parts.
        return update("DELETE FROM objective_term WHERE strategy_name = ? AND objective_term_name = ?", key.getStrategyName(),
                key.getObjectiveTermName());
    }

    public int deleteByStrategyName(String strategyName) throws SQLException {
        return update("DELETE FROM objective_term WHERE strategy_name = ?", strategyName);
    }
}
