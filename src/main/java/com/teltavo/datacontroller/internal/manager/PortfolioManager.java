package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.PortfolioDAO;
import com.teltavo.dataaccess.dao.PortfolioDataDAO;
import com.teltavo.dataaccess.dao.PortfolioDefaultsDAO;
import com.teltavo.dataaccess.dto.PortfolioBaseAuthotizationDTO;
import com.teltavo.dataaccess.dto.PortfolioDTO;
import com.teltavo.dataaccess.dto.PortfolioDataDTO;
import com.teltavo.dataaccess.dto.PortfolioDefaultsDTO;
import com.teltavo.dataaccess.key.PortfolioDataKey;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.enums.PortfolioBlacklistedKeyword;
import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.manager.helper.GroupsHelper;
import com.teltavo.datacontroller.internal.manager.helper.IAnalysisTaskHook;
import com.teltavo.datacontroller.internal.manager.tag.PortfolioTagManager;
import com.teltavo.datacontroller.internal.util.AuthorizationUtils;
import com.teltavo.datacontroller.util.MapUtils;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.CurrencyBasedPortfolio;
import com.teltavo.model.account.PortfolioDefaults;
import com.teltavo.model.account.PortfolioEntity;
import com.teltavo.model.account.PortfolioUtils;
import com.teltavo.model.account.ReferenceValueType;
import com.teltavo.model.account.ShareBasedPortfolio;
import com.teltavo.model.account.WeightBasedPortfolio;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.compute.DefaultErrorHandler;
import com.teltavo.model.compute.ErrorHandler;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyFactory;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.metadata.AttributeTimeSeriesMetadata;
import com.teltavo.model.view.PortfolioViewSummary;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Manages portfolio headers, dated data rows, defaults, tags and the holdings attribute behind
 * each portfolio, checking read or write permission on each operation.
 */
public class PortfolioManager implements IDataManagerGet<AbstractPortfolio>, IDataManagerSaveUnEncrypted<AbstractPortfolio> {

    /**
     * Message prefix; the SQL exception message is appended to it.
     */
    private static final String UNABLE_TO_RETRIEVE_PORTFOLIO = "Unable to retrieve portfolio . "; 
    private static final Logger LOG = Logger.getLogger(PortfolioManager.class);

    /**
     * Absolute tolerance for deciding whether a reference value changed in
     * savePortfolioReferenceValues.
     */
    private static final double EPSILON = 1e-14;
    
    @Inject private AttributeManager attributeManager_;
    @Inject private FundOfFundsManager fundOfFundsManager;
    @Inject private CurrencyAttributeManager currencyAttributeManager_;
    @Inject private ClassificationManager classificationManager_;
    @Inject private PortfolioTagManager portfolioTagManager;
    @Inject private CurrencyManager currencyManager_;
    @Inject private PortfolioDAO portfolioDAO_;
    @Inject private PortfolioDataDAO portfolioDataDAO_;
    @Inject private PortfolioDefaultsDAO portfolioDefaultsDAO;
    @Inject private AttributeTimeSeriesMetadataManager attributeTimeSeriesMetadataManager;
    @Inject private UserManager userManager;
    @Inject private AccessModelManager accessModelManager;
    @Inject private GroupManager groupManager;
    @Inject private IAnalysisTaskHook analysisTaskHook;
    
    @Override
	public void save(AbstractPortfolio portfolio, IUserCredentials credentials) {
		// Without the flag, the incoming holdings replace the stored ones instead of being
		// appended.
		save(portfolio, credentials, false);
	}

    /**
     * Persists the given AbstractPortfolio in the underlying DB.
     * 
     * @param portfolio
     *            {@code AbstractPortfolio} portfolio to persist.
     * @param credentials
     *            User credentials that is persisting the portfolio.
     * @param append
     *            If the newly saved portfolios holdings must be appended to existing holdings, if such exists.
     * @throws NullPointerException
     *             If credentials are null
     * @throws NullPointerException
     *             If the portfolio it's null
     */
    public void save(AbstractPortfolio portfolio, IUserCredentials credentials, boolean append) {
    	
        Preconditions.checkNotNull(portfolio, "Portfolio");
        Preconditions.checkNotNull(credentials, "Username");

        validatePortfolioNameIsLegal(portfolio.getName());

        final String portfolioName = portfolio.getName();
		// The default access model is loaded on every save but applied only when no header exists
		// yet. An existing portfolio keeps its owner, permission type and group.
		AccessModel settings = userManager.getMyUserDefaultAccessModel(credentials.getUsername());
        try {
            PortfolioDTO dto = portfolioDAO_.findByPortfolioName(portfolioName);
            // For a new portfolio dto is null here, and the write check then resolves the holdings
            // name from the portfolio name.
            validateUserCanWrite(portfolioName, dto, credentials);
            
			boolean existingPortfolio = false;
            if (dto == null) {
                dto = new PortfolioDTO();
                dto.setOwnerUsername(settings.getOwner());
				dto.setPermissionTypeName(settings.getPermissionType().name());
				dto.setGroupName(settings.getSharedGroup());
            } else {
            	existingPortfolio = true;
            	// throw an exception if we are changing portfolio type 
            	String portfolioUnit = portfolio.getUnitType().getName();
            	String oldUnit = dto.getPortfolioTypeName();
            	// The unit type of a stored portfolio cannot change. The comparison ignores case,
            	// so names that differ only in case count as the same unit.
            	if (!portfolioUnit.equalsIgnoreCase(oldUnit)) {
            		throw new DataException("Cannot save " + portfolio.getName() + " with unit " + portfolioUnit + " since it previously had unit " + oldUnit);
            	}
            }
            dto.setName(portfolioName);
            dto.setDescription(portfolio.getDescription());
            dto.setPortfolioTypeName(portfolio.getUnitType().getName());
            dto.setLastModifiedByUser(credentials.getUsername());
            // The reference value type is written only when the incoming portfolio has one. Null
            // leaves any stored value in place.
            if (portfolio.getReferenceValueType() != null) {
            	dto.setPortfolioRefValueTypeName(portfolio.getReferenceValueType().getTypeName());
            }

            // This falls back to the portfolio name when the header does not exist or the caller
            // cannot read it, since the lookup returns null in both cases.
            String holdingsAttributeName = getHoldingsAttributeNameForPortfolio(portfolioName, credentials);
            if (holdingsAttributeName == null) {
                holdingsAttributeName = portfolioName;
            }
            dto.setHoldingsColumnDisplayName(holdingsAttributeName);
            Attribute<?> incomingHoldings = portfolio.getHoldings().makeCopy(); // we make a copy because we are going to change the name of the holdings and we don't want to alter the 
            // input object holdings name
            
            if (portfolioTagManager.getTags(portfolio.getName()).contains(Tag.FUND_OF_FUND)) {
            	portfolio.addTag(Tag.FUND_OF_FUND);
            }
            
            // The price update runs only for a dated holdings attribute tagged HOLDINGS on a
            // fund-of-funds portfolio. The copy gets the FUND_OF_FUND tag, not the caller's
            // object.
            if (incomingHoldings.getTags().contains(Tag.HOLDINGS) && portfolio.getTags().contains(Tag.FUND_OF_FUND)
            		&& incomingHoldings.getDate() != null) {
            	incomingHoldings.addTag(Tag.FUND_OF_FUND);
            	fundOfFundsManager.updatePriceAttributeForPortfolio(incomingHoldings.getName(), incomingHoldings.getDate(), credentials);
            }
            // The fund-of-funds price update above gets the holdings name as it arrived. Only
            // after it runs is the copy renamed to the stored holdings column name, so reordering
            // these lines changes which name the update sees.
            incomingHoldings.setName(holdingsAttributeName);
            // The holdings attribute is saved before the header and the data row. Append only
            // affects this call; the header and data row are always saved or updated.
            attributeManager_.save(incomingHoldings, append, credentials, EncryptionType.NONE);
            PortfolioDTO savedDto = portfolioDAO_.saveOrUpdate(dto);

            // The data row takes its portfolio id from the DTO returned by saveOrUpdate. The DTO
            // built above is never given an id by this method.
            PortfolioDataDTO dataDTO = getPortfolioDataDTO(portfolio, savedDto, credentials);
            portfolioDataDAO_.saveOrUpdate(dataDTO);

            portfolioTagManager.saveTags(portfolio, credentials);
            
            // Dependent analysis tasks are refreshed only when the header existed before this
            // save. A first save of a new portfolio skips the hook.
            if(existingPortfolio) { // only do this if the portfolio exists
            	analysisTaskHook.updateDependentAnalysisTasksForPortfolio(portfolioName, portfolio.getDate());
            }
        } catch (SQLException ex) {
            throw new DataException("Error saving portfolio " + portfolioName, ex);
        }
    }
    
    /**
     * Persists only the updated reference values for the portfolios given.
     * 
     * @param portfoliosWithUpdatedReferenceValues
     * @param credentials
     */
    public void savePortfolioReferenceValues(Set<AbstractPortfolio> portfoliosWithUpdatedReferenceValues, IUserCredentials credentials) {
    	// Each portfolio is handled on its own. A failure stops the loop, and the earlier
    	// portfolios stay written.
    	for (AbstractPortfolio portfolio : portfoliosWithUpdatedReferenceValues) {
    		final String portfolioName = portfolio.getName();

    		try {
    			//Get PortfolioDTO
    			PortfolioDTO dto = portfolioDAO_.findByPortfolioName(portfolioName);
    			// Unlike save, this method never creates a header, so the portfolio must already
    			// exist.
    			if (dto == null){
    				throw new DataException("Portfolio: "+portfolioName+" does not exist in the database to save reference values.");
    			}
    			validateUserCanWrite(portfolioName, dto, credentials);

    			//Get PortfolioDataDTO
    			PortfolioDataKey dataKey = new PortfolioDataKey();
    			dataKey.setPortfolioId(dto.getPortfolioId());
    			dataKey.setPortfolioDate(portfolio.getDate());
    			// This is read before saveOrUpdate so the previous reference value is still there
    			// for the comparison below. When no data row existed for this date, or it had no
    			// reference size, the dependent tasks are always updated.
    			PortfolioDataDTO initialDTO = portfolioDataDAO_.findById(dataKey);

    			//Update reference values
    			PortfolioDataDTO datadto = getPortfolioDataDTO(portfolio, dto, credentials);

    			portfolioDataDAO_.saveOrUpdate(datadto);

    			//If the reference value did not change, skip updating the dependent tasks
    			if(initialDTO != null && initialDTO.getPortfolioRefSizeValue() != null && datadto.getPortfolioRefSizeValue() != null){
    				//Check if there is a significant difference in the new value 
    				final double initialReferenceValue = initialDTO.getPortfolioRefSizeValue();
    				final double newReferenceValue = datadto.getPortfolioRefSizeValue();
    				// The negated comparison also skips when either value is NaN, because any
    				// comparison with NaN is false. EPSILON is an absolute tolerance. A difference
    				// of 5e-15 on a value of 0.5 counts as unchanged. At 100 and above, one
    				// representable step (about 1.4e-14 at 100) already exceeds EPSILON, so any
    				// stored change there updates the tasks.
    				if(!(Math.abs(newReferenceValue - initialReferenceValue) > EPSILON)){
    					continue;
    				}
    			}

    			analysisTaskHook.updateDependentAnalysisTasksForPortfolio(portfolioName, portfolio.getDate());
    		}catch(SQLException ex){
    			throw new DataException("Error saving portfolio " + portfolioName, ex);
    		}
    	}
    }

