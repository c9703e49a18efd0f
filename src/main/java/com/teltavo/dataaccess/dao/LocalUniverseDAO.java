/*
 * Reads, batch-inserts and deletes the ordered include and exclude entries of a strategy's local
 * universe, all keyed by strategy name. saveBatch only inserts and adds to whatever entries the
 * strategy already has. To replace a universe, call deleteByStrategyName first and then saveBatch.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.LocalUniverseDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The include and exclude entries of strategies' local universes, by position.
 */
public class LocalUniverseDAO extends AbstractJdbcDAO {

    public List<LocalUniverseDTO> findAllByStrategyName(String strategyName) throws SQLException {
        // Rows come back sorted by element_position, so callers get the entries in their stored
        // sequence.
        return queryForBeans("SELECT strategy_name, element_name, element_type, element_action, element_position FROM local_universe "
                + "WHERE strategy_name = ? ORDER BY element_position", LocalUniverseDTO.class, strategyName);
    }

    public void saveBatch(List<LocalUniverseDTO> dtos) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (LocalUniverseDTO dto : dtos) {
            // The array order must match the INSERT column list below: strategy, element name,
            // type, action, position.
            rows.add(new Object[] { dto.getStrategyName(), dto.getElementName(), dto.getElementType(), dto.getElementAction(),
                dto.getElementPosition() });
        }
        // Each DTO becomes one parameter row of a single batched INSERT.
        batchUpdate("INSERT INTO local_universe (strategy_name, element_name, element_type, element_action, element_position) "
                + "VALUES (?, ?, ?, ?, ?)", rows);
    }

    public int deleteByStrategyName(String strategyName) throws SQLException {
        return update("DELETE FROM local_universe WHERE strategy_name = ?", strategyName);
    }
}
