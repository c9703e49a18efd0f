/*
 * A callback that produces a SortedSet of V values when retrieve is called.
 */
package com.teltavo.datacontroller.internal.cache.objectcache.closure;

import java.util.SortedSet;

public interface RetrieveSortedSetClosure<V> {
  SortedSet<V> retrieve();
}
