/*
 * Saves, reads, deletes and copies per-day summary results of task instances, where each result
 * maps column names to values stored across one or more data tables for the task's type. Public
 * calls check their arguments and the task type, then ask the task instance manager for the
 * numeric id (with write permission for changes) before looping over every table from getAllTables
 * and calling the column DAO once per table. A save first builds the DTOs and collects the columns
 * they need, then creates those columns, wipes the old date range and batch-inserts. Column names
 * are prefixed per task instance on write and unprefixed on read, and each SQLException is wrapped
 * in a DataException.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.TaskInstanceResultSummaryDataColumnDAO;
import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.dataaccess.dto.TaskInstanceResultSummaryDataColumnDTO;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.dataaccess.table.TaskInstanceResultSummaryDataTableConfiguration;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.util.MapUtils;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerTask;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.UnitType;
import com.teltavo.model.task.PeriodSummaryData;
import com.teltavo.model.task.PeriodSummaryDataKey;
import com.teltavo.model.task.TaskInstance;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Summary manager for PeriodSummaryData. The template base class supplies getAllTables,
 * createColumn, column-name prefixing and defineColumnDataType, which the methods below use.
 */
public final class TaskInstanceResultSummaryDataManager extends AbstractTaskInstanceResultDataManagerTemplate<PeriodSummaryData> {
    /**
     * Debug traces for deletes, saves and copies.
     */
    private static final Logger LOG = Logger.getLogger(TaskInstanceResultSummaryDataManager.class);

    /**
     * Resolves task instance ids from a task instance and credentials, and validates write access
     * for deletes and saves.
     */
    @Inject
    private TaskInstanceManager taskInstanceManager;
    
    /**
     * Runs the per-table SQL: date-range delete, multi-column read, batch insert and copy. It
     * throws SQLException, which this class wraps in DataException.
     */
    @Inject
    private TaskInstanceResultSummaryDataColumnDAO taskInstanceResultSummaryDataColumnDAO;

    public TaskInstanceResultSummaryDataManager() {
        // Hands the "summary" name and the summary table type to the template base class.
        super("summary", DataTableType.TASK_INSTANCE_RESULT_SUMMARY);
    }
        
    /**
     * Deletes all summary data results within the date range for the specified taskInstance.
     */
    public void delete(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null"); 
        Preconditions.checkNotNull(credentials, "username can not be null"); 
        
        // Task types not in SUMMARY_DATA_AVAILABLE_TYPES fail with IllegalArgumentException before
        // any permission or database work.
        checkValidTaskInstanceType(taskInstance);

        // Write access is validated before the id is resolved and before any table is touched.
        taskInstanceManager.validateCanWrite(taskInstance, credentials);
        int taskInstanceId = taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
        // Delegates to the id-based overload, which does no permission check of its own.
        delete(taskInstance, taskInstanceId, startDate, endDate);        
    }

    /**
     * Internal call for delete by date interval
     */
    protected void delete(TaskInstance taskInstance, int taskInstanceId, LocalDate startDate, LocalDate endDate) {
        LOG.debug("deleting task instance (" + taskInstanceId + ") result summary data for date: " + startDate + " to: " + endDate);

        // Summary data for one task type can span several tables, so each table is cleared with
        // the same id and date bounds.
        List<DataTableDirectoryDTO> tables = getAllTables(taskInstance);
        
        for (DataTableDirectoryDTO table : tables) {
            try {
                taskInstanceResultSummaryDataColumnDAO.delete(table.getTableDisplayName(), taskInstanceId, startDate, endDate);
            } catch (SQLException e) {
                // The first failing table aborts the loop, and the remaining tables are not
                // attempted.
                throw new DataException("Error deleting task instance (" + taskInstanceId + ") result summary data for date: " + startDate + " to: " + endDate, e);
            }
        }        
    }
    
    /**
     * @see #delete(TaskInstance, LocalDate, LocalDate, IUserCredentials)
     * typeOfData argument is ignored
     */
    public void delete(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, IUserCredentials credentials, IDataControllerTask.TypeOfData typeOfData) {
        delete(taskInstance, startDate, endDate, credentials);
    }

