package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.CurrencyDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;

/**
 * The currencies, by ISO code. Data tables refer to them by currency id.
 */
public class CurrencyDAO extends AbstractJdbcDAO {

    private static final String SELECT = "SELECT currency_id, iso_code, description FROM currency ";

    public List<CurrencyDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY iso_code", CurrencyDTO.class);
    }

    public CurrencyDTO findByIsoCode(String isoCode) throws SQLException {
        return queryForBean(SELECT + "WHERE iso_code = ?", CurrencyDTO.class, isoCode);
    }

    /**
     * Inserts the currencies; one already stored is left as it is.
     */
    public void insertBatch(List<CurrencyDTO> dtos) throws SQLException {
        List<Object[]> rows = Lists.newArrayList();
        for (CurrencyDTO dto : dtos) {
            rows.add(new Object[] { dto.getIsoCode(), dto.getDescription() });
        }
        batchUpdate("INSERT INTO currency (iso_code, description) VALUES (?, ?) ON CONFLICT (iso_code) DO NOTHING", rows);
    }

    /**
     * Fails with ForeignKeyException while data refers to the currency.
     */
    public int deleteByIsoCode(String isoCode) throws SQLException {
        return update("DELETE FROM currency WHERE iso_code = ?", isoCode);
    }
}
