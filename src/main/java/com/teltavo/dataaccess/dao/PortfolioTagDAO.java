/*
 * Reads and edits the links between portfolios and tags. The finders join the tag table for
 * descriptions or filter by tag and owner, and return sorted results. Each write raises the
 * portfolio's generation from portfolio_generation_seq, but only when the link table actually
 * changed.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.PortfolioTagDTO;
import com.teltavo.dataaccess.key.PortfolioTagKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * The links between portfolios and tags. Adding or removing a link raises the portfolio's
 * generation, since tags are part of the cached portfolio entity.
 */
public class PortfolioTagDAO extends AbstractJdbcDAO implements IEntityWithTagsSearchablesByNameDAO<PortfolioTagDTO, PortfolioTagKey> {

    /**
     * The inner join drops any link whose tag has no row in tag.
     */
    private static final String SELECT = "SELECT pt.portfolio_name, pt.tag_name, t.description AS tag_description "
            + "FROM portfolio_tag pt JOIN tag t ON t.name = pt.tag_name ";
    /**
     * Takes a fresh sequence value rather than adding one, so the new generation differs from any
     * value seen before.
     */
    private static final String RAISE_GENERATION =
            "UPDATE portfolio SET generation = nextval('portfolio_generation_seq') WHERE name = ?";

    @Override
    public List<PortfolioTagDTO> findAllTagsPresent(String portfolioName) throws SQLException {
        // Tags of one portfolio, sorted by tag name.
        return queryForBeans(SELECT + "WHERE pt.portfolio_name = ? ORDER BY pt.tag_name", PortfolioTagDTO.class, portfolioName);
    }

    @Override
    public List<PortfolioTagDTO> findAllTagsPresentByNameList(Set<String> portfolioNames) throws SQLException {
        // The name set is bound as one varchar array for ANY, so a single query serves any number
        // of portfolios.
        return queryForBeans(SELECT + "WHERE pt.portfolio_name = ANY(?) ORDER BY pt.portfolio_name, pt.tag_name", PortfolioTagDTO.class,
                array("varchar", portfolioNames));
    }

    @Override
    public SortedSet<String> findAllNamesByTag(String tagName) throws SQLException {
        // Loading the names into a TreeSet sorts them in natural String order.
        return Sets.newTreeSet(queryForColumn("SELECT portfolio_name FROM portfolio_tag WHERE tag_name = ?", String.class, tagName));
    }

    @Override
    public SortedSet<String> findNamesByTagAndOwner(String tagName, String ownerUsername) throws SQLException {
        // Each nullable filter is bound twice, once for the IS NULL test and once for the
        // comparison. With tag null, any portfolio with at least one tag matches, and DISTINCT
        // keeps one row per name. With an owner given, portfolios without an authorization row
        // drop out, because a null owner_username never equals it.
        return Sets.newTreeSet(queryForColumn("SELECT DISTINCT p.name FROM portfolio p "
                + "JOIN portfolio_tag pt ON pt.portfolio_name = p.name "
                + "LEFT JOIN entity_authorization_view a ON a.authorization_id = p.authorization_id "
                + "WHERE (CAST(? AS varchar) IS NULL OR pt.tag_name = ?) AND (CAST(? AS varchar) IS NULL OR a.owner_username = ?)",
                String.class, tagName, tagName, ownerUsername, ownerUsername));
    }

    public void saveOrUpdate(PortfolioTagDTO dto) throws SQLException {
        // ON CONFLICT DO NOTHING makes the insert report 0 rows when the link already exists,
        // which keeps the generation unchanged.
        if (update("INSERT INTO portfolio_tag (portfolio_name, tag_name) VALUES (?, ?) ON CONFLICT DO NOTHING", dto.getPortfolioName(),
                dto.getTagName()) > 0) {
            // Runs only after a real insert.
            update(RAISE_GENERATION, dto.getPortfolioName());
        }
    }

    public void delete(PortfolioTagKey key) throws SQLException {
        // A delete that matched nothing reports 0, so the generation is raised only when a link
        // was removed.
        if (update("DELETE FROM portfolio_tag WHERE portfolio_name = ? AND tag_name = ?", key.getPortfolioName(), key.getTagName()) > 0) {
            update(RAISE_GENERATION, key.getPortfolioName());
        }
    }
}
