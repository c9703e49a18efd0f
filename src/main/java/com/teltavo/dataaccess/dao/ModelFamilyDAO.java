/*
 * Lists model family names in alphabetical order and adds new ones without changing existing rows.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ModelFamilyDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

/**
 * The model families (trading regions) that have a trading calendar.
 */
public class ModelFamilyDAO extends AbstractJdbcDAO {

    public List<ModelFamilyDTO> findAll() throws SQLException {
        return queryForBeans("SELECT model_family_name FROM model_family ORDER BY model_family_name", ModelFamilyDTO.class);
    }

    public void saveOrUpdate(ModelFamilyDTO dto) throws SQLException {
        // ON CONFLICT DO NOTHING makes saving an existing family a no-op, so repeated saves leave
        // one row.
        update("INSERT INTO model_family (model_family_name) VALUES (?) ON CONFLICT DO NOTHING", dto.getModelFamilyName());
    }
}
