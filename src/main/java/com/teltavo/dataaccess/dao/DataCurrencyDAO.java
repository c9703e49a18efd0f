package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.DataTableDirectoryCache;
import com.teltavo.dataaccess.dto.DataCurrencyDTO;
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
 * The rows of market currency data tables: which currencies a table holds on which dates.
 */
public class DataCurrencyDAO extends AbstractJdbcDAO {

    @Inject
    private DataTableDirectoryCache tableCache;

    /**
     * The currencies with a row in the table on the date; none for an unknown table.
     */
    public List<DataCurrencyDTO> findAllByDate(String tableDisplayName, LocalDate date) throws SQLException {
        DataTableDirectoryDTO table = tableCache.getTable(tableDisplayName);
        if (table == null) {
            return Lists.newArrayList();
        }
        List<DataCurrencyDTO> dtos = queryForBeans("SELECT t.currency_id, c.iso_code, t.dt AS date FROM "
                + DataTableSchema.checkIdentifier(table.getTableName()) + " t JOIN currency c ON c.currency_id = t.currency_id WHERE t.dt = ? "
                + "ORDER BY c.iso_code", DataCurrencyDTO.class, date);
        for (DataCurrencyDTO dto : dtos) {
            dto.setTableDisplayName(tableDisplayName);
        }
        return dtos;
    }

    /**
     * Adds a row without values for each currency and date, to the table each DTO names; rows
     * already there are kept.
     */
    public void insertBatch(List<DataCurrencyDTO> dtos) throws SQLException {
        Multimap<String, DataCurrencyDTO> byTable = ArrayListMultimap.create();
        for (DataCurrencyDTO dto : dtos) {
            byTable.put(dto.getTableDisplayName(), dto);
        }
        for (Map.Entry<String, Collection<DataCurrencyDTO>> entry : byTable.asMap().entrySet()) {
            DataTableDirectoryDTO table = tableCache.getTable(entry.getKey());
            if (table == null) {
                throw new SQLException("Data table " + entry.getKey() + " does not exist");
            }
            List<Object[]> rows = Lists.newArrayList();
            for (DataCurrencyDTO dto : entry.getValue()) {
                rows.add(new Object[] { dto.getDate(), dto.getIsoCode() });
            }
            batchUpdate("INSERT INTO " + DataTableSchema.checkIdentifier(table.getTableName()) + " (currency_id, dt) SELECT currency_id, ? "
                    + "FROM currency WHERE iso_code = ? ON CONFLICT DO NOTHING", rows);
        }
    }
}
