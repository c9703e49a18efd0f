/*
 * Contract for turning a value into its stored form and back, both given asset symbol, date and
 * column name; only encrypt receives maxLength.
 */
package com.teltavo.datacontroller.internal.manager.encryption;

import org.joda.time.LocalDate;

/**
 * Interface for encrypting and unencrypting a value.
 */
public interface ICryptographer {
	Object encrypt(Object value, String assetSymbol, LocalDate date, String columnDisplayName, int maxLength);

	Object unencrypt(Object value, String assetSymbol, LocalDate date, String columnDisplayName);
}
