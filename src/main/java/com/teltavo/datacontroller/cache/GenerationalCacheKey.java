/*
 * Cache key that pairs a CacheKey with an IGeneration, so the same name and date under different
 * generations are different keys. The asset flag is read from the wrapped CacheKey.
 */
package com.teltavo.datacontroller.cache;

import com.teltavo.dataaccess.cache.IGeneration;

public class GenerationalCacheKey implements ICacheKey{
	private static final long serialVersionUID = 1L;

	private final CacheKey cacheKey;
	private final IGeneration generation;
	
	public GenerationalCacheKey(CacheKey cacheKey, IGeneration generation){
		this.cacheKey = cacheKey;
		this.generation = generation;
	}
	
	public CacheKey getCacheKey() {
		return cacheKey;
	}

	public IGeneration getGeneration() {
		return generation;
	}
	
	@Override
	public boolean containsAllAssets(){
		return cacheKey.containsAllAssets();
	}

	@Override
	public String toString() {
		// Prints the CacheKey text (name, then date) followed by the generation, all separated by
		// spaces.
		return getCacheKey() + " " + getGeneration();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cacheKey == null) ? 0 : cacheKey.hashCode());
		result = prime * result + ((generation == null) ? 0 : generation.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact class, unlike the instanceof check in CacheKey. The wrapped keys are
		// compared with CacheKey.equals, so name case and the asset flag do not affect equality
		// here either.
		if (getClass() != obj.getClass())
			return false;
		GenerationalCacheKey other = (GenerationalCacheKey) obj;
		if (cacheKey == null) {
			if (other.cacheKey != null)
				return false;
		} else if (!cacheKey.equals(other.cacheKey))
			return false;
		if (generation == null) {
			if (other.generation != null)
				return false;
		} else if (!generation.equals(other.generation))
			return false;
		return true;
	}
}
