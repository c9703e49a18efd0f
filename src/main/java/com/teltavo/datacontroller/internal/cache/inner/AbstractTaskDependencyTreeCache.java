/*
 * Builds task dependency trees from the dependency rows read through the task dependencies DAO,
 * and raises this cache's generation number by name. getDependencyTreesFromDatabase loads every
 * parent and child pair into a multimap, takes as roots the parent keys that never appear as a
 * child, and has a new TaskDependencyTreeBuilder build one tree per root from that same multimap.
 * The generation name is fixed for every instance. The class holds no trees and no generation
 * value of its own.
 */
package com.teltavo.datacontroller.internal.cache.inner;

import com.teltavo.dataaccess.dao.CacheGenerationsDAO;
import com.teltavo.dataaccess.dao.TaskDependenciesDAO;
import com.teltavo.dataaccess.dto.TaskDependenciesDTO;
import com.teltavo.dataaccess.key.TaskKey;
import com.teltavo.datacontroller.internal.cache.util.TaskDependencyTreeBuilder;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.dependencytree.TaskNode;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractTaskDependencyTreeCache implements ITaskDependencyTreeCache {
	protected final String name;
	protected final CacheGenerationsDAO cacheGenerationsDAO;
	private final TaskDependenciesDAO taskDependenciesDAO;

	public AbstractTaskDependencyTreeCache(TaskDependenciesDAO taskDependenciesDAO, CacheGenerationsDAO cacheGenerationsDAO) {
		// The name is set here, not passed in, so every subclass raises the generation stored
		// under the one name "task-dependency-tree".
		name = "task-dependency-tree";
		this.taskDependenciesDAO = taskDependenciesDAO;
		this.cacheGenerationsDAO = cacheGenerationsDAO;
	}

	@Override
	public void increaseGeneration(String username) {
		try {
			// Only the stored generation changes: unlike AbstractCollectionCache, this class has
			// no local generation field or cached map to reset.
			cacheGenerationsDAO.increaseGenerationByName(name, username);
		} catch (SQLException e) {
			throw new DataException("There was an errror increasing generation number for " + name, e);
		}
	}

	// ==================================================================================================================
	// Utility methods
	// ==================================================================================================================
	
	/**
	 * Gets the dependency trees from the database.
	 * 
	 * @return All dependency trees in the database
	 */
	protected Set<TaskNode> getDependencyTreesFromDatabase() {
		ArrayListMultimap<TaskKey, TaskKey> dependenciesDTOs = buildDependenciesDTOMultiMap();
		return buildDependenciesTreeFromMultimap(dependenciesDTOs);
	}

	/*
	 * Preconditions: Database session established Postconditions: Success: Creates a parent to child task key
	 * Multimap containing all dependencies in the database Exception: DataException
	 */
	private ArrayListMultimap<TaskKey, TaskKey> buildDependenciesDTOMultiMap() {
		// ArrayListMultimap keeps duplicate pairs and the row order, so a parent with rows to A
		// and then B maps to [A, B].
		ArrayListMultimap<TaskKey, TaskKey> dependenciesDTOs = ArrayListMultimap.create();
		List<TaskDependenciesDTO> dependenciesDTOS = getDependenciesDTOs();
		for (TaskDependenciesDTO dto : dependenciesDTOS) {
			dependenciesDTOs.put(dto.getParentKey(), dto.getChildKey());
		}
		return dependenciesDTOs;
	}

	private Set<TaskNode> buildDependenciesTreeFromMultimap(ArrayListMultimap<TaskKey, TaskKey> dependencies) {
		// Roots come from the whole multimap before any tree is built, and each tree is built from
		// the full multimap.
		Collection<TaskKey> rootTaskKeys = extractRootNodesOnly(dependencies);
		Set<TaskNode> dependencyTrees = Sets.newHashSet();
		for(TaskKey root : rootTaskKeys){
			// A new builder is made for each root, so no builder state carries from one tree to
			// the next.
			TaskNode rootNode = new TaskDependencyTreeBuilder().buildTreeFrom(root, dependencies);
			dependencyTrees.add(rootNode);
		}
		
		return dependencyTrees;
	}

	private Collection<TaskKey> extractRootNodesOnly(ArrayListMultimap<TaskKey, TaskKey> dependencies) {
		Collection<TaskKey> childKeys = dependencies.values();
		Set<TaskKey> parentKeys = dependencies.keySet();

		// subtract removes from the parent key set every key that is also some row's child.
		// Example: rows 1→2, 2→3 and 4→2 give parents {1, 2, 4} and children [2, 3, 2], so the
		// roots are [1, 4]. If every parent is also some row's child, as with 1→2 and 2→1 only, no
		// root is found and the result set is empty.
		return CollectionUtils.subtract(parentKeys, childKeys);
	}

	/*
	 * Preconditions: Database session established Postconditions: Success: Returns list of dependencies
	 * Exception: DataException
	 */
	private List<TaskDependenciesDTO> getDependenciesDTOs() {
		List<TaskDependenciesDTO> dtos = null;
		try {
			// A SQLException is wrapped in the unchecked DataException, so callers need not catch
			// it.
			dtos = taskDependenciesDAO.findAll();
		} catch (SQLException e) {
			throw new DataException("Error getting task dependencies dtos", e);
		}
		return dtos;
	}

}
