/*
 * Saves, reads, copies and deletes composite asset results of a task instance, where each record
 * is keyed by a period date, an asset and up to ten level names and holds a map of named column
 * values. Public entry points check their arguments and the task type, then check read or write
 * rights through taskInstanceManager and resolve the task instance id; reads return empty
 * collections when reading is not allowed. Database work goes through the injected column DAO,
 * once per table from getAllTables, and most methods rethrow its SQLException as DataException.
 * Columns are written under getPrefixedColumnName and returned under getUnprefixedColumnName, and
 * single-column range reads fetch in 20-day chunks and merge them.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.TaskInstanceResultCompositeAssetDataColumnDAO;
import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.dataaccess.dto.ITaskInstanceResultAssetDataColumnDTO;
import com.teltavo.dataaccess.dto.TaskInstanceResultCompositeAssetDataColumnDTO;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.dataaccess.table.TaskInstanceResultCompositeAssetDataTableConfiguration;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.util.MapUtils;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerTask;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.task.PeriodCompositeAssetData;
import com.teltavo.model.task.PeriodCompositeAssetDataKey;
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

import org.apache.commons.lang3.tuple.Triple;
import org.apache.log4j.Logger;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Fills in the protected hooks of the base manager for composite asset data: inserting rows,
 * removing earlier rows, building the table configuration and deleting by symbol.
 */
public class TaskInstanceResultCompositeAssetDataManager extends AbstractTaskInstanceResultAssetDataManager<PeriodCompositeAssetData> {

	private static final Logger LOG = Logger.getLogger(TaskInstanceResultCompositeAssetDataManager.class);
	/**
	 * All SQL reads, writes, copies and deletes in this class go through this DAO; it is injected,
	 * so it is unset until injection has run.
	 */
	@Inject private TaskInstanceResultCompositeAssetDataColumnDAO taskInstanceResultCompositeAssetDataColumnDAO;

	public TaskInstanceResultCompositeAssetDataManager(){		
		// Hands the base class the "casset" string and the composite asset table type; how the
		// base uses them is decided there.
		super("casset", DataTableType.TASK_INSTANCE_RESULT_COMPOSITE_ASSET);
	}

	/**
	 * Deletes every asset and level combination for the task instance between the two dates, since
	 * the symbol and level filters passed on are both null.
	 */
	public void delete(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
		Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
		Preconditions.checkNotNull(credentials, "username can not be null");
		checkValidTaskInstanceType(taskInstance);
		String assetSymbol = null;
		delete(taskInstance, startDate, endDate, credentials, assetSymbol, null);
	}

	public void delete(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, IUserCredentials credentials, IDataControllerTask.TypeOfData typeOfData) {
		// typeOfData is not used; the call goes straight to the four-argument overload.
		delete(taskInstance, startDate, endDate, credentials);
	}

	public void delete(TaskInstance taskInstance, PeriodCompositeAssetData periodAssetData, IUserCredentials credentials) {
		delete(taskInstance, periodAssetData, credentials, (IDataControllerTask.TypeOfData)null);
	}

	/**
	 * Deletes one record's slice: a single day (start and end are both the key's period date), the
	 * key's asset symbol and its level names turned into a level map.
	 */
	public void delete(TaskInstance taskInstance, PeriodCompositeAssetData periodAssetData, IUserCredentials credentials, IDataControllerTask.TypeOfData typeOfData) {
		Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
		Preconditions.checkNotNull(credentials, "username can not be null");
		Preconditions.checkNotNull(periodAssetData, "periodAssetData cannot be null");
		checkValidTaskInstanceType(taskInstance);
		LocalDate startDate = periodAssetData.getKey().getPeriodDate();
		String assetSymbol = periodAssetData.getKey().getAsset().getSymbol();
		Map<String, String> levels = getLevelsAsMap(periodAssetData.getKey().getLevelNamesAsList());
		delete(taskInstance, startDate, startDate, credentials, assetSymbol, levels);
	}

