/*
 * Persists and queries tasks, each identified by a trimmed name plus a type name, through DAOs for
 * the task row, its parameter rows, its run info and its dependencies. Writes go through save or
 * saveTaskAnonymously, which upsert the task row and then rewrite its parameters as
 * position-numbered rows. Reads go through createTaskFromDTO, which builds either a header or a
 * full task with parameters replayed in saved order and run info attached. Most credentialed
 * queries pass each row through canRead or canWrite, which delegate to AuthorizationUtils with the
 * caller's user and groups; the anonymous methods skip those checks, and both deletes bump the
 * dependency tree cache generation for the caller.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.TaskDAO;
import com.teltavo.dataaccess.dao.TaskDataDAO;
import com.teltavo.dataaccess.dao.TaskDependenciesDAO;
import com.teltavo.dataaccess.dao.TaskRunInfoDAO;
import com.teltavo.dataaccess.dto.ParamNameValueDTO;
import com.teltavo.dataaccess.dto.TaskDTO;
import com.teltavo.dataaccess.dto.TaskDataDTO;
import com.teltavo.dataaccess.key.TaskKey;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.cache.inner.ITaskDependencyTreeCache;
import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.util.AuthorizationUtils;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.model.dependencytree.TaskNode;
import com.teltavo.model.task.ITaskType;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.model.task.TaskRunInfo;
import com.teltavo.model.task.TaskType;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.log4j.Logger;

public class TaskManager implements IDataManagerSaveUnEncrypted<Task>
{
	private static final Logger LOG = Logger.getLogger(TaskManager.class);

	private static final String TASK_NOT_NULL = "task cannot be null";
	private static final String TASK_NAME_NOT_NULL = "task name cannot be null";

	/**
	 * Parameter names searched by getTasksForParams (the first three) and
	 * getTasksRelatedToRiskModel (the last); a task matches when one of its stored parameter rows
	 * has this name and the requested value.
	 */
	private static final String TASK_PARAM_PORTFOLIONAME = "portfolioName";
	private static final String TASK_PARAM_BENCHMARKNAME = "benchmarkName";
	private static final String TASK_PARAM_MARKET_PORTFOLIONAME = "marketPortfolioName";
	private static final String TASK_PARAM_RISK_MODEL_NAME = "riskModelName";

	/**
	 * Sorts parameter rows by stored position so createTaskFromDTO replays values in the order
	 * buildTaskDataDTOs wrote them; Ints.compare is used rather than subtraction, so large or
	 * negative positions cannot overflow the comparison.
	 */
	private static final Ordering<TaskDataDTO> TASK_DATA_DTO_ORDERING = new Ordering<TaskDataDTO>()
	{
		@Override
		public int compare(TaskDataDTO left, TaskDataDTO right)
		{
			return Ints.compare(left.getParamPosition(), right.getParamPosition());
		}
	};

	/**
	 * Field-injected, unlike the constructor-injected collaborators, so it is set only after
	 * construction; it is read by the two group queries to check that a group exists.
	 */
	@Inject
	private GroupManager groupManager;
	private final TaskDAO		  taskDAO;
	private final TaskDataDAO	  taskDataDAO;
	private final TaskRunInfoDAO taskRunInfoDAO;
	private final TaskDependenciesDAO		taskDependenciesDAO;
	
	private final UserManager userManager;

	/**
	 * getDependencyTrees reads from this cache, and both delete methods call increaseGeneration on
	 * it with the caller's username after removing a task's dependency rows.
	 */
	private final ITaskDependencyTreeCache			dependencyTreeCache;
	private final TaskRunInfoManager taskRunInfoManager;
	
	@Inject
	public TaskManager(TaskDAO taskDAO, TaskDataDAO taskDataDAO, TaskRunInfoDAO taskRunInfoDAO, TaskDependenciesDAO taskDependenciesDAO,
			               UserManager userManager, ITaskDependencyTreeCache dependencyTreeCache, TaskRunInfoManager taskRunInfoManager)
	{
		this.taskDAO = taskDAO;
		this.taskDataDAO = taskDataDAO;
		this.taskRunInfoDAO = taskRunInfoDAO;
		this.taskDependenciesDAO = taskDependenciesDAO;
		this.userManager = userManager;
		this.dependencyTreeCache = dependencyTreeCache;
		this.taskRunInfoManager = taskRunInfoManager;
	}

	/**
	 * Upserts by the key of trimmed name and type name. A task not yet stored takes its owner,
	 * permission type and shared group from the caller's default access model, while an existing
	 * one must pass validateCanWrite and keeps its stored ownership fields; description, type and
	 * archive flag are copied in both cases.
	 */
	@Override
	public void save(Task task, IUserCredentials credentials)
	{
		Preconditions.checkNotNull(task, TASK_NOT_NULL);
		Preconditions.checkNotNull(task.getName(), TASK_NAME_NOT_NULL);
		
		// Trimming here and in every lookup puts " Alpha " and "Alpha" on the same key, and the
		// trimmed form is what a new row stores.
		String taskName = task.getName().trim();
		TaskKey key = new TaskKey(taskName, task.getType().getName());

		try
		{
			TaskDTO taskDTO = taskDAO.findById(key);

			if (taskDTO == null)
			{
				AccessModel settings = userManager.getMyUserDefaultAccessModel(credentials.getUsername());

				taskDTO = new TaskDTO();
				taskDTO.setName(taskName);
				taskDTO.setOwnerUsername(settings.getOwner());
				taskDTO.setPermissionTypeName(settings.getPermissionType().name());
				taskDTO.setGroupName(settings.getSharedGroup());
			}
		 	else
			{
				// Throws PermissionViolationException before anything is deleted, so a caller
				// without write access leaves the stored parameters untouched.
				validateCanWrite(taskDTO, credentials);

				// since an existing task is being saved, old task data rows must be deleted. This will allow old
				// parameter name entries to be removed that may not be present on the new task
				taskDataDAO.deleteByTaskId(taskDTO.getTaskId());
			}

			taskDTO.setDescription(task.getDescription());
			taskDTO.setTypeName(task.getType().getName());
			taskDTO.setArchiveFlag(task.isArchiveFlag());

			// save or update task.
			taskDTO = taskDAO.saveOrUpdate(taskDTO);

			// convert and persist each task param DTO
			List<TaskDataDTO> taskDataDTOs = buildTaskDataDTOs(task, taskDTO.getTaskId());
			taskDataDAO.save(taskDataDTOs);
		}
		catch (SQLException e)
		{
			// An SQLException from any step surfaces as the unchecked DataException; steps already
			// done, such as the parameter delete, are not undone here.
			throw new DataException("Error saving task " + task.toString(), e);
		}
	}
	
	public Set<TaskNode> getDependencyTrees()
    {
    	return dependencyTreeCache.getDependencyTrees();
    }
		
	@Override
	public void saveSet(Set<? extends Task> tasks, IUserCredentials credentials)
	{
		Preconditions.checkNotNull(tasks, "tasks cannot be null");

		for (Task task : tasks)
		{
			save(task, credentials);
		}
	}

	/**
	 * Uses only the header's name and type to find the row, then rebuilds the full task with
	 * parameters and run info; returns null both when no row exists and when the caller cannot
	 * read it, so callers cannot tell the two apart.
	 */
	public Task getFromHeader(Task taskHeader, IUserCredentials credentials)
	{
		Preconditions.checkNotNull(taskHeader, TASK_NOT_NULL);
		Preconditions.checkNotNull(taskHeader.getName(), TASK_NAME_NOT_NULL);

		Task task = null;
		String taskName = taskHeader.getName().trim();
		TaskKey key = new TaskKey(taskName, taskHeader.getType().getName());

		try
		{
			TaskDTO taskDTO = taskDAO.findById(key);

			if (taskDTO != null && canRead(taskDTO, credentials))
			{
				task = createTaskFromDTO(taskDTO, ResultType.FULL);
			}
		}
		catch (SQLException e)
		{
			throw new DataException("Error retrieving task via header " + taskHeader.toString(), e);
		}
		
		return task;
	}
	
	/**
	 * The key also carries archiveFlag and is passed to both the read check and the instance
	 * count; a caller who cannot read the task gets 0 rather than an exception, the same value as
	 * a task with no instances.
	 */
	public int getCount(Task task, Boolean archiveFlag, IUserCredentials credentials)
	{
		Preconditions.checkNotNull(task, TASK_NOT_NULL);
		Preconditions.checkNotNull(task.getName(), TASK_NAME_NOT_NULL);

		TaskKey key = new TaskKey(task.getName().trim(), task.getType().getName(), archiveFlag);

		if(!canRead(key, credentials))
			return 0;
		
		try
		{
			return taskDAO.getTaskInstanceCount(key);
		}
		catch (SQLException e)
		{
			throw new DataException("Error retrieving task instance count via task header " + task.toString(), e);
		}
	}
	
	/**
	 * Requires an existing row and write access, then removes parameter rows, run info and
	 * dependency rows, and removes the task row last, after every row tied to its id; instances
	 * are not touched here.
	 */
	public void delete(Task task, IUserCredentials credentials)
	{
		Preconditions.checkNotNull(task, TASK_NOT_NULL);
		Preconditions.checkNotNull(task.getName(), TASK_NAME_NOT_NULL);

		TaskKey key = new TaskKey(task.getName().trim(), task.getType().getName());

		try
		{
			TaskDTO taskDTO = taskDAO.findById(key);

			// checkArgument throws IllegalArgumentException, not DataException, when the task is
			// missing.
			Preconditions.checkArgument(taskDTO != null, "task does not exist: %s", task);

			validateCanWrite(taskDTO, credentials);

			taskDataDAO.deleteByTaskId(taskDTO.getTaskId());
			taskRunInfoDAO.delete(taskDTO.getTaskId());
            taskDependenciesDAO.deleteTaskDependencies(taskDTO.getName(), taskDTO.getTypeName());
            // Called after the dependency rows are deleted and before the task row goes, with the
            // caller's username.
            dependencyTreeCache.increaseGeneration(credentials.getUsername());
			taskDAO.delete(key);
		}
		catch (SQLException e)
		{
			throw new DataException("Error deleting task via header " + task.toString(), e);
		}
	}
	
	/**
	 * When deleteInstances is true, the header instances returned by taskInstanceMgr for this
	 * name, type and archive flag are deleted first; then the same rows as the two-argument delete
	 * are removed, here with the parameter rows just before the task row.
	 */
	public void delete(Task task, TaskInstanceManager taskInstanceMgr, boolean deleteInstances, IUserCredentials credentials)
	{
		Preconditions.checkNotNull(task, TASK_NOT_NULL);
		Preconditions.checkNotNull(task.getName(), TASK_NAME_NOT_NULL);

		TaskKey key = new TaskKey(task.getName().trim(), task.getType().getName());

		try
		{
			TaskDTO taskDTO = taskDAO.findById(key);

			Preconditions.checkArgument(taskDTO != null, "task does not exist: %s", task);

			validateCanWrite(taskDTO, credentials);
			
			if( deleteInstances )
			{
				Set<TaskInstance> taskInstanceSet = taskInstanceMgr.getSet(task.getName(), task.getType(), ResultType.HEADER, task.isArchiveFlag(), credentials);
				Iterator<TaskInstance> iter = taskInstanceSet.iterator();
				// Each instance delete is a separate call, so a failure part way leaves earlier
				// instances deleted and the task itself still stored.
				while( iter.hasNext() )
				{
					TaskInstance taskInst = iter.next();
					taskInstanceMgr.delete(taskInst, credentials);
				}
			}
			taskRunInfoDAO.delete(taskDTO.getTaskId());
            taskDependenciesDAO.deleteTaskDependencies(taskDTO.getName(), taskDTO.getTypeName());
            dependencyTreeCache.increaseGeneration(credentials.getUsername());
			taskDataDAO.deleteByTaskId(taskDTO.getTaskId());
			taskDAO.delete(key);
		}
		catch (SQLException e)
		{
			throw new DataException("Error deleting task via header " + task.toString(), e);
		}
	}

	/**
	 * These three wrappers differ only in the archive flag handed to getSet (null here, false for
	 * active, true for inactive), with no name or type restriction.
	 */
	public SortedSet<Task> getAll(ResultType resultType, IUserCredentials credentials)
	{
		return getSet(null, null, resultType, null, credentials);
	}

	public SortedSet<Task> getSetActive(ResultType resultType, IUserCredentials credentials)
	{
		return getSet(null, null, resultType, false, credentials);
	}

	public SortedSet<Task> getSetInactive(ResultType resultType, IUserCredentials credentials)
	{
		return getSet(null, null, resultType, true, credentials);
	}
	
	/**
	 * Null name or type are placed into the partial key as they are for findByPartialId; rows the
	 * caller cannot read are dropped before conversion.
	 */
	public SortedSet<Task> getSet(@Nullable String name, @Nullable ITaskType type, ResultType resultType, Boolean archiveFlag, IUserCredentials credentials)
	{
		Preconditions.checkNotNull(resultType, "resultType cannot be null");
		Preconditions.checkNotNull(credentials, "credentials cannot be null");

		String typeName = type != null ? type.getName() : null;
		String taskName = name != null ? name.trim() : null;
		TaskKey taskKey = new TaskKey(taskName, typeName);
		taskKey.setArchiveFlag(archiveFlag);

		try
		{
			List<TaskDTO> taskDTOs = taskDAO.findByPartialId(taskKey);

			// filterDTOs collects into a HashSet, losing the DAO order, but createTasksFromDTOs
			// re-sorts the tasks into a TreeSet by their natural ordering.
			return createTasksFromDTOs(filterDTOs(taskDTOs, credentials), resultType);
		}
		catch (SQLException e)
		{
			throw new DataException("Error getting tasks", e);
		}
	}
	
	/**
	 * Any of name, value, archive flag and type may be null; a null type leaves the type name
	 * unset on the query DTO, and the matching rows are filtered by readability as in getSet.
	 */
	public SortedSet<Task> getSetByParamNameAndOrValue(@Nullable String paramName, @Nullable String paramValue, ResultType resultType, @Nullable Boolean archiveFlag, @Nullable TaskType taskType, IUserCredentials credentials)
	{
		Preconditions.checkNotNull(resultType, "resultType cannot be null");
		Preconditions.checkNotNull(credentials, "credentials cannot be null");

		try
		{
			ParamNameValueDTO dto = new ParamNameValueDTO();
			dto.setParamName(paramName);
			dto.setParamValue(paramValue);
			dto.setArchiveFlag(archiveFlag);
			if (taskType != null)
				dto.setTaskTypeName(taskType.getName());
			
			List<TaskDTO> taskDTOs = taskDAO.findByParamNameAndOrValue(dto);

			return createTasksFromDTOs(filterDTOs(taskDTOs, credentials), resultType);
		}
		catch (SQLException e)
		{
			throw new DataException("Error retrieving tasks by param name/value ", e);
		}
	}

	/**
	 * Counts rows for the trimmed name and type without consulting credentials, so it also reports
	 * tasks the caller may not be allowed to read.
	 */
	public boolean exists(String taskName, ITaskType taskType, IUserCredentials credentials)
	{
		Preconditions.checkNotNull(taskName, "taskName cannot be null");
		Preconditions.checkNotNull(taskType, "taskType cannot be null");
		
		TaskKey taskKey = new TaskKey(taskName.trim(), taskType.getName());
		
		try
		{
			return (taskDAO.getTaskCount(taskKey) > 0);
		}
		catch (SQLException e)
		{
			throw new DataException("Error counting tasks by name and type ", e);
		}
	}

	/**
	 * Keeps the rows canRead allows; collecting into a HashSet also collapses rows that
	 * TaskDTO.equals treats as equal.
	 */
	private <T extends TaskDTO> Collection<T> filterDTOs(Iterable<T> dtos, IUserCredentials credentials)
	{
		Set<T> tasks = Sets.newHashSet();

		for (T dto: dtos)
		{
			if (canRead(dto, credentials))
				tasks.add(dto);
		}

		return tasks;
	}
	
	/**
	 * Every row is converted with the same ResultType; an SQLException on any row (only FULL reads
	 * further data) aborts the whole set as DataException, and tasks that compare equal keep only
	 * the first in the TreeSet.
	 */
	private SortedSet<Task> createTasksFromDTOs(Iterable<TaskDTO> dtos, ResultType resultType)
	{
		SortedSet<Task> tasks = Sets.newTreeSet();

		for (TaskDTO dto : dtos)
		{
			try
			{
				tasks.add(createTaskFromDTO(dto, resultType));
			}
			catch (SQLException e)
			{
				throw new DataException("Error retrieving task data DTOs", e);
			}
		}

		return tasks;
	}

	/**
	 * HEADER yields name, description, type and archive flag; FULL also loads parameter rows and
	 * run info. The stored type name must match a TaskType constant, since valueOf throws
	 * IllegalArgumentException otherwise, and only these two result types build a task.
	 */
	private Task createTaskFromDTO(TaskDTO taskDTO, ResultType resultType) throws SQLException
	{
		Preconditions.checkNotNull(taskDTO, "taskDTO cannot be null");

		Task task = null;
		
		if( resultType.equals(ResultType.HEADER) )
		{
			task = new Task(taskDTO.getName(), taskDTO.getDescription(), TaskType.valueOf(taskDTO.getTypeName()));
			task.setArchiveFlag(taskDTO.isArchiveFlag());
		}

		if( resultType.equals(ResultType.FULL) )
		{
			List<TaskDataDTO> taskDataDTOs = taskDataDAO.findByTaskId(taskDTO.getTaskId());
			// Sorting restores write order, and LinkedListMultimap keeps insertion order across
			// keys in entries(): rows (a,x,0), (b,z,2), (a,y,1) are replayed into the task as a=x,
			// a=y, b=z.
			Collections.sort(taskDataDTOs, TASK_DATA_DTO_ORDERING);
			Multimap<String, String> multimap = LinkedListMultimap.create(taskDataDTOs.size());
			
			for (TaskDataDTO dto : taskDataDTOs)
				multimap.put(dto.getParamName(), dto.getParamValue());

			// Run info is looked up by name and type name, not by the task id used for the
			// parameter rows.
			TaskRunInfo taskRunInfo = taskRunInfoManager.getTaskRunInfoForNameAndTypeInternal(taskDTO.getName(), taskDTO.getTypeName());
			
			task = new Task(taskDTO.getName(), taskDTO.getDescription(), TaskType.valueOf(taskDTO.getTypeName()), taskRunInfo);
			task.setArchiveFlag(taskDTO.isArchiveFlag());
			for (Map.Entry<String, String> entry : multimap.entries())
				task.put(entry.getKey(), entry.getValue());
		}
		
		return task;
	}
	
	/**
	 * Produces one row per value, with the position counter running across all names rather than
	 * restarting per name: a=[x,y], b=[z] give positions 0, 1, 2, with b's row at 2. A name whose
	 * value list is empty adds no row, and a null or empty key list yields an empty list for
	 * taskDataDAO.save.
	 */
	private List<TaskDataDTO> buildTaskDataDTOs(Task task, int taskId)
	{
		Preconditions.checkNotNull(task, TASK_NOT_NULL);
		Preconditions.checkArgument((taskId > 0), "taskId must be greater than zero");

		List<TaskDataDTO> taskDataDTOs = Lists.newArrayList();

		List<String> paramNames = task.getKeyNames();
		if (paramNames != null && !paramNames.isEmpty())
		{
			int count = 0;
			for (String paramName : paramNames)
			{
				List<String> paramValues = task.getList(paramName);
				for (String paramValue : paramValues)
				{
					TaskDataDTO dto = new TaskDataDTO();
					dto.setTaskId(taskId);
					dto.setParamName(paramName);
					dto.setParamPosition(count);
					dto.setParamValue(paramValue);

					taskDataDTOs.add(dto);
					
					count++;
				}
			}
		}

		return taskDataDTOs;
	}
	
	public SortedSet<Task> getTasksVisibleToUser(String wantedUser, IUserCredentials credentials)
	{
		return getVisibleToUser(wantedUser, credentials);
	}
	
	/**
	 * Admin only; loads the target user's credentials and returns HEADER tasks through getTasks,
	 * so the result reflects wantedUser's user and groups, not the admin's.
	 */
	public SortedSet<Task> getVisibleToUser(String wantedUser, IUserCredentials credentials)
	{
		validateUserIsAdmin(credentials);
		
		IUserCredentials userCredentials = userManager.getUserCredentials(wantedUser);

		return getTasks(userCredentials, ResultType.HEADER);
	}

	/**
	 * Throws PermissionViolationException.adminOnlyAction naming the caller rather than returning
	 * a flag.
	 */
	private void validateUserIsAdmin(IUserCredentials credentials)
	{
		if (!credentials.getUser().isAdmin())
			throw PermissionViolationException.adminOnlyAction(credentials.getUsername());
	}
	
	/**
	 * The group existence check runs before the admin check, so a non-admin asking about a missing
	 * group gets IllegalArgumentException rather than a permission error; rows are selected by
	 * AuthorizationUtils.groupCanRead alone, not by the caller's own read rights.
	 */
	public SortedSet<Task> getTasksVisibleToGroup(String groupName, IUserCredentials credentials)
	{
		Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");
		validateUserIsAdmin(credentials);
		
		try
		{
			List<TaskDTO> dtos = taskDAO.findAll();

			return createTasksFromDTOs(selectDTOsGroupCanRead(dtos, groupName), ResultType.HEADER);
		}
		catch (SQLException ex)
		{
			throw new DataException("Error getting task names", ex);
		}
	}

	/**
	 * Iterables.filter returns a lazy view, so the predicate runs only when createTasksFromDTOs
	 * iterates it.
	 */
	private Iterable<TaskDTO> selectDTOsGroupCanRead(Iterable<TaskDTO> dtos, final String groupName)
	{
		return Iterables.filter(dtos, new Predicate<TaskDTO>() {
			@Override
			public boolean apply(TaskDTO dto)
			{
				return AuthorizationUtils.groupCanRead(dto, groupName);
			}
		});
	}
	
	private Iterable<TaskDTO> filterDTOsBelongToGroup(Iterable<TaskDTO> dtos, final String groupName)
	{
		return Iterables.filter(dtos, new Predicate<TaskDTO>() {
			@Override
			public boolean apply(TaskDTO dto)
			{
				// Exact, case-sensitive match on the row's group name; rows with no group never
				// match.
				return ((dto.getGroupName() != null) && (dto.getGroupName().equals(groupName)));
			}
		});
	}
	
	private Iterable<TaskDTO> filterDTOsByType(Iterable<TaskDTO> dtos, final String typeName)
	{
		return Iterables.filter(dtos, new Predicate<TaskDTO>() {
			@Override
			public boolean apply(TaskDTO dto)
			{
				return dto.getTypeName().equals(typeName);
			}
		});
	}

	/**
	 * Loads every task row and keeps those readable with the given credentials; getVisibleToUser
	 * calls it with another user's credentials, and getTasksByTypeAndOwner with the caller's.
	 */
	public SortedSet<Task> getTasks(IUserCredentials credentials, ResultType resultType)
	{
		try
		{
			List<TaskDTO> dtos = taskDAO.findAll();

			return createTasksFromDTOs(filterDTOs(dtos, credentials), resultType);
		}
		catch (SQLException ex)
		{
			throw new DataException("Error getting task names", ex);
		}
	}

	private Set<Task> getTasksForOwner(String ownerUsername, IUserCredentials credentials, ResultType resultType)
	{
		try
		{
			// Rows owned by ownerUsername still pass through canRead, so only the owner's tasks
			// that these credentials can read are returned.
			Collection<TaskDTO> allByOwner = filterDTOs(taskDAO.findAllByOwner(ownerUsername), credentials);

			return createTasksFromDTOs(allByOwner, resultType);
		}
		catch (SQLException ex)
		{
			throw new DataException("Error getting names for owner " + ownerUsername, ex);
		}
	}

	public SortedSet<Task> getTasksForType(ITaskType type, IUserCredentials credentials, ResultType resultType)
	{
		try
		{
			// A null name in the key leaves the name unrestricted; type must be non-null here.
			TaskKey taskKey = new TaskKey(null, type.getName());
			
			List<TaskDTO> dtos = taskDAO.findByPartialId(taskKey);

			return createTasksFromDTOs(filterDTOs(dtos, credentials), resultType);
		}
		catch (SQLException ex)
		{
			throw new DataException("Error getting names for type " + type.getName(), ex);
		}
	}

	/**
	 * Requires a non-empty, existing group; rows are narrowed lazily to that exact group and, when
	 * type is given, to that type name, then checked with canRead and returned as headers. Unlike
	 * getTasksVisibleToGroup, the caller need not be an admin.
	 */
	public Set<Task> getTasksByTypeAndGroup(String groupName, ITaskType type, IUserCredentials credentials)
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
		Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");
		try
		{
			Iterable<TaskDTO> dtos = taskDAO.findAll();
			dtos = filterDTOsBelongToGroup(dtos, groupName);
			if (type != null)
			{
				dtos = filterDTOsByType(dtos, type.getName());
			}
			return createTasksFromDTOs(filterDTOs(dtos, credentials), ResultType.HEADER);
		}
		catch (SQLException ex)
		{
			throw new DataException("Error getting task names for group: " + groupName + " and type: " + (type != null ? type.getName() : ""), ex);
		}
	}
	
	/**
	 * Picks one of four paths: no type and no owner goes to getTasks, owner only to
	 * getTasksForOwner, type only to getTasksForType, and both to the intersection of the type and
	 * owner results.
	 */
	public Set<Task> getTasksByTypeAndOwner(ITaskType type, String ownerUsername, IUserCredentials credentials, ResultType resultType)
	{
		Set<Task> tasks = null;

		if (type == null)
		{
			if (ownerUsername == null)
			{
				tasks = getTasks(credentials, resultType);
			}
			else
			{
				tasks = getTasksForOwner(ownerUsername, credentials, resultType);
			}
		}
		else
		{
			tasks = getTasksForType(type, credentials, resultType);

			if (ownerUsername != null)
			{
				Set<Task> ownerNames = getTasksForOwner(ownerUsername, credentials, resultType);
				
				// Sets.intersection returns an unmodifiable view that iterates tasks in its sorted
				// order and keeps those contained in ownerNames, where membership is decided by
				// the TreeSet's compareTo.
				tasks = Sets.intersection(tasks, ownerNames);
			}
		}

		return tasks;
	}

	/**
	 * Same query as getSetByParamNameAndOrValue but with no credential filter: every matching row
	 * is converted.
	 */
	private SortedSet<Task> getSetByParamNameAndOrValueAnonymously(@Nullable String paramName, @Nullable String paramValue, ResultType resultType, @Nullable Boolean archiveFlag, @Nullable TaskType taskType)
	{
		Preconditions.checkNotNull(resultType, "resultType cannot be null");

		try
		{
			ParamNameValueDTO dto = new ParamNameValueDTO();
			dto.setParamName(paramName);
			dto.setParamValue(paramValue);
			dto.setArchiveFlag(archiveFlag);
			if (taskType != null)
				dto.setTaskTypeName(taskType.getName());
			
			List<TaskDTO> taskDTOs = taskDAO.findByParamNameAndOrValue(dto);

			return createTasksFromDTOs(taskDTOs, resultType);
		}
		catch (SQLException e)
		{
			throw new DataException("Error retrieving tasks by param name/value ", e);
		}
	}

	/**
	 * Saves each task through saveTaskAnonymously with no credential checks, stopping at the first
	 * failure.
	 */
	public void saveSetAnonymously(Set<? extends Task> tasks)
	{
		Preconditions.checkNotNull(tasks, "tasks cannot be null");

		for (Task task : tasks)
		{
			saveTaskAnonymously(task);
		}
	}
	
	/**
	 * For an existing row, mirrors save without the permission check or access model: parameter
	 * rows are replaced and the stored owner, permission type and group are left as they are.
	 */
	private void saveTaskAnonymously(Task task)
	{
		Preconditions.checkNotNull(task, TASK_NOT_NULL);
		Preconditions.checkNotNull(task.getName(), TASK_NAME_NOT_NULL);

		String taskName = task.getName().trim();
		TaskKey key = new TaskKey(taskName, task.getType().getName());

		try
		{
			TaskDTO taskDTO = taskDAO.findById(key);

			if (taskDTO != null)
			{
				// since an existing task is being saved, old task data rows must be deleted. This will allow old
				// parameter name entries to be removed that may not be present on the new task
				taskDataDAO.deleteByTaskId(taskDTO.getTaskId());
			}

			taskDTO.setDescription(task.getDescription());
			taskDTO.setTypeName(task.getType().getName());
			taskDTO.setArchiveFlag(task.isArchiveFlag());

			// save or update task.
			taskDTO = taskDAO.saveOrUpdate(taskDTO);

			// convert and persist each task param DTO
			List<TaskDataDTO> taskDataDTOs = buildTaskDataDTOs(task, taskDTO.getTaskId());
			taskDataDAO.save(taskDataDTOs);
		}
		catch (SQLException e)
		{
			throw new DataException("Error saving task " + task.toString(), e);
		}
	}
	
	/**
	 * Queries each of the three portfolio-related parameter names with the given value, for active
	 * tasks only, as FULL results and without a credential filter; a task with portfolioName=P and
	 * benchmarkName=P is found twice and kept once by the TreeSet.
	 */
	public SortedSet<Task> getTasksForParams(String portfolioName)
	{
		String[] taskParams = { TASK_PARAM_PORTFOLIONAME, TASK_PARAM_BENCHMARKNAME, TASK_PARAM_MARKET_PORTFOLIONAME };
		SortedSet<Task> tasks = Sets.newTreeSet();
		
		for (String param : taskParams)
		{
			tasks.addAll(getSetByParamNameAndOrValueAnonymously(param, portfolioName, ResultType.FULL, false, null));
		}
		
		return tasks;
	}
	
	/**
	 * Same anonymous, active-only FULL query as getTasksForParams, for the risk model parameter
	 * name alone.
	 */
	public SortedSet<Task> getTasksRelatedToRiskModel(String factorRiskModelName)
	{
		return getSetByParamNameAndOrValueAnonymously(TASK_PARAM_RISK_MODEL_NAME, factorRiskModelName, ResultType.FULL, false, null);
	}
	
	/**
	 * Package-private; throws PermissionViolationException for the WRITE action, naming the task
	 * and its type, instead of returning false.
	 */
	void validateCanWrite(TaskDTO dto, IUserCredentials credentials)
	{
		if (!canWrite(dto, credentials))
		{
			throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE, dto.getName() + " of type " + dto.getTypeName());
		}
	}
	
	/**
	 * A missing row reaches the DTO check as null, so the outcome then rests on
	 * AuthorizationUtils; lookup errors become DataException.
	 */
	public boolean canWrite(TaskKey key, IUserCredentials credentials)
	{
		try
		{
			TaskDTO dto = taskDAO.findById(key);
			return canWrite(dto, credentials);
		}
		catch (SQLException e)
		{
			throw new DataException("Error accessing Task permission.", e);
		}
	}
	
	public boolean canRead(TaskKey key, IUserCredentials credentials)
	{
		try
		{
			TaskDTO dto = taskDAO.findById(key);
			return canRead(dto, credentials);
		}
		catch (SQLException e)
		{
			throw new DataException("Error accessing Task permission.", e);
		}
	}
	
	/**
	 * Refusals are logged at debug level with an empty name for a null row, and the boolean from
	 * AuthorizationUtils is returned unchanged.
	 */
	boolean canRead(TaskDTO dto, IUserCredentials credentials)
	{
		boolean canRead = AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups());

		if (!canRead)
		{
			LOG.debug(String.format("User %s can't read Task %s", credentials.getUser().getUserName(), dto!=null?dto.getName(): ""));
		}
				
		return canRead;
	}

	private boolean canWrite(TaskDTO dto, IUserCredentials credentials)
	{
		boolean canWrite = AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups());

		if (!canWrite)
		{
			LOG.debug(String.format("User %s can't write Task %s", credentials.getUser().getUserName(), dto!=null?dto.getName(): ""));
		}
				
		return canWrite;
	}
}
