/*
 * Provides the task part of the data controller: almost every method takes the current user's
 * credentials from getContext() and hands the call, with its arguments, to one of the injected
 * managers. These managers cover tasks, task instances, the kinds of instance result data, access
 * models, run info and tasklets. The class is annotated @Transactional, and the managers are
 * field-injected, so instances are expected to come from the injector. ResultType.HEADER or
 * ResultType.FULL picks how much of each task or instance the manager loads. A few methods compose
 * calls: name listings map header sets to sorted names, access-model saves build a TaskKey from
 * name and type name, and run-info replacement turns tasks into triples that are checked and saved
 * one by one.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.dataaccess.key.TaskKey;
import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.manager.AccessModelManager;
import com.teltavo.datacontroller.internal.manager.TaskInstanceManager;
import com.teltavo.datacontroller.internal.manager.TaskInstanceResultAssetDataManager;
import com.teltavo.datacontroller.internal.manager.TaskInstanceResultCompositeAssetDataManager;
import com.teltavo.datacontroller.internal.manager.TaskInstanceResultEntityDataManager;
import com.teltavo.datacontroller.internal.manager.TaskInstanceResultManager;
import com.teltavo.datacontroller.internal.manager.TaskInstanceResultSummaryDataManager;
import com.teltavo.datacontroller.internal.manager.TaskManager;
import com.teltavo.datacontroller.internal.manager.TaskRunInfoManager;
import com.teltavo.datacontroller.internal.manager.TaskletManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerTask;
import com.teltavo.idatacontroller.internal.AbstractDataController;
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
import com.teltavo.utils.CollectorsHelper;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Triple;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * DataController's implementation for Task related methods
 */
@Transactional
public class DataControllerTask extends AbstractDataController implements IDataControllerTask
{

 /**
  * Guava function that maps a Task to its name, used with Iterables.transform in the name-listing
  * methods; because those methods also pass sets of TaskInstance, TaskInstance must be a subtype
  * of Task for this to compile, and being stateless it is shared as one static instance.
  */
 private static final Function<Task, String> TRANSFORM_NAMES_ONLY = new Function<Task, String>() {

  @Override
  public String apply(final Task input)
  {
   // A null name here makes the later Sets.newTreeSet call throw NullPointerException, since a
   // natural-order TreeSet rejects null elements.
   return input.getName();
  }

 };

 /**
  * Task persistence manager; its delete also receives taskInstanceManager so it can act on the
  * task's instances.
  */
 @Inject
 private TaskManager taskManager;
 @Inject
 private TaskInstanceManager taskInstanceManager;
 /**
  * Reads and saves the single result object of a task instance.
  */
 @Inject
 private TaskInstanceResultManager taskInstanceResultManager;
 /**
  * Summary result data, addressed either by date range or by a PeriodSummaryData.
  */
 @Inject
 private TaskInstanceResultSummaryDataManager taskInstanceResultSummaryDataManager;
 /**
  * Per-asset result data; also serves the all-assets and per-statistic map queries.
  */
 @Inject
 private TaskInstanceResultAssetDataManager taskInstanceResultAssetDataManager;

 /**
  * Composite asset result data, used only by the composite methods near the end of the class.
  */
 @Inject
 private TaskInstanceResultCompositeAssetDataManager taskInstanceResultCompositeAssetDataManager;


 /**
  * Entity result data; most of its calls accept an optional TypeOfData, which this class passes as
  * null when the caller gives none.
  */
 @Inject
 private TaskInstanceResultEntityDataManager taskInstanceResultEntityDataManager;

 /**
  * Stores, reads and checks edit rights on access models, keyed by TaskKey or by task name and
  * type name.
  */
 @Inject
 private AccessModelManager accessModelManager;
 
 /**
  * Run info per task name and type, plus the lookups for scheduled tasks and tasks having run
  * info.
  */
 @Inject
 private TaskRunInfoManager taskRunInfoManager;
 
 /**
  * Tasklet checks; unlike most managers here it is called without user credentials.
  */
 @Inject
 private TaskletManager taskletManager;
 
 @Override
 public void deleteTask(final Task task)
 {
  // Passes false for deleteInstances, so this overload behaves as deleteTask(task, false).
  taskManager.delete(task, taskInstanceManager, false, getContext().getUserCredentials());
 }

 @Override
 public void deleteTask(final Task task, final boolean deleteInstances)
 {
  // taskInstanceManager is handed over so the task manager can remove the task's instances when
  // deleteInstances is true.
  taskManager.delete(task, taskInstanceManager, deleteInstances, getContext().getUserCredentials());
 }

 @Override
 public void deleteTaskInstance(final TaskInstance taskInstance)
 {
  taskInstanceManager.delete(taskInstance, getContext().getUserCredentials());
 }

 @Override
 public void updateTaskInstanceStatus(final String taskInstanceName, final ITaskType taskInstanceType)
 {
  // The instance is identified by name and type, not by a TaskInstance object.
  taskInstanceManager.updateTaskInstanceStatus(taskInstanceName, taskInstanceType, getContext().getUserCredentials());
 }

 @Override
 public void deleteTaskInstanceResultAssetData(final TaskInstance taskInstance, final LocalDate startDate, final LocalDate endDate)
 {
  // Removes asset data of the instance over a start/end date range, whereas the overload below
  // targets one PeriodAssetData.
  taskInstanceResultAssetDataManager.delete(taskInstance, startDate, endDate, getContext().getUserCredentials());
 }

