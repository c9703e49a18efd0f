package com.teltavo.datacontroller.internal.manager.encryption;

import com.teltavo.model.currency.CurrencyValue;

import org.joda.time.LocalDate;

/**
 * Not symmetric. encrypt stores only the Double inside the CurrencyValue, and unencrypt returns
 * that Double, not a CurrencyValue.
 */
public class NoEncryptionCurrencyValue implements ICryptographer {

	@Override
	public Object encrypt(Object value, String assetSymbol, LocalDate date, String columnDisplayName, int maxLength) {
		// keep only the double part of the CurrencyValue
		return ((CurrencyValue)value).getValue();
	}

	@Override
	public Object unencrypt(Object value, String assetSymbol, LocalDate date, String columnDisplayName) {
		// The value is not encrypted, so it is returned directly.
		return value;
	}

}
