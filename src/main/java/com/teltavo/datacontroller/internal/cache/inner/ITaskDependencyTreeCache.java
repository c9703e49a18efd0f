/*
 * Contract for reading the set of task dependency trees and bumping their generation.
 */
package com.teltavo.datacontroller.internal.cache.inner;

import com.teltavo.model.dependencytree.TaskNode;

import java.util.Set;

public interface ITaskDependencyTreeCache
{
   public void increaseGeneration(String username);
   public Set<TaskNode> getDependencyTrees();
}
