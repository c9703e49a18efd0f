/*
 * Reads and writes a task's run info (preferred node and schedule) and its dependency list of
 * child tasks, after checking the caller's read or write rights on the task itself. Writes and
 * deletes look up the task, check write permission, change the run-info and dependency tables,
 * then bump the generation in the dependency-tree cache for the calling user. Reads put together a
 * TaskRunInfo from the run-info row and the dependency rows, either for one task or in bulk
 * through a multimap keyed by parent task. SQLExceptions from the DAOs are rethrown as
 * DataException.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.TaskDAO;
import com.teltavo.dataaccess.dao.TaskDependenciesDAO;
import com.teltavo.dataaccess.dao.TaskRunInfoDAO;
import com.teltavo.dataaccess.dto.TaskDTO;
import com.teltavo.dataaccess.dto.TaskDependenciesDTO;
import com.teltavo.dataaccess.dto.TaskRunInfoDTO;
import com.teltavo.dataaccess.key.TaskKey;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.cache.inner.ITaskDependencyTreeCache;
import com.teltavo.datacontroller.internal.util.AuthorizationUtils;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.task.ITaskType;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskRunInfo;
import com.teltavo.model.task.TaskType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Manages task run informations.
 * The service takes also over the dependency management for tasks.
 */
public class TaskRunInfoManager {
    /**
     * Looks up the task itself for existence and permission checks and for descriptions.
     */
    private final TaskDAO taskDAO;
    /**
     * Holds one row per task with preferred node name and schedule.
     */
    private final TaskRunInfoDAO taskRunInfoDAO;
    /**
     * Holds parent-to-child rows, where each child is a task to run after its parent.
     */
    private final TaskDependenciesDAO taskDependenciesDAO;
    /**
     * Its generation is bumped after every change to run info or dependencies.
     */
    private final ITaskDependencyTreeCache dependencyTreeCache;

    @Inject
    public TaskRunInfoManager(final TaskDAO taskDAO,
                              final TaskRunInfoDAO taskRunInfoDAO,
                              final TaskDependenciesDAO taskDependenciesDAO,
                              ITaskDependencyTreeCache dependencyTreeCache) {
        this.taskDAO = taskDAO;
        this.taskRunInfoDAO = taskRunInfoDAO;
        this.taskDependenciesDAO = taskDependenciesDAO;
        this.dependencyTreeCache = dependencyTreeCache;
    }

    /**
     * Saves the task run info and its dependencies.
     * Overwrites all existing dependencies and preferred node.
     */
    public void saveTaskRunInfo(final TaskRunInfo taskRunInfo, String taskName, ITaskType taskType, IUserCredentials credentials) {
        Preconditions.checkNotNull(taskRunInfo, "taskRunInfo cannot be null.");
        Preconditions.checkNotNull(taskName, "taskName cannot be null .");
        Preconditions.checkNotNull(taskType, "type cannot be null.");

        String typeName = taskType.getName();
        TaskKey parentTaskKey = new TaskKey(taskName, typeName);
        try {
            TaskDTO taskDTO = taskDAO.findById(parentTaskKey);
            if (taskDTO == null) {
                throw new ModelObjectNotFoundException("Error saving taskRunInfo, Underlying task " + taskName + " missing in the database.");
            }
            // Permission is checked before any write, so a refused caller leaves run info and
            // dependencies unchanged.
            validateCanWrite(taskDTO, credentials);

            // Writes the run-info row first and then the dependencies; a run info with neither
            // node nor schedule deletes the row but still replaces the dependencies.
            saveTaskRunInfoOnly(parentTaskKey, taskRunInfo);
            replaceDependencies(parentTaskKey, taskRunInfo.getDependencies());
            dependencyTreeCache.increaseGeneration(credentials.getUsername());
        } catch (SQLException e) {
            throw new DataException("Error saving taskRunInfo " + e);
        }
    }

    public TaskRunInfo getTaskRunInfo(String taskName, ITaskType taskType, IUserCredentials credentials) {
        Preconditions.checkNotNull(taskName,"taskName cannot be null.");
        Preconditions.checkNotNull(taskType, "taskType cannot be null.");

        TaskKey key = new TaskKey(taskName, taskType.getName());
        try {
            TaskDTO taskDTO = taskDAO.findById(key);
            // An unreadable task gives null rather than an exception, the same result as a task
            // with no run info at all.
            if (!canRead(taskDTO, credentials)) {
                return null;
            }

            return getTaskRunInfoForNameAndTypeInternal(taskName, taskType.getName());
        } catch (SQLException e) {
            throw new DataException("Error getting taskRunInfo for task " + taskName + e);
        }
    }


