/*
 * Named cache that puts a Caffeine LoadingCache in front of one data-controller method. Call
 * setSingleValueAccessMethod, and optionally expireAfterWrite, before addInvokers, because
 * addInvokers reads them once to build the cache. It then swaps the scheme's invoker for that
 * method to a CacheInvoker and keeps the invoker it replaced. On a miss the cache calls
 * singleLoad, which turns the key back into arguments and calls the kept invoker.
 */
package com.teltavo.datacontroller.cache.scheme;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class CacheGroup {
	private final String name;
	private Method singleValueAccessMethod;
	private ICacheKeyConverter singleAccessCacheKeyConverter;
	private IMethodInvoker singleMethodInvoker;
	private long writeExpireAmount;
	private TimeUnit writeExpireUnit;
	
	public CacheGroup(final String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public void setSingleValueAccessMethod(Method singleValueAccessMethod,
										   ICacheKeyConverter singleAccessCacheKeyConverter) {
		this.singleValueAccessMethod = singleValueAccessMethod;
		this.singleAccessCacheKeyConverter = singleAccessCacheKeyConverter;
	}

	public void expireAfterWrite(long amount, TimeUnit timeUnit) {
		writeExpireAmount = amount;
		writeExpireUnit = timeUnit;
	}
	
	public void addInvokers(IInvokerAccess invokerAccess){
		Caffeine<Object,Object> builder = Caffeine.newBuilder();
		if (writeExpireUnit != null){
			builder.expireAfterWrite(writeExpireAmount, writeExpireUnit);
		}
		LoadingCache<CacheSchemeKey,Object> cache = builder.build((CacheSchemeKey key) -> singleLoad(key));
		// If either is missing, the cache is built but never registered, and calls keep their
		// current invoker.
		if (singleAccessCacheKeyConverter != null && singleValueAccessMethod != null){
			singleMethodInvoker = addInvoker(cache, invokerAccess, new SingleRestrictCacheAccessStrategy(singleAccessCacheKeyConverter), singleValueAccessMethod);
		}
	}
	
	protected IMethodInvoker addInvoker(LoadingCache<CacheSchemeKey,Object> cache, IInvokerAccess invokerAccess, ICacheAccessStrategy cacheAccessStrategy, Method method){
		// Read before the swap, so this is the invoker that was handling the method, by default a
		// direct call into the data controller; cache misses go to it.
		IMethodInvoker currentInvoker = invokerAccess.getInvoker(method);
		IMethodInvoker cacheInvoker = new CacheInvoker(cacheAccessStrategy, cache);
		invokerAccess.addInvoker(cacheInvoker, method.getName(), method.getParameterTypes());
		return currentInvoker;
	}
	
	public Object singleLoad(CacheSchemeKey key){
		try{
			Iterable<? extends CacheSchemeKey> keys = Collections.singletonList(key);
			Object[] args = singleAccessCacheKeyConverter.toArgs(keys);
			return singleMethodInvoker.invoke(singleValueAccessMethod, args);
		}
		catch(Throwable t){
			// Checked failures are wrapped too, so cache reads see a RuntimeException rather than
			// the original type.
			throw new RuntimeException(t);
		}
	}
	
}
