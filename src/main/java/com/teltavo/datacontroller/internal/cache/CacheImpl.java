package com.teltavo.datacontroller.internal.cache;

import com.teltavo.datacontroller.cache.ICacheKey;
import com.teltavo.datacontroller.internal.cache.configuration.CacheConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.ThreadSafe;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.MemoryUnit;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.SizeOfPolicyConfiguration;
import net.sf.ehcache.management.ManagementService;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.apache.log4j.Logger;

/**
 * <p>
 * The <code>CacheImpl</code> class is a generic implementation of the
 * {@link IPersistentCache} interface
 *
 * @param <K> the type of the key for this cache
 * @param <V> the type of the value for this cache
 */
@ThreadSafe
public final class CacheImpl<K extends ICacheKey, V> implements IPersistentCache<K, V> {

  static final Logger LOG = Logger.getLogger(CacheImpl.class);

  private static final String UNCHECKED = "unchecked";
  
  private static final boolean DEFAULT_PUT_NULL_IN_CACHE = false;

  private static final int DEFAULT_TTI = 0;

  private static final int DEFAULT_TTL = 0;

  /**
   * These byte limits are used only by the fallback cache, which is built when no cache with this
   * name exists. 5000 bytes is under 5 KB.
   */
  private static final int DEFAULT_MAX_HEAP_BYTES = 5000;
  
  private static final int DEFAULT_MAX_DISK_BYTES = 15000;

  /**
   * Guards mBeanSet so that only one instance per JVM registers the management MBeans.
   */
  private static final Lock MBEAN_LOCK = new ReentrantLock();
  
  private static boolean mBeanSet = false;

  private final String cacheName;

  private final CacheManager cacheManager;
  
  private final boolean allowNullValuesInCache;

  private CacheImpl(String cacheName, CacheDatabaseParameters cacheDatabaseParameters, int timeToLiveSeconds, int timeToIdleSeconds, boolean allowNullValuesInCache) {

    this.allowNullValuesInCache = allowNullValuesInCache; 
    CacheConfig config = CacheConfig.getInstance(cacheDatabaseParameters);
    this.cacheName = cacheName;

    Configuration ehCacheConfiguration = config.getEhCacheConfiguration();

    long maxBytesOnHeap = config.getMaxBytesOnHeap(cacheName);
    long maxBytesOnDisk = config.getMaxBytesOnDisk(cacheName);
    
    //Create the cache with a configuration that could not be defined on an XML file
    //The cache name should to be created but on a configuration file and not hardcoded.
    CacheConfiguration cacheConfig = new CacheConfiguration().name(cacheName)
                                                             .memoryStoreEvictionPolicy(MemoryStoreEvictionPolicy.LRU)
                                                             .timeToLiveSeconds(timeToLiveSeconds)
                                                             .timeToIdleSeconds(timeToIdleSeconds)  
                                                             .diskPersistent(true)
                                                             .overflowToDisk(true)                                                             
                                                             .maxBytesLocalHeap(maxBytesOnHeap, MemoryUnit.BYTES) 
                                                             .maxBytesLocalDisk(maxBytesOnDisk, MemoryUnit.BYTES)
                                                             .sizeOfPolicy(new SizeOfPolicyConfiguration().maxDepth(100000));
    
    
    // cacheManager will return the existing instance of a cache manager or create a new one, if necessary, using the configuration from CacheConfig
    cacheManager = CacheManager.create(ehCacheConfiguration);
    // If the manager already holds a cache with this name, that cache is kept and cacheConfig is
    // discarded. Instances that share a name therefore share one store.
    cacheManager.addCacheIfAbsent(new Cache(cacheConfig));
    // Integer division: 1536 bytes logs as 1 KB, and anything under 1024 bytes logs as 0.
    LOG.info("Cache '" + this.cacheName + "' " + objid(this) + " set to hold " + (maxBytesOnHeap/1024) + " KB in memory and " + (maxBytesOnDisk/1024) + " KB on disk (overflow)");
    
    setMBeanIfNeeded();
    // Fallback: if no cache with this name exists, a non-persistent LFU cache with the small
    // default byte limits is added under the name.
    if (cacheIsNotConfigured()) {
      Cache cache = getCacheWithDefaultConfig(timeToLiveSeconds, timeToIdleSeconds);
      LOG.warn("[" + cacheName + "] isn't configured in configuration file. It will be created using default values.");
      cacheManager.addCache(cache);
    } else {
      LOG.info("Using existing configuration for " + cacheName + " cache.");
    }
  }