 @Override
 public void deleteTaskInstanceResultAssetData(final TaskInstance taskInstance, final PeriodAssetData periodAssetData)
 {
  taskInstanceResultAssetDataManager.delete(taskInstance, periodAssetData, getContext().getUserCredentials());
 }

 @Override
 public void deleteTaskInstanceResultEntityData(final TaskInstance taskInstance, final LocalDate startDate, final LocalDate endDate)
 {
  taskInstanceResultEntityDataManager.delete(taskInstance, startDate, endDate, getContext().getUserCredentials());
 }

 @Override
 public void deleteTaskInstanceResultEntityDataByType(final TaskInstance taskInstance, final LocalDate startDate,
   final LocalDate endDate, final TypeOfData typeOfData)
 {
  // The type filter travels after the credentials, an argument order that differs from this
  // method's own signature.
  taskInstanceResultEntityDataManager.delete(taskInstance, startDate, endDate, getContext().getUserCredentials(), typeOfData);
 }

 @Override
 public void deleteTaskInstanceResultEntityData(final TaskInstance taskInstance,
   final PeriodEntityData periodEntityData)
 {
  // Forwards with a null TypeOfData so the untyped and typed deletes both end in the same manager
  // call.
  this.deleteTaskInstanceResultEntityDataByType(taskInstance, periodEntityData, null);
 }

 @Override
 public void deleteTaskInstanceResultEntityDataByType(final TaskInstance taskInstance, final PeriodEntityData periodEntityData,
   final TypeOfData typeOfData)
 {
  taskInstanceResultEntityDataManager.delete(taskInstance, periodEntityData, getContext().getUserCredentials(), typeOfData);
 }

 @Override
 public void deleteTaskInstanceResultSummaryData(final TaskInstance taskInstance, final LocalDate startDate,
   final LocalDate endDate)
 {
  // Date-range delete of summary data; the next overload deletes a single period.
  taskInstanceResultSummaryDataManager.delete(taskInstance, startDate, endDate, getContext().getUserCredentials());
 }

 @Override
 public void deleteTaskInstanceResultSummaryData(final TaskInstance taskInstance,
   final PeriodSummaryData periodSummaryData)
 {
  taskInstanceResultSummaryDataManager.delete(taskInstance, periodSummaryData, getContext().getUserCredentials());
 }

 @Override
 public TaskInstance getLatest(final Task task)
 {
  // Latest instance of the task regardless of status; the overload below adds a status filter.
  return taskInstanceManager.getLatest(task, getContext().getUserCredentials());
 }

 @Override
 public SortedSet<TaskInstance> getLatestTaskInstanceHeaders(String name, TaskType type)
 {
  // HEADER load; getLatestTaskInstances below makes the same query with FULL.
  return taskInstanceManager.getLatest(name, type, ResultType.HEADER, getContext().getUserCredentials());
 }

 @Override
 public SortedSet<TaskInstance> getLatestTaskInstances(String name, TaskType type)
 {
  return taskInstanceManager.getLatest(name, type, ResultType.FULL, getContext().getUserCredentials());
 }

 @Override
 public TaskInstance getLatest(final Task task, final TaskInstanceStatus status)
 {
  return taskInstanceManager.getLatest(task, status, getContext().getUserCredentials());
 }

 @Override
 public Task getTask(final Task taskHeader)
 {
  // Expands a task header into the full Task held by the task manager.
  return taskManager.getFromHeader(taskHeader, getContext().getUserCredentials());
 }

 @Override
 public Set<TaskNode> getDependencyTrees()
 {
  // The dependency trees are built without passing the caller's credentials.
  return taskManager.getDependencyTrees();
 }

 @Override
 public SortedSet<Task> getTaskHeaders(final String name, final ITaskType type, final Boolean isArchive)
 {
  // getTaskNames and getTaskNamesGroupedByType call this with null name and type and only read the
  // headers' names and types.
  return taskManager.getSet(name, type, ResultType.HEADER, isArchive, getContext().getUserCredentials());
 }

 @Override
 public SortedSet<Task> getTaskHeadersByParamNameAndOrValue(final String paramName, final String paramValue,
   final Boolean isArchive, final TaskType taskTypeName)
 {
  // Parameter name and/or value filter, plus archive flag and task type, returning headers.
  return taskManager.getSetByParamNameAndOrValue(paramName, paramValue, ResultType.HEADER, isArchive, taskTypeName,
    getContext().getUserCredentials());
 }

 @Override
 public TaskInstance getTaskInstance(final TaskInstance taskInstanceHeader)
 {
  // Expands an instance header into the full TaskInstance.
  return taskInstanceManager.getFromHeader(taskInstanceHeader, getContext().getUserCredentials());
 }

 @Override
 public int getTaskInstanceCount(final Task taskHeader, final Boolean isArchive)
 {
  // Counting is delegated to the task manager with the task header and archive flag, not to the
  // instance manager.
  return taskManager.getCount(taskHeader, isArchive, getContext().getUserCredentials());
 }

