package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.BaseNameDescDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;

/**
 * The name and description of what the primary symbols of the assets are (a ticker, an internal
 * id...), kept in a single row.
 */
public class PrimarySymbolDAO extends AbstractJdbcDAO {

    /**
     * The stored row, or null when none was saved.
     */
    public BaseNameDescDTO find() throws SQLException {
        return queryForBean("SELECT name, description FROM primary_symbol_info", BaseNameDescDTO.class);
    }

    public void saveOrUpdate(BaseNameDescDTO dto) throws SQLException {
        update("INSERT INTO primary_symbol_info (only_row, name, description) VALUES (true, ?, ?) "
                + "ON CONFLICT (only_row) DO UPDATE SET name = EXCLUDED.name, description = EXCLUDED.description", dto.getName(),
                dto.getDescription());
    }
}
