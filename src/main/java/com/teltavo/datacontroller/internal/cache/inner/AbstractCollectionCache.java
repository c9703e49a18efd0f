package com.teltavo.datacontroller.internal.cache.inner;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dao.CacheGenerationsDAO;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.utils.cache.ClearAllCachesEvent;
import com.teltavo.utils.cache.ClearCacheEvent;
import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * This class can be used to cache records obtained from the database as a collection of some type T.
 * 
 */
public abstract class AbstractCollectionCache<T> {
	
		private static final Logger LOG = Logger.getLogger(AbstractCollectionCache.class);
	
		@Inject
		protected CacheGenerationsDAO cacheGenerationsDAO;

		private final String name;
		private final Map<String, T> objects;//key => object
		private final Function<T, String> toKey;
		private final Function<Map<String, T>, Set<T>> toSet;
		
		private final Function<Map<String, T>, Map<String, T>> toMap;
   
		/**
		 * Null means nothing is cached. Any non-null current generation is unequal to it, so the
		 * next get reloads.
		 */
		private IGeneration generation;

		/**
		 * This method is meant to return all the records for this class.
		 * 
		 * @return most of the time, it should return a collection of records.
		 */
		protected abstract Collection<T> findAll();
		
		
		/**
		 * @param name the cache name, used to look up its generation number and to match clear events
		 * @param toKey Function to convert the object to its key in the cache
		 * @param eventBus the bus this cache registers on to receive cache clearing events
		 */
		public AbstractCollectionCache(String name, Function<T, String> toKey, EventBus eventBus) {
			
			// Guava's EventBus delivers events to @Subscribe methods only on registered objects,
			// so registering here makes clearCache receive events from the start.
			this.name = name;
			this.objects = Maps.newHashMap();
			this.generation = null;
			this.toKey = toKey;
			this.toSet = new ToSet<T>();
			this.toMap = new ToMap<T>();
			eventBus.register(this);
		}


		/**
		 * 
		 * @param objectName the key of the wanted object
		 */
		public T get(String objectName) {
			return get(new ToObject<T>(objectName));
		}

		public Set<T> getAll() {
			return get(toSet);
		}
		
		public Map<String, T> getMap() {
		    return get(toMap);
		}		

		public Set<T> getSome(Set<String> objectNames) {
			return get(new ToObjectSet<T>(objectNames));
		}

		/**
		 * If the current generation number and the cached generation number values match, then it will attempt to
		 * retrieve the data from the cache. If the current generation number and cached generation number values do
		 * not match or if data is not currently cached, it will fetch the data from the corresponding DAO and then
		 * insert or update the cache with the newly fetched data and its new generation number. Once the cache has
		 * been updated, it will either return the specified specific cache entry, all of the cache entries or a
		 * subset of the cache entries based on the given transform.
		 * 
		 * @param transform
		 * @return
		 */
		protected <V> V get(Function<Map<String, T>, V> transform) {
			
			// Let's get the current generation
			IGeneration currentGeneration = getCurrentGeneration();
			
			// Let's lock this instance while we read the cached data.
			// Are we looking at up to date data?
			synchronized (this) {
				// The current generation is read from the database outside the lock. Under the
				// equals contract, a null cached generation never matches, so the first call and
				// any call after clear() always fall through to a reload.
				if (currentGeneration.equals(generation)) {
					// everything is upto date. Just return the result.
					return transform.apply(objects);
				}
			}

			// either data is stale or is inexistent, let's fetch new data
			Collection<T> all = findAll();
			
			// findAll() runs outside the lock, so a slow database read does not block readers of
			// the old data. Two threads that both see a stale generation will both reload, and
			// whichever enters the next block last leaves its data in place.
			Object result = null;
			// Let's lock this instance while we build the new cache.
			synchronized (this) {
				// The map is emptied and refilled under one lock, so no reader sees it half built.
				// If toKey gives the same key for two records, the one later in findAll's order
				// replaces the earlier.
				objects.clear();
				
				
				for (T t: all) {
					objects.put(toKey.apply(t), t);
				}
				
				// This stores the generation read before findAll(). If the generation was raised
				// while loading, the next get sees a mismatch and reloads again.
				this.generation = currentGeneration;
				// The transform runs inside the lock. ToSet, ToMap and ToObjectSet return copies,
				// so callers never hold the live map.
				result = transform.apply(this.objects);
			}
			
			// This unchecked cast holds because result is always the value of a Function<..., V>.
			return (V) result;
		}

		/**
		 * @return the current generation of this cache
		 */
		private IGeneration getCurrentGeneration() {
			try {
				// The checked SQLException is rethrown as DataException, so callers of get() do
				// not declare SQLException.
				return cacheGenerationsDAO.findGenerationsByName(name);
			} catch (SQLException e) {
				throw new DataException("There was an errror finding generation number for "+name, e);
			}
		}
		
		public void increaseGeneration(String username) {
			try {
				cacheGenerationsDAO.increaseGenerationByName(name, username);
				// Clearing the cached generation makes the next get reload whatever the stored
				// counter now reads.
				generation = null;
			} catch (SQLException e) {
				throw new DataException("There was an errror increasing generation number for " + name, e);
			}
		}
		
		/**
		 * This class will be used to get a single object from the cache. 
		 * 
		 */
		private static final class ToObject<T> implements Function<Map<String, T>, T> {
			
			private final String name;
			
			public ToObject(String name) {
				this.name = name;
			}

			@Override
			public T apply(Map<String, T> input) {
				return input.get(name);
			}

		}


		private static final class ToMap<T> implements Function<Map<String, T>, Map<String, T>> {
		    @Override
		    public Map<String, T> apply(Map<String, T> input) {
		        // This is a fresh copy, so later rebuilds of the cache do not change the map
		        // handed out.
		        return new HashMap<>(input);
		    }
		}
		
        /**
		 * This class will be used to get a copy of the entire store. 
		 * 
		 */
		private static final class ToSet<T> implements Function<Map<String, T>, Set<T>> {
		    @Override
            public Set<T> apply(Map<String, T> input) {
		        return new HashSet<T>(input.values());   
		    }
		}
		
		
		/**
		 * This class will be used to get the set of cached objects whose keys are in the given names. 
		 * 
		 */
		private static final class ToObjectSet<T> implements Function<Map<String, T>, Set<T>> {
			private final Collection<String> names;
			public ToObjectSet(Collection<String> names) {
				this.names = names;
			}

			@Override
			public Set<T> apply(Map<String, T> input) {
				// Names with no cached entry are left out, so the result can hold fewer objects
				// than were asked for, and none for an empty name set.
				Collection<T> filteredValues = Maps.filterKeys(input, name -> names.contains(name)).values();
				return new HashSet<T>(filteredValues); // create a duplicate
			}

		}

		/**
		 * Both the data and the generation are dropped under the lock, so the next get always
		 * reloads.
		 */
		protected void clear() {
			synchronized (this) {
				objects.clear();
				generation = null;
			}
		}

		@Subscribe
		public void clearCache(ClearAllCachesEvent event) {
			if (LOG.isTraceEnabled()){
				LOG.trace("Clearing cache "+name+" because ClearAllCachesEvent was received.");
			}
			clear();
		}

		@Subscribe
		public void clearCache(ClearCacheEvent event) {
			// Only events naming this cache clear it. Events for other caches are ignored.
			if (name.equals(event.getCacheName())) {
				if (LOG.isTraceEnabled()){
					LOG.trace("Clearing cache "+name+" because ClearCacheEvent was received.");
				}
				clear();
			}
		}


}
