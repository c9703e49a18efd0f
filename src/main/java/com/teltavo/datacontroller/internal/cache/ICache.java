package com.teltavo.datacontroller.internal.cache;

import com.teltavo.datacontroller.cache.ICacheKey;
import com.google.common.base.Predicate;

import java.util.Set;

/**
 * <p>
 * This interface represents a generic cache.
 * </p>
 *
 * @param <K> the type of the key for this cache
 * @param <V> the type of the value for this cache
 */
public interface ICache<K extends ICacheKey, V> {

  /**
   * Get the Cache name.
   * 
   * @return the name
   */
  String getName();

  /**
   * The put method is used for adding values to the cache.
   *
   * @param key the key for the value that is being added
   * @param value the value that is being added to the cache
   */
  void put(K key, V value);

  /**
   * The (get) method is used to retrieve a value for a given key
   * from the cache.
   *
   * @param key used to index the object.
   * @return the value associated with the key from the cache
   */
  V get(K key);

  /**
   * Get the keys matching the predicate
   * @param predicate the filter applied to the cached keys
   * @return set of matching keys
   */
  Set<K> get(Predicate<K> predicate);

  /**
   * Clear the cache. This can be used to reset the cache.
   */
  void clear();

  /**
   * Used to determine the number of elements in the cache,
   * which are in memory and disk
   *
   * @return the total number of elements in the cache
   */
  long getSize();
  
}
