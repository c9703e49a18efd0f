/*
 * A callback that produces a Set of V values from a Set of Asset objects passed in.
 */
package com.teltavo.datacontroller.internal.cache.objectcache.closure;

import com.teltavo.model.asset.Asset;

import java.util.Set;

public interface RetrieveSetWithRestrictSetClosure<V> {
  Set<V> retrieve(Set<Asset> restrictSet);
}
