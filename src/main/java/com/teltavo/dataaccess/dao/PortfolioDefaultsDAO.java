/*
 * Stores default parameters of portfolios as name/value rows kept in insertion order. Because
 * saveBatch only inserts, replacing a portfolio's defaults means calling deleteByPortfolio first;
 * otherwise old and new values both remain.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.PortfolioDefaultsDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The default parameters of portfolios, one row per value, read back in the order written.
 */
public class PortfolioDefaultsDAO extends AbstractJdbcDAO {

    public List<PortfolioDefaultsDTO> findByPortfolio(String portfolioName) throws SQLException {
        // Sorting by portfolio_defaults_id gives back values in the order they were inserted.
        return queryForBeans("SELECT portfolio_name, param_name, param_value FROM portfolio_defaults WHERE portfolio_name = ? "
                + "ORDER BY portfolio_defaults_id", PortfolioDefaultsDTO.class, portfolioName);
    }

    public void saveBatch(List<PortfolioDefaultsDTO> dtos) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (PortfolioDefaultsDTO dto : dtos) {
            // The three values follow the INSERT column order: portfolio, parameter name, value.
            rows.add(new Object[] { dto.getPortfolioName(), dto.getParamName(), dto.getParamValue() });
        }
        // A plain INSERT, so repeated parameter names are kept as separate rows.
        batchUpdate("INSERT INTO portfolio_defaults (portfolio_name, param_name, param_value) VALUES (?, ?, ?)", rows);
    }

    public int deleteByPortfolio(String portfolioName) throws SQLException {
        return update("DELETE FROM portfolio_defaults WHERE portfolio_name = ?", portfolioName);
    }
}
