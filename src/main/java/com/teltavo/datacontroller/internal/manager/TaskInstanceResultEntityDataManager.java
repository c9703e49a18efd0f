package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.EntityDAO;
import com.teltavo.dataaccess.dao.TaskInstanceResultEntityDataColumnDAO;
import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.dataaccess.dto.EntityDTO;
import com.teltavo.dataaccess.dto.TaskInstanceResultEntityDataColumnDTO;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.dataaccess.table.TaskInstanceResultEntityDataTableConfiguration;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.exception.PermissionViolationException.Action;
import com.teltavo.datacontroller.util.MapUtils;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerTask.TypeOfData;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.UnitType;
import com.teltavo.model.task.PeriodEntityData;
import com.teltavo.model.task.PeriodEntityDataKey;
import com.teltavo.model.task.TaskInstance;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * The Class TaskInstanceResultEntityDataManager.
 *
 * Manages the data operations for Task Instance result entity data. see
 * {@link AbstractTaskInstanceResultDataManagerTemplate}.
 *
 */
public class TaskInstanceResultEntityDataManager extends AbstractTaskInstanceResultDataManagerTemplate<PeriodEntityData> {
    /** Constant for chunk size used for saving data separating batch inserts into smaller chunks */
    private static final int CHUNK_SIZE = 250;

    /** The Constant LOG. */
    private static final Logger LOG = Logger.getLogger(TaskInstanceResultEntityDataManager.class);

    /** The {@link TaskInstanceManager} dependency. */
    private final TaskInstanceManager taskInstanceManager;

    /** The {@link TaskInstanceResultEntityDataColumnDAO} dependency. */
    private final TaskInstanceResultEntityDataColumnDAO taskInstanceResultEntityDataColumnDAO;

    /** The entity dao. */
    private final EntityDAO entityDAO;

    /**
     * Instantiates a new task instance result entity data manager.
     *
     * @param taskInstanceManager
     *            the task instance manager
     * @param tiredcDAO
     *            the {@link TaskInstanceResultEntityDataColumnDAO}
     * @param entityDAO
     *            the entity DAO
     */
    @Inject
    public TaskInstanceResultEntityDataManager(TaskInstanceManager taskInstanceManager,
            TaskInstanceResultEntityDataColumnDAO tiredcDAO, EntityDAO entityDAO) {
        super("entity", DataTableType.TASK_INSTANCE_RESULT_ENTITY);

        this.taskInstanceManager = taskInstanceManager;
        this.taskInstanceResultEntityDataColumnDAO = tiredcDAO;
        this.entityDAO = entityDAO;
    }

    /**
     * {@inheritDoc}
     *
     * NULL values in the data: since the data type cannot be obtained in this case, the method defaults to number.
     */
    @Override
    protected UnitType defineColumnDataType(Entry<String, ?> column) {
        // A null value carries no type to inspect, so the column is typed NUMBER. Non-null values
        // follow the superclass rule.
        if (column.getValue() == null) {
            return UnitType.NUMBER;
        } else {
            return super.defineColumnDataType(column);
        }
    }

