package com.teltavo.datacontroller.cache.scheme;

import com.teltavo.idatacontroller.IDataController;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Takes interfaces, init and invokers from the wrapped scheme; invokers are kept in this scheme's own
 * map.
 */
public class ProfilerCacheScheme extends DefaultCacheScheme {
	private final ICacheScheme scheme;

	public ProfilerCacheScheme(IDataController dc, ICacheScheme scheme) {
		super(dc);
		this.scheme = scheme;
	}

	@Override
	public IMethodInvoker getInvoker(Method method) {
		IMethodInvoker invoker = invokerMap.get(method);
		if (invoker == null){
			invoker = scheme.getInvoker(method);
			invokerMap.put(method, invoker);
		}
		return invoker;
	}
	
	@Override
	public List<Class<?>> getInterfaces(){
		return scheme.getInterfaces();
	}

	@Override
	public void init() {
		scheme.init();
	}

}