 @Override
 public SortedSet<TaskInstance> getTaskInstanceHeaders(final String name, final ITaskType type, final Boolean isArchive)
 {
  return taskInstanceManager.getSet(name, type, ResultType.HEADER, isArchive, getContext().getUserCredentials());
 }

 @Override
 public SortedSet<TaskInstance> getTaskInstanceHeaders(final Task task, final Boolean isArchive)
 {
  // Fails early with NullPointerException before task.getName() is dereferenced.
  Preconditions.checkNotNull(task);
  return taskInstanceManager.getSet(task.getName(), task.getType(), ResultType.HEADER, isArchive,
    getContext().getUserCredentials());
 }

 @Override
 public SortedSet<TaskInstance> getTaskInstanceHeadersByParamNameAndOrValue(final String paramName, final String paramValue,
   final Boolean isArchive, final TaskType taskTypeName)
 {
  return taskInstanceManager.getSetByParamNameAndOrValue(paramName, paramValue, ResultType.HEADER, isArchive, taskTypeName,
    getContext().getUserCredentials());
 }

 @Override
 public SortedSet<String> getTaskInstanceNames(final Boolean isArchive)
 {
  // Headers are enough because only names are read; the null name and type are passed straight to
  // the manager.
  final Set<TaskInstance> taskInstances = getTaskInstanceHeaders(null, null, isArchive);
  // The TreeSet sorts and drops duplicates, so instances named "b", "a", "a" give ["a", "b"], and
  // same-named instances of different types collapse to one name.
  return Sets.newTreeSet(Iterables.transform(taskInstances, TRANSFORM_NAMES_ONLY));
 }

 @Override
 public SortedSet<String> getTaskInstanceNamesForType(final ITaskType type, final Boolean isArchive)
 {
  final Set<TaskInstance> taskInstances = getTaskInstanceHeaders(null, type, isArchive);
  // Same mapping as getTaskInstanceNames, with the query narrowed to the given type.
  return Sets.newTreeSet(Iterables.transform(taskInstances, TRANSFORM_NAMES_ONLY));
 }

 @Override
 public TaskInstanceResult getTaskInstanceResult(final TaskInstance taskInstanceHeader)
 {
  // Single result object of the instance, looked up from its header.
  return taskInstanceResultManager.get(taskInstanceHeader, getContext().getUserCredentials());
 }

 @Override
 public Collection<PeriodAssetData> getTaskInstanceResultAssetData(final TaskInstance taskInstanceHeader,
   final LocalDate startDate, final LocalDate endDate, final Asset asset)
 {
  // Returns the periods of data for one asset between the two dates.
  return taskInstanceResultAssetDataManager.getAssetData(taskInstanceHeader, startDate, endDate, asset,
    getContext().getUserCredentials());
 }

 @Override
 public Map<LocalDate, ?> getTaskInstanceResultAssetData(final TaskInstance taskInstance, final LocalDate startDate,
   final LocalDate endDate, final Asset asset, final String statisticName)
 {
  // Instance, asset and statistic name are checked with NullPointerException messages; start and
  // end dates go to the manager unchecked.
  Preconditions.checkNotNull(taskInstance, "task instance cannot be null");
  Preconditions.checkNotNull(asset, "asset cannot be null");
  Preconditions.checkNotNull(statisticName, "statistic name cannot be null");

  // Returns one statistic for one asset, keyed by date.
  return taskInstanceResultAssetDataManager.getAssetData(taskInstance, startDate, endDate, asset, statisticName,
    getContext().getUserCredentials());
 }

 @Override
 public Collection<PeriodEntityData> getTaskInstanceResultEntityData(final TaskInstance taskInstanceHeader,
   final LocalDate startDate, final LocalDate endDate, final String entityName, final int rowLimit)
 {
  // The row limit is passed after the credentials to cap how many rows the manager returns.
  return taskInstanceResultEntityDataManager.getEntityData(taskInstanceHeader, startDate, endDate, entityName,
    getContext().getUserCredentials(), rowLimit);
 }

 @Override
 public Collection<PeriodEntityData> getTaskInstanceResultEntityDataWithDateLimit(final TaskInstance taskInstanceHeader,
   final LocalDate endDate, final String entityName, final int dateLimit)
 {
  // Uses only an end date and a date limit in place of a start date.
  return taskInstanceResultEntityDataManager.getEntityDataWithDateLimit(taskInstanceHeader, endDate, entityName,
    getContext().getUserCredentials(), dateLimit);
 }

 @Override
 public Collection<PeriodEntityData> getTaskInstanceResultEntityData(final TaskInstance taskInstanceHeader,
   final LocalDate startDate, final LocalDate endDate, final String entityName, final TypeOfData typeOfData,
   final int rowLimit)
 {
  // Typed variant: the TypeOfData sits between credentials and row limit.
  return taskInstanceResultEntityDataManager.getEntityDataByType(taskInstanceHeader, startDate, endDate, entityName,
    getContext().getUserCredentials(), typeOfData, rowLimit);
 }

 @Override
 public Collection<PeriodEntityData> getTaskInstanceResultEntityDataWithDateLimit(final TaskInstance taskInstanceHeader,
   final LocalDate endDate, final String entityName, final TypeOfData typeOfData, final int dateLimit)
 {
  // Typed date-limit variant with the same argument layout as the one above.
  return taskInstanceResultEntityDataManager.getEntityDataByTypeWithDateLimit(taskInstanceHeader, endDate, entityName,
    getContext().getUserCredentials(), typeOfData, dateLimit);
 }