    /**
     * Utility method to build the portfolio data dto and store the currencies if needed based on the portfolio.
     * 
     * @param portfolio
     * @param dto
     * @param credentials
     * @return
     */
	private PortfolioDataDTO getPortfolioDataDTO(AbstractPortfolio portfolio, PortfolioDTO dto, IUserCredentials credentials) {
		//Get PortfolioDataDTO
		PortfolioDataDTO datadto = new PortfolioDataDTO();
		datadto.setPortfolioId(dto.getPortfolioId());
		datadto.setPortfolioDate(portfolio.getDate());
		// The data row records the caller's id, whereas the header records the username.
		datadto.setLastModifiedByUser(credentials.getId());

		if (PortfolioUtils.isCurrencyBasedPortfolio(portfolio)) {
		    datadto.setPortfolioRefSizeValue(portfolio.getSpecificReferenceValue().getValue());
		    final Currency currency = portfolio.getSpecificReferenceValue().getCurrency();
		    // The currency is saved before its id is looked up, so getId can find a currency first
		    // seen in this portfolio.
		    currencyManager_.save(currency, credentials); // in case it does not exist
		    Integer currencyId = currencyManager_.getId(currency);
		    datadto.setPortfolioRefSizeCurrencyId(currencyId);
		}
		// When future notional is excluded, this block runs after the currency-based one. It
		// replaces both the reference value and its currency with the computed ones, when a value
		// can be computed.
		if(portfolio.isExcludeFutureNotionalValue()) {
		    // The unit type comes from the header DTO passed in, not from the portfolio object.
		    final UnitType portfolioType = UnitType.fromName(dto.getPortfolioTypeName());
		    
		    final CurrencyValue currencyValue = calculateReferenceValueExcludeFutureNotionalValue(portfolio,
			    portfolioType, credentials);

		    if (currencyValue != null) {
		        Integer currencyId = currencyManager_.getId(currencyValue.getCurrency());
		        datadto.setPortfolioRefSizeCurrencyId(currencyId);
		        datadto.setPortfolioRefSizeValue(currencyValue.getValue());
		    }
		}

		return datadto;
	}
    
    /**
     * @see #save(AbstractPortfolio, IUserCredentials)
     */
    @Override
    public void saveSet(Set<? extends AbstractPortfolio> portfolios, IUserCredentials credentials) {
        // Each portfolio goes through the full save with append false. An exception stops the
        // loop, and the earlier portfolios stay persisted.
        for (AbstractPortfolio portfolio : portfolios) {
            this.save(portfolio, credentials);
            LOG.info("Portfolio " + portfolio.getName() + " for date " + portfolio.getDate() + " saved to database");
        }
    }

    /**
     * Translates a given portfolio into a PortfolioEntity (having all headers for portfolio).
     * 
     * @param portfolioName
     *            Portfolio name to translate
     * @param credentials
     *            The user credentials for retrieve the portfolio.
     * @return The PortfolioEntity corresponding to portfolioName if and only if givenUsername is allowed to read
     *         the given portfolio, or {@code null} otherwise.
     */
    public PortfolioEntity getPortfolioEntity(String portfolioName, IUserCredentials credentials) {
        Preconditions.checkNotNull(portfolioName, "Portfolio name cannot be null");
        
        PortfolioDTO dto = getPortfolio(portfolioName);
        // canRead receives the DTO even when it is null, and buildPortfolioEntityFromDTO returns
        // null for a null DTO.
        if (!canRead(dto, credentials)) {
            return  null;
        }else {
            return buildPortfolioEntityFromDTO(dto, credentials);
        }
        
    }

    /**
     * Saves the given userReturns for the portfolio specified.
     * 
     * @param portfolioName
     *            The portfolio name to save the user returns.
     * @param userReturns
     *            The user returns to save.
     */
    public void savePorfolioUserReturns(String portfolioName, Map<LocalDate, Double> userReturns, IUserCredentials credentials) {
        
        Preconditions.checkNotNull(portfolioName);
        // Returns are stored under the holdings attribute name, not the portfolio name. A missing
        // or unreadable portfolio yields null and fails the check below.
        String attributeName = getHoldingsAttributeNameForPortfolio(portfolioName, credentials);
        Preconditions.checkNotNull(attributeName);
        // The previous returns series is read before the new one is saved, so the changed dates
        // can be computed afterwards.
        AttributeTimeSeriesMetadata<?> results = attributeTimeSeriesMetadataManager.getAttributeTimeSeriesMetadata("returns", attributeName);
        AttributeTimeSeriesMetadata<Double> returns = new AttributeTimeSeriesMetadata<>(userReturns, attributeName);
        attributeTimeSeriesMetadataManager.save(returns, credentials);
        Map<LocalDate, Double> resultMap = Maps.newHashMap();
        if(results != null) {
        	for(LocalDate date : results.getDates()) {
        		// Stored values are converted through their string form because the old series is
        		// read with an unknown value type.
        		resultMap.put(date, Double.valueOf(results.getValue(date).toString()));
        	}
        	
        }
        SortedSet<LocalDate> allDateThatChanged = MapUtils.getAllWithChangedValue(userReturns, resultMap);
        // Dependent tasks are updated only for the dates whose value changed, and not at all when
        // none did.
        if(!allDateThatChanged.isEmpty()) {
            analysisTaskHook.updateDependentAnalysisTasksForPortfolio(portfolioName, allDateThatChanged);
        }
    }
    
    
    /**
     * Deletes the portfolio user returns name for the given portfolio name.
     * 
     * @param portfolioName
     * @param credentials
     */
    public void deletePortfolioUserReturns(String portfolioName, IUserCredentials credentials) {

	Preconditions.checkNotNull(portfolioName);
	// The series is keyed by the holdings attribute name, and a missing or unreadable portfolio
	// fails the null check below.
	String attributeName = getHoldingsAttributeNameForPortfolio(
	        portfolioName, credentials);
	Preconditions.checkNotNull(attributeName);
	attributeTimeSeriesMetadataManager.delete(attributeName, credentials);
    }

    /**
     * Gets all the PortfolioEntity persisted (only portfolio headers).
     * 
     * @param credentials
     *            The user credentials for retrieve the portfolio.
     * @return {@code Set&lt;PortfolioEntity&gt; }
     */
    public Set<PortfolioEntity> getPortfolioEntities(IUserCredentials credentials) {
        // The TreeSet orders entities by their natural ordering and keeps only one of any entities
        // that compare equal.
        Set<PortfolioEntity> entities = Sets.newTreeSet();
        try {
            List<PortfolioDTO> dtos = portfolioDAO_.findAll();
            for (PortfolioDTO dto : dtos) {
                if (canRead(dto, credentials)) {
                    entities.add(buildPortfolioEntityFromDTO(dto, credentials));
                }
            }
            return entities;
        } catch (SQLException ex) {
            throw new DataException("Error getting portfolio entities", ex);
        }
    }

    /**
     * Creates a PortfolioEntity by the portfolio entity.
     * 
     * @param dto
     *            The {@code PortfolioDTO } input parameter.
     * @param credentials
     *            The user credentials for retrieve the tags of the portfolio.
     * @return {@code PortfolioEntity}
     */
    private PortfolioEntity buildPortfolioEntityFromDTO(PortfolioDTO dto, IUserCredentials credentials) {
        PortfolioEntity entity = null;
        if (dto != null) {
            ReferenceValueType refValType = null;
            if (dto.getPortfolioRefValueTypeName() != null) {
                refValType = ReferenceValueType.fromName(dto.getPortfolioRefValueTypeName());
            }
            UnitType unitType = null;
            if (dto.getPortfolioTypeName() != null) {
                unitType = UnitType.fromName(dto.getPortfolioTypeName());
            }
            Set<Tag> tags = this.getTagsForName(dto.getName(), credentials);
            entity = new PortfolioEntity(dto.getName(), dto.getDescription(), tags, refValType, unitType);
        }
        return entity;
    }
    
    /**
     * Returns null only when the DTO is null.
     */
    private AuthorizedEntity<PortfolioEntity> buildAuthorizedPortfolioEntityFromDTO(PortfolioDTO dto, IUserCredentials credentials) {
        PortfolioEntity entity = buildPortfolioEntityFromDTO(dto, credentials);
        if (entity == null) {
            return null;
        }
        // The stored permission type name must match a PermissionType constant exactly, as written
        // with name() at creation. Otherwise valueOf throws IllegalArgumentException.
        AccessModel accessModel = new AccessModel(dto.getOwnerUsername(), dto.getGroupName(), PermissionType.valueOf(dto.getPermissionTypeName()));
        return new AuthorizedEntity<>(entity, accessModel);
    }
    

