/*
 * Reads and writes strategy headers, that is their option flags, date, constraint hierarchy and
 * access model. Finders LEFT JOIN entity_authorization_view so that owner, group and permission
 * come back with each strategy. saveOrUpdate upserts by name and passes the access model through
 * save_entity_authorization. rename moves the name and stores the options, and delete removes the
 * strategy together with its entity_authorization row in a single statement.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.StrategyDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

/**
 * Strategy headers with their options and access models. The strategy's parts refer to it by
 * name and follow a rename.
 */
public class StrategyDAO extends AbstractJdbcDAO implements AuthorizationDAO<String> {

    /**
     * strategy_date is aliased to date; the LEFT JOIN still lists strategies that have no
     * authorization row, with null owner, group and permission.
     */
    private static final String SELECT = "SELECT s.name, s.description, s.strategy_date AS date, s.allow_grandfathering, s.allow_shorting, "
            + "s.allow_crossover, s.ignore_round_lots, s.ignore_compliance, s.constraint_hierarchy, a.owner_username, a.group_name, "
            + "a.permission_type_name FROM strategy s LEFT JOIN entity_authorization_view a ON a.authorization_id = s.authorization_id ";

    public List<StrategyDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY s.name", StrategyDTO.class);
    }

    public List<StrategyDTO> findAllByOwner(String ownerUsername) throws SQLException {
        // Filtering on a.owner_username leaves out strategies that have no authorization row.
        return queryForBeans(SELECT + "WHERE a.owner_username = ? ORDER BY s.name", StrategyDTO.class, ownerUsername);
    }

    public StrategyDTO findById(String name) throws SQLException {
        // Looks the strategy up by its unique name.
        return queryForBean(SELECT + "WHERE s.name = ?", StrategyDTO.class, name);
    }

    @Override
    public StrategyDTO findByKey(String name) throws SQLException {
        return findById(name);
    }

    public boolean exists(String name) throws SQLException {
        // EXISTS always yields a row, true or false, so a missing strategy gives false rather than
        // no result.
        return queryForValue("SELECT EXISTS (SELECT 1 FROM strategy WHERE name = ?)", Boolean.class, name);
    }

    /**
     * Inserts the strategy, or updates the one with the same name, with its access model.
     */
    public void saveOrUpdate(StrategyDTO dto) throws SQLException {
        // The subquery passes the current authorization_id of the same-named strategy, null for a
        // new one, to save_entity_authorization, whose result becomes the row's authorization_id.
        // The name is therefore bound twice, and the 13 values follow the placeholders: nine
        // columns, then name, owner, group and permission.
        update("INSERT INTO strategy (name, description, strategy_date, allow_grandfathering, allow_shorting, allow_crossover, "
                + "ignore_round_lots, ignore_compliance, constraint_hierarchy, authorization_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, "
                + "save_entity_authorization((SELECT authorization_id FROM strategy WHERE name = ?), ?, ?, ?)) "
                + "ON CONFLICT (name) DO UPDATE SET description = EXCLUDED.description, strategy_date = EXCLUDED.strategy_date, "
                + "allow_grandfathering = EXCLUDED.allow_grandfathering, allow_shorting = EXCLUDED.allow_shorting, "
                + "allow_crossover = EXCLUDED.allow_crossover, ignore_round_lots = EXCLUDED.ignore_round_lots, "
                + "ignore_compliance = EXCLUDED.ignore_compliance, constraint_hierarchy = EXCLUDED.constraint_hierarchy, "
                + "authorization_id = EXCLUDED.authorization_id",
                dto.getName(), dto.getDescription(), dto.getDate(), dto.isAllowGrandfathering(), dto.isAllowShorting(), dto.isAllowCrossover(),
                dto.isIgnoreRoundLots(), dto.isIgnoreCompliance(), dto.isConstraintHierarchy(), dto.getName(), dto.getOwnerUsername(),
                dto.getGroupName(), dto.getPermissionTypeName());
    }

    /**
     * Renames the strategy from the DTO's old name to its name and stores its options.
     */
    public int rename(StrategyDTO dto) throws SQLException {
        // Matches on getOldName and writes getName. Description, date and access model are left
        // unchanged. When no strategy has the old name, the result is 0.
        return update("UPDATE strategy SET name = ?, allow_grandfathering = ?, allow_shorting = ?, allow_crossover = ?, "
                + "ignore_round_lots = ?, ignore_compliance = ?, constraint_hierarchy = ? WHERE name = ?", dto.getName(),
                dto.isAllowGrandfathering(), dto.isAllowShorting(), dto.isAllowCrossover(), dto.isIgnoreRoundLots(), dto.isIgnoreCompliance(),
                dto.isConstraintHierarchy(), dto.getOldName());
    }

    /**
     * Deletes the strategy together with its access model.
     */
    public int delete(String name) throws SQLException {
        // The CTE deletes the strategy and hands its authorization_id to the outer DELETE. The
        // reported count is the outer one, so a strategy whose authorization_id is null is removed
        // yet reports 0.
        return update("WITH d AS (DELETE FROM strategy WHERE name = ? RETURNING authorization_id) "
                + "DELETE FROM entity_authorization WHERE authorization_id IN (SELECT authorization_id FROM d)", name);
    }
}