 @Override
 public Map<LocalDate, ?> getTaskInstanceResultEntityData(final TaskInstance taskInstance, final LocalDate startDate,
   final LocalDate endDate, final String entityName, final String statisticName, final int rowLimit)
 {
  // Instance, statistic name and entity name must be non-null; the dates are not checked.
  Preconditions.checkNotNull(taskInstance, "task instance cannot be null");
  Preconditions.checkNotNull(statisticName, "statistic name cannot be null");
  Preconditions.checkNotNull(entityName, "entity name cannot be null");

  // One statistic of one entity, keyed by date, capped by rowLimit.
  return taskInstanceResultEntityDataManager.getEntityData(taskInstance, startDate, endDate, entityName, statisticName,
    getContext().getUserCredentials(), rowLimit);
 }

 @Override
 public Map<LocalDate, ?> getTaskInstanceResultEntityDataWithDateLimit(final TaskInstance taskInstanceHeader,
   final LocalDate endDate, final String entityName, final String statisticName, final int dateLimit)
 {
  // Date-limit form of the per-statistic query; its arguments go to the manager unchecked.
  return taskInstanceResultEntityDataManager.getEntityDataWithDateLimit(taskInstanceHeader, endDate, entityName,
    statisticName, getContext().getUserCredentials(), dateLimit);
 }

 @Override
 public Map<LocalDate, Map<String, ?>> getTaskInstanceResultEntityStatisticData(final TaskInstance taskInstance,
   final LocalDate startDate, final LocalDate endDate, final String statisticName)
 {
  // Only the instance and statistic name are checked; the inner map of the result is keyed by
  // String.
  Preconditions.checkNotNull(taskInstance, "task instance cannot be null");
  Preconditions.checkNotNull(statisticName, "statistic name cannot be null");

  return taskInstanceResultEntityDataManager.getEntityStatisticData(taskInstance, startDate, endDate, statisticName,
    getContext().getUserCredentials());
 }

 @Override
 public Map<String, Map<String, ?>> getTaskInstanceResultEntityData(final TaskInstance taskInstance, final LocalDate date,
   final Set<String> columnDisplayNames, final int rowLimit)
 {
  // Reads a single date for the given column display names, returning a map of String to row maps.
  return taskInstanceResultEntityDataManager.getEntityData(taskInstance, date, columnDisplayNames,
    getContext().getUserCredentials(), rowLimit);
 }

 @Override
 public Collection<PeriodSummaryData> getTaskInstanceResultSummaryData(final TaskInstance taskInstance,
   final LocalDate startDate, final LocalDate endDate, final int rowLimit)
 {
  // Summary periods between the dates, capped by rowLimit.
  return taskInstanceResultSummaryDataManager.getSummary(taskInstance, startDate, endDate,
    getContext().getUserCredentials(), rowLimit);
 }

 @Override
 public Map<LocalDate, ?> getTaskInstanceResultSummaryData(final TaskInstance taskInstance, final LocalDate startDate,
   final LocalDate endDate, final String statisticName, final int rowLimit)
 {
  // One summary statistic keyed by date.
  return taskInstanceResultSummaryDataManager.getSummary(taskInstance, startDate, endDate, statisticName,
    getContext().getUserCredentials(), rowLimit);
 }

 @Override
 public SortedSet<TaskInstance> getTaskInstances(final String name, final ITaskType type, final Boolean isArchive)
 {
  // FULL load of the same query getTaskInstanceHeaders(name, type, isArchive) runs with HEADER.
  return taskInstanceManager.getSet(name, type, ResultType.FULL, isArchive, getContext().getUserCredentials());
 }

 @Override
 public SortedSet<TaskInstance> getTaskInstances(final Task task, final Boolean isArchive)
 {
  // A null task fails here with NullPointerException at task.getName(), as there is no explicit
  // check in this overload.
  return taskInstanceManager.getSet(task.getName(), task.getType(), ResultType.FULL, isArchive,
    getContext().getUserCredentials());
 }

 @Override
 public SortedSet<TaskInstance> getTaskInstancesByParamNameAndOrValue(final String paramName, final String paramValue,
   final Boolean isArchive, final TaskType taskTypeName)
 {
  // FULL counterpart of getTaskInstanceHeadersByParamNameAndOrValue.
  return taskInstanceManager.getSetByParamNameAndOrValue(paramName, paramValue, ResultType.FULL, isArchive, taskTypeName,
    getContext().getUserCredentials());
 }

 @Override
 public SortedSet<String> getTaskNames(final Boolean isArchive)
 {
  // Task names from headers, sorted and deduplicated by the TreeSet, so same-named tasks of
  // different types give one entry.
  final Set<Task> tasks = getTaskHeaders(null, null, isArchive);
  return Sets.newTreeSet(Iterables.transform(tasks, TRANSFORM_NAMES_ONLY));
 }