	/**
	 * Partially create a new portfolio using as input a {@code PortfolioEntity.}
	 * 
	 * Only the portfolio header is created in this step. To create the portfolio details
	 * use the method {@code save.} The name of the holdings attribute will be the same as the
	 * portfolio model object name. 
	 * 
	 * The created holdings attribute entity will have the name equal to the portfolio name and it will have the
	 * description, unit type and tags specified by the {@code portfolioEntity} entity. 
	 * 
	 * If the portfolio already exists, it is updated instead.
	 * 
	 * @param portfolioEntity
	 *            {@code PortfolioEntity } input.
	 * @param credentials
	 *            The user credentials.
	 * 
	 * @throws NullPointerException
	 *             If portfolio entity is null
	 */
    public void createEntity(PortfolioEntity portfolioEntity, IUserCredentials credentials) {
    	createEntity(portfolioEntity, null, credentials);
    }
    
    /**
	 * Partially create a new portfolio using as input a {@code PortfolioEntity.}
	 * 
	 * Only the portfolio header is created in this step. To create the portfolio details
	 * use the method {@code save.} The name of the holdings attribute will be the same as the
	 * portfolio model object name. 
	 * 
	 * The created holdings attribute entity will have the name equal to the portfolio name and it will have the
	 * description, unit type and tags specified by the {@code portfolioEntity} entity. 
	 * 
	 * If the portfolio already exists, it is updated instead and the access model is left unchanged.
	 * 
	 * @param portfolioEntity
	 *            {@code PortfolioEntity } input.
	 * @param accessModel
	 *            The access model to use, or {@code null} for the user's default access model.
	 * @param credentials
	 *            The user credentials.
	 * 
	 * @throws NullPointerException
	 *             If portfolio entity is null
	 */
    public void createEntity(PortfolioEntity portfolioEntity, AccessModel accessModel, IUserCredentials credentials) {
        Preconditions.checkNotNull(portfolioEntity, "Portfolio");
        final String portfolioName = portfolioEntity.getName();
        
        validatePortfolioNameIsLegal(portfolioName);

        AccessModel settings;
        // if the access model is provided, use it
		if (accessModel == null) {
			settings = userManager.getMyUserDefaultAccessModel(credentials.getUsername());
		} else {
			// only allow a regular user to give ownership to themselves
			if (!credentials.getUser().isAdmin() && !credentials.getUsername().equals(accessModel.getOwner())) {
				throw PermissionViolationException.unableToPerformAction(
						credentials.getUsername(), PermissionViolationException.Action.CHANGE_ACCESS_MODEL, portfolioName);
			} else {
				settings = accessModel;
			}
		}
		
		// handle the case where the portfolio already exist at the time of attempted creation
		if (portfolioExists(portfolioName)) {
			LOG.debug(String.format(
					"Portfolio '%s' already exists, will try to update. " + 
							"Access model will not be modified regardless if it was provided", portfolioName));
			updateEntity(portfolioEntity, credentials);
			return;
		}

        try {
            // dto is null because the header does not exist yet, so the check looks up the
            // holdings name by portfolio name.
            validateUserCanWrite(portfolioName, null, credentials);
            PortfolioDTO dto = new PortfolioDTO();
            dto.setOwnerUsername(settings.getOwner());
            dto.setPermissionTypeName(settings.getPermissionType().name());
            dto.setGroupName(settings.getSharedGroup());
            
            // A newly created portfolio always uses its own name as the holdings attribute name.
            // Later saves read it back from the header.
            String holdingsAttributeName = portfolioName;
            // The holdings attribute entity is created before the header is written.
            createHoldingsAttributeEntityForPortfolio(holdingsAttributeName, portfolioEntity, credentials);
            // The holdings attribute shares the portfolio's access model.
            accessModelManager.saveAttributeAccessModel(holdingsAttributeName, settings, credentials);
            dto.setHoldingsColumnDisplayName(holdingsAttributeName);

            dto.setName(portfolioName);
            dto.setPortfolioTypeName(portfolioEntity.getUnitType().getName());
            dto.setLastModifiedByUser(credentials.getUsername());
            dto.setDescription(portfolioEntity.getDescription());
            if (portfolioEntity.getReferenceValueType() != null) {
            	dto.setPortfolioRefValueTypeName(portfolioEntity.getReferenceValueType().getTypeName());
            }
            portfolioDAO_.saveOrUpdate(dto); // add header
            portfolioTagManager.saveTags(portfolioEntity, credentials);

        } catch (SQLException ex) {
            throw new DataException("Error saving entity portfolio " + portfolioName, ex);
        }
    }

	/**
	 * It updates the given portfolio entity parameters.
	 * @param portfolioEntity The entity with the new values.
	 * @param credentials The credentials for updating the entity.
	 */
	public void updateEntity(PortfolioEntity portfolioEntity, IUserCredentials credentials) {
		Preconditions.checkNotNull(portfolioEntity, "Portfolio");
		final String portfolioName = portfolioEntity.getName();

		try {
			PortfolioDTO dto = portfolioDAO_.findByPortfolioName(portfolioName);

			if (dto == null) {
				throw new ModelObjectNotFoundException(String.format(
						"Cannot update portfolio '%s' because it does not exits. Try create it first", portfolioName));
			}

			validateUserCanWrite(portfolioName, dto, credentials);

			// An update never changes the unit type or the name. Only the description, reference
			// value type, tags and holdings attribute entity change.
			validateCanBeUpdated(portfolioEntity, dto);
			// This uses the stored holdings column name, which can differ from the portfolio name.
			updateHoldingsAttributeEntityForName(dto.getHoldingsColumnDisplayName(), portfolioEntity, credentials);

			dto.setDescription(portfolioEntity.getDescription());
			// A null reference value type leaves the stored one unchanged.
			if (portfolioEntity.getReferenceValueType() != null) {
				dto.setPortfolioRefValueTypeName(portfolioEntity.getReferenceValueType().getTypeName());
			}

			portfolioDAO_.saveOrUpdate(dto); // add header
			portfolioTagManager.saveTags(portfolioEntity, credentials);

		} catch (SQLException ex) {
			throw new DataException("Error updating entity portfolio " + portfolioName, ex);
		}
        
    }

	/**
	 * This is the same rule as in save, but it is reported as IllegalArgumentException rather than
	 * DataException.
	 */
	private void validateCanBeUpdated(PortfolioEntity portfolioEntity, PortfolioDTO dto) {
		// throw an exception if we are changing portfolio type 
		String portfolioUnit = portfolioEntity.getUnitType().getName();
		String oldUnit = dto.getPortfolioTypeName();
		if (!portfolioUnit.equalsIgnoreCase(oldUnit)) {
			throw new IllegalArgumentException("Cannot update portfolio entity:" + portfolioEntity.getName() + ". " +
											   "Unit type should be the same as before.");
		}
	}
	
	/**
	 * Updates the holdings attribute entity with the description, unit type and tags of the portfolio entity.
	 * 
	 * @param holdingsColumnDisplayName
	 * @param portfolioEntity
	 * @param credentials
	 */
	private void updateHoldingsAttributeEntityForName(String holdingsColumnDisplayName,
			PortfolioEntity portfolioEntity, IUserCredentials credentials) {
		// Delegates to the same creation call used for a new portfolio, with the stored holdings
		// name.
		createHoldingsAttributeEntityForPortfolio(holdingsColumnDisplayName, portfolioEntity, credentials);		
	}

    /**
     * Deletes the portfolio with the given name from the persistent store.
     * 
     * @param name
     *            The portfolio name to delete.
     * @throws IllegalArgumentException
     *             If name is {@code null}
     * @throws DataException
     *             If any error occurs while deleting the portfolio from the persistence.
     */
    public void delete(String name, LocalDate date, IUserCredentials credentials) {
        // Nothing is removed if a bucketized classification refers to the portfolio name.
        validateThereAreNoClassificationsUsingPortfolio(name);

        try {
            removePortfolio(name, date, credentials);
        } catch (SQLException ex) {
            // For a fund of funds the SQL error is logged at debug level only. It is replaced by a
            // message pointing at references from other portfolios, with tags read after the
            // failed removal.
            if (isFundOfFund(name)) {
                LOG.debug("Error deleting portfolio " + name, ex);
                throw new DataException("Error deleting portfolio " + name + ". "
                        + "Please make sure it is not referenced in other portfolios");
            } else {
                throw new DataException("Error deleting portfolio " + name + " ", ex);
            }
        }
    }

    /**
     * Renames the portfolio. Its holdings attribute keeps its name, which the header records.
     */
    public void rename(String oldName, String newName, IUserCredentials credentials) {
        validatePortfolioNameIsLegal(newName);
        validateUserCanWrite(oldName, credentials);
        try {
            if (portfolioDAO_.rename(oldName, newName) == 0) {
                throw new ModelObjectNotFoundException(String.format("Portfolio %s does not exist in database", oldName));
            }
        } catch (SQLException ex) {
            throw new DataException("Error renaming portfolio " + oldName + " to " + newName, ex);
        }
    }

    private boolean isFundOfFund(String name) {
        SortedSet<Tag> tags = portfolioTagManager.getTags(name);
        return tags.contains(Tag.FUND_OF_FUND);
    }

    private void validateThereAreNoClassificationsUsingPortfolio(String name) {
        SortedSet<String> bucketizedClassifNames = classificationManager_.getBucketizedClassificationUsingAttributeName(name);
        if (!bucketizedClassifNames.isEmpty()) {
            throw new DataException("The bucketized classification(s) " + StringUtils.join(bucketizedClassifNames, ",") + " depends on the portfolio " + name);
        }
    }

    /**
     * @see #delete(String, LocalDate, IUserCredentials)
     */
    public void deleteForAttributeEntity(AttributeEntity attributeEntity, IUserCredentials credentials) {
        // A null date removes every date of the portfolio.
        delete(attributeEntity.getName(), null, credentials);
    }

