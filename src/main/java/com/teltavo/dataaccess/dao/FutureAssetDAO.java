package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.FutureAssetDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Future assets with the benchmark and composite asset whose compositions stand for them. The
 * asset row must exist first.
 */
public class FutureAssetDAO extends AbstractJdbcDAO {

    private static final String SELECT = "SELECT f.asset_id, a.primary_symbol, f.benchmark_representing_futures, "
            + "f.composite_asset_representing_futures, c.constituents_column_display_name AS comp_asset_composition_attribute_name "
            + "FROM future_asset f JOIN asset a ON a.asset_id = f.asset_id "
            + "LEFT JOIN asset ca ON ca.primary_symbol = f.composite_asset_representing_futures "
            + "LEFT JOIN composite_asset c ON c.asset_id = ca.asset_id ";

    public List<FutureAssetDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY a.primary_symbol", FutureAssetDTO.class);
    }

    public FutureAssetDTO findById(String primarySymbol) throws SQLException {
        return queryForBean(SELECT + "WHERE a.primary_symbol = ?", FutureAssetDTO.class, primarySymbol);
    }

    public void insertBatch(List<FutureAssetDTO> dtos) throws SQLException {
        List<Object[]> rows = Lists.newArrayList();
        for (FutureAssetDTO dto : dtos) {
            rows.add(new Object[] { dto.getBenchmarkRepresentingFutures(), dto.getCompositeAssetRepresentingFutures(), dto.getPrimarySymbol() });
        }
        batchUpdate("INSERT INTO future_asset (asset_id, benchmark_representing_futures, composite_asset_representing_futures) "
                + "SELECT asset_id, ?, ? FROM asset WHERE primary_symbol = ? ON CONFLICT (asset_id) DO UPDATE SET "
                + "benchmark_representing_futures = EXCLUDED.benchmark_representing_futures, "
                + "composite_asset_representing_futures = EXCLUDED.composite_asset_representing_futures", rows);
    }

    /**
     * The benchmark standing for the future, or null. The link is not dated, so every date of a
     * look-back gives the same benchmark.
     */
    public String getUnderlyingBenchmarkSymbol(String primarySymbol, LocalDate date) throws SQLException {
        return queryForValue("SELECT f.benchmark_representing_futures FROM future_asset f JOIN asset a ON a.asset_id = f.asset_id "
                + "WHERE a.primary_symbol = ?", String.class, primarySymbol);
    }

    /**
     * The composite asset standing for the future, or null; not dated either.
     */
    public String getUnderlyingCompositeSymbol(String primarySymbol, LocalDate date) throws SQLException {
        return queryForValue("SELECT f.composite_asset_representing_futures FROM future_asset f JOIN asset a ON a.asset_id = f.asset_id "
                + "WHERE a.primary_symbol = ?", String.class, primarySymbol);
    }
}
