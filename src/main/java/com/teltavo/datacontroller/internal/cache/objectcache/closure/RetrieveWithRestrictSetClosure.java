/*
 * A callback that produces one V value from a Set of Asset objects passed in.
 */
package com.teltavo.datacontroller.internal.cache.objectcache.closure;

import com.teltavo.model.asset.Asset;

import java.util.Set;

public interface RetrieveWithRestrictSetClosure<V> {
  V retrieve(Set<Asset> assets);
}
