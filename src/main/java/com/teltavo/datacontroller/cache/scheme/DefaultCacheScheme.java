/*
 * Base scheme holding a map from each IDataController method to the invoker that serves it. A
 * method with no entry gets a DefaultDataControllerInvoker the first time it is requested, which
 * calls the wrapped controller directly, and that entry is kept. Subclasses install their own
 * invokers through addInvoker from defineScheme, which init calls.
 */
package com.teltavo.datacontroller.cache.scheme;

import com.teltavo.datacontroller.profiler.DataControllerProfiler;
import com.teltavo.idatacontroller.IDataController;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DefaultCacheScheme implements ICacheScheme {
	protected final IDataController dc;
	protected final Map<Method, IMethodInvoker> invokerMap;
	
	public DefaultCacheScheme(final IDataController dc) {
		this.invokerMap = Maps.newHashMap();
		this.dc = dc;
	}
	
	@Override
	public void init(){
		defineScheme();
	}
	
	protected void defineScheme(){
		
	}

	@Override
	public IMethodInvoker getInvoker(Method method) {
		return getDefaultInvoker(method);
	}
	
	protected IMethodInvoker getDefaultInvoker(Method method){
		IMethodInvoker invoker = invokerMap.get(method);
		if (invoker == null){
			invoker = new DefaultDataControllerInvoker(dc);
			invokerMap.put(method, invoker);
		}
		return invoker;
	}
	
	protected void addInvoker(IMethodInvoker invoker, String methodName, Class<?>... parameterTypes){
		Method method = lookupMethod(methodName, parameterTypes);
		if (method != null){
			addInvoker(invoker, method);
		}
		else{
			// Unlike lookupMethod, which returns null, this overload throws, naming the method and
			// its parameter types.
			throw new RuntimeException("Not able to find a method with name \"" + methodName + "\" and types " + Arrays.toString(parameterTypes));
		}
	}

	protected void addInvoker(IMethodInvoker invoker, Method method){
		Preconditions.checkArgument(method != null, "Method must be provided");
		IMethodInvoker invokerToAdd = invoker;
		// Profiling is decided once, at registration: turning debug logging on later does not wrap
		// invokers already added.
		if (DataControllerProfiler.LOG.isDebugEnabled()){
			invokerToAdd = new ProfiledInvoker(invoker);
		}
		if (method != null){
			invokerMap.put(method, invokerToAdd);
		}
	}

	protected Method lookupMethod(String methodName, Class<?>... parameterTypes){
		try {
			// getMethod finds only public methods, inherited ones included, and needs the exact
			// parameter types.
			Method method = IDataController.class.getMethod(methodName, parameterTypes);
			return method;
		} catch (SecurityException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
	
	@Override
	public List<Class<?>> getInterfaces(){
		// Returns a new list on each call, holding only IDataController.
		List<Class<?>> interfaces = Lists.newArrayList();
		interfaces.add(IDataController.class);
		return interfaces;
	}

}
