/*
 * Serves the same asset operations as AssetCache without keeping any data: every call reads the
 * DAOs again. get reads the asset row to learn its type, then loads composite or future details
 * from their own DAO. getAll combines composite, future and plain assets. getMap is built from
 * getAll, and getSome from getMap, so each getSome reads all three tables. getIdMap reads the
 * whole asset table as a map.
 */
package com.teltavo.datacontroller.internal.cache.inner;

import com.teltavo.dataaccess.dao.AssetDAO;
import com.teltavo.dataaccess.dao.CompositeAssetDAO;
import com.teltavo.dataaccess.dao.FutureAssetDAO;
import com.teltavo.dataaccess.dto.AssetDTO;
import com.teltavo.dataaccess.dto.CompositeAssetDTO;
import com.teltavo.dataaccess.dto.FutureAssetDTO;
import com.teltavo.datacontroller.internal.util.AssetUtil;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class DisabledAssetCache extends DisabledCache implements IAssetCache{
	private static final Logger LOG = Logger.getLogger(DisabledAssetCache.class);
	
	@Inject
	private AssetDAO assetDAO;
	@Inject
	private CompositeAssetDAO compAssetDAO;
	@Inject
	private FutureAssetDAO futureAssetDAO;
	
	public DisabledAssetCache() {
		super("assets");
	}

	/*
	 * Preconditions: Database session established
	 * Postconditions:
	 * 		Success: Returns the asset object with the given primary symbol; Null if not found
	 * 		Exception: DataException
	 */
	@Override
	public Asset get(String primarySymbol) {
		// This one row decides which DAO supplies the asset. For an unknown symbol, dto is null,
		// both type checks are false, and getAsset(dto) returns null.
		AssetDTO dto = getAsset(primarySymbol);

		if(isCompositeAsset(dto)) {
			// A row typed COMPOSITE with no matching composite record gives null, not a plain
			// asset.
			return getCompositeAsset(primarySymbol);
		}

		if(isFutureAsset(dto)) {
			return getFutureAsset(primarySymbol);
		}
		
		return getAsset(dto);
	}
	
	private Asset getFutureAsset(String primarySymbol) {
		FutureAssetDTO compositeAsset = null;
		try {
			compositeAsset = futureAssetDAO.findById(primarySymbol);
		} catch (SQLException e) {
			throw new DataException("Error retrieving asset "+primarySymbol, e);
		} 
		
		// Returns null when the future table has no record for the symbol.
		return compositeAsset == null ? null : getFutureAsset(compositeAsset);
	}

	private Asset getCompositeAsset(String primarySymbol) {
		CompositeAssetDTO compositeAsset = null;
		try {
			compositeAsset = compAssetDAO.findById(primarySymbol);
		} catch (SQLException e) {
			throw new DataException("Error retrieving asset "+primarySymbol, e);
		} 
		
		return compositeAsset == null ? null : getCompositeAsset(compositeAsset);
	}
	
	@Override
	public Integer getId(String primarySymbol) {
		AssetDTO dto = getAsset(primarySymbol);
		// Returns null for an unknown symbol, the same as AssetCache.getId.
		return dto == null ? null : dto.getAssetId();
	}

	private AssetDTO getAsset(String primarySymbol) {
		AssetDTO assetDTO = null;
		try {
			assetDTO = this.assetDAO.findByPrimarySymbol(primarySymbol);
		} catch (SQLException e) {
			throw new DataException("Error retrieving asset "+primarySymbol, e);
		} 
		return assetDTO;
	}
	
	/*
	 * Preconditions: Database session established
	 * Postconditions:
	 * 		Success: Returns a set containing all of the assets whose primary symbols appear in the given set
	 * 				 of asset primary symbols
	 * 		Exception: DataException
	 */
	@Override
	public Set<Asset> getSome(Set<String> assetSymbols) {
		Set<Asset> assets = new HashSet<Asset>();
		if (assetSymbols.isEmpty()) {
			return assets; 
		}
		
		// Any non-empty request loads every asset through three findAll calls, and then keeps only
		// the requested symbols. Symbols not found are skipped.
		Map<String, Asset> map = getMap();
		for (String symbol: assetSymbols){
			Asset asset = map.get(symbol);
			if (asset != null){
				assets.add(asset);
			}
		}
		
		return assets;
	}

	@Override
	public Set<Asset> getAll() {
		try {
			Set<Asset> all = new HashSet<Asset>();
			// The same three sources and the same type filter as AssetCache.findAll build each
			// asset, so both caches produce the same Asset values.
			for(CompositeAssetDTO dto : compAssetDAO.findAll()) {
				all.add(getCompositeAsset(dto));
			}
			
			for(FutureAssetDTO dto : futureAssetDAO.findAll()) {
				all.add(getFutureAsset(dto));
			}
			
			List<AssetDTO> allAssets = assetDAO.findAll();
			
			for (AssetDTO dto : allAssets) {
				// Rows typed COMPOSITE or FUTURE are skipped because they were already built from
				// their dedicated DAOs.
				if (!isCompositeAsset(dto) && 
					!isFutureAsset(dto)) {
					all.add(getAsset(dto));
				}
			}

			LOG.debug("Done reloading asset cache");
			return all;
		} catch (SQLException e) {
			throw new DataException("Error retrieving assets.", e);
		}
	}

	private Asset getCompositeAsset(CompositeAssetDTO dto) {
		return AssetUtil.getAsset(dto.getPrimarySymbol(),"COMPOSITE", dto.getConstituentsColumnDisplayName(), null, null, null);
	}

	private Asset getFutureAsset(FutureAssetDTO dto) {
		return AssetUtil.getAsset(dto.getPrimarySymbol(),"FUTURE", null, dto.getBenchmarkRepresentingFutures(), dto.getCompositeAssetRepresentingFutures(), dto.getCompAssetCompositionAttributeName());
	}
	
	private Asset getAsset(AssetDTO dto) {
		// A null row gives null, which lets get pass an unknown symbol straight through.
		return dto == null? null : AssetUtil.getAsset(dto.getPrimarySymbol(), dto.getAssetType(), null, null, null, null);
	}
	
	private boolean isFutureAsset(AssetDTO dto) {
		// The type match ignores case, as in AssetCache, and a null row counts as neither type.
		return dto != null && dto.getAssetType().equalsIgnoreCase("FUTURE");
	}

	private boolean isCompositeAsset(AssetDTO dto) {
		return dto != null && dto.getAssetType().equalsIgnoreCase("COMPOSITE");
	}

	@Override
	public Map<String, Asset> getMap() {
		Map<String, Asset> map = new HashMap<String, Asset>();
	    Set<Asset> all = getAll();
	    for (Asset asset : all) {
	        // Keyed by symbol, as AssetCache's TO_KEY does. If two assets share a symbol, the one
	        // put last wins.
	        map.put(asset.getSymbol(), asset);
	    }
	    return map;
	}

	@Override
	public BiMap<String, Integer> getIdMap(Set<String> wantedSymbols) {
		if (wantedSymbols.isEmpty()) {
			return HashBiMap.create();
		}
		
		try {
			BiMap<String, Integer> retVal = HashBiMap.create();
			// The whole asset table is read on every call, even for a single symbol.
			Map<String, AssetDTO> map = assetDAO.findAllAsMap();
			for(String symbol : wantedSymbols) {
				AssetDTO asset = map.get(symbol);
				if (asset !=null) {
					// As in AssetCache, HashBiMap.put throws if two wanted symbols map to the same
					// asset id.
					retVal.put(symbol, asset.getAssetId());
				}
			}
			return retVal;
		} catch (SQLException e) {
			throw new DataException("Error retrieving assets.", e);
		}
	}

	
}
