/*
 * A callback that takes no input and returns nothing, run through execute.
 */
package com.teltavo.datacontroller.internal.cache.objectcache.closure;

public interface EvictionClosure {
  void execute();
}
