package com.teltavo.datacontroller.internal.manager.internal;

import java.util.Set;
import java.util.SortedSet;

/**
 * An interface to be implemented by classes whose names need to be
 * filtered by security rules.
 * @see FilterNames
 * @see FilterInterceptor
 *
 */
public interface IFilterNames {

   /**
    * Returns the filtered names based on the specified input set of names.
    * 
    * @param names A set of names retrieved from the method annotated with {@link FilterNames}
    *              that will be filtered.
    * @return A sorted set of filtered names.
    */
   SortedSet<String> filterNames(Set<String> names);
   
}