  /**
   *
   * @param cacheName the cache name which appears in the XML config file, Should not be null/empty.
   * @param timeToIdleSeconds the maximum amount of time between accesses before an element expires.
   *                          A value of 0 means that an Element can idle for infinity.
   * @param timeToLiveSeconds the maximum amount of time between creation and eviction of an element.
   *                          A value of 0 means that an Element can live for infinity.
   * @param putNullInCache if cache should put null in cache or not
   * @return a new CacheImpl instance
   */
  public static <K extends ICacheKey, V> CacheImpl<K,V> getInstance(String cacheName, CacheDatabaseParameters cacheDatabaseParameters, int timeToLiveSeconds, int timeToIdleSeconds, boolean putNullInCache) {
    // Every call builds a new wrapper, but the CacheManager returned by CacheManager.create is a
    // JVM-wide singleton.
    return new CacheImpl<K,V>(cacheName, cacheDatabaseParameters, timeToLiveSeconds, timeToIdleSeconds, putNullInCache);
  }

  /**
   * This method returns an instance of the implementation of the <code>ICache</code>
   * interface
   *
   * @param cacheName the cache name which appears in the XML config file, Should not be null/empty.
   * @return a new CacheImpl instance
   */
  public static <K extends ICacheKey, V> CacheImpl<K,V> getInstance(String cacheName, CacheDatabaseParameters cacheDatabaseParameters) {
    return getInstance(cacheName, cacheDatabaseParameters, DEFAULT_TTL, DEFAULT_TTI, DEFAULT_PUT_NULL_IN_CACHE);
  }

  private boolean cacheIsNotConfigured() {
    return getCache() == null;
  }

  private Cache getCacheWithDefaultConfig(int timeToLiveSeconds, int timeToIdleSeconds) {

    CacheConfiguration config = new CacheConfiguration().name(cacheName)
                                                        .memoryStoreEvictionPolicy(MemoryStoreEvictionPolicy.LFU)
                                                        .timeToLiveSeconds(timeToLiveSeconds)
                                                        .timeToIdleSeconds(timeToIdleSeconds)
                                                        .overflowToOffHeap(false)
                                                        .maxBytesLocalHeap(DEFAULT_MAX_HEAP_BYTES, MemoryUnit.BYTES).maxBytesLocalDisk(DEFAULT_MAX_DISK_BYTES, MemoryUnit.BYTES)
                                                        .persistence(new PersistenceConfiguration().strategy(PersistenceConfiguration.Strategy.NONE));

    Cache cache = new Cache(config);

    return cache;
  }
  
  @VisibleForTesting
  static void resetState() {
    // Clears only the flag. MBeans already registered stay on the platform server, so a later
    // registration may hit the tolerated InstanceAlreadyExistsException.
    mBeanSet = false;
  }

  private void setMBeanIfNeeded() {

    MBEAN_LOCK.lock();
    try {
      if (!mBeanSet) {
        // The flag is set before registering, so a failed registration is not retried by later
        // instances.
        mBeanSet = true;
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        ManagementService.registerMBeans(cacheManager, mBeanServer, true, true, true, true, true);
      }
    } catch (CacheException ce) {
      Throwable cause = ce.getCause();
      // Only an already-registered MBean is tolerated. Any other CacheException propagates out of
      // the constructor.
      if (cause instanceof InstanceAlreadyExistsException) {
        //This happens when there are more than one "CacheImpl" instance in the same JVM.
        return;
      } else {
        throw ce;
      }
    } finally {
      MBEAN_LOCK.unlock();
    }
  }

