package com.teltavo.datacontroller.cache;

import java.io.Serializable;

/**
 * Keys are Serializable; both implementations declare serialVersionUID 1L.
 */
public interface ICacheKey extends Serializable {
	/**
	 * Tells whether the cache entry corresponding to this cache key must contain all or only some assets.
	 */
	boolean containsAllAssets();
}
