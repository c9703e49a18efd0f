/*
 * Exposes the caller's IUserCredentials through a single getter.
 */
package com.teltavo.idatacontroller;

public interface IDataControllerContext {

    IUserCredentials getUserCredentials();
}
