package com.teltavo.db.commons.guicy.module;

import com.teltavo.db.commons.mybatis.SqlMapClient;
import com.teltavo.db.commons.mybatis.provider.SqlMapClientProvider;
import com.teltavo.utils.DataSourceProperties;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/**
 * Binds the data source, its SqlMapClient, and the one EventBus of the injector on which caches
 * register and CacheHandler posts its clear events.
 */
public class CommonDBModule extends AbstractModule {
    private final DataSourceProperties dsp;

    public CommonDBModule(DataSourceProperties dsp) {
        this.dsp = dsp;
    }

    @Override
    protected void configure() {
        bind(DataSourceProperties.class).toInstance(dsp);
        bind(SqlMapClientProvider.class).in(Scopes.SINGLETON);
        bind(SqlMapClient.class).toProvider(SqlMapClientProvider.class);
        bind(EventBus.class).in(Scopes.SINGLETON);
    }
}
