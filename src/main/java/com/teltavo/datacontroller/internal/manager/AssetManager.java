/*
 * Keeps the asset catalogue: reads come mostly from the injected asset cache, and writes build
 * DTOs and batch-insert them through the asset, composite and future DAOs, raising the cache
 * generation for the acting user after any insert or delete. Date-range and type queries first ask
 * the DAO for matching rows, then resolve their primary symbols through the cache so callers get
 * cached model objects. Future assets are resolved to an underlying composition attribute by
 * trying a benchmark attribute and then a composite attribute on each day of a look-back window.
 * Liveness checks scan every market-asset data table for a symbol's cached id on a given date.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.AssetDAO;
import com.teltavo.dataaccess.dao.CompositeAssetDAO;
import com.teltavo.dataaccess.dao.DataAssetDAO;
import com.teltavo.dataaccess.dao.FutureAssetDAO;
import com.teltavo.dataaccess.dto.AssetDTO;
import com.teltavo.dataaccess.dto.CompositeAssetDTO;
import com.teltavo.dataaccess.dto.DataAssetDTO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.dataaccess.dto.FutureAssetDTO;
import com.teltavo.dataaccess.table.CompositeConstituentsAssetDataTableConfiguration;
import com.teltavo.datacontroller.internal.cache.inner.IAssetCache;
import com.teltavo.datacontroller.internal.manager.tag.AttributeTagManager;
import com.teltavo.datacontroller.internal.util.AssetUtil;
import com.teltavo.datacontroller.util.CompositeAssetExpander;
import com.teltavo.db.commons.sql.exception.ForeignKeyException;
import com.teltavo.db.commons.sql.exception.converter.SQLExceptionConverter;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.enums.AssetType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.asset.CashAsset;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.asset.FutureAsset;
import com.teltavo.model.asset.SimpleAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.encryption.EncryptionType;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Generic manager for Asset model objects; saving always goes through saveSet, and single saves
 * are wrapped into a one-element set.
 */
public class AssetManager implements IDataManagerSaveUnEncrypted<Asset> {

	private static final Logger LOG = Logger.getLogger(AssetManager.class);
	/**
	 * Prefix put before a benchmark symbol to form its attribute name, e.g. benchmark SPX becomes
	 * attribute market.SPX.
	 */
	private static final String MARKET_PREFIX = "market.";
	/**
	 * Prefix put before a composite symbol to form its composition attribute name, e.g. XYZ
	 * becomes market.Composition of XYZ.
	 */
	private static final String COMPOSITE_ATTRIBUTE_PREFIX = "market.Composition of ";
    /**
     * Maps each asset type to the one concrete class that isOfType compares against by exact class
     * equality; filled once in the static block below.
     */
    private static final Map<AssetType, Class<? extends Asset>> TYPES = Maps.newHashMap();	

	static {
		 TYPES.put(AssetType.FUTURE,FutureAsset.class);
	     TYPES.put(AssetType.COMPOSITE,CompositeAsset.class);
	     TYPES.put(AssetType.CASH,CashAsset.class);
	     TYPES.put(AssetType.SIMPLE,SimpleAsset.class);
	}
	
	/**
	 * The four injected fields are set by field injection after the constructor runs, so they
	 * can't be used from inside the constructor.
	 */
	@Inject
	AttributeManager attributeMgr;
	@Inject
	AttributeTagManager attributeTagManager;
	@Inject
	DataColumnDirectoryManager dataColumnDirectoryManager;
	@Inject
	SQLExceptionConverter sqlExceptionConvertor;

	private final IAssetCache assetCache;
	private final AssetDAO assetDAO;
	private final CompositeAssetDAO compAssetDAO;
	private final FutureAssetDAO futureAssetDAO;
	private final DataAssetDAO dataAssetDAO;
	private final DataTableDirectoryManager dataTableDirectoryManager;

	
	/**
	 * Stores the constructor-injected collaborators; the cache and DAOs are final and shared by
	 * every method.
	 */
	@Inject
	public AssetManager(AssetDAO assetDAO,
						DataAssetDAO dataAssetDAO,
	                    CompositeAssetDAO compAssetDAO,
	                    FutureAssetDAO futureAssetDAO,
	                    DataTableDirectoryManager dataTableDirectoryManager,
            			IAssetCache assetCache
            ) {
	    

	    this.assetCache = assetCache;
	    this.dataTableDirectoryManager = dataTableDirectoryManager;
	    this.assetDAO = assetDAO;
	    this.compAssetDAO = compAssetDAO;
	    this.futureAssetDAO = futureAssetDAO;
	    this.dataAssetDAO = dataAssetDAO;
	}

