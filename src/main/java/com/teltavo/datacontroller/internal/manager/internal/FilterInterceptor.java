package com.teltavo.datacontroller.internal.manager.internal;

import java.util.Set;
import java.util.SortedSet;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

/**
 * A {@link MethodInterceptor} to filter the results of methods annotated
 * with <code>@FilterNames</code>. This involves calling {@link IFilterNames#filterNames(Set)}
 * on the invocation target with the method's return object.
 * <p>
 * This interceptor will log messages on the TRACE level to report each intercepted method,
 * along with the number of names that were filtered.
 * <p>
 * If a method is annotated by <code>@FilterNames</code>, its class must implement the
 * {@link IFilterNames} interface and it must return {@link Set<String>}. Otherwise nothing
 * is filtered and an error is logged.
 */
public class FilterInterceptor implements MethodInterceptor {

   /**
    * Checking isTraceEnabled first avoids building the message strings when TRACE is off.
    */
   private static final Logger LOG = Logger.getLogger(FilterInterceptor.class);

   @Override
   public Object invoke(MethodInvocation invocation) throws Throwable {

      if (LOG.isTraceEnabled()) {
         String methodName = invocation.getMethod().getName();
         LOG.trace("Intercepted method: " + methodName);
      }
      
      // Perform the requested operation
      IFilterNames manager = (IFilterNames) invocation.getThis();
      // The intercepted method runs here; filtering only ever applies to what it returns.
      Object result = invocation.proceed();
      
      // A null result fails instanceof, so it takes the error branch and is returned as null.
      if (result instanceof Set<?>) {
         // Only the set type is checked; its element types are not.
         @SuppressWarnings("unchecked")
         Set<String> names = (Set<String>) result;
         SortedSet<String> filteredNames = manager.filterNames(names);
         
         if (LOG.isTraceEnabled()) {
            // Assumes filterNames returns a subset of the input. Example: 10 names in and 7 out
            // logs "3 names filtered.", and exactly 1 logs "1 name filtered."
            int numberOfFilteredNames = names.size() - filteredNames.size();
            String results = (numberOfFilteredNames != 1 ? "names" : "name");
            LOG.trace(String.format("%d %s filtered.", numberOfFilteredNames, results));
         }
         
         // The caller gets the sorted set from filterNames, not the set the method returned.
         return filteredNames;  // Return the filtered results
      } else {
         // Annotated method not returning set of names
         String methodName = invocation.getMethod().getName();
         LOG.error(String.format("Method %s is not returning a set of names. "
               + "Nothing will be filtered.", methodName));
         return result;
      }
      
   }

}
