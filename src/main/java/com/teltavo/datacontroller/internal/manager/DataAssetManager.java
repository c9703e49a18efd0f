/*
 * Records which asset symbols have a row for each table display name and date. Reads can go
 * through an in-memory cache keyed by the pair (table display name, date), which is on only when
 * the system property dataAssetCache equals "true" (case ignored) at construction.
 * insertDataAssetRecords reads the existing rows through the same lookup, inserts rows only for
 * symbols not yet present, and then stores the merged list in the cache. Later reads of that pair
 * are then served from the cache without a query.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.DataAssetDAO;
import com.teltavo.dataaccess.dto.DataAssetDTO;
import com.teltavo.datacontroller.internal.util.DataAssetUtil;
import com.teltavo.model.asset.Asset;
import com.teltavo.utils.cache.CacheHandler;
import com.teltavo.utils.cache.CacheMap;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class DataAssetManager {

	private static final Logger LOG = Logger.getLogger(DataAssetManager.class);
	private static final String DACACHE_TMPL = "DataAsset CACHE %s - table '%s' for date '%s'";

	private final DataTableDirectoryManager dataTableDirMgr;
	private final DataAssetDAO dataAssetDAO;

	// Asset/Date cache: can store up to 9125 different Date/TableDisplayName combinations.
	private final CacheMap<Pair<String, LocalDate>, List<DataAssetDTO>> dataAssetCache;
	/**
	 * Starts false and is set only in the constructor, so changing the property afterwards has no
	 * effect on an existing instance.
	 */
	private boolean dataAssetCacheEnabled;

	@Inject
	public DataAssetManager(DataTableDirectoryManager dataTableDirMgr,
			DataAssetDAO dataAssetDAO, CacheHandler cacheHandler) {
		this.dataTableDirMgr = dataTableDirMgr;
		this.dataAssetDAO = dataAssetDAO;
		// The cache is named after this class and sized for 9125 entries.
		this.dataAssetCache = cacheHandler.createCacheMap(getClass().getName(), 9125);
		String dataAssetCacheProp = System.getProperty("dataAssetCache", "false");
		if ("true".equalsIgnoreCase(dataAssetCacheProp)) {
			LOG.info("DataAsset cache enabled (requires more memory, but runs faster in most usage scenarios)");
			this.dataAssetCacheEnabled = true;
		}
	}

	public List<DataAssetDTO> getExistingDataAssetsForTableAndDate(String tableDisplayName, LocalDate date)
			throws SQLException {
		// An unknown table returns a new empty list without touching the DAO or the cache, so
		// nothing is cached for it.
		if (!dataTableDirMgr.tableExists(tableDisplayName)) {
			return Lists.newArrayList();
		}

		Pair<String, LocalDate> tableDate = Pair.of(tableDisplayName, date);
		List<DataAssetDTO> existingDataAssets;
		LOG.debug("dataAssetCacheEnabled - " + dataAssetCacheEnabled);
		boolean foundInCache = false;
		if (dataAssetCacheEnabled) {
			existingDataAssets = dataAssetCache.get(tableDate);
			// Only null counts as a miss, so an empty list cached earlier is a hit and avoids a
			// query.
			if (existingDataAssets == null) {
				LOG.debug(dataAssetCacheMsg("MISS (cache enabled)", tableDisplayName, date));
				existingDataAssets = dataAssetDAO.findAllByDate(tableDisplayName, date);
			} else {
				foundInCache = true;
				LOG.debug(dataAssetCacheMsg("HIT (cache enabled)", tableDisplayName, date));
			}
		} else {
			LOG.debug(dataAssetCacheMsg("MISS (cache disabled)", tableDisplayName, date));
			existingDataAssets = dataAssetDAO.findAllByDate(tableDisplayName, date);
		}

		// A miss with the cache on stores the DAO result, so the next call for the same table and
		// date is a hit.
		if (dataAssetCacheEnabled && !foundInCache) {
			LOG.debug("Populating DataAsset cache for tableName '" + 
					tableDisplayName + "' and date '" + date  +
					"' (" + existingDataAssets.size() + " entries)");
			dataAssetCache.put(tableDate, existingDataAssets);
		}

		return existingDataAssets;
	}

	private static String dataAssetCacheMsg(String hitOrMiss, String tableName, LocalDate date) {
		return String.format(DACACHE_TMPL, hitOrMiss, tableName, date);
	}

	public void insertDataAssetRecords(LocalDate date, Set<Asset> assets, String tableDisplayName) throws SQLException {
		LOG.debug("insertDataAssetRecords");
		
		Pair<String, LocalDate> tableDate = Pair.of(tableDisplayName, date);
		// If the table does not exist this is empty, and every asset gets a new row.
		List<DataAssetDTO> existingDataAssets = getExistingDataAssetsForTableAndDate(tableDisplayName, date);
		Set<String> existingSymbols = DataAssetUtil.getSymbolsFromDataAssetDTOs(existingDataAssets);
		List<DataAssetDTO> dataAssetDTOs = Lists.newArrayList();

		// Symbols are checked only against rows that already exist, not against DTOs added earlier
		// in this loop.
		for (Asset asset : assets) {
			if (!existingSymbols.contains(asset.getSymbol())) {
				DataAssetDTO dto = new DataAssetDTO();
				dto.setPrimarySymbol(asset.getSymbol());
				dto.setDate(date);
				dto.setTableDisplayName(tableDisplayName);
				dataAssetDTOs.add(dto);
			}
		}

		// An empty batch is skipped, so calling with only known symbols issues no insert.
		if (!dataAssetDTOs.isEmpty()) {
			LOG.debug("insert dataAssetDTOs");
			dataAssetDAO.insertBatch(dataAssetDTOs);
			LOG.debug("Asset/Date rows ("+ dataAssetDTOs.size() + ") are inserted for tableDisplayName " + tableDisplayName);
		}

		if (dataAssetCacheEnabled) {
			// Builds a new list from the existing and inserted rows and replaces the cache entry
			// with it. This happens even when nothing was inserted.
			List<DataAssetDTO> updatedDataAssets = Lists.newArrayList(existingDataAssets);
			updatedDataAssets.addAll(dataAssetDTOs);
			dataAssetCache.put(tableDate, updatedDataAssets);
		}
	}
}