	public SortedSet<Asset> getAssets(LocalDate startDate, LocalDate endDate) {
	    
	    try {
            // The DAO only supplies which primary symbols fall in the range; the returned assets
            // themselves come from the cache.
            List<AssetDTO> dtos = assetDAO.findByDateRange(startDate, endDate);
            Set<Asset> wantedAssets = getWantedAssets(dtos);
            
            // The tree set orders the result by the assets' own ordering, so the order does not
            // depend on the DAO's row order.
            return Sets.newTreeSet(wantedAssets);
            
        } catch (SQLException e) {
            throw new DataException("Error retrieving assets", e);
        }
	}
	
	/**
	 * Same as the date-range lookup, with the asset type passed to the DAO as a plain string
	 * filter.
	 */
	public SortedSet<Asset> getAssets(LocalDate startDate, LocalDate endDate, String type) {
        
        try {
            List<AssetDTO> dtos = assetDAO.findByDateRangeAndType(startDate, endDate, type);
            Set<Asset> wantedAssets = getWantedAssets(dtos);
            
            return Sets.newTreeSet(wantedAssets);
            
        } catch (SQLException e) {
            throw new DataException("Error retrieving assets", e);
        }
    }
	
	/**
	 * Straight cache lookup by symbol with no database call.
	 */
	public Set<Asset> getAssets(Set<String> assetSymbols) {
        return assetCache.getSome(assetSymbols);
    }
	
	/**
	 * Collects the primary symbols of the DTO rows into a set, so duplicate rows collapse to one
	 * lookup, then fetches those symbols from the cache in one call.
	 */
	private Set<Asset> getWantedAssets(List<AssetDTO> dtos) {
        Set<String> names = Sets.newHashSet();
        for (AssetDTO dto : dtos) {
            names.add(dto.getPrimarySymbol());
        }
        return assetCache.getSome(names);
	}

    /**
     * Builds a fresh symbol-sorted map of every cached asset; if two assets share a symbol the one
     * iterated last wins.
     */
    SortedMap<String, ? extends Asset> getAssetMap() {
		SortedMap<String, Asset> s = new TreeMap<String, Asset>();
		Set<Asset> all = assetCache.getAll();
		for (Asset asset : all) {
			s.put(asset.getSymbol(), asset);
		}
		return s;
	}

	

	/**
	 * Like getAssetMap, but keeps only assets whose concrete class is exactly the class registered
	 * for the given type.
	 */
	SortedMap<String, ? extends Asset> getAssetsIdentifier(AssetType type) {
		SortedMap<String, Asset> s = new TreeMap<String, Asset>();
		Set<Asset> all = assetCache.getAll();
		for (Asset asset : all) {
			if (isOfType(asset, type)) {
				s.put(asset.getSymbol(), asset);
			}
		}
		return s;
	}
	
	
	
	private boolean isOfType(Asset asset, AssetType type) {
        // Exact class comparison, so a subclass of a registered class does not match; a type with
        // no TYPES entry gives null here and matches no asset.
        return asset.getClass().equals(TYPES.get(type));
    }
	
	public Asset getAsset(String primarySymbol) {
	    return assetCache.get(primarySymbol);
	}
	
	public Set<Asset> getSet() {
	    return assetCache.getAll();
	}
	
	public Map<String, Asset> getMap() {
        return assetCache.getMap();
    }
	
	/**
	 * Returns the filtered assets as a new sorted set, detached from the intermediate map.
	 */
	public SortedSet<? extends Asset> getAssetSet(AssetType type) {
		SortedMap<String, ? extends Asset> assetsOfType = getAssetsIdentifier(type);
		return new TreeSet<Asset>(assetsOfType.values());
	}
	
