/*
 * Marks assets as composite by asset id and names the attribute column that holds their
 * constituents. Callers work with primary symbols. Every query and write turns a symbol into an
 * asset id through the asset table. Single rows and batches use the same upsert statement.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.CompositeAssetDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;

/**
 * Composite assets: assets whose constituents and weights are the values of an attribute. The
 * asset row must exist first.
 */
public class CompositeAssetDAO extends AbstractJdbcDAO {

    /**
     * Joins asset to expose the primary symbol in place of the stored asset id. The trailing space
     * lets callers append clauses.
     */
    private static final String SELECT = "SELECT c.asset_id, a.primary_symbol, c.constituents_column_display_name "
            + "FROM composite_asset c JOIN asset a ON a.asset_id = c.asset_id ";
    /**
     * INSERT ... SELECT resolves the symbol to an asset id. An unknown symbol selects no row, so
     * nothing is inserted and the count is 0 without an error. It binds the display name first,
     * then the symbol.
     */
    private static final String UPSERT = "INSERT INTO composite_asset (asset_id, constituents_column_display_name) "
            + "SELECT asset_id, ? FROM asset WHERE primary_symbol = ? "
            + "ON CONFLICT (asset_id) DO UPDATE SET constituents_column_display_name = EXCLUDED.constituents_column_display_name";

    public List<CompositeAssetDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY a.primary_symbol", CompositeAssetDTO.class);
    }

    public CompositeAssetDTO findById(String primarySymbol) throws SQLException {
        return queryForBean(SELECT + "WHERE a.primary_symbol = ?", CompositeAssetDTO.class, primarySymbol);
    }

    public CompositeAssetDTO findByCompositionAttributeName(String columnDisplayName) throws SQLException {
        // The column name is not the key here, so several assets may share it; their rows come
        // sorted by symbol.
        return queryForBean(SELECT + "WHERE c.constituents_column_display_name = ? ORDER BY a.primary_symbol", CompositeAssetDTO.class,
                columnDisplayName);
    }

    public void insertBatch(List<CompositeAssetDTO> dtos) throws SQLException {
        List<Object[]> rows = Lists.newArrayList();
        for (CompositeAssetDTO dto : dtos) {
            // The element order must match UPSERT's placeholders: display name, then symbol.
            rows.add(new Object[] { dto.getConstituentsColumnDisplayName(), dto.getPrimarySymbol() });
        }
        batchUpdate(UPSERT, rows);
    }

    public int saveOrUpdate(CompositeAssetDTO dto) throws SQLException {
        // Returns 0 when no asset has the symbol.
        return update(UPSERT, dto.getConstituentsColumnDisplayName(), dto.getPrimarySymbol());
    }

    /**
     * Deletes the composite row only; the asset row stays.
     */
    public int delete(String primarySymbol) throws SQLException {
        return update("DELETE FROM composite_asset c USING asset a WHERE a.asset_id = c.asset_id AND a.primary_symbol = ?", primarySymbol);
    }
}
