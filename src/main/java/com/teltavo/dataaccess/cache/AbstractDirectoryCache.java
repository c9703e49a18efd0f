package com.teltavo.dataaccess.cache;

import com.teltavo.db.commons.mybatis.SqlMapClient;
import com.teltavo.utils.cache.ClearAllCachesEvent;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Directory entries by display name. Unknown names are not remembered. The directory DAOs evict an
 * entry whenever they change it, and inside a transaction again when it ends, so that a row that
 * another thread read before the commit is not kept; a thread that changed the directory inside a
 * transaction neither fills nor trusts this cache until the transaction is over, so that a rollback
 * cannot leave entries that do not exist.
 */
public abstract class AbstractDirectoryCache<V> {

    private final Map<String, V> entries = new ConcurrentHashMap<>();
    private final ThreadLocal<Boolean> changedInTransaction = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private final SqlMapClient client;

    protected interface Loader<V> {
        V load(String displayName) throws SQLException;
    }

    protected AbstractDirectoryCache(SqlMapClient client, EventBus eventBus) {
        this.client = client;
        eventBus.register(this);
    }

    /**
     * Forgets the entry, after it changed.
     */
    public void evict(String displayName) {
        entries.remove(displayName);
        markChanged(() -> entries.remove(displayName));
    }

    public void clearCache() {
        entries.clear();
        markChanged(entries::clear);
    }

    @Subscribe
    public void clearCache(ClearAllCachesEvent event) {
        entries.clear();
    }

    /**
     * The cached entry, else the loaded one (remembered when found), or null when there is none.
     */
    protected V get(String displayName, Loader<V> loader) throws SQLException {
        Map<String, V> cache = entries();
        V value = cache.get(displayName);
        if (value == null) {
            value = loader.load(displayName);
            if (value != null) {
                cache.put(displayName, value);
            }
        }
        return value;
    }

    /**
     * The cached entries, or a throwaway map while the current thread may not use them.
     */
    protected Map<String, V> entries() {
        if (changedInTransaction.get()) {
            if (client.isInTransaction()) {
                return Maps.newHashMap();
            }
            changedInTransaction.set(Boolean.FALSE);
        }
        return entries;
    }

    private void markChanged(Runnable evictAgain) {
        if (client.isInTransaction()) {
            changedInTransaction.set(Boolean.TRUE);
            client.afterTransaction(evictAgain);
        }
    }
}
