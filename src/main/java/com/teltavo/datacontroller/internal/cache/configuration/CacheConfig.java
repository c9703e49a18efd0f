package com.teltavo.datacontroller.internal.cache.configuration;

import com.teltavo.datacontroller.CacheConfigurationFilepaths;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.idatacontroller.factory.ICacheConfigurationFilepaths;

import net.sf.ehcache.config.Configuration;

import org.apache.log4j.Logger;

/**
 * The main interface of this package.
 * <p>
 * This class is a singleton responsible for doing what is needed to configure the caches, such as:
 * <ul>
 * <li>Configure EhCache
 * <li>Determine internal element sizes
 * <li>Load the different config files
 * <li>Merge the different files content (ehcache, internal and user)
 * </ul>
 */
public final class CacheConfig {

    /**
     * Read only when the single instance is created, so a change made through
     * initializeConfiguration takes effect at the next getInstance call.
     */
    private static ICacheConfigurationFilepaths paths = CacheConfigurationFilepaths.getDefaults();

    private static final Logger LOG = Logger.getLogger(CacheConfig.class);

    private static CacheConfig instance = null;

    private final UserCacheConfig userCacheConfig;

    private final EhCacheConfig ehCacheConfig;

    private final CountCacheConfig countCacheConfig;

    private final long availableCacheMemory;

    /**
     * Instantiates a new Cache Configuration. This constructor is private so that the CacheConfig may only be obtained via the
     * getInstance method;
     * 
     * @param ehCacheConfig
     *            config about EhCache
     * @param userCacheConfig
     *            config about User definable values
     * @param countCacheConfig
     *            config about Standard values and their calculations
     */
    private CacheConfig(EhCacheConfig ehCacheConfig, UserCacheConfig userCacheConfig, CountCacheConfig countCacheConfig) {
	this.ehCacheConfig = ehCacheConfig;
	this.userCacheConfig = userCacheConfig;
	this.countCacheConfig = countCacheConfig;

	// Must run after userCacheConfig is assigned, because the calculation reads the memory
	// fraction from it.
	this.availableCacheMemory = calculateAvailableCacheMemory();
    }

    /**
     * Factory for singleton
     * 
     * @param cacheDatabaseParameters database information (used by EhCache)
     * @return the instance of this class
     */
    public static CacheConfig getInstance(CacheDatabaseParameters cacheDatabaseParameters) {
	// Locking on the class means only one caller creates the instance. While an instance exists,
	// the parameters of later calls are ignored.
	synchronized (CacheConfig.class) {
	    if (instance == null) {
		instance = createInstance(cacheDatabaseParameters);
	    }
	    return instance;
	}
    }

    /**
     * Creates the single instance of this class.
     */
    private static CacheConfig createInstance(CacheDatabaseParameters cacheDatabaseParameters) {

	final EhCacheConfig ehCacheConfig = new EhCacheConfig(cacheDatabaseParameters);
	final UserCacheConfig userCacheConfig = new UserCacheConfig(paths.getUserFilename());
	final CountCacheConfig countCacheConfig = new CountCacheConfig(paths.getCountFilename());

	return new CacheConfig(ehCacheConfig, userCacheConfig, countCacheConfig);
    }

    /**
     * Returns the EhCache configuration.
     * 
     * @return the EhCache configuration
     */
    public Configuration getEhCacheConfiguration() {
	return ehCacheConfig.getEhCacheConfiguration();
    }

    /**
     * Gets the max bytes that are permissible to be in memory for a particular cache.
     * 
     * @param cacheName
     *            the cache name
     * @return the max bytes allowed in memory for the cache
     */
    public long getMaxBytesOnHeap(String cacheName) {
	return countCacheConfig.getMaxBytesInMemory(cacheName, availableCacheMemory);
    }

    /**
     * Gets the max bytes that are permissible to be written to disk for a particular cache
     * 
     * @param cacheName
     *            the cache name
     * @return the max bytes allowed on disk for the cache
     */
    public long getMaxBytesOnDisk(String cacheName) {

	// The disk limit is the heap limit of the same cache times the user multiplier. For example,
	// 10 MB on heap with a multiplier of 3 gives 30 MB on disk.
	final int diskCacheElementMultiplier = userCacheConfig.getDiskCacheElementMultiplier();
	final long cacheMaxBytesInMemory = getMaxBytesOnHeap(cacheName);

	return cacheMaxBytesInMemory * diskCacheElementMultiplier;
    }

    /**
     * Initializes internal configuration with the provided information and discards the current instance.
     * 
     * @param paths
     *            the locations of the cache configuration files
     */
    public static synchronized void initializeConfiguration(ICacheConfigurationFilepaths paths) {
	CacheConfig.paths = paths;
	// The next getInstance rebuilds all three configs from these paths. Callers still holding the
	// old instance keep its values.
	CacheConfig.instance = null;
    }

    private final long calculateAvailableCacheMemory() {

	// This is the JVM's maximum heap. For example, a fraction of 0.33 with a 3072 MB heap gives
	// about 1014 MB for caches.
	final long heapMaxSize = Runtime.getRuntime().maxMemory();
	final double cacheMemoryFraction = userCacheConfig.getCacheMemoryFraction();
	final long availableCacheMemory = Math.round(cacheMemoryFraction * heapMaxSize);

	// 1048576 bytes is one MB. The integer division truncates to whole MB in this message only.
	LOG.info("Available memory for cache calculated as " + availableCacheMemory / 1048576 + "MB based as memory fraction of "
		+ cacheMemoryFraction + " out of maximum memory of " + heapMaxSize / 1048576 + "MB");

	return availableCacheMemory;
    }
}
