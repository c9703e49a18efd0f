/*
 * Picks the ICryptographer for a value from its encryption flag and the UnitType sets that its
 * unit type belongs to. Unencrypted values get one of two shared stateless instances. Encrypted
 * double and string units get a new cryptographer wrapping the single shared DigestUtil.
 */
package com.teltavo.datacontroller.internal.manager.encryption;

import com.teltavo.model.UnitType;
import com.teltavo.utils.encrypt.DigestUtil;

/**
 * Factory for returning the right {@link ICryptographer} for a value.
 */
public final class CryptographerFactory {

	private static final DigestUtil DIGEST_UTIL = new DigestUtil();
	private static final NoEncryption NO_ENCRYPTION = new NoEncryption();
	private static final NoEncryptionCurrencyValue NO_ENCRYPTION_CURRENCY_VALUE = new NoEncryptionCurrencyValue();

	private CryptographerFactory() {
	}

	public static final ICryptographer getCryptographer(boolean isEncrypted, UnitType unitType) {
		// A CurrencyValue that is not encrypted needs its own cryptographer, which keeps only its Double value.
		boolean isCurrencyValue = UnitType.CURRENCY_VALUE_UNITS.contains(unitType);

		ICryptographer cryptographer;

		if (!isEncrypted) {
			cryptographer = isCurrencyValue ? NO_ENCRYPTION_CURRENCY_VALUE : NO_ENCRYPTION;
		} else {
			// Double units are tested before string units, so a type in both sets gets
			// DoubleEncryption; encrypted currency units and unrecognized types end in an
			// exception.
			boolean isDoubleValue = UnitType.DOUBLE_UNITS.contains(unitType);
			boolean isStringValue = UnitType.STRING_UNITS.contains(unitType);
			if (isDoubleValue) {
				cryptographer = new DoubleEncryption(DIGEST_UTIL);
			} else if (isStringValue) {
				cryptographer = new StringEncryption(DIGEST_UTIL);
			} else {
				if (isCurrencyValue) {
					throw new IllegalStateException("Encrypted CurrencyValue UnitType is not yet supported");
				} else {
					throw new IllegalArgumentException("Unrecognized unit type " + unitType);
				}
			}
		}

		return cryptographer;
	}
}