    /**
     * Delete task instance result entity data for for the given task instance for a date range.
     *
     * @param taskInstance
     *            the task instance.
     * @param startDate
     *            the start date.
     * @param endDate
     *            the end date.
     * @param credentials
     *            the credentials.
     * @param typeOfData
     *            the type of data.
     */
    public void delete(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate,
            IUserCredentials credentials, TypeOfData typeOfData) {
        Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
        Preconditions.checkNotNull(credentials, "username can not be null");
        checkValidTaskInstanceType(taskInstance);

        // validateCanWrite runs first. A null id afterwards is still turned into a permission
        // error rather than a silent no-op.
        taskInstanceManager.validateCanWrite(taskInstance, credentials);
        Integer taskInstanceId = taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
        if (taskInstanceId == null) {
            throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), Action.WRITE,
                    taskInstance.getName() + " of type " + taskInstance.getType().getName());
        }

        // This package-private overload checks no permissions itself, so the validation above must
        // stay before it.
        delete(taskInstance, taskInstanceId, startDate, endDate, typeOfData);
    }

    /**
     * Delete task instance result entity data for for the given task instance for a date range.
     *
     * @param taskInstance
     *            task instance.
     * @param taskInstanceId
     *            the task instance id.
     * @param startDate
     *            the start date.
     * @param endDate
     *            the end date.
     * @param typeOfData
     *            the type of data.
     */
    void delete(TaskInstance taskInstance, Integer taskInstanceId, LocalDate startDate, LocalDate endDate,
            TypeOfData typeOfData) {
        LOG.debug("deleting task instance (" + taskInstanceId + ") result entity data for date: " + startDate
                + " to: " + endDate);
        List<DataTableDirectoryDTO> tables = this.getAllTables(taskInstance, typeOfData);
        for (DataTableDirectoryDTO table : tables) {

            try {
                // No entity name is passed here. The single-record delete below passes its
                // record's entity name instead.
                this.taskInstanceResultEntityDataColumnDAO.delete(table.getTableDisplayName(), taskInstanceId,
                        startDate, endDate, null);
            } catch (SQLException e) {
                throw new DataException("ERROR deleting task instance (" + taskInstanceId
                        + ") result entity data for date: " + startDate + " to: " + endDate, e);
            }
        }
    }

    /**
     * Delete task instance result entity data for a collection of entities.
     *
     * @param taskInstance
     *            task instance.
     * @param taskInstanceId
     *            the task instance id.
     * @param startDate
     *            starting date of the data to be removed.
     * @param endDate
     *            ending date of the data to be removed.
     * @param typeOfData
     *            the type of data.
     * @param entityNames
     *            the entity names.
     */
    void deleteForEntities(TaskInstance taskInstance, Integer taskInstanceId, LocalDate startDate, LocalDate endDate,
            TypeOfData typeOfData, Collection<String> entityNames) {
        List<DataTableDirectoryDTO> tables = this.getAllTables(taskInstance, typeOfData);

        for (DataTableDirectoryDTO table : tables) {
            try {
                this.taskInstanceResultEntityDataColumnDAO.deleteForEntities(table.getTableDisplayName(),
                        taskInstanceId, startDate, endDate, entityNames);
            } catch (SQLException e) {
                throw new DataException(
                        String.format("Error while deleting TIR entity data for entities %s", entityNames), e);
            }
        }
    }

    /**
     * Delete task instance result entity data for for the given task instance for a date in the date range.
     *
     * @param taskInstance
     *            task instance.
     * @param startDate
     *            date to delete.
     * @param endDate
     *            date to delete.
     * @param credentials
     *            the credentials.
     */
    public void delete(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        this.delete(taskInstance, startDate, endDate, credentials, null);
    }

    /**
     * Delete task instance result entity data for for the given task instance for a date in the date range.
     *
     * @param taskInstance
     *            the task instance.
     * @param periodEntityData
     *            the period entity data.
     * @param credentials
     *            the credentials.
     */
    public void delete(TaskInstance taskInstance, PeriodEntityData periodEntityData, IUserCredentials credentials) {
        delete(taskInstance, periodEntityData, credentials, null);
    }

    /**
     * Delete task instance result entity data for for the given task instance for a date in the date range.
     *
     * @param taskInstance
     *            task instance
     * @param periodEntityData
     *            the period entity data
     * @param credentials
     *            the credentials
     * @param typeOfData
     *            the type of data
     */
    public void delete(TaskInstance taskInstance, PeriodEntityData periodEntityData, IUserCredentials credentials,
            TypeOfData typeOfData) {
        Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
        Preconditions.checkNotNull(credentials, "username can not be null");
        Preconditions.checkNotNull(periodEntityData, "periodEntityData cannot be null");
        checkValidTaskInstanceType(taskInstance);

        taskInstanceManager.validateCanWrite(taskInstance, credentials);
        Integer taskInstanceId = taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
        if (taskInstanceId == null) {
            throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), Action.WRITE,
                    taskInstance.getName() + " of type " + taskInstance.getType().getName());
        }
        LocalDate startDate = null;
        String entityName = null;
        if (periodEntityData != null) {
            // A single record deletes one entity on one date, because its period date serves as
            // both the start and the end of the range.
            startDate = periodEntityData.getKey().getPeriodDate();
            entityName = periodEntityData.getKey().getEntityName();
        }
        List<DataTableDirectoryDTO> tables = getAllTables(taskInstance, typeOfData);
        for (DataTableDirectoryDTO table : tables) {

            try {
                this.taskInstanceResultEntityDataColumnDAO.delete(table.getTableDisplayName(), taskInstanceId,
                        startDate, startDate, entityName);
            } catch (SQLException e) {
                throw new DataException("Error deleting task instance (" + taskInstanceId + ") result entity ("
                        + entityName + ") data for date: " + startDate, e);
            }
        }
    }

    /**
     * Save task instance result entity data for one entity.
     *
     * @param taskInstance
     *            the task instance.
     * @param periodEntityData
     *            the period entity data.
     * @param credentials
     *            the credentials.
     */
    public void save(TaskInstance taskInstance, PeriodEntityData periodEntityData, IUserCredentials credentials) {

        doSaveOrReplaceEntityData(taskInstance, Sets.newHashSet(periodEntityData), null, false, credentials);
    }

    /**
     * Save task instance result entity data for one or more entities.
     *
     * @param taskInstance
     *            the task instance.
     * @param periodEntityData
     *            the set of period entity data.
     * @param credentials
     *            the credentials.
     */
    public void saveSet(TaskInstance taskInstance, Set<? extends PeriodEntityData> periodEntityData,
            IUserCredentials credentials) {

        saveSet(taskInstance, periodEntityData, credentials, null);
    }

    /**
     * Save task instance result entity data for one or more entities.
     *
     * @param taskInstance
     *            task instance.
     * @param periodEntityData
     *            the set of period entity data.
     * @param credentials
     *            the credentials.
     * @param typeOfData
     *            the type of data.
     */
    public void saveSet(TaskInstance taskInstance, Set<? extends PeriodEntityData> periodEntityData,
            IUserCredentials credentials, TypeOfData typeOfData) {

        doSaveOrReplaceEntityData(taskInstance, periodEntityData, typeOfData, false, credentials);
    }

    /**
     * Save task instance result entity data for one or more entities, wiping all previous data. If the set is empty it
     * won't wipe any data.
     *
     * @param taskInstance
     *            task instance.
     * @param periodEntityData
     *            set of period entity data.
     * @param credentials
     *            the credentials.
     */
    public void replaceEntityDataSet(TaskInstance taskInstance, Set<? extends PeriodEntityData> periodEntityData,
            IUserCredentials credentials) {

        replaceEntityDataSet(taskInstance, periodEntityData, credentials, null);
    }

    /**
     * Save task instance result entity data for one or more entities, wiping all previous data. If the set is empty it
     * won't wipe any data.
     *
     * @param taskInstance
     *            task instance.
     * @param periodEntityData
     *            set of period entity data.
     * @param credentials
     *            the credentials.
     * @param typeOfData
     *            the type of data.
     */
    public void replaceEntityDataSet(TaskInstance taskInstance, Set<? extends PeriodEntityData> periodEntityData,
            IUserCredentials credentials, TypeOfData typeOfData) {

        doSaveOrReplaceEntityData(taskInstance, periodEntityData, typeOfData, true, credentials);
    }

    /**
     * Saves or replaces task instance result entity data.
     *
     * @param taskInstance
     *            task instance.
     * @param periodEntityDataSet
     *            the set of period entity data.
     * @param typeOfData
     *            the type of data.
     * @param cleanupOldData
     *            allows entities data replacement with no entity specification
     * @param credentials
     *            the credentials.
     */
    private void doSaveOrReplaceEntityData(TaskInstance taskInstance,
            Set<? extends PeriodEntityData> periodEntityDataSet, TypeOfData typeOfData,
            boolean cleanupOldData, IUserCredentials credentials) {
        Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
        Preconditions.checkNotNull(credentials, "username can not be null");

        // An empty set returns before the type and permission checks. It neither deletes nor
        // throws, even for a caller without write access. A null set fails here with
        // NullPointerException.
        if (periodEntityDataSet.isEmpty()) {
            LOG.debug("Period entity data set is empty. Nothing will be saved nor wiped");
            return;
        }

        checkValidTaskInstanceType(taskInstance);

        // The id is resolved with write permission in a single call. A null id means the caller
        // may not write, and it becomes a PermissionViolationException before anything is removed.
        Integer taskInstanceId = taskInstanceManager.getTaskInstanceIdWithWritePermissions(taskInstance,
                credentials);
        if (taskInstanceId == null) {
            throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), Action.WRITE,
                    taskInstance.getName() + " of type " + taskInstance.getType().getName());
        }

        removePreviousData(taskInstanceId, taskInstance, periodEntityDataSet, typeOfData, cleanupOldData,
                credentials);
        // The order matters: removal must finish before the insert so the new rows replace the old
        // ones instead of being deleted with them.
        insertEntityDataInChunks(taskInstanceId, taskInstance, periodEntityDataSet, typeOfData, credentials);
    }

    /**
     * Gets the task instance result entity data between the given dates.
     *
     * @param taskInstance
     *            task instance.
     * @param startDate
     *            the start date.
     * @param endDate
     *            the end date.
     * @param entityName
     *            an optional entity name to filter the entity data (if null does not filter).
     * @param credentials
     *            the credentials.
     * @param rowLimit
     *            the row limit.
     *
     * @return the task instance result entity data between the given dates or empty.
     */
    public Collection<PeriodEntityData> getEntityData(TaskInstance taskInstance, LocalDate startDate,
            LocalDate endDate, String entityName, IUserCredentials credentials, int rowLimit) {

        return getEntityDataByType(taskInstance, startDate, endDate, entityName, credentials, null, rowLimit);
    }

    /**
     * Gets the task instance result entity data between the given dates.
     *
     * @param taskInstance
     *            task instance.
     * @param endDate
     *            the end date.
     * @param entityName
     *            an optional entity name to filter the entity data (if null does not filter).
     * @param credentials
     *            the credentials.
     * @param dateLimit
     *            the date limit
     *
     * @return the task instance result entity data between the given dates or empty.
     */
    public Collection<PeriodEntityData> getEntityDataWithDateLimit(TaskInstance taskInstance, LocalDate endDate,
            String entityName, IUserCredentials credentials, int dateLimit) {

        return getEntityDataByTypeWithDateLimit(taskInstance, endDate, entityName, credentials, null, dateLimit);
    }

    /**
     * Gets the task instance result entity data between the given dates.
     *
     * @param taskInstance
     *            the task instance.
     * @param startDate
     *            the start date.
     * @param endDate
     *            the end date.
     * @param entityName
     *            an optional entity name to filter the entity data (if null does not filter).
     * @param credentials
     *            the credentials.
     * @param typeOfData
     *            the type of data.
     * @param rowLimit
     *            the row limit.
     *
     * @return the task instance result entity data between the given dates or empty.
     */
    public Collection<PeriodEntityData> getEntityDataByType(TaskInstance taskInstance, LocalDate startDate,
            LocalDate endDate, String entityName, IUserCredentials credentials, TypeOfData typeOfData, int rowLimit) {
        Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
        Preconditions.checkNotNull(credentials, "username can not be null");
        checkValidTaskInstanceType(taskInstance);

        Integer taskInstanceId = this.taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
        // Reads return an empty result instead of throwing when the id cannot be resolved. Saves
        // and deletes throw PermissionViolationException in that case.
        if (taskInstanceId == null) {
            return Sets.newHashSet();
        }

        List<DataTableDirectoryDTO> tables = this.getAllTables(taskInstance, typeOfData);

        Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> result = this.getAssetData(taskInstance, null,
                taskInstanceId, startDate, endDate, entityName, credentials, typeOfData, rowLimit, tables);

        return parseEntityResultData(taskInstance, typeOfData, result);
    }

    /**
     * Gets the task instance result entity data between the given dates.
     *
     * @param taskInstance
     *            the task instance.
     * @param endDate
     *            the end date.
     * @param entityName
     *            an optional entity name to filter the entity data (if null does not filter).
     * @param credentials
     *            the credentials.
     * @param typeOfData
     *            the type of data.
     * @param dateLimit
     *            the date limit
     *
     * @return the task instance result entity data between the given dates or empty.
     */
    public Collection<PeriodEntityData> getEntityDataByTypeWithDateLimit(TaskInstance taskInstance,
            LocalDate endDate, String entityName, IUserCredentials credentials, TypeOfData typeOfData,
            int dateLimit) {
        Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
        Preconditions.checkNotNull(credentials, "username can not be null");
        checkValidTaskInstanceType(taskInstance);

        Integer taskInstanceId = this.taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
        if (taskInstanceId == null) {
            return Sets.newHashSet();
        }

        List<DataTableDirectoryDTO> tables = this.getAllTables(taskInstance, typeOfData);

        Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> result = this.getAssetData(taskInstance, null,
                taskInstanceId, endDate, entityName, credentials, typeOfData, dateLimit, tables);

        return parseEntityResultData(taskInstance, typeOfData, result);
    }

    /**
     * Parses the entity task instance result data as expected by the exporter process.
     *
     * @param taskInstance
     *            the task instance.
     * @param typeOfData
     *            the type of data (can be null)
     * @param result
     *            the data read, per prefixed column name
     * @return the period entity data grouped by entity and date
     */
    private Collection<PeriodEntityData> parseEntityResultData(TaskInstance taskInstance, TypeOfData typeOfData,
            Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> result) {
        Map<Pair<String, LocalDate>, Map<String, Object>> entityDataMap = new HashMap<Pair<String, LocalDate>, Map<String, Object>>();

        LocalDate date = null;
        String entity = null;
        Map<String, Object> eDataMap = null;
        // obtain columns group by asset and date
        for (Entry<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> entry : result.entrySet()) {
            String column = entry.getKey();
            List<TaskInstanceResultEntityDataColumnDTO<?>> dtos = entry.getValue();
            for (TaskInstanceResultEntityDataColumnDTO<?> dto : dtos) {
                date = dto.getDate();
                entity = dto.getEntityName();
                // Rows are grouped by entity and date. For example, three columns read for one
                // entity on one date end up as a single PeriodEntityData with three entries.
                Pair<String, LocalDate> key = Pair.of(entity, date);
                if (entityDataMap.containsKey(key)) {
                    eDataMap = entityDataMap.get(key);
                } else {
                    eDataMap = new HashMap<String, Object>();
                    entityDataMap.put(key, eDataMap);
                }
                // remove prefix before adding to task data map
                eDataMap.put(getUnprefixedColumnNameForImporter(taskInstance, column, typeOfData), dto.getValue());
            }
        }
        Collection<PeriodEntityData> col = new HashSet<PeriodEntityData>();
        for (Entry<Pair<String, LocalDate>, Map<String, Object>> e : entityDataMap.entrySet()) {
            col.add(new PeriodEntityData(
                    new PeriodEntityDataKey(e.getKey().getLeft(), e.getKey().getRight()), e.getValue()));
        }

        return col;
    }

    /**
     * Gets the data from all the tables of the given task.
     *
     * @param taskInstance
     *            the task instance.
     * @param columnDisplayNameFilter
     *            the column display name filter.
     * @param taskInstanceId
     *            the task instance id.
     * @param endDate
     *            the end date.
     * @param entityName
     *            the entityname.
     * @param credentials
     *            the user credentials.
     * @param typeOfData
     *            the type of data.
     * @param dateLimit
     *            the date limit
     * @param tables
     *            the collection of tables.
     * @return a map containing pairs of column display name and a collection of entityResultData-related DTOs obtained
     */
    private Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> getAssetData(TaskInstance taskInstance,
            List<String> columnDisplayNameFilter, int taskInstanceId, LocalDate endDate, String entityName,
            IUserCredentials credentials, TypeOfData typeOfData, int dateLimit,
            Collection<DataTableDirectoryDTO> tables) {
        Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> result = Maps.newHashMap();

        for (DataTableDirectoryDTO table : tables) {
            try {

                Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> columnsPerTable = this.taskInstanceResultEntityDataColumnDAO.findMultipleColumnsByKeyWithDateLimit(
                        table.getTableDisplayName(), columnDisplayNameFilter, taskInstanceId, endDate, entityName,
                        dateLimit);

                // Results from every table are gathered into one map keyed by prefixed column
                // name.
                MapUtils.mergeAssetData(result, columnsPerTable);

            } catch (SQLException e) {
                String msg = String.format(
                        "Error reading task instance (%s) result entity data for %d of dates ending on: %s to for entity %s",
                        taskInstanceId, dateLimit, endDate, entityName);
                throw new DataException(msg, e);
            }
        }

        return result;
    }

    /**
     * Gets the data from all the tables of the given task.
     *
     * @param taskInstance
     *            the task instance.
     * @param columnDisplayNameFilter
     *            the column display name filter.
     * @param taskInstanceId
     *            the task instance id.
     * @param startDate
     *            the start date.
     * @param endDate
     *            the end date.
     * @param entityName
     *            the entityname.
     * @param credentials
     *            the user credentials.
     * @param tables
     *            the tables.
     * @param typeOfData
     *            the typeof data.
     * @param rowLimit
     *            the row limit.
     *
     * @return a map containing pairs of column display name and a collection of entityResultData-related DTOs obtained
     *         after executing a select query in the data table.
     */
    private Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> getAssetData(TaskInstance taskInstance,
            List<String> columnDisplayNameFilter, int taskInstanceId, LocalDate startDate, LocalDate endDate,
            String entityName, IUserCredentials credentials, TypeOfData typeOfData, int rowLimit,
            Collection<DataTableDirectoryDTO> tables) {
        Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> result = Maps.newHashMap();

        for (DataTableDirectoryDTO table : tables) {
            try {
                Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> columnsPerTable = this.taskInstanceResultEntityDataColumnDAO.findMultipleColumnsByKey(
                        table.getTableDisplayName(), columnDisplayNameFilter, taskInstanceId, startDate, endDate,
                        entityName, rowLimit);

                // Rows from all tables are gathered into one map keyed by prefixed column name,
                // the same as the date-limited read above.
                MapUtils.mergeAssetData(result, columnsPerTable);
            } catch (SQLException e) {
                String msg = String.format(
                        "ERROR reading task instance (%s) result entity data for dates: %s to %s for entity %s",
                        taskInstanceId, startDate, endDate, entityName);
                throw new DataException(msg, e);
            }
        }

        return result;
    }

    /**
     * Removes the prefix from the given column name; when a type of data is given, the prefix of that type of data is
     * removed.
     *
     */
    protected String getUnprefixedColumnNameForImporter(TaskInstance taskInstance, String prefixedColumnName,
            TypeOfData typeOfData) {
        if (typeOfData != null) {
            return StringUtils.removeStart(prefixedColumnName, getColumnPrefix(taskInstance, typeOfData));
        }

        return this.getUnprefixedColumnName(taskInstance, prefixedColumnName);
    }

    /**
     * Gets a task instance result entity data. If there are more than one with the same dates, then one random is
     * returned.
     *
     * @param taskInstance
     *            the task instance.
     * @param startDate
     *            the start date.
     * @param endDate
     *            the end date.
     * @param entityName
     *            the entity name.
     * @param columnDisplayName
     *            the column display name.
     * @param credentials
     *            the credentials.
     * @param rowLimit
     *            the row limit.
     *
     * @return the task instance result entity data.
     */
    public Map<LocalDate, Object> getEntityData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate,
            String entityName, String columnDisplayName, IUserCredentials credentials, int rowLimit) {
        checkNotNull(taskInstance, entityName, columnDisplayName, credentials);
        checkValidTaskInstanceType(taskInstance);

        Integer taskInstanceId = this.taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
        if (taskInstanceId == null) {
            return Maps.newHashMap();
        }

        String prefixedColumnDisplayName = getPrefixedColumnName(taskInstance, columnDisplayName);

        List<String> columnDisplayNameFilter = new ArrayList<String>();
        columnDisplayNameFilter.add(prefixedColumnDisplayName);

        List<DataTableDirectoryDTO> tables = this.getAllTables(taskInstance);
        Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> dtos = getAssetData(taskInstance,
                columnDisplayNameFilter, taskInstanceId, startDate, endDate, entityName, credentials, null, rowLimit,
                tables);
        return filterByColumnDisplayName(prefixedColumnDisplayName, dtos);
    }

    /**
     * Gets a task instance result entity data.
     *
     * @param taskInstance
     *            the task instance.
     * @param endDate
     *            the end date.
     * @param entityName
     *            the entity name.
     * @param columnDisplayName
     *            the column display name.
     * @param credentials
     *            the credentials.
     * @param dateLimit
     *            the date limit.
     *
     * @return the task instance result entity data.
     */
    public Map<LocalDate, Object> getEntityDataWithDateLimit(TaskInstance taskInstance, LocalDate endDate,
            String entityName, String columnDisplayName, IUserCredentials credentials, int dateLimit) {
        checkNotNull(taskInstance, entityName, columnDisplayName, credentials);
        checkValidTaskInstanceType(taskInstance);

        Integer taskInstanceId = this.taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
        if (taskInstanceId == null) {
            return Maps.newHashMap();
        }

        String prefixedColumnDisplayName = getPrefixedColumnName(taskInstance, columnDisplayName);

        List<String> columnDisplayNameFilter = new ArrayList<String>();
        columnDisplayNameFilter.add(prefixedColumnDisplayName);

        List<DataTableDirectoryDTO> tables = this.getAllTables(taskInstance);
        Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> dtos = getAssetData(taskInstance,
                columnDisplayNameFilter, taskInstanceId, endDate, entityName, credentials, null, dateLimit, tables);
        return filterByColumnDisplayName(prefixedColumnDisplayName, dtos);
    }

    /**
     * Check not null.
     *
     * @param taskInstance
     *            the task instance.
     * @param entityName
     *            the entity name.
     * @param columnDisplayName
     *            the column display name.
     * @param credentials
     *            the credentials.
     */
    private void checkNotNull(TaskInstance taskInstance, String entityName, String columnDisplayName,
            IUserCredentials credentials) {
        Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
        Preconditions.checkNotNull(credentials, "username can not be null");
        Preconditions.checkNotNull(entityName, "entity name cannot be null");
        Preconditions.checkNotNull(columnDisplayName, "column display name cannot be null");
    }

    /**
     * Returns a Map indexed by date, where its values are maps from entity name to the non-null value of the given
     * column for that date.
     *
     * @param taskInstance
     *            the task instance.
     * @param startDate
     *            the start date.
     * @param endDate
     *            the end date.
     * @param columnDisplayName
     *            the column display name.
     * @param credentials
     *            the credentials.
     *
     * @return statistic data.
     */
    public Map<LocalDate, Map<String, ?>> getEntityStatisticData(TaskInstance taskInstance, LocalDate startDate,
            LocalDate endDate, String columnDisplayName, IUserCredentials credentials) {
        Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
        Preconditions.checkNotNull(credentials, "username can not be null");
        Preconditions.checkNotNull(columnDisplayName, "column display name cannot be null");
        checkValidTaskInstanceType(taskInstance);

        Integer taskInstanceId = this.taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
        if (taskInstanceId == null) {
            return Maps.newHashMap();
        }

        String prefixedColumnDisplayName = getPrefixedColumnName(taskInstance, columnDisplayName);

        try {
            List<TaskInstanceResultEntityDataColumnDTO<?>> result = this.taskInstanceResultEntityDataColumnDAO
                    .findColumnByKey(prefixedColumnDisplayName, taskInstanceId, startDate, endDate, null);

            Map<LocalDate, Map<String, ?>> resultMap = Maps.newHashMap();

            for (TaskInstanceResultEntityDataColumnDTO<?> dto : result) {
                // Null values are skipped, so a date whose values are all null does not appear in
                // the result at all.
                if (dto.getValue() != null) {
                    LocalDate date = dto.getDate();

                    @SuppressWarnings("unchecked")
                    Map<String, Object> dateMap = (Map<String, Object>) resultMap.get(date);
                    if (dateMap == null) {
                        dateMap = Maps.newHashMap();
                        resultMap.put(date, dateMap);
                    }

                    dateMap.put(dto.getEntityName(), dto.getValue());
                }
            }

            return resultMap;

        } catch (SQLException e) {
            String msg = "ERROR reading task instance (" + taskInstanceId
                    + ") result entity data for dates: " + startDate + " to " + endDate + " for statistic: "
                    + columnDisplayName;
            throw new DataException(msg, e);
        }
    }

    /**
     * Filters a map searching using the column display name filter and returns all the dates with values.
     *
     * @param prefixedColumnDisplayName
     *            the prefixed column display name.
     * @param dtos
     *            the dtos.
     *
     * @return the filtered map
     */
    private Map<LocalDate, Object> filterByColumnDisplayName(String prefixedColumnDisplayName,
            Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> dtos) {
        Map<LocalDate, Object> result = new HashMap<LocalDate, Object>();
        if (dtos.containsKey(prefixedColumnDisplayName)) {
            List<TaskInstanceResultEntityDataColumnDTO<?>> dtoList = dtos.get(prefixedColumnDisplayName);
            for (TaskInstanceResultEntityDataColumnDTO<?> dto : dtoList) {
                // If several rows share a date, for example from different tables, the one read
                // last keeps its value.
                result.put(dto.getDate(), dto.getValue());
            }
        }

        return result;
    }

    /**
     * Gets the task instance result entity data for a set of columns and a date.
     *
     * @param taskInstance
     *            the task instance.
     * @param date
     *            the date.
     * @param columnDisplayNames
     *            the column display names.
     * @param credentials
     *            the credentials.
     * @param rowLimit
     *            the row limit.
     *
     * @return entity data.
     */
    public Map<String, Map<String, ?>> getEntityData(TaskInstance taskInstance, LocalDate date,
            Set<String> columnDisplayNames, IUserCredentials credentials, int rowLimit) {
        Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
        Preconditions.checkNotNull(credentials, "username can not be null");
        Preconditions.checkNotNull(columnDisplayNames, "column display name cannot be null");
        checkValidTaskInstanceType(taskInstance);

        Integer taskInstanceId = this.taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
        if (taskInstanceId == null) {
            return Maps.newHashMap();
        }

        List<String> prefixColumnDisplayNameFilter = getPrefixedColumnNames(taskInstance, columnDisplayNames);

        Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> dtos = Maps.newHashMap();

        List<DataTableDirectoryDTO> tables = this.getAllTables(taskInstance);

        for (DataTableDirectoryDTO table : tables) {
            try {
                // Each table is queried with the same date as start and end and with no entity
                // name.
                Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> result = this.taskInstanceResultEntityDataColumnDAO.findMultipleColumnsByKey(
                        table.getTableDisplayName(), prefixColumnDisplayNameFilter, taskInstanceId, date, date,
                        null, rowLimit);

                MapUtils.mergeAssetData(dtos, result);

            } catch (SQLException e) {
                String msg = "ERROR reading task instance (" + taskInstanceId
                        + ") result entity data for dates: " + date + " statistic: " + columnDisplayNames;

                throw new DataException(msg, e);
            }
        }

        return populateEntityDataResult(taskInstance, dtos);
    }

    /**
     * Creates all entity data result maps with all fields and dates given with the passed collection.
     *
     * @param taskInstance
     *            the task instance
     * @param dtos
     *            the task instance entity dtos.
     * @return entity data result maps
     */
    private Map<String, Map<String, ?>> populateEntityDataResult(TaskInstance taskInstance,
            Map<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> dtos) {

        Map<String, Map<String, ?>> result = Maps.newHashMap();

        List<TaskInstanceResultEntityDataColumnDTO<?>> dtoList;
        for (Entry<String, List<TaskInstanceResultEntityDataColumnDTO<?>>> entry : dtos.entrySet()) {
            dtoList = entry.getValue();

            // Columns with no rows are left out rather than appearing with an empty inner map.
            if (!dtoList.isEmpty()) {
                String nameWithoutPrefix = this.getUnprefixedColumnName(taskInstance, entry.getKey());

                Map<String, Object> innerMap = Maps.newHashMap();
                result.put(nameWithoutPrefix, innerMap);

                for (TaskInstanceResultEntityDataColumnDTO<?> dto : dtoList) {
                    // If the same entity appears more than once for a column, the value read last
                    // replaces the earlier one.
                    innerMap.put(dto.getEntityName(), dto.getValue());
                }
            }
        }

        return result;
    }

    /**
     * Gets the prefixed column names.
     *
     * @param taskInstance
     *            the task instance.
     * @param columnDisplayName
     *            the set of column display names.
     *
     * @return the prefixed column names
     */
    private List<String> getPrefixedColumnNames(TaskInstance taskInstance, Set<String> columnDisplayName) {
        List<String> columnDisplayNameFilter = Lists.newArrayList();

        for (String element : columnDisplayName) {
            String prefixedColumnDisplayName = getPrefixedColumnName(taskInstance, element);
            columnDisplayNameFilter.add(prefixedColumnDisplayName);
        }

        return columnDisplayNameFilter;
    }

    /**
     * Inserts the entity data, separating it into smaller chunks. New entities are saved and the needed columns are
     * created before the batch inserts.
     *
     * @param taskInstanceId
     *            the task instance id
     * @param taskInstance
     *            the task instance.
     * @param periodEntityDataSet
     *            the period entity data set.
     * @param typeOfData
     *            the type of data.
     * @param credentials
     *            the credentials.
     */
    private void insertEntityDataInChunks(int taskInstanceId, TaskInstance taskInstance,
            Set<? extends PeriodEntityData> periodEntityDataSet, TypeOfData typeOfData,
            IUserCredentials credentials) {
        // This is a HashSet, so the batches are inserted in no fixed order rather than in chunk
        // order.
        Set<Collection<List<TaskInstanceResultEntityDataColumnDTO<?>>>> dtoChunks = Sets.newHashSet();
        Set<Pair<String, UnitType>> columnsToCreate = Sets.newHashSet();

        Iterable<List<PeriodEntityData>> chunkIterator = this.getChunkInterator(periodEntityDataSet);
        for (List<? extends PeriodEntityData> chunk : chunkIterator) {

            // Entities are saved before their chunk's rows are inserted.
            saveNewEntities(getAllEntityNames(chunk));

            Collection<List<TaskInstanceResultEntityDataColumnDTO<?>>> dtos = buildTIRDataColumnDTOListCollection(
                    chunk, taskInstance, taskInstanceId, typeOfData, credentials);
            dtoChunks.add(dtos);
            // Collected as a set so that each name and type pair is created once across all
            // chunks. A column whose values infer different types in different records gives one
            // pair per type.
            columnsToCreate.addAll(buildColumnsToCreate(chunk, taskInstance, typeOfData));
        }

        // Columns are created only after every chunk has been converted and before any batch
        // insert, so each insert finds its target column already present. The entities were saved
        // chunk by chunk in the loop above.
        DataTableConfiguration tableConfig = getDataTableConfiguration(taskInstance, typeOfData);
        for (Pair<String, UnitType> pair : columnsToCreate) {
            createEntityDataColumn(tableConfig, pair.getLeft(), pair.getRight(), credentials);
        }

        for (Collection<List<TaskInstanceResultEntityDataColumnDTO<?>>> dtos : dtoChunks) {
            if (!dtos.isEmpty()) {
                saveEntityDataBatch(dtos);
            }
        }
    }

    /**
     * Gets an iterator split in smaller chunks to insert the new Period EntityData .
     *
     * @param periodEntityDataSet
     *            the period entity data set
     */
    private Iterable<List<PeriodEntityData>> getChunkInterator(
            Set<? extends PeriodEntityData> periodEntityDataSet) {
        Iterable<PeriodEntityData> allData = new ArrayList<PeriodEntityData>(periodEntityDataSet);
        // The wildcard set is copied into a list of PeriodEntityData so it can be partitioned into
        // lists of at most CHUNK_SIZE. For example, 600 records give chunks of 250, 250 and 100.
        return Iterables.partition(allData, CHUNK_SIZE);
    }

    /**
     * Removes the previous data before saving so the new one replaces the old. When cleanupOldData is set, all data
     * in the date range of each chunk is removed; otherwise only the data of the chunk's entities.
     *
     * @param taskInstanceId
     *            the task instance id.
     * @param taskInstance
     *            the task instance.
     * @param periodEntityDataSet
     *            the period entity data set.
     * @param typeOfData
     *            the type of data.
     * @param cleanupOldData
     *            allows entities data replacement with no entity specification
     * @param credentials
     *            the credentials.
     */
    private void removePreviousData(int taskInstanceId, TaskInstance taskInstance,
            Set<? extends PeriodEntityData> periodEntityDataSet, TypeOfData typeOfData, boolean cleanupOldData,
            IUserCredentials credentials) {
        // Every chunk's delete runs here before insertEntityDataInChunks writes anything. A later
        // chunk's delete therefore can never remove rows that an earlier chunk has just inserted.
        Iterable<List<PeriodEntityData>> it = this.getChunkInterator(periodEntityDataSet);
        for (List<PeriodEntityData> periodEntityDataSetChunk : it) {
            SortedSet<LocalDate> dates = Sets.newTreeSet();
            SetMultimap<LocalDate, String> entitiesByDate = HashMultimap.create();

            for (PeriodEntityData entityData : periodEntityDataSetChunk) {
                PeriodEntityDataKey key = entityData.getKey();
                dates.add(key.getPeriodDate());
                entitiesByDate.put(key.getPeriodDate(), key.getEntityName());
            }

            // The dates come from a TreeSet, so first() and last() are the earliest and latest
            // dates of this chunk. The chunk is never empty, so neither call throws. With
            // cleanupOldData the delete covers the whole range between them, including dates the
            // chunk has no record for: a chunk holding only the first and last day of a month spans
            // the entire month, and no entity name is given. Otherwise each date of the chunk is
            // deleted only for the entities that have a record on that date.
            if (cleanupOldData) {
                // This overload checks no permissions. doSaveOrReplaceEntityData has already
                // resolved the id with write permission.
                delete(taskInstance, taskInstanceId, dates.first(), dates.last(), typeOfData);
            } else {
                for (LocalDate date : entitiesByDate.keySet()) {
                    deleteForEntities(taskInstance, taskInstanceId, date, date, typeOfData, entitiesByDate.get(date));
                }
            }
        }
    }

    /**
     * Builds the columns to create.
     *
     * @param periodEntityDataList
     *            the period entity data list.
     * @param taskInstance
     *            the task instance.
     * @param typeOfData
     *            the type of data.
     *
     * @return the prefixed column names with their unit types
     */
    private Set<Pair<String, UnitType>> buildColumnsToCreate(List<? extends PeriodEntityData> periodEntityDataList,
            TaskInstance taskInstance, TypeOfData typeOfData) {
        Set<Pair<String, UnitType>> colsToCreate = Sets.newHashSet();

        for (PeriodEntityData periodEntityData : periodEntityDataList) {
            Map<String, Object> entityData = periodEntityData.getEntityData();

            for (Entry<String, Object> column : entityData.entrySet()) {
                String columnName = getPrefixedColumnName(taskInstance, typeOfData, column.getKey());
                // A null value makes the column NUMBER, as defined in defineColumnDataType.
                UnitType unittype = defineColumnDataType(column);
                colsToCreate.add(Pair.of(columnName, unittype));
            }
        }

        return colsToCreate;
    }

    /**
     * Saves the new entities.
     *
     * @param entityNames
     *            the entity name.
     */
    private void saveNewEntities(Set<String> entityNames) {
        try {
            // Only names that the DAO does not report as existing are saved. Names saved by an
            // earlier chunk are found by exist and not saved again. Duplicates within a chunk are
            // already merged by the set.
            Set<String> existentNames = Sets.newHashSet(this.entityDAO.exist(entityNames));
            Sets.SetView<String> nonExistentNames = Sets.difference(entityNames, existentNames);

            for (String entityName : nonExistentNames) {
                EntityDTO entityDTO = createEntity(entityName);
                this.entityDAO.saveOrUpdate(entityDTO);
            }
        } catch (SQLException e) {
            throw new DataException("An error occurred saving entities.", e);
        }
    }

    /**
     * Gets all the entity names in the period entity data list.
     *
     * @param periodEntityDataList
     *            list of period entity data.
     *
     * @return the all entity names
     */
    private Set<String> getAllEntityNames(List<? extends PeriodEntityData> periodEntityDataList) {
        Set<String> names = new HashSet<String>();
        for (PeriodEntityData periodEntityData : periodEntityDataList) {
            String entityName = periodEntityData.getKey().getEntityName();
            names.add(entityName);
        }

        return names;
    }

    /**
     * Saves the entity data in batch mode.
     *
     */
    private void saveEntityDataBatch(Collection<List<TaskInstanceResultEntityDataColumnDTO<?>>> dtos) {
        try {
            this.taskInstanceResultEntityDataColumnDAO.insertMultipleColumnsBatch(dtos);
        } catch (SQLException ex) {
            throw new DataException("Error saving task Instance Result entity Data", ex);
        }
    }

    /**
     * Populates a list of DTOs from a single PeriodEntityData object.
     *
     * @param taskInstance
     *            the task instance
     * @param taskInstanceId
     *            the task instance id
     * @param periodEntityData
     *            the period entity data
     * @param typeOfData
     *            the type of data (optional, pass null to not use)
     * @param credentials
     *            the user credentials
     *
     * @return a list containing DTOs
     */
    private List<TaskInstanceResultEntityDataColumnDTO<?>> createDTOListForPeriodEntityData(
            TaskInstance taskInstance, int taskInstanceId, PeriodEntityData periodEntityData,
            TypeOfData typeOfData, IUserCredentials credentials) {
        Map<String, Object> entityData = periodEntityData.getEntityData();
        String entityName = periodEntityData.getKey().getEntityName();
        LocalDate taskDate = periodEntityData.getKey().getPeriodDate();

        List<TaskInstanceResultEntityDataColumnDTO<?>> dtoList = Lists
                .newArrayListWithCapacity(entityData.size());

        TaskInstanceResultEntityDataColumnDTO<Object> dto;
        for (Entry<String, Object> column : entityData.entrySet()) {
            // This must produce the same prefixed name as buildColumnsToCreate for the same
            // typeOfData, because that is the column created to hold this value.
            String columnName = getPrefixedColumnName(taskInstance, typeOfData, column.getKey());

            dto = new TaskInstanceResultEntityDataColumnDTO<Object>();
            dto.setTaskInstanceId(taskInstanceId);
            dto.setDate(taskDate);
            dto.setEntityName(entityName);
            dto.setDataColumnDisplayName(columnName);
            dto.setValue(column.getValue());

            // A record with an empty data map yields an empty list here. Its entity is still saved
            // and its date still takes part in the delete range.
            dtoList.add(dto);
        }

        return dtoList;
    }

    /**
     * Creates the entity data column.
     *
     * @param tableConfig
     *            the table configuration.
     * @param columnName
     *            the column name.
     * @param unitType
     *            the unit type.
     * @param credentials
     *            the credentials.
     */
    private void createEntityDataColumn(DataTableConfiguration tableConfig, String columnName,
            UnitType unitType, IUserCredentials credentials) {

        try {
            // Each created column uses its own name plus a fixed suffix as its description.
            createColumn(tableConfig, columnName, columnName + " - Entity Data", unitType, credentials);
        } catch (SQLException sqlex) {
            throw new DataException(
                    "Error creating data column: " + columnName + " in table: " + tableConfig,
                    sqlex);
        }
    }

    /**
     * Creates the entity (the {@link EntityDTO} instance) with a default description - no security involved.
     *
     * @param entityName
     *            the entity name.
     *
     * @return the entity dto
     *
     */
    private EntityDTO createEntity(String entityName) {
        String description = "Entity Name for Task Instance Result";
        EntityDTO entityDTO = new EntityDTO();
        entityDTO.setDescription(description);
        entityDTO.setEntityName(entityName);
        return entityDTO;
    }

    /**
     * Check the given {@link TaskInstance} is of a valid type, that is one of
     * {@link TaskInstance#ENTITY_DATA_AVAILABLE_TYPES}.
     *
     * @param taskInstance
     *            the given {@link TaskInstance}.
     */
    private void checkValidTaskInstanceType(TaskInstance taskInstance) {
        Preconditions.checkArgument(TaskInstance.ENTITY_DATA_AVAILABLE_TYPES.contains(taskInstance.getType()),
                String.format("Invalid task type: %s", taskInstance.getType().getName()));

    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected DataTableConfiguration getDataTableConfiguration(TaskInstance taskInstance) {
        return new TaskInstanceResultEntityDataTableConfiguration(taskInstance.getType().getShortName());
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected DataTableConfiguration getDataTableConfiguration(TaskInstance taskInstance, TypeOfData typeOfData) {
        if (typeOfData != null) {
            // A type of data selects its own table configuration for the task type. A null type
            // falls back to the task-type configuration.
            return new TaskInstanceResultEntityDataTableConfiguration(taskInstance.getType().getShortName(),
                    typeOfData.toString());
        }

        return getDataTableConfiguration(taskInstance);
    }

    /**
     * Not supported. <br />
     * {@inheritDoc}
     *
     */
    @Override
    public void delete(String name, LocalDate date, IUserCredentials credentials) {
        // Deleting by name and date alone is not offered for entity data. Callers must use the
        // task instance overloads.
        throw new UnsupportedOperationException();
    }

    /**
     * Builds a collection of DTO lists from a list of PeriodEntityData objects.
     *
     * @param periodEntityDataList
     *            a list of PeriodEntityData objects.
     * @param taskInstance
     *            the task instance
     * @param taskInstanceId
     *            the task instance id
     * @param typeOfData
     *            the type of data (optional, pass null to not use)
     * @param credentials
     *            the user credentials
     *
     * @return a collection of DTO lists containing DTOs
     */
    private Collection<List<TaskInstanceResultEntityDataColumnDTO<?>>> buildTIRDataColumnDTOListCollection(
            List<? extends PeriodEntityData> periodEntityDataList, TaskInstance taskInstance,
            int taskInstanceId, TypeOfData typeOfData, IUserCredentials credentials) {
        // The first element always exists: an empty set returns early in
        // doSaveOrReplaceEntityData, and Iterables.partition never yields an empty list. The
        // capacity is only a sizing hint taken from the first record's column count. For example,
        // 250 records with 4 columns each gives 1000. Records with more or fewer columns do not
        // change what is built.
        int arrayFixedCapacity = periodEntityDataList.size()
                * periodEntityDataList.get(0).getEntityData().size();

        Collection<List<TaskInstanceResultEntityDataColumnDTO<?>>> dtos = Lists
                .newArrayListWithCapacity(arrayFixedCapacity);
        for (PeriodEntityData periodEntityData : periodEntityDataList) {
            // One DTO list is built per record, with one DTO per column value. Each DTO carries
            // the id, date and entity of that record.
            List<TaskInstanceResultEntityDataColumnDTO<?>> dtoList = this.createDTOListForPeriodEntityData(
                    taskInstance, taskInstanceId, periodEntityData, typeOfData, credentials);
            dtos.add(dtoList);
        }

        return dtos;
    }

    /**
     * Copy task instance result entity data for for the given task instance for a date range.
     *
     * @param taskInstance
     *            the task instance.
     * @param taskInstanceIdFrom
     *            the task instance id of the task from which data is copied
     * @param startDate
     *            the start date.
     * @param endDate
     *            the end date.
     * @param taskInstanceIdTo
     *            the task instance id of the task to which data is copied
     */
    void copy(TaskInstance taskInstance, Integer taskInstanceIdFrom, LocalDate startDate, LocalDate endDate,
            Integer taskInstanceIdTo) {
        LOG.debug("copying task instance (" + taskInstanceIdFrom
                + ") result entity data for date: " + startDate + " to: " + endDate);
        List<DataTableDirectoryDTO> tables = this.getAllTables(taskInstance);

        for (DataTableDirectoryDTO table : tables) {

            try {
                this.taskInstanceResultEntityDataColumnDAO.copy(table.getTableDisplayName(), taskInstanceIdFrom,
                        startDate, endDate, taskInstanceIdTo);
            } catch (SQLException e) {
                throw new DataException("Error copying task instance (" + taskInstanceIdFrom
                        + ") result entity data for date: " + startDate + " to: " + endDate, e);
            }
        }
    }

}
