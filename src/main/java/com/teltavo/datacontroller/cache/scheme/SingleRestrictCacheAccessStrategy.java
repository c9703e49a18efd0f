/*
 * Reads one cache entry per call: the arguments are converted to keys, only the first key is
 * looked up, and a miss runs the cache's loader.
 */
package com.teltavo.datacontroller.cache.scheme;

import com.github.benmanes.caffeine.cache.LoadingCache;

import java.lang.reflect.Method;

public class SingleRestrictCacheAccessStrategy implements ICacheAccessStrategy {
	private final ICacheKeyConverter cacheKeyConverter;

	public SingleRestrictCacheAccessStrategy(final ICacheKeyConverter cacheKeyFactory) {
		this.cacheKeyConverter = cacheKeyFactory;
	}

	@Override
	public Object access(final LoadingCache<CacheSchemeKey, Object> cache, 
						 final Method method, 
						 final Object[] args) throws Throwable {
		Iterable<CacheSchemeKey> keys = cacheKeyConverter.toKeys(method, args);
		// An empty key iterable makes next() throw NoSuchElementException, and any keys after the
		// first are ignored.
		return cache.get(keys.iterator().next());
	}

}
