/*
 * Scheme set up through a fluent builder: cache(name) starts a CacheGroup, getMethod picks the
 * method to cache, expireAfterWrite sets the entry lifetime, and create installs the cache into
 * this scheme's invoker map.
 */
package com.teltavo.datacontroller.cache.scheme;

import com.teltavo.idatacontroller.IDataController;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public class CustomCacheScheme extends DefaultCacheScheme implements IInvokerAccess{

	public CustomCacheScheme(IDataController dc) {
		super(dc);
	}
	
	public CacheSchemeBuilderContinuation cache(String cacheName){
		return new CacheSchemeBuilderContinuation(cacheName, this);
	}

	@Override
	public void addInvoker(IMethodInvoker invoker, String methodName, Class<?>... parameterTypes){
		super.addInvoker(invoker, methodName, parameterTypes);
	}
	
	public class CacheSchemeBuilderContinuation{
		private final CustomCacheScheme scheme;
		private final CacheGroup cacheGroup;
		
		CacheSchemeBuilderContinuation(String cacheName, CustomCacheScheme scheme) {
			this.scheme = scheme;
			this.cacheGroup = new CacheGroup(cacheName);
		}
		
		public CacheSchemeBuilderContinuation getMethod(String methodName, Class<?>... parameterTypes){
			ICacheKeyConverter keyConverter = new SingleAccessCacheKeyConverter(cacheGroup);
			// Null when IDataController has no matching public method; CacheGroup then skips
			// installing the cache.
			Method method = lookupMethod(methodName, parameterTypes);
			cacheGroup.setSingleValueAccessMethod(method, keyConverter);
			return this;
		}
		
		public CacheSchemeBuilderContinuation saveMethod(String methodName, Class<?>... parameterTypes){
			return this;
		}
		
		public CacheSchemeBuilderContinuation expireAfterWrite(int amount, TimeUnit timeUnit){
			cacheGroup.expireAfterWrite(amount, timeUnit);
			return this;
		}
		
		/**
		 * Call this last, because the cache and its invoker are built from the group's settings at
		 * this moment.
		 */
		public void create(){
			cacheGroup.addInvokers(scheme);
		}
	}

}
