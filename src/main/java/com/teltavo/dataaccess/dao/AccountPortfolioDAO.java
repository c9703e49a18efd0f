/*
 * Each method runs one statement on account_portfolio, where a link is the pair of account name
 * and portfolio name.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.AccountPortfolioDTO;
import com.teltavo.dataaccess.key.AccountPortfolioKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

/**
 * The portfolios that belong to each account, by name.
 */
public class AccountPortfolioDAO extends AbstractJdbcDAO {

    public List<AccountPortfolioDTO> findAllByAccount(String accountName) throws SQLException {
        // Ordered by portfolio name, so the list has a stable order for one account.
        return queryForBeans("SELECT account_name, portfolio_name FROM account_portfolio WHERE account_name = ? ORDER BY portfolio_name",
                AccountPortfolioDTO.class, accountName);
    }

    public void saveOrUpdate(AccountPortfolioDTO dto) throws SQLException {
        // Saving a link that already exists does nothing, because no conflict target is given and
        // any conflict is skipped rather than raising an error.
        update("INSERT INTO account_portfolio (account_name, portfolio_name) VALUES (?, ?) ON CONFLICT DO NOTHING",
                dto.getAccountName(), dto.getPortfolioName());
    }

    public int delete(AccountPortfolioKey key) throws SQLException {
        // Returns 0 when the pair is not linked.
        return update("DELETE FROM account_portfolio WHERE account_name = ? AND portfolio_name = ?", key.getAccountName(),
                key.getPortfolioName());
    }
}
