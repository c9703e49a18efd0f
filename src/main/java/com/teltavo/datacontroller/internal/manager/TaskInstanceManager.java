package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.EventDAO;
import com.teltavo.dataaccess.dao.TaskDAO;
import com.teltavo.dataaccess.dao.TaskDataDAO;
import com.teltavo.dataaccess.dao.TaskInstanceDAO;
import com.teltavo.dataaccess.dao.TaskInstanceDataDAO;
import com.teltavo.dataaccess.dao.TaskInstanceResultDAO;
import com.teltavo.dataaccess.dto.ParamNameValueDTO;
import com.teltavo.dataaccess.dto.TaskDTO;
import com.teltavo.dataaccess.dto.TaskInstanceDTO;
import com.teltavo.dataaccess.dto.TaskInstanceDataDTO;
import com.teltavo.dataaccess.key.TaskInstancePseudoKey;
import com.teltavo.dataaccess.key.TaskKey;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.util.AuthorizationUtils;
import com.teltavo.datacontroller.util.TaskTypeHelper;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerTask;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.model.task.ITaskType;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.model.task.TaskInstanceStatus;
import com.teltavo.model.task.TaskType;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.primitives.Ints;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * This class provides data access for TaskInstance objects to the application.
 *
 */
public class TaskInstanceManager implements IDataManagerSaveUnEncrypted<TaskInstance> {
    /**
     * Constants
     */
    private static final String ERROR_RETRIEVING_TASK_INSTANCE = "Error retrieving taskInstance ";

    private static final Logger LOG = Logger.getLogger(TaskInstanceManager.class);

    private static final Ordering<TaskInstanceDataDTO> TASK_INSTANCE_DATA_DTO_ORDERING = new Ordering<TaskInstanceDataDTO>() {
        @Override
        public int compare(TaskInstanceDataDTO left, TaskInstanceDataDTO right) {
            return Ints.compare(left.getParamPosition(), right.getParamPosition());
        }
    };
    private static final String CATCHUP = "catchUp";
    private static final String CANNOT_BE_NULL = " cannot be null";
    private static final String USERNAME = "credentials";
    private static final String TASK_INSTANCE = "taskInstance";

    /*
     * Task manager and DAOs.
     */
    private final TaskManager taskManager;
    private final TaskDAO taskDAO;
    private final TaskDataDAO taskDataDAO;
    private final TaskInstanceDAO taskInstanceDAO;
    private final TaskInstanceDataDAO taskInstanceDataDAO;
    private final TaskInstanceResultDAO taskInstanceResultDAO;
    private final EventDAO eventDAO;

    @Inject
    private TaskInstanceResultEntityDataManager taskInstanceResultEntityDataManager;
    @Inject
    private TaskInstanceResultSummaryDataManager taskInstanceResultSummaryDataManager;
    @Inject
    private TaskInstanceResultAssetDataManager taskInstanceResultAssetDataManager;
    @Inject
    private TaskInstanceResultCompositeAssetDataManager taskInstanceResultCompositeAssetDataManager;
    @Inject
    private ClassificationManager classificationManager;
    @Inject
    private ClassificationSchemeManager classificationSchemeManager;
    @Inject
    private AccessModelManager accessModelManager; 


    /**
     * Constructs a new instance of this class using the provided taskManager.
     *
     * @param taskManager
     *            The task manager that will be used to retrieve task data.
     * @param taskDAO
     *            The DAO responsible for task data.
     * @param taskDataDAO
     *            The DAO responsible for task data.
     * @param taskInstanceDAO
     *            The DAO responsible for task instance data.
     * @param taskInstanceDataDAO
     *            The DAO responsible for task instance data.
     * @param taskInstanceResultDAO
     *            The DAO responsible for task instance result data.
     * @param eventDAO
     *            The DAO responsible for event data.
     */
    @Inject
    public TaskInstanceManager(TaskManager taskManager, TaskDAO taskDAO, TaskDataDAO taskDataDAO, TaskInstanceDAO taskInstanceDAO,
            TaskInstanceDataDAO taskInstanceDataDAO, TaskInstanceResultDAO taskInstanceResultDAO, EventDAO eventDAO) {
        this.taskManager = taskManager;
        this.taskDAO = taskDAO;
        this.taskDataDAO = taskDataDAO;
        this.taskInstanceDAO = taskInstanceDAO;
        this.taskInstanceDataDAO = taskInstanceDataDAO;
        this.taskInstanceResultDAO = taskInstanceResultDAO;
        this.eventDAO = eventDAO;
    }

    /**
     * Persists the state of the provided taskInstance to the application.
     *
     * The related Task must already exist.
     * @param credentials 
     *
     */
    @Override
    public void save(TaskInstance taskInstance, IUserCredentials credentials) {
        Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
        Preconditions.checkNotNull(taskInstance.getName(), "taskInstance name cannot be null");
        Preconditions.checkNotNull(taskInstance.getStartDateTime(), "taskInstance startDateTime cannot be null");
        Preconditions.checkNotNull(taskInstance.getStatus(), "taskInstance status cannot be null");
        Preconditions.checkNotNull(credentials, USERNAME + CANNOT_BE_NULL);
        if (taskInstance.getStartDateTime() != null && taskInstance.getFinishDateTime() != null) {
            if (taskInstance.getStartDateTime().isAfter(taskInstance.getFinishDateTime())) {
                // Reached only when the start is after the finish, so this check always throws
                // IllegalArgumentException with the message below. Equal start and finish times
                // are accepted.
                Preconditions.checkArgument(!taskInstance.getStartDateTime().isAfter(taskInstance.getFinishDateTime()), "startDateTime cannot be after finishDateTime");
                }     
        }
        // Status and finish time must agree. SUCCEEDED requires a finish time, and every other
        // status requires it to be null. copy() sets a finish time before marking SUCCEEDED so
        // that it passes this rule.
        if (taskInstance.getStatus().equals(TaskInstanceStatus.SUCCEEDED)) {
            Preconditions.checkArgument(taskInstance.getFinishDateTime() != null, "finishDateTime cannot be null for SUCCEEDED status");
        } else {
            Preconditions.checkArgument(taskInstance.getFinishDateTime() == null, "finishDateTime must be null for all statuses other than SUCCEEDED");
        }

        try {
            // getType() must not be null, or building the key throws NullPointerException. The
            // Task row is looked up by name and type name only.
            TaskKey taskKey = new TaskKey(taskInstance.getName(), taskInstance.getType().getName());
            TaskDTO taskDTO = taskDAO.findById(taskKey);
            if (taskDTO == null) {
                throw new ModelObjectNotFoundException(String.format("Task %s must exist and be valid before TaskInstance can be manipulated", taskInstance.getName()));
            }
            // Write permission is checked on the parent Task before anything is written. Both new
            // and existing instances are covered.
            taskManager.validateCanWrite(taskDTO, credentials);

            TaskInstancePseudoKey tiKey = new TaskInstancePseudoKey(taskInstance.getName(), taskInstance.getType().getName(),
                    taskInstance.getStartDateTime());
            // An existing row is matched by name, type and start time. Saving with a different
            // start time creates a new instance rather than moving the old one.
            TaskInstanceDTO taskInstanceDTO = taskInstanceDAO.findByTaskInstancePseudoKey(tiKey);
            if (taskInstanceDTO == null) {
                // A lifecycle id is only assigned to a new row, and only when the caller did not
                // supply one. The update branch below never changes the stored lifecycle id or
                // task id.
                if (Strings.isNullOrEmpty(taskInstance.getLifecycleId())) {
                    taskInstance.setLifecycleId(getTaskInstanceLifeCycleIdFor(taskInstance.getName(), taskInstance.getType(), credentials));
                }
                taskInstanceDTO = new TaskInstanceDTO();
                taskInstanceDTO.setTaskId(taskDTO.getTaskId());
                taskInstanceDTO.setStartDateTime(taskInstance.getStartDateTime());
                taskInstanceDTO.setLifecycleId(taskInstance.getLifecycleId());
                taskInstanceDTO.setFinishDateTime(taskInstance.getFinishDateTime());
                taskInstanceDTO.setStatusName(taskInstance.getStatus().name());
            } else {
                taskInstanceDTO.setStartDateTime(taskInstance.getStartDateTime());
                taskInstanceDTO.setFinishDateTime(taskInstance.getFinishDateTime());
                taskInstanceDTO.setStatusName(taskInstance.getStatus().name());
            }

            // The DTO returned here carries the database id. buildTaskInstanceDataDTOs requires
            // that id to be greater than zero.
            taskInstanceDTO = taskInstanceDAO.saveOrUpdate(taskInstanceDTO);

            // Delete the task instance data in order to synchronize the
            // database
            taskInstanceDataDAO.deleteByTaskInstanceId(taskInstanceDTO.getTaskInstanceId());

            // Parameter rows are rebuilt from scratch after the delete above. Positions restart at
            // 0, and values removed from the TaskInstance disappear from the database.
            List<TaskInstanceDataDTO> taskInstanceDataDTOs = buildTaskInstanceDataDTOs(taskInstance, taskInstanceDTO.getTaskInstanceId());
            taskInstanceDataDAO.save(taskInstanceDataDTOs);
        } catch (SQLException e) {
            throw new DataException("Error saving taskInstance " + taskInstance.toString(), e);
        }
    }

