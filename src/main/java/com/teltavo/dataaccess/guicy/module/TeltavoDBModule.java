package com.teltavo.dataaccess.guicy.module;

import com.teltavo.dataaccess.cache.DataColumnDirectoryCache;
import com.teltavo.dataaccess.cache.DataTableDirectoryCache;
import com.teltavo.db.commons.sql.exception.converter.SQLExceptionConverter;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/**
 * What the data layer shares within one injector: the data table and column directory caches,
 * so that every manager reads and clears the same ones, and the SQL exception converter.
 * CommonDBModule binds the data source, its SqlMapClient and the EventBus.
 */
public class TeltavoDBModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(DataTableDirectoryCache.class).in(Scopes.SINGLETON);
        bind(DataColumnDirectoryCache.class).in(Scopes.SINGLETON);
        bind(SQLExceptionConverter.class).in(Scopes.SINGLETON);
    }
}
