/*
 * Adapts the generic tag-link manager to portfolios: it builds the portfolio-tag DTO and key from
 * a portfolio name and a Tag, reads the portfolio name back from a DTO, and forwards delete and
 * save-or-update to PortfolioTagDAO as overrides of the base class's hooks.
 */
package com.teltavo.datacontroller.internal.manager.tag;

import com.teltavo.dataaccess.dao.IEntityWithTagsSearchablesByNameDAO;
import com.teltavo.dataaccess.dao.PortfolioTagDAO;
import com.teltavo.dataaccess.dto.PortfolioTagDTO;
import com.teltavo.dataaccess.key.PortfolioTagKey;
import com.teltavo.model.Tag;

import java.sql.SQLException;

import javax.inject.Inject;

public class PortfolioTagManager extends AbstractEntityWithTagsSearchablesByNameManager<PortfolioTagDTO, PortfolioTagKey> {

    private final PortfolioTagDAO dao;

    @Inject
    public PortfolioTagManager(final TagManager tagManager,
            final PortfolioTagDAO dao) {
        // The same DAO is handed to the base class under the IEntityWithTagsSearchablesByNameDAO
        // type and kept here as PortfolioTagDAO for the delete and save calls below.
        super(tagManager, (IEntityWithTagsSearchablesByNameDAO) dao);
        this.dao = dao;
    }

    @Override
    protected PortfolioTagDTO createDTO(String name, Tag tag) {
        PortfolioTagDTO dto = new PortfolioTagDTO();
        dto.setPortfolioName(name);
        dto.setTagName(tag.getName());
        dto.setTagDescription(tag.getDescription());
        return dto;
    }

    @Override
    protected PortfolioTagKey createKey(String name, Tag tag) {
        // Unlike createDTO, the key carries only the portfolio and tag names, not the tag
        // description.
        PortfolioTagKey key = new PortfolioTagKey();
        key.setPortfolioName(name);
        key.setTagName(tag.getName());
        return key;
    }

    @Override
    protected void delete(PortfolioTagKey key) throws SQLException {
        dao.delete(key);
    }

    @Override
    protected void saveOrUpdate(PortfolioTagDTO dto) throws SQLException {
        dao.saveOrUpdate(dto);
    }

    @Override
    protected String getEntityName(PortfolioTagDTO entity) {
        return entity.getPortfolioName();
    }

}
