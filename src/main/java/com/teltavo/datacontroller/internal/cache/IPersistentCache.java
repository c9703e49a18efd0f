/*
 * Extends the generic key-value cache contract with deletion by one key or a key set, shutdown,
 * and disk-store size.
 */
package com.teltavo.datacontroller.internal.cache;

import com.teltavo.datacontroller.cache.ICacheKey;

import java.util.Set;

public interface IPersistentCache<K extends ICacheKey, V> extends ICache<K, V> {
  void delete(K key);
  
  void delete(Set<K> keys);
  
  void shutdown();
  
  long getDiskStoreSize();
}
