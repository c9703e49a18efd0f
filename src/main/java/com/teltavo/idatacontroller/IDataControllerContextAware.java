package com.teltavo.idatacontroller;

/**
 * The context every data controller reads its caller's credentials from.
 */
public interface IDataControllerContextAware {

    void setContext(IDataControllerContext context);

    IDataControllerContext getContext();
}
