/*
 * Declares deletion of a named entry for a single date under the caller's credentials.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.idatacontroller.IUserCredentials;

import org.joda.time.LocalDate;

public interface IDataManagerDelete
{
	void delete(String name, LocalDate date, IUserCredentials credentials) ;
}
