package com.teltavo.datacontroller.cache.scheme;

import java.util.Arrays;

/**
 * Key of one cached call: the cache group and the call's arguments, compared element by element.
 */
public final class CacheSchemeKey {
	private final CacheGroup cacheGroup;
	private final Object[] args;

	public CacheSchemeKey(final CacheGroup cacheGroup, final Object[] args) {
		this.cacheGroup = cacheGroup;
		this.args = args;
	}

	public Object[] getArgs() {
		return args;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CacheSchemeKey)) {
			return false;
		}
		CacheSchemeKey other = (CacheSchemeKey) obj;
		return cacheGroup == other.cacheGroup && Arrays.deepEquals(args, other.args);
	}

	@Override
	public int hashCode() {
		return 31 * System.identityHashCode(cacheGroup) + Arrays.deepHashCode(args);
	}
}
