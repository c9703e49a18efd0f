package com.teltavo.dataaccess.dao.guicy.module;

import com.teltavo.dataaccess.dao.guicy.upsert.Save;
import com.teltavo.dataaccess.dao.guicy.upsert.SaveInterceptor;
import com.google.inject.AbstractModule;
import com.google.inject.matcher.Matchers;

/**
 * The DAOs need no binding of their own: Guice makes them just in time, each with the injector's
 * SqlMapClient. This module adds the retry of {@link Save} methods.
 */
public class TeltavoDAOModule extends AbstractModule {

    @Override
    protected void configure() {
        SaveInterceptor saveInterceptor = new SaveInterceptor();
        requestInjection(saveInterceptor);
        bindInterceptor(Matchers.any(), Matchers.annotatedWith(Save.class), saveInterceptor);
    }
}
