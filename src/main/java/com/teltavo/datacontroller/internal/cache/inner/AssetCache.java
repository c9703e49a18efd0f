/*
 * Caches every asset under its symbol through AbstractCollectionCache. On each reload it combines
 * composite assets, future assets and the plain rows of the asset table. While reloading it also
 * refills a symbol-to-id side map from the asset table. getIdMap reads that side map through the
 * base get, so ids are only served after the generation check. clear empties the cached assets and
 * the side map together.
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
import com.google.common.base.Function;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class AssetCache extends AbstractCollectionCache<Asset> implements IAssetCache {

	private static final Logger LOG = Logger.getLogger(AssetCache.class);
	private static final Function<Asset, String> TO_KEY = new Function<Asset, String>() {
		
		@Override
		public String apply(Asset input) {
			// Assets are keyed by symbol. When the base class fills its map, a later asset with
			// the same symbol replaces an earlier one.
			return input.getSymbol();
		}
	};

	/**
	 * Filled from every asset table row, including composite and future rows, whose Asset objects
	 * come from their own DAOs.
	 */
	private final Map<String, Integer> symbolToIdMap = Maps.newHashMap();
	@Inject
	private AssetDAO assetDAO;
	@Inject
	private CompositeAssetDAO compAssetDAO;
	@Inject
	private FutureAssetDAO futureAssetDAO;
	
	@Inject
	public AssetCache(EventBus eventBus) {
		super("assets", TO_KEY, eventBus);
	}

	@Override
	protected Collection<Asset> findAll() {
		LOG.debug("Starting to reload asset cache");
		try {
			// The order of insertion matters: composites are added first, then futures, then plain
			// assets. If a future shares a symbol with a composite, the future is the one kept.
			Collection<Asset> all = new ArrayDeque<Asset>();
			
			for(CompositeAssetDTO dto : compAssetDAO.findAll()) {
				all.add(AssetUtil.getAsset(dto.getPrimarySymbol(),"COMPOSITE", dto.getConstituentsColumnDisplayName(), null, null, null));
			}
			
			for(FutureAssetDTO dto : futureAssetDAO.findAll()) {
				all.add(AssetUtil.getAsset(dto.getPrimarySymbol(),"FUTURE", null, dto.getBenchmarkRepresentingFutures(), dto.getCompositeAssetRepresentingFutures(), dto.getCompAssetCompositionAttributeName()) );
			}
			
			List<AssetDTO> allAssets = assetDAO.findAll();
			// The side map is rebuilt from the full asset table, whatever each row's type, before
			// the base class records the new generation.
			initializeMap(allAssets);
			for (AssetDTO dto : allAssets) {
				// The type match ignores case. COMPOSITE and FUTURE rows are skipped here because
				// those assets were already built, with their extra attributes, from the dedicated
				// DAOs.
				if (!dto.getAssetType().equalsIgnoreCase("COMPOSITE") && 
					!dto.getAssetType().equalsIgnoreCase("FUTURE")) {
					all.add(AssetUtil.getAsset(dto.getPrimarySymbol(), dto.getAssetType(), null, null, null, null));
				}
			}

			LOG.debug("Done reloading asset cache");
			return all;
		} catch (SQLException e) {
			throw new DataException("Error retrieving assets.", e);
		}
	}

	/*
	 * Preconditions: Database session established
	 * Postconditions:
	 * 		Success: Returns a map between primary symbol and asset id for the set of symbols.
	 * 		Exception: DataException
	 */
	@Override
	public BiMap<String, Integer> getIdMap(Set<String> wantedSymbols) {
		// An empty request returns a new empty map without a generation lookup or any database
		// call.
		if (wantedSymbols.isEmpty()) {
			return HashBiMap.create();
		}
		
		// get applies this transform while holding this instance's lock, after any reload, so
		// symbolToIdMap is read under the same lock that initializeMap and clear take. The asset
		// map passed in is not used; ids come only from the side map.
		return get(new Function <Map<String, Asset>, BiMap<String,Integer>> () {
		    @Override
		    public BiMap<String, Integer> apply(Map<String,Asset> input) {
		        BiMap<String, Integer> retVal = HashBiMap.create();

		        for(String symbol : wantedSymbols) {
		            // A symbol with no asset row is left out, so looking it up gives a null id.
		            Integer id = symbolToIdMap.get(symbol);
		            if (id != null) {
		                // HashBiMap.put throws IllegalArgumentException if another wanted symbol
		                // already holds this id, so two requested symbols sharing an asset id make
		                // the whole call fail.
		                retVal.put(symbol, id);
		            }
		        }

		        return retVal;
		    }
		});
	}
	
	@Override
	public Integer getId(String primarySymbol) {
		// Returns null when the symbol has no asset row.
		Map<String, Integer> map = getIdMap(Sets.newHashSet(primarySymbol));
		return map.get(primarySymbol);
	}
	
	@Override
	protected void clear() {
		synchronized (this) {
			// super.clear takes the same monitor again, which Java allows, so the assets and ids
			// are cleared as one step.
			super.clear();
			symbolToIdMap.clear();
		}
	}
	
	protected void initializeMap(List<AssetDTO> assets) {
		synchronized (this) {
			// The map is cleared first so ids of rows deleted since the last load do not linger.
			symbolToIdMap.clear();
			for (AssetDTO asset : assets) {
				symbolToIdMap.put(asset.getPrimarySymbol(), asset.getAssetId());
			}
		}
	}

}
