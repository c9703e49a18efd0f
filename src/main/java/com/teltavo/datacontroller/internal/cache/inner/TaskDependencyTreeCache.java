/*
 * Keeps the task dependency trees in memory and reloads them whenever the database generation
 * stored under the cache's name differs from the one recorded at the last load. Every read first
 * fetches the current generation, then either copies the held set or reloads it, with the shared
 * set and generation guarded by the instance lock. Guava EventBus clear events and
 * increaseGeneration reset the recorded generation, which forces the next read to reload.
 */
package com.teltavo.datacontroller.internal.cache.inner;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dao.CacheGenerationsDAO;
import com.teltavo.dataaccess.dao.TaskDependenciesDAO;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.dependencytree.TaskNode;
import com.teltavo.utils.cache.ClearAllCachesEvent;
import com.teltavo.utils.cache.ClearCacheEvent;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.sql.SQLException;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.collections.SetUtils;
import org.apache.log4j.Logger;

public class TaskDependencyTreeCache extends AbstractTaskDependencyTreeCache
{
   private static final Logger LOG = Logger.getLogger(TaskDependencyTreeCache.class);
   
   /**
    * Generation the held trees were loaded at; null means nothing valid is held, so the next read
    * reloads.
    */
   protected IGeneration generation = null;

   private final Set<TaskNode> dependencyTrees = Sets.newHashSet();

   @Inject
   public TaskDependencyTreeCache(CacheGenerationsDAO cacheGenerationsDAO, TaskDependenciesDAO taskDependenciesDAO, EventBus eventBus)
   {
      super(taskDependenciesDAO, cacheGenerationsDAO);
      eventBus.register(this);
   }
   
   @Override
   public Set<TaskNode> getDependencyTrees()
   {
      // Read before loading and outside the lock: if the generation moves while trees load, the
      // older value is stored and the next call reloads again.
      IGeneration currentGeneration = getCurrentGeneration();
      synchronized (this)
      {
         if (currentGeneration.equals(generation))
         {
            // Callers get a read-only copy taken under the lock, so a later reload does not change
            // it under them.
            return SetUtils.unmodifiableSet(Sets.newHashSet(dependencyTrees));
         }
      }
      // Loaded outside the lock, so concurrent callers may each hit the database, but readers of
      // an up-to-date cache are not blocked meanwhile.
      Set<TaskNode> dependencyTreesFromDatabase = getDependencyTreesFromDatabase();
      synchronized (this)
      {
         this.dependencyTrees.clear();
         this.dependencyTrees.addAll(dependencyTreesFromDatabase);
         this.generation = currentGeneration;
         return SetUtils.unmodifiableSet(Sets.newHashSet(dependencyTrees));
      }
   }
   
   @Subscribe
   public void clearCache(ClearAllCachesEvent event)
   {
      if (LOG.isTraceEnabled())
      {
         LOG.trace("Clearing cache " + name + " because ClearAllCachesEvent was received.");
      }
      clear();
   }

   @Subscribe
   public void clearCache(ClearCacheEvent event)
   {
      // Only events naming this cache clear it; events for other names are ignored.
      if (name.equals(event.getCacheName()))
      {
         if (LOG.isTraceEnabled())
         {
            LOG.trace("Clearing cache " + name + " because ClearCacheEvent was received.");
         }
         clear();
      }
   }   
  
   @Override
   public void increaseGeneration(String username)
   {
      super.increaseGeneration(username);
      // Dropping the recorded generation makes the next read reload.
      this.generation = null;      
   }
   
   private IGeneration getCurrentGeneration()
   {
      try
      {
         return this.cacheGenerationsDAO.findGenerationsByName(this.name);
      }
      catch (SQLException e)
      {
         throw new DataException("There was an errror finding generation number for " + this.name, e);
      } 
   }
   
   private void clear()
   {
      synchronized (this)
      {
         this.dependencyTrees.clear();  
         this.generation = null;
      }   
   }

}