    /**
     * A null names set means every task the caller can read; an empty set returns an empty result
     * at once.
     */
    public Set<Task> getTasksWithTaskRunInfo(final @Nullable Set<String> names, IUserCredentials credentials) {
        try {
            Set<String> readableTaskNames = getReadableTaskNames(names, credentials);
            if (readableTaskNames.isEmpty()) {
                return Sets.newHashSet();
            }

            // Cache all dependencies
            ArrayListMultimap<TaskKey, Task> dependenciesMM = getMultiMapDependencies(readableTaskNames);

            List<TaskRunInfoDTO> allTRIDTOs = taskRunInfoDAO.findAllByNameList(readableTaskNames);

            Set<Task> result = Sets.newHashSet();
            for (TaskRunInfoDTO dto : allTRIDTOs) {
                TaskKey key = new TaskKey(dto.getTaskName(), dto.getTypeName());
                // removeAll takes the parent's children out of the multimap, so after this loop
                // only parents without a run-info row are left in it.
                List<Task> dependencies = dependenciesMM.removeAll(key);
                TaskRunInfo tri = new TaskRunInfo(Sets.newHashSet(dependencies), dto.getPreferredNodeName(), dto.getSchedule());
                // Tasks built here carry an empty description, not the stored one.
                result.add(new Task(key.getName(), "" , TaskType.fromName(key.getTypeName()), tri));
            }

            // Remainders in the map don't have a task run info. Create a task for them.
            for (TaskKey key : dependenciesMM.keySet()) {
                List<Task> dependencies = dependenciesMM.get(key);
                TaskRunInfo tri = new TaskRunInfo(Sets.newHashSet(dependencies), null, null);
                result.add(new Task(key.getName(), "" , TaskType.fromName(key.getTypeName()), tri));
            }
            return result;
        } catch (SQLException e) {
            throw new DataException("Error while trying to get Tasks with Task Run Infos", e);
        }
    }


    /**
     * Deletes the Task Run Info and the dependencies for the given name and type.
     * The task itself is not deleted and needs to be deleted separately.
     */
    public void deleteTaskRunInfo(String taskName, ITaskType taskType, IUserCredentials credentials) {
        Preconditions.checkNotNull(taskName,"taskName cannot be null.");
        Preconditions.checkNotNull(taskType, "taskType cannot be null.");

        TaskKey key = new TaskKey(taskName, taskType.getName());
        try {
            TaskDTO taskDTO = taskDAO.findById(key);
            if (taskDTO == null) {
                throw new ModelObjectNotFoundException(String.format("Error saving taskRunInfo, Underlying task '%s' of type '%s' missing in the database.", taskName, taskType.getName()));
            }
            validateCanWrite(taskDTO, credentials);

            // The task row stays; only its run-info row and its dependency rows are removed.
            taskRunInfoDAO.deleteByTaskNameAndType(taskName, taskType.getName());
            taskDependenciesDAO.deleteTaskDependencies(taskName, taskType.getName());
            dependencyTreeCache.increaseGeneration(credentials.getUsername());
        } catch (SQLException e) {
            throw new DataException("Error deleting taskRunInfo " + e);
        }
    }

    /**
     * Takes no credentials; each scheduled run-info row is expanded to a Task with its stored
     * description and its full run info, which costs two lookups per row.
     */
    public Set<Task> getScheduledTasks() {
        try {
            Set<Task> result = Sets.newHashSet();
            Collection<TaskRunInfoDTO> scheduledDTOs = taskRunInfoDAO.findAllScheduled();
            for (TaskRunInfoDTO taskRunInfoDTO : scheduledDTOs) {
                String name = taskRunInfoDTO.getTaskName();
                String typeName = taskRunInfoDTO.getTypeName();
                TaskDTO taskDTO = taskDAO.findById(new TaskKey(name,typeName ));
                TaskRunInfo taskRunInfo = getTaskRunInfoForNameAndTypeInternal(name, typeName);
                result.add(new Task(name, taskDTO.getDescription(), TaskType.valueOf(typeName), taskRunInfo));
            }
            return result;
        } catch (SQLException e) {
            throw new DataException("Error while getting scheduled TaskRunInfo's." + e);
        }
    }

    /**
     * StringUtils.isEmpty treats null and "" alike, so a run info whose node and schedule are both
     * null or empty deletes the stored row instead of saving blanks.
     */
    private void saveTaskRunInfoOnly(TaskKey parentTaskKey, TaskRunInfo taskRunInfo) throws SQLException {
        if (StringUtils.isEmpty(taskRunInfo.getPreferredNodeName()) && StringUtils.isEmpty(taskRunInfo.getScheduleExpression())) {
            // If neither is set, remove the TaskRunInfo as it is obsolete
            taskRunInfoDAO.deleteByTaskNameAndType(parentTaskKey.getName(), parentTaskKey.getTypeName());
        } else {
            TaskRunInfoDTO taskRunInfoDTO = new TaskRunInfoDTO();
            taskRunInfoDTO.setTaskName(parentTaskKey.getName());
            taskRunInfoDTO.setTypeName(parentTaskKey.getTypeName());
            taskRunInfoDTO.setPreferredNodeName(taskRunInfo.getPreferredNodeName());
            taskRunInfoDTO.setSchedule(taskRunInfo.getScheduleExpression());
            taskRunInfoDAO.saveOrUpdate(taskRunInfoDTO);
        }
    }