	@Override
	public void save(Asset asset, IUserCredentials credentials) {
		final Set<Asset> assetSet = new HashSet<>(1);
		assetSet.add(asset);
		saveSet(assetSet, credentials);
	}
	
	/**
     * Method to save assets and associated asset objects in database.
     * 
     * @param assets Set of Assets
     * @param credentials IUserCredentials
     * @throws DataException
     */
	@Override
	public void saveSet(Set<? extends Asset> assets, IUserCredentials credentials) {
	    // Three lists are filled together so each asset's base row and its optional future or
	    // composite row are inserted in separate batches below.
	    List<AssetDTO> assetDTOs = new LinkedList<AssetDTO>();
	    List<CompositeAssetDTO> compAssetDTOs = new LinkedList<CompositeAssetDTO>();
        List<FutureAssetDTO> futureAssetDTOs = new LinkedList<FutureAssetDTO>();

	    // Only assets not already in the cache are written, so saving an existing asset is a
	    // silent no-op rather than a duplicate insert.
	    Set<Asset> all = assetCache.getAll();
	    for (Asset asset : assets) {
            if (!all.contains(asset)) {
                AssetDTO dto = createAssetDTO(asset);
                assetDTOs.add(dto);
                // Futures and composites get an extra subtype row; other asset types get only the
                // base row.
                if (asset instanceof FutureAsset) {
                    // createFutureAssetDTO throws when both benchmark and composite names are
                    // blank; because all DTOs are built before the try block, such an asset stops
                    // the call before any batch is inserted.
                    FutureAssetDTO futuresdto = createFutureAssetDTO(asset);
                    futureAssetDTOs.add(futuresdto);
                } else if (asset instanceof CompositeAsset) {
                    CompositeAssetDTO compdto = createCompositeAssetDTO(asset);
                    compAssetDTOs.add(compdto);
                }
            }
        }
	    
	    try {
            // Base asset rows are batch-inserted before the composite and future rows built from
            // the same assets; empty batches are skipped.
            if (!assetDTOs.isEmpty()) {
                assetDAO.insertBatch(assetDTOs);
            }
            if (!compAssetDTOs.isEmpty()) {
                compAssetDAO.insertBatch(compAssetDTOs);
            }
            if (!futureAssetDTOs.isEmpty()) {
                futureAssetDAO.insertBatch(futureAssetDTOs);
            }
        } catch (SQLException e) {
            throw new DataException(e);
        }
	    
	    // The generation is raised only when at least one new asset was inserted, e.g. saving
	    // three already-cached assets logs nothing and leaves the cache generation unchanged.
	    int numAssets = assetDTOs.size();
	    if (numAssets > 0) {
	        LOG.debug("Assets (" + numAssets + ") saved to database");
	        assetCache.increaseGeneration(credentials.getUsername());
	    }
    }
	
	/**
     * Method to update asset type from SimpleAsset to CompositeAsset. 
     * 
     * @param assets Set of CompositeAsset to be updated from SimpleAsset to CompositeAsset.
     * @throws DataException if assets are not instance of SimpleAsset or any error occurs while 
     * updating asset type from simple to composite.
     */
	public void updateSimpleAssetsToCompositeAssets(Set<CompositeAsset> assets, IUserCredentials credentials) {
	    // Fails before any write if a symbol already cached belongs to a non-simple asset; unlike
	    // saveSet there is no cache-membership filter, so every given asset gets a base row built
	    // and inserted.
	    validateAssets(assets);
	    
        List<AssetDTO> assetDTOs = new LinkedList<>();
        List<CompositeAssetDTO> compAssetDTOs = new LinkedList<>();

        for (CompositeAsset asset : assets) {
            AssetDTO dto = createAssetDTO(asset);
            assetDTOs.add(dto);

            CompositeAssetDTO compdto = createCompositeAssetDTO(asset);
            compAssetDTOs.add(compdto);
        }

        try {
            if (!assetDTOs.isEmpty()) {
                assetDAO.insertBatch(assetDTOs);
            }

            if (!compAssetDTOs.isEmpty()) {
                // Composite rows go through insertCompositeAssets rather than a plain batch
                // insert, so each one can get its constituents data column created first.
                insertCompositeAssets(compAssetDTOs, credentials);
            }
        } catch (SQLException e) {
            throw new DataException(e);
        }

        int numAssets = assetDTOs.size();
        if (numAssets > 0) {
            LOG.debug("Assets (" + numAssets + ") saved to database");
            assetCache.increaseGeneration(credentials.getUsername());
        }
	}
	