 @Override
 public Map<ITaskType, Set<String>> getTaskNamesGroupedByType(Boolean isArchive)
 {
  // Headers of all tasks, as the name and type filters are null.
  final Set<Task> tasks = getTaskHeaders(null, null, isArchive);
  // Groups names by task type into sorted sets, so tasks (A, t1), (C, t1), (B, t2) give {t1: [A,
  // C], t2: [B]}; an empty input gives an empty map, and a task with a null type makes groupingBy
  // throw NullPointerException. The raw Map cast bridges the collector's generic result type to
  // the declared return type and is unchecked.
  return (Map) tasks.stream().collect(
    Collectors.groupingBy(
      Task::getType,
      Collectors.mapping(
          Task::getName, CollectorsHelper.toSortedSetAsSetType()
      )
    )
  );
 }

 @Override
 public SortedSet<String> getTaskNames(final ITaskType type, final Boolean isArchive)
 {
  // Only tasks of the given type are fetched, then reduced to sorted unique names.
  final Set<Task> tasks = getTaskHeaders(null, type, isArchive);
  return Sets.newTreeSet(Iterables.transform(tasks, TRANSFORM_NAMES_ONLY));
 }

 @Override
 public SortedSet<Task> getTasks(final String name, final ITaskType type, final Boolean isArchive)
 {
  // FULL load of the same query getTaskHeaders runs with HEADER.
  return taskManager.getSet(name, type, ResultType.FULL, isArchive, getContext().getUserCredentials());
 }

 @Override
 public SortedSet<Task> getTasksByParamNameAndOrValue(final String paramName, final String paramValue,
   final Boolean isArchive, final TaskType taskTypeName)
 {
  // FULL counterpart of getTaskHeadersByParamNameAndOrValue.
  return taskManager.getSetByParamNameAndOrValue(paramName, paramValue, ResultType.FULL, isArchive, taskTypeName,
    getContext().getUserCredentials());
 }

 @Override
 public void saveTask(final Task task)
 {
  taskManager.save(task, getContext().getUserCredentials());
 }

 @Override
 public void saveTaskInstance(final TaskInstance taskInstance)
 {
  taskInstanceManager.save(taskInstance, getContext().getUserCredentials());
 }

 @Override
 public void saveTaskInstanceResult(final TaskInstance taskInstance, final TaskInstanceResult result)
 {
  // The result is saved against the given instance, so both objects are passed.
  taskInstanceResultManager.save(taskInstance, result, getContext().getUserCredentials());
 }

 @Override
 public void saveTaskInstanceResultAssetData(final TaskInstance taskInstance, final PeriodAssetData result)
 {
  // Saves one period of asset data; the set overload below uses saveSet.
  taskInstanceResultAssetDataManager.save(taskInstance, result, getContext().getUserCredentials());
 }

 @Override
 public void saveTaskInstanceResultAssetData(final TaskInstance taskInstance, final Set<PeriodAssetData> result)
 {
  taskInstanceResultAssetDataManager.saveSet(taskInstance, result, getContext().getUserCredentials());
 }

 @Override
 public void replaceTaskInstanceResultAssetData(final TaskInstance taskInstance, final Set<PeriodAssetData> result)
 {
  // Replace form of the set save, delegated to replaceAssetDataSet.
  taskInstanceResultAssetDataManager.replaceAssetDataSet(taskInstance, result, getContext().getUserCredentials());
 }

 @Override
 public void saveTaskInstanceResultEntityData(final TaskInstance taskInstance, final PeriodEntityData result)
 {
  taskInstanceResultEntityDataManager.save(taskInstance, result, getContext().getUserCredentials());
 }

 @Override
 public void saveTaskInstanceResultEntityData(final TaskInstance taskInstance, final Set<PeriodEntityData> result)
 {
  // Forwards with a null TypeOfData to the typed set overload.
  this.saveTaskInstanceResultEntityData(taskInstance, result, null);
 }

 @Override
 public void saveTaskInstanceResultEntityData(final TaskInstance taskInstance, final Set<PeriodEntityData> result,
   final TypeOfData typeOfData)
 {
  // The type goes after the credentials in the manager call.
  taskInstanceResultEntityDataManager.saveSet(taskInstance, result, getContext().getUserCredentials(), typeOfData);
 }

 /**
  * Routes to the typed replace overload with a null type of data.
  */
 @Override
 public void replaceTaskInstanceResultEntityDataSet(final TaskInstance taskInstance, final Set<PeriodEntityData> result)
 {
  this.replaceTaskInstanceResultEntityDataSet(taskInstance, result, null);
 }

 @Override
 public void replaceTaskInstanceResultEntityDataSet(final TaskInstance taskInstance, final Set<PeriodEntityData> result,
   final TypeOfData typeOfData)
 {
  // Rejects a null instance with IllegalArgumentException, not the NullPointerException thrown by
  // the checkNotNull guards elsewhere in the class.
  Preconditions.checkArgument(taskInstance != null, "TaskInstance cannot be null");
  taskInstanceResultEntityDataManager.replaceEntityDataSet(taskInstance, result, getContext().getUserCredentials(),
    typeOfData);
 }

 @Override
 public void saveTaskInstanceResultSummaryData(final TaskInstance taskInstance, final PeriodSummaryData result)
 {
  taskInstanceResultSummaryDataManager.save(taskInstance, result, getContext().getUserCredentials());
 }

 @Override
 public void saveTaskInstanceResultSummaryData(final TaskInstance taskInstance, final Set<PeriodSummaryData> result)
 {
  // Saves a whole set of summary periods in one manager call.
  taskInstanceResultSummaryDataManager.saveSet(taskInstance, result, getContext().getUserCredentials());
 }

