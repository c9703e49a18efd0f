/*
 * Binds one method to a CacheGroup as its cached single-value read, keyed through a
 * SingleAccessCacheKeyConverter for the same group. The cache is built later, when the group's
 * addInvokers runs.
 */
package com.teltavo.datacontroller.cache.scheme;

import java.lang.reflect.Method;

public class CacheGroupMethodBehaviorBuilder {
	private final CacheGroup cacheGroup;
	private final Method method;
	
	public CacheGroupMethodBehaviorBuilder(final CacheGroup cacheGroup,
										   final Method method) {
		this.cacheGroup = cacheGroup;
		this.method = method;
	}

	public void readCache() {
		cacheGroup.setSingleValueAccessMethod(method, new SingleAccessCacheKeyConverter(cacheGroup));
	}

}
