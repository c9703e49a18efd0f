/*
 * Maps one call to exactly one key for its cache group, and maps that key back to the call's
 * arguments.
 */
package com.teltavo.datacontroller.cache.scheme;

import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.Set;

public class SingleAccessCacheKeyConverter implements ICacheKeyConverter {
	private final CacheGroup cacheGroup;

	public SingleAccessCacheKeyConverter(final CacheGroup cacheGroup) {
		this.cacheGroup = cacheGroup;
	}
	
	@Override
	public Iterable<CacheSchemeKey> toKeys(final Method method, final Object[] args) {
		Set<CacheSchemeKey> results = Sets.newHashSet();
		// The method plays no part here; only the group and the argument array go into the key.
		results.add(new CacheSchemeKey(cacheGroup, args));
		return results;
	}

	@Override
	public Object[] toArgs(final Iterable<? extends CacheSchemeKey> keys) {
		// Returns null for an empty iterable, the key's arguments for exactly one key, and throws
		// for two or more. For example, toArgs(toKeys(m, args)) yields that one key's arguments.
		Object[] result = null;
		for (CacheSchemeKey key: keys){
			Object[] arg = key.getArgs();
			if (result == null){
				result = arg;
			}
			else{
				throw new RuntimeException("There should be only one key");
			}
		}
		return result;
	}

}
