/*
 * Supplies the invoker for each proxied method, the interfaces the proxy implements, and a setup
 * hook.
 */
package com.teltavo.datacontroller.cache.scheme;

import java.lang.reflect.Method;
import java.util.List;

public interface ICacheScheme {

	IMethodInvoker getInvoker(Method method);

	List<Class<?>> getInterfaces();

	void init();

}
