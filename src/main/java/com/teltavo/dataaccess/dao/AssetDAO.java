package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.AssetDTO;
import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.teltavo.db.commons.type.DataTableType;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.joda.time.LocalDate;

/**
 * The assets, by primary symbol. An asset is present on a date when it has a row in a market asset
 * data table on that date.
 */
public class AssetDAO extends AbstractJdbcDAO {

    private static final String SELECT = "SELECT a.asset_id, a.primary_symbol, a.asset_type FROM asset a ";

    @Inject
    private DataTableDirectoryDAO tableDirectoryDAO;

    public List<AssetDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY a.primary_symbol", AssetDTO.class);
    }

    public Map<String, AssetDTO> findAllAsMap() throws SQLException {
        Map<String, AssetDTO> map = Maps.newHashMap();
        for (AssetDTO dto : findAll()) {
            map.put(dto.getPrimarySymbol(), dto);
        }
        return map;
    }

    public AssetDTO findByPrimarySymbol(String primarySymbol) throws SQLException {
        return queryForBean(SELECT + "WHERE a.primary_symbol = ?", AssetDTO.class, primarySymbol);
    }

    /**
     * The assets present on at least one date of the range; a null bound leaves that side open.
     */
    public List<AssetDTO> findByDateRange(LocalDate startDate, LocalDate endDate) throws SQLException {
        return findByDateRangeAndType(startDate, endDate, null);
    }

    /**
     * As findByDateRange, restricted to one asset type (any when null).
     */
    public List<AssetDTO> findByDateRangeAndType(LocalDate startDate, LocalDate endDate, String assetType) throws SQLException {
        List<String> tables = tableDirectoryDAO.findAllTableNamesByTableType(DataTableType.MARKET_ASSET);
        if (tables.isEmpty()) {
            return Lists.newArrayList();
        }
        StringBuilder sql = new StringBuilder(SELECT).append("WHERE a.asset_id IN (");
        List<Object> params = Lists.newArrayList();
        for (int i = 0; i < tables.size(); i++) {
            if (i > 0) {
                sql.append(" UNION ");
            }
            sql.append("SELECT asset_id FROM ").append(DataTableSchema.checkIdentifier(tables.get(i)))
                    .append(" WHERE (CAST(? AS date) IS NULL OR dt >= ?) AND (CAST(? AS date) IS NULL OR dt <= ?)");
            params.add(startDate);
            params.add(startDate);
            params.add(endDate);
            params.add(endDate);
        }
        sql.append(") AND (CAST(? AS varchar) IS NULL OR a.asset_type = ?) ORDER BY a.primary_symbol");
        params.add(assetType);
        params.add(assetType);
        return queryForBeans(sql.toString(), AssetDTO.class, params.toArray());
    }

    /**
     * Inserts the assets. An asset already stored keeps its id and its type, except that a simple
     * asset takes the new type, which is how it becomes a composite one.
     */
    public void insertBatch(List<AssetDTO> dtos) throws SQLException {
        List<Object[]> rows = Lists.newArrayList();
        for (AssetDTO dto : dtos) {
            rows.add(new Object[] { dto.getPrimarySymbol(), dto.getAssetType() });
        }
        batchUpdate("INSERT INTO asset (primary_symbol, asset_type) VALUES (?, ?) "
                + "ON CONFLICT (primary_symbol) DO UPDATE SET asset_type = EXCLUDED.asset_type WHERE asset.asset_type = 'SIMPLE'", rows);
    }

    /**
     * Fails with ForeignKeyException while data, composites, futures or corporate actions still
     * refer to the asset.
     */
    public int delete(Integer assetId) throws SQLException {
        return update("DELETE FROM asset WHERE asset_id = ?", assetId);
    }

    /**
     * Deletes the asset's row of the data table on the date when every listed column of it is null.
     */
    public int cleanByPrimarySymbolDateAndTableName(String primarySymbol, LocalDate date, List<String> columnNames, String tableName)
            throws SQLException {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(DataTableSchema.checkIdentifier(tableName))
                .append(" t USING asset a WHERE a.asset_id = t.asset_id AND a.primary_symbol = ? AND t.dt = ?");
        for (String column : columnNames) {
            sql.append(" AND t.").append(DataTableSchema.checkIdentifier(column)).append(" IS NULL");
        }
        return update(sql.toString(), primarySymbol, date);
    }
}
