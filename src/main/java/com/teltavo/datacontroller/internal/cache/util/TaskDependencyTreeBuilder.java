/*
 * Builds a tree of TaskNode objects from a root TaskKey and a multimap from each task key to its
 * dependency keys, and throws CyclicDependencyException when a cycle is found. buildTreeFrom
 * clears the shared seen set and recurses depth-first, creating a new node for each occurrence of
 * a key. A key reached along two separate paths therefore appears twice in the tree. The seen set
 * holds only the nodes on the current path: each node is checked, added before its children are
 * built, and removed once they are done.
 */
package com.teltavo.datacontroller.internal.cache.util;

import com.teltavo.dataaccess.key.TaskKey;
import com.teltavo.datacontroller.exception.CyclicDependencyException;
import com.teltavo.model.dependencytree.TaskNode;
import com.teltavo.model.task.TaskType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class TaskDependencyTreeBuilder {
  /**
   * Instance state, so concurrent calls on one builder would share the same set.
   */
  private final Set<TaskNode> alreadySeenNode = Sets.newHashSet();

  public TaskNode buildTreeFrom(TaskKey taskKey, ArrayListMultimap<TaskKey, TaskKey> dependencies) {
    Preconditions.checkArgument(taskKey != null, "TaskKey cannot be null");
    alreadySeenNode.clear();

    return buildTreeFromRecursively(taskKey, dependencies);
  }

  private TaskNode buildTreeFromRecursively(TaskKey taskKey, ArrayListMultimap<TaskKey, TaskKey> dependencies) {
    TaskNode rootTaskNode = new TaskNode(taskKey.getName(), TaskType.valueOf(taskKey.getTypeName()));
    validateCyclicDependency(rootTaskNode);
    markAsSeen(rootTaskNode);

    // ArrayListMultimap returns an empty list for a key with no dependencies, which makes that
    // node a leaf.
    List<TaskKey> children = dependencies.get(taskKey);

    for (TaskKey child : children) {
      TaskNode childTaskNode = buildTreeFromRecursively(child, dependencies);
      rootTaskNode.addChild(childTaskNode);

    }

    unmarkAsSeen(rootTaskNode);
    return rootTaskNode;
  }

  private void unmarkAsSeen(TaskNode node) {
    alreadySeenNode.remove(node);
  }

  private void markAsSeen(TaskNode node) {
    alreadySeenNode.add(node);
  }

  private void validateCyclicDependency(TaskNode node) {
    if (alreadySeenNode.contains(node)) {
      throw new CyclicDependencyException(String.format("There is a cyclic dependency within dependency tree %s and %s. Please check "
          + "your task dependency tree from each task's run info.", node.getTaskName(),
          node.getTaskType()));
    }
  }
}
