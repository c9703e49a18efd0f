/*
 * Method invoker that answers each call from a LoadingCache. The access strategy decides how the
 * arguments become keys and how the cache is read; this class never calls the method itself.
 */
package com.teltavo.datacontroller.cache.scheme;

import com.github.benmanes.caffeine.cache.LoadingCache;

import java.lang.reflect.Method;

public class CacheInvoker implements IMethodInvoker {
	private final ICacheAccessStrategy cacheAccessStrategy;
	private final LoadingCache<CacheSchemeKey,Object> cache;

	public CacheInvoker(final ICacheAccessStrategy cacheAccessStrategy,
						final LoadingCache<CacheSchemeKey,Object> cache) {
		this.cacheAccessStrategy = cacheAccessStrategy;
		this.cache = cache;
	}

	@Override
	public Object invoke(Method method, Object[] args) throws Throwable {
		return cacheAccessStrategy.access(cache, method, args);
	}

}
