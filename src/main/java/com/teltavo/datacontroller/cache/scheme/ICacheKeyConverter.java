/*
 * Converts call arguments to cache keys and back, so a cache miss can be replayed as a call.
 */
package com.teltavo.datacontroller.cache.scheme;

import java.lang.reflect.Method;

public interface ICacheKeyConverter {

	public Iterable<CacheSchemeKey> toKeys(Method method, Object[] args);

	public Object[] toArgs(Iterable<? extends CacheSchemeKey> keys);

}