	/**
	 * For each composite DTO, ensures a data column exists for its constituents display name,
	 * creating it with NUMBER units, the description "Constituents and weights of <symbol>" and
	 * the encryption from getCurrentEncryption, then saves or updates the composite row.
	 */
	private void insertCompositeAssets(List<CompositeAssetDTO> compAssetDTOs, IUserCredentials credentials) throws SQLException {

        for (CompositeAssetDTO cdto : compAssetDTOs) {
            String attributeName = cdto.getConstituentsColumnDisplayName();
            DataColumnDirectoryDTO dcdDto = dataColumnDirectoryManager.getDataColumnByDisplayName(attributeName);
            if (dcdDto == null) {
                AttributeEntity entity = new AttributeEntity(attributeName, attributeDescription(cdto.getPrimarySymbol()), UnitType.NUMBER, null, getCurrentEncryption(attributeName));
                dataColumnDirectoryManager.createDataColumn(null, 
                                            new CompositeConstituentsAssetDataTableConfiguration(), 
                                            entity,
                                            credentials,
                                            true);
            }

            // saveOrUpdate is used here, unlike the batch insert in saveSet, so an existing
            // composite row for the symbol is overwritten rather than duplicated.
            compAssetDAO.saveOrUpdate(cdto);
        }
    }

	private void validateAssets(Set<CompositeAsset> assets) {
	    // A null set fails fast with a NullPointerException carrying this message.
	    Preconditions.checkNotNull(assets, "Assets cannot be null.");

	    Set<String> assetSymbols = assets.stream().map(Asset::getSymbol).collect(Collectors.toSet());
        AssetFactory.clear();

        // Symbols not yet in the cache are not checked here; only cached assets whose type is
        // something other than SimpleAsset cause an error.
        Set<Asset> dbAssets = getAssets(assetSymbols);
        if (!dbAssets.isEmpty()) {
            for (Asset asset : dbAssets) {
                if (!(asset instanceof SimpleAsset)) {
                    throw new DataException("Error occurred while updating asset type for symbol " + asset.getSymbol() + " from simple to composite asset." +
                                                 " Expected Simple Asset type for symbol " + asset.getSymbol() + ", but found asset of type " + AssetUtil.getAssetType(asset));
                }
            }
        }
    }
	
	/**
	 * Returns NONE when no directory entry exists for the name; otherwise maps the entry's stored
	 * encryption type name through EncryptionType.fromName.
	 */
	private EncryptionType getCurrentEncryption(String name) {
        DataColumnDirectoryDTO dto = dataColumnDirectoryManager.getDataColumnByDisplayName(name);
        // only existing directory entry can be encrypted.
        if (dto == null) {
            return EncryptionType.NONE;
        }
        return EncryptionType.fromName(dto.getEncryptionTypeName());
    }
	
	/**
	 * Builds the human-readable description stored with a new constituents column, e.g. XYZ gives
	 * "Constituents and weights of XYZ".
	 */
	private String attributeDescription(String compositeSymbol) {
        StringBuilder sb = new StringBuilder();
        sb.append("Constituents and weights of ");
        sb.append(compositeSymbol);
        return sb.toString();
    }

