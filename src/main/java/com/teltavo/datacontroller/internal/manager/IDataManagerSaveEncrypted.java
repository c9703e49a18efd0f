package com.teltavo.datacontroller.internal.manager;

import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.model.encryption.EncryptionType;

import java.util.Set;

/**
 * - Save a set of objects when the user has already encrypted
 */
public interface IDataManagerSaveEncrypted<T>
{
	void save(T object, IUserCredentials credentials, EncryptionType encryptionType);

	void saveSet(Set<? extends T> objects, IUserCredentials credentials, EncryptionType encryptionType, Set<String> defaultNames);
}