    /**
     * Saves the set of taskInstances to the application.
     *
     * @param credentials 
     *
     */
    @Override
    public void saveSet(Set<? extends TaskInstance> taskInstances, IUserCredentials credentials) {
        Preconditions.checkNotNull(taskInstances, "taskInstances cannot be null");
        Preconditions.checkNotNull(credentials, USERNAME + CANNOT_BE_NULL);

        for (TaskInstance taskInstance : taskInstances) {
            // Each instance is saved by its own call. An exception stops the loop, and instances
            // later in the iteration are not attempted.
            save(taskInstance, credentials);
        }
    }

    public void delete(TaskInstance taskInstance, IUserCredentials credentials) {
        Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
        Preconditions.checkNotNull(credentials, USERNAME + CANNOT_BE_NULL);

        try {

            TaskInstanceDTO taskInstanceDTO = getDTO(taskInstance);
            
            if ( taskInstanceDTO == null) {
                throw new ModelObjectNotFoundException("Task instance not present in the database");
            }
            
            // Write permission is checked against the instance DTO. This is not the task-level
            // check that save() uses.
            validateCanWrite(taskInstanceDTO, credentials);
            
            Integer taskInstanceId = taskInstanceDTO.getTaskInstanceId();
            
            // Must run before the task instance data is deleted. Classification and scheme names
            // are read from this instance's parameter rows, and they cannot be found once those
            // rows are gone.
            removeInternalEntities(credentials, taskInstanceId);
            
            taskInstanceResultDAO.delete(taskInstanceId);
            taskInstanceDataDAO.deleteByTaskInstanceId(taskInstanceId);

            deleteResultEntityData(taskInstance, taskInstanceDTO);
            deleteResultSummaryData(taskInstance, taskInstanceDTO);
            deleteResultAssetData(taskInstance, taskInstanceDTO);
            deleteResultCompositeAssetDataManager(taskInstance, taskInstanceId);
            
            deleteEvents(taskInstanceDTO);
            
            // The instance row is removed last, after every result, data and event row keyed by
            // its id.
            taskInstanceDAO.delete(taskInstanceId);
            
            // The parent task is only considered for removal when the deleted instance was
            // archived.
            if ( taskInstanceDTO.isArchiveFlag() ) {
                autoDeleteTaskIfNoMoreTaskInstancesExist(taskInstanceDTO, credentials);
            }
        } catch (SQLException e) {
            throw new DataException("Error deleting taskInstance " + taskInstance.toString(), e);
        }
    }

    /**
     * @param taskInstance
     * @param taskInstanceId
     */
    private void deleteResultCompositeAssetDataManager(TaskInstance taskInstance, Integer taskInstanceId) {
        /*
         * We only pass null for the date range and the other filters. 
         */
        taskInstanceResultCompositeAssetDataManager.delete(taskInstance, taskInstanceId, null, null, null, null);
    }

    /**
     * @param taskInstance
     * @param taskInstanceDTO
     * @throws SQLException
     */
    private void deleteResultEntityData(TaskInstance taskInstance, TaskInstanceDTO taskInstanceDTO) throws SQLException {
        /*
         * Delete with a null typeOfData first, then once for every TypeOfData.
         */
        deleteResultEntityData(taskInstance, taskInstanceDTO, null);
        // The null pass runs first, then one pass per TypeOfData constant, so every typed and
        // untyped entity result is removed. Adding a constant to TypeOfData extends this loop
        // automatically.
        for (IDataControllerTask.TypeOfData typeOfData: IDataControllerTask.TypeOfData.values()) {
            deleteResultEntityData(taskInstance, taskInstanceDTO, typeOfData);
        }
                
    }

    /**
     * @param taskInstance
     * @param taskInstanceDTO
     * @param typeOfData 
     * @throws SQLException
     */
    private void deleteResultEntityData(TaskInstance taskInstance, TaskInstanceDTO taskInstanceDTO, IDataControllerTask.TypeOfData typeOfData)
            throws SQLException {
        /*
         * We only pass null for the date range.
         */
        taskInstanceResultEntityDataManager.delete(taskInstance, taskInstanceDTO.getTaskInstanceId(), null, null,typeOfData);
    }    

    
    private void deleteResultSummaryData(TaskInstance taskInstance, TaskInstanceDTO taskInstanceDTO) throws SQLException {
        taskInstanceResultSummaryDataManager.delete(taskInstance, taskInstanceDTO.getTaskInstanceId(), null, null);
    }
    
    /**
     * @param taskInstance
     * @param taskInstanceDTO
     * @throws SQLException
     */
    private void deleteResultAssetData(TaskInstance taskInstance, TaskInstanceDTO taskInstanceDTO) throws SQLException {
        /*
         * We only pass null for the date range.
         */
        taskInstanceResultAssetDataManager.delete(taskInstance, taskInstanceDTO.getTaskInstanceId(), null, null, null);
    }

    /**
     * Delete events
     * @param taskInstanceDTO
     * @throws SQLException 
     */
    private void deleteEvents(TaskInstanceDTO taskInstanceDTO) throws SQLException {
        eventDAO.deleteByTaskInstanceId(taskInstanceDTO.getTaskInstanceId());
    }

    /**
     * @param credentials
     * @param taskInstanceId
     * @throws SQLException
     */
    private void removeInternalEntities(IUserCredentials credentials, Integer taskInstanceId) throws SQLException {
        
        removeInternalClassifications(taskInstanceId, credentials);
        removeInternalClassificationsSchemes(taskInstanceId, credentials);
    }

    /**
     * @param taskInstanceId
     * @param credentials 
     * @throws SQLException
     */
    private void removeInternalClassificationsSchemes(Integer taskInstanceId, IUserCredentials credentials) throws SQLException {
        Set<String> schemeNames = getInternalClassificationSchemeNames(taskInstanceId);
        
        for (String schemeName: schemeNames) {
            // Names that no longer resolve to a scheme are skipped silently.
            if (classificationSchemeManager.exists(schemeName)) {
                /* We need to check if scheme is used elsewhere (ex. in other task instances)
                 * If yes, we do not delete it 
                 */
                ParamNameValueDTO dto = new ParamNameValueDTO();
                dto.setParamValue(schemeName);
                // Only the value is set, so this matches any task instance with a parameter of
                // that value under any name.
                List<TaskInstanceDTO> taskInstanceDTOs = taskInstanceDAO.findByParamNameAndOrValue(dto);
                // A count of one means the only reference is the instance being deleted. Its
                // parameter rows still exist at this point, so a shared scheme, with two or more
                // references, is kept.
                if (taskInstanceDTOs.size() == 1) {
                    // Delete classification scheme
                    classificationSchemeManager.delete(schemeName, null, credentials);
                }
            }
        }
    }

