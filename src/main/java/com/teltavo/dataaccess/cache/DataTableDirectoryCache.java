package com.teltavo.dataaccess.cache;

import com.teltavo.dataaccess.dao.DataTableDirectoryDAO;
import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.db.commons.mybatis.SqlMapClient;
import com.teltavo.utils.cache.ClearAllCachesEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Data tables by display name. The directory DAOs evict a table whenever they change it. A thread
 * that changed the directory inside a transaction neither fills nor trusts this cache until the
 * transaction is over, so that a rollback cannot leave entries for tables that do not exist.
 */
@Singleton
public class DataTableDirectoryCache {

    private final Map<String, DataTableDirectoryDTO> tables = new ConcurrentHashMap<>();
    private final ThreadLocal<Boolean> changedInTransaction = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private final Provider<DataTableDirectoryDAO> dao;
    private final SqlMapClient client;

    @Inject
    public DataTableDirectoryCache(Provider<DataTableDirectoryDAO> dao, SqlMapClient client, EventBus eventBus) {
        this.dao = dao;
        this.client = client;
        eventBus.register(this);
    }

    /**
     * The table with the display name, or null when there is none.
     */
    public DataTableDirectoryDTO getTable(String tableDisplayName) throws SQLException {
        boolean usable = isUsable();
        DataTableDirectoryDTO table = usable ? tables.get(tableDisplayName) : null;
        if (table == null) {
            table = dao.get().findByTableDisplayName(tableDisplayName);
            if (table != null && usable) {
                tables.put(tableDisplayName, table);
            }
        }
        return table;
    }

    /**
     * Forgets the table, after it changed (a column added, the table dropped).
     */
    public void evict(String tableDisplayName) {
        tables.remove(tableDisplayName);
        markChanged();
    }

    public void clearCache() {
        tables.clear();
        markChanged();
    }

    @Subscribe
    public void clearCache(ClearAllCachesEvent event) {
        tables.clear();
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