	/**
	 * Method to get underlying benchmark/composite asset attribute for given future asset name for given pricing
	 * date. For each date, starting at the given date and going back up to the look back days, it first tries
	 * the composition attribute of the benchmark attached to the future asset, then the composition attribute
	 * of the composite asset attached to it. Missing or unreadable attributes are logged.
	 * If no composition is found, the asset is handed to
	 * {@link CompositeAssetExpander#addSkippedAssetOrThrowException} and null is returned.
	 * 
	 * @param futureAsset - future composite asset 
	 * @param date - pricing date
	 * @param lookBackDays - lookback days
	 * @param skippedAssets - skipped assets Map
	 * @param credentials - IUserCredentials
	 * @return underlying composition attribute for the given future asset
	 * @throws DataException
	 */
	public Attribute<?> getUnderlyingCompositionAttributeForFutureAsset(CompositeAsset futureAsset, LocalDate date, int lookBackDays, Map<CompositeAsset, RuntimeException> skippedAssets, IUserCredentials credentials) {

		// Both arguments are checked before any DAO call; lookBackDays is not range-checked, and
		// because the loop is a do-while the pricing date itself is always tried at least once.
		Preconditions.checkNotNull(futureAsset, "future asset cannot be null");
		Preconditions.checkNotNull(date, "date cannot be null");
	    
		String benchmark = null;
		String compositeAsset = null;
		
		// presentDate walks backwards one day per pass, while date stays fixed as the reference
		// for the loop bound and the messages.
		LocalDate presentDate = date;
		
		// Each pass re-reads both underlying symbols for that day, since a future's benchmark or
		// composite link can differ by date.
		do{
			try {
				benchmark = futureAssetDAO.getUnderlyingBenchmarkSymbol(futureAsset.getSymbol(), presentDate);
			} catch (SQLException e) {
				throw new DataException("Error retrieving benchmark for future asset " + futureAsset.getSymbol() + " from the database for date " + date.toString() + e.toString());
			}
	
			try {
				compositeAsset = futureAssetDAO.getUnderlyingCompositeSymbol(futureAsset.getSymbol(), presentDate);
			} catch (SQLException e) {
				throw new DataException("Error retrieving composite asset for future asset " + futureAsset.getSymbol() + " from the database for date " + date.toString() + e.toString());
			}
	
			// A non-null result ends the search at once, so the most recent day with a usable
			// composition wins.
			Attribute<?> futureComposition = getUnderlyingCompositionAttribute(futureAsset, presentDate, benchmark, compositeAsset, credentials);
			if (futureComposition != null) {
				return futureComposition;
			}
			
			// The window covers lookBackDays + 1 days; e.g. date 10th and lookBackDays 2 tries the
			// 10th, 9th and 8th, and stops when presentDate reaches the 7th, which is not after 10
			// minus 3; lookBackDays 0 or less tries only the pricing date.
			presentDate = presentDate.minusDays(1);
		} while(presentDate.isAfter(date.minusDays(lookBackDays + 1)));
		
		// Reached only when no day in the window gave an attribute; the expander decides whether
		// to record the asset in skippedAssets or throw, and null is returned in the recording
		// case.
		String message = String.format("Unable to get underlying composition for future asset %s on %s", futureAsset.getSymbol(), date.toString());
        CompositeAssetExpander.addSkippedAssetOrThrowException(futureAsset, message, skippedAssets);
		
		return null;
	}
	
	/**
	 * Tries the benchmark attribute first and the composite attribute second, returning the first
	 * non-null one; a blank symbol skips that source entirely.
	 */
	private Attribute<?> getUnderlyingCompositionAttribute(CompositeAsset futureAsset, LocalDate date, String benchmark, String compositeAsset, IUserCredentials credentials) {
		
		Attribute<?> benchmarkAttr = null;
		Attribute<?> compositeAssetAttr = null;

		//Try to get benchmark attribute
		if (!StringUtils.isEmpty(benchmark)) {
			// Benchmark composition is read from the attribute named market. plus the benchmark
			// symbol, for the given day only.
			benchmarkAttr = attributeMgr.getAttribute(MARKET_PREFIX + benchmark, date, credentials);
			if (benchmarkAttr != null) {
				return benchmarkAttr;
			}
			
			// Only logs why the benchmark attribute was unavailable; control then falls through to
			// the composite attempt.
			addAttributeMissingOrPermissionExceptionsForBenchmark(futureAsset, date, MARKET_PREFIX + benchmark, COMPOSITE_ATTRIBUTE_PREFIX + compositeAsset, credentials);
		}

		//Try to get composite asset attribute
		if (!StringUtils.isEmpty(compositeAsset)) {
			// Composite composition is read from market.Composition of plus the composite symbol.
			compositeAssetAttr = attributeMgr.getAttribute(COMPOSITE_ATTRIBUTE_PREFIX + compositeAsset, date, credentials);
			if (compositeAssetAttr != null) {
				return compositeAssetAttr;
			}
			
			// Logs why the composite attribute was unavailable; null is then returned so the
			// caller moves one day back.
			addAttributeMissingOrPermissionExceptionsForComposite(futureAsset, date, MARKET_PREFIX + benchmark, COMPOSITE_ATTRIBUTE_PREFIX + compositeAsset, credentials);
		}
		
		//Neither benchmark nor composite attribute was found
		return null;
	}


