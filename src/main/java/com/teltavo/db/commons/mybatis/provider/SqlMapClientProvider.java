package com.teltavo.db.commons.mybatis.provider;

import com.teltavo.db.commons.mybatis.SqlMapClient;
import com.teltavo.utils.DataSourceProperties;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import com.google.common.collect.Maps;

/**
 * Gives one SqlMapClient per data source (URL and user), shared by every injector made for it.
 */
public class SqlMapClientProvider implements Provider<SqlMapClient> {
    private static final Map<String, SqlMapClient> CLIENTS = Maps.newHashMap();

    private final DataSourceProperties dsp;

    @Inject
    public SqlMapClientProvider(DataSourceProperties dsp) {
        this.dsp = dsp;
    }

    @Override
    public SqlMapClient get() {
        String key = dsp.getUrl() + "|" + dsp.getUser();
        synchronized (CLIENTS) {
            SqlMapClient client = CLIENTS.get(key);
            if (client == null) {
                client = new SqlMapClient(dsp);
                CLIENTS.put(key, client);
            }
            return client;
        }
    }

    /**
     * Forgets every client, so that the next get() connects anew; clients already handed out
     * keep working.
     */
    public static void flushProviderMapCache() {
        synchronized (CLIENTS) {
            CLIENTS.clear();
        }
    }
}
