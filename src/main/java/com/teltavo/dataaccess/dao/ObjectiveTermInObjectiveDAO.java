/*
 * Maintains the links between objectives and the objective terms they use, each link keyed by
 * strategy, objective and term name and carrying a weight and a position. Reads list an
 * objective's terms by position, saveBatch upserts on the three-part key, and the three delete
 * methods widen in scope from one link, to one objective, to a whole strategy.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ObjectiveTermInObjectiveDTO;
import com.teltavo.dataaccess.key.ObjectiveKey;
import com.teltavo.dataaccess.key.ObjectiveTermInObjectiveKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The objective terms used in each objective, with their weight and position.
 */
public class ObjectiveTermInObjectiveDAO extends AbstractJdbcDAO {

    /**
     * Shared column list; the trailing space lets the finders append a WHERE clause.
     */
    private static final String SELECT = "SELECT strategy_name, objective_name, objective_term_name, weight, objective_term_position "
            + "FROM objective_term_in_objective ";

    public ObjectiveTermInObjectiveDTO findById(ObjectiveTermInObjectiveKey key) throws SQLException {
        // All three key parts must match, so at most one link is selected.
        return queryForBean(SELECT + "WHERE strategy_name = ? AND objective_name = ? AND objective_term_name = ?",
                ObjectiveTermInObjectiveDTO.class, key.getStrategyName(), key.getObjectiveName(), key.getObjectiveTermName());
    }

    public List<ObjectiveTermInObjectiveDTO> findAllByObjectiveKey(ObjectiveKey key) throws SQLException {
        // Position sets the order; when two terms share a position, the term name breaks the tie,
        // so [(2,"b"),(1,"z"),(2,"a")] comes back as z, a, b.
        return queryForBeans(SELECT + "WHERE strategy_name = ? AND objective_name = ? ORDER BY objective_term_position, objective_term_name",
                ObjectiveTermInObjectiveDTO.class, key.getStrategyName(), key.getObjectiveName());
    }

    /**
     * Inserts the links, updating the weight and position of those that already exist.
     */
    public void saveBatch(List<ObjectiveTermInObjectiveDTO> dtos) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (ObjectiveTermInObjectiveDTO dto : dtos) {
            // Five values in INSERT column order: strategy, objective, term, weight, position.
            rows.add(new Object[] { dto.getStrategyName(), dto.getObjectiveName(), dto.getObjectiveTermName(), dto.getWeight(),
                dto.getObjectiveTermPosition() });
        }
        // The conflict target is the three-part key, so a repeated link keeps its identity and
        // only its weight and position are overwritten from EXCLUDED.
        batchUpdate("INSERT INTO objective_term_in_objective (strategy_name, objective_name, objective_term_name, weight, "
                + "objective_term_position) VALUES (?, ?, ?, ?, ?) ON CONFLICT (strategy_name, objective_name, objective_term_name) "
                + "DO UPDATE SET weight = EXCLUDED.weight, objective_term_position = EXCLUDED.objective_term_position", rows);
    }

    public int delete(ObjectiveTermInObjectiveKey key) throws SQLException {
        // Removes one link, leaving the objective term itself in place.
        return update("DELETE FROM objective_term_in_objective WHERE strategy_name = ? AND objective_name = ? AND objective_term_name = ?",
                key.getStrategyName(), key.getObjectiveName(), key.getObjectiveTermName());
    }

    public int deleteByObjectiveKey(ObjectiveKey key) throws SQLException {
        // Removes every term link of one objective.
        return update("DELETE FROM objective_term_in_objective WHERE strategy_name = ? AND objective_name = ?", key.getStrategyName(),
                key.getObjectiveName());
    }

    public int deleteByStrategyName(String strategyName) throws SQLException {
        // Removes the links of every objective of the strategy.
        return update("DELETE FROM objective_term_in_objective WHERE strategy_name = ?", strategyName);
    }
}
