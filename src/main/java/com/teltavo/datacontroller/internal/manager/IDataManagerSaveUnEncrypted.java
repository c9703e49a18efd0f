package com.teltavo.datacontroller.internal.manager;

import com.teltavo.idatacontroller.IUserCredentials;

import java.util.Set;

/**
 * - Save a set of objects when the user hasn't encrypted
 */
public interface IDataManagerSaveUnEncrypted<T>
{
	void save(T object, IUserCredentials credentials);

	void saveSet(Set<? extends T> objects, IUserCredentials credentials);

}
