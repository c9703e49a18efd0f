/*
 * Wraps another invoker, times each call with System.nanoTime, and logs the method, arguments,
 * result or exception, and duration at debug level.
 */
package com.teltavo.datacontroller.cache.scheme;

import com.teltavo.datacontroller.profiler.DataControllerProfiler;

import java.lang.reflect.Method;

public class ProfiledInvoker implements IMethodInvoker {
	private final IMethodInvoker baseInvoker;
	private final DataControllerProfiler profiler;
	
	public ProfiledInvoker(IMethodInvoker baseInvoker) {
		this.baseInvoker = baseInvoker;
		this.profiler = new DataControllerProfiler(null);
	}

	@Override
	public Object invoke(final Method method, final Object[] args) throws Throwable {
		Object result = null;
		Throwable throwable = null;
		final long startTime = System.nanoTime();
		try{
			result = baseInvoker.invoke(method, args);
			return result;
		}
		catch (Throwable t) {
			// Rethrows the cause when there is one. A RuntimeException that only wraps another
			// failure, such as the one from CacheGroup.singleLoad, therefore surfaces as the inner
			// exception.
			throwable = t.getCause() != null ? t.getCause() : t;
			throw throwable;
		} finally {
			final long runTime = System.nanoTime() - startTime;
			// Checked again because debug logging may have been turned off since this invoker was
			// created. The result stays null when the call failed.
			if (DataControllerProfiler.LOG.isDebugEnabled()) {
				String message = profiler.toString("C", method, args, result, throwable, runTime);
				DataControllerProfiler.LOG.debug(message);
			}
		}
	}
}
