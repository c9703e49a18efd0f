/*
 * Builds an IDataController as a JDK dynamic proxy over the scheme's interfaces, with every call
 * routed to a CacheSchemeInvocationHandler for that scheme.
 */
package com.teltavo.datacontroller.cache.scheme;

import com.teltavo.idatacontroller.IDataController;

import java.lang.reflect.Proxy;
import java.util.List;

public final class CacheSchemeDataControllerFactory {
	private CacheSchemeDataControllerFactory(){
		
	}
	
	public static IDataController getSchemeDataController(ICacheScheme scheme){
		List<Class<?>> interfaces = scheme.getInterfaces();
		// The cast succeeds only when the interface list contains IDataController or an interface
		// extending it; otherwise it throws ClassCastException.
		IDataController proxy = (IDataController)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), interfaces.toArray(new Class[interfaces.size()]),
		          new CacheSchemeInvocationHandler(scheme));
		return proxy;
	}

}
