package com.teltavo.dataaccess.cache;

import com.teltavo.dataaccess.dao.DataTableDirectoryDAO;
import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.db.commons.mybatis.SqlMapClient;
import com.google.common.eventbus.EventBus;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Data tables by display name; an entry is evicted when its table changes (a column added, the
 * table dropped).
 */
@Singleton
public class DataTableDirectoryCache extends AbstractDirectoryCache<DataTableDirectoryDTO> {

    private final Provider<DataTableDirectoryDAO> dao;

    @Inject
    public DataTableDirectoryCache(Provider<DataTableDirectoryDAO> dao, SqlMapClient client, EventBus eventBus) {
        super(client, eventBus);
        this.dao = dao;
    }

    /**
     * The table with the display name, or null when there is none.
     */
    public DataTableDirectoryDTO getTable(String tableDisplayName) throws SQLException {
        return get(tableDisplayName, name -> dao.get().findByTableDisplayName(name));
    }
}