	/**
	 * Builds a debug explanation for a missing benchmark attribute from two checks: whether the
	 * attribute exists and whether these credentials can read it.
	 */
	private void addAttributeMissingOrPermissionExceptionsForBenchmark(CompositeAsset asset, LocalDate date, String bmContainingComposition, String compAssetCompositionAttributeName, IUserCredentials credentials) {
		boolean attrExists = attributeMgr.exists(bmContainingComposition);
		boolean canReadAttr = attributeMgr.canRead(bmContainingComposition, credentials);
		String message = String.format("Unable to get benchmark attribute %s for future asset %s on %s ", bmContainingComposition, asset.getSymbol(), date.toString());
		// The three branches cover every combination of the two flags, so exactly one reason is
		// appended: no read access, not in the database, or present but with no value on that
		// date.
		if (attrExists && !canReadAttr) {
			message += String.format("as the user doesn't have read access to %s. Using the proxy ETF %s to get the composition", 
					bmContainingComposition,
					compAssetCompositionAttributeName
				);
		} else if (!attrExists) {
			message += String.format("as the benchmark %s doesn't exist in the database. Using the proxy ETF %s to get the composition", 
					bmContainingComposition,
					compAssetCompositionAttributeName
				);
		} else if (attrExists && canReadAttr) {
			message += String.format("as the benchmark %s is missing in the database on %s. Using the proxy ETF %s to get the composition", 
					bmContainingComposition,
					date.toString(),
					compAssetCompositionAttributeName
				);	
		}
		
		LOG.debug(message);
	}

	/**
	 * Same pattern as the benchmark variant, but checks the composite attribute name and adds no
	 * proxy fallback note, since the composite is the last source tried.
	 */
	private void addAttributeMissingOrPermissionExceptionsForComposite(CompositeAsset asset, LocalDate date, String bmContainingComposition, String compAssetCompositionAttributeName, IUserCredentials credentials) {
		boolean attrExists = attributeMgr.exists(compAssetCompositionAttributeName);
		boolean canReadAttr = attributeMgr.canRead(compAssetCompositionAttributeName, credentials);
		String message = String.format("Unable to get composite attribute %s for future asset %s on %s ", compAssetCompositionAttributeName, asset.getSymbol(), date.toString());
		if (attrExists && !canReadAttr) {
			message += String.format("as the user doesn't have read access to %s.", compAssetCompositionAttributeName);
		} else if (!attrExists) {
			message += String.format("as the composite attribute %s doesn't exist in the database.", compAssetCompositionAttributeName);
		} else if (attrExists && canReadAttr) {
			message += String.format("as the composite attribute %s is missing in the database on %s.", compAssetCompositionAttributeName, date.toString());	
		}
		
		LOG.debug(message);
	}

	/**
	 * Method to delete the constituents attribute associated with given composite asset name.
	 * 
	 * @param name - composite asset name
	 * @param credentials - IUserCredentials
	 * @throws DataException
	 * @throws ModelObjectNotFoundException
	 */
	public void deleteAsset(String name, IUserCredentials credentials) {
		
		// Despite its name, this removes only the constituents attribute named by the composite
		// row; the asset and composite rows stay and the cache generation is not raised.
		Preconditions.checkNotNull(name, "asset name cannot be null");
		
    	CompositeAssetDTO dto;
    	try {
    		dto = compAssetDAO.findById(name);
    	} catch (SQLException e) {
    		throw new DataException("Error retrieving composite asset '" + name + "' from the database");
    	}
    	
    	// A missing composite row is reported as not-found rather than as a data error, so callers
    	// can tell the two apart.
    	if (dto == null) {
    		throw new ModelObjectNotFoundException("Composite asset '" + name + "' doesn't exist in the database");
    	}
    	
    	String attColName = dto.getConstituentsColumnDisplayName();
    	// The attribute is deleted by display name with a null second argument, under the caller's
    	// credentials.
    	attributeMgr.delete(attColName, null, credentials);
	}