    /**
     * Removes summary data for exactly one day, using summary data date.
     */
    public void delete(TaskInstance taskInstance, PeriodSummaryData periodSummaryData, IUserCredentials credentials) {
        // Passes a null type of data, which the four-argument overload never reads.
        delete(taskInstance, periodSummaryData, credentials, null);
    }

    /**
     * Removes summary data for exactly one day, using summary data date.
     * typeOfData argument is ignored
     */
    public void delete(TaskInstance taskInstance, PeriodSummaryData periodSummaryData, IUserCredentials credentials, IDataControllerTask.TypeOfData typeOfData) {
        Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
        Preconditions.checkNotNull(credentials, "username can not be null");
        Preconditions.checkNotNull(periodSummaryData, "PeriodSummaryData cannot be null");
        checkValidTaskInstanceType(taskInstance);

        taskInstanceManager.validateCanWrite(taskInstance, credentials);
        
        LOG.debug("Deleting " + periodSummaryData);
        int taskInstanceId = taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
        // Only the period date is used. The summary map does not narrow which columns are deleted,
        // so every column for that date goes.
        LocalDate startDate = periodSummaryData.getKey().getPeriodDate();
        
        List<DataTableDirectoryDTO> tables = getAllTables(taskInstance);
                
        for (DataTableDirectoryDTO table : tables) {
            try {                
                // Start and end are the same date, so the range is exactly one day. For example, a
                // summary keyed on date D leads to delete(table, id, D, D) for every table.
                taskInstanceResultSummaryDataColumnDAO.delete(table.getTableDisplayName(), taskInstanceId, startDate, startDate);
            } catch (SQLException e) {
                throw new DataException("Error: SQL error deleting:"+table.getTableDisplayName()+", instance id: "+taskInstanceId+", date:"+startDate+". ", e);
            }
        }
    }

    /**
     * @see #saveSet(TaskInstance, Set, IUserCredentials) 
     */
    public void save(TaskInstance taskInstance, PeriodSummaryData periodSummaryData, IUserCredentials credentials) {
        // Wraps the single item in a new HashSet so it follows the same wipe-then-insert path as a
        // batch.
        saveSet(taskInstance, Sets.newHashSet(periodSummaryData), credentials, null);
    }
    
    public void saveSet(TaskInstance taskInstance, Set<? extends PeriodSummaryData> periodSummaryData, IUserCredentials credentials) {
        saveSet(taskInstance, periodSummaryData, credentials, null);
    }

    /**
     * Saves summary data results for the specified task instance.
     * The date range for which results have been provided is used to wipe out 
     * the old task instance summary data results for that range. 
     */
    public void saveSet(TaskInstance taskInstance, Set<? extends PeriodSummaryData> periodSummaryData, IUserCredentials credentials, IDataControllerTask.TypeOfData typeOfData) {
        // typeOfData is not passed on, so saving behaves the same for any value.
        saveSummaries(taskInstance, periodSummaryData, credentials);
    }
    
