package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.LastKnownIdentifierDTO;
import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * The last date on which asset identifiers were saved for each asset. The identifier values
 * themselves stay in their data columns and are read from there.
 */
public class LastKnownIdentifierDAO extends AbstractJdbcDAO {

    /**
     * Records the dates, keeping the later date for an asset that already has one.
     */
    public void saveOrUpdate(List<LastKnownIdentifierDTO> dtos) throws SQLException {
        List<Object[]> rows = Lists.newArrayList();
        for (LastKnownIdentifierDTO dto : dtos) {
            rows.add(new Object[] { dto.getDate(), dto.getPrimarySymbol() });
        }
        batchUpdate("INSERT INTO last_known_identifier (asset_id, dt) SELECT asset_id, ? FROM asset WHERE primary_symbol = ? "
                + "ON CONFLICT (asset_id) DO UPDATE SET dt = GREATEST(last_known_identifier.dt, EXCLUDED.dt)", rows);
    }

    /**
     * For every asset with a last known date, the latest value on or before that date of each of
     * the identifier columns; assets with none of them are left out.
     */
    public Set<LastKnownIdentifierDTO> get(Set<DataColumnDirectoryDTO> columns) throws SQLException {
        Map<String, LastKnownIdentifierDTO> bySymbol = Maps.newHashMap();
        for (DataColumnDirectoryDTO column : columns) {
            String value = "t." + DataTableSchema.checkIdentifier(column.getColumnName());
            String sql = "SELECT DISTINCT ON (t.asset_id) a.primary_symbol, l.dt, " + value + " FROM last_known_identifier l "
                    + "JOIN asset a ON a.asset_id = l.asset_id JOIN " + DataTableSchema.checkIdentifier(column.getDataTableName())
                    + " t ON t.asset_id = l.asset_id AND t.dt <= l.dt WHERE " + value + " IS NOT NULL ORDER BY t.asset_id, t.dt DESC";
            queryForList(sql, rs -> {
                LastKnownIdentifierDTO dto = bySymbol.computeIfAbsent(rs.getString(1), symbol -> {
                    LastKnownIdentifierDTO created = new LastKnownIdentifierDTO();
                    created.setPrimarySymbol(symbol);
                    return created;
                });
                dto.setDate((LocalDate) convert(rs.getDate(2), LocalDate.class));
                dto.getIdentifiersMap().put(column.getColumnDisplayName(), rs.getString(3));
                return dto;
            });
        }
        return Sets.newHashSet(bySymbol.values());
    }

    public int deleteAll(Set<String> primarySymbols) throws SQLException {
        return update("DELETE FROM last_known_identifier l USING asset a WHERE a.asset_id = l.asset_id AND a.primary_symbol = ANY(?)",
                array("varchar", primarySymbols));
    }
}
