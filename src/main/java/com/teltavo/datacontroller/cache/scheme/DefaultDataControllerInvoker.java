/*
 * Calls the given method by reflection on the wrapped data controller, passing the arguments
 * through unchanged.
 */
package com.teltavo.datacontroller.cache.scheme;

import com.teltavo.idatacontroller.IDataController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DefaultDataControllerInvoker implements IMethodInvoker{
	private final IDataController dc;

	public DefaultDataControllerInvoker(IDataController dc) {
		this.dc = dc;
	}

	@Override
	public Object invoke(Method method, Object[] args) throws Throwable{
		try{
			return method.invoke(dc, args);
		}
		catch(InvocationTargetException e){
			// Unwraps the reflection wrapper, so callers see the exception the controller itself
			// threw.
			throw e.getCause();
		}
	}
}
