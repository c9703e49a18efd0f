package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dto.PortfolioBaseAuthotizationDTO;
import com.teltavo.dataaccess.dto.PortfolioDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Portfolio headers. Every write takes a fresh value of the generation sequence, so a header that
 * changes, or is deleted and made again, never shows a generation that was seen before.
 */
public class PortfolioDAO extends AbstractJdbcDAO implements AuthorizationDAO<String>, GenerationDAO<String, String> {

    private static final String SELECT = "SELECT p.portfolio_id, p.name, p.description, p.portfolio_type_name, "
            + "p.portfolio_ref_value_type_name, p.holdings_column_display_name, a.owner_username, a.group_name, a.permission_type_name, "
            + "p.last_modified_by_user FROM portfolio p LEFT JOIN entity_authorization_view a ON a.authorization_id = p.authorization_id ";

    public List<PortfolioDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY p.name", PortfolioDTO.class);
    }

    public PortfolioDTO findById(Integer portfolioId) throws SQLException {
        return queryForBean(SELECT + "WHERE p.portfolio_id = ?", PortfolioDTO.class, portfolioId);
    }

    public PortfolioDTO findByPortfolioName(String name) throws SQLException {
        return queryForBean(SELECT + "WHERE p.name = ?", PortfolioDTO.class, name);
    }

    @Override
    public PortfolioDTO findByKey(String name) throws SQLException {
        return findByPortfolioName(name);
    }

    public Integer findIdByName(String name) throws SQLException {
        return queryForValue("SELECT portfolio_id FROM portfolio WHERE name = ?", Integer.class, name);
    }

    /**
     * The factor mimicking portfolios of a risk model: those named after the model, as in
     * "US1.Momentum" for model "US1".
     */
    public List<PortfolioDTO> findFMPsByModelName(String modelName) throws SQLException {
        return queryForBeans(SELECT + "WHERE starts_with(p.name, CAST(? AS varchar) || '.') ORDER BY p.name",
                PortfolioDTO.class, modelName);
    }

    /**
     * The names and access models of the portfolios with the tag (any when null) and the owner
     * (any when null).
     */
    public Set<PortfolioBaseAuthotizationDTO> findAllByTagAndOwnerDynamic(String tagName, String ownerUsername) throws SQLException {
        List<PortfolioBaseAuthotizationDTO> dtos = queryForBeans(
                "SELECT p.name, p.holdings_column_display_name, a.owner_username, a.group_name, a.permission_type_name FROM portfolio p "
                        + "LEFT JOIN entity_authorization_view a ON a.authorization_id = p.authorization_id "
                        + "WHERE (CAST(? AS varchar) IS NULL OR EXISTS (SELECT 1 FROM portfolio_tag pt WHERE pt.portfolio_name = p.name AND pt.tag_name = ?)) "
                        + "AND (CAST(? AS varchar) IS NULL OR a.owner_username = ?) ORDER BY p.name",
                PortfolioBaseAuthotizationDTO.class, tagName, tagName, ownerUsername, ownerUsername);
        return Sets.newLinkedHashSet(dtos);
    }

    /**
     * Inserts the header, or updates the one with the same name, with its access model, and returns
     * it as stored (with its id).
     */
    public PortfolioDTO saveOrUpdate(PortfolioDTO dto) throws SQLException {
        Integer id = queryForValue("INSERT INTO portfolio (name, description, portfolio_type_name, portfolio_ref_value_type_name, "
                + "holdings_column_display_name, last_modified_by_user, authorization_id) VALUES (?, ?, ?, ?, ?, ?, "
                + "save_entity_authorization((SELECT authorization_id FROM portfolio WHERE name = ?), ?, ?, ?)) "
                + "ON CONFLICT (name) DO UPDATE SET description = EXCLUDED.description, portfolio_type_name = EXCLUDED.portfolio_type_name, "
                + "portfolio_ref_value_type_name = EXCLUDED.portfolio_ref_value_type_name, "
                + "holdings_column_display_name = EXCLUDED.holdings_column_display_name, last_modified_by_user = EXCLUDED.last_modified_by_user, "
                + "authorization_id = EXCLUDED.authorization_id, last_modified_date = now(), "
                + "generation = nextval('portfolio_generation_seq') RETURNING portfolio_id",
                Integer.class, dto.getName(), dto.getDescription(), dto.getPortfolioTypeName(), dto.getPortfolioRefValueTypeName(),
                dto.getHoldingsColumnDisplayName(), dto.getLastModifiedByUser(), dto.getName(), dto.getOwnerUsername(), dto.getGroupName(),
                dto.getPermissionTypeName());
        return findById(id);
    }

    /**
     * Renames the header; its data rows, tags and defaults follow it.
     */
    public int rename(String oldName, String newName) throws SQLException {
        return update("UPDATE portfolio SET name = ?, generation = nextval('portfolio_generation_seq'), last_modified_date = now() "
                + "WHERE name = ?", newName, oldName);
    }

    /**
     * Deletes the header together with its access model.
     */
    public int delete(Integer portfolioId) throws SQLException {
        return update("WITH d AS (DELETE FROM portfolio WHERE portfolio_id = ? RETURNING authorization_id) "
                + "DELETE FROM entity_authorization WHERE authorization_id IN (SELECT authorization_id FROM d)", portfolioId);
    }
    @Override
    public IGeneration findGeneration(String name) throws SQLException {
        Long generation = queryForValue("SELECT generation FROM portfolio WHERE name = ?", Long.class, name);
        return generation == null ? null : IGeneration.of(generation);
    }

    @Override
    public void increaseGeneration(String name, String username) throws SQLException {
        update("UPDATE portfolio SET generation = nextval('portfolio_generation_seq'), last_modified_by_user = ?, "
                + "last_modified_date = now() WHERE name = ?", username, name);
    }
}
