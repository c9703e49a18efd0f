/*
 * Stores Double values as Long values through DigestUtil, passing the asset symbol, date and
 * column name in both directions; maxLength is ignored.
 */
package com.teltavo.datacontroller.internal.manager.encryption;

import com.teltavo.utils.encrypt.DigestUtil;

import org.joda.time.LocalDate;

public class DoubleEncryption implements ICryptographer {

	private final DigestUtil digestUtil;

	public DoubleEncryption(DigestUtil digestUtil) {
		this.digestUtil = digestUtil;
	}

	@Override
	public Object encrypt(Object value, String assetSymbol, LocalDate date, String columnDisplayName, int maxLength) {
		return digestUtil.scrambleDouble((Double)value, assetSymbol, date, columnDisplayName);
	}

	@Override
	public Object unencrypt(Object value, String assetSymbol, LocalDate date, String columnDisplayName) {
		Double unscrambled = digestUtil.unscrambleDouble((Long)value, assetSymbol, date, columnDisplayName);
		// A NaN from unscrambling is handed back to the caller as null.
		return unscrambled.isNaN() ? null : unscrambled;
	}
	
}
