/*
 * Keeps per-asset, per-date result values for a task instance, spread over the tables that
 * getAllTables returns, and supports reading, deleting, saving, replacing and copying them. Column
 * names are stored with a task-instance prefix from getPrefixedColumnName and have it removed
 * again when values are returned as PeriodAssetData maps. Each read finds the task instance id,
 * queries every table through the DAO with optional date, symbol and column filters, and merges
 * the results per column. Public writes and deletes call validateCanWrite, which is expected to
 * reject the caller. Public reads instead return an empty result when canRead is false. Each
 * SQLException is rethrown as a DataException.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.TaskInstanceResultAssetDataColumnDAO;
import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.dataaccess.dto.ITaskInstanceResultAssetDataColumnDTO;
import com.teltavo.dataaccess.dto.TaskInstanceResultAssetDataColumnDTO;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.dataaccess.table.TaskInstanceResultAssetDataTableConfiguration;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.util.MapUtils;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerTask;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.task.PeriodAssetData;
import com.teltavo.model.task.PeriodAssetDataKey;
import com.teltavo.model.task.TaskInstance;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Works on PeriodAssetData items, each keyed by an asset and a period date and carrying a map from
 * column name to value.
 */
public class TaskInstanceResultAssetDataManager extends AbstractTaskInstanceResultAssetDataManager<PeriodAssetData>
{
	private static final Logger LOG = Logger.getLogger(TaskInstanceResultAssetDataManager.class);
	
    /**
     * Every SQL statement in this class goes through this DAO, one table at a time.
     */
    @Inject
    private TaskInstanceResultAssetDataColumnDAO taskInstanceResultAssetDataColumnDAO;
 
    public TaskInstanceResultAssetDataManager()
    {
    	super("asset", DataTableType.TASK_INSTANCE_RESULT_ASSET);
    }
    
	//  Delete all TaskInstance Result Asset Data from all date/symbol tables 
	public void delete(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, IUserCredentials credentials)
	{
		Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
		Preconditions.checkNotNull(credentials, "username can not be null");
		checkValidTaskInstanceType(taskInstance);
		// A null symbol is passed down in place of a single asset, the same way the reads pass
		// null when no asset is given.
		String assetSymbol = null;
		delete(taskInstance, startDate, endDate, credentials, assetSymbol);
	}

	public void delete(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, IUserCredentials credentials, IDataControllerTask.TypeOfData typeOfData)
	{
		delete(taskInstance, startDate, endDate, credentials); //ignores TypeOfData
	}

	//  Delete the TaskInstance Result Asset Data for a single asset and date
	public void delete(TaskInstance taskInstance, PeriodAssetData periodAssetData, IUserCredentials credentials)
	{
		// The typeOfData argument is null here and is not used by the overload it goes to.
		delete(taskInstance, periodAssetData, credentials, null);
	}
	
	public void delete(TaskInstance taskInstance, PeriodAssetData periodAssetData, IUserCredentials credentials, IDataControllerTask.TypeOfData typeOfData)
	{
		Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
		Preconditions.checkNotNull(credentials, "username can not be null");
		Preconditions.checkNotNull(periodAssetData, "periodAssetData cannot be null");
		checkValidTaskInstanceType(taskInstance);
		// Start and end are both the period date, so the delete covers one day, limited to this
		// item's asset symbol.
		LocalDate startDate = periodAssetData.getKey().getPeriodDate();
		String assetSymbol = periodAssetData.getKey().getAsset().getSymbol();
		delete(taskInstance, startDate, startDate, credentials, assetSymbol);
	}
	