    /**
     * Returns a collection of PeriodSummaryData instances for the specified task instance.
     * If the results contain more than specified limit then only the first elements
     * would be returned.
     * @see #getSummary(TaskInstance, LocalDate, LocalDate, String, IUserCredentials, int) 
     */
    public Collection<PeriodSummaryData> getSummary(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, IUserCredentials credentials, int rowLimit) {
        Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null"); 
        Preconditions.checkNotNull(credentials, "username can not be null"); 

        checkValidTaskInstanceType(taskInstance);

        // This read path does no write check. A null id yields an empty set instead of an
        // exception.
        Integer taskInstanceId = taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
        if (taskInstanceId == null) {
            return Sets.newHashSet();
        }
        
        // Get columns from all tables
        Map<String, List<TaskInstanceResultSummaryDataColumnDTO<?>>> result = Maps.newHashMap();
        
        // A null column filter asks the DAO for all columns. rowLimit is passed to each table's
        // query separately.
        List<DataTableDirectoryDTO> tables = getAllTables(taskInstance);
        
        for (DataTableDirectoryDTO table : tables) {
            try {
                Map<String, List<TaskInstanceResultSummaryDataColumnDTO<?>>> columnsPerTable
                        = taskInstanceResultSummaryDataColumnDAO.findMultipleColumnsByKey(table.getTableDisplayName(), null, taskInstanceId, startDate, endDate, rowLimit);
                // Folds this table's column-to-DTO-list map into the running result, which is
                // keyed by column name.
                MapUtils.mergeAssetData(result, columnsPerTable);
            } catch (SQLException e) {
                throw new DataException("Error reading task instance ("+taskInstanceId+") result summary data ("+startDate+","+endDate+").", e);
            }
        }
        // Build output structure
        Map<LocalDate, PeriodSummaryData> psds = new HashMap<LocalDate, PeriodSummaryData>();
        // Reused across iterations, taken either from the map or newly created for an unseen date.
        PeriodSummaryData psd;

        for (Map.Entry<String, List<TaskInstanceResultSummaryDataColumnDTO<?>>> entry : result.entrySet()) {
            String column = entry.getKey();
            List<TaskInstanceResultSummaryDataColumnDTO<?>> dtos = entry.getValue();
            
            for (TaskInstanceResultSummaryDataColumnDTO<?> dto : dtos) {
                LocalDate d = dto.getDate();
                
                if (psds.containsKey(d)) {
                    psd = psds.get(d);
                } else {
                    psd = new PeriodSummaryData(new PeriodSummaryDataKey(d), new HashMap<String, Object>());
                    psds.put(d, psd);
                }
                // Stored column names carry a per-task-instance prefix, which is stripped here so
                // callers see the same keys they saved.
                psd.getSummaryData().put(getUnprefixedColumnName(taskInstance, column), dto.getValue());
            }
        }
        // Returns the HashMap's values view, so the order of dates is not guaranteed.
        return psds.values();
    }
    
    /**
     * Return summary data for a given column within the date range and given task instance.
     * If the results contain more than specified limit then only the first elements
     * would be returned.
     * @see #getSummary(TaskInstance, LocalDate, LocalDate, IUserCredentials, int) 
     */
    public Map<LocalDate, ?> getSummary(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, String columnDisplayName, IUserCredentials credentials, int rowLimit) {
        Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
        Preconditions.checkNotNull(credentials, "username can not be null");
        Preconditions.checkNotNull(columnDisplayName, "column display name cannot be null");

        checkValidTaskInstanceType(taskInstance);

        Integer taskInstanceId = taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
        if (taskInstanceId == null) {
            return Maps.newHashMap();
        }
        // The caller passes the plain name, but the stored column is prefixed. The DAO filter and
        // the later match therefore both use the prefixed form.
        String prefixedColumnDisplayName = getPrefixedColumnName(taskInstance, columnDisplayName);
        List<String> columnDisplayNameFilter = new ArrayList<String>();
        columnDisplayNameFilter.add(prefixedColumnDisplayName);
        
        // Get columns from all tables
        Map<String, List<TaskInstanceResultSummaryDataColumnDTO<?>>> dtos = Maps.newHashMap();
         
        List<DataTableDirectoryDTO> tables = getAllTables(taskInstance);
        
        for (DataTableDirectoryDTO table : tables) {
            try {
                // Same per-table read as the multi-column getSummary, but restricted to the one
                // prefixed column.
                Map<String, List<TaskInstanceResultSummaryDataColumnDTO<?>>> columnsPerTable = taskInstanceResultSummaryDataColumnDAO.findMultipleColumnsByKey(table.getTableDisplayName(), columnDisplayNameFilter, taskInstanceId, startDate, endDate, rowLimit);
                MapUtils.mergeAssetData(dtos, columnsPerTable);
            } catch (SQLException e) {
                throw new DataException("Error reading instance(" + taskInstanceId + ") result summary data for(" + startDate + ", " + endDate + ") for statistics: " + prefixedColumnDisplayName + ".", e);
            }
        }
        
        // The merged map is still filtered, so only entries whose key matches the prefixed name
        // end up in the result.
        return filterByColumnDisplayName(prefixedColumnDisplayName, dtos);
    }
    
