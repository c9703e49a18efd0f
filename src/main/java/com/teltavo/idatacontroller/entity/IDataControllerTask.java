/*
 * Declares the storage contract for tasks, their instances and their results. A Task is saved and
 * read through headers and full objects. Each TaskInstance carries a TaskInstanceResult plus
 * period data split into asset, entity, summary and composite-asset kinds, with save, delete and
 * date-bounded read methods and, for some kinds, replace methods. Further groups cover AccessModel
 * sharing and permission checks, TaskRunInfo records, scheduled-task and dependency-tree listings,
 * status updates, instance copying, and tasklet token checks.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.dependencytree.TaskNode;
import com.teltavo.model.task.ITaskType;
import com.teltavo.model.task.PeriodAssetData;
import com.teltavo.model.task.PeriodCompositeAssetData;
import com.teltavo.model.task.PeriodEntityData;
import com.teltavo.model.task.PeriodSummaryData;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.model.task.TaskInstanceResult;
import com.teltavo.model.task.TaskInstanceStatus;
import com.teltavo.model.task.TaskRunInfo;
import com.teltavo.model.task.TaskType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.tuple.Triple;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public interface IDataControllerTask extends IDataControllerContextAware {

    /**
     * Chooses which of the two kinds of entity result data a call works on; entity-data methods
     * without a TypeOfData parameter do not state which kind they touch.
     */
    enum TypeOfData {
        TEMPORAL,
        NON_TEMPORAL
    }

    void deleteTask(Task task);

    /**
     * The boolean chooses whether the task's instances are deleted too; the one-argument form does
     * not state its choice.
     */
    void deleteTask(Task task, boolean deleteInstances);

    void deleteTaskInstance(TaskInstance taskInstance);

    void updateTaskInstanceStatus(String taskInstanceName, ITaskType taskInstanceType);

    /**
     * Asset result data can be removed by a date range or by a specific PeriodAssetData, and the
     * entity and summary deletes follow the same two forms.
     */
    void deleteTaskInstanceResultAssetData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate);

    void deleteTaskInstanceResultAssetData(TaskInstance taskInstance, PeriodAssetData periodAssetData);

    void deleteTaskInstanceResultEntityData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate);

    void deleteTaskInstanceResultEntityDataByType(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, TypeOfData typeOfData);

    void deleteTaskInstanceResultEntityData(TaskInstance taskInstance, PeriodEntityData periodEntityData);

    void deleteTaskInstanceResultEntityDataByType(TaskInstance taskInstance, PeriodEntityData periodEntityData, TypeOfData typeOfData);

    void deleteTaskInstanceResultSummaryData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate);

    void deleteTaskInstanceResultSummaryData(TaskInstance taskInstance, PeriodSummaryData periodSummaryData);

    /**
     * Both getLatest overloads take a Task; the second also filters by TaskInstanceStatus.
     */
    TaskInstance getLatest(Task task);

    SortedSet<TaskInstance> getLatestTaskInstanceHeaders(String name, TaskType type);

    SortedSet<TaskInstance> getLatestTaskInstances(String name, TaskType type);

    TaskInstance getLatest(Task task, TaskInstanceStatus status);

    Task getTask(Task taskHeader);

    Set<TaskNode> getDependencyTrees();

    /**
     * isArchive is a boxed Boolean throughout this interface, so null can be passed; the interface
     * gives null no stated meaning.
     */
    SortedSet<Task> getTaskHeaders(String name, ITaskType type, Boolean isArchive);

    SortedSet<Task> getTaskHeadersByParamNameAndOrValue(String paramName, String paramValue, Boolean isArchive, TaskType taskTypeName);

    TaskInstance getTaskInstance(TaskInstance taskInstanceHeader);

    int getTaskInstanceCount(Task taskHeader, Boolean isArchive);

    SortedSet<TaskInstance> getTaskInstanceHeaders(String name, ITaskType type, Boolean isArchive);

    SortedSet<TaskInstance> getTaskInstanceHeaders(Task task, Boolean isArchive);

    SortedSet<TaskInstance> getTaskInstanceHeadersByParamNameAndOrValue(String paramName, String paramValue, Boolean isArchive, TaskType taskTypeName);

    SortedSet<String> getTaskInstanceNames(Boolean isArchive);

    SortedSet<String> getTaskInstanceNamesForType(ITaskType type, Boolean isArchive);

    TaskInstanceResult getTaskInstanceResult(TaskInstance taskInstanceHeader);

    Collection<PeriodAssetData> getTaskInstanceResultAssetData(TaskInstance taskInstanceHeader, LocalDate startDate, LocalDate endDate, Asset asset);

    /**
     * The wildcard value type in Map<LocalDate, ?> lets a statistic's values be of any type, so
     * callers must cast each value themselves.
     */
    Map<LocalDate, ?> getTaskInstanceResultAssetData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, Asset asset, String statisticName);

    /**
     * rowLimit is a primitive int on every row-limited read, so zero or negative values can be
     * passed, and the signature does not rule them out.
     */
    Collection<PeriodEntityData> getTaskInstanceResultEntityData(TaskInstance taskInstanceHeader, LocalDate startDate, LocalDate endDate, String entityName, int rowLimit);

    /**
     * The WithDateLimit variants take only an end date and a dateLimit, in place of a start date
     * and a rowLimit.
     */
    Collection<PeriodEntityData> getTaskInstanceResultEntityDataWithDateLimit(TaskInstance taskInstanceHeader, LocalDate endDate, String entityName, int dateLimit);

    Collection<PeriodEntityData> getTaskInstanceResultEntityData(TaskInstance taskInstanceHeader, LocalDate startDate, LocalDate endDate, String entityName, TypeOfData typeOfData, int rowLimit);

    Collection<PeriodEntityData> getTaskInstanceResultEntityDataWithDateLimit(TaskInstance taskInstanceHeader, LocalDate endDate, String entityName, TypeOfData typeOfData, int dateLimit);

    Map<LocalDate, ?> getTaskInstanceResultEntityData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, String entityName, String statisticName, int rowLimit);

    Map<LocalDate, ?> getTaskInstanceResultEntityDataWithDateLimit(TaskInstance taskInstanceHeader, LocalDate endDate, String entityName, String statisticName, int dateLimit);

    Map<LocalDate, Map<String, ?>> getTaskInstanceResultEntityStatisticData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, String statisticName);

    /**
     * Reads a single date only and takes a set of column display names; the result nests two
     * String-keyed maps.
     */
    Map<String, Map<String, ?>> getTaskInstanceResultEntityData(TaskInstance taskInstance, LocalDate date, Set<String> columnDisplayNames, int rowLimit);

    Collection<PeriodSummaryData> getTaskInstanceResultSummaryData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, int rowLimit);

    Map<LocalDate, ?> getTaskInstanceResultSummaryData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, String statisticName, int rowLimit);

    SortedSet<TaskInstance> getTaskInstances(String name, ITaskType type, Boolean isArchive);

    SortedSet<TaskInstance> getTaskInstances(Task task, Boolean isArchive);

    SortedSet<TaskInstance> getTaskInstancesByParamNameAndOrValue(String paramName, String paramValue, Boolean isArchive, TaskType taskTypeName);

    SortedSet<String> getTaskNames(Boolean isArchive);

    Map<ITaskType, Set<String>> getTaskNamesGroupedByType(Boolean isArchive);

    SortedSet<String> getTaskNames(ITaskType type, Boolean isArchive);

    SortedSet<Task> getTasks(String name, ITaskType type, Boolean isArchive);

    SortedSet<Task> getTasksByParamNameAndOrValue(String paramName, String paramValue, Boolean isArchive, TaskType taskTypeName);

    void saveTask(Task task);

    void saveTaskInstance(TaskInstance taskInstance);

    void saveTaskInstanceResult(TaskInstance taskInstance, TaskInstanceResult result);

    void saveTaskInstanceResultAssetData(TaskInstance taskInstance, PeriodAssetData result);

    void saveTaskInstanceResultAssetData(TaskInstance taskInstance, Set<PeriodAssetData> result);

    /**
     * Has the same parameters as the set form of saveTaskInstanceResultAssetData; replace forms
     * also exist for entity and composite-asset data, while summary data has save forms only.
     */
    void replaceTaskInstanceResultAssetData(TaskInstance taskInstance, Set<PeriodAssetData> result);

    void saveTaskInstanceResultEntityData(TaskInstance taskInstance, PeriodEntityData result);

    void saveTaskInstanceResultEntityData(TaskInstance taskInstance, Set<PeriodEntityData> result);

    /**
     * Entity data saves and replaces each come with and without a TypeOfData argument.
     */
    void saveTaskInstanceResultEntityData(TaskInstance taskInstance, Set<PeriodEntityData> result, TypeOfData typeOfData);

    void replaceTaskInstanceResultEntityDataSet(TaskInstance taskInstance, Set<PeriodEntityData> result);

    void replaceTaskInstanceResultEntityDataSet(TaskInstance taskInstance, Set<PeriodEntityData> result, TypeOfData typeOfData);

    void saveTaskInstanceResultSummaryData(TaskInstance taskInstance, PeriodSummaryData result);

    void saveTaskInstanceResultSummaryData(TaskInstance taskInstance, Set<PeriodSummaryData> result);

    void saveTaskInstanceSet(Set<TaskInstance> taskInstances);

    void saveTaskSet(Set<Task> tasks);

    /**
     * Returns a primitive boolean, whereas the permission checks further down return a boxed
     * Boolean that may be null.
     */
    boolean taskExists(String taskName, ITaskType taskType);

    Map<LocalDate, Map<String, ?>> getTaskInstanceResultAllAssetsData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, String statisticName);

    /**
     * The AccessModel forms of saveTask and saveTaskSet attach sharing data; the Map form pairs
     * each task with its own AccessModel.
     */
    void saveTask(Task task, AccessModel accessModel);

    void saveTaskSet(Map<? extends Task, AccessModel> tasks);

    void saveTaskAccessModel(String taskName, ITaskType type, AccessModel accessModel);

    AccessModel getTaskAccessModel(String taskName, ITaskType type);

    SortedSet<Task> getTasksVisibleToUser(String userName);

    SortedSet<Task> getTasksVisibleToGroup(String groupName);

    Set<Task> getTasksByTypeAndGroup(String groupName, ITaskType type);

    Map<Task, AccessModel> getAccessModelForAllTasks();

    Set<Task> getTasksHeadersByTypeAndOwner(ITaskType type, String ownerUsername);

    /**
     * Twin of getTasksHeadersByTypeAndOwner with the same parameters, returning full tasks instead
     * of headers.
     */
    Set<Task> getTasksByTypeAndOwner(ITaskType type, String ownerUsername);

    Boolean userCanWriteTaskAccessModel(String taskName, ITaskType type);

    /**
     * Each check identifies the task by name plus ITaskType and returns a boxed Boolean.
     */
    Boolean userCanWriteTask(String taskName, ITaskType type);

    Boolean userCanReadTask(String taskName, ITaskType type);

    /**
     * Four overloads pick instances of a named task either by a DateTime start time or by a
     * lifecycle id String, each in a full form and a header form.
     */
    SortedSet<TaskInstance> getTaskInstances(String name, ITaskType type, DateTime startDateTime);

    SortedSet<TaskInstance> getTaskInstanceHeaders(String name, ITaskType type, DateTime startDateTime);

    SortedSet<TaskInstance> getTaskInstances(String name, ITaskType type, String lifeCycleId);

    SortedSet<TaskInstance> getTaskInstanceHeaders(String name, ITaskType type, String lifeCycleId);

    void deleteTaskRunInfo(String taskName, ITaskType taskType);

    void saveTaskRunInfo(String taskName, ITaskType taskType, TaskRunInfo taskRunInfo);

    /**
     * Two replaceAllTaskRunInfo overloads: one takes explicit name, type and info Triples, and the
     * other takes a set of Task objects.
     */
    void replaceAllTaskRunInfo(Collection<Triple<String, ITaskType, TaskRunInfo>> taskRunInfos);

    void replaceAllTaskRunInfo(Set<Task> tasks);

    TaskRunInfo getTaskRunInfo(String taskName, ITaskType taskType);

    Set<Task> getTasksWithTaskRunInfo(Set<String> names);

    SortedSet<TaskInstance> getTaskInstanceByStatus(String statusName);

    SortedSet<TaskInstance> getTaskInstanceByStatusAndType(String statusName, ITaskType type);

    Set<Task> getScheduledTasks();

    /**
     * The AndOwner variant takes the same three arguments; only the method name differs.
     */
    void deletePriorTaskInstancesForTaskNameTaskTypeAndDate(String taskName, ITaskType taskType, LocalDate date);

    void deletePriorTaskInstancesForTaskNameTaskTypeAndDateAndOwner(String taskName, ITaskType taskType, LocalDate date);

    void deleteTaskInstanceCompositeAssetData(TaskInstance taskInstance, LocalDate date);

    void replaceTaskInstanceCompositeAssetData(TaskInstance taskInstance, Set<PeriodCompositeAssetData> result);

    void saveTaskInstanceCompositeAssetData(TaskInstance taskInstance, PeriodCompositeAssetData result);

    void saveTaskInstanceCompositeAssetData(TaskInstance taskInstance, Set<PeriodCompositeAssetData> result);

    Map<LocalDate, Map<String, ?>> getTaskInstanceResultAllCompositeAssetsDataMap(TaskInstance taskInstanceHeader, LocalDate startDate, LocalDate endDate, String statisticName);

    Map<LocalDate, Set<PeriodCompositeAssetData>> getTaskInstanceResultAllCompositeAssetsData(TaskInstance taskInstanceHeader, LocalDate startDate, LocalDate endDate, String statisticName);

    /**
     * Takes an existing TaskInstance plus new start and end dates, and returns a TaskInstance.
     */
    TaskInstance copyTaskInstance(TaskInstance taskInstance, LocalDate newStartDate, LocalDate newEndDate);

    boolean isTasklet(String taskName, ITaskType taskType);

    /**
     * The token check takes the task name and type plus a token string, and returns a primitive
     * boolean.
     */
    boolean isTaskletLicenseTokenValid(String taskName, ITaskType taskType, String token);

    /**
     * Looks up a lifecycle id as a String, the same kind of value that the lifeCycleId overloads
     * of getTaskInstances accept.
     */
    String getTaskInstanceLifeCycleIdFor(String taskName, ITaskType taskType);
}
