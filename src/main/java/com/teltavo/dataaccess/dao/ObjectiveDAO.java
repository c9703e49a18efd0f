/*
 * Reads, upserts and deletes the objectives of strategies, each identified by its strategy name
 * together with its objective name. Reads share one column list and append their own WHERE clause,
 * and saveBatch uses the (strategy_name, objective_name) conflict target so that resaving a known
 * objective changes it in place.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ObjectiveDTO;
import com.teltavo.dataaccess.key.ObjectiveKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The objectives of strategies.
 */
public class ObjectiveDAO extends AbstractJdbcDAO {

    /**
     * The trailing space lets each finder append its WHERE clause directly.
     */
    private static final String SELECT = "SELECT strategy_name, objective_name, target, active FROM objective ";

    public ObjectiveDTO findById(ObjectiveKey key) throws SQLException {
        // Values are bound in placeholder order, strategy name first, then objective name.
        return queryForBean(SELECT + "WHERE strategy_name = ? AND objective_name = ?", ObjectiveDTO.class, key.getStrategyName(),
                key.getObjectiveName());
    }

    public List<ObjectiveDTO> findAllByStrategyName(String strategyName) throws SQLException {
        // Sorting by objective_name gives callers a stable order within one strategy.
        return queryForBeans(SELECT + "WHERE strategy_name = ? ORDER BY objective_name", ObjectiveDTO.class, strategyName);
    }

    /**
     * Inserts the objectives, updating those that already exist.
     */
    public void saveBatch(List<ObjectiveDTO> dtos) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (ObjectiveDTO dto : dtos) {
            // The array order must match the INSERT column order below: strategy, objective,
            // target, active.
            rows.add(new Object[] { dto.getStrategyName(), dto.getObjectiveName(), dto.getTarget(), dto.isActive() });
        }
        // PostgreSQL needs a unique index on exactly these two columns for this conflict target;
        // EXCLUDED holds the incoming row, so only target and active change on a repeat.
        batchUpdate("INSERT INTO objective (strategy_name, objective_name, target, active) VALUES (?, ?, ?, ?) "
                + "ON CONFLICT (strategy_name, objective_name) DO UPDATE SET target = EXCLUDED.target, active = EXCLUDED.active", rows);
    }

    public int delete(ObjectiveKey key) throws SQLException {
        // Both key parts must match, so only one objective is removed.
        return update("DELETE FROM objective WHERE strategy_name = ? AND objective_name = ?", key.getStrategyName(), key.getObjectiveName());
    }

    public int deleteByStrategyName(String strategyName) throws SQLException {
        return update("DELETE FROM objective WHERE strategy_name = ?", strategyName);
    }
}