	/**
	 * Method to delete the given composite asset.
	 * @param name - composite asset name
	 * @param credentials - IUserCredentials
	 * @throws DataException
	 * @throws ModelObjectNotFoundException
	 */
	public void deleteCompositeAsset(String name, IUserCredentials credentials) {
		// Looks up the composite row first so a symbol with no composite row fails with not-found
		// before anything is deleted.
		CompositeAssetDTO dto;
    	try {
    		dto = compAssetDAO.findById(name);
    	} catch (SQLException e) {
    		throw new DataException("Error retrieving composite asset '" + name + "' from the database");
    	}
    	
    	if (dto == null) {
    		throw new ModelObjectNotFoundException("Composite asset '" + name + "' doesn't exist in the database");
    	}
    	
    	// The composite row is deleted before the base asset row for the same symbol.
    	try {
    		compAssetDAO.delete(name);
    	} catch (SQLException e) {
    		throw new DataException("Error deleting composite asset '" + name + "' from database", e);
    	}

        // also delete from assetDAO as well as from cache
    	try {
            // The base row is found by primary symbol and then deleted by its numeric asset id.
            AssetDTO assetDto = assetDAO.findByPrimarySymbol(name);
            assetDAO.delete(assetDto.getAssetId());
        } catch (SQLException e) {
            String message = "Error deleting asset '" + name + "' from database. ";
            // The raw SQL error is converted only to tell a foreign-key violation apart, which
            // adds "The asset is in use." to the message; other failures keep the generic message.
            SQLException e1 = sqlExceptionConvertor.convert(e);
            if (e1 instanceof ForeignKeyException) {
                message += "The asset is in use.";
            }
            LOG.error(message, e);
            throw new DataException(message);
            
        }
    	// Raised only after both deletes succeed, so cached readers stop seeing the removed asset.
    	assetCache.increaseGeneration(credentials.getUsername());
	}
	
	/**
	 * Callers must pass a CompositeAsset, since the cast fails for any other type; the DTO records
	 * the symbol and the display name of its constituents column.
	 */
	private CompositeAssetDTO createCompositeAssetDTO(Asset asset) {
        CompositeAssetDTO dto = new CompositeAssetDTO();
    	dto.setPrimarySymbol(asset.getSymbol());
        dto.setConstituentsColumnDisplayName(((CompositeAsset)asset).getCompositionAttributeName());
        return dto;
	}
	
	/**
	 * Copies only non-blank benchmark and composite names, then requires at least one; e.g.
	 * benchmark SPX with a blank composite passes, while both blank throws
	 * IllegalArgumentException.
	 */
	private FutureAssetDTO createFutureAssetDTO(Asset asset) {
	    FutureAssetDTO dto = new FutureAssetDTO();
	    dto.setPrimarySymbol(asset.getSymbol());
        if (StringUtils.isNotBlank(((FutureAsset)asset).getBenchmarkContainingComposition())) {
            dto.setBenchmarkRepresentingFutures(((FutureAsset)asset).getBenchmarkContainingComposition());
        }

        if (StringUtils.isNotBlank(((FutureAsset)asset).getCompositeAssetContainingComposition())) {
            dto.setCompositeAssetRepresentingFutures(((FutureAsset)asset).getCompositeAssetContainingComposition());
        }
        
        if (StringUtils.isBlank(dto.getCompositeAssetRepresentingFutures()) && StringUtils.isBlank(dto.getBenchmarkRepresentingFutures())) {
        	throw new IllegalArgumentException(String.format("Error while saving asset %s: benchmark name and/or composite asset name are required when saving a Future asset.", asset.getSymbol()));
        }
        
        return dto;
    }

    /**
     * Base row holds only the symbol and the type name derived by AssetUtil from the asset's
     * class.
     */
    private AssetDTO createAssetDTO(Asset asset) {
        AssetDTO dto = new AssetDTO();
        dto.setPrimarySymbol(asset.getSymbol());
        dto.setAssetType(AssetUtil.getAssetType(asset));
        return dto;
    }