  @Override
  @SuppressWarnings(UNCHECKED)
  public void put(K key, V value) {
    // When nulls are disallowed, a null value is silently skipped and any earlier entry for the
    // key stays in the cache.
    if (allowNullValuesInCache) {
      putElement(key, value);
    } else {
      if (value != null) {
        putElement(key, value);
      }
    }
  }

  @SuppressWarnings("deprecation")
  private void putElement(ICacheKey key, V value) {
    // A null key is only logged with a stack trace; the put below still runs.
    if (key == null) {
      LOG.error("Trying to put value '" + value + "' into the cache with a null key!!");
      Exception e = new Exception();
      e.printStackTrace();
    }
    // Remove and put share one lock on this instance, so a get through the same instance never
    // sees the key missing in between.
    synchronized(this) {
      getCache().remove(key); // This seems to work better than merely doing a "put" where the old value for this key overwritten
      getCache().put(new Element(key, value));      
    }
  }

  @Override
  @SuppressWarnings(UNCHECKED)
  public V get(K wantedKey) {

    if (wantedKey == null) {
      LOG.error("CacheImpl.get() was called with wantedKey = 'null'");
    }

    K currentKey;
    Element element;

    // First, a synchronized block where one gets a value from the cache
    synchronized(this) {
      element      = getCache().get(wantedKey);
      // The stored key is kept because it can match wantedKey in the cache yet differ in
      // containsAllAssets.
      currentKey = (element != null) ? (K) element.getObjectKey() : null;
    }

    // Once the request has returned, do the stuff outside the synchronized code
    // such that the synchronized code can be quickly executed
    if (element == null || (!currentKey.containsAllAssets() && wantedKey.containsAllAssets())) { // If "wantedKey" has everything but "currentKey" doesn't
      return null;
    }

    return (V) element.getObjectValue();
  }

  @Override
  public void delete(K key) {
    synchronized(this) {
      //The Cache.remove() method removes an object from both memory and disk.
      getCache().remove(key);
    }
  }

  @Override
  public void delete(Set<K> keys) {
    synchronized(this) {
      for (K key : keys) {
        //The Cache.remove() method removes an object from both memory and disk.
        getCache().remove(key);
      }
    }
  }

  @Override
  public void clear() {
    if (getCache() != null) {
      synchronized(this) {
        getCache().removeAll();
      }
    }
  }

  @Override
  public void shutdown() {
    if (getCache() != null) {
      synchronized(this) {
        // This shuts down the whole shared manager, so every cache it holds goes with it,
        // including those of other CacheImpl instances.
        cacheManager.shutdown();
        LOG.info("CacheManager for cache '" + cacheName + "' was shut down");
      }
    }
  }

  private Ehcache getCache() {
    return cacheManager.getEhcache(cacheName);
  }

  private String objid(Object o) {
    // Identity hash in hex for log lines, such as "(0x1b6d3586)". It tells apart instances that
    // have the same cache name.
    String hex = String.format("(0x%x)", System.identityHashCode(o));
    return hex;
  }

  @Override
  public long getSize() {
    return getCache().getSize();
  }

  @Override
  public long getDiskStoreSize() {
    return getCache().getDiskStoreSize();
  }

  @Override
  public Set<K> get(Predicate<K> predicate) {
    // Keys are read and filtered without this instance's lock, so the result may not match the
    // cache once it returns.
    List<K> keys = getCache().getKeys();
    return Sets.newHashSet(Iterables.filter(keys, predicate));
  }

  @Override
  public String getName() {
    return cacheName;
  }

  
}
