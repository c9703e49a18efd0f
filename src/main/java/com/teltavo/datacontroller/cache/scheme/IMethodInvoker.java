/*
 * Carries out a call of a method with its arguments; any Throwable may escape.
 */
package com.teltavo.datacontroller.cache.scheme;

import java.lang.reflect.Method;

public interface IMethodInvoker {
	Object invoke(Method method, Object[] args) throws Throwable;
}