    /**
     * If the input {@code portfolioName} is {@code null} gets all the portfolios otherwise gets the portfolios
     * with the given name.
     * 
     * @param startDate
     *            The start date of the portfolios.
     * @param endDate
     *            The end date of the portfolios.
     * @param resultType
     *            The result header, full - detail only.
     * @return { @code SortedSet&lt;AbstractPortfolio&gt;} if the portfolio name is null, all the portfolios
     *         are retrieved, otherwise it gets the portfolios for the given portfolioName.
     */
    @Override
    public SortedSet<AbstractPortfolio> getSet(String portfolioName, LocalDate startDate, LocalDate endDate, ResultType resultType, IUserCredentials credentials) {
        // A null name returns every portfolio the caller can read.
        if (portfolioName == null) {
            return getAll(startDate, endDate, resultType, credentials);
        }
        return getPortfolioSet(portfolioName, startDate, endDate, resultType, credentials);
    }
    
    /**
     * Gets the portfolios with the given name by the given user credentials.
     * 
     * @param portfolioName
     *            The portfolio name to retrieve portfolio
     * @param credentials
     *            The user credentials to retrieve portfolio
     * @return The portfolios for portfolioName if and only if givenUsername is allowed to read the given portfolio, 
     * an empty {@code SortedSet&lt;AbstractPortfolio&gt;} otherwise.
     */
    private SortedSet<AbstractPortfolio>  getPortfolioSet(String portfolioName, LocalDate startDate, LocalDate endDate, ResultType resultType, IUserCredentials credentials) {
        try {
            PortfolioDTO dto = getPortfolio(portfolioName);
            
            if (dto == null || !canRead(dto, credentials)) {
                return new TreeSet<>();
            }

            // The header is built once and reused as the template for every dated portfolio
            // returned.
            Set<Tag> tags = portfolioTagManager.getTags(dto.getName());
            AbstractPortfolio portfolioHeader = buildPortfolioHeader(dto, tags);
            return getPortfolios(dto, startDate, endDate, portfolioHeader, dto.getHoldingsColumnDisplayName(), resultType, credentials);
        } catch (SQLException ex) {
            throw new DataException("Error getting portfolios for " + portfolioName, ex);
        }
    }
    
    /**
     * Collects the dated portfolios of every header the DAO returns for the model name, skipping
     * null and unreadable headers.
     */
    public Set<AbstractPortfolio> getFMPortfolioSet(String modelName, LocalDate startDate, LocalDate endDate, ResultType resultType, IUserCredentials credentials) {
        Set<AbstractPortfolio> result = Sets.newTreeSet();
        try {
            for (PortfolioDTO dto : portfolioDAO_.findFMPsByModelName(modelName)) {
                if (dto != null && canRead(dto, credentials)) {
                    Set<Tag> tags = portfolioTagManager.getTags(dto.getName());
                    AbstractPortfolio portfolioHeader = buildPortfolioHeader(dto, tags);
                    result.addAll(getPortfolios(dto, startDate, endDate, portfolioHeader, dto.getHoldingsColumnDisplayName(), resultType, credentials));
                }
            }
            return result;
        } catch (SQLException ex) {
            throw new DataException("Error getting factor mimicking portfolios", ex);
        }
    }

    private AbstractPortfolio buildPortfolioHeader(PortfolioDTO dto, Set<Tag> tags) {
        // Any unit type other than CURRENCY or SHARES yields a weight-based portfolio whose
        // holdings use the NUMBER unit. The header carries no date.
        if (UnitType.fromName(dto.getPortfolioTypeName()).equals(UnitType.CURRENCY)) {
            Attribute<CurrencyValue> holdings = Attribute.getCurrencyValueInstance(dto.getHoldingsColumnDisplayName(), dto.getDescription(), null, UnitType.CURRENCY);
            return new CurrencyBasedPortfolio(dto.getName(), dto.getDescription(), null, tags, holdings); 
        } else if (UnitType.fromName(dto.getPortfolioTypeName()).equals(UnitType.SHARES)) {
            Attribute<Double> holdings = Attribute.getDoubleInstance(dto.getHoldingsColumnDisplayName(), dto.getDescription(), null, UnitType.SHARES);
            return new ShareBasedPortfolio(dto.getName(), dto.getDescription(), null, tags, holdings); 
        } else { 
            Attribute<Double> holdings = Attribute.getDoubleInstance(dto.getHoldingsColumnDisplayName(), dto.getDescription(), null, UnitType.NUMBER);
            return new WeightBasedPortfolio(dto.getName(), dto.getDescription(), null, tags, holdings); 
        } 
    }

    /**
     * Gets all the portfolios persisted.
     *
     * @param startDate The start date of the portfolios
     * @param endDate The end date of the portfolio
     * @param resultType The type of the object that will be fetched for each portfolio.
     * @param credentials The user credentials to retrieve portfolios.
     * @return The portfolio list of each user with each the date of the persisted portfolio that the user allows to see.
     */
    private SortedSet<AbstractPortfolio> getAll(LocalDate startDate, LocalDate endDate, ResultType resultType, IUserCredentials credentials) {
        SortedSet<AbstractPortfolio> portfolios = new TreeSet<>();
        Set<String> names = this.getNames(credentials);
        for (String name : names) {
            // getNames already filters by read access, and getSet checks it again for each name.
            portfolios.addAll(this.getSet(name, startDate, endDate, resultType, credentials));
        }
        return portfolios;
    }
    
    /**
     * Gets the portfolio for the given portfolio header for the given user credentials.
     *
     * @param portfolioHeader The AbstractPortfolio header.
     * @param credentials The user credentials to retrieve portfolio.
     * @return The portfolio with detail if credentials allows to read the given portfolio,
     *         {@code null} otherwise.
     */
    @Override  
    public AbstractPortfolio getFromHeader(AbstractPortfolio portfolioHeader, IUserCredentials credentials) {
        Preconditions.checkNotNull(portfolioHeader, "Portfolio");
        // The header's date is used as both start and end. Zero results yield null, and more than
        // one raises DataException.
        Set<AbstractPortfolio> portfolios = getSet(portfolioHeader.getName(), portfolioHeader.getDate(), portfolioHeader.getDate(), ResultType.FULL, credentials);
        if (portfolios.isEmpty()) {
            return null;
        } else if (portfolios.size() > 1) {
           throw new DataException("Unable to get a unique portfolio from the header. getFromHeader for portfolio name " + portfolioHeader.getName() + 
                   " and date " + portfolioHeader.getDate() + " returned " + portfolios.size() + " results.");
        }
        return portfolios.iterator().next();
    }

    /**
     * If the input portfolio name is {@code null} gets all the dates present for all the the portfolios that the user
     * is allowed to see, otherwise get the dates of the given portfolio name.
     * 
     * @param portfolioName The portfolio name.
     * @param credentials The user credentials.
     * @return {@code Set&lt;LocalDate&gt;} object with dates of the portfolio.
     */
    @Override  
    public SortedSet<LocalDate> getDatesPresent(final String portfolioName, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        
        try {
            
            if (portfolioName == null) {
                return getAllDatesPresent(startDate, endDate, credentials);
            }
            
            // An unreadable portfolio yields an empty set, not an exception.
            if (!canRead(portfolioName, credentials)) {
                return new TreeSet<>();
            }

            List<LocalDate> dates = portfolioDataDAO_.findDatesPresent(portfolioName, startDate, endDate);
            return new TreeSet<>(dates);
            
        } catch (SQLException ex) {
            throw new DataException("Error getting dates for portfolio " + portfolioName, ex);
        }
        
    }

    /**
     * Gets all the dates persisted on the given date range if the user is an administrator, 
     * otherwise uses the given user credential to retrieve only the dates of the portfolios that the user
     * is allowed to see. If a user does not have access to any portfolio an empty
     * {@code SortedSet&lt;LocalDate&gt;} will be returned.
     * 
     * @param startDate
     *            The start date range.
     * @param endDate
     *            The end date range.
     * @param credentials
     *            User credentials
     * @return {@code SortedSet&lt;LocalDate&gt;} persisted in the given date range.
     * 
     * @throws SQLException
     *             If anything occurs with the underline persistence.
     */
    private SortedSet<LocalDate> getAllDatesPresent(LocalDate startDate, LocalDate endDate, 
            IUserCredentials credentials) throws SQLException {
        
        if(credentials.getUser().isAdmin()) {
            
            // The cast selects the single-name overload of findDatesPresent. A bare null would be
            // ambiguous against the overload that takes a collection of names.
            List<LocalDate> dates = portfolioDataDAO_.findDatesPresent((String) null, startDate, endDate);
            return new TreeSet<>(dates);
            
        } else {
        
            SortedSet<String> names = getNames(credentials);
    
            // Returning early keeps an empty name list from reaching the DAO.
            if (names.isEmpty()) {
                return new TreeSet<>();
            }
    
            List<LocalDate> dates = portfolioDataDAO_.findDatesPresent(names, startDate, endDate);
            return new TreeSet<>(dates);
        }
    }
    
    /**
     * Checks if a portfolio with the given name exists in the underlying DB.
     * 
     * @param portfolioName the name to check
     * @return true if the name exists, false otherwise
     */
    public boolean portfolioExists(String portfolioName) {
        try {
        	//TODO: Implement a exists on the portfolioDAO
            return portfolioDataDAO_.exists(portfolioName);
        } catch (SQLException ex) {
            throw new DataException("Error getting portfolio " + portfolioName, ex);
        }
    }
    
    /**
     * Gets all the portfolio names persisted.
     * 
     * @param credentials
     *            User credentials to retrieve portfolios.
     * @return {@code SortedSet&lt;String&gt;} the ordered set with all portfolios persisted that the user allows
     *         to see.
     */
    @Override  
    public SortedSet<String> getNames(IUserCredentials credentials) {
        SortedSet<String> names = new TreeSet<>();
        try {
            // Null for both tag and owner fetches every header, and read access is filtered here.
            Set<PortfolioBaseAuthotizationDTO> dtos = portfolioDAO_.findAllByTagAndOwnerDynamic(null, null);
            for (PortfolioBaseAuthotizationDTO dto : dtos) {
                if (canRead(dto, credentials)) {
                    names.add(dto.getName());
                }
            }
            return names;
        } catch (SQLException ex) {
            throw new DataException("Error getting portfolio names", ex);
        }
    }       

