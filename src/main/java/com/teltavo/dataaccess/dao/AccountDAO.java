package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.AccountDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

public class AccountDAO extends AbstractJdbcDAO {

    public List<AccountDTO> findAll() throws SQLException {
        return queryForBeans("SELECT name, description FROM account ORDER BY name", AccountDTO.class);
    }

    public AccountDTO findByName(String name) throws SQLException {
        return queryForBean("SELECT name, description FROM account WHERE name = ?", AccountDTO.class, name);
    }

    public void saveOrUpdate(AccountDTO dto) throws SQLException {
        update("INSERT INTO account (name, description) VALUES (?, ?) ON CONFLICT (name) DO UPDATE SET description = EXCLUDED.description",
                dto.getName(), dto.getDescription());
    }
}