	/**
	 * Maps array index i to key "level{i+1}", for example {"a","b"} becomes {level1=a, level2=b};
	 * a null array gives null, an empty array gives an empty map, and names past the tenth are
	 * left out.
	 */
	private Map<String, String> getLevelsAsMap(String[] levelNames) {
		final Map<String, String> resultMap = com.google.common.collect.Maps.newHashMap();
		if(levelNames == null){
			return null;
		}
		if(levelNames.length>=1){
			resultMap.put("level1", levelNames[0]);
		}
		if(levelNames.length>=2){
			resultMap.put("level2", levelNames[1]);
		}
		if(levelNames.length>=3){
			resultMap.put("level3", levelNames[2]);
		}
		if(levelNames.length>=4){
			resultMap.put("level4", levelNames[3]);
		}
		if(levelNames.length>=5){
			resultMap.put("level5", levelNames[4]);
		}
		if(levelNames.length>=6){
			resultMap.put("level6", levelNames[5]);
		}
		if(levelNames.length>=7){
			resultMap.put("level7", levelNames[6]);
		}
		if(levelNames.length>=8){
			resultMap.put("level8", levelNames[7]);
		}
		if(levelNames.length>=9){
			resultMap.put("level9", levelNames[8]);
		}
		if(levelNames.length>=10){
			resultMap.put("level10", levelNames[9]);
		}
		return resultMap;
	}
	
