/*
 * A callback that produces one value of type V when retrieve is called.
 */
package com.teltavo.datacontroller.internal.cache.objectcache.closure;

public interface RetrieveClosure<V> {
  V retrieve();
}
