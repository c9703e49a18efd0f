package com.teltavo.idatacontroller.internal;

import com.teltavo.idatacontroller.IDataControllerContext;
import com.teltavo.idatacontroller.IDataControllerContextAware;

/**
 * Keeps the context a data controller works in; subclasses read the caller's credentials from it.
 */
public abstract class AbstractDataController implements IDataControllerContextAware {

    private volatile IDataControllerContext context;

    @Override
    public void setContext(IDataControllerContext context) {
        this.context = context;
    }

    @Override
    public IDataControllerContext getContext() {
        return context;
    }
}