    /**
     * @param taskInstanceId
     * @param credentials  
     * @throws SQLException
     */
    private void removeInternalClassifications(Integer taskInstanceId,IUserCredentials credentials) throws SQLException {
        Set<String> classificationNames = getInternalClassificationNames(taskInstanceId);
        
        for (String classificationName: classificationNames) {
            // Unlike schemes, classifications are deleted without checking whether other task
            // instances reference them.
            if (classificationManager.exists(classificationName)) {
                // Delete classification 
                classificationManager.delete(classificationName, null, credentials);
            }
        }
    }

    /**
     * @param taskInstanceId
     * @return
     * @throws SQLException
     */
    Set<String> getInternalClassificationSchemeNames(Integer taskInstanceId) throws SQLException {
        // Parameter names whose values hold scheme names. Duplicate values across rows collapse in
        // the returned set.
        Set<String> internalClassificationSchemeKeys = Sets.newHashSet("mergedFactorClassificationSchemeName", "mergedIndustryFactorClassificationSchemeName");
        Set<String> schemeNames = Sets.newHashSet();
        List<TaskInstanceDataDTO> taskInstanceData = taskInstanceDataDAO.findByTaskInstanceId(taskInstanceId);
        for (TaskInstanceDataDTO dto: taskInstanceData) {
           if (internalClassificationSchemeKeys.contains(dto.getParamName())) {
               schemeNames.add(dto.getParamValue());
           }  
        }
        return schemeNames;
    }

    /**
     * @param taskInstanceId
     * @return
     * @throws SQLException
     */
    Set<String> getInternalClassificationNames(Integer taskInstanceId) throws SQLException {
        // Parameter name whose values hold classification names. An instance with no such
        // parameter yields an empty set.
        Set<String> internalClassificationKeys = Sets.newHashSet("attributionClassificationId");
        Set<String> names = Sets.newHashSet();
        List<TaskInstanceDataDTO> taskInstanceData = taskInstanceDataDAO.findByTaskInstanceId(taskInstanceId);
        for (TaskInstanceDataDTO dto: taskInstanceData) {
           if (internalClassificationKeys.contains(dto.getParamName())) {
               names.add(dto.getParamValue());
           }  
        }
        
        return names;
    }

    /**
     * Retrieves a fully loaded instance of the specified taskInstance, provided
     * that the current user has READ permissions.
     *
     *
     * @param taskInstance
     *            The instance to be retrieved.
     * @param credentials 
     * @return The fully loaded task instance if the current user has READ
     *         permissions, null otherwise.
     */
    public TaskInstance getFromHeader(TaskInstance taskInstance, IUserCredentials credentials) {
        Preconditions.checkNotNull(taskInstance, TASK_INSTANCE + CANNOT_BE_NULL);
        Preconditions.checkNotNull(credentials, USERNAME + CANNOT_BE_NULL);

        try {
            TaskInstanceDTO taskInstanceDTO = getDTO(taskInstance);
            // READ is checked on the stored instance DTO. When the user cannot read it, null is
            // returned instead of an exception.
            if (!AuthorizationUtils.userCanRead(taskInstanceDTO, credentials.getUser(), credentials.getGroups())) {
                return null;
            }
            return createTaskInstance(taskInstanceDTO);
        } catch (SQLException e) {
            throw new DataException(ERROR_RETRIEVING_TASK_INSTANCE + taskInstance.toString(), e);
        } catch (IllegalArgumentException e) {
            throw new DataException(ERROR_RETRIEVING_TASK_INSTANCE + taskInstance.toString(), e);
        } catch (NoSuchElementException e) {
            throw new DataException(ERROR_RETRIEVING_TASK_INSTANCE + taskInstance.toString(), e);
        }
    }


    /**
     * Retrieves the most recently executed instance of the specified task
     * without checking the user's permissions.
     *
     *
     * @param task
     *            The task to be retrieved.
     * @return The most recently executed instance of that task if it
     *         exists, null otherwise.
     */
    public TaskInstance getLatestAnonymously(Task task) {
        TaskKey key = new TaskKey(task.getName(), task.getType().getName());

        // No permission check is made. Callers must only use this where the caller's rights are
        // irrelevant.
        return getLatest(key);
    }


    /**
     * Retrieves the most recently executed instance of the specified task,
     * provided that the current user has READ permissions for the task.
     *
     *
     * @param task
     *            The task to be retrieved.
     * @param credentials 
     * @return The most recently executed instance of that task if the current
     *         user has READ permissions, null otherwise.
     */
    public TaskInstance getLatest(Task task, IUserCredentials credentials) {
        TaskKey key = new TaskKey(task.getName(), task.getType().getName());

        // Returns null, rather than throwing, when the user lacks READ on the task.
        if (!taskManager.canRead(key, credentials)) {
            return null;
        }

        return getLatest(key);
    }

    /**
     * Returns the latest TaskInstance matching the supplied TaskKey
     * @param taskKey the task key
     * @return A TaskInstance
     */
    private TaskInstance getLatest(TaskKey taskKey) {
        try {
            List<TaskInstanceDTO> taskInstanceDTOs = taskInstanceDAO.findLatestByTaskKey(taskKey);

            // Only the first DTO of the DAO's list is used. A null or empty list yields null.
            return createTaskInstance(taskInstanceDTOs != null && !taskInstanceDTOs.isEmpty() ? taskInstanceDTOs.iterator().next() : null);

        } catch (SQLException e) {
            throw new DataException(e);
        }
    }

    /**
     * Retrieves the latest instances of the tasks matching the given name and
     * type that the current user can read.
     *
     * @param taskName
     * @param taskType
     *            may be null.
     * @param resultType
     *            The type of result.
     * @param credentials
     * @return The latest readable task instances.
     */
    public SortedSet<TaskInstance> getLatest(String taskName, TaskType taskType, ResultType resultType, IUserCredentials credentials) {
        // A null taskType leaves the type name null in the key passed to findLatestByTaskKey.
        TaskKey key = new TaskKey(taskName, taskType == null ? null : taskType.getName());
        try {
            List<TaskInstanceDTO> taskInstanceDTOs = taskInstanceDAO.findLatestByTaskKey(key);

            Collection<TaskInstanceDTO> filteredDTOs = filterDTOs(taskInstanceDTOs, credentials);

            return createTaskInstancesFromDTOs(filteredDTOs, resultType);
        } catch (SQLException e) {
            throw new DataException(e);
        }
    }

    /**
     * @param taskInstanceDTO
     * @return
     * @throws SQLException
     */
    private TaskInstance createTaskInstance(TaskInstanceDTO taskInstanceDTO) throws SQLException {
        TaskInstance taskInstance = null;
        if (taskInstanceDTO != null) {
            List<TaskInstanceDataDTO> taskInstanceDataDTOs = taskInstanceDataDAO.findByTaskInstanceId(taskInstanceDTO.getTaskInstanceId());
            taskInstance = createTaskInstanceFromDTO(taskInstanceDTO, taskInstanceDataDTOs);
        }
        return taskInstance;
    }