    /**
     * Filters by group read access only and ignores the caller. Its only caller here checks for
     * admin first.
     */
    private SortedSet<String> getNames(String groupName) {
        SortedSet<String> names = Sets.newTreeSet();
        try {
            Set<PortfolioBaseAuthotizationDTO> dtos = portfolioDAO_.findAllByTagAndOwnerDynamic(null, null);
            for (PortfolioBaseAuthotizationDTO dto : dtos) {
                if (AuthorizationUtils.groupCanRead(dto, groupName)) {
                    names.add(dto.getName());
                }
            }
            return names;
        } catch (SQLException ex) {
            throw new DataException("Error getting portfolio names", ex);
        }
    }
    
    /**
     * Gets all the portfolios persisted for the given tag.
     * 
     * @param tag
     *            The tag to retrieve portfolios.
     * @param startDate
     *            The start date of the portfolios.
     * @param endDate
     *            The end date of the portfolios.
     * @param type
     *            The result header, full - detail only.
     * @param credentials
     * @return {@code SortedSet&lt;AbstractPortfolio&gt;} portfolios with the given tag.
     */
    @Override
    public SortedSet<AbstractPortfolio> getSetForTag(Tag tag, LocalDate startDate, LocalDate endDate, ResultType type, IUserCredentials credentials) {
        SortedSet<AbstractPortfolio> portfolios = new TreeSet<>();
        // Names come from the tag store without access filtering, and getSet drops any portfolio
        // the caller cannot read.
        Set<String> portfolioNames = portfolioTagManager.getNamesByTag(tag.getName());
        for (String name : portfolioNames) {
            portfolios.addAll(getSet(name, startDate, endDate, type, credentials));
        }
        return portfolios;
    }
    
    /**
     * Gets the names of all the portfolios persisted for the given tag that the user can read.
     *
     * @param tag The tag to retrieve portfolio names.
     * @return {@code SortedSet&lt;String&gt;} names of the portfolios with the given tag.
     */
    @Override  
    public SortedSet<String> getNamesForTag(Tag tag, IUserCredentials credentials) {
        // A null tag fails with IllegalArgumentException rather than NullPointerException.
        Preconditions.checkArgument(tag != null, "Tag cannot be null");

        Set<PortfolioBaseAuthotizationDTO> baseDTOs;

        try {
            baseDTOs = portfolioDAO_.findAllByTagAndOwnerDynamic(tag.getName(), null);
        } catch (SQLException e) {
            throw new DataException("Error portfolio names by tag", e);
        }

        SortedSet<String> names = Sets.newTreeSet();
        for (PortfolioBaseAuthotizationDTO portfolioBaseAuthotizationDTO : baseDTOs) {            
            if (canRead(portfolioBaseAuthotizationDTO, credentials)) {
                names.add(portfolioBaseAuthotizationDTO.getName());
            }
        }
        return names;
    }

    /**
     * Gets the tags for the portfolio.
     * 
     * @param name
     *            The portfolio name.
     * @param credentials
     *            The user credentials to retrieve the portfolio tag.
     * @return All the tags associated to the given name if and only if the credentials allows to the given portfolio,
     *         an empty {@code Set&lt;Tag&gt;} otherwise.
     */
    @Override  
    public Set<Tag> getTagsForName(String name, IUserCredentials credentials) {
        // An unreadable portfolio yields an empty set rather than null.
        if (!canRead(name, credentials)) {
            return Sets.newHashSet();
        }

        return portfolioTagManager.getTags(name);
    }
    
    /**
     * Saves the portfolio defaults of the given portfolio name in the underlying database.
     * 
     * @param portfolioName
     *            The portfolio name to persist its defaults.
     * @param portfolioDefaults
     *            The portfolio defaults for the given portfolio.
     * @param credentials
     *            The user credentials to save or update defaults for the given portfolio.
     */
    public void savePortfolioDefaults(String portfolioName, PortfolioDefaults portfolioDefaults, IUserCredentials credentials) {
        try {
            // Write access is checked before the existing defaults are removed.
            validateUserCanWrite(portfolioName, credentials);
            // The stored defaults are replaced, not merged. All rows are removed first, so an
            // empty multimap leaves the portfolio with no defaults.
            portfolioDefaultsDAO.deleteByPortfolio(portfolioName);

            List<PortfolioDefaultsDTO> dtos = Lists.newArrayList();
            final Multimap<String, String> multiMap = portfolioDefaults.toStringMultimap();

            // Each key/value pair becomes its own row, so a key with several values yields several
            // rows.
            for (Map.Entry<String, String> entry : multiMap.entries()) {
                PortfolioDefaultsDTO dto = new PortfolioDefaultsDTO();
                dto.setPortfolioName(portfolioName);
                dto.setParamName(entry.getKey());
                dto.setParamValue(entry.getValue());
                dtos.add(dto);
            }

            portfolioDefaultsDAO.saveBatch(dtos);
        } catch (SQLException ex) {
            throw new DataException("Error saving portfolio " + portfolioName, ex);
        }
    }
    
    /**
     * Deletes portfolio defaults of the given portfolio from the persistence.
     * 
     * @param portfolioName
     *      The portfolio name.
     * @param credentials
     *      User credentials of the user that is removing the portfolio defaults.
     */
    public void deletePortfolioDefaults(String portfolioName, IUserCredentials credentials) {
        try {
            validateUserCanWrite(portfolioName, credentials);
            portfolioDefaultsDAO.deleteByPortfolio(portfolioName);
        } catch (SQLException ex) {
            throw new DataException("Error deleting portfolio defaults for portfolio " + portfolioName,
                                    ex);
        }
    }
    
    /**
     * Gets the portfolio defaults of a given portfolio name in the underlying database.
     * 
     * @param portfolioName
     *            The portfolio name to get its defaults.
     * @param credentials
     *            The user credentials to get the portfolio name defaults.
     * @return The portfolio defaults object from the given portfolio name in the persistence if and only if
     *         the credentials is allowed to read the given portfolio, {@code null} otherwise
     */
    public PortfolioDefaults getPortfolioDefaults(String portfolioName, IUserCredentials credentials) {

        try {
            if (!canRead(portfolioName, credentials)) {
                return null;
            }

            List<PortfolioDefaultsDTO> dtos = portfolioDefaultsDAO.findByPortfolio(portfolioName);
            // ArrayListMultimap keeps repeated values for a key in row order, matching the
            // one-row-per-value layout written by savePortfolioDefaults.
            Multimap<String, String> multimap = ArrayListMultimap.create();
            for (PortfolioDefaultsDTO dto : dtos) {
                multimap.put(dto.getParamName(), dto.getParamValue());
            }

            return PortfolioDefaults.fromStringMultimap(multimap);
        } catch (SQLException ex) {
            throw new DataException("Error getting portfolio defaults for portfolio name " + portfolioName, ex);
        }
    }

    /**
     * Collect all portfolios of the given dto with its corresponding dates.
     * 
     * @param portfolioDto
     *            The header dto.
     * @param startDate
     *            The start date of the portfolios.
     * @param endDate
     *            The end date of the portfolios.
     * @param resultType
     *            The type of the portfolio object to be returned.
     * @return A set of portfolios of the given portfolio in the given date range.
     * @throws SQLException
     *             If anything occurs with the underline persistence.
     */
    private SortedSet<AbstractPortfolio> getPortfolios(PortfolioDTO portfolioDto, 
            LocalDate startDate, LocalDate endDate, AbstractPortfolio portfolioHeader, String holdingsAttributeName, ResultType resultType, IUserCredentials credentials)
            throws SQLException {
        SortedSet<AbstractPortfolio> portfolios = new TreeSet<>();
        // The currency map is loaded once per call and shared by all dated rows.
        Map<Integer, Currency> currencies = currencyManager_.getIdMap();
        List<PortfolioDataDTO> dtos = portfolioDataDAO_.findAllDynamic(portfolioDto.getName(), startDate, endDate);
        for (PortfolioDataDTO dto : dtos) {
            LocalDate date = dto.getPortfolioDate();
            AbstractPortfolio portfolio = null;
            if (UnitType.fromName(portfolioDto.getPortfolioTypeName()).equals(UnitType.CURRENCY)) {
                // Holdings are fetched per date only for FULL. Other result types build the
                // portfolio without holdings.
                if (resultType == ResultType.FULL) {
                    Attribute<CurrencyValue> holdings = Attribute.cast(getHoldings(holdingsAttributeName, date, credentials), CurrencyValue.class);
                    portfolio = new CurrencyBasedPortfolio(portfolioHeader.getName(), portfolioHeader.getDescription(), date, portfolioHeader.getTags(), holdings);  
                } else {
                    portfolio = new CurrencyBasedPortfolio(portfolioHeader.getName(), portfolioHeader.getDescription(), date, portfolioHeader.getTags());
                }
            } else if (UnitType.fromName(portfolioDto.getPortfolioTypeName()).equals(UnitType.SHARES)) {
                if (resultType == ResultType.FULL) {
                    Attribute<Double> holdings = Attribute.cast(getHoldings(holdingsAttributeName, date, credentials), Double.class);
                    portfolio = new ShareBasedPortfolio(portfolioHeader.getName(), portfolioHeader.getDescription(), date, portfolioHeader.getTags(), holdings);  
                } else {
                    portfolio = new ShareBasedPortfolio(portfolioHeader.getName(), portfolioHeader.getDescription(), date, portfolioHeader.getTags());
                }
            } else {
                if (resultType == ResultType.FULL) {
                    Attribute<Double> holdings = Attribute.cast(getHoldings(holdingsAttributeName, date, credentials), Double.class);
                    portfolio = new WeightBasedPortfolio(portfolioHeader.getName(), portfolioHeader.getDescription(), date, portfolioHeader.getTags(), holdings);  
                } else {
                    portfolio = new WeightBasedPortfolio(portfolioHeader.getName(), portfolioHeader.getDescription(), date, portfolioHeader.getTags());
                }
            }
            // Only rows with a stored reference size get a specific reference value.
            if (dto.getPortfolioRefSizeValue() != null) {
                double refSize = dto.getPortfolioRefSizeValue();
                Integer currencyId = dto.getPortfolioRefSizeCurrencyId();
                Currency curr = currencies.get(currencyId);
                portfolio.setSpecificReferenceValue(new CurrencyValue(curr, refSize));
            }

            // Weight-based portfolios never get a reference value type, even when the header
            // stores one.
            if (portfolioDto.getPortfolioRefValueTypeName() != null && !(portfolio instanceof WeightBasedPortfolio)) {
                portfolio.setReferenceValueType(ReferenceValueType.fromName(portfolioDto.getPortfolioRefValueTypeName()));
            }
            portfolios.add(portfolio);
        }
        return portfolios;
    }

