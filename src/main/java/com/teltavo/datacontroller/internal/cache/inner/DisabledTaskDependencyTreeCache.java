/*
 * Uncached variant of the task dependency tree cache: every getDependencyTrees call goes straight
 * to getDependencyTreesFromDatabase, so nothing is stored and no generation has to be compared.
 */
package com.teltavo.datacontroller.internal.cache.inner;

import com.teltavo.dataaccess.dao.CacheGenerationsDAO;
import com.teltavo.dataaccess.dao.TaskDependenciesDAO;
import com.teltavo.model.dependencytree.TaskNode;
import com.google.inject.Inject;

import java.util.Set;

public class DisabledTaskDependencyTreeCache extends AbstractTaskDependencyTreeCache
{
   @Inject
   public DisabledTaskDependencyTreeCache(TaskDependenciesDAO taskDependenciesDAO, CacheGenerationsDAO cacheGenerationsDAO)
   {
      super(taskDependenciesDAO, cacheGenerationsDAO);
   }

   @Override
   public Set<TaskNode> getDependencyTrees()
   {
      return getDependencyTreesFromDatabase();
   }  
   
}