    /**
     * Retrieves the most recently executed instance of the task with the
     * specified status, provided that the current user has READ permissions for
     * the task.
     *
     * @param task
     *            The task to be retrieved.
     * @param status
     *            The status of the instance that is to be retrieved.
     * @param credentials 
     * @return The most recently executed instance of that task if the current
     *         user has READ permissions, null otherwise.
     */
    public TaskInstance getLatest(Task task, TaskInstanceStatus status, IUserCredentials credentials) {
        TaskKey key = new TaskKey(task.getName(), task.getType().getName());

        if (!taskManager.canRead(key, credentials)) {
            return null;
        }

        try {
            // Status is matched by enum name, the same form save() stores with getStatus().name().
            TaskInstanceDTO taskInstanceDTO = taskInstanceDAO.findLatestByTaskKeyAndStatusName(key, status.name());

            return createTaskInstance(taskInstanceDTO);
        } catch (SQLException e) {
            throw new DataException(e);
        }
    }

    /**
     * Retrieves the complete set of active instances of the specified task.
     *
     * @param task
     *            The task whose instances are to be retrieved.
     * @param resultType
     *            The type of result.
     * @param credentials 
     * @return The complete set of instances of the task or an empty collection
     *         if there has never been an active instance of the task.
     */
    public SortedSet<TaskInstance> getSetActive(Task task, ResultType resultType, IUserCredentials credentials) {
        Preconditions.checkNotNull(task, "task cannot be null");
        Preconditions.checkNotNull(resultType, "resultType cannot be null");
        Preconditions.checkNotNull(credentials, USERNAME + CANNOT_BE_NULL);

        return getSet(task.getName(), task.getType(), resultType, false, credentials);
    }
    
    
    /**
     * Method to retrieving inactive task instances;
     * only inactive (archived) task instances will be returned
     * from this call 
     *      
     * @param task
     * @param resultType
     * @param credentials
     * @return
     */
    public SortedSet<TaskInstance> getSetInactive(Task task, ResultType resultType, IUserCredentials credentials) {
        Preconditions.checkNotNull(task, "task cannot be null");
        Preconditions.checkNotNull(resultType, "resultType cannot be null");
        Preconditions.checkNotNull(credentials, USERNAME + CANNOT_BE_NULL);
        
        return getSet(task.getName(), task.getType(), resultType, true, credentials);
        
    }

    /**
     * Retrieves the set of instances of the specified task with the given
     * archive flag that the current user can read.
     *
     * @param name
     *            The name of the task whose instances are to be retrieved.
     * @param taskType
     * @param resultType
     *            The type of result.
     * @param archiveFlag
     * @param credentials 
     * @return The complete set of instances of the task or an empty collection
     *         if there has never been an instance of the task.
     */
    public SortedSet<TaskInstance> getSet(String name, ITaskType taskType, ResultType resultType, Boolean archiveFlag, IUserCredentials credentials) {
        Preconditions.checkNotNull(resultType, "resultType cannot be null");
        Preconditions.checkNotNull(credentials, "credentials cannot be null");

        // The name is trimmed before lookup. A null name or type is passed on as null in the
        // partial key.
        String taskName = name == null ? null : name.trim();
        String typeName = taskType == null ? null : taskType.getName();
        TaskKey taskKey = new TaskKey(taskName, typeName);
        // archiveFlag is a Boolean and may be null. It is passed to the key unchanged.
        taskKey.setArchiveFlag(archiveFlag);

        try {
            List<TaskInstanceDTO> taskInstanceDTOs = taskInstanceDAO.findByPartialTaskKey(taskKey);

            Collection<TaskInstanceDTO> filteredDTOs = filterDTOs(taskInstanceDTOs, credentials);

            return createTaskInstancesFromDTOs(filteredDTOs, resultType);

        } catch (SQLException e) {
            throw new DataException("Error getting task instances", e);
        }
    }

    /**
     * Retrieves the complete set of all instances of the specified task on the
     * specified date that can successfully load.
     *
     *
     * @param name
     *            The task whose instances are to be retrieved.
     * @param taskType
     * @param startDate
     *            The start date.
     * @param resultType
     *            The type of result.
     * @param credentials 
     * @return The complete set of readable instances of the task, or an
     *         empty set if there are none.
     */
    public SortedSet<TaskInstance> getSet(String name, ITaskType taskType, DateTime startDate, ResultType resultType, IUserCredentials credentials) {
        Preconditions.checkNotNull(credentials, USERNAME + CANNOT_BE_NULL);
        Preconditions.checkNotNull(resultType, "resultType cannot be null");

        // No lifecycle id is given, so only name, type and start date narrow the partial-key
        // search.
        TaskInstancePseudoKey taskInstancePseudoKey = buildPseudoKey(name, taskType, null, startDate);

        return getSet(resultType, credentials, taskInstancePseudoKey);
    }

    /**
     * Retrieves the complete set of all instances of the specified task on the
     * specified lifecycle id that can successfully load.
     *
     *
     * @param name
     *            The task whose instances are to be retrieved.
     * @param taskType
     * @param lifecycleId
     * @param resultType
     *            The type of result.
     * @param credentials 
     * @return The complete set of readable instances of the task, or an
     *         empty set if there are none.
     */
    public SortedSet<TaskInstance> getSet(String name, ITaskType taskType, String lifecycleId, ResultType resultType, IUserCredentials credentials) {
        Preconditions.checkNotNull(credentials, USERNAME + CANNOT_BE_NULL);
        Preconditions.checkNotNull(resultType, "resultType cannot be null");
        // No start time is given, so only name, type and lifecycle id narrow the partial-key
        // search.
        TaskInstancePseudoKey taskInstancePseudoKey = buildPseudoKey(name, taskType, lifecycleId, null);

        return getSet(resultType, credentials, taskInstancePseudoKey);
    }

    /**
     * Builds a TaskInstancePseudoKey object from the supplied information.
     *
     *
     * @param name
     * @param taskType
     * @param lifecycleId
     * @param startTime
     * @return
     */
    private TaskInstancePseudoKey buildPseudoKey(String name, ITaskType taskType, String lifecycleId, DateTime startTime) {
        String taskName = name == null ? null : name.trim();
        String typeName = taskType == null ? null : taskType.getName();
        return new TaskInstancePseudoKey(taskName, typeName, startTime, lifecycleId);
    }

    /**
     * @param resultType
     * @param credentials 
     * @param taskInstancePseudoKey
     * @return
     */
    private SortedSet<TaskInstance> getSet(ResultType resultType, IUserCredentials credentials, TaskInstancePseudoKey taskInstancePseudoKey) {
        try {
            List<TaskInstanceDTO> taskInstanceDTOs = taskInstanceDAO.findAllByTaskInstancePartialKey(taskInstancePseudoKey);

            Collection<TaskInstanceDTO> filteredDTOs = filterDTOs(taskInstanceDTOs, credentials);

            return createTaskInstancesFromDTOs(filteredDTOs, resultType);

        } catch (SQLException e) {
            throw new DataException("Error getting task instances", e);
        }
    }

    /**
     * Gets the set of task instances by parameter name and or value. paramName and paramValue may be null.
     *
     *
     * @param paramName
     *            name of the parameter.
     * @param paramValue
     *            value of the parameter.
     * @param resultType
     *            result type.
     * @param archiveFlag
     * 			 archive flag.
     * @param taskType
     * 		     type of the Task
     * @param credentials 
     *
     * @return the task instances by parameter name and or value.
     */
    public SortedSet<TaskInstance> getSetByParamNameAndOrValue(@Nullable String paramName, @Nullable String paramValue, ResultType resultType, @Nullable Boolean archiveFlag, @Nullable TaskType taskType, IUserCredentials credentials) {
        Preconditions.checkNotNull(resultType, "resultType cannot be null");
        Preconditions.checkNotNull(credentials, USERNAME + CANNOT_BE_NULL);
        try {
            ParamNameValueDTO dto = new ParamNameValueDTO();
            dto.setParamName(paramName);
            dto.setParamValue(paramValue);
            
            // The type filter is applied only when a type is given. Name, value and archive flag
            // may each be null.
            if(taskType!= null)
            {
            	dto.setTaskTypeName(taskType.getName());
            }
            
            dto.setArchiveFlag(archiveFlag);
            List<TaskInstanceDTO> taskInstanceDTOs = taskInstanceDAO.findByParamNameAndOrValue(dto);
            return createTaskInstancesFromDTOs(filterDTOs(taskInstanceDTOs, credentials), resultType);
        }catch (SQLException e) {
            throw new DataException("Error retrieving task instances by param name/value ", e);
        }

    }

