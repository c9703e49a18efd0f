/*
 * Shared base for managers that store task-instance results keyed by asset symbol. A save checks
 * its arguments, returns early on an empty set, checks that the task type allows asset data, and
 * resolves the task-instance id through a write-permission lookup. It then calls the subclass
 * hooks in a fixed order: removal of previous data, then insertion. Deletion by symbol runs over
 * every table found for the instance's table configuration. Two helpers reshape DTOs, grouped by
 * prefixed column name, into per-date maps.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.dataaccess.dto.ITaskInstanceResultAssetDataColumnDTO;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.task.TaskInstance;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public abstract class AbstractTaskInstanceResultAssetDataManager<T> extends AbstractTaskInstanceResultDataManagerTemplate<T> {
    private static final Logger LOG = Logger.getLogger(AbstractTaskInstanceResultAssetDataManager.class);

    @Inject
    protected TaskInstanceManager taskInstanceManager;

    @Inject
    protected AssetManager assetMgr;

    /**
     * Both values go to the parent, which rejects a null or blank type string.
     */
    public AbstractTaskInstanceResultAssetDataManager(String type, DataTableType tableType) {
        super(type, tableType);
    }

    /**
     * Calls the per-table hook once for each table found for the task instance. The first
     * SQLException ends the loop as a DataException, and tables already handled before the failure
     * are not revisited.
     */
    protected void deleteForSymbols(TaskInstance taskInstance, Integer taskInstanceId, LocalDate startDate, LocalDate endDate,
            Collection<String> assetSymbols) {
        LOG.debug("deleting task instance (" + taskInstanceId + ") result asset data for date: " + startDate + " to: " + endDate);      
        List<DataTableDirectoryDTO> tables = getAllTables(taskInstance);
        for (DataTableDirectoryDTO table : tables) {
            try {
                deleteForSymbols(table.getTableDisplayName(), taskInstanceId, startDate, endDate, assetSymbols);
            } catch (SQLException e) {
                throw new DataException("Error deleting task instance (" + taskInstanceId + ") result asset data for date: " + startDate +
                                        " to: " + endDate, e);
            }
        }
    }

    /**
     * Per-table hook; it receives the table's display name, not the directory DTO.
     */
    protected abstract void deleteForSymbols(String tableName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate,
            Collection<String> assetSymbols) throws SQLException;

    @Override
    public void delete(String name, LocalDate date, IUserCredentials credentials) {
        // Deletion by name and date is not supported for this family; rows are removed through
        // deleteForSymbols or the save path instead.
        throw new UnsupportedOperationException();  
    }

    /**
     * Saves task instance asset data 
     * 
     * @param taskInstance The task instance for which the data is to be saved.
     * @param periodAssetData The asset data to save
     * @param wipeOldData whether previously stored data should be wiped
     * @param credentials
     */
    protected void doSaveOrReplaceResultAssetData(TaskInstance taskInstance, Set<? extends T> periodAssetData,
            boolean wipeOldData, IUserCredentials credentials) {
        Preconditions.checkNotNull(taskInstance, INSTANCE_NULL_MSG);
        Preconditions.checkNotNull(credentials, USERNAME_NULL_MSG);
        Preconditions.checkNotNull(periodAssetData, "result cannot be null");
        // An empty set returns before the type and permission checks, so it succeeds even for a
        // task type or user that would otherwise be rejected.
        if (periodAssetData.isEmpty()) {
            LOG.debug("Period Asset data set is empty. Nothing will be saved nor wiped");
            return;
        }
        checkValidTaskInstanceType(taskInstance);
        Integer taskInstanceId = getTaskInstanceIdwithWriterPermissionCheck(taskInstance, credentials);       
        // Removal runs before insertion, so the new rows are written after the subclass has dealt
        // with old data as wipeOldData asks.
        removePreviosData(taskInstanceId, taskInstance, periodAssetData, wipeOldData, credentials);
        insertAssetData(taskInstanceId, taskInstance, periodAssetData, credentials);
    }
   
    protected Integer getTaskInstanceIdwithWriterPermissionCheck(TaskInstance taskInstance, IUserCredentials credentials) {
        Integer taskInstanceId = taskInstanceManager.getTaskInstanceIdWithWritePermissions(taskInstance, credentials);
        // A null id from the task instance manager is read as missing write permission and becomes
        // a PermissionViolationException naming the user, the WRITE action and the task as "name
        // of type typeName".
        if (taskInstanceId == null) {
            throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE,
                    taskInstance.getName()+" of type "+taskInstance.getType().getName());
        }
        return taskInstanceId;
    }
    
    /**
     * Groups the DTOs of one prefixed column by date, then by primary symbol. For example, the
     * DTOs (D1, A, 1.0), (D1, B, 2.0) and (D2, A, 3.0) give {D1: {A: 1.0, B: 2.0}, D2: {A: 3.0}}.
     * A later DTO with the same date and symbol overwrites the earlier value, and a column absent
     * from dtos gives an empty map.
     */
    protected Map<LocalDate, Map<String, ?>> buildLocalDateResultMap( Map<String, List<ITaskInstanceResultAssetDataColumnDTO<?>>> dtos, 
            String prefixedColumnDisplayName){
        Map<LocalDate, Map<String, ?>> result = Maps.newHashMap();
        if(dtos.containsKey(prefixedColumnDisplayName)){
            List<? extends ITaskInstanceResultAssetDataColumnDTO<?>> dtoList = dtos.get(prefixedColumnDisplayName);
            for(ITaskInstanceResultAssetDataColumnDTO<?> dto : dtoList){
                if(result.get(dto.getDate()) == null){
                    Map<String, Object> internalMap = Maps.newHashMap();
                    internalMap.put(dto.getPrimarySymbol(), dto.getValue());
                    result.put(dto.getDate(), internalMap);
                } else {
                    // The cast holds because every inner map in result is created by this method
                    // as a HashMap of String to Object.
                    Map<String, Object> internalMap = (Map<String, Object>)result.get(dto.getDate());
                    internalMap.put(dto.getPrimarySymbol(), dto.getValue());
                }
            }
        }
        return result;
    }
    
    /**
     * Flattens one column to date and value, ignoring the symbol. When several DTOs share a date,
     * the last one in list order wins: (D1, A, 1.0) then (D1, B, 2.0) give {D1: 2.0}.
     */
    protected Map<LocalDate, Object> filterByColumnDisplayName(Map<String, List<ITaskInstanceResultAssetDataColumnDTO<?>>> dtos,
            String prefixedColumnDisplayName) {
        Map<LocalDate, Object> result = new HashMap<>();
        if (dtos.containsKey(prefixedColumnDisplayName)) {
            List<? extends ITaskInstanceResultAssetDataColumnDTO<?>> dtoList = dtos.get(prefixedColumnDisplayName);
            for (ITaskInstanceResultAssetDataColumnDTO<?> dto : dtoList) {
                result.put(dto.getDate(), dto.getValue());
            }
        }
        return result;
    }

    protected void checkValidTaskInstanceType(TaskInstance taskInstance){
        // A type outside ASSET_DATA_AVAILABLE_TYPES raises IllegalArgumentException with the type
        // name formatted into INVALID_TASK_TYPE.
        Preconditions.checkArgument(TaskInstance.ASSET_DATA_AVAILABLE_TYPES.contains(taskInstance.getType()),
                String.format(INVALID_TASK_TYPE, taskInstance.getType().getName()));
    }
    
    protected abstract void insertAssetData(Integer taskInstanceId, TaskInstance taskInstance, Set<? extends T> periodAssetData, IUserCredentials credentials);

    /**
     * Called before insertAssetData with the same arguments plus wipeOldData, which this hook must
     * honour.
     */
    protected abstract void removePreviosData(Integer taskInstanceId, TaskInstance taskInstance, Set<? extends T> periodAssetData,
            boolean wipeOldData, IUserCredentials credentials);

}