	/**
	 * Checks write rights first, then resolves the id; a null id is reported as a write permission
	 * violation naming the user and the task instance with its type name.
	 */
	private void delete(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, IUserCredentials credentials, String assetSymbol, Map<String, String> levels) {
		taskInstanceManager.validateCanWrite(taskInstance, credentials);
		Integer taskInstanceId = taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
		if (taskInstanceId == null) {
			throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE, taskInstance.getName() + " of type " + taskInstance.getType().getName());
		}
		delete(taskInstance, taskInstanceId, startDate, endDate, assetSymbol, levels);
	}
	
	/**
	 * Runs the same delete on each table of the task instance in turn; the first SQLException
	 * stops the loop, so tables already processed stay deleted while later ones are not touched.
	 */
	void delete(TaskInstance taskInstance, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, String assetSymbol, Map<String, String> levels) {
		LOG.debug("deleting task instance (" + taskInstanceId + ") result asset data for date: " + startDate + " to: " + endDate);
		List<DataTableDirectoryDTO> tables = getAllTables(taskInstance);
		for (DataTableDirectoryDTO table : tables) {
			try {
				taskInstanceResultCompositeAssetDataColumnDAO.delete(table.getTableDisplayName(), taskInstanceId, startDate, endDate, assetSymbol, levels);
			} catch (SQLException e) {
				throw new DataException("Error deleting task instance (" + taskInstanceId + ") result asset data for date: " + startDate + " to: " + endDate, e);
			}
		}
	}

	/**
	 * Removes a date range across all symbols and levels by passing null for both filters, the
	 * same way the whole-range public delete does.
	 */
	private void deleteBetweenDates(TaskInstance taskInstance, Integer taskInstanceId, LocalDate startDate, LocalDate endDate) {
		delete(taskInstance, taskInstanceId, startDate, endDate, null,null);
	}
	
	public void save(TaskInstance taskInstance, PeriodCompositeAssetData periodAssetData, IUserCredentials credentials) {
		// Wraps the single record in a set and uses the save path, where the flag given to the
		// shared routine is false.
		doSaveOrReplaceResultAssetData(taskInstance, Sets.newHashSet(periodAssetData), false, credentials);
	}

	public void saveSet(TaskInstance taskInstance, Set<? extends PeriodCompositeAssetData> periodAssetData, IUserCredentials credentials) {
		saveSet(taskInstance, periodAssetData, credentials, (IDataControllerTask.TypeOfData)null);
	}

	public void saveSet(TaskInstance taskInstance, Set<? extends PeriodCompositeAssetData> periodAssetData, IUserCredentials credentials, IDataControllerTask.TypeOfData typeOfData) {
		doSaveOrReplaceResultAssetData(taskInstance, periodAssetData, false, credentials);
	}

	public void replaceAssetDataSet(TaskInstance taskInstance, Set<? extends PeriodCompositeAssetData> periodAssetData, IUserCredentials credentials, IDataControllerTask.TypeOfData typeOfData) {
		// Same as saveSet except that it passes true to doSaveOrReplaceResultAssetData; typeOfData
		// is not forwarded.
		doSaveOrReplaceResultAssetData(taskInstance, periodAssetData, true, credentials);
	}

	public void replaceAssetDataSet(TaskInstance taskInstance, Set<? extends PeriodCompositeAssetData> periodAssetData, IUserCredentials credentials) {
		replaceAssetDataSet(taskInstance, periodAssetData, credentials, (IDataControllerTask.TypeOfData)null);
	}

	/**
	 * Reads every column (null column filter) for the date range, the given asset and the level
	 * filter, then folds the rows into one PeriodCompositeAssetData per date, asset and level
	 * combination; without read rights it returns an empty set.
	 */
	public Collection<PeriodCompositeAssetData> getAssetData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, Asset asset, String[] levels, IUserCredentials credentials) {
		Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
		Preconditions.checkNotNull(credentials, "username can not be null");
		checkValidTaskInstanceType(taskInstance);
		if (!taskInstanceManager.canRead(taskInstance, credentials)) {
			return Sets.newHashSet();
		}
		Map<String, List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> result = getAssetData(startDate, endDate, asset, taskInstance, credentials,null, getLevelsAsMap(levels));
		Map<Triple<LocalDate, Asset,Map<String,String>>, PeriodCompositeAssetData> assetDataMap = buildPeriodCompositeDataMap(result, taskInstance);
		return assetDataMap.values();
	}
	
	/**
	 * Reads one statistic column in chunks, builds the records, then groups them by period date,
	 * so each map value holds every asset and level combination stored for that day; without read
	 * rights the map is empty.
	 */
	public Map<LocalDate, Set<PeriodCompositeAssetData>> getAssetDataByDate(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, Map<String, String> levels, String statisticName, IUserCredentials credentials) {
		Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
		Preconditions.checkNotNull(credentials, "username can not be null");
		checkValidTaskInstanceType(taskInstance);
		if (!taskInstanceManager.canRead(taskInstance, credentials)) {
			return Maps.newHashMap();
		}
		// With 20-day chunks, a range of 45 days is read as three queries instead of one.
		Integer daysChunkSize = 20;
		Map<String, List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> result = getDTOsInChunks(startDate, endDate, daysChunkSize, taskInstance, levels, credentials, statisticName);
		Map<Triple<LocalDate, Asset, Map<String, String>>, PeriodCompositeAssetData> assetDataMap = buildPeriodCompositeDataMap(result, taskInstance);
		Map<LocalDate, Set<PeriodCompositeAssetData>> finalResult = Maps.newHashMap();
		for (Triple<LocalDate, Asset, Map<String, String>> triple : assetDataMap.keySet()) {
			// The first record for a date starts a new set; later records for the same date are
			// added to it.
			if (finalResult.containsKey(triple.getLeft())) {
				finalResult.get(triple.getLeft()).add(assetDataMap.get(triple));
			} else {
				finalResult.put(triple.getLeft(), Sets.newHashSet(assetDataMap.get(triple)));
			}
		}
		return finalResult;
	}
	
	/**
	 * Turns column-keyed DTO lists into records keyed by date, asset and level map; for example,
	 * DTOs of columns x and y sharing a date, asset and levels end up as one record holding both x
	 * and y.
	 */
	private Map<Triple<LocalDate, Asset, Map<String,String>>, PeriodCompositeAssetData> buildPeriodCompositeDataMap(Map<String, List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> dtoMap, TaskInstance taskInstance) {
		// partitioning of the result
		Map<Triple<LocalDate, Asset, Map<String, String>>, PeriodCompositeAssetData> assetDataMap = new HashMap<>();
		// Assets are looked up by the DTO's primary symbol; a symbol that is not in this map gives
		// a null asset in both the key and the record.
		SortedMap<String, ? extends Asset> assets = assetMgr.getAssetMap();
		for (Map.Entry<String, List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> entry : dtoMap.entrySet()) {
			String column = entry.getKey();
			List<TaskInstanceResultCompositeAssetDataColumnDTO<?>> dtos = entry.getValue();
			for (TaskInstanceResultCompositeAssetDataColumnDTO<?> dto : dtos) {
				LocalDate d = dto.getDate();
				Asset anAsset = assets.get(dto.getPrimarySymbol());
				Triple<LocalDate, Asset, Map<String, String>> key = Triple.of(d, anAsset, dto.getLevelNamesAsMap());
				PeriodCompositeAssetData assetData;
				if (assetDataMap.containsKey(key)) {
					assetData = assetDataMap.get(key);
				} else {
					assetData = new PeriodCompositeAssetData(new PeriodCompositeAssetDataKey(anAsset, d, dto.getLevelNamesAsList()), new HashMap<>());
					assetDataMap.put(key, assetData);
				}
				// Values are stored under the unprefixed column name; a second DTO with the same
				// key and column overwrites the first value.
				assetData.getAssetData().put(getUnprefixedColumnName(taskInstance, column), dto.getValue());
			}
		}
		return assetDataMap;
	}
	
	/**
	 * Queries each table of the task instance and merges the column maps through
	 * MapUtils.mergeAssetData; an unknown task instance id gives an empty map, and a null asset
	 * passes a null symbol to the DAO.
	 */
	private Map<String, List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> getAssetData(LocalDate startDate, LocalDate endDate, Asset asset, TaskInstance taskInstance, IUserCredentials credentials, List<String> columnDisplayNameFilter, Map<String, String> levels) {
		Integer taskInstanceId = taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
		if (taskInstanceId == null) {
			return Maps.newHashMap();
		}
		String assetSymbol = null;
		if(asset != null){
			assetSymbol = asset.getSymbol();
		}
		Map<String, List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> result = Maps.newHashMap();
		List<DataTableDirectoryDTO> tables = getAllTables(taskInstance);
		for (DataTableDirectoryDTO table : tables) {
			try {
				Map<String, List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> columnsPerTable = taskInstanceResultCompositeAssetDataColumnDAO.findMultipleColumnsByKey(table.getTableDisplayName(), columnDisplayNameFilter, taskInstanceId, startDate, endDate, assetSymbol,levels);
				MapUtils.mergeAssetData(result, columnsPerTable);
			} catch (SQLException e) {
				throw new DataException("Error reading task instance (" + taskInstanceId + ") result asset data for dates: " + startDate + " to: " + endDate + " for asset: " + assetSymbol, e);
			}
		}
		return result;
	}	


	/**
	 * Reuses the chunked DTO read, then reshapes the result by date through
	 * buildLocalDateResultMap using the prefixed column name, since the DTO map is keyed by stored
	 * column names.
	 */
	private Map<LocalDate, Map<String, ?>> getAssetDataInChunks(LocalDate startDate, LocalDate endDate, Integer daysChunkSize, TaskInstance taskInstance, Map<String, String> levels, IUserCredentials credentials, String columnDisplayName) {
		Map<String, ?> stringDtosMap = getDTOsInChunks(startDate, endDate, daysChunkSize, taskInstance, levels, credentials, columnDisplayName);
		//prefix column name and build the result the way its expected
		String prefixedColumnDisplayName = getPrefixedColumnName(taskInstance, columnDisplayName);
		Map<LocalDate, Map<String, ?>> dtos = Maps.newHashMap();
		// The unchecked cast relies on getDTOsInChunks returning lists of composite column DTOs,
		// which implement the interface type that buildLocalDateResultMap expects.
		dtos.putAll(buildLocalDateResultMap((Map<String, List<ITaskInstanceResultAssetDataColumnDTO<?>>>) stringDtosMap, prefixedColumnDisplayName));
		return dtos;
	}


	/**
	 * Reads one column over a date range piece by piece; if either bound is null, both missing
	 * bounds come from the stored min and max dates, and a task instance with no id returns an
	 * empty map.
	 */
	private Map<String, List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> getDTOsInChunks(LocalDate startDate, LocalDate endDate, Integer daysChunkSize, TaskInstance taskInstance, Map<String, String> levels, IUserCredentials credentials, String columnDisplayName) {
		// convert from the viewing column to the database column
		String prefixedColumnDisplayName = getPrefixedColumnName(taskInstance, columnDisplayName);
		List<String> columnDisplayNameFilter = Lists.newArrayList(prefixedColumnDisplayName);
		
		Map<String, LocalDate> latestAndEarliestDates = null;
		if (startDate == null || endDate == null) {
			latestAndEarliestDates = getLatestAndEarliestDates(taskInstance, credentials);
			if (latestAndEarliestDates == null) {
				return Maps.newHashMap();
			}
		}
		
		LocalDate latest = (endDate != null) ? endDate : latestAndEarliestDates.get("maxdate");
		LocalDate earliest = (startDate != null) ? startDate : latestAndEarliestDates.get("mindate");
		// The chunk step is the smaller of the whole span and daysChunkSize, so a short range is
		// read in a single query.
		int daysBetween = Days.daysBetween(earliest, latest).getDays();
		Integer daysInterval = daysBetween < daysChunkSize ? daysBetween : daysChunkSize;
		Map<String, List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> stringDtosMap = Maps.newHashMap();
		Map<String, List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> assetData = Maps.newHashMap();
		LocalDate from = earliest;
		LocalDate to = from.plusDays(daysInterval);
		// Each chunk covers from through from+step inclusive, and the next chunk starts the day
		// after. For example, with days 0 to 45 and a step of 20, the loop reads 0..20 and 21..41,
		// and the tail step reads 42..45.
		while (latest.isAfter(to)) {
			assetData = getAssetData(from, to, null, taskInstance, credentials, columnDisplayNameFilter,levels);
			MapUtils.mergeAssetData(stringDtosMap, assetData);
			from = to.plusDays(1);
			to = from.plusDays(daysInterval);
		}
		// Reads the last partial chunk up to latest; when start is after end the step is negative,
		// the loop never runs, from is already past latest and the result is empty.
		if (from.isBefore(latest) || from.isEqual(latest)) {
			assetData = getAssetData(from, latest, null, taskInstance, credentials, columnDisplayNameFilter,levels);
			MapUtils.mergeAssetData(stringDtosMap, assetData);
		}
		return stringDtosMap;
	}
	
	/**
	 * Returns a map whose "mindate" and "maxdate" entries give the stored date bounds across all
	 * tables of the task instance. An unknown task instance id yields null.
	 */
	private Map<String, LocalDate> getLatestAndEarliestDates(TaskInstance taskInstance, IUserCredentials credentials) {
		Integer taskInstanceId = taskInstanceManager.getTaskInstanceId(taskInstance, credentials);
		if (taskInstanceId == null) {
			return null;
		}
		List<DataTableDirectoryDTO> tables = getAllTables(taskInstance);
		List<String> tablesNames = Lists.newArrayList();
		for (DataTableDirectoryDTO table : tables) {
			// The date lookup takes table names, while the per-table reads and deletes pass
			// display names.
			tablesNames.add(table.getTableName());
		}
		try {
			return taskInstanceResultCompositeAssetDataColumnDAO.findLatestAndEarliestDates(taskInstanceId, tablesNames);
		} catch (SQLException e) {
			throw new DataException("ERROR trying to find Latest And Earliest Dates.", e);
		}
	}

    /**
     * Reads one column for one asset over the date range and level filter; checkArgument makes a
     * null argument raise IllegalArgumentException rather than NullPointerException, and without
     * read rights the map is empty.
     */
    public Map<LocalDate, ?> getAssetData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, Asset asset, String columnDisplayName, String[] levels, IUserCredentials credentials) {
    	Preconditions.checkArgument(credentials != null, "username can not be null");
    	Preconditions.checkArgument(taskInstance != null, "taskInstance cannot be null");
    	Preconditions.checkArgument(columnDisplayName != null, "column display name cannot be null");
    	Preconditions.checkArgument(asset != null, "asset cannot be null");
    	checkValidTaskInstanceType(taskInstance);
    	if(!taskInstanceManager.canRead(taskInstance, credentials)){
    		return Maps.newHashMap();
    	}
    	final List<String> columnDispNameFilter = new ArrayList<String>();
    	String prefixedColumnDisplayName = getPrefixedColumnName(taskInstance, columnDisplayName);
    	columnDispNameFilter.add(prefixedColumnDisplayName);
    	Map<String, ?> dtos = getAssetData(startDate, endDate, asset, taskInstance, credentials, columnDispNameFilter,getLevelsAsMap(levels));
    	// The DAO is already filtered by the prefixed column, and filterByColumnDisplayName then
    	// picks that column's DTOs to build the date-keyed result.
    	return filterByColumnDisplayName((Map<String, List<ITaskInstanceResultAssetDataColumnDTO<?>>>) dtos, prefixedColumnDisplayName);
    }
    
    /**
     * Unlike the single-asset read, this one passes no asset, so every asset's values for the
     * column are returned, read in 20-day chunks with null dates filled from the stored bounds.
     */
    public Map<LocalDate, Map<String, ?>> getAllAssetsData(TaskInstance taskInstance, LocalDate startDate, LocalDate endDate, String columnDisplayName, String[] levels, IUserCredentials credentials) {
    	Preconditions.checkNotNull(taskInstance, "taskInstance cannot be null");
    	Preconditions.checkNotNull(credentials, "username can not be null");
    	Preconditions.checkNotNull(columnDisplayName, "column display name cannot be null");
    	checkValidTaskInstanceType(taskInstance);
    	if(!taskInstanceManager.canRead(taskInstance, credentials)){
    		return Maps.newHashMap();
    	}
    	Integer daysChunkSize = 20;
    	return getAssetDataInChunks(startDate, endDate, daysChunkSize, taskInstance, getLevelsAsMap(levels), credentials, columnDisplayName);
    }

	@Override
	protected void insertAssetData(Integer taskInstanceId, TaskInstance taskInstance, Set<? extends PeriodCompositeAssetData> periodAssetData, IUserCredentials credentials) {
		DataTableConfiguration tableConfiguration = getDataTableConfiguration(taskInstance);
		Set<String> columnNames = new HashSet<>();
		for (PeriodCompositeAssetData assetData : periodAssetData) {
			Map<String, ?> summaryData = assetData.getAssetData();
			for (Map.Entry<String, ?> column : summaryData.entrySet()) {
				String columnName = getPrefixedColumnName(taskInstance, column.getKey());
				// columnNames only removes repeats within this call; whether createColumn accepts
				// a column that already exists in the table is left to that method.
				if (!columnNames.contains(columnName)) {
					try {
						// The column description is the unprefixed name followed by " - Composite
						// Asset Data", and the data type comes from defineColumnDataType for that
						// entry.
						createColumn(tableConfiguration, columnName, column.getKey() + " - Composite Asset Data", defineColumnDataType(column), credentials);
					} catch (SQLException sqlex) {
						throw new DataException("Error creating data column: " + column.getKey() + " in table configuration: " + tableConfiguration.toString(), sqlex);
					}
					columnNames.add(columnName);
				}
			}
		}
		Collection<List<TaskInstanceResultCompositeAssetDataColumnDTO<?>>> dtos = Lists.newArrayList();
		for (PeriodCompositeAssetData assetData : periodAssetData) {
			LocalDate taskDate = assetData.getKey().getPeriodDate();
			Asset asset = assetData.getKey().getAsset();
			Map<String, ?> summaryData = assetData.getAssetData();
			// One DTO list per record, with one DTO per column value, each carrying the record's
			// date, asset symbol and the ten level slots read through getLevel(0) to getLevel(9).
			List<TaskInstanceResultCompositeAssetDataColumnDTO<?>> dtoList = Lists.newArrayList();
			for (Map.Entry<String, ?> column : summaryData.entrySet()) {
				String columnName = getPrefixedColumnName(taskInstance, column.getKey());
				TaskInstanceResultCompositeAssetDataColumnDTO<Object> dto = new TaskInstanceResultCompositeAssetDataColumnDTO<>();
				dto.setTaskInstanceId(taskInstanceId);
				dto.setDate(taskDate);
				dto.setPrimarySymbol(asset.getSymbol());
				dto.setDataColumnDisplayName(columnName);
				dto.setValue(column.getValue());
				dto.setLevel1(assetData.getKey().getLevel(0));
				dto.setLevel2(assetData.getKey().getLevel(1));
				dto.setLevel3(assetData.getKey().getLevel(2));
				dto.setLevel4(assetData.getKey().getLevel(3));
				dto.setLevel5(assetData.getKey().getLevel(4));
				dto.setLevel6(assetData.getKey().getLevel(5));
				dto.setLevel7(assetData.getKey().getLevel(6));
				dto.setLevel8(assetData.getKey().getLevel(7));
				dto.setLevel9(assetData.getKey().getLevel(8));
				dto.setLevel10(assetData.getKey().getLevel(9));
				dtoList.add(dto);
			}
			dtos.add(dtoList);
		}
		try {
			// A single batch call receives every record's DTO list; an SQLException is rethrown as
			// DataException.
			taskInstanceResultCompositeAssetDataColumnDAO.insertMultipleColumnsBatch(dtos);
		} catch (SQLException ex) {
			throw new DataException("Error inserting task instance result asset data", ex);
		}
	}

	@Override
	protected void removePreviosData(Integer taskInstanceId, TaskInstance taskInstance, Set<? extends PeriodCompositeAssetData> periodAssetData, boolean cleanupOldData, IUserCredentials credentials) {
		SortedSet<LocalDate> dates = Sets.newTreeSet();
		Set<String> assetSymbols = Sets.newHashSet();
		for (PeriodCompositeAssetData assetData : periodAssetData) {
			PeriodCompositeAssetDataKey key = assetData.getKey();
			dates.add(key.getPeriodDate());
			assetSymbols.add(key.getAsset().getSymbol());
		}
		if (cleanupOldData) {
			// With cleanupOldData, every row between the first and last date is removed whatever
			// its symbol; otherwise only rows of the symbols in the set are removed over that
			// span.
			deleteBetweenDates(taskInstance, taskInstanceId, dates.first(), dates.last());
		} else {
			deleteForSymbols(taskInstance, taskInstanceId, dates.first(), dates.last(), assetSymbols);
		}
	}
	
	@Override
	protected DataTableConfiguration getDataTableConfiguration(TaskInstance taskInstance){
		// A new configuration is built on each call from the task type's short name.
		DataTableConfiguration tableConfiguration = new TaskInstanceResultCompositeAssetDataTableConfiguration(taskInstance.getType().getShortName());
		return tableConfiguration;
	}
	
	@Override
	protected void deleteForSymbols(String tableDisplayName, Integer taskInstanceId, LocalDate startDate, LocalDate endDate, Collection<String> assetSymbols) throws SQLException {
		taskInstanceResultCompositeAssetDataColumnDAO.deleteForSymbols(tableDisplayName, taskInstanceId, startDate, endDate, assetSymbols);
	}
	
	/**
	 * Copies rows of the date range from one task instance id to another, table by table; a
	 * failure stops the loop, so tables processed earlier keep their copied rows.
	 */
	void copy(TaskInstance taskInstance, Integer fromTaskInstanceId, LocalDate startDate, LocalDate endDate, Integer toTaskInstanceId) {
		LOG.debug("copying task instance (" + fromTaskInstanceId + ") result composite asset data for date: " + startDate + " to: " + endDate);
		List<DataTableDirectoryDTO> tables = getAllTables(taskInstance);
		for (DataTableDirectoryDTO table : tables) {
			try {
				taskInstanceResultCompositeAssetDataColumnDAO.copy(table.getTableDisplayName(), fromTaskInstanceId, startDate, endDate, toTaskInstanceId);
			} catch (SQLException e) {
				throw new DataException("Error copying task instance (" + fromTaskInstanceId + ") result composite asset data for date: " + startDate + " to: " + endDate, e);
			}
		}
	}
}