    /**
     * Build a data-value object containing values for a column.
     */
    private Map<LocalDate, Object> filterByColumnDisplayName(String prefixedColumnDisplayName, Map<String, List<TaskInstanceResultSummaryDataColumnDTO<?>>> dtos) {
        Map<LocalDate, Object> result = new HashMap<LocalDate, Object>();
        for (Map.Entry<String, List<TaskInstanceResultSummaryDataColumnDTO<?>>> entry : dtos.entrySet()) {
            // Filter out columns
            if (prefixedColumnDisplayName.equalsIgnoreCase(entry.getKey())) {
                List<TaskInstanceResultSummaryDataColumnDTO<?>> dtoList = entry.getValue();
                for (TaskInstanceResultSummaryDataColumnDTO<?> dto : dtoList) {
                    // If the same date appears more than once, including across merged tables, the
                    // later DTO's value replaces the earlier one.
                    result.put(dto.getDate(), dto.getValue());
                }
            }
        }
        return result;       
    }

    /** 
     * Insert a collection of PeriodSummaryData instances for the specified task instance. 
     */
    private void saveSummaries(TaskInstance taskInstance, Set<? extends PeriodSummaryData> results, IUserCredentials credentials) {
        Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null"); 
        Preconditions.checkNotNull(credentials, "username can not be null");
        Preconditions.checkNotNull(results, "results cannot be null");

        checkValidTaskInstanceType(taskInstance);

        // This is the size of the first element's map, or 0 for an empty set, and it is used only
        // to presize the DTO list.
        int estimatedEntriesPerPSD = estimateEntriesPerPSD(results);
        // The initial capacity is results.size() times the estimate. For example, 10 summaries
        // with 5 entries each gives 50. It affects only allocation.
        Collection<List<TaskInstanceResultSummaryDataColumnDTO<?>>> dtos = new ArrayList<List<TaskInstanceResultSummaryDataColumnDTO<?>>>(results.size() * estimatedEntriesPerPSD);

        // Combines the id lookup and the write check in one call. A null id becomes a
        // PermissionViolationException naming the user, the WRITE action, and the task's name and
        // type.
        Integer taskInstanceId = taskInstanceManager.getTaskInstanceIdWithWritePermissions(taskInstance, credentials);
        if (taskInstanceId == null) {
            throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), 
                    PermissionViolationException.Action.WRITE, taskInstance.getName() + " of type " + taskInstance.getType().getName());
        }

        // Built once per save and shared by DTO building and column creation.
        DataTableConfiguration dataTableConfiguration = getDataTableConfiguration(taskInstance);
        
        Map<String, UnitType> columnsToCreate = Maps.newHashMap();
        
        // We create the list of columns first
        for (PeriodSummaryData periodSummary : results) {

            List<TaskInstanceResultSummaryDataColumnDTO<?>> dtoList = getDTOListForSummary(periodSummary, taskInstance, taskInstanceId, dataTableConfiguration, credentials);
            dtos.add(dtoList);

            // Because of putAll, a column that appears in several summaries keeps the type from
            // the summary iterated last.
            columnsToCreate.putAll(buildColumnsToCreate(taskInstance, periodSummary));
        }

        // Then we create the columns
        for (Map.Entry<String, UnitType> column : columnsToCreate.entrySet()) {
            // Columns must exist before the batch insert writes to them.
            createSummaryDataColumn(dataTableConfiguration, column.getKey(), column.getValue(), credentials);
        }
        
        // dtos gets one list per summary even when that summary's map is empty, so this test is
        // false only for an empty results set. The same guard keeps wipeOldResults from calling
        // first() on an empty date set.
        if (!dtos.isEmpty()) {
            // Old rows are deleted before the insert, so saving a range again replaces its data
            // rather than adding to it.
            wipeOldResults(taskInstance, results, credentials);
            LOG.debug("Saving summary data for " + results.size() + " PeriodSummaryData elements");            
            saveSummaryDataBatch(dtos);
        }
    }

    /**
     * Deletes old results for the specified task instance and range of dates of the data which is to be saved. 
     */
    private void wipeOldResults(TaskInstance taskInstance, Set<? extends PeriodSummaryData> results, IUserCredentials credentials) {
        // The TreeSet sorts the dates, so first() and last() give the earliest and the latest.
        SortedSet<LocalDate> dates = Sets.newTreeSet();
        for (PeriodSummaryData periodSummaryData : results) {
            dates.add(periodSummaryData.getKey().getPeriodDate());
        }
        // The whole span is deleted, not just the listed dates: summaries for the 1st and the 5th
        // also clear the 2nd to the 4th. This goes through the public delete, so the write check
        // and id lookup run again. An empty set would make first() throw NoSuchElementException.
        delete(taskInstance, dates.first(), dates.last(), credentials);
    }
    
    /**
     * Estimate the number of summary data map entries per single PeriodSummaryData
     * from a given set. This assumes that all PeriodSummaryData instances have roughly
     * the same number of entries.
     */
    private int estimateEntriesPerPSD(Set<? extends PeriodSummaryData> periodSummaryDataSet) {
        int countForTheFirst = 0;
        Iterator<?> iterator = periodSummaryDataSet.iterator();
        // For an empty set the count stays at 0.
        if (iterator.hasNext()) {
            PeriodSummaryData psd = (PeriodSummaryData) iterator.next();
            countForTheFirst = psd.getSummaryData().size();
        }
        return countForTheFirst;
    }

    /**
     * Returns list of DTO elements to be persisted 
     * @param periodSummaryData
     * @param taskInstance 
     * @param credentials 
     * @return list of DTO objects to be persisted 
     */
    private List<TaskInstanceResultSummaryDataColumnDTO<?>> getDTOListForSummary(PeriodSummaryData periodSummaryData, TaskInstance taskInstance, int taskInstanceId, DataTableConfiguration tableConfig, IUserCredentials credentials) {
        // Every DTO of this summary shares its period date and the given id.
        LocalDate taskDate = periodSummaryData.getKey().getPeriodDate();

        List<TaskInstanceResultSummaryDataColumnDTO<?>> dtoList = new ArrayList<TaskInstanceResultSummaryDataColumnDTO<?>>();
        
        Map<String, ?> summaryData = periodSummaryData.getSummaryData();
        
        for (Map.Entry<String, ?> column : summaryData.entrySet()) {
            // The prefixing matches buildColumnsToCreate, so the inserted rows target the columns
            // created earlier.
            String columnName = getPrefixedColumnName(taskInstance, column.getKey());
            TaskInstanceResultSummaryDataColumnDTO<Object> dto = new TaskInstanceResultSummaryDataColumnDTO<Object>();
            
            dto.setTaskInstanceId(taskInstanceId);
            dto.setDate(taskDate);
            dto.setDataColumnDisplayName(columnName);
            // The value is stored as given. Its column type is decided separately in
            // buildColumnsToCreate.
            dto.setValue(column.getValue());

            dtoList.add(dto);            
        }

        return dtoList;
    }

    /**
     * create column for a summary data record
     * @param tableConfig describes schema, table names, etc
     * @param column one column of summary data record
     */
    protected void createSummaryDataColumn(DataTableConfiguration tableConfig, Map.Entry<String, ?> column, String columnName, IUserCredentials credentials) {
        try {
            // The description is the unprefixed map key plus " - Summary Data", while the column
            // itself is named columnName. The type is derived from the entry by
            // defineColumnDataType.
            createColumn(tableConfig, columnName, column.getKey() + " - Summary Data", defineColumnDataType(column), credentials);
        } catch (SQLException sqlex) {
            // The checked SQLException is rethrown unchecked.
            throw new DataException(sqlex);
        }
    }
    
    protected void createSummaryDataColumn(DataTableConfiguration tableConfig, String columnDisplayName, UnitType dataType, IUserCredentials credentials) {
        try {
            // saveSummaries calls this variant, passing the prefixed name. That name becomes both
            // the column name and the base of its description.
            createColumn(tableConfig, columnDisplayName, columnDisplayName + " - Summary Data", dataType, credentials);
        } catch (SQLException sqlex) {
            throw new DataException(sqlex);
        }
    }

    /**
     * Try to persist summary data for all dates
     * @param dtos summary data DTO lists, one per date
     */
    private void saveSummaryDataBatch(Collection<List<TaskInstanceResultSummaryDataColumnDTO<?>>> dtos) {
        try {
            // All per-date lists go to the DAO in one batch call.
            taskInstanceResultSummaryDataColumnDAO.insertMultipleColumnsBatch(dtos);
        } catch (SQLException ex) {
            throw new DataException("Error saving instance result summary data", ex);
        } 
    }

    /**
     * Task Instance Summary Data is considered to be a ONE single table for user.
     * Internally it's split in multiple tables.
     */
    @Override
    protected DataTableConfiguration getDataTableConfiguration(TaskInstance taskInstance) {
        // Each call creates a new configuration keyed only by the task type's short name. All
        // instances of a type therefore share one logical table, however many physical tables lie
        // behind it.
        DataTableConfiguration tableConfiguration = new TaskInstanceResultSummaryDataTableConfiguration(taskInstance.getType().getShortName());
        return tableConfiguration;
    }
    
     /**
     * Unsupported, entity has another signature of {delete}
     */
    @Override
    public void delete(String name, LocalDate date, IUserCredentials credentials) {
        // Summary rows are deleted by task instance and date range, so this name-and-date form
        // always throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    private void checkValidTaskInstanceType(TaskInstance taskInstance) {
        // The type's name is used only in the error message.
        Preconditions.checkArgument(TaskInstance.SUMMARY_DATA_AVAILABLE_TYPES.contains(taskInstance.getType()), String.format("Invalid task type: %s", taskInstance.getType().getName()));
    }
    
    /**
     * Maps each prefixed column name to a UnitType inferred from its value. For example, a summary
     * with two entries yields two columns to create.
     */
    private Map<String, UnitType> buildColumnsToCreate(TaskInstance taskInstance, PeriodSummaryData periodSummary) {
        Map<String, Object> data = periodSummary.getSummaryData();
        Map<String, UnitType> temp = Maps.newHashMap();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String colName = getPrefixedColumnName(taskInstance, entry.getKey());
            // defineColumnDataType decides the type from the value itself.
            UnitType unitType = defineColumnDataType(entry.getValue());
            temp.put(colName, unitType);
        }
        return temp;
    }
    /*
     * Copies result summary data within the date range from one task instance to another.
     */
    void copy(TaskInstance taskInstance, Integer fromTaskInstanceId, LocalDate startDate, LocalDate endDate, Integer toTaskInstanceId) {
        // No argument, type or permission checks are done here. The given source and target ids
        // are used as they are.
        LOG.debug("copying task instance (" + fromTaskInstanceId + ") result summary data for date: " + startDate + " to: " + endDate);

        List<DataTableDirectoryDTO> tables = getAllTables(taskInstance);
        
        for (DataTableDirectoryDTO table : tables) {
            try {
                // The copy runs per table, because each table holds part of the instance's
                // columns.
                taskInstanceResultSummaryDataColumnDAO.copy(table.getTableDisplayName(), fromTaskInstanceId, startDate, endDate, toTaskInstanceId);
            } catch (SQLException e) {
                // The first failing table aborts the copy, and the remaining tables are not
                // attempted.
                throw new DataException("Error copying task instance (" + fromTaskInstanceId + ") result summary data for date: " + startDate + " to: " + endDate, e);
            }
        }        
    }
}
