package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.CountryDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * The countries, by two-letter ISO code; three-letter codes and descriptions are unique too.
 */
public class CountryDAO extends AbstractJdbcDAO {

    private static final String SELECT = "SELECT country_id, iso_country_code2, iso_country_code3, description, gmt_offset FROM country ";

    public List<CountryDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY iso_country_code3", CountryDTO.class);
    }

    public CountryDTO findByIsoCountryCode2(String isoCountryCode2) throws SQLException {
        return queryForBean(SELECT + "WHERE iso_country_code2 = ?", CountryDTO.class, isoCountryCode2);
    }

    public CountryDTO findByIsoCountryCode3(String isoCountryCode3) throws SQLException {
        return queryForBean(SELECT + "WHERE iso_country_code3 = ?", CountryDTO.class, isoCountryCode3);
    }

    public List<CountryDTO> findFilteredByIsoCode3(Set<String> isoCountryCodes3) throws SQLException {
        return queryForBeans(SELECT + "WHERE iso_country_code3 = ANY(?) ORDER BY iso_country_code3", CountryDTO.class,
                array("varchar", isoCountryCodes3));
    }

    /**
     * Inserts the countries or updates those with the same two-letter code. A three-letter code or
     * description taken by another country fails with UniqueException.
     */
    public void saveOrUpdateBatch(List<CountryDTO> dtos) throws SQLException {
        List<Object[]> rows = Lists.newArrayList();
        for (CountryDTO dto : dtos) {
            rows.add(new Object[] { dto.getIsoCountryCode2(), dto.getIsoCountryCode3(), dto.getDescription(), dto.getGmtOffset() });
        }
        batchUpdate("INSERT INTO country (iso_country_code2, iso_country_code3, description, gmt_offset) VALUES (?, ?, ?, ?) "
                + "ON CONFLICT (iso_country_code2) DO UPDATE SET iso_country_code3 = EXCLUDED.iso_country_code3, "
                + "description = EXCLUDED.description, gmt_offset = EXCLUDED.gmt_offset", rows);
    }

    /**
     * Fails with ForeignKeyException while data refers to one of the countries.
     */
    public int deleteByIsoCode2sInBatch(Set<String> isoCountryCodes2) throws SQLException {
        return update("DELETE FROM country WHERE iso_country_code2 = ANY(?)", array("varchar", isoCountryCodes2));
    }
}