    /**
     * A null or empty set removes all the parent's dependencies; otherwise each child becomes a
     * parent-child DTO and the whole set is handed to replaceAll.
     */
    private void replaceDependencies(TaskKey parentTaskKey, Set<Task> dependencies) throws SQLException {
        Set<TaskDependenciesDTO> dependenciesDTOs = Sets.newHashSet();

        if (dependencies != null && !dependencies.isEmpty()) {
            for (Task childTask : dependencies) {
                // Children are keyed by name and type name only; any run info they carry is not
                // saved here.
                TaskKey childTaskKey = new TaskKey(childTask.getName(), childTask.getType().getName());
                dependenciesDTOs.add(new TaskDependenciesDTO(parentTaskKey, childTaskKey));
            }
            taskDependenciesDAO.replaceAll(dependenciesDTOs);
        } else {
            taskDependenciesDAO.deleteTaskDependencies(parentTaskKey.getName(), parentTaskKey.getTypeName());
        }
    }

    /**
     * Returns null when there is neither a run-info row nor any dependency, and a run info with
     * only dependencies when the row is missing.
     */
    TaskRunInfo getTaskRunInfoForNameAndTypeInternal(String taskName, String taskTypeName) throws SQLException {
        TaskRunInfoDTO taskRunInfoDTO = taskRunInfoDAO.findByTaskNameAndType(taskName, taskTypeName);

        Set<Task> postRunTaskDependencies = getTaskDependencies(taskName, taskTypeName);

        if (taskRunInfoDTO == null && postRunTaskDependencies.isEmpty()) {
            return null;
        }

        if (taskRunInfoDTO == null) {
            // This constructor leaves the preferred node null and takes no schedule.
            return new TaskRunInfo(postRunTaskDependencies, null);
        }

        return new TaskRunInfo(postRunTaskDependencies, taskRunInfoDTO.getPreferredNodeName(), taskRunInfoDTO.getSchedule());
    }

    private Set<Task> getTaskDependencies(String taskName, String taskTypeName) throws SQLException {
        // A TreeSet keeps the children sorted by Task's natural ordering.
        Set<Task> taskDependencies = Sets.newTreeSet();
        List<TaskDependenciesDTO> taskDependenciesDTOs = taskDependenciesDAO.findPostRunTasks(taskName, taskTypeName);

        for (TaskDependenciesDTO taskDependencyDTO : taskDependenciesDTOs) {
            taskDependencies.add(new Task(taskDependencyDTO.getChildName(), TaskType.valueOf(taskDependencyDTO.getChildTypeName())));
        }

        return taskDependencies;
    }


    /**
     * Keyed by the parent key of each dependency row, so one parent can map to several child tasks
     * in the order the DAO returns them.
     */
    private ArrayListMultimap<TaskKey, Task> getMultiMapDependencies(Set<String> readableTaskNames) throws SQLException {
        ArrayListMultimap<TaskKey, Task> dependenciesMM = ArrayListMultimap.create();
        List<TaskDependenciesDTO> dependenciesDTOS = taskDependenciesDAO.findAllByNameList(readableTaskNames);
        for (TaskDependenciesDTO dto : dependenciesDTOS) {
            dependenciesMM.put(dto.getParentKey(), new Task(dto.getChildName(), TaskType.fromName(dto.getChildTypeName())));
        }
        return dependenciesMM;
    }


    /**
     * Checks read permission on every task from findAll, then narrows to the requested names when
     * given.
     */
    Set<String> getReadableTaskNames(final @Nullable Set<String> names, IUserCredentials credentials) throws SQLException {
        // == null means all names, == empty set is unsatisfiable and can be returned right away
        if (names != null && names.isEmpty()) {
            return Sets.newHashSet();
        }
        Collection<TaskDTO> readableDTOs = filterDTOs(taskDAO.findAll(), credentials);
        Set<String> readableNames = Sets.newHashSet();
        for (TaskDTO taskDTO : readableDTOs) {
            readableNames.add(taskDTO.getName());
        }
        if (names == null) {
            return readableNames;
        }

        // Sets.intersection gives an unmodifiable view, for example names {a, b} and readable {b,
        // c} give {b}.
        return Sets.intersection(names, readableNames);
    }


    /**
     * Keeps only the DTOs the caller may read; the HashSet drops duplicates.
     */
    private <T extends TaskDTO> Collection<T> filterDTOs(final Iterable<T> dtos, IUserCredentials credentials) {
        Set<T> tasks = Sets.newHashSet();

        for (T dto : dtos) {

            if (canRead(dto, credentials)) {
                tasks.add(dto);
            }
        }

        return tasks;
    }

    private boolean canRead(TaskDTO dto, IUserCredentials credentials) {
        return AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups());
    }

    private void validateCanWrite(TaskDTO dto, IUserCredentials credentials) {
        if (!canWrite(dto, credentials)) {
            // The message names the user, the WRITE action and the task as "name of type
            // typeName".
            throw PermissionViolationException.unableToPerformAction(
                    credentials.getUsername(), PermissionViolationException.Action.WRITE, dto.getName() + " of type " + dto.getTypeName());
        }
    }

    private boolean canWrite(TaskDTO dto, IUserCredentials credentials) {
        return AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups());
    }


}
