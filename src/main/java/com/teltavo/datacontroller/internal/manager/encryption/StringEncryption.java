/*
 * Stores String values as byte arrays through DigestUtil, passing asset symbol, date and column
 * name, and forwarding maxLength on encrypt.
 */
package com.teltavo.datacontroller.internal.manager.encryption;

import com.teltavo.utils.encrypt.DigestUtil;

import org.joda.time.LocalDate;

public class StringEncryption implements ICryptographer {

	private final DigestUtil digestUtil;

	public StringEncryption(DigestUtil digestUtil) {
		this.digestUtil = digestUtil;
	}

	@Override
	public Object encrypt(Object value, String assetSymbol, LocalDate date, String columnDisplayName, int maxLength) {
		return digestUtil.scrambleString((String)value, maxLength, assetSymbol, date, columnDisplayName);
	}

	@Override
	public Object unencrypt(Object value, String assetSymbol, LocalDate date, String columnDisplayName) {
		// Expects the byte array form that encrypt produces; any other type fails the cast with
		// ClassCastException.
		return digestUtil.unscrambleString((byte[])value, assetSymbol, date, columnDisplayName);
	}

}