    /**
     * Deletes all data related to the portfolio in the underlying database for the given portfolio name.
     * 
     * @param date The portfolio date to remove, {@code null} for all dates.
     * @param portfolioName
     *            The portfolio name to remove.
     * @param credentials
     *            The user's credential that argument.
     * @throws SQLException
     *             If anything occurs with the underlying database.
     */
    private void removePortfolio(String portfolioName, LocalDate date, IUserCredentials credentials) throws SQLException {

        if (portfolioName == null) {
            throw new IllegalArgumentException("Portfolio name cannot be null");
        }

        // throws exception if user can't write
        validateUserCanWrite(portfolioName, credentials);
        
        PortfolioDTO dto = portfolioDAO_.findByPortfolioName(portfolioName);
        if (dto == null) {
            throw new ModelObjectNotFoundException(String.format("Portfolio %s does not exist in database", portfolioName));
        }
        String attributeName = dto.getHoldingsColumnDisplayName();
        
        // Write access to the holdings attribute is also checked before anything is deleted. If
        // either check fails, neither the data rows nor the attribute are touched.
        attributeManager_.validateUserCanWrite(attributeName, credentials);
        
        SortedSet<LocalDate> dates = new TreeSet<>(portfolioDataDAO_.findDatesPresent(portfolioName, null, null));
        // A given date must be one of the stored dates. A null date skips this check and goes into
        // the key as is.
        if (date != null && !dates.contains(date)) {
            throw new IllegalArgumentException(String.format("Portfolio %s does not exist in database for date %s", portfolioName, date));
        } 
        
        PortfolioDataKey key = new PortfolioDataKey();
        key.setPortfolioId(dto.getPortfolioId());
        key.setPortfolioDate(date); 
        portfolioDataDAO_.delete(key);
        // The dates are read again after the delete to decide whether the header itself must go.
        dates = new TreeSet<>(portfolioDataDAO_.findDatesPresent(portfolioName, null, null)); // now see a any dates remain

        if (dates.isEmpty()) { // no more dates - so remove the portfolio from the database
            // Tags and defaults are removed before the header they belong to.
            portfolioTagManager.deleteTags(portfolioName);
            portfolioDefaultsDAO.deleteByPortfolio(portfolioName);

            // Fetch the header again before deleting it.
            dto = portfolioDAO_.findByPortfolioName(portfolioName);
            portfolioDAO_.delete(dto.getPortfolioId());
        }

        // The returns series is deleted for the whole attribute on every call, even when only one
        // date is removed. The holdings are removed with the given date passed through.
        this.attributeTimeSeriesMetadataManager.delete(attributeName, credentials);
        attributeManager_.removeAttribute(attributeName, date, credentials);
    }
    
    /**
     * Gets the holdings for the given date.
     * 
     * @param date
     *            The date of the holdings to retrieve.
     * @param credentials
     * @return Holdings {@code Attribute} for the given date and any attribute name.
     */
    private Attribute<?> getHoldings(String holdingsAttributeName, LocalDate date, IUserCredentials credentials) {
        return attributeManager_.getAttribute(holdingsAttributeName, date, credentials);
    }
    
    /**
     * Returns null both when the portfolio does not exist and when the caller cannot read it, and
     * callers cannot tell the two apart.
     */
    public String getHoldingsAttributeNameForPortfolio(String portfolioName, IUserCredentials credentials) {
        // A null name fails with IllegalArgumentException rather than NullPointerException.
        if (portfolioName==null) {
            throw new IllegalArgumentException("Portfolio name cannot be null");
        }
        PortfolioDTO portfolio;
        try {
            portfolio = portfolioDAO_.findByPortfolioName(portfolioName);
            if (!canRead(portfolio, credentials)) {
                return null;
            }
        } catch (SQLException ex) {
            throw new DataException("Error retrieving portfolio " + portfolioName, ex);
        }
        return portfolio == null ? null : portfolio.getHoldingsColumnDisplayName();
    }
    
    private void createHoldingsAttributeEntityForPortfolio(String holdingsAttributeName, PortfolioEntity portfolioEntity, IUserCredentials credentials) {
		String description = portfolioEntity.getDescription();
		UnitType unitType = portfolioEntity.getUnitType();
		Set<Tag> tags = portfolioEntity.getTags();
		// The holdings attribute takes its description, unit type and tags from the entity and is
		// created with EncryptionType.NONE.
		AttributeEntity holdings = new AttributeEntity(holdingsAttributeName, description, unitType, tags, EncryptionType.NONE);

		attributeManager_.createEntity(holdings, credentials);
    }

    /**
     * Gets the reference value time-series for this portfolio, base currency, exchange rate attribute 
     * @param portfolioName The portfolio name.
     * @param priceAttributeName The marketData price attribute name.
     * @param baseCurrencyName The base currency name.
     * @param exchangeRateAttributeName The exchange rate attribute name.
     * @param calc Whether missing reference values should be calculated.
     * @param credentials The user credentials.
     * @return The reference value time-series, or {@code null} if the user cannot read the portfolio.
     */
	public AttributeTimeSeriesMetadata<CurrencyValue> getReferenceValueTimeseriesForPortfolio(
			String portfolioName, String priceAttributeName, String baseCurrencyName, String exchangeRateAttributeName, boolean calc, IUserCredentials credentials) {
		Preconditions.checkNotNull(portfolioName);
        Preconditions.checkNotNull(priceAttributeName);
        
        try {
        	PortfolioDTO portfolioDto = getPortfolio(portfolioName);
        	if (!canRead(portfolioDto, credentials)) {
        		return null;
        	}
            
        	AttributeTimeSeriesMetadata<CurrencyValue> referenceValueMetaData = new AttributeTimeSeriesMetadata<CurrencyValue>("referenceValue", "referenceValue", UnitType.CURRENCY);
            
        	// SHARES is the fallback when no header is found.
        	UnitType portfolioType = UnitType.SHARES;
            if (portfolioDto != null) {
                portfolioType = UnitType.fromName(portfolioDto.getPortfolioTypeName());
            }
        	final Map<Integer, Currency> currencies = currencyManager_.getIdMap();
        	// The base currency may be null, in which case calculateReferenceValue yields null.
        	final Currency baseCurrency = currencyManager_.get(baseCurrencyName);

            final List<PortfolioDataDTO> dtos = portfolioDataDAO_.findAllDynamic(portfolioName, null, null);
    	        for (PortfolioDataDTO dto : dtos) {
    	        	// A stored reference value wins. A value is calculated only when none is
    	        	// stored and calc is true, and then with future notional included.
    	        	CurrencyValue refValue = getRefSizeValue(dto, currencies);
    	        	if( refValue == null && calc){
    	        		refValue = calculateReferenceValue(portfolioDto, dto, 
    	        				portfolioType, priceAttributeName, baseCurrency, exchangeRateAttributeName, credentials, false); 
    	        	} 
    	        	// Dates without a stored or computed value are left out of the series.
    	        	if (refValue != null) {
    	        		referenceValueMetaData.put(dto.getPortfolioDate(), refValue);
    	        	}
                
            }	
            return referenceValueMetaData; 
        } catch (SQLException e) {
            throw new DataException("Error retrieving portfolio reference value timeseries" + portfolioName, e);
        }
	}


	/**
	 * Yields a value only when both the size and the currency id are stored and the id is in the
	 * map; otherwise returns null.
	 */
	protected CurrencyValue getRefSizeValue(PortfolioDataDTO dto, final Map<Integer, Currency> currencies) {
		CurrencyValue value = null;
		Double refSize = dto.getPortfolioRefSizeValue();
		Integer refSizeCur = dto.getPortfolioRefSizeCurrencyId();
		if (refSize != null && refSizeCur != null) {
		    final Currency curr = currencies.get(refSizeCur);
		    if (curr != null) {
		        value = new CurrencyValue(curr, refSize);
		    }
		}
		return value;
	}


    /**
     * Validates that the user can write to the given portfolio for the given user's credentials.
     * 
     * @param name
     *            The portfolio to check whether the user can write.
     * @param credentials
     *            User's credentials to check permission.
     * @throws PermissionViolationException
     *             If the user does not have permission to write this portfolio.
     */
    private void validateUserCanWrite(String name, IUserCredentials credentials) {
        PortfolioDTO dto = getPortfolio(name); 
        validateUserCanWrite(name, dto, credentials);
        
    }

    private PortfolioDTO getPortfolio(String name) {
        try {
            return portfolioDAO_.findByPortfolioName(name);
        } catch (SQLException e) {
            throw new DataException(UNABLE_TO_RETRIEVE_PORTFOLIO + e.getMessage(), e);
        }
    }


    /**
     * Validates given the portfolio DTO and user credentials if the user has permission (write) to update the given portfolio,
     * by underlying DB model.
     * 
     * @param name
     *            The portfolio name.
     * @param dto
     *            The given portfolio's DTO that will be checked whether the user can write it.
     * @param credentials
     *            User's credentials to check permission.
     * @throws PermissionViolationException
     *             If the user does not have permission to write this portfolio.
     */
    private void validateUserCanWrite(String name, PortfolioDTO dto, IUserCredentials credentials) {
        if (!canWrite(name, dto, credentials)) {
            throw PermissionViolationException.unableToPerformAction(credentials.getUsername(), PermissionViolationException.Action.WRITE,
                    name);
        }        
    }
    
    /**
     * Checks if a user can write to the given portfolio for the given user's credentials.
     * An user can write to a portfolio if and only if the portfolio is shared for the user's group having the required permission
     * (write) or if the user is the Portfolio's owner.
     * 
     * @param name
     *            The portfolio to check whether the user can write.
     * @param credentials
     *            User's credentials to check permission.
     * @return {@code true} if the user is allowed to write to the given portfolio, {@code false} otherwise.
     */
    public boolean canWrite(String name, IUserCredentials credentials) {
        PortfolioDTO dto = getPortfolio(name);
        return canWrite(name, dto, credentials);
    }