 @Override
 public void saveTaskInstanceSet(final Set<TaskInstance> taskInstances)
 {
  taskInstanceManager.saveSet(taskInstances, getContext().getUserCredentials());
 }

 @Override
 public void saveTaskSet(final Set<Task> tasks)
 {
  taskManager.saveSet(tasks, getContext().getUserCredentials());
 }

 @Override
 public boolean taskExists(final String taskName, final ITaskType taskType)
 {
  // Existence check by task name and type under the caller's credentials.
  return taskManager.exists(taskName, taskType, getContext().getUserCredentials());
 }

 @Override
 public Map<LocalDate, Map<String, ?>> getTaskInstanceResultAllAssetsData(final TaskInstance taskInstance,
   final LocalDate startDate, final LocalDate endDate, final String statisticName)

 {
  // Returns, for one statistic, a map per date of values keyed by String, over all assets of the
  // instance.
  return taskInstanceResultAssetDataManager.getAllAssetsData(taskInstance, startDate, endDate, statisticName,
    getContext().getUserCredentials());
 }

 @Override
 public void saveTask(final Task task, final AccessModel accessModel)
 {
  // Both arguments are checked before anything is written, so a null access model never leaves the
  // task saved alone.
  Preconditions.checkNotNull(task);
  Preconditions.checkNotNull(accessModel);

  // Credentials are read once and shared by both saves.
  final IUserCredentials credentials = getContext().getUserCredentials();
  taskManager.save(task, credentials);
  // The access model is keyed by task name and the name of its type, so a task with a null type
  // throws here after it has already been passed to save.
  final TaskKey key = new TaskKey(task.getName(), task.getType().getName());
  accessModelManager.saveTaskAccessModel(key, accessModel, credentials);
 }

 @Override
 public void saveTaskSet(final Map<? extends Task, AccessModel> tasks)
 {
  // Only the map itself is checked; the map's keys form the task set and the whole map carries
  // each task's access model.
  Preconditions.checkNotNull(tasks);

  final IUserCredentials credentials = getContext().getUserCredentials();
  // Saves the tasks through the keySet view, then all access models from the same map.
  taskManager.saveSet(tasks.keySet(), credentials);
  accessModelManager.saveTaskAccessModel(tasks, credentials);
 }

 @Override
 public void saveTaskAccessModel(final String taskName, final ITaskType type, final AccessModel accessModel)
 {
  Preconditions.checkNotNull(taskName);
  Preconditions.checkNotNull(type);
  Preconditions.checkNotNull(accessModel);

  // Same TaskKey form as saveTask(task, accessModel): task name plus type name.
  final TaskKey key = new TaskKey(taskName, type.getName());
  accessModelManager.saveTaskAccessModel(key, accessModel, getContext().getUserCredentials());
 }

 @Override
 public AccessModel getTaskAccessModel(final String taskName, final ITaskType type)
 {
  Preconditions.checkNotNull(taskName);
  Preconditions.checkNotNull(type);

  // Looks up the access model under the same key form used when saving.
  final TaskKey key = new TaskKey(taskName, type.getName());
  return accessModelManager.getTaskAccessModel(key, getContext().getUserCredentials());
 }

 @Override
 public SortedSet<Task> getTasksVisibleToUser(final String userName)
 {
  // The visibility query runs for the named user while passing the caller's credentials.
  Preconditions.checkNotNull(userName);
  return taskManager.getTasksVisibleToUser(userName, getContext().getUserCredentials());
 }

 @Override
 public SortedSet<Task> getTasksVisibleToGroup(final String groupName)
 {
  Preconditions.checkNotNull(groupName);
  return taskManager.getTasksVisibleToGroup(groupName, getContext().getUserCredentials());
 }

 @Override
 public Set<Task> getTasksByTypeAndGroup(final String groupName, final ITaskType type)
 {
  // Strings.isNullOrEmpty rejects both null and "" with IllegalArgumentException; type is not
  // checked.
  Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
  return taskManager.getTasksByTypeAndGroup(groupName, type, getContext().getUserCredentials());
 }

 @Override
 public Map<Task, AccessModel> getAccessModelForAllTasks()
 {
  final IUserCredentials userCredentials = getContext().getUserCredentials();
  // All task headers under the caller's credentials are loaded first, then paired with their
  // access models.
  final SortedSet<Task> all = taskManager.getAll(ResultType.HEADER, userCredentials);
  return accessModelManager.getAllTasksWithAccessModels(all, userCredentials);
 }

 @Override
 public Set<Task> getTasksHeadersByTypeAndOwner(final ITaskType type, final String ownerUsername)
 {
  // HEADER load; the overload below runs the same owner query with FULL.
  return taskManager.getTasksByTypeAndOwner(type, ownerUsername, getContext().getUserCredentials(), ResultType.HEADER);
 }

 @Override
 public Set<Task> getTasksByTypeAndOwner(final ITaskType type, final String ownerUsername)
 {
  return taskManager.getTasksByTypeAndOwner(type, ownerUsername, getContext().getUserCredentials(), ResultType.FULL);
 }

