package com.teltavo.dataaccess.cache;

import com.teltavo.dataaccess.dao.DataColumnDirectoryDAO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.db.commons.mybatis.SqlMapClient;
import com.teltavo.utils.cache.ClearAllCachesEvent;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Data columns by display name. Unknown names are not remembered, so a column shows up as soon as
 * it is created. The column DAO evicts a column whenever it changes it; a thread that changed
 * columns inside a transaction neither fills nor trusts this cache until the transaction is over.
 */
@Singleton
public class DataColumnDirectoryCache {

    private final Map<String, DataColumnDirectoryDTO> columns = new ConcurrentHashMap<>();
    private final ThreadLocal<Boolean> changedInTransaction = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private final Provider<DataColumnDirectoryDAO> dao;
    private final SqlMapClient client;

    @Inject
    public DataColumnDirectoryCache(Provider<DataColumnDirectoryDAO> dao, SqlMapClient client, EventBus eventBus) {
        this.dao = dao;
        this.client = client;
        eventBus.register(this);
    }

    /**
     * The column with the display name, or null when there is none.
     */
    public DataColumnDirectoryDTO getColumn(String columnDisplayName) throws SQLException {
        if (columnDisplayName == null) {
            return null;
        }
        boolean usable = isUsable();
        DataColumnDirectoryDTO column = usable ? columns.get(columnDisplayName) : null;
        if (column == null) {
            column = dao.get().findByColumnDisplayName(columnDisplayName);
            if (column != null && usable) {
                columns.put(columnDisplayName, column);
            }
        }
        return column;
    }

    /**
     * The columns with the display names, keyed by display name; unknown names are left out.
     */
    public Map<String, DataColumnDirectoryDTO> getColumns(Collection<String> columnDisplayNames) throws SQLException {
        boolean usable = isUsable();
        Map<String, DataColumnDirectoryDTO> result = Maps.newHashMap();
        List<String> missing = Lists.newArrayList();
        for (String name : columnDisplayNames) {
            DataColumnDirectoryDTO column = usable ? columns.get(name) : null;
            if (column == null) {
                missing.add(name);
            } else {
                result.put(name, column);
            }
        }
        if (!missing.isEmpty()) {
            for (DataColumnDirectoryDTO column : dao.get().findAllByColumnDisplayNames(missing)) {
                result.put(column.getColumnDisplayName(), column);
                if (usable) {
                    columns.put(column.getColumnDisplayName(), column);
                }
            }
        }
        return result;
    }

    /**
     * Forgets the column, after it changed.
     */
    public void evict(String columnDisplayName) {
        columns.remove(columnDisplayName);
        markChanged();
    }

    public void clearCache() {
        columns.clear();
        markChanged();
    }

    @Subscribe
    public void clearCache(ClearAllCachesEvent event) {
        columns.clear();
    }

    private void markChanged() {
        if (client.isInTransaction()) {
            changedInTransaction.set(Boolean.TRUE);
        }
    }

    private boolean isUsable() {
        if (!changedInTransaction.get()) {
            return true;
        }
        if (client.isInTransaction()) {
            return false;
        }
        changedInTransaction.set(Boolean.FALSE);
        return true;
    }
}