    private boolean canWrite(String name, PortfolioBaseAuthotizationDTO dto, IUserCredentials credentials) {
        if (!AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups())) {
            LOG.debug(String.format("User %s can't write portfolio %s", credentials.getUsername(), name));
            return false;
        }
    	// For admin if user has write access to Portfolio can write attribute
        if (credentials.getUser().isAdmin()) {
            return true;
        }
        String attributeName;
        if (dto == null) { // case when the portfolio doesn't exist yet, e.g. while it is being created
            attributeName = this.getHoldingsAttributeNameForPortfolio(name, credentials);
        } else {
            attributeName = dto.getHoldingsColumnDisplayName();
        }
        return canWriteAttribute(name, attributeName, credentials);
    }
    
    private boolean canWriteAttribute(String portfolioName, String attributeName, IUserCredentials credentials) {
        // The returns series is checked before the holdings attribute. Either refusal logs a
        // warning and denies the write.
        if (!attributeTimeSeriesMetadataManager.canWrite(attributeName, credentials)) {
            String errorMsg = "User %s can write portfolio %s but can't write to portfolio returns %s";
            LOG.warn(String.format(errorMsg, credentials, portfolioName, attributeName));
            return false;
        }
        if (!attributeManager_.canWrite(attributeName, credentials)) {
            String errorMsg = "User %s can write portfolio %s but can't write attribute %s";
            LOG.warn(String.format(errorMsg, credentials, portfolioName, attributeName));
            return false;
        } 
        return true;
    }

    /**
     * Checks if a user can read the given portfolio for the given user's credentials.
     * An user can read a portfolio only if the portfolio is shared for the user's group having the required permission
     * (read) or if the user is the Portfolio's owner.
     * 
     * @param name
     *            The portfolio to check whether the user can read it.
     * @param credentials
     *            User's credentials to check permission.
     * @return {@code true} if the user is allowed to read the given portfolio, {@code false} otherwise.
     */
    public boolean canRead(String name, IUserCredentials credentials) {
        PortfolioDTO dto = getPortfolio(name);
        return canRead(dto, credentials);
    }

    private boolean canRead(PortfolioBaseAuthotizationDTO dto, IUserCredentials credentials) {
        if (!AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
            // The name is logged only when there is a DTO to take it from.
            if(dto != null) {
                LOG.debug(String.format("User %s can't read portfolio %s", credentials.getUsername(), dto.getName()));
            }
            return false;
        }
    	// For admin if user has read access to Portfolio can read attribute
        if (credentials.getUser().isAdmin()) {
            return true;
        }
        return canReadAttribute(dto, credentials);
    }

    private boolean canReadAttribute(PortfolioBaseAuthotizationDTO dto, IUserCredentials credentials) {
        String attributeName = dto.getHoldingsColumnDisplayName();
        if (!attributeManager_.canRead(dto.getHoldingsColumnDisplayName(), credentials)) {
            String errorMsg = "User %s can read portfolio %s but can't read attribute %s";
            LOG.warn(String.format(errorMsg, credentials, dto.getName(), attributeName));
            return false;
        } 
        return true;
    }
    
    /*
     * 
     * only admin should be allowed to get the value
     */
    private void validateIsAdmin(IUserCredentials credentials) {
	if (!credentials.getUser().isAdmin()) {
	    throw PermissionViolationException.adminOnlyAction(
		    credentials.getUsername());
	}
    }
    
    /**
     * Only administrator is allowed to get the value
     * 
     * @param wantedUser
     *            The user that will be used for searching the values visible
     *            to him.
     * @param credentials
     *            The credentials of the external user that is logged in and who
     *            is doing the call.
     * @return {@code SortedSet&lt;String&gt;} The portfolio names visible to the wanted user.
     */
	public SortedSet<String> getPortfoliosVisibleToUser(String wantedUser, IUserCredentials credentials) {
		// The admin check runs before the other user's credentials are loaded. The result is
		// computed with that user's credentials, not the caller's.
		validateIsAdmin(credentials);

		IUserCredentials userCredentials = userManager.getUserCredentials(wantedUser);
		return getNames(userCredentials);
	}

    /**
     * Retrieve the list of portfolio that belong to a group ({@code groupName})
     * that are visible to an admin.
     * 
     * @param groupName
     *            The group name that the names of the portfolio will be
     *            retrieved.
     * @param credentials
     *            The credentials of the external user that is logged in and who
     *            is doing the call.
     * @return {@code SortedSet&lt;String&gt;} The list of portfolio names that
     *         belong to the given group.
     */
    public SortedSet<String> getPortfoliosVisibleToGroup(String groupName, IUserCredentials credentials) {
	Preconditions
		.checkArgument(!Strings.isNullOrEmpty(groupName), 
			"Group name cannot be null or empty.");
	// Argument checks run before the admin check. A non-admin passing an unknown group gets
	// IllegalArgumentException, not a permission error.
	Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");
	validateIsAdmin(credentials);
	return getNames(groupName);
    }
    
	/**
	 * Retrieve the names for portfolios that belong to the given 
	 * tag and group visible to the given user. 
	 * 
	 * @param groupName
	 *            The name's group that the names of the portfolio will be
	 *            retrieved.
	 * @param tag
	 *            The tag that the portfolios will adhere to. 
	 * @param credentials
	 *            The credentials of the external user that is logged in and who
	 *            is doing the call.
	 * @return {@code SortedSet&lt;String&gt;} The list of portfolio names that
	 *         belong to the given group.
	 */
	public SortedSet<String> getNamesByTagAndGroup(String groupName, Tag tag, IUserCredentials credentials) {
    	Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "Group name cannot be null or empty.");
    	Preconditions.checkArgument(groupManager.exists(groupName), "Group doesn't exists.");

		SortedSet<String> names = Sets.newTreeSet();
		// A null tag is passed through as null, just as getNames does to fetch every header.
		String tagName = tag != null ? tag.getName() : null;

		Set<PortfolioBaseAuthotizationDTO> baseDtos;
		try {
			baseDtos = portfolioDAO_.findAllByTagAndOwnerDynamic(tagName, null);
		} catch (SQLException e) {
			throw new DataException("Error occur while trying to get portfolio names by tag and/or owner", e);
		}

		// Portfolios are filtered by group first and then by the caller's read access, and no
		// admin rights are required.
		Set<PortfolioBaseAuthotizationDTO> dtosThatBelongToGroup = GroupsHelper.getDtosThatBelongToGroup(groupName,
				baseDtos);

		for (PortfolioBaseAuthotizationDTO portfolioBaseAuthotizationDTO : dtosThatBelongToGroup) {
			if (canRead(portfolioBaseAuthotizationDTO, credentials)) {
				names.add(portfolioBaseAuthotizationDTO.getName());
			}
		}

		return names;
	}

    public Set<String> getNamesByTagAndOwner(Tag tag, String ownerUsername, IUserCredentials credentials) {
		// Unlike the other name lookups, this result is an unsorted HashSet.
		Set<String> names = Sets.newHashSet();

		Set<PortfolioBaseAuthotizationDTO> baseDtos;
		try {
			String tagName = tag != null ? tag.getName() : null;
			baseDtos = portfolioDAO_.findAllByTagAndOwnerDynamic(tagName, ownerUsername);
		} catch (SQLException e) {
			throw new DataException("Error occur while trying to get portfolio names by tag and/or owner", e);
		}

		for (PortfolioBaseAuthotizationDTO baseAuthorizationDTO : baseDtos) {
			if (canRead(baseAuthorizationDTO, credentials)) {
				names.add(baseAuthorizationDTO.getName());
			}
		}

		return names;
	}

    /**
     * It retrieves the date range for the portfolio provided within the given date range parameters.
     * @param name The portfolio name to check.
     * @param minDate The minimum date to consider.
     * @param maxDate The maximum date to consider.
     * @param userCredentials The credentials used to check if the user can read the portfolio.
     * @return The date range for the portfolio given if the credentials used can read it otherwise 
     *         an empty set.
     */
	public SortedSet<LocalDate> getPortfolioDateRange(String name, LocalDate minDate, LocalDate maxDate, 
			IUserCredentials userCredentials) {
    	SortedSet<LocalDate> dateRange = Sets.newTreeSet();
    	PortfolioDTO dto = getPortfolio(name);

        if (canRead(dto, userCredentials)) {
				try {
					Map<String, LocalDate> dateRangeMap = portfolioDataDAO_.getDateRange(name, minDate, maxDate);
					if (!dateRangeMap.isEmpty()) {
						// The map is keyed by "mindate" and "maxdate". When both are the same date
						// the sorted set holds a single element.
						dateRange.add(dateRangeMap.get("mindate"));
						dateRange.add(dateRangeMap.get("maxdate"));
					}
				} catch (SQLException e) {
					throw new DataException(String.format("Error while trying to get portfolio '%s' date range", name),
							e);
				}
        }
        
		return dateRange;
	}

	public SortedSet<String> getActiveNames(LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
		try {
			// Active names are those with at least one data row in the range, filtered by read
			// access.
			return Sets.newTreeSet(getNames(startDate, endDate, credentials));
		} catch (SQLException e) {
			LOG.debug(String.format("SQLException on getActiveNames for the given parameters: (%s, %s)", startDate, endDate));
			throw new DataException("Error while retrieving Classification Scheme active names.", e);
		}
	}

	public SortedSet<String> getActiveNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate,
			IUserCredentials credentials) {
		try {
			SortedSet<String> namesByTag = portfolioTagManager.getNamesByTag(tag.getName());
			Set<String> canRead = getNames(startDate, endDate, credentials);
			// The intersection is a live view and is copied into a new TreeSet before returning.
			final Set<String> names = Sets.intersection(namesByTag, canRead);
			
			return Sets.newTreeSet(names);
		} catch (SQLException e) {
			LOG.debug(String.format("SQLException on getActiveNamesForTag for parameters: tag: %s, start date: %s and end date: %s", tag, startDate, endDate));
			throw new DataException("Error retrieving active portfolio names.", e);
		}
	}
	
	/**
	 * Gets the portfolio view summaries in the system if the user credentials can read them.
	 * @return The unique set of portfolio view summaries in the system.
	 */
	public Set<PortfolioViewSummary> getPortfolioViewSummaries(IUserCredentials credentials) {
		Preconditions.checkArgument(credentials != null , "Credentials cannot be null");

		Set<PortfolioViewSummary> views = Sets.<PortfolioViewSummary>newHashSet();

		try {
			final Set<PortfolioBaseAuthotizationDTO> dtos = portfolioDAO_.findAllByTagAndOwnerDynamic(null, null);

      final Set<String> portfolioNames = dtos.stream()
              .map(portDto -> portDto.getName())
              .collect(Collectors.<String>toSet());

			// Tags for all headers are fetched in one call rather than once per portfolio.
			final Map<String, Set<Tag>> allTags = portfolioTagManager.findAllTagsPresentByNameList(portfolioNames);

			for (final PortfolioBaseAuthotizationDTO dto : dtos) {
				if (canRead(dto, credentials)) {
					final PortfolioViewSummary view = createPortfolioViewSummary(dto, allTags, credentials);

					views.add(view);
				}
			}

			return views;
		} catch (SQLException e) {
			throw new DataException("Error occurred while attempting to get porftolios information", e);
		}
	}

	private PortfolioViewSummary createPortfolioViewSummary(PortfolioBaseAuthotizationDTO dto, Map<String, Set<Tag>> allTags, IUserCredentials credentials) {
		// Tags are null when the map has no entry for the name.
		Set<Tag> tags = allTags.get(dto.getName());
		// The write flag is computed for each readable portfolio with the same rules as canWrite.
		boolean canWrite = canWrite(dto.getName(), dto, credentials);
		return new PortfolioViewSummary(dto.getName(), dto.getOwnerUsername(), dto.getGroupName(), tags, canWrite);
	}

	private Set<String> getNames(LocalDate startDate, LocalDate endDate, IUserCredentials credentials) throws SQLException {
		final List<PortfolioDataDTO> activeDtos = portfolioDataDAO_.findAllDynamic(null, startDate, endDate);
		final Set<String> canRead = filterNames(activeDtos, credentials);
		return canRead;
	}

	private SortedSet<String> filterNames(Collection<PortfolioDataDTO> dtos, IUserCredentials credentials) {
		// Data rows repeat a portfolio id once per date, so ids are collected first and each
		// header is read once. For example, 250 dated rows over 2 portfolios give 2 header
		// lookups.
		final Set<Integer> ids = Sets.newHashSet();
		for (final PortfolioDataDTO dto : dtos) {
			ids.add(dto.getPortfolioId());
		}
		
		final SortedSet<String> names = Sets.newTreeSet();
		for (final Integer id : ids) {
			final PortfolioDTO dto = getPortfolio(id);
			if (canRead(dto, credentials)) {
				names.add(dto.getName());
			}
		}
		
		return names;
	}

	private PortfolioDTO getPortfolio(Integer id) {
		try {
			return portfolioDAO_.findById(id);
		} catch (SQLException e) {
			throw new DataException("Error retrieving portfolio " + id, e);
		}
	}
	
	private void validatePortfolioNameIsLegal(String portfolioName) {
		// Both null and the empty string are rejected with IllegalArgumentException.
		Preconditions.checkArgument(StringUtils.isNotEmpty(portfolioName), "The portfolio name cannot be null or empty.");

		if (PortfolioBlacklistedKeyword.isBlacklisted(portfolioName)) {
			throw new IllegalArgumentException("Portfolio name is a reserved word: " + portfolioName);
		}
	}

	/**
	 * Translates a given portfolio into a authorized PortfolioEntity (having all headers for portfolio).
	 * 
	 * @param portfolioName
	 *            Portfolio name to translate
	 * @param credentials
	 *            The user credentials for retrieve the portfolio.
	 * @return The PortfolioEntity corresponding to portfolioName if and only if givenUsername is allowed to read
	 *         the given portfolio, or {@code null} otherwise.
	 */
	public AuthorizedEntity<PortfolioEntity> getPortfolioAuthorizedEntity(String portfolioName, IUserCredentials credentials) {
        Preconditions.checkNotNull(portfolioName, "Portfolio name cannot be null");
        
        PortfolioDTO dto = getPortfolio(portfolioName);
        if (!canRead(dto, credentials)) {
            return null;
        } else {
            return buildAuthorizedPortfolioEntityFromDTO(dto, credentials);
        }
        
    }

	/**
	 * Gets all the Authorized and PortfolioEntity persisted (only portfolio headers and access model).
	 * 
	 * @param credentials
	 *            The user credentials for retrieve the portfolio.
	 * @return {@code Set&lt;PortfolioEntity&gt; }
	 */
	public Set<AuthorizedEntity<PortfolioEntity>> getPortfolioAuthorizedEntities(IUserCredentials credentials) {
		// Unlike getPortfolioEntities, the result here is unordered.
		Set<AuthorizedEntity<PortfolioEntity>> entities = Sets.newHashSet();
		try {
			List<PortfolioDTO> dtos = portfolioDAO_.findAll();
			for (PortfolioDTO dto : dtos) {
				if (canRead(dto, credentials)) {
					entities.add(buildAuthorizedPortfolioEntityFromDTO(dto, credentials));
				}
			}
			return entities;
		} catch (SQLException ex) {
			throw new DataException("Error getting portfolio entities", ex);
		}
	}
	
    /*
     * Computes the reference value of the portfolio in USD, excluding the notional
     * amount of future assets. For share based portfolios the asset prices are fetched.
     * Returns null if no exchange rates are available for the portfolio date.
     */
    protected CurrencyValue calculateReferenceValueExcludeFutureNotionalValue(AbstractPortfolio portfolio, UnitType portfolioType, 
    	    IUserCredentials credentials) {

    	// The price attribute name, exchange-rate attribute name and USD base currency are fixed
    	// here. calculateReferenceValue takes them as arguments instead.
    	final String priceAttributeName = "market.Price";
    	final String exchangeRateAttributeName = "Exchange Rate";
    	
		final Currency baseCurrency = CurrencyFactory.getCurrency("USD", "US Dollar");

        Attribute<CurrencyValue> localPrices = null;
        // Prices are loaded only for share-based portfolios; for other types localPrices stays
        // null.
        if (portfolioType == UnitType.SHARES) {
            localPrices = Attribute.cast(
                    attributeManager_.getAttribute(priceAttributeName, portfolio.getDate(), portfolio.getAssets(), credentials), CurrencyValue.class);
            }
            final SortedSet<CurrencyAttribute> exchangeRates = currencyAttributeManager_.getSet(exchangeRateAttributeName, portfolio.getDate(), portfolio.getDate(), 
                    ResultType.FULL, credentials);
            if(exchangeRates!=null && !exchangeRates.isEmpty()) {
                // The first exchange-rate attribute of the sorted set is used.
                final CurrencyAttribute exchangeRate = exchangeRates.first();
                ErrorHandler eh = DefaultErrorHandler.getLenientErrorHandler();
                // The first argument true leaves future notional out of the reference value.
                return portfolio.computeReferenceValue(true, localPrices, baseCurrency, exchangeRate, eh);
            } else {
            	return null;
            }
    }
    
    /*
     * Computes the reference value of the portfolio for the date of the given data dto.
     * Set excludeFutureNotionalValue to true to leave out the notional amount of future assets.
     * 
     * Returns null if the portfolio is not found, no base currency is given or no exchange rates are available.
     */
    protected CurrencyValue calculateReferenceValue(PortfolioDTO portfolioDTO, PortfolioDataDTO dto, 
    		UnitType portfolioType, String priceAttributeName, Currency baseCurrency, String exchangeRateAttributeName,
    		IUserCredentials credentials, boolean excludeFutureNotionalValue) {
    	LocalDate date = dto.getPortfolioDate();
		boolean isWeightBased = (portfolioType != UnitType.CURRENCY && portfolioType != UnitType.SHARES);
		// Weight-based portfolios are fetched as headers only, while the other types are fetched
		// with their holdings.
		ResultType resultType = isWeightBased ? ResultType.HEADER : ResultType.FULL;

		// getSet applies read permission, so an unreadable or missing portfolio makes this method
		// return null.
		Set<AbstractPortfolio> portfolioSet = getSet(portfolioDTO.getName(), date, 
				date, resultType, credentials);

		if(portfolioSet != null && !portfolioSet.isEmpty()) {
			// Start and end are the same date, so the first portfolio of the set is taken.
			final AbstractPortfolio portfolio = portfolioSet.iterator().next();
			
			Attribute<CurrencyValue> localPrices = null;
			if (portfolioType == UnitType.SHARES) {
                localPrices = Attribute.cast(
                        attributeManager_.getAttribute(priceAttributeName, date, portfolio.getAssets(), credentials), CurrencyValue.class);
            }
			// Without a base currency no exchange rates are loaded, and the result is null.
			if(baseCurrency != null) {
				final SortedSet<CurrencyAttribute> exchangeRates = currencyAttributeManager_.getSet(exchangeRateAttributeName, date, date, 
						ResultType.FULL, credentials);
				if(exchangeRates!=null && !exchangeRates.isEmpty()) {
					final CurrencyAttribute exchangeRate = exchangeRates.first();
					ErrorHandler eh = DefaultErrorHandler.getLenientErrorHandler();
					return portfolio.computeReferenceValue(excludeFutureNotionalValue, localPrices, baseCurrency, exchangeRate, eh);
				}
			} 
		}
			
		return null;
    }
    
    public void deleteFMPortfolios(String modelName, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        // Headers are enough because only the name and date are used.
        final Set<AbstractPortfolio> fmPortfolioSet = getFMPortfolioSet(modelName, startDate, endDate, ResultType.HEADER, credentials);
        for (AbstractPortfolio portfolio : fmPortfolioSet) {
            // Each dated portfolio is deleted separately, and removePortfolio drops the header
            // along with the last remaining date.
            delete(portfolio.getName(), portfolio.getDate(), credentials);
        }    
    }
}
