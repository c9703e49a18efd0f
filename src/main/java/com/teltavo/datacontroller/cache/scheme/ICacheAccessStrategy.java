/*
 * Decides how a call's method and arguments are answered from a loading cache keyed by
 * CacheSchemeKey.
 */
package com.teltavo.datacontroller.cache.scheme;

import com.github.benmanes.caffeine.cache.LoadingCache;

import java.lang.reflect.Method;

public interface ICacheAccessStrategy {

	Object access(LoadingCache<CacheSchemeKey, Object> cache, Method method, Object[] args) throws Throwable;

}