    /**
     * Retrieves the task instance id for the given task instance, provided that the current user has READ
     * permissions.
     * 
     * @param credentials
     * 
     * @return the task instance id, or null if the user cannot read it.
     * @throws IllegalArgumentException
     *             if the task instance doesn't exist in the database. 
     */
    Integer getTaskInstanceId(TaskInstance taskInstance, IUserCredentials credentials) {
        TaskInstanceDTO dto = getTaskInstanceIdTemplate(taskInstance, credentials);
        // READ is tested on the instance DTO itself. canRead(TaskInstance, ...) tests the parent
        // task instead.
        if (AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
            return dto.getTaskInstanceId();
        }
        return null;
    }

    /**
     * Retrieves the task instance id for the given task instance, provided
     * that the current user has WRITE permissions.
     * @param credentials 
     * 
     * @return the task instance id, or null if the user cannot write it.
     * @throws IllegalArgumentException
     *             if the task instance doesn't exist in the database.
     */
    Integer getTaskInstanceIdWithWritePermissions(TaskInstance taskInstance, IUserCredentials credentials) {
        TaskInstanceDTO dto = getTaskInstanceIdTemplate(taskInstance,credentials);
        if (AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups())) {
            return dto.getTaskInstanceId();
        }
        return null;
    }

    /**
     * Creates a TaskInstance from the TaskInstanceDTO and the TaskInstanceDataDTO
     * objects.
     *
     *
     * @param taskInstanceDTO
     *            The TaskInstanceDTO.
     * @param taskInstanceDataDTOs
     *            The TaskInstanceDataDTO objects.
     * @return The new TaskInstance.
     */
    private TaskInstance createTaskInstanceFromDTO(TaskInstanceDTO taskInstanceDTO, List<TaskInstanceDataDTO> taskInstanceDataDTOs) {
        Preconditions.checkNotNull(taskInstanceDTO, "taskInstanceDTO cannot be null");
        Preconditions.checkNotNull(taskInstanceDataDTOs, "taskInstanceDataDTOs cannot be null");

        // Stored type and status names must match enum constants, or valueOf throws
        // IllegalArgumentException.
        TaskInstance taskInstance = new TaskInstance(taskInstanceDTO.getName(), TaskType.valueOf(taskInstanceDTO.getTypeName()),
                taskInstanceDTO.getStartDateTime(), taskInstanceDTO.getLifecycleId());

        taskInstance.setDescription(taskInstanceDTO.getDescription());

        taskInstance.setStatus(TaskInstanceStatus.valueOf(taskInstanceDTO.getStatusName()));
        taskInstance.setFinishDateTime(taskInstanceDTO.getFinishDateTime());

        if (!taskInstanceDataDTOs.isEmpty()) {
            // Sorts the caller's list in place by paramPosition, so values are replayed in the
            // order they were saved.
            Collections.sort(taskInstanceDataDTOs, TASK_INSTANCE_DATA_DTO_ORDERING);

            // LinkedListMultimap keeps insertion order across all keys, so entries() yields values
            // in position order. For example, positions 0:a=x, 1:a=y, 2:b=z are put back as a=x,
            // a=y, b=z.
            Multimap<String, String> multimap = LinkedListMultimap.create(taskInstanceDataDTOs.size());
            for (TaskInstanceDataDTO dto : taskInstanceDataDTOs) {
                multimap.put(dto.getParamName(), dto.getParamValue());
            }

            for (Map.Entry<String, String> entry : multimap.entries()) {
                taskInstance.put(entry.getKey(), entry.getValue());
            }
        }

        return taskInstance;
    }

    /**
     * Returns the task instances for which the current user has READ
     * permissions.
     *
     * @param dtos
     *            The set of task instance DTOs.
     * @param credentials 
     * @return The set of task instance DTOs for which the current user has READ
     *         permissions.
     */
    private Collection<TaskInstanceDTO> filterDTOs(Collection<TaskInstanceDTO> dtos, IUserCredentials credentials) {
        // The result is a HashSet, so DTO order from the DAO is not kept. Callers re-sort into a
        // TreeSet.
        Set<TaskInstanceDTO> taskInstances = Sets.newHashSet();
        // Instances are grouped by task, so canRead is called once per distinct task rather than
        // once per instance.
        ImmutableListMultimap<TaskKey, TaskInstanceDTO> instancesByTask = Multimaps.index(dtos, new Function<TaskInstanceDTO, TaskKey>() {
            @Override
            public TaskKey apply(TaskInstanceDTO input) {
                return new TaskKey(input.getName(), input.getTypeName());
            }
        });

        for (TaskKey key : instancesByTask.keySet()) {
            if (taskManager.canRead(key, credentials)) {
                taskInstances.addAll(instancesByTask.get(key));
            }
        }

        return taskInstances;
    }

    /**
     * Creates TaskInstances from the provided DTOs.
     *
     *
     * @param taskInstanceDTOs
     *            The collection of DTOs.
     * @param resultType
     *            The type of result.
     * @return The created instances.
     */
    private SortedSet<TaskInstance> createTaskInstancesFromDTOs(Collection<TaskInstanceDTO> taskInstanceDTOs, ResultType resultType) {
        // Ordering comes from TaskInstance's natural ordering. Instances that compare equal
        // collapse into one entry.
        SortedSet<TaskInstance> taskInstances = Sets.newTreeSet();

        for (TaskInstanceDTO taskInstanceDTO : taskInstanceDTOs) {
            // HEADER results get an empty parameter list. Only FULL triggers a data query per
            // instance.
            List<TaskInstanceDataDTO> taskInstanceDataDTOs = Collections.emptyList();

            if (ResultType.FULL.equals(resultType)) {
                try {
                    taskInstanceDataDTOs = taskInstanceDataDAO.findByTaskInstanceId(taskInstanceDTO.getTaskInstanceId());
                } catch (SQLException e) {
                    throw new DataException("Error retrieving task instance data DTOs", e);
                }
            }

            taskInstances.add(createTaskInstanceFromDTO(taskInstanceDTO, taskInstanceDataDTOs));
        }

        return taskInstances;
    }

    /**
     * Builds a list of TaskInstanceDataDTO objects for the provided taskInstance.
     *
     *
     * @param taskInstance
     *            The task instance view whose task instance data is to be
     *            synchronized.
     * @param taskInstanceId
     *            The database identifier.
     * @return The list of TaskInstanceDataDTO objects. An empty list if there
     *         is no data.
     */
    private List<TaskInstanceDataDTO> buildTaskInstanceDataDTOs(TaskInstance taskInstance, int taskInstanceId) {
        Preconditions.checkNotNull(taskInstance, TASK_INSTANCE + CANNOT_BE_NULL);
        // Requires a persisted id. save() passes the id returned by saveOrUpdate.
        Preconditions.checkArgument(taskInstanceId > 0, "taskInstanceId must be greater than zero");
        List<TaskInstanceDataDTO> taskInstanceDataDTOs = Lists.newArrayList();

        List<String> paramNames = taskInstance.getKeyNames();

        if (paramNames != null && !paramNames.isEmpty()) {
            // One counter runs across all parameter names, not one per name. For example, a=[x,y]
            // and b=[z] get positions 0, 1 and 2. createTaskInstanceFromDTO relies on this
            // numbering to restore the order.
            int count = 0;
            for (String paramName : paramNames) {

                List<String> paramValues = taskInstance.getList(paramName);
                for (String paramValue : paramValues) {

                    TaskInstanceDataDTO dto = new TaskInstanceDataDTO();
                    dto.setTaskInstanceId(taskInstanceId);
                    dto.setParamName(paramName);
                    dto.setParamPosition(count);
                    dto.setParamValue(paramValue);
                    taskInstanceDataDTOs.add(dto);
                    count++;
                }
            }
        }
        return taskInstanceDataDTOs;
    }

    /**
     * Checks to see if any task instances for the supplied DTO's
     * task still exist.  If not, deletes the parent task entity.
     * @param taskInstanceDTO
     * @throws SQLException 
     */
    private void autoDeleteTaskIfNoMoreTaskInstancesExist(TaskInstanceDTO taskInstanceDTO, IUserCredentials credentials) throws SQLException {
        // Check if there are any rows left with that task
        String name = taskInstanceDTO.getName();
        String typeName = taskInstanceDTO.getTypeName();
        Boolean archive = taskInstanceDTO.isArchiveFlag();

        // Only instances with the same archive flag are counted, read as HEADER. Since getSet
        // filters by read permission, only instances readable with these credentials are counted.
        SortedSet<TaskInstance> taskInstances = getSet(name, TaskType.fromDescription(typeName), ResultType.HEADER, archive,  credentials);

        if (taskInstances.isEmpty()) {

            // We're ready to delete the task rows.
            TaskKey key = new TaskKey(name, typeName, archive);
            TaskDTO taskDTO = taskDAO.findById(key);

            // Delete the task data first
            taskDataDAO.deleteByTaskId(taskDTO.getTaskId());

            taskDAO.delete(key);
        }

    }

    /**
     * Determines whether the current user has READ permissions for the task.
     *
     *
     * @param taskInstance
     *            The task instance whose permissions are to be tested.
     * @param credentials 
     * @return True if the current user has READ permissions, false otherwise.
     */
    boolean canRead(TaskInstance taskInstance, IUserCredentials credentials) {
        // READ is decided at task level from name and type. The instance's own DTO is not
        // consulted.
        TaskKey key = new TaskKey(taskInstance.getName(), taskInstance.getType().getName());

        return taskManager.canRead(key, credentials);
    }

    /**
     * Validates that the current user has WRITE permissions.
     * @param credentials 
     *
     * @param task
     *            The task instance DTO that is used to validate the user's
     *            permissions.
     */
    void validateCanWrite(TaskInstanceDTO task, IUserCredentials credentials) {
        if (!AuthorizationUtils.userCanWrite(task, credentials.getUser(), credentials.getGroups())) {
            throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE, task.getName() + " of type " + task.getTypeName());
        }
    }
    
    /**
     * Validates that the current user has WRITE permissions.
     *
     * @param taskInstance
     *            The task instance that is used to validate the user's
     *            permissions.
     * @param credentials 
     */    
    public void validateCanWrite(TaskInstance taskInstance, IUserCredentials credentials) {
        // getDTO returns null when no stored instance matches. That null is passed straight to the
        // DTO check.
        TaskInstanceDTO dto = getDTO(taskInstance);
        validateCanWrite(dto, credentials);
    }

    /**
     * @param taskInstance
     * @return the stored DTO, or null if there is none.
     */
    private TaskInstanceDTO getDTO(TaskInstance taskInstance) {
        // Lookup is by name, type and start time, the same pseudo key that save() uses to match
        // rows.
        TaskInstanceDTO dto;
        try {
            TaskInstancePseudoKey tiKey = new TaskInstancePseudoKey(taskInstance.getName(), taskInstance.getType().getName(),
                    taskInstance.getStartDateTime());
            dto = taskInstanceDAO.findByTaskInstancePseudoKey(tiKey);
        } catch (SQLException e) {
            throw new DataException(ERROR_RETRIEVING_TASK_INSTANCE + taskInstance.toString(), e);
        }
        return dto;
    }

    
    /**
     * Return all internal classification scheme names for given task key
     * 
     * @param key
     * @param credentials
     * @return
     */
    public Set<String> getInternalClassificationSchemeNames(TaskKey key, IUserCredentials credentials) {
        // An empty set, not an exception, is returned when the user cannot read the task.
        if (!taskManager.canRead(key, credentials)) {
            return Sets.newHashSet();
        }
        try {
            // Names are gathered from every instance matching the partial key, without a
            // per-instance permission check.
            List<TaskInstanceDTO> taskInstanceDTOs = taskInstanceDAO.findByPartialTaskKey(key);
            Set<String> names = Sets.newHashSet();
            for (TaskInstanceDTO dto : taskInstanceDTOs) {
                names.addAll(getInternalClassificationSchemeNames(dto.getTaskInstanceId()));
            }
            return names;
        } catch (SQLException e) {
            throw new DataException(e);
        }
    }
    
    /**
     * Return all internal classification names for given task key
     * 
     * @param key  -partial task key
     * @param credentials
     * @return
     */
    public Set<String> getInternalClassificationNames(TaskKey key, IUserCredentials credentials) {
        if (!taskManager.canRead(key, credentials)) {
            return Sets.newHashSet();
        }
        try {
            List<TaskInstanceDTO> taskInstanceDTOs = taskInstanceDAO.findByPartialTaskKey(key);
            Set<String> names = Sets.newHashSet();
            for (TaskInstanceDTO dto : taskInstanceDTOs) {
                names.addAll(getInternalClassificationNames(dto.getTaskInstanceId()));
            }
            return names;
        } catch (SQLException e) {
            throw new DataException(e);
        }
    }
    /**
     * Gets the set of task instances of particular status
     *
     * @param statusName
     *
     * @return
     */
    public SortedSet<TaskInstance> getHeaderByStatus(String statusName) {

        try
        {
            List<TaskInstanceDTO> taskInstanceDTOs = taskInstanceDAO.findByStatus(statusName);
            // Returns HEADER instances of every task with this status, without read-permission
            // filtering.
            return createTaskInstancesFromDTOs(taskInstanceDTOs, ResultType.HEADER);
        }catch (SQLException e) {
            throw new DataException(e);
        }
    }

    /**
     * Gets the set of task instances of particular status and Type
     *
     * @param statusName
     * @param taskType
     *
     * @return
     */
	public SortedSet<TaskInstance> getHeaderByStatusAndType(String statusName, ITaskType taskType) {
		try {
			List<TaskInstanceDTO> taskInstanceDTOs = taskInstanceDAO.findByStatusAndType(statusName, taskType);
			return createTaskInstancesFromDTOs(taskInstanceDTOs, ResultType.HEADER);
		} catch (SQLException e) {
			throw new DataException(e);
		}
	}	
    /**
     * Sets all running task instances for given name and task type to cancelled
     *
     * @param taskName
     * @param taskType
     * @param credentials 
     *
     */ 
    public void updateTaskInstanceStatus(String taskName, ITaskType taskType, IUserCredentials credentials) {
        Task task = checkPreconditionsAndGetTask(taskName, taskType, credentials);
        // Only non-archived instances of the task are examined.
        TaskKey key = new TaskKey(task.getName(), task.getType().getName(), false);
        List<TaskInstanceDTO> taskInstances = Lists.newArrayList();
        try {
        	taskInstances = taskInstanceDAO.findByTaskKey(key);
        	for(TaskInstanceDTO dto:taskInstances){
        		// Only RUNNING instances change. They are set to CANCELLED and saved one by one.
        		// Other statuses, and their finish times, are left untouched.
        		if(dto.getStatusName().equals(TaskInstanceStatus.RUNNING.name())){
        			dto.setStatusName(TaskInstanceStatus.CANCELLED.name());
                	taskInstanceDAO.saveOrUpdate(dto);
        		}
        	}
        } catch (SQLException e) {
                throw new DataException("Error updating taskInstance statuses for task " + taskName + " of type " + taskType.getName(), e);
        }
    }

    /**
     * Checks that the task exists uniquely and that the user is an admin or
     * its owner, and returns the task.
     *
     * @param taskName
     * @param taskType
     * @param credentials
     * @return         
     */
    public Task checkPreconditionsAndGetTask(String taskName, ITaskType taskType, IUserCredentials credentials) {
        Preconditions.checkNotNull(taskName, "Task Name cannot be null");
        
        //Check if Task Name is unique
        SortedSet<Task> taskSetForName = taskManager.getSet(taskName, taskType, ResultType.FULL, false, credentials);
        
        // Without a type, a name shared by several tasks is ambiguous, so the call is rejected.
        if (taskSetForName.size() > 1) {
            throw new IllegalArgumentException("Multiple tasks found for Task Name " + taskName + ". Please provide Task Type.");
        }
        
        if (taskSetForName.size() == 0) {
            throw new IllegalArgumentException("Task " + taskName + " not found.");
        }
        
        Task task = taskSetForName.first();
        
        TaskKey key = new TaskKey(task.getName(), task.getType().getName(), false);
        TaskDTO taskDTO = null;
        try {
            taskDTO = taskDAO.findById(key);
        } catch (SQLException e) {
            throw new DataException(e);
        }        
        // Admins pass. Otherwise the task owner must match the username, ignoring case.
        if(!credentials.getUser().isAdmin() && !taskDTO.getOwnerUsername().equalsIgnoreCase(credentials.getUsername())) {
            throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE, "Task Instance statuses for task " + taskDTO.getName() + " of type " + taskDTO.getTypeName());
        }
        
        return task;
        
    }

    /**
     * Deletes the task instances of a task started on or before the given date
     *
     * @param taskName
     * @param taskType
     * @param startDate
     * @param credentials
     *
     */
    public void deletePriorTaskInstancesForTaskNameTaskTypeAndDate(String taskName, ITaskType taskType, DateTime startDate, IUserCredentials credentials) {
        
	    Task task = checkPreconditionsAndGetTask(taskName, taskType, credentials);
	    
	    SortedSet<Task> taskSet = new TreeSet<>();
	    
	
	    taskSet.add(new Task(task.getName(), task.getType()));
	    
	    SortedSet<TaskInstance> taskInstSet = new TreeSet<>();
	    
	    // The caller's taskType is used here, not task.getType(). The task's archive flag
	    // restricts which instances are fetched.
	    taskInstSet = this.getSet(task.getName(), taskType, ResultType.HEADER, task.isArchiveFlag(), credentials);
	    
	    // Instances are fetched as HEADER. delete() only needs name, type and start time to find
	    // each row.
	    this.deletePriorTaskInstances(taskInstSet, startDate, credentials);

    }
    
    /**
     * Deletes prior instance of a task of a type owned by the user on or before a date.
     * @param taskName - if empty or null delete all instances for all owned tasks of given type
     * @param taskType
     * @param toDate
     * @param credentials
     */
    public void deletePriorTaskInstancesForTaskNameTaskTypeAndDateByOwner( String taskName, ITaskType taskType, LocalDate toDate
                                                                         , IUserCredentials credentials ) 
    {
        // A type is always required, even when a name is given.
        Preconditions.checkArgument(taskType != null, "taskType cannot be null." );
        Preconditions.checkArgument(toDate != null, "you must provide date from " +
                                                    "instances will be deleted." );
        
        Set<TaskKey> taskKeySet;
        // A null or "" name means every task of this type owned by the caller. A whitespace-only
        // name is not empty and is treated as a task name.
        if (StringUtils.isEmpty( taskName )) {
            taskKeySet = getOwnedTaskKeysForType( taskType, credentials );    
        } else {
            if (!taskManager.exists( taskName, taskType, credentials )) {
                throw new ModelObjectNotFoundException( String.format( "Task %s(%s) does not exist", 
                                                                       taskName, taskType ) );    
            }
            TaskKey taskKey = new TaskKey( taskName, taskType.getName() );
            // Only the owner may bulk-delete by date. Admin rights are not considered here, unlike
            // checkPreconditionsAndGetTask.
            if (!isOwner(taskKey,credentials)) {
                throw new IllegalArgumentException( String.format( "User %s does not own task %s(%s). " +
                                                                   "Only owner can masive delete task instance for a date", 
                                                                   credentials.getUsername(), taskName, taskType.getName() ) );
            }
            taskKeySet = Sets.newHashSet( taskKey );
        }
        deleteInstancesOnOrBeforeDate( taskKeySet, toDate, credentials );
        
    }
    
    private boolean isOwner( TaskKey taskKey, IUserCredentials credentials ) {
        AccessModel taskAccessModel = accessModelManager.getTaskAccessModel( taskKey, credentials );
        // The owner is compared case-sensitively, unlike the case-insensitive check in
        // checkPreconditionsAndGetTask.
        return taskAccessModel.getOwner().equals( credentials.getUsername() );
    }

    private Set<TaskKey> getOwnedTaskKeysForType( ITaskType taskType, IUserCredentials credentials ) {
        Set<TaskKey> temp = Sets.newHashSet();
        // Tasks are read as HEADER, since only name and type are needed to build keys.
        Set<Task> ownedTasks = taskManager.getTasksByTypeAndOwner( taskType, credentials.getUsername(), credentials, ResultType.HEADER );
        for (Task task: ownedTasks) {
            temp.add(new TaskKey( task.getName(), task.getType().getName() ));    
        }
        return temp;
    }

    private void deleteInstancesOnOrBeforeDate( Set<TaskKey> taskKeySet, LocalDate toDate
                                              , IUserCredentials credentials ) 
    {
        // An empty key set is only logged. The loop below then does nothing.
        if (taskKeySet.isEmpty()) {
            LOG.debug(String.format("There were no task instances to be delete on %s", toDate));
        }
        try 
        {
            for (TaskKey taskKey: taskKeySet) {
                List<TaskInstanceDTO> instances = taskInstanceDAO.findByTaskKey( taskKey );
                for (TaskInstanceDTO taskInstanceDTO: instances) {
                    // The time of day is dropped, so any instance started on the cut-off day
                    // itself is deleted. The date is taken in the DateTime's own zone.
                    LocalDate startDate = taskInstanceDTO.getStartDateTime().toLocalDate();
                    if (isSameOrBefore(startDate,toDate)) {
                        // A full TaskInstance is rebuilt so that delete() can re-resolve it and
                        // enforce write permission per instance.
                        TaskInstance taskInstance = createTaskInstance( taskInstanceDTO );
                        delete(taskInstance,credentials);
                    }
                }    
            }
        } catch (SQLException e) 
        {
            throw new DataException( String.format("Error occurred while deleting task instances before date") , e); 
        }


        
    }

    /**
     * True when the first argument is on or before the second. It is called with the instance
     * start date first and the cut-off second.
     */
    private boolean isSameOrBefore( LocalDate toDate, LocalDate from) { 
        return toDate.compareTo( from ) <= 0; 
    }

    /**
     * Deletes the task instances started on or before the cut-off date
     *
     * @param taskInstSet
     * @param cutOff
     * @param credentials
     *
     */
    private void deletePriorTaskInstances(SortedSet<TaskInstance> taskInstSet, DateTime cutOff, IUserCredentials credentials) {
        
        for(TaskInstance taskInst:taskInstSet){
            // Only calendar dates are compared, so the whole cut-off day is included whatever the
            // time of day.
            if(taskInst.getStartDateTime().toLocalDate().compareTo(cutOff.toLocalDate()) <= 0)
            {
                // Each instance goes through delete(), so write permission, dependent rows and
                // archived-task cleanup apply one at a time.
                this.delete(taskInst,credentials);
            }
            
         }

        
    }
    
    /**
     * Creates a copy of the supplied taskInstance together with its results
     * between the given dates.
     * @param startDate 
     * @param endDate 
     * @param taskInstanceSource
     * @param credentials
     */
    public TaskInstance copy(TaskInstance taskInstanceSource, LocalDate startDate, LocalDate endDate,IUserCredentials credentials) {
        Preconditions.checkNotNull(taskInstanceSource,TASK_INSTANCE  + CANNOT_BE_NULL);
        Preconditions.checkNotNull(credentials, USERNAME + CANNOT_BE_NULL);
        // Resolved first, so a source missing from the database throws
        // ModelObjectNotFoundException before anything is written.
        Integer taskInstanceSourceId = getTaskInstanceId( taskInstanceSource );
        TaskInstance taskInstanceCopied = new TaskInstance(taskInstanceSource);
        // The finish time is set to now because save() requires one for SUCCEEDED.
        taskInstanceCopied.setFinishDateTime(new DateTime());
        taskInstanceCopied.setStatus(TaskInstanceStatus.SUCCEEDED);
        // A fresh or reused lifecycle id is set here, so save() does not generate its own for the
        // copy.
        taskInstanceCopied.setLifecycleId(getTaskInstanceLifeCycleIdFor(taskInstanceCopied.getName(), taskInstanceCopied.getType(), credentials));
        // The parent Task must exist before save(), which throws ModelObjectNotFoundException if
        // it is missing.
        taskManager.save( taskInstanceCopied, credentials );
        save( taskInstanceCopied, credentials );
        // Re-read after saving to obtain the database id that the result copies are keyed by.
        TaskInstanceDTO taskInstanceCopiedDTO = getDTO( taskInstanceCopied );
        Integer taskInstanceCopiedId = taskInstanceCopiedDTO.getTaskInstanceId();
        // Results are copied only for dates between startDate and endDate, from the source id to
        // the new id.
        copyTaskInstanceResults( taskInstanceSource, taskInstanceSourceId, startDate, endDate, taskInstanceCopiedId );
        return taskInstanceCopied;
    }    
    /**
     * This method will provide a life cycle id that is used to chain task instances for tasks that need it.
     * A new lifecycle id consists of the current time in milliseconds followed by a murmur hash of the task name,
     * task type and a random number. Catch-up or restarted tasks reuse the lifecycle id of the latest instance.
     * 
     * @param taskName
     * @param taskType
     * @param credentials
     * @return
     */
    public String getTaskInstanceLifeCycleIdFor(String taskName, ITaskType taskType, IUserCredentials credentials) {
        Preconditions.checkNotNull( taskName, "Task name "+CANNOT_BE_NULL);
        Preconditions.checkNotNull( taskType, "Task type " + CANNOT_BE_NULL);
        Preconditions.checkNotNull( credentials, USERNAME + CANNOT_BE_NULL);
        
        // A fresh id is always built first and is kept unless one of the reuse rules below
        // applies.
        String lifecycleId = buildLifeCycleIdString(taskName, taskType);
        TaskKey key = new TaskKey( taskName, taskType.getName() );
        TaskInstance taskInst = getLatest(key);                
        Task task = taskManager.getFromHeader( new Task( taskName, null, taskType ), credentials );
        
            // Import tasks never reuse an id. Reuse also requires a latest instance that already
            // carries a lifecycle id.
            if ( taskInst != null && taskInst.getLifecycleId() != null && !(TaskTypeHelper.isImportTask(task.getType())) ) {
            	// Catch-up or restarted RA, PA and content-builder tasks continue the chain of the
            	// latest instance.
            	if (TaskTypeHelper.isRAOrPAOrContentBuilderTask(task) && TaskTypeHelper.isCatchupOrHasRestartDate(task)){
                		lifecycleId = taskInst.getLifecycleId();
                }
                // Restarted report tasks continue the chain of the latest instance.
                if (TaskTypeHelper.isReportTask(task.getType()) && TaskTypeHelper.isRestart(task)){
                    lifecycleId = taskInst.getLifecycleId();
                }
                // Risk model machine tasks reuse the latest id only for catch-up.
                if (TaskTypeHelper.isRiskModelMachineTask(task.getType()) && TaskTypeHelper.isCatchup(task)) {
                    lifecycleId = taskInst.getLifecycleId();
                }
                    
            }
        
        return lifecycleId;
    }

    private String buildLifeCycleIdString(String taskName, ITaskType type) {
        Random random = new SecureRandom();
        // The range is 0 to 9998 inclusive. It is mixed into the hash so that ids for the same
        // task in the same millisecond are likely to differ.
        int randomNum = random.nextInt(9999);
        HashCode hashCode = Hashing.murmur3_32().newHasher()
        .putString(taskName, StandardCharsets.UTF_8)
        .putString(type.getName(), StandardCharsets.UTF_8)
        .putInt(randomNum)
        .hash();
        StringBuilder idString = new StringBuilder();
        // Millisecond time followed by the hash as lowercase hex. A murmur3_32 hash is 4 bytes,
        // giving 8 hex characters, so a 13-digit time yields a 21-character id.
        return idString.append(System.currentTimeMillis()).append(hashCode.toString()).toString();
    }
    
    private Integer getTaskInstanceId(TaskInstance taskInstance) {
        TaskInstanceDTO taskInstanceSourceDTO = getDTO( taskInstance );
        if ( taskInstanceSourceDTO == null) 
        {
            // Thrown before any copy work starts, so a missing source leaves nothing written.
            throw new ModelObjectNotFoundException( String.format( "Task instance %s supplied is not present in the database",
                                                                    taskInstance.getName()));
        }
        return taskInstanceSourceDTO.getTaskInstanceId(); 
    }

    /**
     * @param taskInstance
     * 
     * @param credentials
     *            credentials of the authenticated user
     * @return the stored DTO of the task instance.
     * @throws IllegalArgumentException
     *             if the task instance doesn't exist in the database.
     */
    private TaskInstanceDTO getTaskInstanceIdTemplate(TaskInstance taskInstance, IUserCredentials credentials) {
        Preconditions.checkNotNull(taskInstance, TASK_INSTANCE + CANNOT_BE_NULL);
        Preconditions.checkNotNull(credentials, USERNAME + CANNOT_BE_NULL);

        TaskInstanceDTO taskInstanceDTO = getDTO(taskInstance);
        // Unlike getDTO, a missing instance throws IllegalArgumentException instead of returning
        // null.
        if (taskInstanceDTO != null) {
            return taskInstanceDTO;
        }
        // If there is no task instance ID for this task instance,
        // we didn't get a task instance entry. We can't return a task
        // instance result.
        throw new IllegalArgumentException("Unable to retrieve task Instance id - TaskInstance does not exist in Database "
                + taskInstance.getName());
    }

    /**
     * @param fromTaskInstance
     * @param fromTaskInstanceId
     * @param startDate
     * @param endDate
     * @param toTaskInstanceId
     */
    private void copyTaskInstanceResults(TaskInstance fromTaskInstance, Integer fromTaskInstanceId, LocalDate startDate, LocalDate endDate, Integer toTaskInstanceId) {
        // Each result kind is copied independently. A failure in one leaves the kinds copied
        // before it already written.
        taskInstanceResultAssetDataManager.copy( fromTaskInstance, fromTaskInstanceId, startDate, endDate, toTaskInstanceId );
        taskInstanceResultCompositeAssetDataManager.copy( fromTaskInstance, fromTaskInstanceId, startDate, endDate, toTaskInstanceId );
        taskInstanceResultEntityDataManager.copy( fromTaskInstance, fromTaskInstanceId, startDate, endDate, toTaskInstanceId );
        taskInstanceResultSummaryDataManager.copy( fromTaskInstance, fromTaskInstanceId, startDate, endDate, toTaskInstanceId );
  	
    }   
}
