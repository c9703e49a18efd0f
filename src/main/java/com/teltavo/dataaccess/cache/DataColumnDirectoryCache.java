package com.teltavo.dataaccess.cache;

import com.teltavo.dataaccess.dao.DataColumnDirectoryDAO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.db.commons.mybatis.SqlMapClient;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Data columns by display name. Unknown names are not remembered, so a column shows up as soon as
 * it is created; the column DAO evicts a column whenever it changes it.
 */
@Singleton
public class DataColumnDirectoryCache extends AbstractDirectoryCache<DataColumnDirectoryDTO> {

    private final Provider<DataColumnDirectoryDAO> dao;

    @Inject
    public DataColumnDirectoryCache(Provider<DataColumnDirectoryDAO> dao, SqlMapClient client, EventBus eventBus) {
        super(client, eventBus);
        this.dao = dao;
    }

    /**
     * The column with the display name, or null when there is none.
     */
    public DataColumnDirectoryDTO getColumn(String columnDisplayName) throws SQLException {
        return columnDisplayName == null ? null : get(columnDisplayName, name -> dao.get().findByColumnDisplayName(name));
    }

    /**
     * As {@link #getColumn}, failing for an unknown display name.
     */
    public DataColumnDirectoryDTO getRequiredColumn(String columnDisplayName) throws SQLException {
        DataColumnDirectoryDTO column = getColumn(columnDisplayName);
        if (column == null) {
            throw new SQLException("Data column " + columnDisplayName + " does not exist");
        }
        return column;
    }

    /**
     * The columns with the display names, keyed by display name; unknown names are left out.
     */
    public Map<String, DataColumnDirectoryDTO> getColumns(Collection<String> columnDisplayNames) throws SQLException {
        Map<String, DataColumnDirectoryDTO> cache = entries();
        Map<String, DataColumnDirectoryDTO> result = Maps.newHashMap();
        List<String> missing = Lists.newArrayList();
        for (String name : columnDisplayNames) {
            DataColumnDirectoryDTO column = cache.get(name);
            if (column == null) {
                missing.add(name);
            } else {
                result.put(name, column);
            }
        }
        if (!missing.isEmpty()) {
            for (DataColumnDirectoryDTO column : dao.get().findAllByColumnDisplayNames(missing)) {
                result.put(column.getColumnDisplayName(), column);
                cache.put(column.getColumnDisplayName(), column);
            }
        }
        return result;
    }
}
