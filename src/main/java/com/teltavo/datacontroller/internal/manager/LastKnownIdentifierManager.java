/*
 * Keeps, for each asset, the last known values of asset-identifier attributes through
 * LastKnownIdentifierDAO. Saving turns an ASSET_IDENTIFIER-tagged attribute into one row per
 * asset. Reading first resolves identifier display names to data column entries and fetches the
 * matching rows. It then rebuilds one string attribute per requested name by mapping each row's
 * primary symbol back to an asset from AssetManager. Each SQLException raised by the DAO is
 * rethrown as a DataException carrying one of the fixed messages below.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.LastKnownIdentifierDAO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.LastKnownIdentifierDTO;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * This manager provides functionality to handle identifiers information. 
 */
public class LastKnownIdentifierManager {

	private final static String ERROR_GETTING_LAST_KNOWN_IDENTIFIERS = "Error getting last known identifiers";
	private final static String ERROR_SAVING_LAST_KNOWN_IDENTIFIERS = "Error saving last known identifiers";
	private final static String ERROR_DELETING_LAST_KNOWN_IDENTIFIERS = "Error deleting last known identifiers";
	
	private final static Logger LOG = Logger.getLogger(LastKnownIdentifierManager.class);
	
	@Inject
	private LastKnownIdentifierDAO lastKnownIdentifierDAO;

	@Inject
	private AssetManager assetMgr;
	
	@Inject
	private DataColumnDirectoryManager dataColumnDirectoryManager;
	
	public void saveLastKnownIdentifiers(Attribute<?> identifierAttribute) {
		Preconditions.checkNotNull(identifierAttribute, "lastKnownidentifiers map cannot be null");
		// just in case the method is being used wrongly.
		Preconditions.checkArgument(identifierAttribute.getTags().contains(Tag.ASSET_IDENTIFIER), "When saving last know identifiers, provided attribute should be asset identifier type. This is, should have ASSET_IDENTIFIER tag");
		
		LocalDate date = identifierAttribute.getDate();
		
		List<LastKnownIdentifierDTO> identifiersDTOCollection = Lists.newArrayList();
		
		// Each asset becomes one DTO holding the asset's symbol and the attribute's date, so every
		// row saved by one call shares the same date.
		for(Asset asset : identifierAttribute.getAssets()){
			LastKnownIdentifierDTO lastKnownIdentifierDTO = new LastKnownIdentifierDTO();
			lastKnownIdentifierDTO.setPrimarySymbol(asset.getSymbol());
			lastKnownIdentifierDTO.setDate(date);
			identifiersDTOCollection.add(lastKnownIdentifierDTO);
		}
		
		// The whole list goes to the DAO in a single call, so an attribute with no assets still
		// reaches saveOrUpdate, with an empty list.
		try {
			lastKnownIdentifierDAO.saveOrUpdate(identifiersDTOCollection);
		} catch (SQLException e) {
			throw new DataException(ERROR_SAVING_LAST_KNOWN_IDENTIFIERS, e);
		}
	}

	/**
	 * Returns one attribute per requested name, even when no stored row holds a value for it. For
	 * example, {"A","B"} costs one directory lookup and one DAO fetch, then yields two attributes,
	 * each filled from the same fetched rows.
	 */
	public Set<Attribute<?>> getLastKnownIdentifiers(Set<String> identifiers) {
		try {
			LOG.debug("Getting last known identifiers.");
			// This check sits inside the try, but only SQLException is caught, so a null set
			// surfaces as an IllegalArgumentException rather than a DataException.
			Preconditions.checkArgument(identifiers != null, "list of identifiers to get last known identifiers cannot be null.");
			Map<String, DataColumnDirectoryDTO> dataColumnsMap = dataColumnDirectoryManager.getDataColumnsByDisplayNames(identifiers);
			// Only the directory entries found for the names feed the query; names left out of the
			// map still get an attribute at the loop below.
			Set<LastKnownIdentifierDTO> lastKnownIdentifierDTOs = lastKnownIdentifierDAO.get(Sets.newHashSet(dataColumnsMap.values()));
			Set<Attribute<?>> attributeList = Sets.newHashSet();
			for (String identifier : identifiers) {
				Attribute<?> attribute = buildLastKnownidentifierAttribute(identifier, lastKnownIdentifierDTOs);
				attributeList.add(attribute);
			}
			return attributeList;
		} catch (SQLException e) {
			throw new DataException(ERROR_GETTING_LAST_KNOWN_IDENTIFIERS, e);
		}
	}

	public void deleteLastKnownIdentifiers(Set<String> assets){
		LOG.debug("Deleting last known identifiers.");
		try {
			// The set is handed to deleteAll unchanged, and a failure is wrapped the same way as
			// in the other methods.
			lastKnownIdentifierDAO.deleteAll(assets);
		} catch (SQLException e) {
			throw new DataException(ERROR_DELETING_LAST_KNOWN_IDENTIFIERS, e);
		}
	}
	
	/**
	 * Get all assets with their identifier values
	 */
	private Attribute<?> buildLastKnownidentifierAttribute(String identifierAttributeName, Set<LastKnownIdentifierDTO> lastKnownIdentifierDTOs) {
		
		// The asset map is fetched anew for every identifier name built by
		// getLastKnownIdentifiers.
		SortedMap<String, ? extends Asset> assetMap = assetMgr.getAssetMap();

		// The attribute is dated today rather than with any date stored in the rows.
		Attribute<String> identifierAttribute = Attribute.getStringInstance(identifierAttributeName, "Last know identifier attribute.", LocalDate.now(), UnitType.TEXT);
		identifierAttribute.setTags(Sets.newHashSet(Tag.ASSET_IDENTIFIER));

		for(LastKnownIdentifierDTO dto : lastKnownIdentifierDTOs){
			// A row whose symbol is no longer among the assets is skipped.
			Asset asset = assetMap.get(dto.getPrimarySymbol());
			if (asset == null) {
				continue;
			}
			// The value is looked up in the row's identifiers map by the requested attribute name.
			String identifierValue = dto.getIdentifiersMap().get(identifierAttributeName);
			identifierAttribute.put(asset, identifierValue);
		}
		return identifierAttribute;
	}
}
