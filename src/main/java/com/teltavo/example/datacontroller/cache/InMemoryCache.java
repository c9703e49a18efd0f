/*
 * Wraps a Guava cache, bounded by entry count and keyed by GenerationalCacheKey, behind the ICache
 * interface; both static factories build it with the default bound of 1000, and the predicate
 * lookup returns matching keys, not values.
 */
package com.teltavo.example.datacontroller.cache;

import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.ICache;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.Validate;

public final class InMemoryCache<V> implements ICache<GenerationalCacheKey, V> {

	// Maximum number of entries kept in the cache.
	private static final int DEFAULT_SIZE = 1000;

	private final Cache<GenerationalCacheKey, V> cache;
	private final String name;

	/**
	 * Size must be non-null and positive, so a zero or negative bound fails before any cache is
	 * built.
	 */
	private InMemoryCache(String name, Integer size) {
		Preconditions.checkNotNull(size);
		Validate.isTrue(size > 0);
		this.name = name;
		cache = createCache(size);
	}

	/**
	 * The class argument is unused; it only fixes the value type V.
	 */
	public static <V> InMemoryCache<V> create(String name, Class<V> clazz) {
		return new InMemoryCache<V>(name, DEFAULT_SIZE);
	}

	public static <V> ICache<GenerationalCacheKey, Set<V>> createSetCache(String name, Class<V> clazz) {
		return new InMemoryCache<Set<V>>(name, DEFAULT_SIZE);
	}

	/**
	 * Once the bound is reached Guava evicts entries itself, so an earlier put may later read back
	 * as null.
	 */
	private Cache<GenerationalCacheKey, V> createCache(Integer size) {
		return CacheBuilder.newBuilder().maximumSize(size).build();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void put(GenerationalCacheKey key, V value) {
		cache.put(key, value);
	}

	@Override
	public V get(GenerationalCacheKey key) {
		return cache.getIfPresent(key);
	}

	@Override
	public void clear() {
		cache.invalidateAll();
	}

	@Override
	public long getSize() {
		return cache.size();
	}

	@Override
	public Set<GenerationalCacheKey> get(Predicate<GenerationalCacheKey> condition) {
		// Copies the filtered live key view into a new HashSet, so later puts or evictions do not
		// change the returned set.
		return Sets.newHashSet(Collections2.filter(cache.asMap().keySet(), condition));
	}
}