 @Override
 public Boolean userCanWriteTaskAccessModel(final String taskName, final ITaskType type)
 {
  Preconditions.checkNotNull(taskName);
  Preconditions.checkNotNull(type);

  // Passes name and type name as separate strings, not as a TaskKey.
  return accessModelManager.userCanEditTaskAccessModel(taskName, type.getName(), getContext().getUserCredentials());
 }

 @Override
 public Boolean userCanWriteTask(final String taskName, final ITaskType type)
 {
  Preconditions.checkNotNull(taskName);
  Preconditions.checkNotNull(type);

  // Builds the key from name and type name for the task manager's write check.
  final TaskKey taskKey = new TaskKey(taskName, type.getName());
  return taskManager.canWrite(taskKey, getContext().getUserCredentials());
 }

 @Override
 public Boolean userCanReadTask(final String taskName, final ITaskType type)
 {
  Preconditions.checkNotNull(taskName);
  Preconditions.checkNotNull(type);

  // Same key form as the write check, used for the read check.
  final TaskKey taskKey = new TaskKey(taskName, type.getName());
  return taskManager.canRead(taskKey, getContext().getUserCredentials());
 }

 @Override
 public SortedSet<TaskInstance> getTaskInstances(final String name, final ITaskType type, final DateTime startDateTime)
 {
  // Instances filtered by a start date-time; the String overloads below filter by life cycle id.
  return taskInstanceManager.getSet(name, type, startDateTime, ResultType.FULL, getContext().getUserCredentials());
 }

 @Override
 public SortedSet<TaskInstance> getTaskInstanceHeaders(final String name, final ITaskType type,
   final DateTime startDateTime)
 {
  // HEADER variant of the start date-time query.
  return taskInstanceManager.getSet(name, type, startDateTime, ResultType.HEADER, getContext().getUserCredentials());
 }

 @Override
 public SortedSet<TaskInstance> getTaskInstances(String name, ITaskType type, String lifeCycleId)
 {
  // Overloads share name, type and a third argument of Boolean, DateTime or String, so a call
  // passing a literal null as the third argument does not compile until it is cast.
  return taskInstanceManager.getSet(name, type, lifeCycleId, ResultType.FULL, getContext().getUserCredentials());
 }

 @Override
 public SortedSet<TaskInstance> getTaskInstanceHeaders(String name, ITaskType type, String lifeCycleId)
 {
  // HEADER variant of the life cycle id query.
  return taskInstanceManager.getSet(name, type, lifeCycleId, ResultType.HEADER, getContext().getUserCredentials());
 }

 @Override
 public void deleteTaskRunInfo(String taskName, ITaskType taskType)
 {
  // Removes the run info stored for the task name and type.
  taskRunInfoManager.deleteTaskRunInfo(taskName, taskType, getContext().getUserCredentials());
 }

 @Override
 public void saveTaskRunInfo(String taskName, ITaskType taskType, TaskRunInfo taskRunInfo)
 {
  // All three arguments are checked with IllegalArgumentException before anything is saved.
  Preconditions.checkArgument(taskName != null, "taskName cannot be null");
  Preconditions.checkArgument(taskType != null, "taskType cannot be null");
  Preconditions.checkArgument(taskRunInfo != null, "taskRunInfo cannot be null");
  // The manager takes the run info first, then name and type.
  this.taskRunInfoManager.saveTaskRunInfo(taskRunInfo, taskName, taskType, getContext().getUserCredentials());
 }

 @Override
 public void replaceAllTaskRunInfo(final Collection<Triple<String, ITaskType, TaskRunInfo>> taskRunInfos)
 {
  // Each triple is checked and saved in turn, so a null field in a later triple throws only after
  // the earlier triples have been handed to the manager.
  for (final Triple<String, ITaskType, TaskRunInfo> triple : taskRunInfos)
  {
   Preconditions.checkArgument(triple.getLeft() != null, "taskName cannot be null");
   Preconditions.checkArgument(triple.getMiddle() != null, "taskType cannot be null");
   Preconditions.checkArgument(triple.getRight() != null, "taskRunInfo cannot be null");

   // Credentials are read anew on each iteration.
   taskRunInfoManager.saveTaskRunInfo(triple.getRight(), triple.getLeft(), triple.getMiddle(), getContext().getUserCredentials());
  }
 }

 @Override
 public void replaceAllTaskRunInfo(Set<Task> tasks)
 {
  // A HashSet merges triples that are equal in name, type and run info.
  Set<Triple<String, ITaskType, TaskRunInfo>> triples = Sets.newHashSet();
  for (Task task : tasks)
  {
   // Tasks without run info are skipped, so tasks A (with run info) and B (without) give one
   // triple, for A.
   if (task.getTaskRunInfo() != null)
   {
    triples.add(Triple.of(task.getName(), task.getType(), task.getTaskRunInfo()));
   }
  }
  // Name and type are still checked per triple by the collection overload.
  replaceAllTaskRunInfo(triples);
 }

 @Override
 public TaskRunInfo getTaskRunInfo(String taskName, ITaskType taskType)
 {
  return taskRunInfoManager.getTaskRunInfo(taskName, taskType, getContext().getUserCredentials());
 }

 @Override
 public Set<Task> getTasksWithTaskRunInfo(final @Nullable Set<String> names)
 {
  // names may be null per its annotation; it is passed to the manager unchanged.
  return taskRunInfoManager.getTasksWithTaskRunInfo(names, getContext().getUserCredentials());
 }