	/**
	 * Unions the primary symbols present on the date across every market-asset table, looked up by
	 * display name; a symbol in several tables appears once.
	 */
	public Set<String> getPrimarySymbolsForDate(LocalDate date) {
	    Set<String> assets = Sets.newHashSet();
	    try {
            List<DataTableDirectoryDTO> tables = dataTableDirectoryManager.findAllByTableType(DataTableType.MARKET_ASSET);
            for (DataTableDirectoryDTO table : tables) {
                List<DataAssetDTO> assetDtos = dataAssetDAO.findAllByDate(table.getTableDisplayName(), date);
                for (DataAssetDTO dataAssetDto : assetDtos) {
                    assets.add(dataAssetDto.getPrimarySymbol());
                }
            }
            return assets;
        }
        catch (SQLException e) {
            throw new DataException("Error retrieving live assets ", e);
        }
	}
	
	public boolean isMarketAssetLive(String primarySymbol, LocalDate date) {
	    try {
            // Uses table names here, unlike getPrimarySymbolsForDate, which uses display names.
            List<String> tableNames = dataTableDirectoryManager.findAllTableNamesByTableType(DataTableType.MARKET_ASSET);
            // Rows in the data tables are keyed by the cached numeric id, not by symbol.
            Integer id = assetCache.getId(primarySymbol);
            for (String tableName : tableNames) {
                // Returns on the first table containing the id for the date; false only after
                // every table misses.
                boolean exists = dataAssetDAO.exists(tableName, id, date);
                if (exists) {
                    return true;
                }
            }
        }
        catch (SQLException e) {
            throw new DataException("Error retrieving live asset ", e);
        }
	    return false;
	}
	
	
	/**
	 * Will return a set of symbols that are alive for the specified date
	 */
	public Set<String> areMarketAssetLive(Set<String> symbols, LocalDate date) {
	    // An empty input returns at once without touching the table directory or the cache.
	    Set<String> alive = new HashSet<>();
	    if (symbols.isEmpty()) {
	        return alive;
	    }
        try {
            List<String> tableNames = dataTableDirectoryManager.findAllTableNamesByTableType(DataTableType.MARKET_ASSET);
            // The bidirectional map lets ids found in the tables be turned back into symbols
            // through its inverse.
            BiMap<String, Integer> idMap = assetCache.getIdMap(symbols);
            // queryIds is a working copy that shrinks as ids are found, so each id is queried only
            // until some table reports it.
            Set<Integer> queryIds = Sets.newHashSet(idMap.values());
            for (String tableName : tableNames) {
                // Stops early once nothing real is left; a lone null id is treated as nothing left
                // to query.
                if (queryIds.isEmpty() || hasOnlyOneNullElement(queryIds)) {
                    // no more ids to be queried
                    break;
                }
                    
                Collection<Integer> aliveInTable = dataAssetDAO.exists(tableName, queryIds, date);
                // Removing found ids narrows later queries; e.g. ids {1,2,3} with table one
                // finding 1 leaves {2,3}, and if table two finds both the loop breaks before table
                // three.
                queryIds.removeAll(aliveInTable);
                
                // Ids found in this table are turned back into symbols and added to the result.
                alive.addAll(getSymbols(idMap.inverse(), aliveInTable));

            }
        }
        catch (SQLException e) {
            throw new DataException("Error retrieving live assets ", e);
        }
        return alive;
	}
	

    /**
     * Returns true if the only id left to query is null, i.e. no real ids remain.
     */
    private boolean hasOnlyOneNullElement(Set<Integer> queryIds) {
        // True only when the set holds exactly one element and that element is null.
        return queryIds.size() == 1 && queryIds.iterator().next() == null;
    }

 
    /**
     * Looks each found id up in the id-to-symbol map and collects the symbols into a set.
     */
    private Collection<String> getSymbols(BiMap<Integer, String> idMap, Collection<Integer> aliveInTable) {
        Set<String> symbols = Sets.newHashSet();
        for (Integer id : aliveInTable) {
            symbols.add(idMap.get(id));
        }
        return symbols;
    }
}
