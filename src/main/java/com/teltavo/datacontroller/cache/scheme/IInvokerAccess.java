/*
 * Lets a cache group read the invoker a method has now and register a replacement for it.
 */
package com.teltavo.datacontroller.cache.scheme;

import java.lang.reflect.Method;

public interface IInvokerAccess {
	
	void addInvoker(IMethodInvoker invoker, String methodName, Class<?>... parameterTypes);
	
	IMethodInvoker getInvoker(Method method);
	
}
