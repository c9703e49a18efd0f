package com.teltavo.datacontroller.cache.scheme;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Sends each call on the proxy to the invoker the scheme has for that method.
 */
public class CacheSchemeInvocationHandler implements InvocationHandler {
	private final ICacheScheme scheme;

	public CacheSchemeInvocationHandler(final ICacheScheme scheme) {
		this.scheme = scheme;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		return scheme.getInvoker(method).invoke(method, args);
	}
}
