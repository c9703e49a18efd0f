package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dto.PortfolioDataDTO;
import com.teltavo.dataaccess.key.PortfolioDataKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

/**
 * The dated rows of portfolios. A null date bound leaves that end of a range open; the generation
 * of a row is keyed by (date, portfolio id), where a null date means all dates of the portfolio.
 */
public class PortfolioDataDAO extends AbstractJdbcDAO implements GenerationDAO<Pair<LocalDate, Integer>, Integer> {

    private static final String COLUMNS = "d.portfolio_id, d.portfolio_date, d.portfolio_ref_size_value, "
            + "d.portfolio_ref_size_currency_id, d.last_modified_by_user";
    private static final String DATE_RANGE = "(CAST(? AS date) IS NULL OR d.portfolio_date >= ?) AND (CAST(? AS date) IS NULL OR d.portfolio_date <= ?)";

    /**
     * True when a portfolio header has this name.
     */
    public boolean exists(String portfolioName) throws SQLException {
        return queryForValue("SELECT EXISTS (SELECT 1 FROM portfolio WHERE name = ?)", Boolean.class, portfolioName);
    }

    public PortfolioDataDTO findById(PortfolioDataKey key) throws SQLException {
        return queryForBean("SELECT " + COLUMNS + " FROM portfolio_data d WHERE d.portfolio_id = ? AND d.portfolio_date = ?",
                PortfolioDataDTO.class, key.getPortfolioId(), key.getPortfolioDate());
    }

    /**
     * The rows of the named portfolio (of every portfolio when null) in the date range, by name and
     * date.
     */
    public List<PortfolioDataDTO> findAllDynamic(String portfolioName, LocalDate startDate, LocalDate endDate) throws SQLException {
        return queryForBeans("SELECT " + COLUMNS + " FROM portfolio_data d JOIN portfolio p ON p.portfolio_id = d.portfolio_id "
                + "WHERE (CAST(? AS varchar) IS NULL OR p.name = ?) AND " + DATE_RANGE + " ORDER BY p.name, d.portfolio_date",
                PortfolioDataDTO.class, portfolioName, portfolioName, startDate, startDate, endDate, endDate);
    }

    /**
     * The distinct dates of the named portfolio (of every portfolio when null), ascending.
     */
    public List<LocalDate> findDatesPresent(String portfolioName, LocalDate startDate, LocalDate endDate) throws SQLException {
        return queryForColumn("SELECT DISTINCT d.portfolio_date FROM portfolio_data d JOIN portfolio p ON p.portfolio_id = d.portfolio_id "
                + "WHERE (CAST(? AS varchar) IS NULL OR p.name = ?) AND " + DATE_RANGE + " ORDER BY d.portfolio_date",
                LocalDate.class, portfolioName, portfolioName, startDate, startDate, endDate, endDate);
    }

    /**
     * The distinct dates of the named portfolios, ascending.
     */
    public List<LocalDate> findDatesPresent(Collection<String> portfolioNames, LocalDate startDate, LocalDate endDate) throws SQLException {
        return queryForColumn("SELECT DISTINCT d.portfolio_date FROM portfolio_data d JOIN portfolio p ON p.portfolio_id = d.portfolio_id "
                + "WHERE p.name = ANY(?) AND " + DATE_RANGE + " ORDER BY d.portfolio_date",
                LocalDate.class, array("varchar", portfolioNames), startDate, startDate, endDate, endDate);
    }

    /**
     * The first and last dates of the portfolio within the bounds, keyed "mindate" and "maxdate";
     * empty when it has no date there.
     */
    public Map<String, LocalDate> getDateRange(String portfolioName, LocalDate minDate, LocalDate maxDate) throws SQLException {
        return queryForObject("SELECT min(d.portfolio_date) AS mindate, max(d.portfolio_date) AS maxdate "
                + "FROM portfolio_data d JOIN portfolio p ON p.portfolio_id = d.portfolio_id WHERE p.name = ? AND " + DATE_RANGE,
                DateRanges::read, portfolioName, minDate, minDate, maxDate, maxDate);
    }

    /**
     * Inserts the row or replaces the one of the same portfolio and date.
     */
    public void saveOrUpdate(PortfolioDataDTO dto) throws SQLException {
        update("INSERT INTO portfolio_data (portfolio_id, portfolio_date, portfolio_ref_size_value, portfolio_ref_size_currency_id, "
                + "last_modified_by_user) VALUES (?, ?, ?, ?, ?) ON CONFLICT (portfolio_id, portfolio_date) DO UPDATE SET "
                + "portfolio_ref_size_value = EXCLUDED.portfolio_ref_size_value, "
                + "portfolio_ref_size_currency_id = EXCLUDED.portfolio_ref_size_currency_id, "
                + "last_modified_by_user = EXCLUDED.last_modified_by_user, last_modified_date = now(), "
                + "generation = nextval('portfolio_generation_seq')",
                dto.getPortfolioId(), dto.getPortfolioDate(), dto.getPortfolioRefSizeValue(), dto.getPortfolioRefSizeCurrencyId(),
                dto.getLastModifiedByUser());
    }

    /**
     * Deletes the row of the key's date, or every row of the portfolio when the date is null.
     */
    public int delete(PortfolioDataKey key) throws SQLException {
        return update("DELETE FROM portfolio_data WHERE portfolio_id = ? AND (CAST(? AS date) IS NULL OR portfolio_date = ?)",
                key.getPortfolioId(), key.getPortfolioDate(), key.getPortfolioDate());
    }

    @Override
    public IGeneration findGeneration(Pair<LocalDate, Integer> key) throws SQLException {
        Long generation = queryForValue("SELECT max(generation) FROM portfolio_data "
                + "WHERE portfolio_id = ? AND (CAST(? AS date) IS NULL OR portfolio_date = ?)",
                Long.class, key.getRight(), key.getLeft(), key.getLeft());
        return generation == null ? null : IGeneration.of(generation);
    }

    @Override
    public void increaseGeneration(Pair<LocalDate, Integer> key, Integer userId) throws SQLException {
        update("UPDATE portfolio_data SET generation = nextval('portfolio_generation_seq'), last_modified_by_user = ?, "
                + "last_modified_date = now() WHERE portfolio_id = ? AND (CAST(? AS date) IS NULL OR portfolio_date = ?)",
                userId, key.getRight(), key.getLeft(), key.getLeft());
    }
}