	/**
	 * The write check runs before the id lookup. A missing id is then reported as a WRITE
	 * permission violation, even though validateCanWrite did not throw.
	 */
	private void delete(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, IUserCredentials credentials, String assetSymbol)
	{
		// Check user can write to the TaskInstance
		taskInstanceManager.validateCanWrite(taskInstance, credentials);
		
		// Delete the result
		Integer taskInstanceId = taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
		if (taskInstanceId == null)
		{
			throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE, taskInstance.getName() + " of type " + taskInstance.getType().getName());
		}
		delete(taskInstance, taskInstanceId, startDate, endDate, assetSymbol);
	}
	
	/**
	 * Package-private and without a permission check, so callers must have checked access already.
	 * Tables are processed in list order, and the first SQLException stops the loop, leaving the
	 * remaining tables untouched.
	 */
	void delete (TaskInstance taskInstance, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, String assetSymbol)
	{
		LOG.debug("deleting task instance (" + taskInstanceId + ") result asset data for date: " + startDate + " to: " + endDate);
		
		List<DataTableDirectoryDTO> tables = getAllTables(taskInstance);
		for (DataTableDirectoryDTO table : tables)
		{
			try
			{
				taskInstanceResultAssetDataColumnDAO.delete(table.getTableDisplayName(), taskInstanceId, startDate, endDate, assetSymbol);
			} catch (SQLException e)
			{
				throw new DataException("Error deleting task instance (" + taskInstanceId + ") result asset data for date: " + startDate + " to: " + endDate, e);
			}
		}
	}
	
	/**
	 * Passes a null symbol so the range is deleted for every asset, not just selected ones.
	 */
	private void deleteBetweenDates(TaskInstance taskInstance, Integer taskInstanceId, LocalDate startDate, LocalDate endDate)
	{
		delete(taskInstance, taskInstanceId, startDate, endDate, null);
	}


	public void save(TaskInstance taskInstance, PeriodAssetData periodAssetData, IUserCredentials credentials)
	{
		// Wraps the single item in a one-element set and passes false, the same flag that saveSet
		// uses.
		doSaveOrReplaceResultAssetData(taskInstance, Sets.newHashSet(periodAssetData), false, credentials);
	}

	public void saveSet(TaskInstance taskInstance, Set<? extends PeriodAssetData> periodAssetData, IUserCredentials credentials)
	{
		saveSet(taskInstance, periodAssetData, credentials, null);
	}

	public void saveSet(TaskInstance taskInstance, Set<? extends PeriodAssetData> periodAssetData, IUserCredentials credentials, IDataControllerTask.TypeOfData typeOfData)
	{
		// typeOfData is accepted but not passed on.
		doSaveOrReplaceResultAssetData(taskInstance, periodAssetData, false, credentials);
	}
	
	public void replaceAssetDataSet(TaskInstance taskInstance, Set<? extends PeriodAssetData> periodAssetData, IUserCredentials credentials, IDataControllerTask.TypeOfData typeOfData)
	{
		// Differs from saveSet only in passing true to the shared save routine.
		doSaveOrReplaceResultAssetData(taskInstance, periodAssetData, true, credentials);
	}

	public void replaceAssetDataSet(TaskInstance taskInstance, Set<? extends PeriodAssetData> periodAssetData, IUserCredentials credentials)
	{
		replaceAssetDataSet(taskInstance, periodAssetData, credentials, null);
	}
	
	/**
	 * Groups rows by date and asset. For example, if column a has rows (d1, X) and (d1, Y) and
	 * column b has (d1, X), the result is two items: (d1, X) holding a and b, and (d1, Y) holding
	 * only a.
	 */
	public Collection<PeriodAssetData> getAssetData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, Asset asset, IUserCredentials credentials)
	{
	    // Preconditions - taskInstance and credentials cannot be null
	    Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
	    Preconditions.checkNotNull(credentials, "username can not be null");
	    checkValidTaskInstanceType(taskInstance);
	    
	    // Check user can read from the TaskInstance - if not, return empty set
	    if (!taskInstanceManager.canRead(taskInstance, credentials))
	    {
	    	// Unreadable data yields an empty set rather than an exception.
	    	return Sets.newHashSet();
	    }
	    
	    // The null column filter asks the DAO for every column.
	    Map<String, List<TaskInstanceResultAssetDataColumnDTO<?>>> result = getAssetData(startDate, endDate, asset, taskInstance, credentials, null);
	    
	    // Transform the results to a PeriodAssetData set
	    Map<Pair<LocalDate, Asset>, PeriodAssetData> assetDataMap = new HashMap<Pair<LocalDate, Asset>, PeriodAssetData>();
	    SortedMap<String, ? extends Asset> assets = assetMgr.getAssetMap();
	    for (Map.Entry<String, List<TaskInstanceResultAssetDataColumnDTO<?>>> entry : result.entrySet())
		{
			String column= entry.getKey();
			List<TaskInstanceResultAssetDataColumnDTO<?>> dtos = entry.getValue(); 
			for (TaskInstanceResultAssetDataColumnDTO<?> dto : dtos)
			{
				LocalDate d = dto.getDate();
				// The asset comes from the asset manager's map by symbol. A symbol missing from
				// that map gives a null asset in both the pair key and the PeriodAssetDataKey.
				Asset anAsset = assets.get(dto.getPrimarySymbol());
				Pair<LocalDate, Asset> key = Pair.of(d, anAsset);
				PeriodAssetData assetData;
				if (assetDataMap.containsKey(key))
				{
					assetData = assetDataMap.get(key);
				}
				else
				{
					assetData = new PeriodAssetData(new PeriodAssetDataKey(anAsset, d), new HashMap<String, Object>());
					assetDataMap.put(key, assetData);
				}
				// Keys in the returned map lose the task-instance prefix. A second row for the
				// same date, asset and column would overwrite the first.
				assetData.getAssetData().put(getUnprefixedColumnName(taskInstance, column), dto.getValue());
			}
		}
		return assetDataMap.values();
	}
	
	/**
	 * Returns a map keyed by the prefixed column display name. Each table's columns are merged in
	 * through MapUtils.mergeAssetData, so a column present in several tables gets combined under
	 * one key.
	 */
	private Map<String, List<TaskInstanceResultAssetDataColumnDTO<?>>> getAssetData(LocalDate startDate, LocalDate endDate, Asset asset, TaskInstance taskInstance, IUserCredentials credentials, List<String> columnDisplayNameFilter)
	{
		// Prepare parameters
		Integer taskInstanceId = taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
		// Unlike the delete path, a missing id is not an error on reads.
		if (taskInstanceId == null)
		{
			// Task Instance has not yet been created so cannot have any asset data
			return Maps.newHashMap();
		}
		String assetSymbol = null;
		if (asset != null)
		{
			assetSymbol = asset.getSymbol();
		}
		
		// Get the results from all tables and merge any common columns together
	    Map<String, List<TaskInstanceResultAssetDataColumnDTO<?>>> result = Maps.newHashMap();
		
	    List<DataTableDirectoryDTO> tables = getAllTables(taskInstance);
		
		for (DataTableDirectoryDTO table : tables)
		{
		    try
			{
		    	Map<String, List<TaskInstanceResultAssetDataColumnDTO<?>>> columnsPerTable = taskInstanceResultAssetDataColumnDAO.findMultipleColumnsByKey (table.getTableDisplayName(), columnDisplayNameFilter, taskInstanceId, startDate, endDate, assetSymbol);
		    	MapUtils.mergeAssetData(result, columnsPerTable);
			}
			catch (SQLException e)
			{
				throw new DataException("Error reading task instance (" + taskInstanceId + ") result asset data for dates: " + startDate + " to: " + endDate + " for asset: " + assetSymbol, e);
			}
		}
		return result;
		
	}
	
	/**
	 * Splits the date range into consecutive, non-overlapping queries of daysInterval + 1 days
	 * each, and merges the date-keyed maps they produce. For example, with earliest day 0, latest
	 * day 45 and chunk 20, the queries cover days 0–20 and 21–41, and the final step covers 42–45.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<LocalDate, Map<String, ?>> getAssetDataInChunks(LocalDate startDate, LocalDate endDate, Integer daysChunkSize, TaskInstance taskInstance, IUserCredentials credentials, String columnDisplayName)
	{
		String prefixedColumnDisplayName = getPrefixedColumnName(taskInstance, columnDisplayName);
		List<String> columnDisplayNameFilter = Lists.newArrayList(prefixedColumnDisplayName);
		
		Map<String, LocalDate> latestAndEarliestDates = null;
		// A null bound on either side is filled from the stored minimum or maximum date, so giving
		// only one bound still works.
		if (startDate == null || endDate == null)
		{
			latestAndEarliestDates = getLatestAndEarliestDates(taskInstance, credentials);
			if (latestAndEarliestDates == null)
			{
				// Task Instance has not yet been created so cannot have any asset data
				return Maps.newHashMap();
			}
		}
		
		// Relies on the DAO map using the keys mindate and maxdate.
		LocalDate earliest = startDate != null ? startDate:latestAndEarliestDates.get("mindate");
		LocalDate latest = endDate != null ? endDate: latestAndEarliestDates.get("maxdate");
				
		int daysBetween = Days.daysBetween(earliest, latest).getDays();
		// When the range is shorter than the chunk, to lands exactly on latest, the loop is
		// skipped, and the final step makes a single query.
		Integer daysInterval = daysBetween < daysChunkSize ? daysBetween : daysChunkSize;
				
		Map<LocalDate, Map<String, ?>> dtos = Maps.newHashMap();

		LocalDate from = earliest;
		LocalDate to = from.plusDays(daysInterval);
		while (latest.isAfter(to))
		{
			// first get the current interval
			dtos.putAll(buildLocalDateResultMap((Map<String, List<ITaskInstanceResultAssetDataColumnDTO<?>>>) (Map) getAssetData(from, to, null, taskInstance, credentials, columnDisplayNameFilter), prefixedColumnDisplayName));
			
			// next interval 
			from = to.plusDays(1);
			// Starting the next chunk the day after the previous end keeps chunks from
			// overlapping, so putAll never overwrites a date from an earlier chunk.
			to = from.plusDays(daysInterval);
		}
		
		// Covers the remaining tail from from to latest, including the case where only one day is
		// left.
		if (from.isBefore(latest) || from.isEqual(latest))
			dtos.putAll(buildLocalDateResultMap((Map<String, List<ITaskInstanceResultAssetDataColumnDTO<?>>>) (Map) getAssetData(from, latest, null, taskInstance, credentials, columnDisplayNameFilter), prefixedColumnDisplayName));
				
		return dtos;
	}
	
	/**
	 * Returns null when the task instance has no id yet, which tells getAssetDataInChunks there is
	 * nothing to read. Unlike the other DAO calls here, this one is given physical table names
	 * (getTableName) rather than display names.
	 */
	private Map<String, LocalDate> getLatestAndEarliestDates(TaskInstance taskInstance, IUserCredentials credentials)
	{
		Integer taskInstanceId = taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
		if (taskInstanceId == null)
		{
			return null;
		}

		List<DataTableDirectoryDTO> tables = getAllTables(taskInstance);
		List<String> tablesNames = Lists.newArrayList();
		for (DataTableDirectoryDTO table : tables)
			tablesNames.add(table.getTableName());
		
		try 
		{
			return taskInstanceResultAssetDataColumnDAO.findLatestAndEarliestDates(taskInstanceId, tablesNames);
		} catch (SQLException e) {
			throw new DataException("ERROR trying to find Latest And Earliest Dates.", e);
		}
	}
	
	/**
	 * Reads one column for one asset. The column name is prefixed before filtering, and the
	 * per-column map is reshaped by filterByColumnDisplayName into values keyed by date.
	 */
	@SuppressWarnings("unchecked")
	public Map<LocalDate, ?> getAssetData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, Asset asset, String columnDisplayName, IUserCredentials credentials)
	{
	    /// Preconditions
	    Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
	    Preconditions.checkNotNull(credentials, "username can not be null");
	    Preconditions.checkNotNull(asset, "asset cannot be null");
	    Preconditions.checkNotNull(columnDisplayName, "column display name cannot be null");
	    checkValidTaskInstanceType(taskInstance);
	    
	    // Check user can read from the TaskInstance - if not, return empty map
	    if (!taskInstanceManager.canRead(taskInstance, credentials))
	    {
	    	// Same rule as the set-returning read: no read access gives an empty result, not an
	    	// exception.
	    	return Maps.newHashMap();
	    }	
	    
	    String prefixedColumnDisplayName = getPrefixedColumnName(taskInstance, columnDisplayName);
	    List<String> columnDisplayNameFilter = new ArrayList<String>(); 
	    columnDisplayNameFilter.add(prefixedColumnDisplayName);

	    Map<String, ?> dtos = getAssetData(startDate, endDate, asset, taskInstance, credentials, columnDisplayNameFilter);
	    
	    return filterByColumnDisplayName((Map<String, List<ITaskInstanceResultAssetDataColumnDTO<?>>>) dtos, prefixedColumnDisplayName);
	}
	
	/**
	 * Reads one column for every asset over the range. A null start or end date is taken from the
	 * stored data.
	 */
	public Map<LocalDate, Map<String, ?>> getAllAssetsData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, String columnDisplayName, IUserCredentials credentials)
	{
	    /// Preconditions
	    Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
	    Preconditions.checkNotNull(credentials, "username can not be null");
	    Preconditions.checkNotNull(columnDisplayName, "column display name cannot be null");
	    checkValidTaskInstanceType(taskInstance);
	    
	    // Check user can read from the TaskInstance - if not, return empty map
	    if (!taskInstanceManager.canRead(taskInstance, credentials))
	    {
	    	return Maps.newHashMap();
	    }	
	    
	    // With a chunk of 20, each query spans at most 21 days inclusive.
	    final int daysChunkSize = 20;
	    
        // no need to pass a valid asset, this method will forcefully get all the assets for these dates
	    return getAssetDataInChunks(startDate, endDate, daysChunkSize, taskInstance, credentials, columnDisplayName);
	}


	/**
	 * Works in two passes. The first creates each prefixed column once across all items; its type
	 * comes from defineColumnDataType on the first entry seen with that name. The second builds
	 * one DTO list per item and sends them all in one batch. Columns are created before any
	 * insert, so the batch only names columns that createColumn was asked to create.
	 */
	@Override
	protected void insertAssetData(Integer taskInstanceId, TaskInstance taskInstance, Set<? extends PeriodAssetData> periodAssetData, IUserCredentials credentials)
	{
		// Builds a new configuration from the task instance type's short name, as
		// getDataTableConfiguration does on every call.
		DataTableConfiguration tableConfiguration = getDataTableConfiguration(taskInstance);
		
		Set<String> columnNames = new HashSet<String>();
		
		// Create each data column once
		for (PeriodAssetData assetData : periodAssetData)
		{
			Map<String, ?> summaryData = assetData.getAssetData();
			
			
			for (Map.Entry<String, ?> column : summaryData.entrySet())
			{
				String columnName = getPrefixedColumnName(taskInstance, column.getKey());
				// The set tracks prefixed names, so a column shared by many items leads to only
				// one createColumn call.
				if (!columnNames.contains(columnName)) {
					
					try
					{
						// create column in this table
						createColumn(tableConfiguration, columnName, column.getKey() + " - Asset Data", defineColumnDataType(column), credentials);
					}
					catch (SQLException sqlex)
					{
						throw new DataException("Error creating data column: " + column.getKey() + " in table configuration: " + tableConfiguration.toString(), sqlex);
					}
					
					columnNames.add(columnName);
				}
			}	
		}
		
		//Insert values into each data table
		Collection<List<TaskInstanceResultAssetDataColumnDTO<?>>> dtos = Lists.newArrayList();
		for (PeriodAssetData assetData : periodAssetData)
		{
			LocalDate taskDate = assetData.getKey().getPeriodDate();
			Asset asset = assetData.getKey().getAsset();
			Map<String, ?> summaryData = assetData.getAssetData();
			List<TaskInstanceResultAssetDataColumnDTO<?>> dtoList = Lists.newArrayList();
			for (Map.Entry<String, ?> column : summaryData.entrySet())
			{
				// Stored names carry the task-instance prefix, which getAssetData strips again on
				// read.
				String columnName = getPrefixedColumnName(taskInstance, column.getKey()); // prefix the column name with the task instance
				TaskInstanceResultAssetDataColumnDTO<Object> dto = new TaskInstanceResultAssetDataColumnDTO<Object>();
				dto.setTaskInstanceId(taskInstanceId);
				dto.setDate(taskDate);
				dto.setPrimarySymbol(asset.getSymbol());
				dto.setDataColumnDisplayName(columnName);
				dto.setValue(column.getValue());
				dtoList.add(dto);
			}
			dtos.add(dtoList);
		}
		try
		{
			// The whole batch goes to the DAO in a single call, with one list per PeriodAssetData.
			taskInstanceResultAssetDataColumnDAO.insertMultipleColumnsBatch(dtos);
		}
		catch (SQLException ex)
		{
			throw new DataException("Error inserting task instance result asset data", ex);
		}
	}

	/**
	 * Deletes the whole span from the earliest to the latest date, not only the listed dates. For
	 * example, items on days 1 and 5 for symbol X clear days 1–5 for every symbol when
	 * cleanupOldData is true, and days 1–5 for X alone otherwise. The set must not be empty,
	 * because first() on an empty TreeSet throws NoSuchElementException.
	 */
	@Override
	protected void removePreviosData(Integer taskInstanceId, TaskInstance taskInstance, Set<? extends PeriodAssetData> periodAssetData, boolean cleanupOldData, IUserCredentials credentials)
	{
		SortedSet<LocalDate> dates = Sets.newTreeSet();
		Set<String> assetSymbols = Sets.newHashSet();
		for (PeriodAssetData assetData :periodAssetData)
		{
			PeriodAssetDataKey key = assetData.getKey();
			dates.add(key.getPeriodDate());
			assetSymbols.add(key.getAsset().getSymbol());
		}
		if (cleanupOldData)
		{
			// Clean up old data by deleting based on date range from the earliest date to the latest date
			deleteBetweenDates(taskInstance, taskInstanceId, dates.first(), dates.last());
		}
		else
		{
			// Delete data based on date range from the earliest date to the latest date for only symbols specified
			deleteForSymbols(taskInstance, taskInstanceId, dates.first(), dates.last(), assetSymbols);
		}
	}

	@Override
	protected DataTableConfiguration getDataTableConfiguration(TaskInstance taskInstance)
	{
		DataTableConfiguration tableConfiguration = new TaskInstanceResultAssetDataTableConfiguration(taskInstance.getType().getShortName());
		return tableConfiguration;
	}
	
	/**
	 * Deletes the given symbols' rows in a single named table within the date range. Any
	 * SQLException is passed to the caller instead of being wrapped here.
	 */
	@Override
	protected void deleteForSymbols(String tableDisplayName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, Collection<String> assetSymbols) throws SQLException
	{
		taskInstanceResultAssetDataColumnDAO.deleteForSymbols(tableDisplayName, taskInstanceId, startDate, endDate, assetSymbols);
	}

	/**
	 * Package-private with no permission check. For every table of the source task instance, it
	 * copies that instance's rows in the date range to the target id. It stops at the first
	 * failing table.
	 */
	void copy(TaskInstance fromTaskInstance, Integer fromTaskInstanceId, LocalDate startDate, LocalDate endDate, Integer toTaskInstanceId)
	{
		LOG.debug("copying task instance (" + fromTaskInstanceId + ") result asset data for date: " + startDate + " to: " + endDate);
		
		List<DataTableDirectoryDTO> tables = getAllTables(fromTaskInstance);
		for (DataTableDirectoryDTO table : tables)
		{
			try
			{
				// Specify task instance to copy from and task instance to copy to
				taskInstanceResultAssetDataColumnDAO.copy(table.getTableDisplayName(), fromTaskInstanceId, startDate, endDate, toTaskInstanceId);
			} catch (SQLException e)
			{
				throw new DataException("Error copying task instance (" + fromTaskInstanceId + ") result asset data for date: " + startDate + " to: " + endDate, e);
			}
		}
	}
}
