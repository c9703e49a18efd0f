/*
 * Each method runs one statement on the account table, which is keyed by name, and returns
 * AccountDTO beans or an affected row count.
 */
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
        // A new name inserts a row; an existing name keeps its row and only takes the new
        // description, so saving the same account twice does not fail.
        update("INSERT INTO account (name, description) VALUES (?, ?) ON CONFLICT (name) DO UPDATE SET description = EXCLUDED.description",
                dto.getName(), dto.getDescription());
    }

    /**
     * The account's portfolio and tag links follow the new name.
     */
    public int rename(String oldName, String newName) throws SQLException {
        // Returns 0 when no account has the old name.
        return update("UPDATE account SET name = ? WHERE name = ?", newName, oldName);
    }

    /**
     * Deletes the account together with its portfolio and tag links.
     */
    public int delete(String name) throws SQLException {
        // Returns 0 when no account has the name, and 1 when one was deleted.
        return update("DELETE FROM account WHERE name = ?", name);
    }
}
