package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.DataTableDirectoryCache;
import com.teltavo.dataaccess.dto.DataAssetDTO;
import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.joda.time.LocalDate;

/**
 * The rows of asset data tables: which assets a table holds on which dates. A table is named by
 * its display name, except in exists, which takes the real table name.
 */
public class DataAssetDAO extends AbstractJdbcDAO {

    @Inject
    private DataTableDirectoryCache tableCache;

    @Inject
    private DataTableDirectoryDAO tableDirectoryDAO;

    /**
     * The assets with a row in the table on the date; none for an unknown table.
     */
    public List<DataAssetDTO> findAllByDate(String tableDisplayName, LocalDate date) throws SQLException {
        return find(tableDisplayName, "t.dt = ? ORDER BY a.primary_symbol", date);
    }

    /**
     * The dates on which the asset has a row in the table, in order.
     */
    public List<DataAssetDTO> findAllByPrimarySymbol(String tableDisplayName, String primarySymbol) throws SQLException {
        return find(tableDisplayName, "a.primary_symbol = ? ORDER BY t.dt", primarySymbol);
    }

    /**
     * The table's rows that pass the condition, which takes the value; none for an unknown table.
     */
    private List<DataAssetDTO> find(String tableDisplayName, String condition, Object value) throws SQLException {
        String table = tableName(tableDisplayName);
        if (table == null) {
            return Lists.newArrayList();
        }
        List<DataAssetDTO> dtos = queryForBeans("SELECT t.asset_id, a.primary_symbol, t.dt AS date FROM " + table
                + " t JOIN asset a ON a.asset_id = t.asset_id WHERE " + condition, DataAssetDTO.class, value);
        for (DataAssetDTO dto : dtos) {
            dto.setTableDisplayName(tableDisplayName);
        }
        return dtos;
    }

    /**
     * Adds a row without values for each asset and date, to the table each DTO names; rows already
     * there are kept.
     */
    public void insertBatch(List<DataAssetDTO> dtos) throws SQLException {
        Multimap<String, DataAssetDTO> byTable = ArrayListMultimap.create();
        for (DataAssetDTO dto : dtos) {
            byTable.put(dto.getTableDisplayName(), dto);
        }
        for (Map.Entry<String, Collection<DataAssetDTO>> entry : byTable.asMap().entrySet()) {
            List<Object[]> rows = Lists.newArrayList();
            for (DataAssetDTO dto : entry.getValue()) {
                rows.add(new Object[] { dto.getDate(), dto.getPrimarySymbol() });
            }
            batchUpdate("INSERT INTO " + requiredTableName(entry.getKey()) + " (asset_id, dt) SELECT asset_id, ? FROM asset "
                    + "WHERE primary_symbol = ? ON CONFLICT DO NOTHING", rows);
        }
    }

    /**
     * Whether the table (by real name) has a row for the asset id on the date.
     */
    public boolean exists(String tableName, Integer assetId, LocalDate date) throws SQLException {
        return assetId != null && queryForValue("SELECT EXISTS (SELECT 1 FROM " + DataTableSchema.checkIdentifier(tableName)
                + " WHERE asset_id = ? AND dt = ?)", Boolean.class, assetId, date);
    }

    /**
     * The ids among the given ones with a row in the table (by real name) on the date.
     */
    public Collection<Integer> exists(String tableName, Collection<Integer> assetIds, LocalDate date) throws SQLException {
        return queryForColumn("SELECT asset_id FROM " + DataTableSchema.checkIdentifier(tableName) + " WHERE asset_id = ANY(?) AND dt = ?",
                Integer.class, array("int4", assetIds), date);
    }

    /**
     * Deletes the rows of the table from the date on.
     */
    public int deleteByTableDisplayNameAndStartDate(String tableDisplayName, LocalDate startDate) throws SQLException {
        return tableDirectoryDAO.deleteRowsByDate(tableDisplayName, startDate, true);
    }

    /**
     * Deletes the rows of the table dated on the date.
     */
    public int deleteByTableDisplayNameAndDate(String tableDisplayName, LocalDate date) throws SQLException {
        return tableDirectoryDAO.deleteRowsByDate(tableDisplayName, date, false);
    }

    private String tableName(String tableDisplayName) throws SQLException {
        DataTableDirectoryDTO table = tableCache.getTable(tableDisplayName);
        return table == null ? null : DataTableSchema.checkIdentifier(table.getTableName());
    }

    private String requiredTableName(String tableDisplayName) throws SQLException {
        String table = tableName(tableDisplayName);
        if (table == null) {
            throw new SQLException("Data table " + tableDisplayName + " does not exist");
        }
        return table;
    }
}
