/*
 * A callback that produces a Set of V values when retrieve is called.
 */
package com.teltavo.datacontroller.internal.cache.objectcache.closure;

import java.util.Set;

public interface RetrieveSetClosure<V> {
  Set<V> retrieve();
}
