package com.teltavo.datacontroller.internal.manager.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation to indicate that the returned set of strings from a given method should be filtered. This
 * requires calling {@link IFilterNames#filterNames(Set)} to filter the names returned by the method.
 * @see FilterInterceptor
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface FilterNames {

}
