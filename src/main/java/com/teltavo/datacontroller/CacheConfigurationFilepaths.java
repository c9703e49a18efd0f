/*
 * Immutable pair of filenames, one for users and one for counts, served through
 * ICacheConfigurationFilepaths. Instances come only from the two static factories, because the
 * constructor is private.
 */
package com.teltavo.datacontroller;

import com.teltavo.idatacontroller.factory.ICacheConfigurationFilepaths;

public final class CacheConfigurationFilepaths implements ICacheConfigurationFilepaths {
	private final String userFilename;
	private final String countFilename;

	private CacheConfigurationFilepaths(final String userFilename,
										final String countFilename) {
		this.userFilename = userFilename;
		this.countFilename = countFilename;
	}

	/**
	 * Both filenames are null here, so anything reading the getters must accept null.
	 */
	public static CacheConfigurationFilepaths getDefaults() {
		return new CacheConfigurationFilepaths(null, null);
	}

	public static CacheConfigurationFilepaths getFor(String userFilename,
													 String countFilename) {
		return new CacheConfigurationFilepaths(userFilename, countFilename);
	}

	@Override
	public String getUserFilename() {
		return userFilename;
	}

	@Override
	public String getCountFilename() {
		return countFilename;
	}
}