 @Override
 public SortedSet<TaskInstance> getTaskInstanceByStatus(String statusName)
 {
  // Status lookup made without the caller's credentials.
  return taskInstanceManager.getHeaderByStatus(statusName);
 }

 @Override
 public SortedSet<TaskInstance> getTaskInstanceByStatusAndType(String statusName, ITaskType type)
 {
  // Same as the status lookup, narrowed by type, also without credentials.
  return taskInstanceManager.getHeaderByStatusAndType(statusName, type);
 }
 
 @Override
 public Set<Task> getScheduledTasks()
 {
  // Scheduled tasks are read without credentials.
  return taskRunInfoManager.getScheduledTasks();
 }


 @Override
 public void deletePriorTaskInstancesForTaskNameTaskTypeAndDate(String taskName, ITaskType taskType, LocalDate date)
 {
  // toDateTimeAtCurrentTime keeps the calendar day but takes the present clock time in the default
  // zone, so the limit is today's time on that day, not its start; a null date throws
  // NullPointerException here.
  DateTime limitDate = date.toDateTimeAtCurrentTime();
  taskInstanceManager.deletePriorTaskInstancesForTaskNameTaskTypeAndDate(taskName, taskType, limitDate, getContext().getUserCredentials());
 }

 @Override
 public void deletePriorTaskInstancesForTaskNameTaskTypeAndDateAndOwner(String taskName, ITaskType taskType, LocalDate date)
 {
  // taskType and date are checked with IllegalArgumentException; taskName is not.
  Preconditions.checkArgument(taskType != null, "taskType cannot be null.");
  Preconditions.checkArgument(date != null, "you must provide date from instances will be deleted.");
  // The LocalDate goes to the manager as-is, without the date-time conversion used above.
  taskInstanceManager.deletePriorTaskInstancesForTaskNameTaskTypeAndDateByOwner(taskName, taskType, date, getContext().getUserCredentials());
 }
 
 @Override
 public void deleteTaskInstanceCompositeAssetData(final TaskInstance taskInstance, final LocalDate date)
 {
  // The same date is passed as start and end, so one day of composite data is removed.
  taskInstanceResultCompositeAssetDataManager.delete(taskInstance, date, date, getContext().getUserCredentials());
 }

 @Override
 public void replaceTaskInstanceCompositeAssetData(final TaskInstance taskInstance, final Set<PeriodCompositeAssetData> result)
 {
  // Replaces the composite set through replaceAssetDataSet.
  taskInstanceResultCompositeAssetDataManager.replaceAssetDataSet(taskInstance, result, getContext().getUserCredentials());
 }

 @Override
 public void saveTaskInstanceCompositeAssetData(final TaskInstance taskInstance, final PeriodCompositeAssetData result)
 {
  taskInstanceResultCompositeAssetDataManager.save(taskInstance, result, getContext().getUserCredentials());
 }

 @Override
 public void saveTaskInstanceCompositeAssetData(final TaskInstance taskInstance, final Set<PeriodCompositeAssetData> result)
 {
  // Saves a whole composite set in one manager call.
  taskInstanceResultCompositeAssetDataManager.saveSet(taskInstance, result, getContext().getUserCredentials());
 }

 @Override
 public Map<LocalDate, Map<String, ?>> getTaskInstanceResultAllCompositeAssetsDataMap(
   final TaskInstance taskInstanceHeader, final LocalDate startDate, final LocalDate endDate,
   final String statisticName)
 {
  // Passes null in the slot between the statistic name and the credentials.
  return taskInstanceResultCompositeAssetDataManager.getAllAssetsData(taskInstanceHeader, startDate, endDate,
    statisticName, null, getContext().getUserCredentials());
 }

 @Override
 public Map<LocalDate, Set<PeriodCompositeAssetData>> getTaskInstanceResultAllCompositeAssetsData(final TaskInstance taskInstanceHeader,
   final LocalDate startDate, final LocalDate endDate, final String statisticName)
 {
  // Here the null goes before the statistic name, which is the manager method's different argument
  // order.
  return taskInstanceResultCompositeAssetDataManager.getAssetDataByDate(taskInstanceHeader, startDate, endDate, null,
    statisticName, getContext().getUserCredentials());
 }

 @Override
 public TaskInstance copyTaskInstance(TaskInstance taskInstance, LocalDate newStartDate, LocalDate newEndDate)
 {
  // The manager copies the instance with the new start and end dates and returns the copy.
  return taskInstanceManager.copy(taskInstance, newStartDate, newEndDate, getContext().getUserCredentials());
 }

	@Override
	public boolean isTasklet(String taskName, ITaskType taskType) {
		// Tasklet check made without the caller's credentials.
		return taskletManager.isTasklet(taskName, taskType);
	}

	@Override
	public boolean isTaskletLicenseTokenValid(String taskName, ITaskType taskType, String token) {
		// The token is checked for the given task name and type, also without credentials.
		return taskletManager.isLicenseTokenValid(taskName, taskType, token);
	}

	@Override
	public String getTaskInstanceLifeCycleIdFor(String taskName, ITaskType taskType) {
		// Life cycle id of the task's instances, looked up by task name and type.
		return taskInstanceManager.getTaskInstanceLifeCycleIdFor(taskName, taskType, getContext().getUserCredentials());
	}

}
