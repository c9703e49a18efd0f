/*
 * Pass-through ICryptographer: encrypt and unencrypt return the value unchanged and ignore every
 * other argument, so the factory shares one instance among all callers.
 */
package com.teltavo.datacontroller.internal.manager.encryption;

import org.joda.time.LocalDate;

/**
 * No-op encryption.
 */
public class NoEncryption implements ICryptographer {

	@Override
	public Object encrypt(Object value, String assetSymbol, LocalDate date, String columnDisplayName, int maxLength) {
		return value;
	}

	@Override
	public Object unencrypt(Object value, String assetSymbol, LocalDate date, String columnDisplayName) {
		return value;
	}

}
